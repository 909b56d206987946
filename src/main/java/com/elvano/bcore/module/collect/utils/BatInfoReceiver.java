/*
 * Receiver whose only job is to turn battery broadcasts into one shared percentage that
 * DeviceInfoUtil.deviceInfo reads.
 */
package com.elvano.bcore.module.collect.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery level (percent) from ACTION_BATTERY_CHANGED; -1 until one arrives.
 */
public class BatInfoReceiver extends BroadcastReceiver {
    static volatile int level = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Scaled to percent with integer division: level 3 of scale 5 gives 60. A broadcast with
        // neither extra gives -1.
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }
}
