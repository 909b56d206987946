/*
 * Base contract for an ad plugin. The optional hooks just log their own name by default, while
 * init, the pause, resume, start and stop callbacks and track must be implemented. AdvertHandler
 * calls every method here except checkPAInit. It passes adInfo as the sdk_list string, or null if
 * none was found.
 */
package com.elvano.bcore.module.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elvano.bcore.base.BCoreLog;

import java.util.Map;

public abstract class AdvertTemplate {

	public void appOnCreate(Context app, String adInfo) {
		BCoreLog.d("appOnCreate");
	}

	public void attachBaseContext(Application application, Context baseContext, String adInfo) {
	    BCoreLog.d("attachBaseContext");
	}
	
	public void checkPAInit() {
	    BCoreLog.d("checkPAInit");
	}

	public void getRecommendLink(Map<String, Object> params) {
	    BCoreLog.d("getRecommendLink");
	}

	public abstract void init(Activity activity, String adInfo);

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    BCoreLog.d("onActivityResult");
	}

	public void onNewIntent(Intent intent) {
	    BCoreLog.d("onNewIntent");
	}

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onStart();

	public abstract void onStop();

	public abstract void track(String eventName, Map<String, String> params);
}
