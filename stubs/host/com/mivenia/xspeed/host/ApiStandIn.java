/*
 * Stand-in for the app's HTTP API server (the hosts HttpUtil.apiRoots names can't be had here).
 * It runs in the test JVM on a free loopback port (the JDK's HttpServer and Gson), serves the paths
 * of HttpUtil's companion with the fields the app reads and keeps its own state: accounts, tokens,
 * VIP time, points, orders and pay logs, tickets and replies, uploads. Lines and their gateways,
 * products, payment methods, FAQ, websites, notices, share text, version and the points rules come
 * from api-seed.json beside this class.
 *
 * start() sets the setting HttpUtil.apiRoots reads (the system property ROOTS_PROPERTY) to this
 * server; PhoneHost calls it before any app class reads HttpUtil. There is one server per class
 * loader: Robolectric's sandbox loads this class and the app's HttpUtil alike.
 *
 * Its rules:
 * - Every answer is a JSON object: errCode 200 on success, another code and errMsg on failure.
 *   A call that sends username and token is refused unless they match.
 * - An account's own invitation code is its username (the share text carries it). UserVo's
 *   invitationCode is the code the account has bound, null until it binds one.
 * - Accounts are not mainland unless a test says so (setMainland).
 * - The payment providers and Play are billing services: an order stays unpaid until a test calls
 *   markPaid, which adds the product's days to the account and makes the order a pay log. A Play
 *   report names its Play order id: the account's order with that id is the one reported again.
 * - Gateways: ip is the address the request came in on, httpPort this server's port (speed test).
 * - A payment id proves the account: recovering by it frees the account from its device secret, so
 *   the recovering device's auto-register binds it.
 * - A gateway a test closed for an account (closeGateway) refuses that account's acquire.
 *
 * Test calls (Java, not HTTP): start, baseUrl, reset, lastOrder, markPaid, giveVip, givePoints,
 * setMainland, supportReply, setVersion, closeGateway, failNext.
 */
