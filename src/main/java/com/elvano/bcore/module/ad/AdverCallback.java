/*
 * Packs a result as JSON with code, msg and, if given, data, then passes it as a string to the
 * advert module's listener under that module's name. Returns true only when the listener received
 * it.
 */
package com.elvano.bcore.module.ad;

import com.elvano.bcore.base.BCoreLog;
import com.elvano.bcore.base.OnModuleListener;

import org.json.JSONObject;

/**
 * <p>
 * description: 广告回调
 * </p>
 */
public class AdverCallback {
    /**
     * 返回
     * 
     * @param funcName
     * @param ret
     * @param msg
     * @param data
     * @return 是否回调成功
     */
    public static boolean extraResult(String funcName, int ret, String msg, Object data) {
        // Stays false unless the listener call completes, so a null listener and a JSON error both
        // give false.
        boolean result = false;
        BCoreLog.d("AdvertModule extraResult");
        BCoreLog.d("ret = " + ret + " ,funcName = " + funcName + " ,msg = " + msg);
        try {
            JSONObject responseMsg = new JSONObject();
            responseMsg.put("code", ret);
            responseMsg.put("msg", msg);
            // A null data leaves the data key out instead of writing a JSON null.
            if (data != null) {
                responseMsg.put("data", data);
            }
            OnModuleListener listener = AdvertModule.getInstance().getModuleListener();
            if (listener == null) {
                BCoreLog.d("AdvertModule funcName = " + funcName + " callback failed, ModuleListener is null");
            } else {
                listener.onModule(AdvertModule.getInstance().getModuleName(), funcName, responseMsg.toString());
                result = true;
            }
        } catch (Exception e) {
            BCoreLog.d("AdvertModule json 封装异常 error= " + e.getLocalizedMessage());
        }
        return result;
    }
}
