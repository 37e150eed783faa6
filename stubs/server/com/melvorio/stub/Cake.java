// Part of the stand-in for the shop's API server, which can't be had here (see stubs/server/README.md).
package com.melvorio.stub;

import java.math.BigDecimal;
import java.util.*;
import com.melvorio.stub.Store.Order;

/** Cake brands, cakes and cake orders; delivery contacts; takeaway merchants, menus and orders. */
@SuppressWarnings("unchecked")
final class Cake extends Routes {
    Cake(Store st, Map<String, Handler> routes, Orders ord) {
        super(st, routes, ord);
        on("/cake/index", r -> {
            List<Object> oms = new ArrayList<>();
            for (Map<String, Object> b : st.list("cakebrands")) oms.add(o("om_id", s(b, "om_id"), "om_viewname", s(b, "name"), "om_logo_url", s(b, "om_logo_url")));
            return o("data", o("cargoList", page(rows(st.list("cakes")), 1, 10), "merchantList", oms, "adList", st.list("cakeads")));
        });
        on("/cake/cargoIndex", r -> o("result", 1, "data", page(rows(st.list("cakes")), num(r.q("page"), 1), 10)));
        on("/cake/dataMerchant", r -> {
            Map<String, Object> b = st.find("cakebrands", "om_id", r.q("merchantId"));
            if (b == null) return o("result", 0, "msg", "商家不存在");
            List<Object> cats = new ArrayList<>(), cakes = new ArrayList<>();
            for (Map<String, Object> c : (List<Map<String, Object>>) b.get("categories")) {
                List<Map<String, Object>> in = cakes(s(b, "om_id"), s(c, "id"));
                if (in.isEmpty()) continue;
                cats.add(o("id", s(c, "id"), "name", s(c, "name"), "count", String.valueOf(in.size())));
                for (Map<String, Object> k : in)
                    cakes.add(o("cargoId", s(k, "cargo_id"), "categoryId", s(c, "id"), "coverUrl", s(k, "cover"), "title", s(k, "title"),
                            "price", low(k, "price"), "price_x", low(k, "price_x"), "salesQuantity", num(s(k, "paid_num"), 0)));
            }
            return o("result", 1, "data", o("categoryList", cats, "cargoList", cakes));
        });
        on("/cake/merchant", r -> {
            Map<String, Object> b = st.find("cakebrands", "om_id", r.q("merchantId"));
            if (b == null) return o("result", 0, "msg", "商家不存在");
            List<Object> cats = new ArrayList<>();
            List<Map<String, Object>> cs = (List<Map<String, Object>>) b.get("categories");
            for (Map<String, Object> c : cs) cats.add(o("bmi_id", s(c, "id"), "bmi_name", s(c, "name"), "count", String.valueOf(cakes(s(b, "om_id"), s(c, "id")).size())));
            return o("result", 1, "data", o("categoryList", cats, "cargoList", page(rows(cakes(s(b, "om_id"), cs.isEmpty() ? "" : s(cs.get(0), "id"))), 1, 10)));
        });
        on("/cake/cargoMerchant", r -> o("result", 1, "data", page(rows(cakes(r.q("merchantId"), r.q("categoryId"))), num(r.q("page"), 1), 10)));
        on("/cake/cargo", r -> {
            Map<String, Object> k = st.find("cakes", "cargo_id", r.q("cargoId"));
            if (k == null) return o("result", 0, "msg", "该蛋糕已下架");
            Map<String, Object> b = brand(k);
            Map<String, Object> cargo = o("cargo_id", s(k, "cargo_id"), "posterUrls", k.get("posters"), "posterUrlsOrigin", k.get("posters"),
                    "price_rules", k.get("price_rules"), "cargo_basic_title", s(k, "title"), "categoryName", category(k), "cargo_paid_num", s(k, "paid_num"),
                    "cargo_stock", s(k, "stock"), "cargo_buy_notes", s(k, "buy_notes"), "cargo_intro", s(k, "intro"), "cargo_cover_url", s(k, "cover"),
                    "cargo_subsidy", s(k, "subsidy"), "cargo_b2b2c_make_time", k.get("make_time"));
            Map<String, Object> m = o("om_id", s(b, "om_id"), "name", s(b, "name"), "business_hours", s(b, "business_hours"), "address", s(b, "address"),
                    "standards", s(b, "standards"), "accessories", s(b, "accessories"), "send_service", s(b, "send_service"), "send_map", s(b, "send_map"),
                    "lon", s(b, "lon"), "lat", s(b, "lat"), "phone", s(b, "phone"));
            return o("result", 1, "data", o("cargo", cargo, "merchant", m));
        });
        on("/cake/orderConfirm", r -> {
            Map<String, Object> m = st.memberByUid(r.q("uid"));
            if (m == null) return o("result", 0, "msg", "请先登录");
            Map<String, Object> d = o("member", o("serial", s(m, "serial"), "username", s(m, "username"), "phone", s(m, "phone")));
            for (Map<String, Object> c : contactsOf(s(m, "serial"))) if (s(c, "contacts_ifdefault").equals("1")) d.put("contact", c);
            return o("result", 1, "data", d);
        });
        on("/cake/orderGen", this::cakeOrder);
        on("/cake/orderDetail", r -> {
            Order x = ord.own(r, r.q("orderId"));
            if (x == null || !x.type.equals("3")) return o("result", 0, "msg", "订单不存在");
            Map<String, Object> k = st.find("cakes", "cargo_id", x.cargoId), b = brand(k), m = st.memberByPhone(x.phone);
            Map<String, String> f = x.form;
            long dt = num(f.getOrDefault("deliveryTime", "0"), 0);
            return o("result", 1, "data", o("boe_delivery_type", num(f.get("deliveryType"), 1), "order_contacts_name", f.getOrDefault("receiverName", ""),
                    "order_contacts_address", f.getOrDefault("receiverAddress", ""), "order_contacts_cellphone", f.getOrDefault("receiverCellphone", ""),
                    "order_contacts_telephone", blank(f.get("receiverTelephone")) ? "" : f.get("receiverTelephone"), "boe_delivery_time", dt == 0 ? "" : Store.time(dt * 1000),
                    "boe_giver_name", f.getOrDefault("giverName", ""), "boe_giver_cellphone", f.getOrDefault("giverPhone", ""),
                    "order_buyer_name", m == null ? x.phone : s(m, "username"), "order_buyer_cellphone", x.phone,
                    "boe_contact_privary", num(f.get("anonymousToReceiver"), 0), "boe_blessing", f.getOrDefault("blessing", ""), "boe_delivery_demand", f.getOrDefault("remark", ""),
                    "cargo_basic_title", x.title, "bmi_name", category(k), "attr_val", x.attr, "order_price", Store.money(x.price), "order_num", x.num,
                    "boe_tableware_num", num(f.get("tablewareAdd"), 0), "tableware_default", tableware(k, x.attr), "om_shortname", s(b, "om_shortname"),
                    "om_business_hours", s(b, "business_hours"), "address", s(b, "address"), "phone", s(b, "phone"), "lon", s(b, "lon"), "lat", s(b, "lat"),
                    "order_sn", x.sn, "order_ordertime", Store.time(x.created), "order_ordertime_sec", x.created / 1000, "cargo_id", x.cargoId,
                    "boe_order_status", Orders.boe(x), "order_id", x.id));
        });
        on("/cake/orderSuccess", r -> {
            Order x = ord.own(r, r.q("orderId"));
            if (x == null || !x.type.equals("3")) return o("result", 0, "msg", "订单不存在");
            if (x.state.equals("unpaid")) return o("result", 0, "msg", "订单尚未支付");
            Map<String, Object> k = st.find("cakes", "cargo_id", x.cargoId), b = brand(k);
            return o("result", 1, "data", o("cargoCoverUrl", x.cover, "cargoName", x.title, "cargoCategory", category(k), "cargoPrice", Store.money(x.total()),
                    "merchantName", s(b, "name"), "merchantPhone", s(b, "phone"), "cargoAttrVal", x.attr, "tablewareDefault", tableware(k, x.attr),
                    "tablewareAdd", num(x.form.get("tablewareAdd"), 0)));
        });
        on("/contact/list", r -> o("data", contactsOf(r.q("member_sn"))));
        on("/contact/update", r -> {
            if (st.find("members", "serial", r.q("member_sn")) == null) return o("result", 0);
            if (r.q("name").trim().isEmpty() || r.q("address").trim().isEmpty() || !phoneOk(r.q("cellphone").trim())) return o("result", 0);
            synchronized (st) {
                List<Map<String, Object>> mine = contactsOf(r.q("member_sn"));
                Map<String, Object> c = blank(r.q("id")) ? null : st.find("contacts", "contacts_id", r.q("id"));
                if (c == null && !blank(r.q("id"))) return o("result", 0);
                if (c == null) {
                    c = o("contacts_id", st.newContactId(), "member_sn", r.q("member_sn"), "contacts_ifcurrent", "0");
                    st.contacts.add(c);
                }
                boolean def = r.q("ifdefault").equals("1") || mine.isEmpty();
                if (def) for (Map<String, Object> other : mine) other.put("contacts_ifdefault", "0");
                c.putAll(o("contacts_name", r.q("name").trim(), "contacts_address", r.q("address").trim(), "contacts_cellphone", r.q("cellphone").trim(),
                        "contacts_telephone", r.q("telephone").trim(), "contacts_ifdefault", def ? "1" : s(c, "contacts_ifdefault").equals("1") ? "1" : "0"));
                return o("result", 1, "id", s(c, "contacts_id"));
            }
        });
        on("/contact/delete", r -> {
            synchronized (st) {
                Map<String, Object> c = st.find("contacts", "contacts_id", r.q("id"));
                if (c == null || !s(c, "member_sn").equals(r.q("member_sn"))) return o("result", 0);
                st.contacts.remove(c);
                List<Map<String, Object>> left = contactsOf(r.q("member_sn"));
                if (s(c, "contacts_ifdefault").equals("1") && !left.isEmpty()) left.get(0).put("contacts_ifdefault", "1");
                return o("result", 1);
            }
        });
        takeaway();
    }

