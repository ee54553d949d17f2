/*
 * Stand-in for the WeChat Work API (a sign-in service, not rebuilt): answers gettoken and
 * getuserinfo on 127.0.0.1 so the service can run here. Not part of the service.
 * Run: java stubs/WxApiStub.java PORT CORPID CORPSECRET CODE=USERID...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WxApiStub {
    private static final long EXPIRES_IN = 7200;
    private static final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    private static final Map<String, String> users = new HashMap<>();

    public static void main(String[] args) throws IOException {
        String corpid = args[1], corpsecret = args[2];
        for (int i = 3; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            users.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/cgi-bin/gettoken", exchange -> {
            Map<String, String> query = query(exchange);
            if (!corpid.equals(query.get("corpid"))) {
                answer(exchange, error(40013, "invalid corpid"));
            } else if (!corpsecret.equals(query.get("corpsecret"))) {
                answer(exchange, error(40001, "invalid credential"));
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokenExpiry.put(token, System.currentTimeMillis() + EXPIRES_IN * 1000);
                answer(exchange, "{\"errcode\":0,\"errmsg\":\"ok\",\"access_token\":\"" + token + "\",\"expires_in\":" + EXPIRES_IN + "}");
            }
        });
        server.createContext("/cgi-bin/user/getuserinfo", exchange -> {
            Map<String, String> query = query(exchange);
            Long expiry = tokenExpiry.get(query.getOrDefault("access_token", ""));
            // Codes here map to users for the whole run and can be used again and again, while the
            // real service's OAuth codes work only once and expire after a few minutes.
            String userId = users.get(query.get("code"));
            if (expiry == null || expiry < System.currentTimeMillis()) {
                answer(exchange, error(40014, "invalid access_token"));
            } else if (userId == null) {
                answer(exchange, error(40029, "invalid code"));
            } else {
                // DeviceId here depends only on the user id, so every sign-in of that user shows
                // the same value, unlike the real service, which reports the device that signed
                // in.
                String deviceId = UUID.nameUUIDFromBytes(userId.getBytes(StandardCharsets.UTF_8)).toString();
                answer(exchange, "{\"errcode\":0,\"errmsg\":\"ok\",\"UserId\":\"" + userId + "\",\"DeviceId\":\"" + deviceId + "\"}");
            }
        });
        server.start();
        System.out.println("WeChat Work API stand-in on http://127.0.0.1:" + args[0]);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = part.split("=", 2);
            query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String error(int errcode, String errmsg) {
        return "{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg + "\"}";
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
