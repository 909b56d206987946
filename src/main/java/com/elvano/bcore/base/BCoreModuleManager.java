/*
 * Single manager that owns the registered modules, keyed by module name in registration order, and
 * passes each host lifecycle call on to them. Every fan-out works on a snapshot of the modules
 * whose names are not in the forbid set, while callFunction looks up one module by name and
 * answers null when it is absent or forbidden. attachBaseContext also sets the foreign flag from
 * the channel info before any module sees the call.
 */
package com.elvano.bcore.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elvano.android.framework.JsonUtils;
import com.elvano.android.framework.json.JSONObject;
import com.elvano.bcore.module.ad.AdvertModule;
import com.elvano.bcore.module.collect.CollectModule;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The game's entry point: registers every module, hands each host call on to the modules that are
 * not forbidden and routes callFunction by module name.
 */
public class BCoreModuleManager {
    /**
     * The holder class is initialised on the first call, so the manager and both modules are
     * created once and lazily, and the JVM's class initialisation makes that thread-safe.
     */
    public static BCoreModuleManager getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * LinkedHashMap keeps registration order, so every fan-out reaches advert before collect.
     */
    private final Map<String, BCoreModule> modules = new LinkedHashMap<String, BCoreModule>();
    /**
     * Names of the modules that failed to start; they get no later call.
     */
    final Set<String> forbidModules = new HashSet<String>();

    private BCoreModuleManager() {
        register(AdvertModule.getInstance());
        register(CollectModule.getInstance());
    }

    private void register(BCoreModule module) {
        // A second module with the same name would replace the first one here, although both
        // registrations are logged.
        modules.put(module.getModuleName(), module);
        BCoreLog.d("register module " + module.getModuleName() + " " + module.getModuleVersion());
    }

    private BCoreModule[] activeModules() {
        // The filtered copy becomes an array, so forbidding a module during a fan-out does not
        // disturb the loop already running, and that module still gets the current call.
        Map<String, BCoreModule> active = new LinkedHashMap<String, BCoreModule>(modules);
        active.keySet().removeAll(forbidModules);
        return active.values().toArray(new BCoreModule[0]);
    }

    public void setModuleForbid(String moduleName) {
        BCoreLog.w("module " + moduleName + " is forbidden");
        forbidModules.add(moduleName);
    }

    public void attachBaseContext(Application application, Context context, String channelInfo) {
        // An empty or null channelInfo skips parsing and leaves the flag false;
        // {"is_foreign":true} sets it true, and a missing key reads as false through optBoolean.
        JSONObject obj = TextUtils.isEmpty(channelInfo) ? null : JsonUtils.parseObject(channelInfo);
        BCoreUrls.getInstance().setForeign(obj != null && obj.optBoolean("is_foreign"));
        for (BCoreModule module : activeModules()) {
            module.attachBaseContext(application, context, channelInfo);
        }
    }

    public void appOnCreate(Context context) {
        for (BCoreModule module : activeModules()) {
            module.appOnCreate(context);
        }
    }

    public void init(Activity activity, Map<String, String> channelGameInfo, OnModuleListener ml) {
        for (BCoreModule module : activeModules()) {
            module.init(activity, channelGameInfo, ml);
        }
    }

    public Object callFunction(String moduleName, String funcName, Map<String, Object> params) {
        BCoreModule module = modules.get(moduleName);
        // A name that was never registered, such as "shop", and a forbidden name both end here.
        if (module == null || forbidModules.contains(moduleName)) {
            BCoreLog.w("callFunction: module " + moduleName + " is missing or forbidden");
            return null;
        }
        return module.callFunction(funcName, params);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BCoreModule module : activeModules()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (BCoreModule module : activeModules()) {
            module.onNewIntent(intent);
        }
    }

    public void onStart() {
        for (BCoreModule module : activeModules()) {
            module.onStart();
        }
    }

    public void onResume() {
        for (BCoreModule module : activeModules()) {
            module.onResume();
        }
    }

    public void onPause() {
        for (BCoreModule module : activeModules()) {
            module.onPause();
        }
    }

    public void onStop() {
        for (BCoreModule module : activeModules()) {
            module.onStop();
        }
    }

    public void onDestroy() {
        for (BCoreModule module : activeModules()) {
            module.onDestroy();
        }
    }

    static class InstanceImpl {
        static final BCoreModuleManager mInstance = new BCoreModuleManager();

        private InstanceImpl() {
            // empty
        }
    }
}
