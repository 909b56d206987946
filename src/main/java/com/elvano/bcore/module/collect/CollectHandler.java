/*
 * Collects device information: it gets an access token, uploads a signed device report and then
 * fetches a device fingerprint id. report(appid) is the entry point. It loads config through
 * initConfig, then either reuses a stored unexpired token and calls reportInfo, or asks for a new
 * token with getToken, whose success also calls reportInfo. reportInfo runs collection on a
 * background HandlerThread, signs the query with the token and posts the data through report. The
 * response to that post leads on to getFingerprintId, or to one more getToken on code 507. The
 * token, its expiry and the fingerprint id are kept in SPTools storage.
 */
package com.elvano.bcore.module.collect;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.supersdk.framework.util.StringUtil;
import com.supersdk.openapi.SuperSDK;
import com.elvano.android.framework.crypt.Md5;
import com.elvano.android.framework.http.RequestParams;
import com.elvano.bcore.base.BCoreLog;
import com.elvano.bcore.base.BCoreUrls;
import com.elvano.bcore.base.OnModuleListener;
import com.elvano.bcore.module.collect.utils.BatInfoReceiver;
import com.elvano.bcore.module.collect.utils.CollectCallBack;
import com.elvano.bcore.module.collect.utils.CollectHttp;
import com.elvano.bcore.module.collect.utils.DeviceInfoUtil;
import com.elvano.bcore.module.collect.utils.SPTools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 管理类，内部校验、事件采集的逻辑
 * </pre>
 */
public class CollectHandler {
    public static final CollectHandler getInstance() {
        return InstanceImpl.mInstance;
    }

    // 采集基础数据
    Activity mActivity;
    /**
     * Set by report(appid) and placed in every signed query.
     */
    private String app_id;
    String op_id;
    String game_id;
    /**
     * Appended after the sorted parameter string when computing sign. Loaded from storage in
     * report(appid) and replaced in getToken's callback.
     */
    String token;
    Handler collectHandler;
    private OnModuleListener listener;
    long beginTime = 0;
    /**
     * Counts the retries scheduled because the id was empty. Once it reaches 3, any further BEGIN
     * message returns at once. Nothing in this class resets it.
     */
    int reportCount = 0;
    private String url_token;
    String url_report;
    private String url_device_id;
    /**
     * The only message code that collectHandler handles.
     */
    private final int BEGIN = 1;
    private BatInfoReceiver receiver;
    private HandlerThread reportThread;
    /**
     * Set on the first 507 response, so a second 507 does not ask for another token. Nothing in
     * this class clears it.
     */
    boolean flag = false;

    /**
     * build请求串
     * 
     * @param queryParams
     */
    final RequestParams buildParamString(Map<String, String> queryParams) {
        // remove data参数，该参数置于post请求内容中
        queryParams.remove("data");
        // The caller's map is changed, because data is gone after this call. Both callers
        // therefore compute sign before calling here.
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            params.addQueryStringParameter(entry.getKey(), entry.getValue());
        }

