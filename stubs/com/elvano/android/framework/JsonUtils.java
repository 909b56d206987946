/*
 * Stand-in for the elvano Android framework's JsonUtils (outside code that can't be had):
 * only the member that bcore calls.
 */
package com.elvano.android.framework;

import com.elvano.android.framework.json.JSONObject;

import org.json.JSONException;

public class JsonUtils {
    /**
     * The parsed object, or null when text isn't a JSON object.
     */
    public static JSONObject parseObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
