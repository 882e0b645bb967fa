/*
 * Stand-in for the Talkie app's own server, which can't be had. It answers every request the app
 * makes from the state it keeps in memory (Store), started
 * from the seed file /seed.json. Every answer is JSON with status {error_code, error_message}
 * besides its fields; the token the app sends as "Authorization: Token <token>" says who asks.
 * The same server stands in for qiniu's upload host (UploadHost): form uploads go to its root.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a JDK HttpServer on the loopback address and reads each request body in full before
 * anything else. A POST to the root goes to UploadHost, and /files/ paths return the stored bytes.
 * Every other request becomes a Req and is answered while holding the store's lock: first any
 * failure set by failNext, then the two HTML pages, then the JSON routes, where a null route gives
 * 404. The public methods let a test reach state the app cannot, such as paying an order, adding
 * an evaluation, reading an SMS code or setting the version, and each takes the same lock. Lists
 * are paged ten at a time, and any exception becomes a 500 status body.
 */
public class TalkieServer {
    private static final int PAGE_SIZE = 10;
    private static final String JSON = "application/json; charset=utf-8";

    private final Store store = new Store();
    private final UploadHost uploads = new UploadHost(store.secret);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final Map<String, Integer> failures = new HashMap<>();

    /** A server on the loopback address; port 0 picks a free port. */
    public TalkieServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The last SMS code sent to the phone (this server prints it, standing in for the SMS gateway). */
    public String smsCode(String phone) {
        synchronized (store) {
            return store.lastSms.get(phone);
        }
    }

    /** Sets the version record /common/version/ answers with. */
    public void setVersion(int lastVersion, int minVersion) {
        synchronized (store) {
            store.version.addProperty("last_version", lastVersion);
            store.version.addProperty("min_version", minVersion);
        }
    }

    /**
     * The payment notice Alipay would send: marks the order (given by its order_str or
     * out_trade_no) paid and applies what it buys. Only a test calls it; no payment arrives
     * otherwise. Returns false for an unknown or already paid order.
     */
    public boolean payOrder(String orderStrOrTradeNo) {
        synchronized (store) {
            return store.settle(orderStrOrTradeNo);
        }
    }

    /** A teacher's evaluation after a lesson (teachers give them outside this app), as seed.json writes one. */
    public void addEvaluation(String seedRecord) {
        synchronized (store) {
            store.addEvaluation(JsonParser.parseString(seedRecord).getAsJsonObject());
        }
    }

    /** The order_str of the newest order (what the app hands Alipay), or null; for a test to pay. */
    public String lastOrderStr() {
        synchronized (store) {
            String last = null;
            for (JsonObject order : store.orders.values()) last = Store.str(order, "order_str");
            return last;
        }
    }

    /**
     * A fault of the real server for a test: the next request whose path starts with pathPrefix
     * is answered with this HTTP status (and a status body saying so) instead of being served.
     */
    public void failNext(String pathPrefix, int httpStatus) {
        synchronized (store) {
            failures.put(pathPrefix, httpStatus);
        }
    }

    public static void main(String[] args) {
        TalkieServer server = new TalkieServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Talkie stand-in server at " + server.getBaseUrl());
    }

    // ---- HTTP ----

    private class Req {
        final String method, rawPath, rawQuery, path, host;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;
        final String token;
        final Store.User user;

