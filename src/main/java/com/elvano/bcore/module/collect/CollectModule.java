/*
 * All the real work lives in the CollectHandler singleton: the module stores the host values,
 * starts the handler, forwards calls by reflection and passes destruction on.
 */
package com.elvano.bcore.module.collect;

import android.app.Activity;

import com.elvano.bcore.base.BCoreLog;
import com.elvano.bcore.base.BCoreModule;
import com.elvano.bcore.base.OnModuleListener;
import com.elvano.bcore.utils.ClassUtils;

import java.util.Map;

/**
 * Registered under the name "collect". init starts a report run of CollectHandler.
 */
public class CollectModule extends BCoreModule {
    private static final String MODULE_NAME = "collect";
    private static final String MODULE_VERSION = "1.0.0";

    public static CollectModule getInstance() {
        return InstanceImpl.mInstance;
    }

    @Override
    public Object callFunction(String funcName, Map<String, Object> params) {
        BCoreLog.d("callFunction");
        // A funcName with no public CollectHandler method that takes a Map gives null and a
        // warning instead of an exception; null params are passed on as null.
        return ClassUtils.invoke(CollectHandler.getInstance(), MODULE_NAME, funcName, params);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    @Override
    public void init(Activity activity, Map<String, String> channelGameInfo, OnModuleListener ml) {
        // CollectHandler.initConfig reads the activity and listener back from this module.
        super.init(activity, channelGameInfo, ml);
        BCoreLog.d("init");
        // channelGameInfo must not be null here; a map without "app_id" passes null on.
        CollectHandler.getInstance().report(channelGameInfo.get("app_id"));
    }

    @Override
    public void onDestroy() {
        BCoreLog.d("onDestroy");
        CollectHandler.getInstance().onDestroy();
    }

    static class InstanceImpl {
        static final CollectModule mInstance = new CollectModule();

        private InstanceImpl() {
            // empty
        }
    }

    CollectModule() {
    }
}
