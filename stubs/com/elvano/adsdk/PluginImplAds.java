/*
 * Plain stand-in for the ad SDK plugin that AdvertHandler loads by class name: it logs each call
 * with its arguments and answers getRecommendLink with the params it got.
 */
package com.elvano.adsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elvano.bcore.base.BCoreLog;
import com.elvano.bcore.module.ad.AdverCallback;
import com.elvano.bcore.module.ad.AdvertTemplate;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public class PluginImplAds extends AdvertTemplate {
    @Override
    public void appOnCreate(Context app, String adInfo) {
        BCoreLog.d("PluginImplAds appOnCreate " + adInfo);
    }

    @Override
    public void attachBaseContext(Application application, Context baseContext, String adInfo) {
        BCoreLog.d("PluginImplAds attachBaseContext " + adInfo);
    }

    @Override
    public void getRecommendLink(Map<String, Object> params) {
        BCoreLog.d("PluginImplAds getRecommendLink " + params);
        AdverCallback.extraResult("getRecommendLink", 0, "ok", new JSONObject(params));
    }

    @Override
    public void init(Activity activity, String adInfo) {
        BCoreLog.d("PluginImplAds init " + adInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BCoreLog.d("PluginImplAds onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        BCoreLog.d("PluginImplAds onNewIntent " + intent);
    }

    @Override
    public void onPause() {
        BCoreLog.d("PluginImplAds onPause");
    }

    @Override
    public void onResume() {
        BCoreLog.d("PluginImplAds onResume");
    }

    @Override
    public void onStart() {
        BCoreLog.d("PluginImplAds onStart");
    }

    @Override
    public void onStop() {
        BCoreLog.d("PluginImplAds onStop");
    }

    @Override
    public void track(String eventName, Map<String, String> params) {
        BCoreLog.d("PluginImplAds track " + eventName + " " + new TreeMap<String, String>(params));
    }
}
