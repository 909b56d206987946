/*
 * Working replacement for the collect service (collect-cn.example, collect-global.example), which
 * can't be had here: HTTPS on this machine's port 443, which stubs/hosts points both host names
 * at, with a self-signed certificate made in target/ that the JVM is told to trust.
 * get-token checks Md5(sortParamMap(params)); report and get-device-id check
 * Md5(sortParamMap(params with data=body) + token) against the unexpired tokens it issued and
 * answer 507 for any other. It keeps every request it got in REQUESTS.
 */
package collectservice;

import com.elvano.android.framework.crypt.Md5;
import com.supersdk.framework.util.StringUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CollectServer {
    /**
     * Each request: its query parameters, "endpoint", "host", "data" (the body) and "answer" (the code).
     */
    public static final List<Map<String, String>> REQUESTS = new CopyOnWriteArrayList<Map<String, String>>();
    /**
     * Issued tokens and when they expire, in Unix seconds.
     */
    public static final Map<String, Long> TOKENS = new ConcurrentHashMap<String, Long>();
    private static final long TOKEN_SECONDS = 3600;
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Starts the server once per JVM and makes HttpsURLConnection trust it.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("collectservice.started") != null) {
            return;
        }
        File store = new File("target/collect-server.p12");
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", "changeit", "-alias", "s", "-keyalg", "EC",
                    "-validity", "3650", "-dname", "CN=collect-cn.example",
                    "-ext", "SAN=dns:collect-cn.example,dns:collect-global.example").inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance(store, PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/api/", CollectServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        System.setProperty("collectservice.started", "true");
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String sign = params.remove("sign");
        String endpoint = exchange.getRequestURI().getPath().split("/")[2];
        long now = System.currentTimeMillis() / 1000;
        JSONObject reply = new JSONObject();
        try {
            if ("get-token".equals(endpoint)) {
                if (!Md5.getMD5(StringUtil.sortParamMap(params)).equals(sign)) {
                    reply.put("code", 401).put("msg", "bad sign");
                } else {
                    String token = UUID.randomUUID().toString();
                    TOKENS.put(token, now + TOKEN_SECONDS);
                    reply.put("code", 0).put("data", new JSONObject().put("token", token).put("expired", now + TOKEN_SECONDS));
                }
            } else {
                params.put("data", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String signed = StringUtil.sortParamMap(params);
                boolean valid = false;
                for (Map.Entry<String, Long> token : TOKENS.entrySet()) {
                    valid |= token.getValue() > now && Md5.getMD5(signed + token.getKey()).equals(sign);
                }
                if (!valid) {
                    reply.put("code", 507).put("msg", "token invalid or expired");
                } else if ("get-device-id".equals(endpoint)) {
                    String clientId = new JSONObject(params.get("data")).optString("client_id");
                    reply.put("code", 0).put("yoozoo_id", "yz" + Md5.getMD5("device:" + clientId).substring(0, 16));
                } else {
                    reply.put("code", 0).put("msg", "ok");
                }
            }
        } catch (org.json.JSONException e) {
            reply = new JSONObject(Map.of("code", 400, "msg", String.valueOf(e)));
        }
        params.put("endpoint", endpoint);
        params.put("host", exchange.getRequestHeaders().getFirst("Host"));
        params.put("answer", reply.optString("code"));
        REQUESTS.add(params);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
