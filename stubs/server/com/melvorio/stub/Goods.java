// Part of the stand-in for the shop's API server, which can't be had here (see stubs/server/README.md).
package com.melvorio.stub;

import java.util.*;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
/** Goods, merchants, search, favourites, members and the member home. */
final class Goods extends Routes {
    Goods(Store st, Map<String, Handler> routes, Orders ord) {
        super(st, routes, ord);
        // home feed; goodsList posts no fields and (app versionCode < 14) reads a bare array
        on("/baobei", r -> {
            List<Object> all = rows(st.list("cargos"));
            if (!r.has("page")) return all;
            return o("cargo_list", page(all, num(r.q("page"), 1), num(r.q("perpage"), 30)),
                    "adurl", "https://api.shop.example/ad/home.html", "isadshow", "1");
        });
        on("/baobei/cargolist", this::cargoList);
        on("/baobei/getshopcategorylist", r -> {
            String shop = r.q("shop_id"), cate = r.q("cate_id");
            List<Object> cates = new ArrayList<>(), oms = new ArrayList<>();
            cates.add(o("id", "0", "name", "全部", "inner_cate_cargo_num", String.valueOf(count(c -> s(c, "shop_id").equals(shop)))));
            Map<String, Object> sh = st.find("shops", "shop_id", shop);
            if (sh != null) for (Map<String, Object> c : (List<Map<String, Object>>) sh.get("categorys"))
                cates.add(o("id", s(c, "id"), "name", s(c, "name"), "inner_cate_cargo_num",
                        String.valueOf(count(g -> s(g, "cate_id").equals(s(c, "id")))), "iconurl", s(c, "iconurl")));
            oms.add(o("om_id", "0", "om_viewname", "全部商家"));
            for (Map<String, Object> m : st.list("merchants"))
                if (s(m, "shop_id").equals(shop) && (blank(cate) || cate.equals("0")
                        || count(g -> s(g, "om_id").equals(s(m, "om_id")) && s(g, "cate_id").equals(cate)) > 0))
                    oms.add(o("om_id", s(m, "om_id"), "om_viewname", s(m, "om_viewname")));
            return o("categorylist", cates, "merchantlist", oms);
        });
        on("/order/mainiconinfo", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : (List<Map<String, Object>>) st.find("shops", "shop_id", "3792").get("categorys"))
                l.add(o("id", s(c, "id"), "name", s(c, "name"), "iconurl", s(c, "iconurl")));
            return o("categorylist", l);
        });
        on("/baobei/getallcategorylist", r -> {
            List<Object> l = new ArrayList<>();
            l.add(o("shop_name", "全部分类", "cargo_num", st.list("cargos").size(), "shop_id", "0", "categorys", new ArrayList<>()));
            for (Map<String, Object> sh : st.list("shops")) {
                List<Object> cs = new ArrayList<>();
                for (Map<String, Object> c : (List<Map<String, Object>>) sh.get("categorys"))
                    cs.add(o("name", s(c, "name"), "inner_cate_cargo_num", count(g -> s(g, "cate_id").equals(s(c, "id"))), "id", s(c, "id")));
                l.add(o("shop_name", s(sh, "shop_name"), "cargo_num", count(g -> s(g, "shop_id").equals(s(sh, "shop_id"))), "shop_id", s(sh, "shop_id"), "categorys", cs));
            }
            return o("categorylist", l);
        });
        on("/merchant/omlist", r -> {
            String shop = r.q("shop_id"), cate = r.q("cate_id"), lat = r.q("client_lat"), lng = r.q("client_lng");
            int max = num(r.q("distance"), 0);
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> m : st.list("merchants")) {
                if (!blank(shop) && !shop.equals("0") && !s(m, "shop_id").equals(shop)) continue;
                if (!blank(cate) && !cate.equals("0") && !s(m, "cate_id").equals(cate)
                        && count(g -> s(g, "om_id").equals(s(m, "om_id")) && s(g, "cate_id").equals(cate)) == 0) continue;
                double d = metres(lat, lng, s(m, "om_lat"), s(m, "om_lng"));
                if (max > 0 && d >= 0 && d > max) continue;
                Map<String, Object> row = new LinkedHashMap<>(m);
                row.remove("telephone");
                row.put("distance", d < 0 ? "" : String.valueOf(Math.round(d)));
                l.add(row);
            }
            if (!blank(lat)) l.sort(NEAREST_FIRST);
            return page(l, num(r.q("page"), 1), 10);
        });
        on("/baobei/simplecargoinfo", r -> {
            Map<String, Object> c = st.cargo(r.q("cargo_id"));
            if (c == null) return o("result", "empty");
            Map<String, Object> pkg = (Map<String, Object>) c.get("pkg");
            Object prices = "";
            String now = s(c, "cargo_privilege");
            if (pkg != null) {
                List<String> ps = (List<String>) pkg.get("price");
                prices = ps;
                double lo = ps.stream().mapToDouble(Double::parseDouble).min().orElse(0), hi = ps.stream().mapToDouble(Double::parseDouble).max().orElse(0);
                now = lo == hi ? ps.get(0) : trim(lo) + "-" + trim(hi);
            }
            Map<String, Object> info = o("allPrice", o("s", now, "s_a", prices, "x", s(c, "cargo_price")),
                    "cargo_subsidy", s(c, "cargo_subsidy"), "shop_id", s(c, "shop_id"), "cargo_state", c.containsKey("cargo_state") ? s(c, "cargo_state") : "0",
                    "cargo_cover_url", s(c, "cargo_cover_url"), "cargo_title", s(c, "cargo_wap_title"),
                    "isonlysellmember", c.containsKey("isonlysellmember") ? s(c, "isonlysellmember") : "0", "cover_url", "cargo/" + s(c, "cargo_id"), "cargo_intro", s(c, "cargo_wap_intro"),
                    "cargo_id", s(c, "cargo_id"), "om_id", s(c, "om_id"), "truetype", s(c, "truetype"));
            if (pkg != null) info.put("cargo_attr_pkg", List.of(o("name", pkg.get("name"), "val", pkg.get("val"))));
            return o("cargoinfo", info);
        });
        on("/baobei/cargohistory", r -> {
            List<Object> l = new ArrayList<>();
            for (String id : r.q("ids").split(",")) { Map<String, Object> c = st.cargo(id.trim()); if (c != null) l.add(row(c)); }
            return l;
        });
        // favourites of a member (the app sends uid + save_code)
        on("/baobei/cargokeepidlist", r -> {
            List<Object> l = new ArrayList<>();
            for (String id : favs(r)) l.add(o("cargo_id", id));
            return l;
        });
        on("/baobei/cargokeeplist", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            List<String> ids = new ArrayList<>(favs(r));
            Collections.reverse(ids);
            for (String id : ids) if (st.cargo(id) != null) l.add(st.cargo(id));
            return page(rows(l), num(r.q("page"), 1), 10);
        });
        on("/baobei/keepcargo", r -> keep(r, true));
        on("/baobei/canclekeepcargo", r -> keep(r, false));
        on("/search/searchcount", r -> o("keywords", r.q("keywords"), "total", String.valueOf(search(r.q("keywords")).size())));
        on("/search/o2osearch", r -> {
            List<Map<String, Object>> hits = search(r.q("keywords"));
            List<Map<String, Object>> shown = hits;
            if (hits.isEmpty()) { // nothing matched: related goods, best sellers first
                shown = new ArrayList<>(st.list("cargos"));
                shown.sort(Comparator.comparingLong(c -> -Long.parseLong(s(c, "cargo_paid_num"))));
            }
            return o("cargo", page(rows(shown), num(r.q("page"), 1), 10), "total", String.valueOf(hits.size()));
        });
        members();
    }

    static String trim(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    long count(Predicate<Map<String, Object>> p) { return st.list("cargos").stream().filter(p).count(); }

    private Object cargoList(Req r) {
        String shop = r.q("shop_id"), cate = r.q("cate_id"), om = r.q("omid"), sort = r.q("sort");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : st.list("cargos")) {
            if (!blank(shop) && !s(c, "shop_id").equals(shop)) continue;
            if (!blank(cate) && !cate.equals("0") && !s(c, "cate_id").equals(cate)) continue;
            if (!blank(om) && !om.equals("0") && !s(c, "om_id").equals(om)) continue;
            if (r.q("ifreserve").equals("0") && !s(c, "cargo_oc_ifreserve").equals("0")) continue;
            if (r.q("iftimelimit").equals("0") && !s(c, "cargo_oc_iftimelimit").equals("0")) continue;
            if (!blank(r.q("ifsubsidy")) && dec(s(c, "cargo_subsidy")).signum() == 0) continue;
            l.add(c);
        }
        Comparator<Map<String, Object>> price = Comparator.comparing(c -> dec(s(c, "cargo_privilege")));
        if (sort.equals("1")) l.sort(Comparator.comparingLong(c -> -Long.parseLong(s(c, "cargo_id"))));
        if (sort.equals("2")) l.sort(Comparator.comparingLong(c -> -Long.parseLong(s(c, "cargo_paid_num"))));
        if (sort.equals("3")) l.sort(price);
        if (sort.equals("5")) l.sort(price.reversed());
        return page(rows(l), num(r.q("page"), 1), num(r.q("perpage"), 10));
    }

    List<Map<String, Object>> search(String kw) {
        List<Map<String, Object>> l = new ArrayList<>();
        String k = kw.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return l;
        for (Map<String, Object> c : st.list("cargos")) {
            Map<String, Object> m = st.merchant(s(c, "om_id")), sh = st.find("shops", "shop_id", s(c, "shop_id"));
            String text = (s(c, "cargo_wap_title") + " " + s(c, "cargo_wap_intro") + " " + s(m, "om_viewname") + " " + s(sh, "shop_name")).toLowerCase(Locale.ROOT);
            if (text.contains(k)) l.add(c);
        }
        return l;
    }

    private Set<String> favs(Req r) {
        String uid = r.q("uid");
        Map<String, Object> m = st.memberByUid(uid);
        if (m == null || !s(m, "safe_code").equals(r.q("save_code"))) return new LinkedHashSet<>();
        synchronized (st) { return new LinkedHashSet<>(st.favourites.computeIfAbsent(uid, u -> new LinkedHashSet<>())); }
    }

    private Object keep(Req r, boolean add) {
        Map<String, Object> m = st.memberByUid(r.q("uid"));
        if (m == null || !s(m, "safe_code").equals(r.q("save_code"))) return o("result", "nologin");
        if (st.cargo(r.q("cargo_id")) == null) return o("result", "nocargo");
        synchronized (st) {
            Set<String> f = st.favourites.computeIfAbsent(r.q("uid"), u -> new LinkedHashSet<>());
            return o("result", (add ? f.add(r.q("cargo_id")) : f.remove(r.q("cargo_id"))) ? "success" : add ? "exist" : "notexist");
        }
    }

    // ---- members

    private void members() {
        on("/member/phonelogin", r -> {
            String phone = r.q("phone").trim(), pw = r.q("password");
            if (phone.isEmpty() || pw.isEmpty()) return o("result", "empty");
            Map<String, Object> m = st.memberByPhone(phone);
            if (m == null) return o("result", "该手机号尚未注册");
            if (!s(m, "password").equals(pw)) return o("result", "errpasswd");
            return o("result", "success", "save_code", s(m, "safe_code"), "uid", s(m, "uid"), "username", s(m, "username"));
        });
        on("/member/sendcodeforview", r -> phoneOk(r.q("phone").trim())
                ? o("result", "success", "viewsafecode", st.sendSms(r.q("phone").trim(), "login/order code"))
                : o("result", "errphone"));
        on("/member/noreglogin", r -> {
            String phone = r.q("phone").trim();
            if (r.q("viewcode").isEmpty()) return o("result", "emptycode");
            if (!st.checkSms(phone, r.q("viewcode").trim(), r.q("viewsafecode"))) return o("result", "err");
            return o("result", "success", "save_code", st.guestLogin(phone));
        });
        on("/member/sendregcode", r -> {
            String phone = r.q("phone").trim();
            if (phone.isEmpty()) return o("result", "phone_not_input");
            if (!phoneOk(phone)) return o("result", "phone_not_true");
            if (st.memberByPhone(phone) != null) return o("result", "phone_is_exist");
            return o("result", "success", "regsafecode", st.sendSms(phone, "registration code"));
        });
        on("/member/validregcode", r -> o("result", st.checkSms(r.q("phone").trim(), r.q("regcode").trim(), r.q("regsafecode")) ? "success" : "fail"));
        on("/member/phoneuserreg", r -> {
            String phone = r.q("phone").trim();
            if (r.q("regcode").trim().isEmpty()) return o("result", "emptycode");
            if (st.memberByPhone(phone) != null) return o("result", "phone_is_exist");
            if (!st.checkSms(phone, r.q("regcode").trim(), null)) return o("result", "emptycode");
            if (!st.checkSms(phone, r.q("regcode").trim(), r.q("regsafecode"))) return o("result", "errsafecode");
            if (r.q("password").length() < 6) return o("result", "errpassword");
            Map<String, Object> m = st.register(phone, r.q("password"));
            return o("result", "success", "save_code", s(m, "safe_code"), "uid", s(m, "uid"), "username", s(m, "username"));
        });
        // status-bar notices: only a caller whose save_code matches gets its personal and the public ones, each once
        on("/member/getpublishmessage", r -> {
            String phone = r.q("save_code").isEmpty() ? null : who(r);
            return o("personmessage", phone == null ? "empty" : st.nextNotice(phone, true),
                    "publishmessage", phone == null ? "empty" : st.nextNotice(phone, false));
        });
        on("/order/baseinfo", r -> {
            String phone = who(r);
            boolean account = !blank(r.q("uid"));
            Map<String, Object> m = phone == null ? null : st.memberByPhone(phone);
            String name = phone == null ? (account ? "" : r.q("phone")) : account && m != null ? s(m, "username") : phone;
            return o("result", phone == null ? (account ? "fail" : "Empty") : "success", "username", name,
                    "phone", phone == null ? "" : phone, "orderscount", o(
                            "unpaycount", ord.count(phone, "0", ""), "paycount", ord.count(phone, "1", "2"),
                            "b2cpaycount", ord.count(phone, "6", "1"), "refundingcount", ord.count(phone, "7", "")));
        });
    }
}