package com.mivenia.xspeed.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiStandIn {
    /** The setting HttpUtil.apiRoots reads: a comma-separated list of API roots. */
    public static final String ROOTS_PROPERTY = "xspeed.api.roots";
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;
    private static ApiStandIn instance;

    private final HttpServer server;
    private final String baseUrl;
    private final Random random = new SecureRandom();
    private final byte[] speedFile = new byte[384 * 1024];
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private JsonObject seed;
    private JsonObject points;
    private JsonObject version;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<Long, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 1001;
    private String failPath;

    private static final class Account {
        String username, password, token, secret, channel, alias, boundCode;
        boolean mainland;
        long vipEnd; // epoch ms
        int integral;
        final List<JsonObject> records = new ArrayList<>(); // newest first
        final Set<String> closedPorts = new HashSet<>();
    }

    private static final class Order {
        String id, username, paymentId, ggpOrderId;
        JsonObject product;
        boolean paid;
        long paidAt;
    }

    private static final class Ticket {
        long qid;
        String username, content, createTime;
        boolean viewed = true; // false while support has replied and the user has not looked
        final List<JsonObject> replies = new ArrayList<>();
    }

    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts the server once (per class loader), points HttpUtil's setting at it, returns it. */
    public static synchronized ApiStandIn start() {
        if (instance == null) {
            try {
                instance = new ApiStandIn();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(ROOTS_PROPERTY, instance.baseUrl);
        return instance;
    }

    private ApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        random.nextBytes(speedFile);
        reset();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ---- test calls ----

    /** The root the app talks to, e.g. http://127.0.0.1:41234. */
    public String baseUrl() {
        return baseUrl;
    }

    /** Back to the seed: drops all accounts, orders, tickets and uploads. */
    public synchronized void reset() {
        try (Reader r = new InputStreamReader(ApiStandIn.class.getResourceAsStream("api-seed.json"), UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        points = seed.getAsJsonObject("points");
        version = seed.get("version").isJsonNull() ? null : seed.getAsJsonObject("version");
        accounts.clear();
        orders.clear();
        tickets.clear();
        files.clear();
        for (JsonElement e : seed.getAsJsonArray("websites")) {
            JsonObject w = e.getAsJsonObject();
            files.put(w.get("logo").getAsString(), png(w.get("color").getAsString()));
        }
    }

    /** The id of the account's latest order, or null. */
    public synchronized String lastOrder(String username) {
        String id = null;
        for (Order o : orders.values()) if (o.username.equals(username)) id = o.id;
        return id;
    }

    /** The billing service confirms the order: its product's days go to the account. Returns the payment id. */
    public synchronized String markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        if (!o.paid) {
            o.paid = true;
            o.paidAt = System.currentTimeMillis();
            o.paymentId = "P" + o.paidAt + (nextId++);
            addTime(account(o.username), o.product.get("days").getAsInt() * DAY);
        }
        return o.paymentId;
    }

    /** Adds VIP time to the account. */
    public synchronized void giveVip(String username, long seconds) {
        addTime(account(username), seconds * 1000);
    }

    /** Adds points to the account, with a record. */
    public synchronized void givePoints(String username, int amount) {
        addPoints(account(username), amount, "客服赠送", "Given by support");
    }

    public synchronized void setMainland(String username, boolean mainland) {
        account(username).mainland = mainland;
    }

    /** Support replies to the ticket; the user has not read it yet. */
    public synchronized void supportReply(long qid, String content) {
        Ticket t = tickets.get(qid);
        if (t == null) throw new IllegalArgumentException("no ticket " + qid);
        t.replies.add(reply(1, content, ""));
        t.viewed = false;
    }

    /** The gateway on this port is full for the account: its acquire is refused. */
    public synchronized void closeGateway(String username, int port) {
        account(username).closedPorts.add(String.valueOf(port));
    }

    /** The release offered on the main screen (the seed's is 1, the installed versionCode: no offer). */
    public synchronized void setVersion(int code) {
        version = seed.getAsJsonObject("version").deepCopy();
        version.addProperty("version", code);
    }

    private Account account(String username) {
        Account a = accounts.get(username);
        if (a == null) throw new IllegalArgumentException("no account " + username);
        return a;
    }

    /** The same, with another download address (a path on this server or a full URL). */
    public synchronized void setVersion(int code, String url) {
        setVersion(code);
        version.addProperty("url", url);
    }

    /** The next call of the path (e.g. /api/payLogs) fails, as when the server is briefly down. */
    public synchronized void failNext(String path) {
        failPath = path;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if ("GET".equals(ex.getRequestMethod())) {
            serveGet(ex, path);
            return;
        }
        JsonObject answer;
        try {
            synchronized (this) {
                if (path.equals(failPath)) {
                    failPath = null;
                    throw new ApiError(503, "Service unavailable, try again");
                }
                answer = path.equals("/upload/")
                        ? upload(ex.getRequestHeaders().getFirst("Content-Type"), body)
                        : api(path, form(new String(body, UTF_8)), ex.getLocalAddress().getAddress().getHostAddress());
            }
            answer.addProperty("errCode", 200);
        } catch (ApiError e) {
            answer = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            answer = error(500, String.valueOf(e));
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF_8));
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errCode", code);
        o.addProperty("errMsg", message);
        return o;
    }

    private void serveGet(HttpExchange ex, String path) throws IOException {
        byte[] bytes;
        synchronized (this) {
            if (path.equals("/api/speedTest.file")) {
                bytes = speedFile;
            } else if (path.startsWith("/pay/") && orders.containsKey(path.substring(5))) {
                bytes = payPage(orders.get(path.substring(5))).getBytes(UTF_8);
            } else if (version != null && path.equals(version.get("url").getAsString())) {
                bytes = apk();
            } else {
                bytes = files.get(path);
            }
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        } else {
            String type = path.startsWith("/pay/") ? "text/html; charset=utf-8"
                    : path.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : URLConnection.guessContentTypeFromName(path);
            send(ex, 200, type == null ? "application/octet-stream" : type, bytes);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            f.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return f;
    }

    private JsonObject api(String path, Map<String, String> f, String localIp) {
        switch (path) {
            case "/api/autoRegister": return autoRegister(f);
            case "/api/autoRegister1": return registerWithCode(f.getOrDefault("code", "").trim(), f);
            case "/api/login": {
                Account a = accounts.get(f.getOrDefault("username", ""));
                if (a == null || !a.password.equals(f.get("password"))) throw new ApiError(401, "Wrong username or password");
                return withNotices(userVo(a));
            }
            case "/api/orderRecover": return recover(f.get("paymentId"));
            default: break;
        }
        Account a = accounts.get(f.getOrDefault("username", ""));
        if (a == null || !a.token.equals(f.get("token"))) throw new ApiError(401, "Please sign in again");
        switch (path) {
            case "/api/locations": return locations(a);
            case "/api/lines": return lines(a, line(f.get("locationId")), localIp);
            case "/api/acquire": return acquire(a, f, localIp);
            case "/api/userDetail": {
                JsonObject o = new JsonObject();
                o.addProperty("appEndTime", vipEndTime(a));
                o.addProperty("vipTimeLeft", vipLeft(a));
                o.addProperty("invitationCode", a.boundCode);
                o.addProperty("integral", a.integral);
                return o;
            }
            case "/api/payConfigList": return with("beans", seed.get("payConfigs").deepCopy());
            case "/api/submitOrder": return submitOrder(a, f.get("productId"), f.get("payType"), f.get("ggpOrderId"));
            case "/api/orderVerify": {
                JsonObject o = new JsonObject();
                o.addProperty("orderStatus", order(a, f.get("orderId")).paid);
                return o;
            }
            case "/api/noticeOrderResult":
                if (!order(a, f.get("orderId")).paid) throw new ApiError(402, "The payment is not confirmed");
                return new JsonObject();
            case "/api/payLogs": return payLogs(a);
            case "/api/vipRecover": return recover(f.get("paymentId"));
            case "/api/updatePassword": {
                String newPassword = f.getOrDefault("newPassword", "");
                if (!a.password.equals(f.get("password"))) throw new ApiError(403, "The old password is wrong");
                if (newPassword.isEmpty()) throw new ApiError(400, "The new password is empty");
                a.password = newPassword;
                return new JsonObject();
            }
            case "/api/getActivities": return activities(a);
            case "/api/exchangeTime": return exchangeTime(a, f.get("hour"));
            case "/api/bindCode": return bindCode(a, f.getOrDefault("code", "").trim());
            case "/api/questionList": return questionList(a);
            case "/api/commitQuestion": {
                String content = f.getOrDefault("content", "");
                if (content.isEmpty()) throw new ApiError(400, "The question is empty");
                Ticket t = new Ticket();
                t.qid = nextId++;
                t.username = a.username;
                t.content = content;
                t.createTime = now();
                t.replies.add(reply(0, content, f.get("imageUrl")));
                tickets.put(t.qid, t);
                JsonObject o = new JsonObject();
                o.addProperty("qid", t.qid);
                return o;
            }
            case "/api/questionDetail": {
                Ticket t = ticket(a, f.get("QId"));
                t.viewed = true;
                return replyBeans(t);
            }
            case "/api/replyQuestion": {
                Ticket t = ticket(a, f.get("QId"));
                String content = f.getOrDefault("replyContent", "");
                String image = f.getOrDefault("imageUrl", "");
                if (content.isEmpty() && image.isEmpty()) throw new ApiError(400, "The reply is empty");
                t.replies.add(reply(0, content, image));
                return replyBeans(t);
            }
            case "/api/faq": return with("faqBeanList", seed.get("faq").deepCopy());
            case "/api/websites": {
                JsonArray list = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("websites")) {
                    JsonObject w = e.getAsJsonObject().deepCopy();
                    w.addProperty("logo", absolute(w.get("logo").getAsString()));
                    w.remove("color");
                    list.add(w);
                }
                return with("websiteBeans", list);
            }
            default: throw new ApiError(404, "No such API: " + path);
        }
    }

    // ---- accounts ----

    private Account create(String username, Map<String, String> f) {
        Account a = new Account();
        a.username = username;
        a.password = randomText("abcdefghjkmnpqrstuvwxyz23456789", 8);
        a.token = randomText("0123456789abcdef", 32);
        a.channel = f.get("channel");
        a.alias = f.get("alias");
        accounts.put(username, a);
        return a;
    }

    private JsonObject autoRegister(Map<String, String> f) {
        String username = f.getOrDefault("username", "");
        String secret = f.getOrDefault("secret", "");
        if (username.isEmpty() || !secret.equals(md5(username + f.getOrDefault("deviceId", "")))) {
            throw new ApiError(403, "Invalid device secret");
        }
        Account a = accounts.get(username);
        if (a == null) a = create(username, f);
        if (a.secret == null) a.secret = secret;
        else if (!a.secret.equals(secret)) throw new ApiError(403, "This account belongs to another device");
        return withNotices(userVo(a));
    }

    private JsonObject registerWithCode(String code, Map<String, String> f) {
        String username;
        do {
            username = String.valueOf(10_000_000 + random.nextInt(90_000_000));
        } while (accounts.containsKey(username));
        Account inviter = accounts.get(code);
        Account a = create(username, f);
        int days = 0;
        if (inviter != null) {
            bind(a, inviter);
            days = points.get("registerGiftDays").getAsInt();
            addTime(a, days * DAY);
        }
        JsonObject o = withNotices(userVo(a));
        o.addProperty("day", String.valueOf(days));
        return o;
    }

    private JsonObject recover(String paymentId) {
        for (Order o : orders.values()) {
            if (o.paid && o.paymentId.equals(paymentId)) {
                Account src = accounts.get(o.username);
                src.secret = null;
                return with("srcBean", userVo(src));
            }
        }
        throw new ApiError(404, "No payment with this order number");
    }

    private JsonObject userVo(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("username", a.username);
        o.addProperty("password", a.password);
        o.addProperty("token", a.token);
        o.addProperty("status", 0);
        o.addProperty("vipEndTimeStr", vipEndTime(a));
        o.addProperty("vipTimeLeft", vipLeft(a));
        o.addProperty("unViewedTicketCount", unviewed(a));
        o.addProperty("channel", a.channel);
        o.addProperty("alias", a.alias);
        o.addProperty("mainland", a.mainland);
        o.addProperty("invitationCode", a.boundCode);
        o.addProperty("integral", a.integral);
        return o;
    }

    private void addTime(Account a, long ms) {
        a.vipEnd = Math.max(a.vipEnd, System.currentTimeMillis()) + ms;
    }

    private long vipLeft(Account a) {
        return Math.max(0, (a.vipEnd - System.currentTimeMillis()) / 1000);
    }

    private String vipEndTime(Account a) {
        return vipLeft(a) > 0 ? dateFormat.format(new Date(a.vipEnd)) : null;
    }

    // ---- lines ----

    private JsonObject locations(Account a) {
        JsonArray lines = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.remove("ports");
            lines.add(l);
        }
        JsonObject o = withNotices(with("locations", lines));
        o.add("products", seed.get("products").deepCopy());
        o.add("shareBean", seed.get("share").deepCopy());
        if (version == null) {
            o.add("version", JsonNull.INSTANCE);
        } else {
            JsonObject v = version.deepCopy();
            v.addProperty("url", absolute(v.get("url").getAsString()));
            o.add("version", v);
        }
        o.addProperty("notViewed", unviewed(a) > 0);
        return o;
    }

    private JsonObject line(String id) {
        for (JsonElement e : seed.getAsJsonArray("lines")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new ApiError(404, "No such line");
    }

    private void checkVip(Account a, JsonObject line) {
        if (line.get("vip").getAsBoolean() && vipLeft(a) == 0) throw new ApiError(403, "This line needs VIP time");
    }

    private JsonObject lines(Account a, JsonObject line, String localIp) {
        checkVip(a, line);
        JsonArray gateways = new JsonArray();
        for (JsonElement port : line.getAsJsonArray("ports")) {
            JsonObject g = new JsonObject();
            g.addProperty("ip", localIp);
            g.addProperty("port", port.getAsInt());
            g.addProperty("httpPort", server.getAddress().getPort());
            gateways.add(g);
        }
        return with("locations", gateways);
    }

    private JsonObject acquire(Account a, Map<String, String> f, String localIp) {
        if (localIp.equals(f.get("ip"))) {
            for (JsonElement e : seed.getAsJsonArray("lines")) {
                for (JsonElement port : e.getAsJsonObject().getAsJsonArray("ports")) {
                    if (port.getAsString().equals(f.get("port"))) {
                        if (a.closedPorts.contains(f.get("port"))) throw new ApiError(503, "This gateway is full");
                        checkVip(a, e.getAsJsonObject());
                        return new JsonObject();
                    }
                }
            }
        }
        throw new ApiError(404, "No such gateway");
    }

    // ---- orders ----

    private JsonObject submitOrder(Account a, String productId, String payType, String ggpOrderId) {
        JsonObject product = null;
        for (JsonElement e : seed.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("id").getAsString().equals(productId) || p.get("googleProductId").getAsString().equals(productId)) product = p;
        }
        if (product == null) throw new ApiError(404, "No such product");
        JsonObject pay = null;
        for (JsonElement e : seed.getAsJsonArray("payConfigs")) {
            if (e.getAsJsonObject().get("payKey").getAsString().equals(payType)) pay = e.getAsJsonObject();
        }
        if (pay == null) throw new ApiError(400, "No such payment method");
        Order o = null;
        for (Order old : orders.values()) {
            if (old.username.equals(a.username) && old.ggpOrderId != null && old.ggpOrderId.equals(ggpOrderId)) o = old;
        }
        if (o == null) {
            o = new Order();
            o.id = String.valueOf(nextId++);
            o.username = a.username;
            o.product = product;
            o.ggpOrderId = ggpOrderId == null || ggpOrderId.isEmpty() ? null : ggpOrderId;
            orders.put(o.id, o);
        }
        String type = pay.has("type") ? pay.get("type").getAsString() : null; // Play has no page
        JsonObject info = new JsonObject();
        info.addProperty("orderId", o.id);
        info.addProperty("type", type);
        info.addProperty("mwebUrl", baseUrl + "/pay/" + o.id);
        info.addProperty("context", payPage(o));
        info.addProperty("referer", "h5".equals(type) ? baseUrl : null);
        return info;
    }

    private Order order(Account a, String orderId) {
        Order o = orders.get(orderId);
        if (o == null || !o.username.equals(a.username)) throw new ApiError(404, "No such order");
        return o;
    }

    private static String payPage(Order o) {
        return "<html><body><h3>" + o.product.get("name").getAsString() + " " + o.product.get("priceNew").getAsString()
                + "</h3><p>Order " + o.id + ": " + (o.paid ? "paid" : "waiting for the payment") + "</p></body></html>";
    }

    private JsonObject payLogs(Account a) {
        JsonArray list = new JsonArray();
        for (Order o : orders.values()) {
            if (!o.paid || !o.username.equals(a.username)) continue;
            JsonObject l = new JsonObject();
            l.addProperty("duration", o.product.get("days").getAsString());
            l.addProperty("cost", o.product.get("cost").getAsString());
            l.addProperty("desc", o.product.get("name").getAsString());
            l.addProperty("createTime", dateFormat.format(new Date(o.paidAt)));
            l.addProperty("paymentId", o.paymentId);
            list.add(l);
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) newestFirst.add(list.get(i));
        return with("payLogList", newestFirst);
    }

    // ---- points ----

    private void addPoints(Account a, int amount, String msg, String enMsg) {
        a.integral += amount;
        JsonObject r = new JsonObject();
        r.addProperty("msg", msg);
        r.addProperty("enMsg", enMsg);
        r.addProperty("createdTime", System.currentTimeMillis());
        r.addProperty("integral", amount);
        a.records.add(0, r);
    }

    private void bind(Account a, Account inviter) {
        a.boundCode = inviter.username;
        addPoints(inviter, points.get("inviterPoints").getAsInt(), "邀请好友 " + a.username, "Invited " + a.username);
    }

    private JsonObject activities(Account a) {
        JsonArray records = new JsonArray();
        a.records.forEach(records::add);
        int invitations = 0;
        for (Account other : accounts.values()) if (a.username.equals(other.boundCode)) invitations++;
        JsonObject o = with("integralRecords", records);
        o.addProperty("numberOfInvitations", invitations);
        o.addProperty("bindGiftTime", points.get("bindGiftHours").getAsString());
        o.addProperty("pointsAwarded", points.get("inviterPoints").getAsString());
        o.addProperty("rule", points.get("rule").getAsString());
        o.addProperty("ratio", points.get("ratio").getAsInt());
        return o;
    }

    private JsonObject exchangeTime(Account a, String hourText) {
        int hour;
        try {
            hour = Integer.parseInt(hourText);
        } catch (NumberFormatException e) {
            hour = 0;
        }
        if (hour <= 0) throw new ApiError(400, "Enter a number of hours");
        int cost = hour * points.get("ratio").getAsInt();
        if (a.integral < cost) throw new ApiError(403, "Not enough points");
        addPoints(a, -cost, "兑换" + hour + "小时会员", "Exchanged for " + hour + " hours of VIP time");
        addTime(a, hour * HOUR);
        JsonObject o = new JsonObject();
        o.addProperty("integral", a.integral);
        o.addProperty("vipTimeLeft", vipLeft(a));
        o.addProperty("errMsg", cost + " points exchanged for " + hour + " hours of VIP time");
        return o;
    }

    private JsonObject bindCode(Account a, String code) {
        if (a.boundCode != null) throw new ApiError(403, "An invitation code is already bound");
        if (code.equals(a.username)) throw new ApiError(400, "This is your own invitation code");
        Account inviter = accounts.get(code);
        if (inviter == null) throw new ApiError(404, "No such invitation code");
        bind(a, inviter);
        int gained = points.get("inviteePoints").getAsInt();
        int hours = points.get("bindGiftHours").getAsInt();
        addPoints(a, gained, "绑定邀请码 " + code, "Bound invitation code " + code);
        addTime(a, hours * HOUR);
        JsonObject o = new JsonObject();
        o.addProperty("integral", a.integral);
        o.addProperty("errMsg", "Bound: " + gained + " points and " + hours + " hours of VIP time");
        return o;
    }

    // ---- tickets and uploads ----

    private int unviewed(Account a) {
        int n = 0;
        for (Ticket t : tickets.values()) if (t.username.equals(a.username) && !t.viewed) n++;
        return n;
    }

    private JsonObject questionList(Account a) {
        JsonArray list = new JsonArray();
        for (Ticket t : tickets.values()) {
            if (!t.username.equals(a.username)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("qid", t.qid);
            o.addProperty("content", t.content);
            o.addProperty("createTime", t.createTime);
            o.addProperty("viewed", t.viewed);
            list.add(o);
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) newestFirst.add(list.get(i));
        return with("questionBeans", newestFirst);
    }

    private Ticket ticket(Account a, String qid) {
        Ticket t;
        try {
            t = tickets.get(Long.parseLong(qid));
        } catch (NumberFormatException e) {
            t = null;
        }
        if (t == null || !t.username.equals(a.username)) throw new ApiError(404, "No such ticket");
        return t;
    }

    private JsonObject reply(int userType, String content, String imageUrl) {
        JsonObject r = new JsonObject();
        r.addProperty("userType", userType);
        r.addProperty("content", content == null ? "" : content);
        r.addProperty("imageUrl", imageUrl == null ? "" : imageUrl);
        r.addProperty("createTime", now());
        return r;
    }

    private JsonObject replyBeans(Ticket t) {
        JsonArray list = new JsonArray();
        for (JsonObject r : t.replies) {
            JsonObject o = r.deepCopy();
            o.addProperty("imageUrl", absolute(r.get("imageUrl").getAsString()));
            list.add(o);
        }
        return with("replyBeans", list);
    }

    private JsonObject upload(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new ApiError(400, "Not a multipart upload");
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"img\"")) continue;
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            String name = m.find() ? m.group(1).replaceAll("[^A-Za-z0-9._-]", "_") : "image.jpg";
            String relativePath = "upload/" + (nextId++) + "-" + name;
            files.put("/" + relativePath, part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1));
            JsonObject o = new JsonObject();
            o.addProperty("relativePath", relativePath);
            return o;
        }
        throw new ApiError(400, "No image in the upload");
    }

    // ---- helpers ----

    private JsonObject withNotices(JsonObject o) {
        o.add("noticeBeans", seed.get("notices").deepCopy());
        return o;
    }

    private static JsonObject with(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /** A URL the app can load: paths on this server become absolute, "" stays "". */
    private String absolute(String url) {
        if (url == null || url.isEmpty() || url.startsWith("http")) return url == null ? "" : url;
        return baseUrl + (url.startsWith("/") ? "" : "/") + url;
    }

    private String now() {
        return dateFormat.format(new Date());
    }

    private String randomText(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain logo: one solid square in the website's colour. */
    private static byte[] png(String color) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.substring(1), 16);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The release to upgrade to: this build's own package (aapt's output Robolectric loads), or null. */
    private static byte[] apk() {
        Properties p = new Properties();
        try (InputStream in = ApiStandIn.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            p.load(in);
            return Files.readAllBytes(Paths.get(p.getProperty("android_resource_apk")));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
