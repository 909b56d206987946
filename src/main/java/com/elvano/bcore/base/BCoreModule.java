/*
 * Abstract contract for a module: a subclass names and versions itself, answers callFunction by
 * function name, and receives the Application and Activity lifecycle calls that the manager
 * relays. init keeps the Activity, game info map and listener in fields that later calls read
 * through the getters.
 */
package com.elvano.bcore.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Base of every module that BCoreModuleManager drives. The lifecycle hooks do nothing unless a
 * module overrides them.
 */
public abstract class BCoreModule {
    private Activity mActivity;
    private Map<String, String> mChannelGameInfo;
    private OnModuleListener mModuleListener;

    public void appOnCreate(Context context) {
    }

    public void attachBaseContext(Application application, Context context, String channelInfo) {
    }

    public abstract Object callFunction(String funcName, Map<String, Object> params);

    public Activity getActivity() {
        return mActivity;
    }

    public OnModuleListener getModuleListener() {
        return mModuleListener;
    }

    public abstract String getModuleName();

    public abstract String getModuleVersion();

    /**
     * Overrides must call super.init first, or getActivity and getModuleListener keep returning
     * null; a second init replaces all three values.
     */
    public void init(Activity activity, Map<String, String> channelGameInfo, OnModuleListener ml) {
        mActivity = activity;
        mChannelGameInfo = channelGameInfo;
        mModuleListener = ml;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
