// Part of the stand-in for the shop's API server, which can't be had here (see stubs/server/README.md).
package com.melvorio.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;
import com.melvorio.stub.Store.Order;

/** Orders of every kind: list, detail, cancel, refund, the pay notice and the after-pay queries; goods orders are made here. */
@SuppressWarnings("unchecked")
final class Orders extends Routes {
    Orders(Store st, Map<String, Handler> routes) {
        super(st, routes, null);
        // the pay stand-ins report a payment here; nothing else makes an order paid
        on("/notify", r -> o("result", st.markPaid(r.q("order_id"), r.q("channel")) ? "success" : "fail"));
        on("/order/orderlist", r -> {
            String phone = who(r);
            List<Object> l = new ArrayList<>();
            if (phone != null) for (Order x : mine(phone, r.q("status"), r.q("truetype"))) l.add(row(x));
            return o("orderlist", page(l, num(r.q("page"), 1), 10));
        });
        on("/order/orderdetail", r -> {
            Order x = own(r, r.q("order_id"));
            return x == null ? o("result", "订单不存在") : detail(x);
        });
        on("/order/cancleorder", r -> {
            Order x = own(r, r.q("order_id"));
            if (x == null) return o("result", "订单不存在");
            if (!x.state.equals("unpaid")) return o("result", "订单已付款，不能取消");
            x.state = "cancelled";
            return o("result", "success");
        });
        on("/order/applyrefund", r -> {
            Order x = own(r, r.q("order_id"));
            if (x == null) return o("result", "订单不存在");
            if (!x.state.equals("paid")) return o("result", "订单当前状态不能退款");
            if (x.type.equals("2")) {
                if (r.has("ovids") && blank(r.q("ovids"))) return o("result", "请选择要退款的验证码");
                List<String> ids = r.has("ovids") ? Arrays.asList(r.q("ovids").split(",")) : null;
                int n = 0;
                for (String[] c : x.codes) if (c[2].equals("0") && (ids == null || ids.contains(c[0]))) { c[2] = "2"; n++; }
                return o("result", n > 0 ? "success" : "没有可退款的验证码");
            }
            if (x.type.equals("1") && x.shipped) return o("result", "商品已发货，不能退款");
            x.state = "refunding";
            return o("result", "success");
        });
        // UnionPay web page and WeChat return: the order is settled only if the pay notice came
        on("/order/sureorderpay", r -> settled(st.order(r.q("ordersn"))));
        on("/order/disposeOrderAfterPay", r -> settled(own(r, r.q("order_id"))));
        on("/order/ordersucessinfo", r -> {
            Order x = own(r, r.q("order_id"));
            if (x == null) return o("result", "fail");
            Map<String, Object> c = st.cargo(x.cargoId);
            List<String> pw = new ArrayList<>();
            for (String[] v : x.codes) pw.add(v[1]);
            return o("result", x.state.equals("unpaid") ? "unpaid" : "success", "order_id", x.id, "order_sn", x.sn,
                    "passwd", String.join(",", pw), "num", String.valueOf(x.num), "title", x.title, "price", Store.money(x.due()),
                    "attrdes", x.attr, "reservedesc", s(c, "reservedesc"), "timelimit", s(c, "timelimit"), "effecttime", effect(x));
        });
        on("/order/orderrefundinfo", r -> {
            Order x = own(r, r.q("order_id"));
            if (x == null) return o("result", "fail");
            List<Object> codes = new ArrayList<>();
            for (String[] v : x.codes) if (v[2].equals("0")) codes.add(o("id", v[0], "passwd", v[1]));
            return o("result", "success", "id", x.id, "order_id", x.id, "title", x.title, "effecttime", effect(x),
                    "unitprice", Store.money(x.price.subtract(x.subsidy)), "orderverify", codes);
        });
        // goods order (orderPayinfo): the summary before buying, or for an order the subject and amount the Alipay cashier shows
        on("/order/ordersimpleinfo", r -> {
            if (!blank(r.q("order_id"))) {
                Order x = own(r, r.q("order_id"));
                if (x == null) return o("result", "订单不存在");
                return o("result", "success", "order_id", x.id, "order_sn", x.sn, "subject", x.title + (x.attr.isEmpty() ? "" : "(" + x.attr + ")"),
                        "total_fee", Store.money(x.due()), "order_truetype", x.type, "paid", x.state.equals("unpaid") ? "0" : "1");
            }
            Map<String, Object> c = st.cargo(r.q("cargo_id"));
            if (c == null) return o("result", "商品不存在");
            int pkg = pkgIndex(r.q("attr"));
            if (c.get("pkg") != null && pkg < 0) return o("result", "请先选择套餐");
            return o("result", "success", "cargo_id", s(c, "cargo_id"), "cargo_title", s(c, "cargo_wap_title"), "cargo_cover_url", s(c, "cargo_cover_url"),
                    "price", Store.money(unit(c, pkg).subtract(dec(s(c, "cargo_subsidy")))), "attr_des", attrName(c, pkg),
                    "max_num", s(c, "cargo_limit_buy_way").equals("3") ? "1" : "0", "cargo_oc_reservedesc", s(c, "reservedesc"), "cargo_oc_timelimit", s(c, "timelimit"));
        });
        on("/order/confirmpay", r -> {
            Map<String, Object> c = st.cargo(r.q("cargo_id"));
            if (c == null) return o("result", "商品不存在");
            String phone = who(r), guestCode = "";
            if (phone == null && r.has("viewcode")) {
                String p = r.q("phone").trim();
                if (!phoneOk(p)) return o("result", "手机号码不正确");
                if (r.q("viewcode").trim().isEmpty()) return o("result", "emptycode");
                if (!st.checkSms(p, r.q("viewcode").trim(), r.q("viewsafecode"))) return o("result", "errcode");
                phone = p;
                guestCode = st.guestLogin(p);
            }
            if (phone == null) return o("result", "登录已失效，请重新登录");
            int n = num(r.q("num"), 1), pkg = pkgIndex(r.q("attr"));
            if (n < 1 || (s(c, "cargo_limit_buy_way").equals("3") && n > 1)) return o("result", "购买数量不正确");
            if (c.get("pkg") != null && pkg < 0) return o("result", "请先选择套餐");
            Order x = st.newOrder(s(c, "truetype"), phone);
            x.cargoId = s(c, "cargo_id"); x.omId = s(c, "om_id"); x.title = s(c, "cargo_wap_title"); x.cover = s(c, "cargo_cover_url");
            x.num = n; x.attr = attrName(c, pkg); x.price = unit(c, pkg); x.subsidy = dec(s(c, "cargo_subsidy"));
            x.form.putAll(r.p);
            Map<String, Object> res = o("result", "success", "order_id", x.id, "order_sn", x.sn, "order_price", Store.money(x.due()), "order_truetype", x.type);
            if (!guestCode.isEmpty()) res.put("save_code", guestCode);
            return res;
        });
    }

