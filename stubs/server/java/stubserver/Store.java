/*
 * Stand-in for the app's own server, which can't be had: the state it keeps in memory, started
 * from the seed file /seed.json, and the pieces of answers computed from it (users, lessons with
 * their operations, orders). TalkieServer maps each request onto it.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Loads /seed.json once, in the constructor, into users, topics with their hints, lessons,
 * evaluations, reviews, notes, transactions, coupons and notifications. Seed times are given in
 * minutes and become epoch milliseconds counted from t0, the construction time rounded down to a
 * whole minute. Records are kept as JsonObjects; their "_" keys hold server-side links and flags,
 * and pub strips those keys before anything is sent. Lesson status and the operations offered are
 * worked out again from the clock on every call, so they change as time passes. Orders stay unpaid
 * until settle runs; it then credits the balance, uses up the coupon and writes a transaction.
 * Store does no locking itself; TalkieServer synchronizes on the instance around every access.
 */
class Store {
    static final long MINUTE = 60000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    static class User {
        long id;
        int type;                 // 1 student, 2 teacher
        String phone, password, name, avatar, homeCountry, currentCountry, detail;
        String video;             // a teacher's introduction video
        int gender;
        double balance;
        long invitedBy;
        int invitesSeen;
        long notificationsSeen;
    }

    static class Lesson {
        long id;
        JsonObject topic;
        User teacher;
        String typeDisplay;
        int level, duration, vipPrice, vipLimit;
        long start;
        boolean dismissed, teacherOnline;
        final Set<Long> booked = new LinkedHashSet<>();
        final Set<Long> vips = new LinkedHashSet<>();      // students holding an on-mic place
        final Set<Long> present = new LinkedHashSet<>();   // users in the live room now
        final Set<Long> reviewed = new HashSet<>();
        final Map<Long, Double> paid = new HashMap<>();    // paid on-mic places: user -> money paid
    }

    final long t0 = System.currentTimeMillis() / MINUTE * MINUTE;
    final JsonObject seed;
    final String secret = randomHex(16);
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, JsonObject> topics = new HashMap<>();
    final Map<Long, JsonObject> hints = new HashMap<>();
    final Map<Long, Lesson> lessons = new LinkedHashMap<>();
    // Plain records; keys starting with "_" are the server's own and never sent.
    final List<JsonObject> notes = new ArrayList<>(), coupons = new ArrayList<>(),
            transactions = new ArrayList<>(), evaluations = new ArrayList<>(),
            reviews = new ArrayList<>(), plans = new ArrayList<>(), notifications = new ArrayList<>();
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();   // usage + " " + phone -> code
    final Map<String, String> lastSms = new HashMap<>();    // phone -> last code sent
    final JsonObject version;
    private long nextId = 1000;

