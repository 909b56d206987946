/*
 * Drives the collect report run against CollectServer, whose request log and issued-token table
 * are shared by all tests. Each test calls start to attach and init, uses firstPass to wait for
 * the new report thread and push Robolectric's clock past the first scheduled pass, then polls the
 * request log with await. Requests from earlier tests are skipped by remembering the log size in
 * setUp.
 */
package com.elvano.bcore.module.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.bcore.module.collect.utils.CollectHttp;
import com.elvano.bcore.module.collect.utils.DeviceInfoUtil;
import com.elvano.bcore.module.collect.utils.SPTools;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import collectservice.CollectServer;

@RunWith(RobolectricTestRunner.class)
public class CollectTest {
    private final BCoreModuleManager manager = BCoreModuleManager.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private final CollectHandler handler = CollectHandler.getInstance();
    private Activity activity;
    private int seen;

    @Before
    public void setUp() throws Exception {
        CollectServer.start();
        // seen marks where this test's requests begin in the shared log, and requests uses it as
        // its sublist start.
        seen = CollectServer.REQUESTS.size();
        // These handler fields persist between tests on the singleton, so they are reset before
        // each run.
        handler.flag = false;
        handler.reportCount = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With smid and fingerprint id already saved, a run makes a single pass and asks for no
        // device id unless a test clears them.
        SPTools.saveString(activity, "smid", "sm-1");
        SPTools.saveString(activity, "fingerprint_id", "fp-cached");
    }

    private void cacheIssuedToken() {
        // The expiry is in epoch seconds, 600 s ahead; adding the token to TOKENS makes the server
        // accept it.
        long expired = System.currentTimeMillis() / 1000 + 600;
        CollectServer.TOKENS.put("tok-issued", expired);
        cacheToken("tok-issued", expired);
    }

    private void cacheToken(String token, long expired) {
        SPTools.saveString(activity, "token", token);
        SPTools.saveLong(activity, "expired", expired);
    }

