/*
 * Fire-and-forget HTTP helpers built on HttpURLConnection: httpPost sends a JSON body, getToken
 * turns a map into query parameters and sends a GET, and both go through request. Nothing is
 * returned directly; the one callback call per request is the only result.
 */
package com.elvano.bcore.module.collect.utils;

import com.elvano.android.framework.http.RequestParams;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Collect service requests. Each runs on its own thread and hands the answer to the callback
 * there; a failed request gives {"code":-1,"msg":error}.
 */
public class CollectHttp {
    public static void httpPost(String url, String body, CollectCallBack cb) {
        request(url, body, cb);
    }

    public static void getToken(String url, Map<String, String> params, CollectCallBack cb) {
        // Each entry becomes one query parameter; a null map throws here on the caller's thread,
        // before any request starts.
        RequestParams query = new RequestParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            query.addQueryStringParameter(entry.getKey(), entry.getValue());
        }
        request(url + query, null, cb);
    }

    /**
     * GET, or POST of body when there is one.
     */
    private static void request(final String url, final String body, final CollectCallBack cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Both limits are 10 s, so a dead host fails after about 10 s to connect, or
                    // 10 s per stalled read, and then reaches the callback as code -1.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // A null body means GET, the default method; any body, even "", switches to a
                    // POST with a JSON content type.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    // For an HTTP status of 400 or more this call throws, so such replies also
                    // land in the catch and become code -1 instead of being parsed.
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0;) {
                        reply.write(buf, 0, n);
                    }
                    in.close();
                    // A reply that is not a JSON object throws here and likewise becomes code -1.
                    json = new JSONObject(reply.toString("UTF-8"));
                } catch (Exception e) {
                    Map<String, Object> failure = new HashMap<String, Object>();
                    failure.put("code", -1);
                    failure.put("msg", String.valueOf(e));
                    json = new JSONObject(failure);
                }
                cb.callBack(json);
            }
        }, "CollectHttp").start();
    }
}
