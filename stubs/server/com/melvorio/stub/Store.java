// Part of the stand-in for the shop's API server, which can't be had here (see stubs/server/README.md).
package com.melvorio.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

/** In-memory store of the shop stand-in, seeded from seed.json. Tests may read and adjust it. */
@SuppressWarnings("unchecked")
public final class Store {
    public static final String IMG = "http://img.shop.example/img/";
    final Path dir;
    final Map<String, Object> seed;
    private final SecureRandom rnd = new SecureRandom();
    /** Version the update check reports; 1 = the app's own versionCode, so no update is offered. */
    public volatile int updateVersionCode = 1;
    public final List<Map<String, Object>> members, contacts;
    /** phone -> safe code of a logged-in guest (temporary login or guest order). */
    public final Map<String, String> guestCodes = new HashMap<>();
    /** phone -> last SMS code sent to it; token -> phone+code for the safe-code tokens handed out with it. */
    final Map<String, String> smsCodes = new HashMap<>(), smsTokens = new HashMap<>();
    /** uid -> favourite cargo ids. */
    public final Map<String, LinkedHashSet<String>> favourites = new HashMap<>();
    public final List<Order> orders = new ArrayList<>();
    /** Statuses posted to the Weibo API: {access_token, status, url}. */
    public final List<Map<String, String>> weiboPosts = new ArrayList<>();
    /** Status-bar notices; tests add to it. */
    public final List<Notice> notices = new ArrayList<>();
    /** Paths (slashes collapsed) asked for over plain http, not through TLS. */
    public final Set<String> plainPaths = Collections.synchronizedSet(new HashSet<>());
    /** Replies a test sets by path (slashes collapsed), sent in place of the route's answer: "" as a failed or empty reply. */
    public final Map<String, String> replies = Collections.synchronizedMap(new HashMap<>());
    /** Day 0 of the show times (midnight of the day the store was made). */
    final Calendar today;
    private int nextOrder = 9001, nextCode = 1, nextMember = 10002, nextContact = 2;