    static int pkgIndex(String v) { return blank(v) ? -1 : num(v.substring(v.lastIndexOf('-') + 1), -1); }

    static BigDecimal unit(Map<String, Object> c, int pkg) {
        Map<String, Object> p = (Map<String, Object>) c.get("pkg");
        if (p != null && pkg >= 0 && pkg < ((List<?>) p.get("price")).size()) return dec(String.valueOf(((List<?>) p.get("price")).get(pkg)));
        return dec(s(c, "cargo_privilege"));
    }

    static String attrName(Map<String, Object> c, int pkg) {
        Map<String, Object> p = (Map<String, Object>) c.get("pkg");
        return p != null && pkg >= 0 && pkg < ((List<?>) p.get("val")).size() ? String.valueOf(((List<?>) p.get("val")).get(pkg)) : "";
    }

    Map<String, Object> settled(Order x) {
        if (x == null) return o("result", "noorder", "order_id", "", "order_truetype", "");
        return o("result", x.state.equals("unpaid") || x.state.equals("cancelled") ? "unpaid" : "success", "order_id", x.id, "order_truetype", x.type);
    }

    /** The order if the caller owns it. */
    Order own(Req r, String id) {
        Order x = st.order(id);
        String phone = who(r);
        return x != null && phone != null && phone.equals(x.phone) ? x : null;
    }