        Req(HttpExchange ex, byte[] raw) {
            method = ex.getRequestMethod();
            rawPath = ex.getRequestURI().getRawPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            String p = rawPath;
            path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "127.0.0.1:" + getPort();
            form(rawQuery, query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JsonObject b = new JsonObject();
            if (type != null && type.contains("x-www-form-urlencoded")) {
                Map<String, String> fields = new HashMap<>();
                form(text, fields);
                for (Map.Entry<String, String> e : fields.entrySet()) b.addProperty(e.getKey(), e.getValue());
            } else if (text.startsWith("{")) {
                b = JsonParser.parseString(text).getAsJsonObject();
            }
            body = b;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth == null ? null : auth.replaceFirst("^Token\\s+", "").trim();
            user = store.byToken(token);
        }

        /** A field of the body, else of the query. */
        String get(String key) {
            JsonElement e = body.get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsString() : query.get(key);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            if (ex.getRequestMethod().equals("POST") && path.equals("/")) {
                uploadFile(ex, raw);
                return;
            }
            if (path.startsWith("/files/")) {
                byte[] file = uploads.file(path.substring("/files/".length()));
                send(ex, file == null ? 404 : 200, "image/jpeg", file == null ? new byte[0] : file);
                return;
            }
            String html;
            JsonObject answer;
            int failed;
            synchronized (store) {
                Req r = new Req(ex, raw);
                failed = failure(r.path);
                html = failed != 0 ? null : page(r);
                answer = failed != 0 || html != null ? null : route(r);
            }
            if (failed != 0) {
                send(ex, failed, JSON, fail(failed, "服务器错误").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (html != null) {
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                int code = answer == null ? 404 : 200;
                if (answer == null) answer = fail(404, "没有这个接口");
                System.out.println("[server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                        + answer.getAsJsonObject("status").get("error_code"));
                send(ex, code, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, JSON, fail(500, "服务器错误").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The status failNext set for this path, used up by this request; 0 when none. */
    private int failure(String path) {
        for (Map.Entry<String, Integer> e : failures.entrySet()) {
            if (path.startsWith(e.getKey())) {
                failures.remove(e.getKey());
                return e.getValue();
            }
        }
        return 0;
    }

    /** The qiniu upload stand-in: a form upload POSTed to the root. */
    private void uploadFile(HttpExchange ex, byte[] raw) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", Store.randomHex(8));
        JsonObject answer;
        int code = 200;
        try {
            answer = uploads.upload(raw, ex.getRequestHeaders().getFirst("Content-Type"));
        } catch (UploadHost.Refused refused) {
            code = refused.code;
            answer = new JsonObject();
            answer.addProperty("error", refused.getMessage());
        }
        System.out.println("[upload] " + code + " " + answer);
        send(ex, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static JsonObject ok() {
        return fail(0, "");
    }

    private static JsonObject fail(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("error_code", code);
        status.addProperty("error_message", message);
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        return answer;
    }

    private static JsonObject signInFirst() {
        return fail(401, "请先登录");
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Puts one page of items under field, and next: the relative path of the next page or "". */
    private void page(Req r, JsonObject answer, String field, List<? extends JsonElement> all) {
        int page = (int) Math.max(1, id(r.query.get("page")));
        int from = (page - 1) * PAGE_SIZE;
        int to = Math.min(all.size(), from + PAGE_SIZE);
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) items.add(all.get(i));
        answer.add(field, items);
        String next = "";
        if (to < all.size()) {
            StringBuilder query = new StringBuilder();
            if (r.rawQuery != null) {
                for (String pair : r.rawQuery.split("&")) {
                    if (!pair.isEmpty() && !pair.startsWith("page=")) query.append(pair).append('&');
                }
            }
            next = r.rawPath + "?" + query + "page=" + (page + 1);
        }
        answer.addProperty("next", next);
    }

    private static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    // ---- routes ----

    private JsonObject route(Req r) {
        String[] p = r.path.substring(1).split("/");
        boolean post = r.method.equals("POST");
        switch (p[0]) {
            case "index":
                return p.length == 1 ? index(r) : p[1].equals("recommend") ? recommend(r) : null;
            case "common":
                if (p.length < 2) return null;
                switch (p[1]) {
                    case "version": return version(r);
                    case "messages": return messages(r);
                    case "country_code": return countries(r);
                    case "wallet": return wallet(r);
                    case "my_invite": return myInvite(r);
                }
                return null;
            case "countries":
                return countries(r);
            case "requestsmscode":
                return requestSmsCode(r);
            case "users":
                return users(r, p, post);
            case "lessons":
                return lessons(r, p);
            case "notes":
                if (p.length > 1) return p[1].equals("from_hint") ? noteFromHint(r) : null;
                return post ? addNote(r) : notes(r);
            case "notifications":
                return notifications(r);
            case "promotions":
                return promotions(r);
            case "transactions":
                if (p.length == 1) return transactions(r);
                return p[1].equals("payment") ? payment(r) : p[1].equals("alipay") ? alipay(r) : null;
            case "coupons":
                return coupons(r);
            case "study_plans":
                if (p.length > 1) return p[1].equals("recommend") ? recommendPlans(r) : null;
                return post ? createPlan(r) : myPlan(r);
        }
        return null;
    }

    /** The two web pages the app shows in a WebView: a topic's detail and a study plan. */
    private String page(Req r) {
        String[] p = r.path.substring(1).split("/");
        if (p.length == 3 && p[0].equals("topics") && p[2].equals("detail")) {
            JsonObject topic = store.topics.get(id(p[1]));
            if (topic == null) return null;
            StringBuilder html = new StringBuilder("<html><body><h2>" + Store.str(topic, "title") + "</h2><p>"
                    + Store.str(topic, "_detail") + "</p><ul>");
            for (JsonElement h : topic.getAsJsonArray("topic_hints")) {
                html.append("<li>").append(Store.str(h.getAsJsonObject(), "title_en")).append("<br>")
                        .append(Store.str(h.getAsJsonObject(), "title_zh")).append("</li>");
            }
            return html.append("</ul></body></html>").toString();
        }
        if (r.path.equals("/study_plans/page")) {
            JsonObject plan = planFor(r.query.get("plan"), r.query.get("current"), r.query.get("target"));
            if (plan == null) return null;
            return "<html><body><h2>" + Store.str(plan, "name") + "</h2><p>" + Store.str(plan, "subtitle")
                    + "</p><p>" + r.query.get("current") + " → " + r.query.get("target") + "</p></body></html>";
        }
        return null;
    }

    // ---- home ----

    private JsonObject index(Req r) {
        JsonObject a = ok();
        JsonArray mine = new JsonArray();
        List<JsonObject> others = new ArrayList<>();
        for (Store.Lesson l : store.lessonsByStart()) {
            if (store.status(l) == 3) continue;
            JsonObject lesson = store.lessonJson(l, r.user, r.host);
            if (store.booked(l, r.user)) mine.add(lesson); else others.add(lesson);
        }
        a.add("my_appointments", mine);
        page(r, a, "lessons", others);
        int unread = 0;
        List<JsonObject> shown = shownNotifications();
        for (JsonObject n : shown) {
            if (r.user != null && Long.parseLong(Store.str(n, "create_time")) > r.user.notificationsSeen) unread++;
        }
        a.addProperty("notification_unread_count", unread);
        if (!shown.isEmpty()) a.add("notification", notificationJson(shown.get(0), r.user));
        return a;
    }

    /** The first lesson of the next day that the user could watch but has not booked. */
    private JsonObject recommend(Req r) {
        JsonObject a = ok();
        for (Store.Lesson l : store.lessonsByStart()) {
            if (store.status(l) != 3 && !store.booked(l, r.user) && l.teacher != r.user
                    && l.start < store.now() + 24 * 60 * Store.MINUTE) {
                a.add("topic", store.topicJson(l.topic, r.host));
                a.addProperty("start_time", l.start);
                a.addProperty("lesson_id", l.id);
                a.add("operation", store.operations(l, r.user));
                break;
            }
        }
        return a;
    }

    private JsonObject version(Req r) {
        JsonObject a = ok();
        for (Map.Entry<String, JsonElement> e : store.version.entrySet()) a.add(e.getKey(), e.getValue());
        a.addProperty("download", "http://" + r.host + Store.str(store.version, "download"));
        return a;
    }

    private JsonObject messages(Req r) {
        if (r.user == null) return signInFirst();
        JsonObject a = ok();
        int coupons = 0, evaluations = 0;
        for (JsonObject c : store.coupons) {
            if (Store.num(c, "_owner") == r.user.id && !c.get("_seen").getAsBoolean()) coupons++;
        }
        for (JsonObject ev : store.evaluations) {
            if (Store.num(ev, "_student") == r.user.id && !ev.get("_read").getAsBoolean()) evaluations++;
        }
        List<Store.User> invited = invited(r.user);
        int invites = invited.size() - r.user.invitesSeen;
        a.addProperty("coupon_unread_count", coupons);
        a.addProperty("evaluation_unread_count", evaluations);
        a.addProperty("invite_unread_count", invites);
        a.addProperty("invite_message", invites > 0
                ? "你邀请的好友" + invited.get(invited.size() - 1).name + "已注册，奖学金已到账" : "");
        List<JsonObject> shown = shownNotifications();
        if (!shown.isEmpty()) a.add("last_notification", notificationJson(shown.get(0), r.user));
        return a;
    }

    private JsonObject countries(Req r) {
        JsonObject a = ok();
        List<JsonObject> countries = new ArrayList<>();
        for (JsonElement e : store.seed.getAsJsonArray("countries")) countries.add(e.getAsJsonObject());
        page(r, a, "countries", countries);
        return a;
    }

    // ---- sign-up, sign-in, profile ----

    private JsonObject requestSmsCode(Req r) {
        String phone = r.get("phone");
        String usage = r.get("usage");
        if (empty(phone)) return fail(400, "请输入手机号");
        if (!"signup".equals(usage) && !"reset".equals(usage)) return fail(400, "验证码用途不正确");
        if ("signup".equals(usage) && store.byPhone(phone) != null) return fail(400, "该手机号已注册");
        String code = Store.randomDigits(6);
        store.smsCodes.put(usage + " " + phone, code);
        store.lastSms.put(phone, code);
        System.out.println("[SMS to " + phone + "] 您的Talkie验证码是 " + code + " (" + usage + ")");
        return ok();
    }

    private JsonObject users(Req r, String[] p, boolean post) {
        if (p.length < 2) return null;
        switch (p[1]) {
            case "signup": return signUp(r);
            case "signin": return signIn(r);
            case "me": return post ? updateMe(r) : me(r);
            case "phone": return changePhone(r);
            case "avatar": return p.length > 2 && p[2].equals("upload") ? avatarUpload(r) : null;
            case "teachers": return p.length > 2 ? teacher(p[2]) : null;
        }
        if (p.length < 3) return null;
        Store.User u = store.users.get(id(p[1]));
        if (u == null) return fail(404, "用户不存在");
        switch (p[2]) {
            case "reviews": return reviews(r, u);
            case "lessons": return userLessons(r, u);
            case "evaluations": return evaluations(r, u);
        }
        return null;
    }

    private JsonObject signUp(Req r) {
        String phone = r.get("phone");
        String password = r.get("password");
        String invitation = r.get("invitation");
        if (empty(phone)) return fail(400, "请输入手机号");
        if (store.byPhone(phone) != null) return fail(400, "该手机号已注册");
        String sent = store.smsCodes.get("signup " + phone);
        if (sent == null || !sent.equals(r.get("code"))) return fail(400, "验证码错误");
        if (password == null || password.length() < 6) return fail(400, "密码至少6位");
        Store.User inviter = null;
        if (!empty(invitation)) {
            inviter = store.byInvitationCode(invitation.trim());
            if (inviter == null) return fail(400, "邀请码无效");
        }
        store.smsCodes.remove("signup " + phone);
        Store.User u = store.addUser(phone, password);
        store.addCoupon(u, store.seed.getAsJsonObject("signup_coupon"));
        if (inviter != null) {
            double bonus = Store.num(store.seed.getAsJsonObject("invite"), "bonus");
            u.invitedBy = inviter.id;
            inviter.balance += bonus;
            store.addTransaction(inviter, "邀请好友奖学金", bonus);
        }
        return signedIn(u);
    }

    private JsonObject signIn(Req r) {
        Store.User u = store.byPhone(r.get("phone"));
        if (u == null || !u.password.equals(r.get("password"))) return fail(400, "手机号或密码错误");
        return signedIn(u);
    }

    private JsonObject signedIn(Store.User u) {
        JsonObject a = ok();
        JsonObject user = store.userJson(u, true);
        user.addProperty("token", store.newToken(u));
        a.add("user", user);
        return a;
    }

    private JsonObject me(Req r) {
        if (r.user == null) return signInFirst();
        JsonObject a = ok();
        a.add("user", store.userJson(r.user, true));
        return a;
    }

    /** Takes the whole user the app sends; an avatar given as an uploaded key becomes its URL. */
    private JsonObject updateMe(Req r) {
        Store.User u = r.user;
        if (u == null) return signInFirst();
        if (!empty(r.get("name"))) u.name = r.get("name");
        if (r.get("gender") != null) u.gender = (int) Double.parseDouble(r.get("gender"));
        if (r.get("home_country") != null) u.homeCountry = r.get("home_country");
        if (r.get("current_country") != null) u.currentCountry = r.get("current_country");
        if (r.get("detail") != null) u.detail = r.get("detail");
        String avatar = r.get("avatar");
        if (!empty(avatar) && !avatar.equals(u.avatar)) {
            if (!avatar.startsWith("http")) {
                if (uploads.file(avatar) == null) return fail(400, "头像文件不存在");
                avatar = "http://" + r.host + "/files/" + avatar;
            }
            u.avatar = avatar;
        }
        return me(r);
    }

    private JsonObject changePhone(Req r) {
        if (r.user == null) return signInFirst();
        String phone = r.get("phone");
        String sent = store.smsCodes.get("reset " + phone);
        if (sent == null || !sent.equals(r.get("code"))) return fail(400, "验证码错误");
        Store.User other = store.byPhone(phone);
        if (other != null && other != r.user) return fail(400, "该手机号已被使用");
        store.smsCodes.remove("reset " + phone);
        r.user.phone = phone;
        return ok();
    }

    private JsonObject avatarUpload(Req r) {
        if (r.user == null) return signInFirst();
        String key = "avatar/" + r.user.id + "/" + store.now() + ".jpg";
        JsonObject a = ok();
        a.addProperty("key", key);
        a.addProperty("upload_token", uploads.token("talkie", key, 3600));
        return a;
    }

    private JsonObject teacher(String id) {
        Store.User u = store.users.get(id(id));
        if (u == null || u.type != 2) return fail(404, "老师不存在");
        JsonObject a = ok();
        a.add("teacher", store.userJson(u, false));
        return a;
    }

    private JsonObject reviews(Req r, Store.User teacher) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject rv : newestFirst(store.reviews)) {
            if (Store.num(rv, "_teacher") != teacher.id) continue;
            JsonObject o = Store.pub(rv);
            if (rv.has("_student")) {
                Store.User student = store.users.get((long) Store.num(rv, "_student"));
                o.addProperty("student_name", student.name);
                o.addProperty("student_avatar", student.avatar);
            }
            list.add(o);
        }
        JsonObject a = ok();
        page(r, a, "reviews", list);
        return a;
    }

    /** The user's lessons (booked, on mic or taught); shift=history keeps the finished ones. */
    private JsonObject userLessons(Req r, Store.User u) {
        if (r.user == null) return signInFirst();
        boolean history = "history".equals(r.query.get("shift"));
        List<JsonObject> list = new ArrayList<>();
        for (Store.Lesson l : newestFirst(store.lessonsByStart())) {
            if ((store.booked(l, u) || l.teacher == u) && (!history || store.status(l) == 3)) {
                list.add(store.lessonJson(l, r.user, r.host));
            }
        }
        JsonObject a = ok();
        page(r, a, "lessons", list);
        return a;
    }

    /** Evaluations the user got (shift=student) or gave (shift=teacher); reading one's own marks them read. */
    private JsonObject evaluations(Req r, Store.User u) {
        if (r.user == null) return signInFirst();
        String key = "teacher".equals(r.query.get("shift")) ? "_teacher" : "_student";
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ev : newestFirst(store.evaluations)) {
            if (Store.num(ev, key) != u.id) continue;
            JsonObject o = Store.pub(ev);
            o.add("teacher", store.userJson(store.users.get((long) Store.num(ev, "_teacher")), false));
            o.addProperty("student_name", store.users.get((long) Store.num(ev, "_student")).name);
            list.add(o);
            if (r.user == u && key.equals("_student")) ev.addProperty("_read", true);
        }
        JsonObject a = ok();
        page(r, a, "evaluations", list);
        return a;
    }

    // ---- lessons ----

    private JsonObject lessons(Req r, String[] p) {
        if (p.length < 2) return null;
        Store.Lesson l = store.lessons.get(id(p[1]));
        if (l == null) return fail(404, "课程不存在");
        if (p.length == 2) return lessonDetail(r, l);
        switch (p[2]) {
            case "students": return students(r, l);
            case "apply": return apply(r, l);
            case "cancel": return cancel(r, l);
            case "verify": return verify(r, l);
            case "review": return review(r, l);
            case "join":
            case "leave":
            case "dismiss": return room(r, l, p[2]);
            case "vip": return vips(l);
        }
        return null;
    }

    private JsonObject lessonDetail(Req r, Store.Lesson l) {
        JsonObject a = ok();
        a.add("lesson", store.lessonJson(l, r.user, r.host));
        if (r.user != null) {
            JsonObject texts = store.seed.getAsJsonObject("invite");
            JsonObject invite = new JsonObject();
            invite.addProperty("invite_title", Store.str(texts, "title"));
            invite.addProperty("name_card_copy", Store.str(texts, "copy"));
            invite.addProperty("name_card_display", Store.invitationCode(r.user));
            a.add("invite", invite);
        }
        return a;
    }

    /** The students holding an on-mic place. */
    private JsonObject students(Req r, Store.Lesson l) {
        List<JsonObject> list = new ArrayList<>();
        for (long id : l.vips) list.add(store.userJson(store.users.get(id), false));
        JsonObject a = ok();
        page(r, a, "students", list);
        return a;
    }

    /** type=2 books the lesson; type=1 takes an on-mic place, paid by an order, or by coupon and balance. */
    private JsonObject apply(Req r, Store.Lesson l) {
        Store.User u = r.user;
        if (u == null) return signInFirst();
        if (store.status(l) == 3) return fail(400, "课程已结束");
        if (l.teacher == u) return fail(400, "老师无需预约自己的课程");
        if (!"1".equals(r.query.get("type"))) {
            if (l.booked.contains(u.id)) return fail(400, "已预约该课程");
            l.booked.add(u.id);
            return ok();
        }
        if (l.vips.contains(u.id)) return fail(400, "已上麦");
        if (l.vips.size() >= l.vipLimit) return fail(400, "上麦名额已满");
        if (!l.paid.containsKey(u.id)) {
            JsonObject coupon = store.bestCoupon(u, l.vipPrice);
            double cash = l.vipPrice - (coupon == null ? 0 : Store.num(coupon, "value"));
            if (u.balance < cash) return fail(418, "请先支付上麦费用");
            if (coupon != null) coupon.addProperty("_used", true);
            u.balance -= cash;
            l.paid.put(u.id, cash);
            store.addTransaction(u, "上麦费用：" + Store.str(l.topic, "title"), -cash);
        }
        l.vips.add(u.id);
        l.booked.add(u.id);
        return ok();
    }

    /** type=2 cancels the booking; type=1 gives the on-mic place back for half of what was paid. */
    private JsonObject cancel(Req r, Store.Lesson l) {
        Store.User u = r.user;
        if (u == null) return signInFirst();
        if (store.status(l) == 3) return fail(400, "课程已结束");
        if (!"1".equals(r.query.get("type"))) {
            if (!l.booked.contains(u.id)) return fail(400, "尚未预约该课程");
            if (l.vips.contains(u.id)) return fail(400, "已上麦，请先取消上麦");
            l.booked.remove(u.id);
            return ok();
        }
        if (!l.vips.contains(u.id)) return fail(400, "尚未上麦");
        l.vips.remove(u.id);
        Double paid = l.paid.remove(u.id);
        double refund = paid == null ? 0 : Math.floor(paid * 50) / 100;
        if (refund > 0) {
            u.balance += refund;
            store.addTransaction(u, "取消上麦退款：" + Store.str(l.topic, "title"), refund);
        }
        return ok();
    }

    /** Who enters the live room as what: check is md5(type + lesson id + token), as the app checks it. */
    private JsonObject verify(Req r, Store.Lesson l) {
        Store.User u = r.user;
        if (u == null) return signInFirst();
        int status = store.status(l);
        if (status == 3) return fail(400, "课程已结束");
        boolean teacher = l.teacher == u;
        if (!teacher && status == 1 && store.now() < l.start - 30 * Store.MINUTE) return fail(400, "课程尚未开始");
        String type = teacher ? "teacher" : l.vips.contains(u.id) ? "vip" : "normal";
        JsonObject verification = new JsonObject();
        verification.addProperty("type", type);
        verification.addProperty("check", Store.md5(type + l.id + r.token));
        JsonObject a = ok();
        a.addProperty("is_teacher_online", l.teacherOnline);
        a.add("verification", verification);
        a.addProperty("room_url", "/lessons/" + l.id + "/room/" + (100000 + l.id));
        return a;
    }

    private JsonObject review(Req r, Store.Lesson l) {
        Store.User u = r.user;
        if (u == null) return signInFirst();
        if (store.status(l) != 3) return fail(400, "课程结束后才能评价");
        if (!store.booked(l, u)) return fail(400, "只有上过这节课的学员可以评价");
        if (l.reviewed.contains(u.id)) return fail(400, "已经评价过了");
        String detail = r.get("detail") != null ? r.get("detail") : r.get("content");
        if (empty(detail)) return fail(400, "请填写评价内容");
        JsonObject rv = store.record("detail", detail);
        rv.addProperty("lesson_id", l.id);
        rv.addProperty("create_time", String.valueOf(store.now()));
        if (r.get("score") != null) rv.addProperty("score", r.get("score"));
        rv.addProperty("_teacher", l.teacher.id);
        rv.addProperty("_student", u.id);
        store.reviews.add(rv);
        l.reviewed.add(u.id);
        return ok();
    }

    /** join/leave the live room; dismiss (the teacher only) ends the lesson. */
    private JsonObject room(Req r, Store.Lesson l, String action) {
        Store.User u = r.user;
        if (u == null) return signInFirst();
        boolean teacher = l.teacher == u;
        if (action.equals("join")) {
            if (store.status(l) == 3) return fail(400, "课程已结束");
            l.present.add(u.id);
            if (teacher) l.teacherOnline = true;
        } else if (action.equals("leave")) {
            l.present.remove(u.id);
            if (teacher) l.teacherOnline = false;
        } else {
            if (!teacher) return fail(400, "只有老师可以结束课程");
            l.dismissed = true;
            l.teacherOnline = false;
            l.present.clear();
        }
        return ok();
    }

    /** The on-mic students; is_allow_watch tells whether each is in the room now. */
    private JsonObject vips(Store.Lesson l) {
        JsonArray list = new JsonArray();
        for (long id : l.vips) {
            JsonObject o = store.userJson(store.users.get(id), false);
            o.addProperty("is_allow_watch", l.present.contains(id));
            list.add(o);
        }
        JsonObject a = ok();
        a.add("vips", list);
        return a;
    }

    // ---- notes and notifications ----

    private JsonObject notes(Req r) {
        if (r.user == null) return signInFirst();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : newestFirst(store.notes)) {
            if (Store.num(n, "_owner") == r.user.id) list.add(Store.pub(n));
        }
        JsonObject a = ok();
        page(r, a, "notes", list);
        return a;
    }

    private JsonObject addNote(Req r) {
        if (r.user == null) return signInFirst();
        if (empty(r.get("text_en"))) return fail(400, "笔记内容不能为空");
        store.addNote(r.user, r.get("text_en"), r.get("text_zh"));
        return ok();
    }

    private JsonObject noteFromHint(Req r) {
        if (r.user == null) return signInFirst();
        JsonObject hint = store.hints.get((long) Double.parseDouble(r.get("id") == null ? "-1" : r.get("id")));
        if (hint == null) return fail(404, "提示不存在");
        for (JsonObject n : store.notes) {
            if (Store.num(n, "_owner") == r.user.id && Store.num(n, "_hint") == Store.num(hint, "id")) {
                return fail(400, "这条提示已在笔记中");
            }
        }
        store.noteFromHint(r.user, hint);
        return ok();
    }

    /** Notifications already sent, newest first. */
    private List<JsonObject> shownNotifications() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : store.notifications) {
            if (Long.parseLong(Store.str(n, "create_time")) <= store.now()) list.add(n);
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(Long.parseLong(Store.str(b, "create_time")), Long.parseLong(Store.str(a, "create_time")));
            }
        });
        return list;
    }