    Map<String, Object> brand(Map<String, Object> cake) { return st.find("cakebrands", "om_id", s(cake, "om_id")); }

    String category(Map<String, Object> cake) {
        Map<String, Object> b = brand(cake);
        if (b != null) for (Map<String, Object> c : (List<Map<String, Object>>) b.get("categories")) if (s(c, "id").equals(s(cake, "category"))) return s(c, "name");
        return "";
    }

    List<Map<String, Object>> cakes(String brand, String category) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> k : st.list("cakes"))
            if (s(k, "om_id").equals(brand) && (blank(category) || s(k, "category").equals(category))) l.add(k);
        return l;
    }

    static Map<String, Object> rule(Map<String, Object> cake, String attr) {
        for (Map<String, Object> p : (List<Map<String, Object>>) cake.get("price_rules")) if (s(p, "attr").equals(attr)) return p;
        return null;
    }

    static int tableware(Map<String, Object> cake, String attr) { Map<String, Object> p = cake == null ? null : rule(cake, attr); return p == null ? 0 : num(s(p, "default_tableware"), 0); }

    static String low(Map<String, Object> cake, String key) {
        return ((List<Map<String, Object>>) cake.get("price_rules")).stream().map(p -> dec(s(p, key))).min(Comparator.naturalOrder()).get().stripTrailingZeros().toPlainString();
    }

    /** Cake list row (home, paging, brand page). */
    @Override
    Map<String, Object> row(Map<String, Object> k) {
        return o("cargo_id", s(k, "cargo_id"), "om_shortname", s(brand(k), "om_shortname"), "cargo_basic_title", s(k, "title"), "price", low(k, "price"),
                "price_x", low(k, "price_x"), "cargo_paid_num", s(k, "paid_num"), "cargo_stock", s(k, "stock"), "cargo_cover_url", s(k, "cover"));
    }

    List<Map<String, Object>> contactsOf(String sn) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : st.contacts) if (s(c, "member_sn").equals(sn)) l.add(c);
        return l;
    }

    /** Caller of an order-making call: a logged-in member or guest, or a guest proving the phone by SMS code. */
    String buyer(Req r, String phoneKey) {
        String phone = who(r);
        if (phone != null) return phone;
        String p = r.q(phoneKey).trim();
        return !r.has("verifyCode") || !phoneOk(p) || !st.checkSms(p, r.q("verifyCode").trim(), r.q("verifySafeCode")) ? null : p;
    }

    private Object cakeOrder(Req r) {
        Map<String, Object> k = st.find("cakes", "cargo_id", r.q("cargoId"));
        if (k == null) return o("result", 0, "msg", "该蛋糕已下架");
        Map<String, Object> rule = rule(k, r.q("cargoAttr"));
        if (rule == null) return o("result", 0, "msg", "请选择规格");
        String phone = buyer(r, "phone");
        if (phone == null) return o("result", 0, "msg", r.has("verifyCode") ? "验证码错误" : "请先登录");
        BigDecimal price = dec(s(rule, "price")).subtract(dec(s(k, "subsidy")));
        if (dec(r.q("cargoPrice")).compareTo(price) != 0) return o("result", 0, "msg", "价格已变动，请重新下单");
        long when = num(r.q("deliveryTime"), 0);
        if (when * 1000 < System.currentTimeMillis()) return o("result", 0, "msg", "请选择配送或自取时间");
        if (r.q("deliveryType").equals("0") && (blank(r.q("receiverName")) || blank(r.q("receiverAddress")) || blank(r.q("receiverCellphone"))))
            return o("result", 0, "msg", "请填写收货人信息");
        if (num(r.q("buyNum"), 1) < 1 || num(r.q("tablewareAdd"), 0) < 0) return o("result", 0, "msg", "数量不正确");
        boolean guest = who(r) == null;
        Order x = st.newOrder("3", phone);
        x.cargoId = s(k, "cargo_id"); x.omId = s(k, "om_id"); x.title = s(k, "title"); x.cover = s(k, "cover");
        x.attr = s(rule, "attr"); x.num = num(r.q("buyNum"), 1); x.price = price;
        x.form.putAll(r.p);
        Map<String, Object> res = o("result", 1, "orderId", x.id, "orderSn", x.sn);
        if (guest) res.put("safeCode", st.guestLogin(phone));
        return res;
    }

    // ---- takeaway

    Map<String, Object> dish(String id) {
        for (Map<String, Object> w : st.list("waimai"))
            for (Map<String, Object> mn : (List<Map<String, Object>>) w.get("menus"))
                for (Map<String, Object> d : (List<Map<String, Object>>) mn.get("dishes"))
                    if (s(d, "cargo_id").equals(id)) { Map<String, Object> m = new LinkedHashMap<>(d); m.put("mnc_id", s(mn, "mnc_id")); m.put("om_id", s(w, "om_id")); return m; }
        return null;
    }

    private void takeaway() {
        on("/waimai/list", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> w : st.list("waimai")) {
                int sold = 0, n = 0;
                for (Map<String, Object> mn : (List<Map<String, Object>>) w.get("menus"))
                    for (Map<String, Object> d : (List<Map<String, Object>>) mn.get("dishes")) { n++; sold += num(s(d, "month_sell_num"), 0); }
                l.add(o("om_id", s(w, "om_id"), "om_viewname", s(w, "om_viewname"), "m_category", s(w, "m_category"), "month_sell_num", String.valueOf(sold),
                        "merchantmenu_num", String.valueOf(n), "om_logo_url", s(w, "om_logo_url"), "m_is_open", s(w, "m_is_open")));
            }
            return o("MerchantList", page(l, num(r.q("page"), 1), num(r.q("size"), 5)));
        });
        on("/waimai/search", r -> {
            Map<String, Object> w = st.find("waimai", "om_id", r.q("om_id"));
            if (w == null) return o("result", 0, "msg", "商家不存在");
            List<Object> menus = new ArrayList<>(), dishes = new ArrayList<>();
            for (Map<String, Object> mn : (List<Map<String, Object>>) w.get("menus")) {
                menus.add(o("mnc_id", s(mn, "mnc_id"), "mnc_name", s(mn, "mnc_name")));
                for (Map<String, Object> d : (List<Map<String, Object>>) mn.get("dishes"))
                    dishes.add(o("cargo_id", s(d, "cargo_id"), "mnc_id", s(mn, "mnc_id"), "mn_id", s(d, "cargo_id"), "om_id", s(w, "om_id"), "cargo_title", s(d, "cargo_title"),
                            "cargo_price", s(d, "cargo_price"), "cargo_cover_url", s(d, "cargo_cover_url"), "month_sell_num", d.get("month_sell_num")));
            }
            return o("wmmerchatBaseInfo", List.of(o("m_bulletin", s(w, "m_bulletin"), "m_delivery_area", s(w, "m_delivery_area"), "m_is_open", s(w, "m_is_open"))),
                    "merchantmenu", menus, "merchantCargo", dishes);
        });
        on("/waimai/userinfo", r -> {
            Map<String, Object> m = st.memberByUid(r.q("uid"));
            return m == null ? o("result", 0, "msg", "请先登录") : o("result", 1, "data", o("phone", s(m, "phone")));
        });
        on("/waimai/order", r -> {
            Map<String, Object> w = st.find("waimai", "om_id", r.q("om_id"));
            if (w == null) return o("result", 0, "msg", "商家不存在");
            if (!s(w, "m_is_open").equals("1")) return o("result", 0, "msg", "商家休息中，暂不接单");
            String phone = buyer(r, "nrcellphone");
            if (phone == null) return o("result", 0, "msg", r.has("verifyCode") ? "验证码错误" : "请先登录");
            if (!phoneOk(r.q("contactphone").trim()) || r.q("contactaddress").trim().isEmpty()) return o("result", 0, "msg", "请填写正确的联系电话和送餐地址");
            Map<String, String> posted = new HashMap<>();
            for (String p : r.q("prices").split(",")) if (p.contains(":")) posted.put(p.split(":")[0], p.split(":")[1]);
            List<Map<String, Object>> lines = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            int count = 0;
            for (String p : r.q("buy_nums").split(",")) {
                if (!p.contains(":")) continue;
                Map<String, Object> d = dish(p.split(":")[0]);
                int n = num(p.split(":")[1], 0);
                if (d == null || !s(d, "om_id").equals(s(w, "om_id")) || n < 1) return o("result", 0, "msg", "菜品有误，请重新选择");
                if (posted.containsKey(s(d, "cargo_id")) && dec(posted.get(s(d, "cargo_id"))).compareTo(dec(s(d, "cargo_price"))) != 0)
                    return o("result", 0, "msg", "价格已变动，请重新下单");
                lines.add(o("wmo_cargo_id", s(d, "cargo_id"), "wmo_cargo_title", s(d, "cargo_title"), "wmo_order_num", String.valueOf(n),
                        "wmo_cargo_price", Store.money(dec(s(d, "cargo_price"))), "wmo_cargo_privilege", Store.money(dec(s(d, "cargo_price")).multiply(BigDecimal.valueOf(n)))));
                total = total.add(dec(s(d, "cargo_price")).multiply(BigDecimal.valueOf(n)));
                count += n;
            }
            if (lines.isEmpty()) return o("result", 0, "msg", "请先选择菜品");
            boolean guest = who(r) == null;
            Order x = st.newOrder("4", phone);
            x.omId = s(w, "om_id"); x.title = s(w, "om_viewname") + " 外卖(" + count + "份)"; x.cover = s(w, "om_logo_url"); x.price = total;
            x.lines.addAll(lines);
            x.form.putAll(r.p);
            Map<String, Object> res = o("result", 1, "orderId", x.id, "orderSn", x.sn);
            if (guest) res.put("safeCode", st.guestLogin(phone));
            return res;
        });
        on("/waimai/findOrder", r -> {
            String phone = who(r);
            List<Object> l = new ArrayList<>();
            if (phone != null) for (Order x : ord.mine(phone, "", "4")) {
                Map<String, Object> w = st.find("waimai", "om_id", x.omId);
                l.add(o("order_id", x.id, "order_sn", x.sn, "order_ordertime", Store.time(x.created), "order_closetime", "false", "order_price", Store.money(x.price),
                        "merchantinfo", o("om_viewname", s(w, "om_viewname"), "om_id", s(w, "om_id"), "om_logo_url", s(w, "om_logo_url"), "m_phone", s(w, "m_phone")),
                        "wm_order_ext", o("woe_status", String.valueOf(Orders.woe(x)))));
            }
            return o("data", page(l, num(r.q("page"), 1), num(r.q("perpage"), 10)));
        });
        on("/waimai/waimaiorderSuccess", r -> {
            Order x = ord.own(r, r.q("order_id"));
            if (x == null || !x.type.equals("4")) return o("result", 0, "msg", "订单不存在");
            if (r.q("isCancel").equals("true")) {
                if (!x.state.equals("unpaid")) return o("result", 0, "msg", "订单已付款，不能取消");
                x.state = "cancelled";
            } else {
                if (!x.state.equals("paid")) return o("result", 0, "msg", "订单当前状态不能确认收货");
                x.state = "closed";
            }
            return o("result", 1);
        });
        on("/waimai/detailOrder", r -> {
            Order x = ord.own(r, r.q("order_id"));
            if (x == null || !x.type.equals("4")) return o("result", 0, "msg", "订单不存在");
            int count = 0;
            for (Map<String, Object> l : x.lines) count += num(s(l, "wmo_order_num"), 0);
            long accept = x.paidAt / 1000;
            Map<String, Object> w = st.find("waimai", "om_id", x.omId);
            return o("res", o("order_id", x.id, "order_num", String.valueOf(count), "order_price", Store.money(x.price),
                            "order_contacts_cellphone", x.form.getOrDefault("contactphone", ""), "order_contacts_address", x.form.getOrDefault("contactaddress", ""),
                            "order_ordertime", Store.time(x.created), "order_sn", x.sn, "order_ordertime_sec", x.created / 1000, "woe_accept_time", accept, "om_id", x.omId),
                    "wmorder", x.lines, "woeinfo", o("woe_status", String.valueOf(Orders.woe(x)), "woe_accept_time", accept), "viewname", s(w, "om_viewname"));
        });
        on("/waimai/success", r -> {
            Order x = st.order(r.q("order_id"));
            if (x == null || !x.type.equals("4")) return o("result", 0, "msg", "订单不存在");
            return o("data", x.lines, "price", o("order_price", Store.money(x.price)), "paid", x.state.equals("unpaid") ? "0" : "1");
        });
    }
}
