/*
 * Stand-in for the SuperSDK framework's StringUtil (outside code that can't be had).
 */
package com.supersdk.framework.util;

import java.util.Map;
import java.util.TreeMap;

public class StringUtil {
    /**
     * "k=v&k=v" with the keys in sorted order: the text that request signatures are made of.
     */
    public static String sortParamMap(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }
}