    /** attachBaseContext and init as the game calls them; gives the report handler from before. */
    private Handler start(String channelInfo) {
        // init swaps in a new collectHandler for the new run, so the old one is kept for firstPass
        // to compare against.
        Handler before = handler.collectHandler;
        manager.attachBaseContext(app, app, channelInfo);
        manager.init(activity, Collections.singletonMap("app_id", "1001"), null);
        return before;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long limit = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Polls every 20 ms on the wall clock and fails the test after 10 s.
            assertTrue("timed out", System.currentTimeMillis() < limit);
            Thread.sleep(20);
        }
    }

    /** Waits for a report thread other than before, then moves the clock on to its first pass. */
    private void firstPass(Handler before) throws InterruptedException {
        await(() -> handler.collectHandler != before);
        // A pass falls due 3 s ahead on Robolectric's clock, which stands still until a test moves
        // it.
        SystemClock.sleep(3000);
    }

    private List<Map<String, String>> requests(String endpoint) {
        return CollectServer.REQUESTS.subList(seen, CollectServer.REQUESTS.size()).stream()
                .filter(request -> request.get("endpoint").equals(endpoint)).collect(Collectors.toList());
    }

    private List<Map<String, String>> await(String endpoint, int count) throws InterruptedException {
        await(() -> requests(endpoint).size() >= count);
        return requests(endpoint);
    }

    @Test
    public void reportRunFetchesATokenReportsAndSavesTheFingerprintId() throws Exception {
        // Clearing the saved fingerprint id forces a get-device-id request alongside the token
        // fetch and the report.
        SPTools.saveString(activity, "fingerprint_id", "");
        firstPass(start("{}"));
        await(() -> !DeviceInfoUtil.getFingerprintId(activity).isEmpty());
        Map<String, String> report = await("report", 1).get(0);
        assertEquals("0", report.get("answer"));
        assertEquals("collect-cn.example", report.get("host"));
        JSONObject data = new JSONObject(report.get("data"));
        // gpu_vendor and gpu_renderer are not listed, since null values are left out of the
        // object.
        for (String field : new String[] {"op_id", "game_id", "time", "client_id", "smid", "brand", "model",
                "os_version", "battery", "gl_version", "package"}) {
            assertTrue(field, data.has(field));
        }
        assertEquals("2001", data.getString("op_id"));
        assertEquals("sm-1", data.getString("smid"));
        assertTrue(CollectServer.TOKENS.containsKey(SPTools.getString(activity, "token")));
        assertEquals(1, requests("get-token").size());
        assertEquals(DeviceInfoUtil.getYzid(activity),
                new JSONObject(await("get-device-id", 1).get(0).get("data")).getString("client_id"));
        assertTrue(DeviceInfoUtil.getFingerprintId(activity).startsWith("yz"));
    }

    @Test
    public void getClientIdIsMadeOnceAndKeptAndGetFingerprintIdGivesTheSavedOne() {
        cacheIssuedToken();
        start("{}");
        Object first = manager.callFunction("collect", "getClientId", null);
        // 36 is the length of a UUID's text form: 32 hex digits and 4 hyphens.
        assertEquals(36, String.valueOf(first).length());
        assertEquals(first, manager.callFunction("collect", "getClientId", null));
        assertEquals("fp-cached", manager.callFunction("collect", "getFingerprintId", null));
    }

    @Test
    public void foreignChannelUsesTheGlobalHost() throws Exception {
        // "is_foreign" true sends both the token fetch and the report to the global host.
        firstPass(start("{\"is_foreign\":true}"));
        assertEquals("collect-global.example", await("get-token", 1).get(0).get("host"));
        assertEquals("collect-global.example", await("report", 1).get(0).get("host"));
    }

    @Test
    public void onDestroyUnregistersTheBatteryReceiver() {
        cacheIssuedToken();
        start("{}");
        sendBattery(40);
        manager.onDestroy();
        sendBattery(60);
        // Level 40 of scale 100 stored 40; after onDestroy the receiver is unregistered, so 60
        // never lands.
        assertEquals(40, DeviceInfoUtil.deviceInfo(activity, 0, "", "").optInt("battery"));
    }

    private void sendBattery(int level) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Idling the main looper delivers the broadcast to registered receivers before the next
        // step reads the level.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cachedTokenAndFingerprintIdAreUsedWithoutRequests() throws Exception {
        cacheIssuedToken();
        firstPass(start("{}"));
        assertEquals("0", await("report", 1).get(0).get("answer"));
        // The short wall-clock wait lets any stray request arrive before the test asserts that
        // none were made.
        Thread.sleep(300);
        assertEquals(0, requests("get-token").size());
        assertEquals(0, requests("get-device-id").size());
    }

    @Test
    public void expiredTokenIsFetchedAgain() throws Exception {
        // An expiry one second in the past counts as expired, so the run fetches a new token
        // first.
        cacheToken("tok-old", System.currentTimeMillis() / 1000 - 1);
        firstPass(start("{}"));
        assertEquals(1, await("get-token", 1).size());
        assertEquals("0", await("report", 1).get(0).get("answer"));
    }

    @Test
    public void unknownTokenGets507AndOneRefreshOnly() throws Exception {
        long future = System.currentTimeMillis() / 1000 + 600;
        cacheToken("tok-unknown", future);
        Handler before = start("{}");
        firstPass(before);
        // The server answers the unregistered token with 507, and the run then fetches one new
        // token.
        assertEquals("507", await("report", 1).get(0).get("answer"));
        await("get-token", 1);
        // The refresh starts another run, so firstPass waits for the handler that follows the
        // current one.
        firstPass(handler.collectHandler);
        assertEquals("0", await("report", 2).get(1).get("answer"));

        cacheToken("tok-unknown", future);
        firstPass(start("{}"));
        assertEquals("507", await("report", 3).get(2).get("answer"));
        Thread.sleep(300);
        // A second rejection of the same cached token within this test brings no second token
        // fetch.
        assertEquals(1, requests("get-token").size());
    }

    @Test
    public void emptySmidGivesThreePassesFiveSecondsApartAndASetOneGivesOne() throws Exception {
        cacheIssuedToken();
        firstPass(start("{}"));
        // With smid set, the first run gives one pass; moving 5 s on brings no second one, as the
        // count of 2 at pass 2 confirms.
        SystemClock.sleep(5000);
        await("report", 1);
        SPTools.saveString(activity, "smid", "");
        firstPass(start("{}"));
        for (int pass = 2; pass <= 4; pass++) {
            await("report", pass);
            // Passes come 5000 ms apart on the fake clock, so after 4999 ms no new report may
            // appear, and the last millisecond makes the next one due.
            SystemClock.sleep(4999);
            Thread.sleep(300);
            assertEquals(pass, requests("report").size());
            SystemClock.sleep(1);
        }
        Thread.sleep(300);
        // After the third pass's 5 s have also run out, no fourth pass comes: an empty smid gives
        // three passes, and one plus three makes four in all.
        assertEquals(4, requests("report").size());
    }

    @Test
    public void failedRequestReachesTheCallbackAsCodeMinusOne() throws Exception {
        BlockingQueue<Object[]> answers = new ArrayBlockingQueue<>(1);
        // A host name that cannot resolve makes the connection throw before any reply.
        CollectHttp.httpPost("https://nohost.invalid/api/report", "{}",
                json -> answers.add(new Object[] {json, Thread.currentThread()}));
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(-1, ((JSONObject) answer[0]).getInt("code"));
        // The callback runs on the request's own thread, not on the caller's.
        assertNotEquals(Thread.currentThread(), answer[1]);
    }
}
