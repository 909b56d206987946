/*
 * Advert handler singleton that forwards the host's lifecycle and tracking calls to an ad plugin
 * that is loaded by class name. attachBaseContext has to run first: it pulls the sdk_list string
 * out of the channel JSON into mAdInfo and loads the plugin into temp. Later calls pass mAdInfo
 * on, or do nothing while temp is null. The open flag, set through open(), gates the lifecycle
 * forwards. It does not gate attachBaseContext, getRecommendLink or track.
 */
package com.elvano.bcore.module.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elvano.android.framework.JsonUtils;
import com.elvano.android.framework.json.JSONObject;
import com.elvano.bcore.base.BCoreLog;
import com.elvano.bcore.base.OnModuleListener;
import com.elvano.bcore.utils.ClassUtils;
import com.elvano.bcore.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class AdvertHandler {
    public static final AdvertHandler getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * Defaults to true, so lifecycle calls are forwarded until open(false) is called.
     */
    private boolean open = true;

    /**
     * Null until attachBaseContext finds sdk_list, in which case the plugin receives null ad info.
     */
    private String mAdInfo;

    private AdvertTemplate temp;

    public void appOnCreate(Context context) {
        if (!open) {
            BCoreLog.d("appOnCreate: ad module is close, finish");
            return;
        }
        BCoreLog.d("appOnCreate: ad module is open, start");
        if (temp != null) {
            temp.appOnCreate(context, mAdInfo);
        }
    }

    /**
     * An empty or unparsable channelInfo leaves mAdInfo as it was, and the plugin is still loaded.
     */
    public boolean attachBaseContext(Application application, Context context, String channelInfo) {
        if (!TextUtils.isEmpty(channelInfo)) {
            JSONObject obj = JsonUtils.parseObject(channelInfo);
            if (obj != null) {
                mAdInfo = obj.getString("sdk_list");
            }
        }
        BCoreLog.v("advert info: " + mAdInfo);

        // The plugin is created reflectively. A null result means no plugin, so every later
        // forward is skipped.
        temp = ClassUtils.getInstance("com.elvano.adsdk.PluginImplAds", AdvertTemplate.class);
        if (temp != null) {
            temp.attachBaseContext(application, context, mAdInfo);
        }
        // Returns false when no plugin was loaded. AdvertModule then marks the module forbidden.
        return temp != null;
    }

    public void getRecommendLink(Map<String, Object> data) {
        if (temp != null) {
            temp.getRecommendLink(data);
        }
    }

    /**
     * ml is not used here. The plugin only receives the activity and mAdInfo.
     */
    public void init(Activity activity, OnModuleListener ml) {
        if (!open) {
            BCoreLog.d("init: ad module is close, finish");
            return;
        }
        BCoreLog.d("init: ad module is open, start");
        if (temp != null) {
            temp.init(activity, mAdInfo);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!open) {
            BCoreLog.d("onActivityResult: ad module is close, finish");
            return;
        }
        BCoreLog.d("onActivityResult: ad module is open, start");
        if (temp != null) {
            temp.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        if (!open) {
            BCoreLog.d("onNewIntent: ad module is close, finish");
            return;
        }
        BCoreLog.d("onNewIntent: ad module is open, start");
        if (temp != null) {
            temp.onNewIntent(intent);
        }
    }

    public void onPause() {
        if (!open) {
            BCoreLog.d("onPause: ad module is close, finish");
            return;
        }
        BCoreLog.d("onPause: ad module is open, start");
        if (temp != null) {
            temp.onPause();
        }
    }

    public void onResume() {
        if (!open) {
            BCoreLog.d("onResume: ad module is close, finish");
            return;
        }
        BCoreLog.d("onResume: ad module is open, start");

        if (temp != null) {
            temp.onResume();
        }
    }

    public void onStart() {
        if (!open) {
            BCoreLog.d("onStart: ad module is close, finish");
            return;
        }
        BCoreLog.d("onStart: ad module is open, start");
        if (temp != null) {
            temp.onStart();
        }
    }

    public void onStop() {
        if (!open) {
            BCoreLog.d("onStop: ad module is close, finish");
            return;
        }
        BCoreLog.d("onStop: ad module is open, start");
        if (temp != null) {
            temp.onStop();
        }
    }

    public void open(boolean status) {
        open = status;
    }

    public void track(Map<String, Object> params) {
        // A missing event_id ends the call before anything reaches the plugin, even when a plugin
        // is loaded.
        if (params == null || params.get("event_id") == null) {
            BCoreLog.d("event: params is null, finish");
            return;
        }
        String event_id = StringUtil.toString(params.get("event_id"));
        BCoreLog.d("action: event_id is " + event_id + ", start");
        if (temp != null) {
            // Every value, event_id included, is turned into a string by StringUtil.toString. The
            // plugin therefore gets the event name and also the full flattened map, which still
            // contains event_id.
            Map<String, String> param = new HashMap<String, String>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                param.put(entry.getKey(), StringUtil.toString(entry.getValue()));
            }
            temp.track(event_id, param);
        }
    }

    /**
     * Holder class. The JVM creates mInstance when InstanceImpl is first loaded, and that happens
     * on the first getInstance call.
     */
    static class InstanceImpl {
        static final AdvertHandler mInstance = new AdvertHandler();

        private InstanceImpl() {
            // empty
        }
    }

}