    Store() {
        seed = JsonParser.parseReader(new InputStreamReader(
                Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        version = seed.getAsJsonObject("version").deepCopy();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsLong();
            u.type = (int) num(o, "type");
            u.phone = str(o, "phone");
            u.password = str(o, "password");
            u.name = str(o, "name");
            u.gender = (int) num(o, "gender");
            u.homeCountry = str(o, "home_country");
            u.currentCountry = str(o, "current_country");
            u.detail = str(o, "detail");
            u.video = str(o, "video_introduction");
            u.balance = num(o, "balance");
            users.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("topics")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject topic = new JsonObject();
            topic.addProperty("id", o.get("id").getAsLong());
            topic.addProperty("title", str(o, "title"));
            topic.addProperty("_detail", str(o, "detail"));
            topic.add("topic_hints", o.getAsJsonArray("hints"));
            for (JsonElement h : o.getAsJsonArray("hints")) {
                hints.put(h.getAsJsonObject().get("id").getAsLong(), h.getAsJsonObject());
            }
            topics.put(o.get("id").getAsLong(), topic);
        }
        JsonObject defaults = seed.getAsJsonObject("lesson_defaults");
        for (JsonElement e : seed.getAsJsonArray("lessons")) {
            JsonObject o = e.getAsJsonObject();
            Lesson l = new Lesson();
            l.id = o.get("id").getAsLong();
            l.topic = topics.get((long) num(o, "topic"));
            l.teacher = users.get((long) num(o, "teacher"));
            l.typeDisplay = str(defaults, "type_display");
            l.level = (int) num(o, "level");
            l.duration = (int) num(o, "duration");
            l.vipPrice = (int) num(defaults, "vip_price");
            l.vipLimit = (int) num(defaults, "vip_limit");
            l.start = t0 + (long) num(o, "start") * MINUTE;
            for (long id : ids(o, "booked")) l.booked.add(id);
            for (long id : ids(o, "vips")) {
                l.vips.add(id);
                l.paid.put(id, (double) l.vipPrice);
            }
            lessons.put(l.id, l);
        }
        for (JsonElement e : seed.getAsJsonArray("evaluations")) {
            addEvaluation(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("reviews")) {
            JsonObject o = e.getAsJsonObject();
            Lesson l = lessons.get((long) num(o, "lesson"));
            JsonObject r = record("detail", str(o, "detail"));
            r.addProperty("lesson_id", l.id);
            r.addProperty("create_time", String.valueOf(l.start + l.duration * MINUTE));
            r.addProperty("_teacher", l.teacher.id);
            if (o.has("student")) {
                r.addProperty("_student", (long) num(o, "student"));
                l.reviewed.add((long) num(o, "student"));
            } else {
                r.addProperty("student_name", str(o, "student_name"));
            }
            reviews.add(r);
        }
        for (JsonElement e : seed.getAsJsonArray("notes")) {
            JsonObject o = e.getAsJsonObject();
            User owner = users.get((long) num(o, "owner"));
            if (o.has("hint")) {
                noteFromHint(owner, hints.get((long) num(o, "hint")));
            } else {
                addNote(owner, str(o, "text_en"), str(o, "text_zh"));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("transactions")) {
            JsonObject o = e.getAsJsonObject();
            addTransaction(users.get((long) num(o, "owner")), str(o, "detail"), num(o, "amount"))
                    .addProperty("createTime", String.valueOf(t0 + (long) num(o, "time") * MINUTE));
        }
        for (JsonElement e : seed.getAsJsonArray("coupons")) {
            JsonObject o = e.getAsJsonObject();
            addCoupon(users.get((long) num(o, "owner")), o);
        }
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject n = new JsonObject();
            n.addProperty("id", o.get("id").getAsLong());
            n.addProperty("title", str(o, "title"));
            n.addProperty("detail", str(o, "detail"));
            long created = t0 + (long) num(o, "time") * MINUTE;
            n.addProperty("create_time", String.valueOf(created));
            n.addProperty("expire_time", created + (long) num(o, "valid") * MINUTE);
            notifications.add(n);
        }
    }

    // ---- users and tokens ----

    User byToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    User byPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone != null && u.phone.equals(phone)) return u;
        }
        return null;
    }

    User byInvitationCode(String code) {
        for (User u : users.values()) {
            if (invitationCode(u).equalsIgnoreCase(code)) return u;
        }
        return null;
    }

    String newToken(User u) {
        String token = randomHex(20);
        tokens.put(token, u.id);
        return token;
    }

    User addUser(String phone, String password) {
        User u = new User();
        u.id = nextId++;
        u.type = 1;
        u.phone = phone;
        u.password = password;
        u.name = "学员" + phone.substring(Math.max(0, phone.length() - 4));
        users.put(u.id, u);
        return u;
    }

    static String invitationCode(User u) {
        return String.format("TK%04d", u.id);
    }

    /** Mean of the user's evaluation scores for one skill, "0.0" before any evaluation. */
    String score(User u, String skill) {
        double sum = 0;
        int count = 0;
        for (JsonObject ev : evaluations) {
            if (num(ev, "_student") == u.id) {
                sum += Double.parseDouble(str(ev, skill));
                count++;
            }
        }
        return String.format(Locale.ROOT, "%.1f", count == 0 ? 0 : sum / count);
    }

    JsonObject userJson(User u, boolean me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("type", u.type);
        o.addProperty("name", u.name);
        o.addProperty("gender", u.gender);
        o.addProperty("avatar", u.avatar);
        o.addProperty("home_country", u.homeCountry);
        o.addProperty("current_country", u.currentCountry);
        o.addProperty("detail", u.detail);
        o.addProperty("video_introduction", u.video);
        o.addProperty("im_user_id", "talkie_" + u.id);
        if (u.type == 1) {
            o.addProperty("fluency", score(u, "fluency"));
            o.addProperty("pronunciation", score(u, "pronunciation"));
            o.addProperty("listening", score(u, "listening"));
        }
        if (me) {
            o.addProperty("phone", u.phone);
            o.addProperty("invitation_code", invitationCode(u));
            o.addProperty("balance", u.balance);
            o.addProperty("tc_user_sign", md5("talkie_" + u.id + secret));
        }
        return o;
    }

    // ---- lessons ----

    long now() {
        return System.currentTimeMillis();
    }

    /** 1 not started, 2 in class, 3 finished. */
    int status(Lesson l) {
        if (l.dismissed || now() >= l.start + l.duration * MINUTE) return 3;
        return now() < l.start ? 1 : 2;
    }

    boolean booked(Lesson l, User u) {
        return u != null && (l.booked.contains(u.id) || l.vips.contains(u.id));
    }

    List<Lesson> lessonsByStart() {
        List<Lesson> list = new ArrayList<>(lessons.values());
        Collections.sort(list, new Comparator<Lesson>() {
            @Override
            public int compare(Lesson a, Lesson b) {
                return Long.compare(a.start, b.start);
            }
        });
        return list;
    }

    JsonObject topicJson(JsonObject topic, String host) {
        JsonObject t = pub(topic);
        t.addProperty("detail_zh", "http://" + host + "/topics/" + topic.get("id").getAsLong() + "/detail");
        return t;
    }

    JsonObject lessonJson(Lesson l, User u, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.add("topic", topicJson(l.topic, host));
        JsonArray teachers = new JsonArray();
        teachers.add(userJson(l.teacher, false));
        o.add("teachers", teachers);
        o.addProperty("start_time", String.valueOf(l.start));
        o.addProperty("duration", l.duration);
        o.addProperty("type_display", l.typeDisplay);
        o.addProperty("level", l.level);
        int status = status(l);
        o.addProperty("status", status);
        o.addProperty("status_display", status == 1 ? "未开始" : status == 2 ? "上课中" : "已结束");
        o.addProperty("rel_status", booked(l, u) ? 1 : 0);
        o.addProperty("av_room_id", 100000 + l.id);
        int audience = l.present.size() - (l.present.contains(l.teacher.id) ? 1 : 0);
        o.addProperty("audience_count_now", audience);
        o.addProperty("student_count", l.booked.size());
        o.addProperty("vip_count", l.vips.size());
        o.addProperty("vip_limit", l.vipLimit);
        o.addProperty("vip_price", l.vipPrice);
        o.add("operations", operations(l, u));
        return o;
    }

    /** What the asking user may do with the lesson now; the room opens 30 minutes before start. */
    JsonArray operations(Lesson l, User u) {
        JsonArray ops = new JsonArray();
        int status = status(l);
        String href = "/lessons/" + l.id;
        boolean roomOpen = status == 2 || (status == 1 && now() >= l.start - 30 * MINUTE);
        if (status == 3) {
            if (u != null && l.vips.contains(u.id) && !l.reviewed.contains(u.id)) {
                ops.add(op("评价外教", null, "review", href + "/review"));
            } else {
                ops.add(op("课程已结束", null, "finished", null));
            }
        } else if (u != null && l.teacher == u) {
            ops.add(roomOpen ? op("进入教室", "开始上课", "verify", href + "/verify")
                    : op("课前预习", null, "prepare", null));
        } else {
            if (roomOpen) {
                boolean vip = u != null && l.vips.contains(u.id);
                ops.add(op("进入教室", vip ? "上麦" : "旁听", "verify", href + "/verify"));
            } else if (booked(l, u)) {
                ops.add(op("取消预约", null, "cancel", null));
            } else {
                ops.add(op("预约", l.booked.size() + "人已预约", "apply", null));
            }
            ops.add(op("课前预习", null, "prepare", null));
        }
        return ops;
    }

    private static JsonObject op(String title, String subTitle, String type, String href) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("sub_title", subTitle);
        o.addProperty("type", type);
        o.addProperty("href", href);
        return o;
    }

    // ---- records ----

    JsonObject record(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId++);
        o.addProperty(key, value);
        return o;
    }

    /** The lesson's teacher's evaluation of a student, from a record in seed.json's form. */
    void addEvaluation(JsonObject o) {
        Lesson l = lessons.get((long) num(o, "lesson"));
        JsonObject ev = record("detail", str(o, "detail"));
        for (String k : new String[]{"fluency", "pronunciation", "listening"}) {
            ev.addProperty(k, String.format(Locale.ROOT, "%.1f", num(o, k)));
        }
        ev.addProperty("lesson_id", l.id);
        ev.addProperty("topic_title", str(l.topic, "title"));
        ev.addProperty("create_time", String.valueOf(l.start + l.duration * MINUTE));
        ev.addProperty("_teacher", l.teacher.id);
        ev.addProperty("_student", (long) num(o, "student"));
        ev.addProperty("_read", false);
        evaluations.add(ev);
    }

    JsonObject addNote(User owner, String en, String zh) {
        JsonObject n = record("text_en", en);
        n.addProperty("text_zh", zh);
        n.addProperty("create_time", String.valueOf(now()));
        n.addProperty("_owner", owner.id);
        notes.add(n);
        return n;
    }

    JsonObject noteFromHint(User owner, JsonObject hint) {
        JsonObject n = addNote(owner, str(hint, "title_en"), str(hint, "title_zh"));
        n.addProperty("audio_host", str(hint, "us_audio_host"));
        n.addProperty("_hint", hint.get("id").getAsLong());
        return n;
    }

    JsonObject addTransaction(User owner, String detail, double amount) {
        JsonObject t = record("detail", detail);
        t.addProperty("amount", amount);
        t.addProperty("createTime", String.valueOf(now()));
        t.addProperty("_owner", owner.id);
        transactions.add(t);
        return t;
    }

    JsonObject addCoupon(User owner, JsonObject kind) {
        JsonObject c = record("title", str(kind, "title"));
        c.addProperty("value", (int) num(kind, "value"));
        c.addProperty("expire_time", now() + (long) num(kind, "valid_days") * 24 * 60 * MINUTE);
        c.addProperty("_owner", owner.id);
        c.addProperty("_used", false);
        c.addProperty("_seen", false);
        coupons.add(c);
        return c;
    }

    boolean usable(JsonObject coupon) {
        return !coupon.get("_used").getAsBoolean() && num(coupon, "expire_time") > now();
    }

    /** The user's usable coupon of the highest value not above the price, or null. */
    JsonObject bestCoupon(User u, int price) {
        JsonObject best = null;
        for (JsonObject c : coupons) {
            if (num(c, "_owner") == u.id && usable(c) && num(c, "value") <= price
                    && (best == null || num(c, "value") > num(best, "value"))) {
                best = c;
            }
        }
        return best;
    }

    // ---- orders (paid only when payOrder is called: no Alipay notice ever arrives) ----

    JsonObject addOrder(User owner, String kind, double amount, String subject) {
        String tradeNo = "TK" + t0 / 1000 + nextId++;
        JsonObject o = new JsonObject();
        o.addProperty("out_trade_no", tradeNo);
        o.addProperty("subject", subject);
        o.addProperty("total_amount", String.format(Locale.ROOT, "%.2f", amount));
        o.addProperty("_kind", kind);
        o.addProperty("_owner", owner.id);
        o.addProperty("_paid", false);
        // The order string carries only the trade number, subject and amount, with no app id,
        // timestamp or signature, unlike the signed order strings that Alipay's app payment takes.
        o.addProperty("order_str", "out_trade_no=" + tradeNo + "&subject="
                + URLEncoder.encode(subject, StandardCharsets.UTF_8) + "&total_amount=" + str(o, "total_amount"));
        orders.put(tradeNo, o);
        return o;
    }

    /** Records an order as paid and applies what it buys. */
    boolean settle(String orderStrOrTradeNo) {
        String tradeNo = orderStrOrTradeNo.replaceAll("^.*out_trade_no=([^&]*).*$", "$1");
        JsonObject order = orders.get(tradeNo);
        if (order == null || order.get("_paid").getAsBoolean()) return false;
        order.addProperty("_paid", true);
        User u = users.get((long) num(order, "_owner"));
        double amount = Double.parseDouble(str(order, "total_amount"));
        switch (str(order, "_kind")) {
            case "recharge":
                u.balance += amount + num(order, "_bonus");
                addTransaction(u, str(order, "subject"), amount + num(order, "_bonus"));
                break;
            case "vip":
                Lesson l = lessons.get((long) num(order, "_lesson"));
                double couponValue = 0;
                for (JsonObject c : coupons) {
                    if (order.has("_coupon") && num(c, "id") == num(order, "_coupon") && usable(c)) {
                        c.addProperty("_used", true);
                        couponValue = num(c, "value");
                    }
                }
                double cash = l.vipPrice - couponValue;
                u.balance = Math.max(0, u.balance - (cash - amount));
                l.paid.put(u.id, cash);
                addTransaction(u, str(order, "subject"), -cash);
                break;
            case "plan":
                addTransaction(u, str(order, "subject"), -amount);
                break;
        }
        return true;
    }

    boolean paid(JsonObject order) {
        return order.get("_paid").getAsBoolean();
    }

    // ---- helpers ----

    /** A copy of the record without the server's own "_" keys. */
    static JsonObject pub(JsonObject record) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : record.entrySet()) {
            if (!e.getKey().startsWith("_")) o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static List<Long> ids(JsonObject o, String key) {
        List<Long> list = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsLong());
        }
        return list;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return hex.toString();
    }

    static String randomDigits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(RANDOM.nextInt(10));
        return s.toString();
    }
}
