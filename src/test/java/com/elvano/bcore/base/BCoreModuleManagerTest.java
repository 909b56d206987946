/*
 * Checks routing and forbidding on the manager singleton, with the ad plugin's calls read back
 * from the log. Every test starts from attachBaseContext, which is why "attachBaseContext ads"
 * heads each expected call list.
 */
package com.elvano.bcore.base;

import static com.elvano.bcore.TestHost.pluginCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.elvano.bcore.TestHost;
import com.elvano.bcore.module.collect.utils.SPTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BCoreModuleManagerTest {
    private final BCoreModuleManager manager = BCoreModuleManager.getInstance();

    @Before
    public void attach() {
        manager.attachBaseContext(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication(),
                "{\"sdk_list\":\"ads\"}");
    }

    @After
    public void allowAll() {
        // The manager is one shared instance, so a forbid left in place would silence advert for
        // every later test that uses it.
        manager.forbidModules.clear();
    }

    @Test
    public void callFunctionIsRoutedByModuleName() {
        Activity activity = TestHost.init(null);
        manager.callFunction("advert", "track", Collections.singletonMap("event_id", "e1"));
        // The raw sdk_list value "ads" reaches the plugin first, then init from TestHost.init,
        // then the routed track call.
        assertEquals("[attachBaseContext ads, init ads, track e1 {event_id=e1}]", pluginCalls().toString());
        Object clientId = manager.callFunction("collect", "getClientId", null);
        assertEquals(SPTools.getString(activity, "yzid"), clientId);
        assertNull(manager.callFunction("shop", "getClientId", null));
    }

    @Test
    public void forbiddenModuleGetsNoLaterCall() {
        manager.setModuleForbid("advert");
        manager.onStart();
        manager.appOnCreate(RuntimeEnvironment.getApplication());
        assertNull(manager.callFunction("advert", "track", Collections.singletonMap("event_id", "e1")));
        // Only the call from before the forbid was logged; onStart, appOnCreate and track never
        // reached the plugin.
        assertEquals("[attachBaseContext ads]", pluginCalls().toString());
    }
}
