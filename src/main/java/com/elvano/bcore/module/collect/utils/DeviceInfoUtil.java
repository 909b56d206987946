/*
 * Static device-info collector: the id getters read values kept in SPTools, getGlInfo fills three
 * static GL fields, and BatInfoReceiver supplies the battery level once registerBattery has run.
 * deviceInfo combines these into the report's JSON object, so getGlInfo and registerBattery must
 * run first or those fields read as unset.
 */
package com.elvano.bcore.module.collect.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Collects the device info that CollectHandler reports.
 */
public class DeviceInfoUtil {
    private static String glVersion;
    private static String gpuVendor;
    private static String gpuRenderer;

    /**
     * The client id: a UUID made on the first call and kept.
     */
    public static synchronized String getYzid(Context context) {
        // SPTools answers "" for a key that was never saved, which triggers the one-time UUID; the
        // method is synchronized so two threads cannot each save a different id.
        String yzid = SPTools.getString(context, "yzid");
        if (yzid.isEmpty()) {
            yzid = UUID.randomUUID().toString();
            SPTools.saveString(context, "yzid", yzid);
        }
        return yzid;
    }

    public static String getFingerprintId(Context context) {
        return SPTools.getString(context, "fingerprint_id");
    }

    /**
     * The anti-fraud SDK's device id, which the host saves as "smid"; empty until it has.
     */
    public static String getSmid(Context context) {
        return SPTools.getString(context, "smid");
    }

    public static void registerBattery(Context context, BatInfoReceiver receiver) {
        // ACTION_BATTERY_CHANGED is sticky, so the current battery state reaches the receiver
        // right after registering, without waiting for a change.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static void unRegisterBattery(Context context, BatInfoReceiver receiver) {
        // Throws IllegalArgumentException if the receiver is not registered, so each call must
        // pair with an earlier registerBattery.
        context.unregisterReceiver(receiver);
    }

    /**
     * GL ES version, GPU vendor and renderer; the GPU strings are read on a 1x1 offscreen EGL
     * context made and released here, and stay null where there is no display.
     */
    public static void getGlInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        glVersion = am.getDeviceConfigurationInfo().getGlEsVersion();
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major and minor versions into version[0] and version[1]; on
        // failure the GPU strings keep their earlier values.
        if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        int[] configAttr = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        // Asks for one config that can render ES2 into a pbuffer; count[0] of 0 means none
        // matched, and the GPU strings stay unset.
        if (EGL14.eglChooseConfig(display, configAttr, 0, configs, 0, 1, count, 0) && count[0] > 0) {
            int[] contextAttr = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttr, 0);
            int[] surfaceAttr = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttr, 0);
            // glGetString only works while a context is current on this thread, so the strings are
            // read between binding and unbinding; a failed context or surface makes this false,
            // and nothing is read.
            if (EGL14.eglMakeCurrent(display, surface, surface, eglContext)) {
                gpuVendor = GLES20.glGetString(GLES20.GL_VENDOR);
                gpuRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, eglContext);
        }
        EGL14.eglTerminate(display);
    }

    public static JSONObject deviceInfo(Context context, long time, String op_id, String game_id) {
        try {
            JSONObject info = new JSONObject();
            info.put("op_id", op_id);
            info.put("game_id", game_id);
            info.put("time", time);
            info.put("client_id", getYzid(context));
            info.put("smid", getSmid(context));
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("battery", BatInfoReceiver.level);
            info.put("gl_version", glVersion);
            // org.json drops a key whose value is null, so gpu_vendor and gpu_renderer are absent
            // when getGlInfo never read them.
            info.put("gpu_vendor", gpuVendor);
            info.put("gpu_renderer", gpuRenderer);
            info.put("package", context.getPackageName());
            return info;
        } catch (JSONException e) {
            // Callers get null instead of an exception and must check for it.
            return null;
        }
    }
}
