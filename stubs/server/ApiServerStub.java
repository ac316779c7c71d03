/*
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on this machine
 * (127.0.0.1, on the port it is given; 0 picks a free one). It checks the bindDevice token as the
 * app signs it and records each binding, and answers the order look-ups from a JSON data file (a
 * list of orders, each with id, phone and serviceType), read on each request.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServerStub {

    /** each accepted binding: phone, deviceType, cid, appKey, timestamp */
    public final List<Map<String, String>> bindings = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path ordersFile;

    public ApiServerStub(int port, Path ordersFile) throws IOException {
        this.ordersFile = ordersFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/bindDevice", this::bindDevice);
        server.createContext("/api/orders", this::orders);
        for (String path : new String[]{"/api/daijia/findOne", "/api/zhuanche/findOne",
                "/api/freight/findByOrderId", "/api/errand/v2/orders/findOne"}) {
            server.createContext(path, this::findOne);
        }
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void bindDevice(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String token = form.remove("token");
        if (sign(form).equals(token)) {
            bindings.add(form);
            reply(exchange, 0, "ok", null);
        } else {
            reply(exchange, 1, "签名错误", null);
        }
    }

    private void orders(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        JsonArray found = new JsonArray();
        for (JsonElement order : readOrders()) {
            JsonObject o = order.getAsJsonObject();
            if (o.get("phone").getAsString().equals(query.get("phone"))
                    && o.get("serviceType").getAsString().equals(query.get("serviceType"))) {
                found.add(o);
            }
        }
        reply(exchange, 0, "ok", found);
    }

    private void findOne(HttpExchange exchange) throws IOException {
        String orderId = parse(exchange.getRequestURI().getRawQuery()).get("orderId");
        for (JsonElement order : readOrders()) {
            if (order.getAsJsonObject().get("id").getAsString().equals(orderId)) {
                reply(exchange, 0, "ok", order);
                return;
            }
        }
        reply(exchange, 1, "订单不存在", null);
    }

    private JsonArray readOrders() throws IOException {
        return new JsonParser().parse(Files.readString(ordersFile)).getAsJsonArray();
    }

    /** the app's signature: entries sorted by name, joined as k=v&..., SHA-256 in lower-case hex */
    private static String sign(Map<String, String> params) {
        StringBuilder joined = new StringBuilder();
        new TreeMap<>(params).forEach((k, v) -> joined.append(joined.length() > 0 ? "&" : "").append(k).append('=').append(v));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(joined.toString().getBytes(UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new TreeMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int code, String message, JsonElement data) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        result.add("data", data);
        byte[] body = result.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
