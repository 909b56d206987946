/*
 * One null-safe converter: toString(5) gives "5" and toString(null) gives "".
 */
package com.elvano.bcore.utils;

public class StringUtil {
    /**
     * String.valueOf for any value, "" for null.
     */
    public static String toString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
