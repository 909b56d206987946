/*
 * Static pass-throughs to android.util.Log at debug, verbose and warning level; TestHost reads the
 * plugin's log lines back by this tag.
 */
package com.elvano.bcore.base;

import android.util.Log;

/**
 * <p>
 * description: bcore 日志，所有模块共用一个 tag
 * </p>
 */
public class BCoreLog {
    private static final String TAG = "BCore";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
