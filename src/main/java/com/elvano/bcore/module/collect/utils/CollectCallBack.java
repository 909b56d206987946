/*
 * Single-method hook that CollectHttp calls once per request, on its worker thread.
 */
package com.elvano.bcore.module.collect.utils;

import org.json.JSONObject;

/**
 * Answer of a collect request; {"code":-1,"msg":...} when the request failed.
 */
public interface CollectCallBack {
    void callBack(JSONObject json);
}
