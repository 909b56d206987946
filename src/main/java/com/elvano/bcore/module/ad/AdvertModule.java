/*
 * Advert module registered with the core module system. It logs each lifecycle callback and hands
 * it to the AdvertHandler singleton. If the handler cannot load its plugin during
 * attachBaseContext, the module marks itself forbidden in the module manager. Named function calls
 * from the host go through ClassUtils.invoke, with the handler as the target instead of this
 * module.
 */
package com.elvano.bcore.module.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elvano.bcore.base.BCoreLog;
import com.elvano.bcore.base.BCoreModule;
import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.bcore.base.OnModuleListener;
import com.elvano.bcore.utils.ClassUtils;

import java.util.Map;

public class AdvertModule extends BCoreModule {
    /**
     * Used as the module name reported to listeners through AdverCallback, and also as the key
     * given to setModuleForbid.
     */
    private static final String MODULE_NAME = "advert";
    private static final String MODULE_VERSION = "1.0.3";

    public static AdvertModule getInstance() {
        return InstanceImpl.mInstance;
    }

    @Override
    public void appOnCreate(Context context) {
        BCoreLog.d("appOnCreate");
        AdvertHandler.getInstance().appOnCreate(context);
    }

    @Override
    public void attachBaseContext(Application application, Context context, String channelInfo) {
        BCoreLog.d("attachBaseContext");
        // The handler's false result, meaning no plugin could be created, is the only case that
        // forbids the module.
        if (!AdvertHandler.getInstance().attachBaseContext(application, context, channelInfo)) {
            BCoreLog.w(MODULE_NAME + " module init failed");
            BCoreModuleManager.getInstance().setModuleForbid(MODULE_NAME);
        }
    }

    @Override
    public Object callFunction(String funcName, Map<String, Object> params) {
        BCoreLog.d("callFunction");
        // The handler singleton is passed as the target, together with the module name, the
        // function name and params, and whatever the call returns is passed back unchanged.
        return ClassUtils.invoke(AdvertHandler.getInstance(), MODULE_NAME, funcName, params);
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
        // super.init receives ml here, while the handler ignores its own ml argument. Any listener
        // that AdverCallback later fetches through getModuleListener is therefore not stored by
        // AdvertHandler.
        super.init(activity, channelGameInfo, ml);
        BCoreLog.d("init");
        AdvertHandler.getInstance().init(activity, ml);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BCoreLog.d("onActivityResult");
        AdvertHandler.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        BCoreLog.d("onNewIntent");
        AdvertHandler.getInstance().onNewIntent(intent);
    }

    @Override
    public void onPause() {
        BCoreLog.d("onPause");
        AdvertHandler.getInstance().onPause();
    }

    @Override
    public void onResume() {
        BCoreLog.d("onResume");
        AdvertHandler.getInstance().onResume();
    }

    @Override
    public void onStart() {
        BCoreLog.d("onStart");
        AdvertHandler.getInstance().onStart();
    }

    @Override
    public void onStop() {
        BCoreLog.d("onStop");
        AdvertHandler.getInstance().onStop();
    }

    // 懒汉式
    static class InstanceImpl {
        static final AdvertModule mInstance = new AdvertModule();

        private InstanceImpl() {
            // empty
        }
    }

    /**
     * Package-private constructor. Code outside the package can only reach the module through
     * getInstance.
     */
    AdvertModule() {
    }
}
