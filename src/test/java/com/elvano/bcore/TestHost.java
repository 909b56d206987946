/*
 * Shared test helpers: one reads the ad plugin's calls back from the log, and the other runs the
 * manager's init with a token cache that keeps the collect run from requesting a fresh token.
 */
package com.elvano.bcore;

import android.app.Activity;

import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.bcore.base.OnModuleListener;
import com.elvano.bcore.module.collect.utils.SPTools;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TestHost {
    private static final String PLUGIN = "PluginImplAds ";

    /** The calls that reached the ad plugin stand-in, from its log lines. */
    public static List<String> pluginCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BCore")) {
            if (item.msg.startsWith(PLUGIN)) {
                // Only lines that start with the prefix, trailing space included, count;
                // "PluginImplAds track e1 {event_id=e1}" becomes "track e1 {event_id=e1}".
                calls.add(item.msg.substring(PLUGIN.length()));
            }
        }
        return calls;
    }

    /** The manager's init with a cached token: the collect run sends nothing until the clock moves. */
    public static Activity init(OnModuleListener listener) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SPTools.saveString(activity, "token", "cached");
        // Long.MAX_VALUE as the expiry means the cached token can never count as expired.
        SPTools.saveLong(activity, "expired", Long.MAX_VALUE);
        BCoreModuleManager.getInstance().init(activity, Collections.singletonMap("app_id", "1001"), listener);
        return activity;
    }

    private TestHost() {
    }
}