    /** status 10 once the user has opened the notification list after it came, else 11. */
    private JsonObject notificationJson(JsonObject n, Store.User u) {
        JsonObject o = Store.pub(n);
        boolean read = u != null && Long.parseLong(Store.str(n, "create_time")) <= u.notificationsSeen;
        o.addProperty("status", read ? 10 : 11);
        return o;
    }

    private JsonObject notifications(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : shownNotifications()) list.add(notificationJson(n, r.user));
        JsonObject a = ok();
        page(r, a, "notifications", list);
        if (r.user != null) r.user.notificationsSeen = store.now();
        return a;
    }

    // ---- wallet, payments, coupons, invitations ----

    private JsonObject wallet(Req r) {
        if (r.user == null) return signInFirst();
        int usable = 0;
        for (JsonObject c : store.coupons) {
            if (Store.num(c, "_owner") == r.user.id && store.usable(c)) usable++;
        }
        JsonObject a = ok();
        a.addProperty("balance", r.user.balance);
        a.addProperty("coupon_count", usable);
        return a;
    }

    private JsonObject promotions(Req r) {
        if (r.user == null) return signInFirst();
        JsonObject texts = store.seed.getAsJsonObject("wallet");
        JsonObject a = ok();
        a.addProperty("balance", r.user.balance);
        a.addProperty("currency", Store.str(texts, "currency"));
        a.addProperty("slogan", Store.str(texts, "slogan"));
        a.addProperty("description", Store.str(texts, "description"));
        a.add("promotions", store.seed.getAsJsonArray("promotions"));
        return a;
    }