    String effect(Order x) {
        Map<String, Object> c = st.cargo(x.cargoId);
        long days = c == null ? 30 : ((Number) c.get("days")).longValue();
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(x.created + days * 86400000L));
    }

    /** Status the order rows show: 0 unpaid, 1 unconsumed / to ship, 2 to ship, 3 to receive, 4 done, 5 refunding, 6 refunded, 7 closed. */
    static String view(Order x) {
        switch (x.state) {
            case "unpaid": return "0";
            case "cancelled": return "7";
            case "refunding": return "5";
            case "refunded": return "6";
            case "closed": return "4";
        }
        if (x.type.equals("2")) return x.count("2") > 0 ? "5" : x.count("0") > 0 ? "1" : x.count("1") > 0 ? "4" : "6";
        if (x.type.equals("1")) return x.shipped ? "3" : "1";
        return "2";
    }

    /** Cake status 0-11 (boe_order_status). */
    static int boe(Order x) {
        switch (x.state) {
            case "unpaid": return 0;
            case "refunding": return 8;
            case "refunded": return 9;
            case "cancelled": return 10;
            case "closed": return 7;
            default: return x.shipped ? 4 : 1;
        }
    }

    /** Takeaway status 0-8 (woe_status). */
    static int woe(Order x) {
        switch (x.state) {
            case "unpaid": return 0;
            case "closed": return 5;
            case "refunding": return 6;
            case "refunded": return 7;
            case "cancelled": return 8;
            default: return x.shipped ? 4 : 1;
        }
    }

    /** The order-list filter: "" all, 0 unpaid, 1 unconsumed, 3 consumed, 2 refund, 5 to ship, 6 to receive, 7 refunding, 8 refunded. */
    static boolean matches(Order x, String status) {
        String v = view(x);
        switch (status) {
            case "": return true;
            case "0": return v.equals("0");
            case "1": return x.type.equals("2") && x.state.equals("paid") && x.count("0") > 0;
            case "3": return x.type.equals("2") && x.count("1") > 0;
            case "2": return v.equals("5") || v.equals("6");
            case "5": return x.type.equals("1") && x.state.equals("paid") && !x.shipped;
            case "6": return x.type.equals("1") && x.state.equals("paid") && x.shipped;
            case "7": return v.equals("5");
            case "8": return v.equals("6");
            default: return false;
        }
    }

    List<Order> mine(String phone, String status, String type) {
        List<Order> l = new ArrayList<>();
        synchronized (st) {
            for (Order x : st.orders)
                if (x.phone.equals(phone) && (blank(type) || x.type.equals(type)) && matches(x, status)) l.add(0, x);
        }
        return l;
    }

    String count(String phone, String status, String type) { return phone == null ? "0" : String.valueOf(mine(phone, status, type).size()); }

    Map<String, Object> row(Order x) {
        String first = "";
        for (String[] c : x.codes) if (c[2].equals("0")) { first = c[1]; break; }
        Map<String, Object> c = st.cargo(x.cargoId);
        Map<String, Object> m = o("order_id", x.id, "order_sn", x.sn, "order_truetype", x.type, "order_cargo_title", x.title,
                "order_price", Store.money(x.price), "order_num", String.valueOf(x.num), "cargo_limit_buy_way", c == null ? "0" : s(c, "cargo_limit_buy_way"),
                "cargo_oc_ifreserve", c == null ? "1" : s(c, "cargo_oc_ifreserve"), "order_cargo_cover", x.cover == null ? "" : x.cover,
                "order_oc_omid", x.omId, "view_order_status", view(x), "ov_passwd", first, "order_ifmultipart", x.num > 1 ? "1" : "0",
                "unconsumnum", String.valueOf(x.count("0")), "consumnum", String.valueOf(x.count("1")), "refundingnum", String.valueOf(x.count("2")),
                "order_ordertime", Store.time(x.created));
        if (x.type.equals("3")) { m.put("boe_order_status", String.valueOf(boe(x))); m.put("order_cargo_attr", "规格:" + x.attr); }
        return m;
    }

    Map<String, Object> detail(Order x) {
        Map<String, Object> c = st.cargo(x.cargoId), om = st.merchant(x.omId);
        List<Object> ovs = new ArrayList<>();
        String[][] look = {{"#86cb32", "未消费"}, {"#999999", "已消费"}, {"#eb9936", "退款中"}, {"#999999", "已退款"}};
        for (String[] v : x.codes) { String[] k = look[num(v[2], 0)]; ovs.add(o("ov_id", v[0], "ov_passwd", v[1], "ov_status_color", k[0], "ov_statusdes", k[1])); }
        String status = x.state.equals("unpaid") ? "0" : x.state.equals("paid") && (x.type.equals("2") ? x.count("0") > 0 : !x.shipped) ? "1" : "2";
        return o("result", "success", "order_id", x.id, "order_sn", x.sn, "order_status", status, "order_truetype", x.type,
                "view_order_status", view(x), "cargo_id", x.cargoId, "order_cargo_cover", x.cover, "order_cargo_title", x.title,
                "order_cargo_attr", x.attr, "order_num", String.valueOf(x.num), "cargo_intro", s(c, "cargo_wap_intro"),
                "cargo_limit_buy_way", s(c, "cargo_limit_buy_way"), "order_price", Store.money(x.price), "cargo_subsidy", x.subsidy.signum() == 0 ? "0" : Store.money(x.subsidy),
                "effecttime", effect(x), "ovs", ovs, "order_ordertime", Store.time(x.created), "cargo_oc_reservedesc", s(c, "reservedesc"),
                "cargo_oc_timelimit", s(c, "timelimit"),
                "om_viewname", s(om, "om_viewname"), "om_address", s(om, "om_address"), "om_phone", s(om, "om_phone"));
    }
}
