// Stand-in for the com.lorritor SDK's cloud service (OCR, identity check, face comparison), which can't be had:
// a plain HTTP server on 127.0.0.1 answering each endpoint ApiClient calls, in the shape its caller reads.
// It keeps uploads and orders for real: stored photos, one order per no_order with its token and oid_authorder
// (the partner_order_id), and which steps of the order are done. What a photo shows it cannot read: it reports the
// document described by the JSON it is started with, for example
//   {"id_card": {"front": {...}, "back": {...}}, "bank_card": {...},
//    "driving_licence": {"front": {...}, "back": {...}}, "vehicle_licence": {...}, "face": {"similarity": 92.5},
//    "clear": true, "auto_capture": true}
// A document missing there fails recognition (700001); a request naming a photo it never received, or none, fails
// (800002); so does an upload to an order already completed (900014), or completing an order by another flow than
// its type_order (900013).
package com.lorritor.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudService {

    static class Order {
        String noOrder;
        String oid;
        String token;
        String idPhoto;
        String typeOrder;
        boolean front;
        boolean back;
        boolean completed;
    }

    static class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final JSONObject document;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Order> fileOrders = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    /** The last request body received on each path, for tests to look at. */
    public final Map<String, JSONObject> lastRequests = new ConcurrentHashMap<>();

    public CloudService(String documentJson) throws IOException, JSONException {
        document = new JSONObject(documentJson);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String path = exchange.getRequestURI().getPath().substring(1);
            lastRequests.put(path, request);
            answer = answer(path, request);
        } catch (Failure f) {
            answer = failure(f.code, f.getMessage());
        } catch (JSONException e) {
            answer = failure("900001", "参数错误");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws Failure, JSONException {
        JSONObject body = request.optJSONObject("body");
        switch (path) {
            case "upload":
                return upload(request);
            case "ocr/bankcard": {
                String photo = photo(body, "bank_card_photo");
                JSONObject data = copy(doc("bank_card", null)).put("bank_card_photo", photo);
                return recognized(data.put("partner_order_id", fileOrders.get(photo).oid));
            }
            case "ocr/driving":
            case "ocr/vehicle": {
                boolean driving = path.endsWith("driving");
                String photo = photo(body, driving ? "driving_licence_photo" : "vehicle_licence_photo");
                int side = body.optInt("side");
                if (driving && side == 0) {
                    photo(body, "driving_photo_get");
                }
                String sideName = side == 0 ? "front" : "back";
                JSONObject data = new JSONObject().put(sideName, doc(driving ? "driving_licence" : "vehicle_licence", sideName));
                return recognized(data.put("partner_order_id", fileOrders.get(photo).oid));
            }
            case "idcard/single":
                return single(request);
            case "idcard/front": {
                String photo = photo(request, "front_card");
                photo(request, "photo_get");
                Order order = fileOrders.get(photo);
                JSONObject answer = ok(copy(doc("id_card", "front")));
                order.token = "T" + order.oid;
                order.idPhoto = request.getString("photo_get");
                order.typeOrder = request.optString("type_order");
                order.front = true;
                return answer.put("token", order.token).put("oid_authorder", order.oid);
            }
            case "idcard/back": {
                Order order = byToken(request);
                String photo = photo(request, "back_card");
                JSONObject answer = ok(copy(doc("id_card", "back")));
                order.back = true;
                return answer.put("url_backcard", photo).put("oid_authorder", order.oid);
            }
            case "config":
                return ok(new JSONObject().put("auto_capture", document.optBoolean("auto_capture", true)));
            case "ocrlevel":
                return ok(new JSONObject().put("quality", 0.4 + 0.1 * request.optInt("level")));
            case "quality":
                photo(request, "idcard_photo");
                return ok(new JSONObject().put("is_clear", document.optBoolean("clear", true)));
            case "auth/simple": {
                Order order = byToken(request);
                checkType(order, "1012");
                if (!order.front || !order.back) {
                    throw new Failure("900012", "身份证信息不完整");
                }
                order.completed = true;
                return identity(order, ok(new JSONObject()).put("result_auth", "T"));
            }
            case "auth/face":
                return face(request);
            default:
                throw new Failure("900404", "接口不存在: " + path);
        }
    }

    private JSONObject upload(JSONObject request) throws Failure, JSONException {
        byte[] data = Base64.getDecoder().decode(request.optString("file"));
        if (data.length == 0) {
            throw new Failure("800001", "上传文件为空");
        }
        Order order = orders.computeIfAbsent(request.optString("no_order"), n -> {
            Order o = new Order();
            o.noOrder = n;
            o.oid = "2026" + String.format("%08d", counter.incrementAndGet());
            return o;
        });
        if (order.completed) {
            throw new Failure("900014", "订单已完成");
        }
        String name = "F" + counter.incrementAndGet() + ".jpg";
        files.put(name, data);
        fileOrders.put(name, order);
        return ok(new JSONObject().put("filename", name));
    }

    private JSONObject single(JSONObject request) throws Failure, JSONException {
        String photo = photo(request, "photo_card");
        Order order = fileOrders.get(photo);
        if ("front".equals(request.optString("side_card"))) {
            photo(request, "photo_get");
            JSONObject answer = ok(copy(doc("id_card", "front")));
            order.front = true;
            order.idPhoto = request.getString("photo_get");
            order.token = "T" + order.oid;
            return answer.put("oid_authorder", order.oid).put("token", order.token);
        }
        Order known = byOid(request.optString("oid_authorder"));
        if (known != order) {
            throw new Failure("900011", "订单不存在");
        }
        JSONObject answer = ok(copy(doc("id_card", "back")));
        order.back = true;
        return answer.put("oid_authorder", order.oid);
    }

    private JSONObject face(JSONObject request) throws Failure, JSONException {
        String living = photo(request, "photo_living");
        String type = request.optString("type");
        Order order;
        if ("compare".equals(type)) {
            order = fileOrders.get(living);
            if (request.has("photo_customer")) {
                photo(request, "photo_customer");
            } else {
                Order linked = byOid(request.optString("partner_order_id"));
                if (linked == null || linked.idPhoto == null) {
                    throw new Failure("900011", "关联订单不存在");
                }
            }
        } else {
            order = byToken(request);
            checkType(order, "single_auth".equals(type) ? "1007" : "1008");
            if (!order.front) {
                throw new Failure("900012", "身份证信息不完整");
            }
        }
        JSONObject face = document.optJSONObject("face");
        if (face == null) {
            throw new Failure("700003", "未检测到人脸");
        }
        order.completed = true;
        double similarity = face.optDouble("similarity", 0);
        JSONObject answer = ok(new JSONObject()).put("similarity", similarity)
                .put("result_auth", similarity >= 80 ? "T" : "F").put("partner_order_id", order.oid);
        return "compare".equals(type) ? answer.put("no_order", order.noOrder) : identity(order, answer);
    }

    /** An order is completed only by the flow of its type_order. */
    private static void checkType(Order order, String typeOrder) throws Failure {
        if (!typeOrder.equals(order.typeOrder)) {
            throw new Failure("900013", "订单类型不符");
        }
    }

    private JSONObject identity(Order order, JSONObject answer) throws JSONException {
        JSONObject front = document.optJSONObject("id_card").optJSONObject("front");
        return answer.put("id_name", front.optString("id_name")).put("id_no", front.optString("id_no"))
                .put("oid_authorder", order.oid).put("no_order", order.noOrder);
    }

    /** The name of a photo that the request names and the service received. */
    private String photo(JSONObject request, String field) throws Failure {
        String name = request == null ? "" : request.optString(field);
        if (name.isEmpty() || !files.containsKey(name)) {
            throw new Failure("800002", "图片不存在: " + field);
        }
        return name;
    }

    private JSONObject doc(String kind, String side) throws Failure {
        JSONObject doc = document.optJSONObject(kind);
        if (doc != null && side != null) {
            doc = doc.optJSONObject(side);
        }
        if (doc == null) {
            throw new Failure("700001", "未识别到证件信息");
        }
        return doc;
    }

    private Order byToken(JSONObject request) throws Failure {
        String token = request.optString("token");
        for (Order order : orders.values()) {
            if (token.equals(order.token)) {
                return order;
            }
        }
        throw new Failure("900011", "订单不存在");
    }

    private Order byOid(String oid) {
        for (Order order : orders.values()) {
            if (order.oid.equals(oid)) {
                return order;
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject source) throws JSONException {
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            copy.put(key, source.get(key));
        }
        return copy;
    }

    private static JSONObject ok(JSONObject fields) throws JSONException {
        return fields.put("ret_code", "000000").put("ret_msg", "成功");
    }

    private static JSONObject recognized(JSONObject data) throws JSONException {
        JSONObject result = new JSONObject().put("success", true).put("errorcode", "000000").put("message", "识别成功");
        return ok(new JSONObject()).put("result", result).put("data", data);
    }

    private static JSONObject failure(String code, String message) {
        try {
            JSONObject result = new JSONObject().put("success", false).put("errorcode", code).put("message", message);
            return new JSONObject().put("ret_code", code).put("ret_msg", message).put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