    /** A recharge order for the promotion the app sends back (found by title, else id or price). */
    private JsonObject alipay(Req r) {
        if (r.user == null) return signInFirst();
        JsonObject chosen = null;
        for (JsonElement e : store.seed.getAsJsonArray("promotions")) {
            JsonObject p = e.getAsJsonObject();
            if (chosen == null && (Store.str(p, "title").equals(r.get("title")) || Store.str(p, "id").equals(r.get("id"))
                    || (r.get("title") == null && Store.str(p, "price").equals(r.get("price"))))) {
                chosen = p;
            }
        }
        if (chosen == null) return fail(400, "充值项目不存在");
        JsonObject order = store.addOrder(r.user, "recharge", Store.num(chosen, "amount"), Store.str(chosen, "title"));
        order.addProperty("_bonus", Store.num(chosen, "bonus"));
        JsonObject a = ok();
        a.addProperty("order_str", Store.str(order, "order_str"));
        return a;
    }

    private JsonObject transactions(Req r) {
        if (r.user == null) return signInFirst();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : newestFirst(store.transactions)) {
            if (Store.num(t, "_owner") == r.user.id) list.add(Store.pub(t));
        }
        JsonObject a = ok();
        page(r, a, "transaction_records", list);
        return a;
    }

    /** An order for the part of an on-mic place's price that coupon and balance leave open. */
    private JsonObject payment(Req r) {
        Store.User u = r.user;
        if (u == null) return signInFirst();
        Store.Lesson l = store.lessons.get(id(r.query.get("lesson_id")));
        if (l == null) return fail(404, "课程不存在");
        if (store.status(l) == 3) return fail(400, "课程已结束");
        if (l.vips.contains(u.id) || l.paid.containsKey(u.id)) return fail(400, "已支付上麦费用");
        JsonObject coupon = store.bestCoupon(u, l.vipPrice);
        int balance = (int) Math.floor(u.balance);
        int gap = Math.max(0, l.vipPrice - (coupon == null ? 0 : (int) Store.num(coupon, "value")) - balance);
        JsonObject order = store.addOrder(u, "vip", gap, "上麦费用：" + Store.str(l.topic, "title"));
        order.addProperty("_lesson", l.id);
        if (coupon != null) order.addProperty("_coupon", coupon.get("id").getAsLong());
        boolean unpaidPlan = false;
        for (JsonObject plan : store.plans) {
            if (Store.num(plan, "_owner") == u.id && !store.paid(store.orders.get(Store.str(plan, "_order")))) {
                unpaidPlan = true;
            }
        }
        JsonObject a = ok();
        a.addProperty("unpaid_plan", unpaidPlan);
        a.addProperty("order_str", Store.str(order, "order_str"));
        a.addProperty("balance", balance);
        if (coupon != null) a.add("coupon", Store.pub(coupon));
        a.addProperty("gap", gap);
        return a;
    }

    private JsonObject coupons(Req r) {
        if (r.user == null) return signInFirst();
        JsonArray list = new JsonArray();
        for (JsonObject c : newestFirst(store.coupons)) {
            if (Store.num(c, "_owner") != r.user.id) continue;
            JsonObject o = Store.pub(c);
            o.addProperty("status", c.get("_used").getAsBoolean() ? "已使用" : store.usable(c) ? "可使用" : "已过期");
            list.add(o);
            c.addProperty("_seen", true);
        }
        JsonObject a = ok();
        a.add("coupons", list);
        return a;
    }

    private List<Store.User> invited(Store.User u) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User other : store.users.values()) {
            if (other.invitedBy == u.id) list.add(other);
        }
        return list;
    }

    private JsonObject myInvite(Req r) {
        if (r.user == null) return signInFirst();
        JsonObject texts = store.seed.getAsJsonObject("invite");
        List<Store.User> invited = invited(r.user);
        JsonArray users = new JsonArray();
        for (Store.User u : invited) users.add(store.userJson(u, false));
        JsonObject a = ok();
        a.addProperty("total_bonus", invited.size() * Store.num(texts, "bonus"));
        a.addProperty("invite_title", Store.str(texts, "title"));
        a.addProperty("invite_button", Store.str(texts, "button"));
        a.addProperty("invite_detail", Store.str(texts, "detail"));
        a.addProperty("invite_slogan", Store.str(texts, "slogan"));
        a.addProperty("invite_progress", "已邀请" + invited.size() + "位好友");
        a.addProperty("invite_slogan_second", Store.str(texts, "slogan_second"));
        a.addProperty("name_card_copy", Store.str(texts, "copy"));
        a.addProperty("name_card_display", Store.invitationCode(r.user));
        a.add("invited_users", users);
        r.user.invitesSeen = invited.size();
        return a;
    }

    // ---- study plans ----

    /** A plan of the seed's kind for going from the current level to the target, or null. */
    private JsonObject planFor(String kindId, String current, String target) {
        int from = -1;
        JsonArray levels = store.seed.getAsJsonArray("levels");
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).getAsString().equals(current)) from = i;
        }
        JsonObject targets = store.seed.getAsJsonObject("targets");
        if (from < 0 || target == null || !targets.has(target)) return null;
        int weeks = 4 * Math.max(1, targets.get(target).getAsInt() - from);
        for (JsonElement e : store.seed.getAsJsonArray("study_plans")) {
            JsonObject kind = e.getAsJsonObject();
            if (!Store.str(kind, "id").equals(kindId)) continue;
            int lessons = (int) Store.num(kind, "per_week") * weeks;
            int price = lessons * (int) Store.num(kind, "unit_price");
            JsonObject plan = new JsonObject();
            plan.addProperty("name", Store.str(kind, "name"));
            plan.addProperty("lessons", lessons);
            plan.addProperty("price", price);
            plan.addProperty("subtitle", "每周" + (int) Store.num(kind, "per_week") + "节，共" + lessons + "节（"
                    + weeks + "周），¥" + price);
            return plan;
        }
        return null;
    }

    private static String planUrl(String host, String kindId, String current, String target) {
        return "http://" + host + "/study_plans/page?plan=" + kindId + "&current=" + current + "&target=" + target;
    }

    /** The plans for current and target; each title is the URL of the plan's page, as the app shows it. */
    private JsonObject recommendPlans(Req r) {
        String current = r.query.get("current");
        String target = r.query.get("target");
        JsonArray plans = new JsonArray();
        for (JsonElement e : store.seed.getAsJsonArray("study_plans")) {
            String kindId = Store.str(e.getAsJsonObject(), "id");
            JsonObject plan = planFor(kindId, current, target);
            if (plan == null) return fail(400, "请选择学习目标和当前水平");
            JsonObject item = new JsonObject();
            item.addProperty("title", planUrl(r.host, kindId, current, target));
            item.addProperty("subtitle", Store.str(plan, "name") + "：" + Store.str(plan, "subtitle"));
            item.addProperty("selected", false);
            plans.add(item);
        }
        JsonObject a = ok();
        a.add("plans", plans);
        return a;
    }

    /** Creates the chosen plan (the app sends back the item, its title the plan's URL) and its order. */
    private JsonObject createPlan(Req r) {
        if (r.user == null) return signInFirst();
        String url = r.get("title");
        Map<String, String> q = new HashMap<>();
        if (url != null && url.contains("?")) form(url.substring(url.indexOf('?') + 1), q);
        JsonObject chosen = planFor(q.get("plan"), q.get("current"), q.get("target"));
        if (chosen == null) return fail(400, "学习计划不存在");
        JsonObject plan = store.record("title", Store.str(chosen, "name"));
        plan.addProperty("subtitle", Store.str(chosen, "subtitle"));
        plan.addProperty("lessons", (int) Store.num(chosen, "lessons"));
        plan.addProperty("price", (int) Store.num(chosen, "price"));
        plan.addProperty("current", q.get("current"));
        plan.addProperty("target", q.get("target"));
        plan.addProperty("create_time", String.valueOf(store.now()));
        plan.addProperty("_owner", r.user.id);
        plan.addProperty("_kind", q.get("plan"));
        JsonObject order = store.addOrder(r.user, "plan", Store.num(chosen, "price"), "学习计划：" + Store.str(chosen, "name"));
        plan.addProperty("_order", Store.str(order, "out_trade_no"));
        store.plans.add(plan);
        JsonObject a = ok();
        a.addProperty("id", plan.get("id").getAsLong());
        a.addProperty("order_str", Store.str(order, "order_str"));
        return a;
    }

    /** The user's latest plan, with its page and, while unpaid, its order; no plan gives no fields. */
    private JsonObject myPlan(Req r) {
        if (r.user == null) return signInFirst();
        JsonObject a = ok();
        for (JsonObject plan : newestFirst(store.plans)) {
            if (Store.num(plan, "_owner") != r.user.id) continue;
            JsonObject order = store.orders.get(Store.str(plan, "_order"));
            JsonObject o = Store.pub(plan);
            o.addProperty("status", store.paid(order) ? "已支付" : "待支付");
            a.add("study_plan", o);
            a.addProperty("href", planUrl(r.host, Store.str(plan, "_kind"), Store.str(plan, "current"),
                    Store.str(plan, "target")));
            a.addProperty("order_str", store.paid(order) ? "" : Store.str(order, "order_str"));
            a.addProperty("title", Store.str(plan, "title") + "：" + Store.str(plan, "subtitle"));
            break;
        }
        return a;
    }
}
