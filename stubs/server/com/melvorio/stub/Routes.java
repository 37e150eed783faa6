// Part of the stand-in for the shop's API server, which can't be had here (see stubs/server/README.md).
package com.melvorio.stub;

import java.math.BigDecimal;
import java.util.*;

/** Shared helpers of the route groups: request access, identity, paging, rows. */
abstract class Routes {
    /** One request: method, host, path with slashes collapsed, and the query and form fields (last value wins). */
    static final class Req {
        String method, host, path;
        final Map<String, String> p = new LinkedHashMap<>();
        String q(String k) { String v = p.get(k); return v == null ? "" : v; }
        boolean has(String k) { return p.containsKey(k); }
        String first(String... ks) { for (String k : ks) if (!blank(q(k))) return q(k); return ""; }
    }

    interface Handler { Object on(Req r) throws Exception; }

    final Store st;
    final Map<String, Handler> routes;
    final Orders ord;

    Routes(Store st, Map<String, Handler> routes, Orders ord) { this.st = st; this.routes = routes; this.ord = ord != null || !(this instanceof Orders) ? ord : (Orders) this; }

    void on(String path, Handler h) { routes.put(path, h); }

    static Map<String, Object> o(Object... kv) { return Json.obj(kv); }

    static String s(Map<String, ?> m, String k) { return Store.s(m, k); }

    static boolean blank(String v) { return v == null || v.isEmpty() || v.equals("null"); }

    static int num(String v, int def) { try { return Integer.parseInt(v.trim()); } catch (Exception e) { return def; } }

    static BigDecimal dec(String v) { try { return new BigDecimal(v.trim()); } catch (Exception e) { return BigDecimal.ZERO; } }

    static <T> List<T> page(List<T> l, int page, int per) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * per);
        return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + per)));
    }

    static boolean phoneOk(String p) { return p.matches("1\\d{10}"); }

    /**
     * Phone of the caller, or null: a member by uid/userId (its safe code must match when one is sent),
     * else a guest (or member) by phone/nrcellphone whose safe code must match.
     */
    String who(Req r) {
        String code = r.first("save_code", "safeCode"), uid = r.first("uid", "userId");
        if (!blank(uid)) {
            Map<String, Object> m = st.memberByUid(uid);
            if (m != null && (code.isEmpty() || code.equals(s(m, "safe_code")))) return s(m, "phone");
        }
        String phone = r.first("phone", "nrcellphone");
        if (blank(phone) || code.isEmpty()) return null;
        Map<String, Object> m = st.memberByPhone(phone);
        synchronized (st) {
            return code.equals(st.guestCodes.get(phone)) || (m != null && code.equals(s(m, "safe_code"))) ? phone : null;
        }
    }

    /** A cargo as the list rows show it (guess-you-like, food, favourites, history, search). */
    Map<String, Object> row(Map<String, Object> c) {
        Map<String, Object> m = new LinkedHashMap<>(c);
        m.remove("pkg"); m.remove("days");
        Map<String, Object> om = st.merchant(s(c, "om_id"));
        m.put("om_viewname", s(om, "om_viewname"));
        m.put("om_shortname", s(om, "om_shortname"));
        return m;
    }

    List<Object> rows(Collection<Map<String, Object>> cs) { List<Object> l = new ArrayList<>(); for (Map<String, Object> c : cs) l.add(row(c)); return l; }

    /** Rows by their "distance" field, nearest first; a row without one (no coordinates) counts as 0. */
    static final Comparator<Map<String, Object>> NEAREST_FIRST =
            Comparator.comparingDouble(m -> s(m, "distance").isEmpty() ? 0 : Double.parseDouble(s(m, "distance")));

    /** Metres between two points, or -1 when one is unknown. */
    static double metres(String lat1, String lng1, String lat2, String lng2) {
        try {
            double a = Math.toRadians(Double.parseDouble(lat1)), b = Math.toRadians(Double.parseDouble(lat2));
            double d = Math.toRadians(Double.parseDouble(lng2) - Double.parseDouble(lng1));
            double h = Math.sin((b - a) / 2) * Math.sin((b - a) / 2) + Math.cos(a) * Math.cos(b) * Math.sin(d / 2) * Math.sin(d / 2);
            return 6371000 * 2 * Math.asin(Math.sqrt(h));
        } catch (Exception e) {
            return -1;
        }
    }
}
