/*
 * Stand-in for the elvano Android framework's JSONObject (outside code that can't be had):
 * org.json's object whose getString gives null for an absent key instead of throwing.
 */
package com.elvano.android.framework.json;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {
    public JSONObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public String getString(String name) {
        return has(name) ? optString(name) : null;
    }
}
