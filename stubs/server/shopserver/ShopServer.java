/*
 * Stand-in for the gift shop's REST server, written for this project (it is not the real server).
 * Serves the app's URLs on 127.0.0.1:8765 from data.json and the media/ and feedback/ folders next
 * to it; orders, tokens and devices live in memory until reset(). Payments never succeed unless a
 * test marks a transaction paid with markPaid().
 */
package shopserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer implements HttpHandler {
    /** Folder holding data.json, media/ and feedback/, relative to the working directory. */
    public static final String DIR = System.getProperty("shopserver.dir", "stubs/server/shopserver");
    public static final int PORT = 8765;
    private static final long TOKEN_LIFETIME = 36000;
    private static final String[] ORDER_KEYS = {"id", "product_id", "product_title", "receiver_name",
            "order_date", "payment_item", "payment_tax", "payment_delivery", "payment_discount",
            "last_status_state", "last_status_date"};
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static ShopServer running;

    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private JSONObject data;
    private JSONArray devices;
    private final Map<String, String> accessUsers = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    private final Map<String, String> refreshUsers = new HashMap<>();
    private final Map<String, String> premiumTransactions = new HashMap<>();
    private final Set<String> paid = new HashSet<>();

    /** Starts the server, or resets and returns the one already running in this JVM. */
    public static synchronized ShopServer start() {
        if (running != null) {
            running.reset();
            return running;
        }
        try {
            running = new ShopServer();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the shop server on port " + PORT, e);
        }
        return running;
    }

    private ShopServer() throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        synchronized (ShopServer.class) {
            if (running == this) running = null;
        }
        server.stop(0);
        pool.shutdownNow();
    }

    /** Reloads data.json and forgets tokens, posted orders, devices and paid marks. */
    public synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + DIR + "/data.json", e);
        }
        devices = new JSONArray();
        accessUsers.clear();
        accessExpiry.clear();
        refreshUsers.clear();
        premiumTransactions.clear();
        paid.clear();
    }

    /** Test-only: makes the user premium for 30 days from today. */
    public synchronized void markPremium(String email) {
        JSONObject user = findUser(email);
        if (user == null) throw new IllegalArgumentException("No user " + email);
        makePremium(user);
    }

    /** Test-only: the bank reports this transaction as paid. */
    public synchronized void markPaid(String transactionId) {
        paid.add(transactionId);
    }

    public synchronized JSONArray devices() {
        return copy(devices);
    }

    /** All orders, newest last; posted ones carry every multipart field (files as base64). */
    public synchronized JSONArray orders() {
        return copy(data.optJSONArray("orders"));
    }

    public static void main(String[] args) {
        start();
        System.out.println("Shop stand-in server at http://127.0.0.1:" + PORT + "/ (data in "
                + new File(DIR).getAbsolutePath() + ")");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    params(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), body);
        } catch (Exception e) {
            reply = json(500, error("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private synchronized Reply route(String method, String path, Map<String, String> q, Headers headers, byte[] body)
            throws Exception {
        String user = userOf(headers.getFirst("Authorization"));
        if (path.startsWith("/media/")) return media(path.substring(7));
        switch (path) {
            case "/gateway/":
                return gateway(formOf(q, headers, body));
            case "/o/token/":
                return token(params(new String(body, StandardCharsets.UTF_8)));
            case "/api/v2/cities/":
                return json(200, data.get("cities"));
            case "/api/defaults/":
                return json(200, new JSONArray().put(data.get("defaults")));
            case "/api/categories/":
                return json(200, data.get("categories"));
            case "/api/tags/":
                return json(200, filter(data.getJSONArray("tags"), "type", q.get("type")));
            case "/api/slideshows/":
                return json(200, data.get("slideshows"));
            case "/api/postal-cards/":
                return json(200, data.get("postal_cards"));
            case "/api/products/":
                return json(200, products(q));
            case "/api/forgot-password/":
                return forgotPassword(jsonOf(body));
            case "/api/register/":
                return register(jsonOf(body));
            case "/api/devices/":
                JSONObject device = jsonOf(body);
                devices.put(new JSONObject().put("token", device.opt("token") == null ? JSONObject.NULL : device.opt("token"))
                        .put("info", device.optString("info")).put("user", user == null ? JSONObject.NULL : user));
                return json(200, new JSONObject());
            case "/api/orders/after-payment/":
                return afterOrderPayment(formOf(q, headers, body));
        }
        if (path.equals("/api/premium/") && q.containsKey("redirect"))
            return afterPremiumPayment(formOf(q, headers, body));
        if (path.matches("/api/products/\\d+/?")) {
            JSONObject product = byId("products", path.replaceAll("\\D", ""));
            return product == null ? notFound() : json(200, product);
        }
        if (!path.matches("/api/(profile|orders|orders/new|feedbacks|premium)/|/api/(coupons|feedback-files)/.+"))
            return notFound();
        if (user == null) return json(401, error("detail", "Authentication credentials were not provided or are invalid."));
        JSONObject account = findUser(user);
        if (path.equals("/api/profile/")) return profile(method, account, body);
        if (path.equals("/api/orders/")) return json(200, userOrders(user));
        if (path.equals("/api/orders/new/")) return newOrder(user, headers.getFirst("Content-Type"), body);
        if (path.equals("/api/feedbacks/")) return json(200, userFeedbacks(user));
        if (path.equals("/api/premium/")) return premium(method, q, account, body);
        if (path.startsWith("/api/coupons/")) {
            JSONObject coupon = find(data.getJSONArray("coupons"), "code", path.substring(13));
            return coupon == null ? notFound()
                    : json(200, new JSONObject().put("active", coupon.getBoolean("active")).put("percentage", coupon.getInt("percentage")));
        }
        return feedbackFile(account, path.substring(20).split("/"));
    }

    // ---- accounts

    private Reply token(Map<String, String> form) throws JSONException {
        String email = null;
        if ("password".equals(form.get("grant_type"))) {
            JSONObject user = findUser(form.get("username"));
            if (user != null && user.getString("password").equals(form.get("password"))) email = user.getString("email");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            email = refreshUsers.remove(String.valueOf(form.get("refresh_token")));
        }
        if (email == null) return json(401, error("error", "invalid_grant"));
        String access = newToken();
        String refresh = newToken();
        accessUsers.put(access, email);
        accessExpiry.put(access, System.currentTimeMillis() + TOKEN_LIFETIME * 1000);
        refreshUsers.put(refresh, email);
        return json(200, new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", TOKEN_LIFETIME).put("token_type", "Bearer").put("scope", "read write"));
    }

    private String userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring(7).trim();
        Long expiry = accessExpiry.get(token);
        return expiry != null && expiry > System.currentTimeMillis() ? accessUsers.get(token) : null;
    }

    private Reply forgotPassword(JSONObject body) throws JSONException {
        String email = body.optString("email");
        String result = !EMAIL.matcher(email).matches() ? "NOT_VALID_EMAIL" : findUser(email) == null ? "NO_USER_FOUND" : "SENT";
        return json(200, new JSONObject().put("result", result));
    }

    private Reply register(JSONObject body) throws JSONException {
        String email = body.optString("email");
        if (findUser(email) != null || findUser(body.optString("username")) != null)
            return json(400, error("username", "A user with that username already exists."));
        if (!EMAIL.matcher(email).matches()) return json(400, error("email", "Enter a valid email address."));
        JSONArray users = data.getJSONArray("users");
        JSONObject user = new JSONObject().put("id", nextId(users))
                .put("username", body.optString("username", email)).put("email", email)
                .put("password", body.optString("password")).put("first_name", body.optString("first_name"))
                .put("phone_number", body.optString("phone_number")).put("premium_end", JSONObject.NULL);
        users.put(user);
        JSONObject answer = new JSONObject(user.toString());
        answer.remove("password");
        answer.remove("premium_end");
        return json(201, answer);
    }

    private Reply profile(String method, JSONObject user, byte[] body) throws JSONException {
        if (!"PUT".equals(method)) {
            return json(200, new JSONArray().put(new JSONObject().put("user_id", user.getInt("id"))
                    .put("user_first_name", user.getString("first_name")).put("user_email", user.getString("email"))
                    .put("phone_number", user.getString("phone_number"))));
        }
        JSONObject change = jsonOf(body);
        if (change.has("new_password")) {
            if (!user.getString("password").equals(change.optString("old_password")))
                return json(400, error("password", "The old password is not correct."));
            user.put("password", change.getString("new_password"));
        }
        if (change.has("user_first_name")) user.put("first_name", change.getString("user_first_name"));
        if (change.has("phone_number")) user.put("phone_number", change.getString("phone_number"));
        return json(200, new JSONObject());
    }

    private JSONObject findUser(String name) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; name != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (name.equalsIgnoreCase(user.optString("email")) || name.equalsIgnoreCase(user.optString("username"))) return user;
        }
        return null;
    }

    // ---- catalogue

    private JSONArray products(Map<String, String> q) throws JSONException {
        JSONArray all = data.getJSONArray("products");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (q.containsKey("category") && !q.get("category").equals(String.valueOf(p.get("category")))) continue;
            if (q.containsKey("tag_type") && !hasTag(p, "type", q.get("tag_type"))) continue;
            if (q.containsKey("tag_code") && !hasTag(p, "code", q.get("tag_code"))) continue;
            if (q.containsKey("tag_id") && !hasTag(p, "id", q.get("tag_id"))) continue;
            out.put(p);
        }
        return out;
    }

    private boolean hasTag(JSONObject product, String key, String value) throws JSONException {
        JSONArray ids = product.getJSONArray("tags");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject tag = byId("tags", ids.getString(i));
            if (tag != null && value.equals(String.valueOf(tag.get(key)))) return true;
        }
        return false;
    }

    private Reply media(String rest) throws IOException {
        String[] parts = rest.split("/");
        if (parts.length != 2 || !parts[0].matches("product|category|tag|slideshow|postalcard") || parts[1].startsWith("."))
            return notFound();
        return file(new File(new File(DIR, "media"), parts[0] + "/" + parts[1]));
    }

    // ---- orders and feedbacks

    private Reply newOrder(String user, String contentType, byte[] body) throws Exception {
        Map<String, Object> parts = multipart(contentType, body);
        JSONObject product = byId("products", String.valueOf(parts.get("main_product")));
        if (product == null) return json(400, error("main_product", "Invalid product."));
        JSONArray orders = data.getJSONArray("orders");
        String now = format("yyyy-MM-dd HH:mm:ss", new Date());
        JSONObject order = new JSONObject();
        for (Map.Entry<String, Object> part : parts.entrySet()) {
            Object value = part.getValue();
            order.put(part.getKey(), value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value);
        }
        Object transactionId = parts.get("transaction_id");
        if (transactionId == null || "".equals(transactionId)) transactionId = newTransactionId();
        order.put("id", nextId(orders)).put("user", user).put("product_id", product.getInt("id"))
                .put("product_title", product.getString("title")).put("receiver_name", order.optString("receiver_name"))
                .put("order_date", now).put("payment_item", order.optString("payment_item", "0"))
                .put("payment_tax", order.optString("payment_tax", "0")).put("payment_delivery", order.optString("payment_delivery", "0"))
                .put("payment_discount", order.optString("payment_discount", "0"))
                .put("last_status_state", 0).put("last_status_date", now).put("transaction_id", transactionId);
        orders.put(order);
        return json(200, new JSONObject().put("transaction_id", transactionId));
    }

    private JSONArray userOrders(String user) throws JSONException {
        JSONArray orders = data.getJSONArray("orders");
        JSONArray out = new JSONArray();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (user.equals(order.optString("user"))) out.put(new JSONObject(order, ORDER_KEYS));
        }
        return out;
    }

    private JSONArray userFeedbacks(String user) throws JSONException {
        JSONArray feedbacks = data.getJSONArray("feedbacks");
        JSONArray orders = userOrders(user);
        JSONArray out = new JSONArray();
        for (int k = 0; k < orders.length(); k++) {
            JSONObject order = orders.getJSONObject(k);
            JSONArray own = new JSONArray();
            for (int i = 0; i < feedbacks.length(); i++) {
                JSONObject f = feedbacks.getJSONObject(i);
                if (f.getInt("order") == order.getInt("id"))
                    own.put(new JSONObject(f, new String[]{"id", "asset_type", "order"}));
            }
            if (own.length() > 0) {
                out.put(new JSONObject(order, new String[]{"id", "product_title", "receiver_name", "order_date"}).put("feedbacks", own));
            }
        }
        return out;
    }

    private Reply feedbackFile(JSONObject user, String[] orderAndType) throws Exception {
        if (!isPremium(user)) return json(403, error("error", "Feedback files are only for premium members."));
        JSONObject order = orderAndType.length == 2 ? byId("orders", orderAndType[0]) : null;
        if (order == null || !user.getString("email").equals(order.optString("user"))) return notFound();
        JSONArray feedbacks = data.getJSONArray("feedbacks");
        for (int i = 0; i < feedbacks.length(); i++) {
            JSONObject f = feedbacks.getJSONObject(i);
            if (f.getInt("order") == order.getInt("id") && orderAndType[1].equals(String.valueOf(f.get("asset_type"))))
                return file(new File(new File(DIR, "feedback"), f.getString("file")));
        }
        return notFound();
    }

    // ---- payments

    private Reply premium(String method, Map<String, String> q, JSONObject user, byte[] body) throws JSONException {
        if ("GET".equals(method)) {
            if (!"1".equals(q.get("new"))) return notFound();
            String transactionId = newTransactionId();
            premiumTransactions.put(transactionId, user.getString("email"));
            return json(200, new JSONObject().put("transaction_id", transactionId));
        }
        String transactionId = jsonOf(body).optString("transaction_id");
        if (!paid.remove(transactionId)) return json(402, error("error", "Payment " + transactionId + " is not verified."));
        return json(200, makePremium(user).put("transaction_id", transactionId));
    }

    private JSONObject makePremium(JSONObject user) {
        Calendar calendar = Calendar.getInstance();
        String start = format("yyyy-MM-dd", calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, 30);
        String end = format("yyyy-MM-dd", calendar.getTime());
        try {
            user.put("premium_end", end);
            return new JSONObject().put("start_date", start).put("end_date", end);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isPremium(JSONObject user) {
        String end = user.optString("premium_end", "");
        return !user.isNull("premium_end") && end.compareTo(format("yyyy-MM-dd", new Date())) >= 0;
    }

    /** The Shetab gateway stand-in: always reports the payment as failed and posts back to RedirectURL. */
    private Reply gateway(Map<String, String> form) {
        // This page never takes a payment: it always posts State FAILED back to RedirectURL after
        // one second, where a real bank gateway posts the outcome of an actual card payment.
        String redirect = form.get("RedirectURL");
        if (redirect == null || redirect.isEmpty()) return html(400, "<p>Missing RedirectURL</p>");
        return html(200, "<h3>Payment FAILED</h3><p>Reference " + esc(form.get("ResNum")) + ", amount " + esc(form.get("Amount"))
                + "</p><form id=\"back\" method=\"post\" action=\"" + esc(redirect) + "\">"
                + "<input type=\"hidden\" name=\"State\" value=\"FAILED\">"
                + "<input type=\"hidden\" name=\"ResNum\" value=\"" + esc(form.get("ResNum")) + "\">"
                + "<input type=\"hidden\" name=\"MID\" value=\"" + esc(form.get("MID")) + "\">"
                + "<input type=\"submit\" value=\"Return\"></form>"
                + "<script>setTimeout(function () { document.getElementById('back').submit(); }, 1000);</script>");
    }

    private Reply afterOrderPayment(Map<String, String> form) {
        String transactionId = String.valueOf(form.get("ResNum"));
        if (paid.remove(transactionId)) return result("OK", transactionId);
        return result("NOK", "Payment " + transactionId + " failed.");
    }

    private Reply afterPremiumPayment(Map<String, String> form) throws JSONException {
        String transactionId = String.valueOf(form.get("ResNum"));
        JSONObject user = findUser(premiumTransactions.get(transactionId));
        if (user != null && paid.remove(transactionId)) {
            JSONObject dates = makePremium(user);
            return result("OK", transactionId, dates.getString("start_date"), dates.getString("end_date"));
        }
        return result("NOK", transactionId, "", "");
    }

    private Reply result(String... args) {
        StringBuilder call = new StringBuilder();
        for (String arg : args) call.append(call.length() == 0 ? "" : ", ").append(JSONObject.quote(arg));
        return html(200, "<p>Payment " + args[0] + "</p><script>if (window.Android) Android.getResult(" + call + ");</script>");
    }

    // ---- helpers

    /** Splits a multipart/form-data body; text parts become UTF-8 strings, file parts stay bytes. */
    private static Map<String, Object> multipart(String contentType, byte[] body) {
        Map<String, Object> parts = new LinkedHashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) return parts;
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        int pos = indexOf(b, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) break;
            int headersEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(b, delimiter, headersEnd + 4);
            if (next < 0) break;
            String partHeaders = new String(b, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, headersEnd + 4, next);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(partHeaders);
            if (name.find())
                parts.put(name.group(1), partHeaders.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private JSONArray filter(JSONArray items, String key, String value) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++)
            if (value == null || value.equals(String.valueOf(items.getJSONObject(i).get(key)))) out.put(items.get(i));
        return out;
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && String.valueOf(item.opt(key)).equals(value)) return item;
        }
        return null;
    }

    private JSONObject byId(String list, String id) {
        return find(data.optJSONArray(list), "id", id);
    }

    private static int nextId(JSONArray items) {
        int max = 0;
        for (int i = 0; i < items.length(); i++) max = Math.max(max, items.optJSONObject(i).optInt("id"));
        return max + 1;
    }

    private static JSONArray copy(JSONArray array) {
        try {
            return new JSONArray(array.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newToken() {
        return String.format("%032x", new java.math.BigInteger(128, random));
    }

    private String newTransactionId() {
        return String.valueOf(100000000000L + (long) (random.nextDouble() * 899999999999L));
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static JSONObject jsonOf(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Query parameters plus, for a form post, the url-encoded body fields. */
    private static Map<String, String> formOf(Map<String, String> query, Headers headers, byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>(query);
        if (String.valueOf(headers.getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
            form.putAll(params(new String(body, StandardCharsets.UTF_8)));
        return form;
    }

    private static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return out;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String esc(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JSONObject error(String key, String message) {
        try {
            return "detail".equals(key) || "error".equals(key)
                    ? new JSONObject().put(key, message) : new JSONObject().put(key, new JSONArray().put(message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply notFound() {
        return json(404, error("detail", "Not found."));
    }

    private static Reply file(File file) throws IOException {
        if (!file.isFile()) return notFound();
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg"
                : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file.toPath()));
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int status, String body) {
        return new Reply(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Shop</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