        BCoreLog.d("DeviceInfo request string = " + params);
        return params;
    }

    /**
     * 获取设备指纹id
     */
    final void getFingerprintId() {
        // 先从本地缓存读取，如果存在，则无需再次调用设备指纹接口
        String fp_id = DeviceInfoUtil.getFingerprintId(mActivity);
        // A non-empty stored id skips the network request completely.
        if (!TextUtils.isEmpty(fp_id)) {
            BCoreLog.d("DeviceInfo getFingerprintId 本地设备指纹不为空==" + fp_id);
            return;
        }

        Map<String, String> QueryParam = new HashMap<String, String>();
        // 签名参数
        QueryParam.put("app_id", app_id);
        QueryParam.put("op_id", op_id);
        QueryParam.put("game_id", game_id);
        // Seconds since the epoch, found by integer division. For example, 12345678 ms gives
        // 12345.
        QueryParam.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        JSONObject postData = new JSONObject();
        try {
            postData.put("client_id", DeviceInfoUtil.getYzid(mActivity));// 设备指纹id服务需要上传yzid
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // data is present while signing, so the signature covers the POST body. buildParamString
        // then drops it from the query string.
        QueryParam.put("data", postData.toString());
        BCoreLog.d("DeviceInfo getFingerprintId 签名参数==" + StringUtil.sortParamMap(QueryParam));
        // sign is the MD5 of the sorted parameter string with the token appended. sign is added
        // after that, so it is not part of its own input.
        QueryParam.put("sign", Md5.getMD5(StringUtil.sortParamMap(QueryParam) + token));
        String url = url_device_id + buildParamString(QueryParam);
        CollectHttp.httpPost(url, postData.toString(), new CollectCallBack() {
            @Override
            public void callBack(JSONObject json) {
                if (json.optInt("code") == 0) {
                    BCoreLog.d("DeviceInfo getFingerprintId 获取成功" + json);
                    // 保存yoozoo_id
                    BCoreLog.d("DeviceInfo fp success==");
                    String fingerprint_id = json.optString("yoozoo_id");
                    // Stored under the fingerprint_id key. A failed response stores nothing, and
                    // the next run will call the endpoint again.
                    SPTools.saveString(mActivity, "fingerprint_id", fingerprint_id);
                    BCoreLog.d("DeviceInfo save success==");
                } else {
                    BCoreLog.d("DeviceInfo getFingerprintId 获取失败" + json);
                }
            }
        });
    }

    public CollectHandler() {
    }

    // 上报重载
    final void report(String url, String data) {
        CollectHttp.httpPost(url, data, new CollectCallBack() {
            @Override
            public void callBack(JSONObject json) {
                // Code 0 goes on to the fingerprint step. Code 507 triggers at most one token
                // refresh, whose success runs reportInfo again. Any other code still goes on to
                // the fingerprint step.
                int code = json.optInt("code");
                if (code == 0) {
                    BCoreLog.d("DeviceInfo sd success==" + json);
                    // 获取指纹id
                    getFingerprintId();
                } else if (code == 507) {
                    if (!flag) {
                        flag = true;
                        // token无效或者已过期
                        getToken();
                        BCoreLog.d("DeviceInfo token无效或者已过期" + json);
                    } else {
                        BCoreLog.d("DeviceInfo token已过期一次，疑似触发死循环，直接return");
                    }

                } else {
                    BCoreLog.d("DeviceInfo 上报失败");
                    // 仍然走获取指纹id流程
                    getFingerprintId();
                }
            }
        });
    }

    /**
     * 签名参数
     * 
     * @param info
     */
    final Map<String, String> signInfo(JSONObject info) {
        // Builds the unsigned query from the three ids, a timestamp in seconds and the device
        // JSON. On any exception the map is dropped and null is returned.
        Map<String, String> parameters = new HashMap<String, String>();
        try {
            parameters.put("app_id", app_id);
            parameters.put("op_id", op_id);
            parameters.put("game_id", game_id);
            parameters.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            parameters.put("data", info.toString());
        } catch (Exception e) {
            e.printStackTrace();
            BCoreLog.d("DeviceInfo  collectInfo==采集信息出错");
            parameters = null;
        }
        return parameters;
    }

    /**
     * The data argument is unused. The id comes from DeviceInfoUtil for the stored activity.
     */
    public String getClientId(Map<String, Object> data) {
        String client_id = DeviceInfoUtil.getYzid(mActivity);
        BCoreLog.d("DeviceInfo getClientId == " + client_id);
        return client_id;
    }

    /**
     * Like getClientId, this ignores data and only reads through DeviceInfoUtil.
     */
    public String getFingerprintId(Map<String, Object> data) {

        String fp_id = DeviceInfoUtil.getFingerprintId(mActivity);
        BCoreLog.d("DeviceInfo getFingerprintId == " + fp_id);
        return fp_id;
    }

    public void getToken() {
        Map<String, String> QueryParam = new HashMap<String, String>();
        QueryParam.put("app_id", app_id);
        QueryParam.put("game_id", game_id);
        QueryParam.put("op_id", op_id);
        // Unlike the report and fingerprint requests, this signature has no token appended and no
        // timestamp. It covers only app_id, game_id and op_id.
        QueryParam.put("sign", Md5.getMD5(StringUtil.sortParamMap(QueryParam)));
        BCoreLog.d("DeviceInfo getTokenParam=" + QueryParam.toString());
        CollectHttp.getToken(url_token, QueryParam, new CollectCallBack() {
            @Override
            public void callBack(JSONObject json) {
                if (json.optInt("code") == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (null != data) {
                        BCoreLog.d("DeviceInfo rt success==");
                        // token保存逻辑
                        token = data.optString("token");
                        // report(appid) compares this with the current time in seconds, so it is
                        // read as epoch seconds.
                        long expiredTime = data.optLong("expired");
                        SPTools.saveString(mActivity, "token", token);
                        SPTools.saveLong(mActivity, "expired", expiredTime);
                        // 拿到有效token后直接上报采集信息
                        reportInfo();
                    }
                } else {
                    // 暂不处理
                    BCoreLog.d("DeviceInfo getToken 请求失败");
                }
            }
        });
    }

    public void initConfig() {
        // sdk初始化配置
        BCoreLog.d("DeviceInfo initConfig==");
        // Both are read from CollectModule at this moment, so they hold whatever that module has
        // stored when report(appid) is called.
        listener = CollectModule.getInstance().getModuleListener();
        mActivity = CollectModule.getInstance().getActivity();

        boolean isForeign = BCoreUrls.getInstance().isForeign();
        // Chooses the global or the mainland endpoint set, and all three URLs switch together.
        if (isForeign) {
            url_token = "https://collect-global.example/api/get-token/report_device_info";
            url_report = "https://collect-global.example/api/report/report_device_info";
            url_device_id = "https://collect-global.example/api/get-device-id/report_device_info";
        } else {
            url_token = "https://collect-cn.example/api/get-token/report_device_info";
            url_report = "https://collect-cn.example/api/report/report_device_info";
            url_device_id = "https://collect-cn.example/api/get-device-id/report_device_info";
        }

        // 注册电量变动监听
        receiver = new BatInfoReceiver();
        // receiver keeps only the latest registration, and onDestroy unregisters that one.
        DeviceInfoUtil.registerBattery(mActivity, receiver);
        // 采集gpu提供商、openglesversion 信息
        DeviceInfoUtil.getGlInfo(mActivity);

        // 取渠道配置参数
        Map<String, Object> dataKey = new HashMap<String, Object>();
        // The same map is reused. The key is overwritten before the second lookup, and the two
        // values come from different SDK namespaces.
        dataKey.put("key", "opid");
        op_id = SuperSDK.invokeString("elvano", "getValue", dataKey);
        dataKey.put("key", "yz_game_id");
        game_id = SuperSDK.invokeString("config", "getValue", dataKey);
    }

    /**
     * 注销电量变动监听
     */
    public void onDestroy() {
        DeviceInfoUtil.unRegisterBattery(mActivity, receiver);
    }

    // 上报信息参数配置
    public void report(String appid) {
        // Set first because every signed request reads it.
        app_id = appid;
        // sdk初始化配置
        initConfig();
        // 取本地token
        token = SPTools.getString(mActivity, "token");
        long expiredTime = SPTools.getLong(mActivity, "expired");
        BCoreLog.d("DeviceInfo expiredTime==" + expiredTime);
        if (TextUtils.isEmpty(token)) {
            BCoreLog.d("DeviceInfo 本地token为空，重新获取token");
            // 没有token则获取
            getToken();
        } else {
            // token存在
            BCoreLog.d("DeviceInfo currentTimeMillis==" + System.currentTimeMillis() / 1000);
            // The token counts as valid only while the current time in seconds is strictly before
            // expired. For example, with expired 1000, a time of 999 reports at once and a time of
            // 1000 fetches a new token.
            if (System.currentTimeMillis() / 1000 < expiredTime) {
                BCoreLog.d("DeviceInfo token未失效，直接上报");
                reportInfo();
            } else {
                // token已失效，再次拉取
                BCoreLog.d("DeviceInfo token已失效，重新获取token");
                getToken();
            }
        }
    }

    public void reportInfo() {
        // 采集并上报，3s后开始
        try {
            // The first call starts the "ReportHandler" thread, and later calls reuse it. Each call
            // replaces collectHandler. Collection runs off the calling thread.
            if (reportThread == null) {
                reportThread = new HandlerThread("ReportHandler");
                reportThread.start();
            }
            // A new Handler is made on each call but shares the one looper. Messages already
            // queued by earlier handlers still run, and all of them share reportCount, token and
            // the other fields.
            collectHandler = new Handler(reportThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case BEGIN:
                            // 采集主流程
                            // 上报次数限制
                            if (reportCount >= 3) {
                                BCoreLog.d("DeviceInfo 上报次数上限已触发 reportCount==" + reportCount);
                                return;
                            }

                            // id为空进行重试
                            String smid = DeviceInfoUtil.getSmid(mActivity);
                            // An empty id schedules another BEGIN in 5 s and adds one to
                            // reportCount, but this pass still collects and reports. If the id
                            // stays empty, passes run at 3, 8 and 13 s, and the pass at 18 s
                            // returns at the cap.
                            if (TextUtils.isEmpty(smid)) {
                                BCoreLog.d("DeviceInfo 数美id为空 reportCount==" + reportCount);
                                collectHandler.sendEmptyMessageDelayed(BEGIN, 5000);
                                reportCount = reportCount + 1;
                            }

                            // Passed to deviceInfo as the start time of this collection pass.
                            beginTime = System.currentTimeMillis();
                            // 采集所有信息
                            JSONObject deviceObj = DeviceInfoUtil.deviceInfo(mActivity, beginTime, op_id, game_id);
                            // A null device object ends this pass without a report, but any retry
                            // scheduled above still runs.
                            if (deviceObj == null) {
                                BCoreLog.d("DeviceInfo deviceObj为空=");
                                return;
                            }
                            // 签名接口参数
                            Map<String, String> QueryParam = signInfo(deviceObj);
                            BCoreLog.d("DeviceInfo 签名参数=" + StringUtil.sortParamMap(QueryParam));
                            // 对query参数拼接token进行签名
                            QueryParam.put("sign", Md5.getMD5(StringUtil.sortParamMap(QueryParam) + token));
                            String url = url_report + buildParamString(QueryParam);
                            // The device JSON goes as the POST body, since buildParamString has
                            // just removed it from the query.
                            report(url, deviceObj.toString());
                            break;
                    }
                }

            };
            // The first pass runs 3 s after this call, on the report thread.
            collectHandler.sendEmptyMessageDelayed(BEGIN, 3000);
        } catch (Exception e) {
            // Only errors raised while setting up the thread or the handler are caught here.
            // handleMessage runs later on the other thread, outside this try block.
            e.printStackTrace();
            BCoreLog.d("DeviceInfo 采集数据时崩溃为空=");
        }
    }

    /**
     * Holder class: mInstance is created when InstanceImpl is first loaded, on the first
     * getInstance call.
     */
    static class InstanceImpl {
        static final CollectHandler mInstance = new CollectHandler();

        private InstanceImpl() {
            // empty
        }
    }
}
