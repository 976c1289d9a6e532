package com.brarinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's back end, which can't be had here. One HTTPS server on 127.0.0.1:443
 * answers every *.example host the app names (the JVM's jdk.net.hosts.file points them here). Its
 * state lives in memory, loaded from stubs/seed.json, and every answer is computed from that state
 * and the request.
 */
public final class StandInServer {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final String SEED = "stubs/seed.json";
    private static HttpsServer server;

    /** Every request seen, as "METHOD host/path?query body", oldest first. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Parts of that line whose requests answer 503, as if their server were down. */
    public static final Set<String> failing = ConcurrentHashMap.newKeySet();

    /** Parts of that line whose requests get no answer until they are taken out, as on a slow network. */
    public static final Set<String> held = ConcurrentHashMap.newKeySet();

    private static ObjectNode seed;
    private static final Map<String, String> otps = new HashMap<>();
    private static final Map<String, Boolean> otpVerified = new HashMap<>();
    private static final Map<String, Long> pinsUsed = new HashMap<>();
    private static final Map<Long, ArrayNode> history = new HashMap<>();
    private static final Map<Long, ArrayNode> rewards = new HashMap<>();
    private static final Map<String, byte[]> files = new LinkedHashMap<>();
    private static int counter;

    private StandInServer() {
    }

    /** Starts the server once per JVM, from target/test-server.p12 (made by build-res.sh). */
    public static synchronized void start() throws Exception {
        reset();
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/test-server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    /** Back to the seed data, with no OTPs, used pins, history, rewards or files. */
    public static synchronized void reset() throws IOException {
        seed = (ObjectNode) JSON.readTree(new File(SEED));
        otps.clear();
        otpVerified.clear();
        pinsUsed.clear();
        history.clear();
        rewards.clear();
        files.clear();
        forms.clear();
        requests.clear();
        failing.clear();
        held.clear();
        counter = 0;
    }

    /** The last OTP sent to a number ("+91..."), as a phone would show it. */
    public static synchronized String otp(String phone) {
        return otps.get(phone);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = exchange.getRequestMethod() + " " + host + path + (query == null ? "" : "?" + query) + " "
                + new String(body, StandardCharsets.UTF_8);
        requests.add(line);
        while (held.stream().anyMatch(line::contains)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Reply reply;
        try {
            synchronized (StandInServer.class) {
                reply = failing.stream().anyMatch(line::contains) ? new Reply(503, message("FAILURE", 0, "Service unavailable"))
                        : route(new Call(exchange, host, path, query, body));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, message("FAILURE", 0, "Internal error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.code, -1);
        } else {
            exchange.sendResponseHeaders(reply.code, reply.body.length);
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    private static Reply route(Call c) {
        if (c.host.equals("api-prod.example") || c.host.equals("api-dev.example") || c.host.equals("otp-api.example")) {
            return loyaltyApi(c, c.path.substring(c.path.lastIndexOf('/') + 1));
        }
        if (c.host.equals("portal.example") && c.path.equals("/reports") && c.method.equals("POST")) {
            return report(c);
        }
        if (c.path.startsWith("/prod/architect/sga/")) {
            return architectApi(c, c.path.substring("/prod/architect/sga/".length()).split("/"));
        }
        if (c.path.equals(UPLOAD_PATH)) {
            return upload(c);
        }
        if (c.host.equals("portals.example") && c.path.endsWith("/user/syncFiles")) {
            // Stores the image part under a URL of its own; status 200 and that URL as data.
            String url = "https://portals.example/files/" + c.param("bucketName") + "/" + c.param("imageName");
            files.put(url, c.multipart().get("image"));
            ObjectNode reply = JSON.createObjectNode();
            reply.put("status", 200);
            reply.put("message", "File uploaded successfully");
            reply.put("data", url);
            return ok(reply);
        }
        if (c.method.equals("GET") && files.containsKey("https://" + c.host + c.path)) {
            return new Reply(200, files.get("https://" + c.host + c.path), "application/octet-stream");
        }
        if (c.path.endsWith("/verifyVPA")) {
            // A UPI id (virtual payment address) has the form name@bank.
            ObjectNode reply = JSON.createObjectNode();
            reply.put("success", String.valueOf(c.json().path("upiId").asText().matches("[A-Za-z0-9._-]{2,}@[A-Za-z]{2,}")));
            return ok(reply);
        }
        return new Reply(404, message("FAILURE", 0, "No route " + c.method + " " + c.host + c.path));
    }

    // ---- Retrofit APIs: UserApiClient and LoyaltyApiClient -------------------------------------

    private static Reply loyaltyApi(Call c, String endpoint) {
        String key = c.header("x-api-key");
        switch (endpoint) {
            case "sendOTP":
            case "otpViaWhatsapp":
            case "verifyOTP":
            case "updateUserPassword":
            case "userLogin":
                if (!seed.path("app_key").asText().equals(key)) {
                    return new Reply(403, message("FAILURE", 0, "Forbidden"));
                }
                return preLogin(c, endpoint);
            default:
                ObjectNode user = userByKey(key);
                if (user == null) {
                    return new Reply(403, message("FAILURE", 0, "Forbidden"));
                }
                return afterLogin(c, endpoint, user);
        }
    }

    private static Reply preLogin(Call c, String endpoint) {
        switch (endpoint) {
            case "sendOTP": {
                String phone = c.param("phone_number");
                ObjectNode user = userByPhone(phone);
                if (user == null) {
                    return ok(message("FAILURE", 0, "This mobile number is not registered"));
                }
                ObjectNode result = JSON.createObjectNode();
                result.put("otp", newOtp(phone));
                result.put("user_id", user.path("user_id").asLong());
                return ok(envelope(1, "OTP sent to mobile number", result));
            }
            case "otpViaWhatsapp": {
                String phone = c.param("phone_number");
                ObjectNode user = userByPhone(phone);
                if (user == null) {
                    return ok(message("FAILURE", 0, "USER_NOT_REGISTERED"));
                }
                if (!user.path("active").asBoolean()) {
                    return ok(message("FAILURE", 0, "USER_NOT_ACTIVATED"));
                }
                newOtp(phone);
                return ok(message("SUCCESS", 1, "OTP sent to mobile number"));
            }
            case "verifyOTP": {
                String phone = c.param("phone_number");
                if (otps.get(phone) == null || !otps.get(phone).equals(c.param("otp"))) {
                    return ok(message("FAILURE", 0, "Invalid OTP"));
                }
                otps.remove(phone);
                otpVerified.put(phone, true);
                return ok(message("SUCCESS", 1, "OTP verified"));
            }
            case "updateUserPassword": {
                JsonNode in = c.json();
                String phone = in.path("phone_number").asText();
                ObjectNode user = userByPhone(phone);
                if (user == null || otpVerified.remove(phone) == null) {
                    return ok(message("FAILURE", 0, "Please verify the OTP first"));
                }
                user.put("password", in.path("password").asText());
                user.put("active", true);
                return ok(message("SUCCESS", 1, "Password updated successfully"));
            }
            default: { // userLogin
                JsonNode in = c.json();
                ObjectNode user = userByPhone(in.path("phone_number").asText());
                if (user == null || user.path("password").asText().isEmpty()
                        || !user.path("password").asText().equals(in.path("password").asText())) {
                    return ok(message("FAILURE", 0, "Invalid mobile number or password"));
                }
                return ok(envelope(1, "Login successful", login(user)));
            }
        }
    }

    private static Reply afterLogin(Call c, String endpoint, ObjectNode user) {
        long userId = user.path("user_id").asLong();
        JsonNode in = "GET".equals(c.method) ? JSON.createObjectNode() : c.json();
        switch (endpoint) {
            case "changePassword":
                if (!user.path("password").asText().equals(in.path("current_password").asText())) {
                    return ok(message("FAILURE", 0, "Current password is incorrect"));
                }
                user.put("password", in.path("new_password").asText());
                return ok(message("SUCCESS", 1, "Password changed successfully"));
            case "changeMobileNumber": {
                String newPhone = in.path("new_phone_number").asText();
                if (!user.path("password").asText().equals(in.path("password").asText())) {
                    return ok(message("FAILURE", 0, "Password is incorrect"));
                }
                if (userByPhone(newPhone) != null) {
                    return ok(message("FAILURE", 0, "This mobile number is already registered"));
                }
                newOtp(newPhone);
                return ok(message("SUCCESS", 1, "OTP sent to the new mobile number"));
            }
            case "verifyChangeMobileOtp": {
                String newPhone = in.path("new_phone_number").asText();
                if (otps.get(newPhone) == null || !otps.get(newPhone).equals(in.path("otp").asText())) {
                    return ok(message("FAILURE", 0, "Invalid OTP"));
                }
                otps.remove(newPhone);
                user.put("phone_number", newPhone);
                return ok(message("SUCCESS", 1, "Mobile number changed successfully"));
            }
            case "updateProfile": {
                for (String field : new String[] {"name", "address", "alternate_mobile", "state", "district", "pincode",
                        "city", "dob", "upi_id", "pan_number", "pan_card_image", "email"}) {
                    user.put(field, in.path(field).asText());
                }
                if ("Y".equals(in.path("validate_pancard_image").asText())) {
                    user.put("pan_card_image_valid", files.containsKey(user.path("pan_card_image").asText())
                            && user.path("pan_number").asText().matches("[A-Z]{5}[0-9]{4}[A-Z]"));
                }
                ObjectNode reply = envelope(1, "Profile updated successfully", login(user));
                reply.put("status", "SUCCESS");
                return ok(reply);
            }
            case "getUserPoint": {
                ObjectNode result = JSON.createObjectNode();
                result.put("points", balance(userId));
                return ok(envelope(1, "Points", result));
            }
            case "multiVerify":
                return verifyPins(userId, in);
            case "getVerificationHistory":
                return verificationHistory(userId);
            case "getRewardCatalogue":
                return ok(envelope(1, "Reward catalogue", seed.path("catalogue")));
            case "redeemPoints":
                return redeem(user, in);
            case "getUserRewards":
                return ok(envelope(1, "Rewards", rewards.computeIfAbsent(userId, id -> JSON.createArrayNode())));
            default:
                return new Reply(404, message("FAILURE", 0, "No endpoint " + endpoint));
        }
    }

    private static Reply verifyPins(long userId, JsonNode in) {
        ObjectNode pins = (ObjectNode) seed.path("pins");
        ArrayNode lines = JSON.createArrayNode();
        long earned = 0;
        for (JsonNode entry : in.path("pins")) {
            String pin = entry.path("pin").asText();
            long points = pins.has(pin) && !pinsUsed.containsKey(pin) ? pins.path(pin).asLong() : 0;
            if (points > 0) {
                pinsUsed.put(pin, userId);
                addPoints(userId, points);
            }
            earned += points;
            ObjectNode line = lines.addObject();
            line.put("pin", pin);
            line.put("points", points);
            ObjectNode item = historyOf(userId).insertObject(0);
            item.put("time_stamp", now());
            item.put("type", 0);
            item.put("pin", pin);
            item.put("point", points);
            item.put("description", points > 0 ? "Code verified" : "Invalid or used code");
        }
        ObjectNode result = JSON.createObjectNode();
        result.put("pointsEarned", earned);
        result.put("totalPoints", balance(userId));
        result.set("result", lines);
        return ok(envelope(1, "Codes verified", result));
    }

    private static Reply verificationHistory(long userId) {
        long earned = 0;
        long redeemed = 0;
        for (JsonNode item : historyOf(userId)) {
            if (item.path("type").asInt() == 0) {
                earned += item.path("point").asLong();
            } else {
                redeemed += item.path("point").asLong();
            }
        }
        ObjectNode result = JSON.createObjectNode();
        result.put("total_points_earned", earned);
        result.put("total_points_redeemed", redeemed);
        result.put("balance_point", balance(userId));
        result.set("history", historyOf(userId));
        return ok(envelope(1, "Verification history", result));
    }

    private static Reply redeem(ObjectNode user, JsonNode in) {
        long userId = user.path("user_id").asLong();
        if (!user.path("pan_card_image_valid").asBoolean()) {
            return new Reply(400, message("FAILURE", 0, "PAN card is required to redeem points"));
        }
        List<JsonNode> items = new ArrayList<>();
        long cost = 0;
        for (JsonNode id : in.path("items")) {
            JsonNode item = catalogueItem(id.asLong());
            if (item == null) {
                return ok(message("FAILURE", 0, "Unknown reward " + id.asText()));
            }
            items.add(item);
            cost += item.path("reward_point").asLong();
        }
        if (items.isEmpty() || cost > balance(userId)) {
            return ok(message("FAILURE", 0, "You do not have enough points to redeem the selected rewards"));
        }
        addPoints(userId, -cost);
        ArrayNode owned = rewards.computeIfAbsent(userId, id -> JSON.createArrayNode());
        for (JsonNode item : items) {
            owned.insert(0, reward(user, item));
            ObjectNode entry = historyOf(userId).insertObject(0);
            entry.put("time_stamp", now());
            entry.put("type", 1);
            entry.put("pin", item.path("reward_code").asText());
            entry.put("point", item.path("reward_point").asLong());
            entry.put("description", item.path("reward_name").asText());
        }
        return ok(message("SUCCESS", 1, "Points redeemed successfully for " + items.size() + " reward(s)"));
    }

    /** A redeemed reward: UPI transfers carry a transaction, vouchers a card. */
    private static ObjectNode reward(ObjectNode user, JsonNode item) {
        int n = ++counter;
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ObjectNode reward = JSON.createObjectNode();
        reward.put("user_id", user.path("user_id").asLong());
        reward.put("time_stamp", now());
        reward.put("reward_name", item.path("reward_name").asText());
        reward.put("image_url", item.path("image_url").asText());
        reward.put("terms_link", item.path("terms_link").asText());
        reward.put("reward_sub_type", item.path("reward_sub_type").asInt());
        if (item.path("reward_sub_type").asInt() == 3) {
            ObjectNode transfer = JSON.createObjectNode();
            transfer.put("transaction ref", String.format("UPI%08d", n));
            transfer.put("date", day);
            transfer.put("amount", item.path("reward_point").asLong());
            reward.put("reward_code", transfer.toString());
        } else {
            String identifier = item.path("reward_code").asText();
            ObjectNode card = JSON.createObjectNode();
            card.put("cardnumber", String.format("6001%012d", n));
            card.put("expiry_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 365L * 86400000)));
            card.put("pin_or_url", String.format("%06d", (n * 7919) % 1000000));
            ObjectNode details = JSON.createObjectNode();
            details.putObject("carddetails").putArray(identifier).add(card);
            reward.put("reward_code", identifier);
            reward.put("reward_identifier", identifier);
            reward.put("reward_details", details.toString());
        }
        return reward;
    }

    // ---- Volley APIs of the architect dashboard: executive/{id}/..., remarks, products ---------------

    static final String UPLOAD_URL = "https://invoice-api.example";
    static final String UPLOAD_PATH = "/invoice-uploads";
    /** Signed upload forms issued and not used yet, by key. */
    private static final Map<String, ObjectNode> forms = new HashMap<>();

    private static Reply architectApi(Call c, String[] path) {
        ObjectNode user = userByKey(c.header("X-Api-Key"));
        if (user == null || path[0].equals("executive") && !path[1].equals(user.path("user_id").asText())) {
            return new Reply(403, message("FAILURE", 0, "Forbidden"));
        }
        long executive = user.path("user_id").asLong();
        String route = c.method + " " + (path[0].equals("executive") ? String.join("/", Arrays.copyOfRange(path, 2, path.length)) : path[0]);
        if (route.equals("GET remarks")) {
            ObjectNode result = JSON.createObjectNode();
            for (String type : c.param("type").split(",")) {
                result.set(type, seed.path("remarks").path(type));
            }
            return ok(envelope(1, "Remarks", result));
        } else if (route.equals("GET products")) {
            return ok(envelope(1, "Products", seed.path("products")));
        } else if (route.equals("GET dashboard")) {
            ObjectNode counts = JSON.createObjectNode();
            for (String status : new String[] {"New", "Submitted", "Pending", "Rejected", "Completed", "Lost"}) {
                counts.put(status.toLowerCase(), requestsOf(executive, status).size());
            }
            counts.put("architect", architectsOf(executive).size());
            return ok(envelope(1, "Dashboard", JSON.createArrayNode().add(counts)));
        } else if (route.equals("GET requests")) {
            ArrayNode list = JSON.createArrayNode();
            for (ObjectNode request : requestsOf(executive, c.param("type"))) {
                ObjectNode row = list.addObject();
                for (String field : new String[] {"request_id", "service_name", "contact_name", "address", "architect_name"}) {
                    row.set(field, request.path(field));
                }
            }
            return ok(envelope(1, "Requests", list));
        } else if (route.startsWith("GET requests/") || route.startsWith("PUT requests/")) {
            ObjectNode request = request(executive, path[path.length - 1]);
            if (request == null) {
                return ok(message("FAILURE", 0, "No such request"));
            }
            return c.method.equals("GET") ? ok(envelope(1, "Request", request)) : changeStatus(c, request);
        } else if (route.equals("POST invoiceDetails") || route.equals("PUT invoiceDetails")) {
            return invoice(c, executive);
        } else if (route.startsWith("POST uploadInvoice/")) {
            return uploadForm(c, executive, path[path.length - 1]);
        }
        return architects(c, route, user);
    }

    /** New goes to Submitted; a Submitted one stays (work in progress) or goes to Lost, with its remark. */
    private static Reply changeStatus(Call c, ObjectNode request) {
        String from = request.path("status").asText();
        if (from.equals("New") && "submitted".equals(c.param("action"))) {
            request.put("status", "Submitted");
            return ok(message("SUCCESS", 1, "Request submitted"));
        }
        if (from.equals("Submitted") && ("submitted".equals(c.param("status")) || "lost".equals(c.param("status")))) {
            boolean lost = c.param("status").equals("lost");
            for (JsonNode remark : seed.path("remarks").path(lost ? "lost" : "wip")) {
                if (remark.path("remark_id").asText().equals(c.param("remark_id"))) {
                    request.put("remark", remark.path("remark").asText());
                }
            }
            request.put("remarks", c.param("remark"));
            request.put("status", lost ? "Lost" : "Submitted");
            return ok(message("SUCCESS", 1, lost ? "Request marked as lost" : "Request updated"));
        }
        return ok(message("FAILURE", 0, "A " + from + " request can't be changed that way"));
    }

    /**
     * POST stores a new invoice for the request; PUT updates the rejected one, each line by its
     * status (1 new, 0 kept, -1 removed). Either way the request goes to Pending.
     */
    private static Reply invoice(Call c, long executive) {
        JsonNode in = c.json();
        ObjectNode request = request(executive, in.path("request_id").asText());
        if (request == null) {
            return ok(message("FAILURE", 0, "No such request"));
        }
        boolean update = c.method.equals("PUT");
        ArrayNode invoices = (ArrayNode) request.path("invoice_details");
        ObjectNode invoice = update ? (ObjectNode) invoices.path(0) : JSON.createObjectNode();
        if (update && (invoice.isMissingNode() || !invoice.path("invoice_uuid").asText().equals(in.path("invoice_uuid").asText()))) {
            return ok(message("FAILURE", 0, "No such invoice"));
        }
        if (!update) {
            invoice.put("invoice_uuid", "inv-" + request.path("request_id").asText() + "-" + (++counter));
            invoice.putNull("invoice_remarks");
            invoice.putArray("line_items");
            invoices.removeAll().add(invoice);
        }
        for (String field : new String[] {"invoice_id", "invoice_amount", "invoice_date", "retailer_name", "customer_code"}) {
            invoice.put(field, in.path(field).asText());
        }
        ArrayNode lines = (ArrayNode) invoice.path("line_items");
        for (JsonNode line : in.path(update ? "line_items" : "products")) {
            int status = update ? line.path("status").asInt() : 1;
            ObjectNode item = null;
            for (int i = lines.size() - 1; i >= 0 && status != 1; i--) {
                if (lines.get(i).path("line_item_id").asText().equals(line.path("lineitem_uuid").asText())) {
                    item = (ObjectNode) (status == 0 ? lines.get(i) : lines.remove(i));
                }
            }
            if (status == 1) {
                item = lines.addObject();
                item.put("line_item_id", "line-" + (1000 + ++counter));
            } else if (item == null) {
                return ok(message("FAILURE", 0, "No line item " + line.path("lineitem_uuid").asText()));
            }
            if (status >= 0) {
                item.put("product_id", line.path("product_id").asText());
                item.put("product_name", productName(line.path("product_id").asText()));
                item.put("product_value", line.path("product_value").asText());
            }
        }
        request.put("status", "Pending");
        ObjectNode result = JSON.createObjectNode();
        result.put("invoiceId", invoice.path("invoice_uuid").asText());
        return ok(envelope(1, "Invoice saved", result));
    }

    /**
     * An empty body asks for a signed form to upload the invoice's image with; a body holding a key
     * that was uploaded links that image to the invoice.
     */
    private static Reply uploadForm(Call c, long executive, String invoiceId) {
        ObjectNode invoice = null;
        for (ObjectNode request : requestsOf(executive, null)) {
            for (JsonNode candidate : request.path("invoice_details")) {
                if (candidate.path("invoice_uuid").asText().equals(invoiceId)) {
                    invoice = (ObjectNode) candidate;
                }
            }
        }
        if (invoice == null) {
            return ok(message("FAILURE", 0, "No such invoice"));
        }
        String key = c.text().trim();
        if (!key.isEmpty()) {
            if (!files.containsKey(key) || !key.startsWith("invoices/" + invoiceId + "/")) {
                return ok(message("FAILURE", 0, "No uploaded image " + key));
            }
            invoice.put("image", key);
            return ok(message("success", 1, "Invoice updated successfully"));
        }
        key = "invoices/" + invoiceId + "/" + (++counter) + ".jpg";
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").format(new Date());
        ObjectNode fields = JSON.createObjectNode();
        fields.put("contentType", "image/jpeg");
        fields.put("key", key);
        fields.put("ACL", "private");
        fields.put("bucket", "sga-invoices");
        fields.put("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
        fields.put("X-Amz-Credential", "STANDIN/" + date.substring(0, 8) + "/ap-south-1/s3/aws4_request");
        fields.put("X-Amz-Date", date);
        fields.put("X-Amz-Security-Token", "token-" + counter);
        // S3 decodes the Policy as base64 JSON that carries an expiration and the conditions every
        // upload is checked against; this one holds only the key, and nothing reads it except the
        // equality check in upload().
        fields.put("Policy", java.util.Base64.getEncoder().encodeToString(("{\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8)));
        // S3 expects X-Amz-Signature to be the hex HMAC-SHA256 of the Policy, under a key derived
        // from the credential's date, region and service; in this stub it is the hex hash code of
        // key plus date, and upload() only checks that it comes back equal to the issued value.
        fields.put("X-Amz-Signature", Integer.toHexString((key + date).hashCode()));
        forms.put(key, fields);
        ObjectNode result = JSON.createObjectNode();
        result.put("url", UPLOAD_URL + UPLOAD_PATH);
        result.set("fields", fields);
        return ok(envelope(1, "Upload form", result));
    }

    /** The signed form upload: 204 when every issued field comes back unchanged with a file. */
    private static Reply upload(Call c) {
        Map<String, byte[]> parts = c.multipart();
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : "";
        ObjectNode form = forms.get(key);
        if (form == null || !parts.containsKey("file")) {
            return new Reply(403, message("FAILURE", 0, "No such upload form"));
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = form.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            // S3 rejects a form field that the policy's conditions do not name, and lets
            // conditions match by prefix; this stub ignores extra parts and only checks that every
            // issued field comes back byte for byte equal.
            if (!parts.containsKey(field.getKey()) || !new String(parts.get(field.getKey()), StandardCharsets.UTF_8).equals(field.getValue().asText())) {
                return new Reply(403, message("FAILURE", 0, "Field " + field.getKey() + " does not match the form"));
            }
        }
        // In this stub a form works only once; S3 accepts the same presigned POST again and again
        // until its policy expires.
        forms.remove(key);
        files.put(key, parts.get("file"));
        return new Reply(204, new byte[0], "application/json");
    }

    /** The architect list, unlock requests, registration and profiles. */
    private static Reply architects(Call c, String route, ObjectNode user) {
        long executive = user.path("user_id").asLong();
        JsonNode in = c.method.equals("GET") ? JSON.createObjectNode() : c.json();
        if (route.equals("GET architectList")) {
            ObjectNode result = JSON.createObjectNode();
            ArrayNode active = result.putArray("active");
            ArrayNode inactive = result.putArray("inactive");
            for (ObjectNode architect : architectsOf(executive)) {
                ObjectNode row = (architect.path("status").asText().equals("active") ? active : inactive).addObject();
                for (String field : new String[] {"id", "phone_number", "username", "status", "isLocked"}) {
                    row.set(field, architect.path(field));
                }
            }
            return ok(envelope(1, "Architects", result));
        } else if (route.equals("POST dashboardLock")) {
            ObjectNode architect = architect(executive, in.path("architect_id").asLong());
            if (architect == null || !architect.path("isLocked").asText().equals("Locked")) {
                return ok(message("FAILURE", 0, "This architect's dashboard is not locked"));
            }
            // Waiting for approval: the list shows the request as pending.
            architect.put("isLocked", "No Status");
            architect.put("unlock_request", in.path("status").asText());
            return ok(message("SUCCESS", 1, "Unlock request sent"));
        } else if (route.equals("POST registerArchitect")) {
            String phone = in.path("contact_number").asText();
            for (JsonNode architect : seed.path("architects")) {
                if (architect.path("phone_number").asText().endsWith(phone)) {
                    return ok(message("FAILURE", 0, "An architect with this number is already registered"));
                }
            }
            ObjectNode architect = ((ArrayNode) seed.path("architects")).addObject();
            architect.put("id", 300 + (++counter));
            architect.put("executive_id", executive);
            architect.put("phone_number", "+91" + phone);
            architect.put("username", in.path("name").asText());
            architect.put("name", in.path("name").asText());
            architect.put("status", "inactive");
            architect.put("isLocked", "No Status");
            architect.put("alternate_mobile", "");
            architect.put("wedding_anniversary", "");
            architect.put("email", "");
            for (String field : new String[] {"dob", "address", "city", "district", "state", "upi_id"}) {
                architect.put(field, in.path(field).asText());
            }
            architect.put("pincode", in.path("pin").asText());
            return ok(message("SUCCESS", 1, "Architect registered successfully"));
        } else if (route.equals("GET profile") || route.equals("PUT profile")) {
            ObjectNode architect = architect(executive, c.method.equals("GET") ? Long.parseLong(c.param("userId")) : in.path("id").asLong());
            if (architect == null) {
                return ok(message("FAILURE", 0, "No such architect"));
            }
            String[] fields = {"phone_number", "name", "alternate_mobile", "dob", "address", "pincode", "city", "district", "state",
                "wedding_anniversary", "email", "upi_id"};
            if (c.method.equals("GET")) {
                ObjectNode profile = JSON.createObjectNode();
                for (String field : fields) {
                    profile.set(field, architect.path(field));
                }
                return ok(envelope(1, "Profile", profile));
            }
            for (String field : fields) {
                architect.put(field, in.path(field).asText());
            }
            return ok(message("SUCCESS", 1, "Profile updated successfully"));
        }
        return new Reply(404, message("FAILURE", 0, "No route " + route));
    }

    static List<ObjectNode> architectsOf(long executive) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode architect : seed.path("architects")) {
            if (architect.path("executive_id").asLong() == executive) {
                list.add((ObjectNode) architect);
            }
        }
        return list;
    }

    private static ObjectNode architect(long executive, long id) {
        for (ObjectNode architect : architectsOf(executive)) {
            if (architect.path("id").asLong() == id) {
                return architect;
            }
        }
        return null;
    }

    static List<ObjectNode> requestsOf(long executive, String status) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode request : seed.path("requests")) {
            if (request.path("executive_id").asLong() == executive && (status == null || request.path("status").asText().equals(status))) {
                list.add((ObjectNode) request);
            }
        }
        return list;
    }

    private static ObjectNode request(long executive, String id) {
        for (ObjectNode request : requestsOf(executive, null)) {
            if (request.path("request_id").asText().equals(id)) {
                return request;
            }
        }
        return null;
    }

    private static String productName(String id) {
        for (JsonNode product : seed.path("products")) {
            if (product.path("id").asText().equals(id)) {
                return product.path("product_name").asText();
            }
        }
        return "";
    }

    /** The invoice of a request, for the tests: its fields, lines and linked image. */
    public static synchronized JsonNode invoiceOf(String requestId) {
        return request(49, requestId).path("invoice_details").path(0).deepCopy();
    }

    /** The status of a request: New, Submitted, Pending, Completed, Lost or Rejected. */
    public static synchronized String statusOf(String requestId) {
        return request(49, requestId).path("status").asText();
    }

    // ---- reports -------------------------------------------------------------------------------

    /**
     * Builds the report of processType for the days from startDate to endDate (yyyy-MM-dd) as a CSV
     * file, served at the returned url: registered contractors, or the points they earned or redeemed.
     */
    private static Reply report(Call c) {
        String type = c.param("processType");
        String from = c.param("startDate");
        String to = c.param("endDate");
        if (from == null || to == null || from.compareTo(to) > 0) {
            return ok(message("failure", 0, "Please give a start date before the end date"));
        }
        StringBuilder csv = new StringBuilder();
        int rows = 0;
        if (type.equals("registered")) {
            csv.append("name,phone_number,city,registered_on\n");
            for (JsonNode user : seed.path("users")) {
                String day = user.path("registered_on").asText();
                if (!day.isEmpty() && day.compareTo(from) >= 0 && day.compareTo(to) <= 0 && !user.path("role").asText().equals("SO")) {
                    csv.append(String.join(",", user.path("name").asText(), user.path("phone_number").asText(), user.path("city").asText(), day)).append('\n');
                    rows++;
                }
            }
        } else if (type.equals("userRedeemedPoints") || type.equals("userEarnedPointsDtls")) {
            int kind = type.equals("userRedeemedPoints") ? 1 : 0;
            csv.append("name,phone_number,date,").append(kind == 1 ? "reward" : "pin").append(",points\n");
            for (Map.Entry<Long, ArrayNode> entries : history.entrySet()) {
                JsonNode user = userById(entries.getKey());
                for (JsonNode item : entries.getValue()) {
                    String day = item.path("time_stamp").asText().substring(0, 10);
                    if (item.path("type").asInt() == kind && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                        csv.append(String.join(",", user.path("name").asText(), user.path("phone_number").asText(), day,
                                kind == 1 ? item.path("description").asText() : item.path("pin").asText(), item.path("point").asText())).append('\n');
                        rows++;
                    }
                }
            }
        } else {
            return ok(message("failure", 0, "Unknown report " + type));
        }
        String name = type + "_" + from + "_" + to + ".csv";
        String url = "https://portal.example/reports/files/" + name;
        files.put(url, csv.toString().getBytes(StandardCharsets.UTF_8));
        ObjectNode reply = message("success", 1, "The report (" + rows + " rows) is ready and was sent to " + c.param("emailId"));
        reply.put("url", url);
        reply.put("reportName", name);
        return ok(reply);
    }

    private static JsonNode userById(long id) {
        for (JsonNode user : seed.path("users")) {
            if (user.path("user_id").asLong() == id) {
                return user;
            }
        }
        return JSON.createObjectNode();
    }

    /** A file the stand-in serves, such as a built report. */
    public static synchronized String file(String url) {
        return new String(files.get(url), StandardCharsets.UTF_8);
    }

    // ---- state helpers -------------------------------------------------------------------------

    static ObjectNode userByPhone(String phone) {
        for (JsonNode user : seed.path("users")) {
            if (user.path("phone_number").asText().equals(phone)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    static ObjectNode userByKey(String key) {
        for (JsonNode user : seed.path("users")) {
            if (user.path("api_key").asText().equals(key)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    private static ObjectNode login(ObjectNode user) {
        ObjectNode login = user.deepCopy();
        login.remove("password");
        login.remove("active");
        return login;
    }

    private static JsonNode catalogueItem(long id) {
        for (JsonNode item : seed.path("catalogue")) {
            if (item.path("id").asLong() == id) {
                return item;
            }
        }
        return null;
    }

    private static long balance(long userId) {
        return seed.path("points").path(String.valueOf(userId)).asLong();
    }

    private static void addPoints(long userId, long points) {
        ((ObjectNode) seed.path("points")).put(String.valueOf(userId), balance(userId) + points);
    }

    private static ArrayNode historyOf(long userId) {
        return history.computeIfAbsent(userId, id -> JSON.createArrayNode());
    }

    private static String newOtp(String phone) {
        String otp = String.valueOf(1000 + (int) (Math.random() * 9000));
        otps.put(phone, otp);
        return otp;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // ---- replies -------------------------------------------------------------------------------

    static ObjectNode message(String status, int code, String message) {
        ObjectNode reply = JSON.createObjectNode();
        reply.put("status", status);
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }

    static ObjectNode envelope(int code, String message, JsonNode result) {
        ObjectNode reply = message(code == 1 ? "SUCCESS" : "FAILURE", code, message);
        reply.set("result", result);
        return reply;
    }

    static Reply ok(JsonNode json) {
        return new Reply(200, json);
    }

    static final class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, JsonNode json) {
            this(code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    /** One request: its method, host, path, query, body and headers. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String host;
        final String path;
        final byte[] body;
        final Map<String, String> params = new LinkedHashMap<>();

        Call(HttpExchange exchange, String host, String path, String query, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.host = host;
            this.path = path;
            this.body = body;
            parseForm(query);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(text());
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The parts of a multipart/form-data body, by name. */
        Map<String, byte[]> multipart() {
            String type = header("Content-Type");
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, byte[]> parts = new LinkedHashMap<>();
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int end = indexOf(body, boundary, start + boundary.length);
                if (headersEnd < 0 || end < 0) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, end - 2));
                start = end;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] part, int from) {
            outer:
            for (int i = from; i <= data.length - part.length; i++) {
                for (int j = 0; j < part.length; j++) {
                    if (data[i + j] != part[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        JsonNode json() {
            try {
                return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
            } catch (IOException e) {
                throw new IllegalArgumentException("Body is not JSON: " + text(), e);
            }
        }
    }
}