    public Store(Path dir) throws Exception {
        this.dir = dir;
        seed = (Map<String, Object>) expand(Json.parse(new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8)));
        members = list("members");
        contacts = list("contacts");
        for (Map<String, Object> m : members) m.put("safe_code", token());
        today = Calendar.getInstance();
        for (int f : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) today.set(f, 0);
    }

    /** Bare image file names in the seed become URLs of the stand-in's image host. */
    private static Object expand(Object v) {
        if (v instanceof String && ((String) v).matches("[\\w-]+\\.(png|jpg)")) return IMG + v;
        if (v instanceof Map) ((Map<String, Object>) v).replaceAll((k, x) -> expand(x));
        if (v instanceof List) ((List<Object>) v).replaceAll(Store::expand);
        return v;
    }

    public List<Map<String, Object>> list(String name) { return (List<Map<String, Object>>) seed.get(name); }

    public Map<String, Object> find(String list, String key, String value) {
        for (Map<String, Object> m : list(list)) if (String.valueOf(m.get(key)).equals(value)) return m;
        return null;
    }

    public Map<String, Object> cargo(String id) { return find("cargos", "cargo_id", id); }
    public Map<String, Object> merchant(String id) { return find("merchants", "om_id", id); }

    static String s(Map<String, ?> m, String k) { Object v = m == null ? null : m.get(k); return v == null ? "" : String.valueOf(v); }

    String token() { return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE); }

    // ---- members and SMS codes

    public Map<String, Object> memberByPhone(String phone) { return find("members", "phone", phone); }
    public Map<String, Object> memberByUid(String uid) { return find("members", "uid", uid); }

    /** "Sends" a 6-digit code: prints it and keeps it; returns the safe-code token that goes back to the app. */
    public synchronized String sendSms(String phone, String why) {
        String code = String.format("%06d", rnd.nextInt(1000000));
        smsCodes.put(phone, code);
        String t = token();
        smsTokens.put(t, phone + ":" + code);
        System.out.println("[shop stand-in] SMS to " + phone + " (" + why + "): code " + code);
        return t;
    }

    public synchronized String lastSmsCode(String phone) { return smsCodes.get(phone); }

    /** The code typed for phone is the one last sent to it, and token (if given) was handed out with it. */
    synchronized boolean checkSms(String phone, String code, String token) {
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) return false;
        return token == null || (phone + ":" + code).equals(smsTokens.get(token));
    }

    public synchronized Map<String, Object> register(String phone, String password) {
        Map<String, Object> m = new LinkedHashMap<>();
        String uid = String.valueOf(nextMember++);
        m.put("uid", uid); m.put("phone", phone); m.put("password", password);
        m.put("username", phone); m.put("serial", "MS" + uid); m.put("safe_code", token());
        members.add(m);
        return m;
    }

    public synchronized String guestLogin(String phone) { return guestCodes.computeIfAbsent(phone, p -> token()); }

    synchronized String newContactId() { return String.valueOf(nextContact++); }

    /** A notice with its title: personal to the member or guest with phone to, or public when to is null. */
    public static final class Notice {
        public final String to, title;
        final Set<String> handedTo = new HashSet<>();
        public Notice(String to, String title) { this.to = to; this.title = title; }
    }

    /** The first personal (or public) notice that phone has not had yet, as the JSON text the app reads; "empty" when none. */
    synchronized String nextNotice(String phone, boolean personal) {
        for (Notice n : notices)
            if ((personal ? phone.equals(n.to) : n.to == null) && n.handedTo.add(phone)) return Json.write(Json.obj("title", n.title));
        return "empty";
    }

    // ---- orders

    /** One order: goods (type 1 B2C, 2 O2O), cake (3) or takeaway (4). */
    public static final class Order {
        public String id, sn, phone, type, cargoId, omId, title, cover, attr = "";
        public int num = 1;
        public BigDecimal price = BigDecimal.ZERO, subsidy = BigDecimal.ZERO;
        /** unpaid, paid, cancelled, closed (takeaway received), refunding, refunded (whole order). */
        public String state = "unpaid";
        public boolean shipped;
        public String channel = "";
        public long created = System.currentTimeMillis(), paidAt;
        public final List<String[]> codes = new ArrayList<>(); // {id, passwd, status 0 unused 1 used 2 refunding 3 refunded}
        public final Map<String, String> form = new LinkedHashMap<>(); // what the app posted (cake, takeaway)
        public final List<Map<String, Object>> lines = new ArrayList<>(); // takeaway dishes

        public BigDecimal total() { return price.multiply(BigDecimal.valueOf(num)); }
        /** What the buyer pays: the total less the per-unit subsidy. */
        public BigDecimal due() { return total().subtract(subsidy.multiply(BigDecimal.valueOf(num))); }
        public int count(String status) { int n = 0; for (String[] c : codes) if (c[2].equals(status)) n++; return n; }
    }

    public synchronized Order newOrder(String type, String phone) {
        Order o = new Order();
        o.id = String.valueOf(nextOrder++);
        o.sn = new SimpleDateFormat("yyyyMMdd").format(new Date()) + o.id;
        o.type = type;
        o.phone = phone;
        orders.add(o);
        return o;
    }

    public synchronized Order order(String id) {
        for (Order o : orders) if (o.id.equals(id) || o.sn.equals(id)) return o;
        return null;
    }

    /** The pay stand-in reported this order paid: vouchers are issued and the sold count goes up. */
    public synchronized boolean markPaid(String id, String channel) {
        Order o = order(id);
        if (o == null || !o.state.equals("unpaid")) return false;
        o.state = "paid";
        o.channel = channel;
        o.paidAt = System.currentTimeMillis();
        if (o.type.equals("2"))
            for (int i = 0; i < o.num; i++) o.codes.add(new String[]{String.valueOf(nextCode++), String.format("%010d", Math.abs(rnd.nextLong()) % 10000000000L), "0"});
        Map<String, Object> c = o.cargoId == null ? null : cargo(o.cargoId);
        if (c != null) c.put("cargo_paid_num", String.valueOf(Long.parseLong(s(c, "cargo_paid_num")) + o.num));
        System.out.println("[shop stand-in] order " + o.id + " paid by " + channel);
        return true;
    }

    /** The merchant has refunded every requested refund: codes and orders in refund become refunded. */
    public synchronized void completeRefunds() {
        for (Order o : orders) {
            for (String[] c : o.codes) if (c[2].equals("2")) c[2] = "3";
            if (o.state.equals("refunding")) o.state = "refunded";
        }
    }

    static String money(BigDecimal b) { return b.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms)); }
}
