/*
 * Runs the calls in host order: attach and create at application level, then init, start and
 * resume with an activity, two advert calls, a wait for the collect run, two collect reads, and
 * the pause, stop and destroy teardown. It prints what it sees and asserts nothing, so it shows
 * behaviour instead of checking it.
 */
package com.elvano.bcore;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;

import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.bcore.module.collect.utils.DeviceInfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import collectservice.CollectServer;

/**
 * Does a game's part: drives bcore through BCoreModuleManager as an Application and an Activity
 * would, against the stand-ins in stubs/. Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // CollectServer is started before init so the report run has something to answer its
        // requests.
        CollectServer.start();
        Application app = RuntimeEnvironment.getApplication();
        BCoreModuleManager manager = BCoreModuleManager.getInstance();

        // "is_foreign" false keeps the domestic host; the sdk_list object reaches the modules only
        // inside the raw string.
        manager.attachBaseContext(app, app, "{\"sdk_list\":{\"ads\":\"demo\"},\"is_foreign\":false}");
        manager.appOnCreate(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> gameInfo = new HashMap<>();
        gameInfo.put("app_id", "1001");
        manager.init(activity, gameInfo, (module, func, result) ->
                System.out.println("listener heard: " + module + " " + func + " " + result));
        manager.onStart();
        manager.onResume();

        Map<String, Object> event = new HashMap<>();
        event.put("event_id", "level_up");
        event.put("level", 5);
        System.out.println("track -> " + manager.callFunction("advert", "track", event));
        Map<String, Object> link = new HashMap<>();
        link.put("scene", "shop");
        System.out.println("getRecommendLink -> " + manager.callFunction("advert", "getRecommendLink", link));

        // The report goes out 3 s after the token arrives, on Robolectric's clock.
        long limit = System.currentTimeMillis() + 10000;
        // Thread.sleep lets the real request threads get their answers, and each SystemClock.sleep
        // moves Robolectric's clock 3 s so delayed report steps fall due; the 10 s wall limit ends
        // the wait even if no fingerprint id is ever saved.
        while (DeviceInfoUtil.getFingerprintId(activity).isEmpty() && System.currentTimeMillis() < limit) {
            Thread.sleep(200);
            SystemClock.sleep(3000);
        }
        for (Map<String, String> request : CollectServer.REQUESTS) {
            System.out.println("collect server got: " + request);
        }
        System.out.println("getClientId -> " + manager.callFunction("collect", "getClientId", null));
        System.out.println("getFingerprintId -> " + manager.callFunction("collect", "getFingerprintId", null));

        manager.onPause();
        manager.onStop();
        manager.onDestroy();
    }
}
