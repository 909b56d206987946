/*
 * Exercises the advert module end to end through the manager, reading each plugin call back from
 * the log or collecting listener results in heard. @Before attaches with sdk_list as a JSON array,
 * and the plugin receives that array's raw text, ["ads"], on attach, create and init.
 */
package com.elvano.bcore.module.ad;

import static com.elvano.bcore.TestHost.pluginCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.elvano.bcore.TestHost;
import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.bcore.utils.ClassUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdvertTest {
    private final BCoreModuleManager manager = BCoreModuleManager.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void attach() {
        manager.attachBaseContext(app, app, "{\"sdk_list\":[\"ads\"]}");
    }

    @Test
    public void attachAppOnCreateAndInitHandTheAdInfoOn() {
        manager.appOnCreate(app);
        TestHost.init(null);
        assertEquals("[attachBaseContext [\"ads\"], appOnCreate [\"ads\"], init [\"ads\"]]", pluginCalls().toString());
    }

    @Test
    public void lifecycleReachesThePluginUntilClosed() {
        Intent intent = new Intent("open");
        // Two rounds show that every hook reaches the plugin again after pause and stop, not just
        // once.
        for (int round = 0; round < 2; round++) {
            manager.onStart();
            manager.onResume();
            manager.onNewIntent(intent);
            manager.onActivityResult(1, 2, null);
            manager.onPause();
            manager.onStop();
        }
        // open(false) stops the relaying, so this onStart goes unheard; open(true) restores it, so
        // only onResume appears after the two full rounds.
        AdvertHandler.getInstance().open(false);
        manager.onStart();
        AdvertHandler.getInstance().open(true);
        manager.onResume();
        String round = ", onStart, onResume, onNewIntent " + intent + ", onActivityResult 1 2 null, onPause, onStop";
        assertEquals("[attachBaseContext [\"ads\"]" + round + round + ", onResume]", pluginCalls().toString());
    }

    @Test
    public void trackHandsEveryValueOnAsAStringAndDropsEventsWithoutId() {
        Map<String, Object> event = new HashMap<>();
        // Non-string values are handed on as text: 7 as "7", 2.5 as "2.5" and null as "".
        event.put("event_id", 7);
        event.put("gold", 2.5);
        event.put("note", null);
        manager.callFunction("advert", "track", event);
        event.remove("event_id");
        // With event_id removed this call logs nothing, which is why only two track lines are
        // expected.
        manager.callFunction("advert", "track", event);
        event.put("event_id", "login");
        manager.callFunction("advert", "track", event);
        assertEquals("[attachBaseContext [\"ads\"], track 7 {event_id=7, gold=2.5, note=}, "
                + "track login {event_id=login, gold=2.5, note=}]", pluginCalls().toString());
    }

    @Test
    public void getRecommendLinkAnswersTheListener() {
        TestHost.init((module, func, result) -> heard.add(module + " " + func + " " + result));
        manager.callFunction("advert", "getRecommendLink", new HashMap<>(Map.of("scene", "shop")));
        // The listener gets a JSON result with code 0, msg "ok" and the call's params echoed under
        // data.
        assertEquals("[advert getRecommendLink {\"code\":0,\"msg\":\"ok\",\"data\":{\"scene\":\"shop\"}}]", heard.toString());
    }

    @Test
    public void extraResultNeedsAListenerAndLeavesOutNullData() {
        // With a null listener, extraResult has nobody to tell and answers false.
        AdvertModule.getInstance().init(null, null, null);
        assertFalse(AdverCallback.extraResult("share", 1, "none", null));
        AdvertModule.getInstance().init(null, null, (module, func, result) -> heard.add(module + " " + func + " " + result));
        assertTrue(AdverCallback.extraResult("share", 1, "fail", null));
        // A null data argument leaves the data key out of the JSON entirely.
        assertEquals("[advert share {\"code\":1,\"msg\":\"fail\"}]", heard.toString());
    }

    @Test
    public void missingPluginClassOrFunctionGivesNull() {
        assertNull(ClassUtils.getInstance("com.elvano.adsdk.Missing", AdvertTemplate.class));
        // A function name the advert module has no method for gives null, not an exception.
        assertNull(manager.callFunction("advert", "share", new HashMap<>()));
    }
}
