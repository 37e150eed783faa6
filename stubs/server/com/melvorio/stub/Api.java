// Part of the stand-in for the shop's API server, which can't be had here (see stubs/server/README.md).
package com.melvorio.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import com.melvorio.stub.Routes.Req;
import com.melvorio.stub.Store.Order;

/** Parses a request, picks the route by path (any host) and turns the answer into a reply; also the pages, images, update checks, referral and Weibo. */
@SuppressWarnings("unchecked")
final class Api extends Routes {
    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final Set<String> spreadImeis = new HashSet<>();

    Api(Store st) {
        super(st, new HashMap<>(), null);
        Orders ord = new Orders(st, routes);
        new Goods(st, routes, ord);
        new Leisure(st, routes);
        new Cake(st, routes, ord);
        for (String app : new String[]{"app_android_update.php", "tbh_app_android_update.php", "app_365_android_update.php", "app_job_android_update.php"})
            on("/mobile/update/" + app, r -> update(app));
        on("/appextend/spread", r -> {
            String sn = r.q("spread_person_sn").trim(), imei = r.q("imei");
            if (!md5(sn + md5(imei)).equalsIgnoreCase(r.q("screatesn"))) return o("result", "fail");
            if (st.find("members", "serial", sn) == null && st.memberByPhone(sn) == null && st.memberByUid(sn) == null) return o("result", "推荐码不存在");
            synchronized (spreadImeis) { if (!spreadImeis.add(imei)) return o("result", "mulerror"); }
            return o("result", "success");
        });
        // Any non-blank access_token is accepted, unlike Weibo's API, which rejects a token it did
        // not issue; posts are only kept in st.weiboPosts and nothing is published.
        Handler post = r -> {
            // These errors go out with HTTP status 200, because handle sends every handler answer
            // as 200; Weibo's API answers such errors with a 4xx status.
            if (blank(r.q("access_token"))) return o("error", "invalid_access_token", "error_code", 21332, "request", r.path);
            // Only empty text is refused; Weibo also refuses text over its length limit.
            if (r.q("status").trim().isEmpty()) return o("error", "content is null", "error_code", 20008, "request", r.path);
            synchronized (st) {
                st.weiboPosts.add(Map.of("access_token", r.q("access_token"), "status", r.q("status"), "url", r.q("url")));
                // Date.toString writes the time zone as a name, whereas Weibo's created_at gives a
                // numeric offset such as +0800.
                return o("id", 4000000000L + st.weiboPosts.size(), "text", r.q("status"), "created_at", new Date().toString(),
                        "original_pic", r.q("url"), "user", o("id", 1, "screen_name", "melvorio"));
            }
        };
        // The picture at url is never fetched, and url is echoed back as original_pic, whereas
        // Weibo downloads the picture and answers with its own picture links.
        on("/2/statuses/upload_url_text.json", post);
        on("/2/statuses/update.json", post);
        // pages the WebViews and share links open
        on("/oauth2/default.html", r -> page("微博授权", "<p>授权完成</p>"));
        on("/ad/home.html", r -> {
            StringBuilder b = new StringBuilder();
            for (Map<String, Object> c : st.list("cargos").subList(0, 3))
                b.append("<a href='http://mall.example/item/").append(s(c, "cargo_id")).append(".html'><img src='").append(s(c, "cargo_cover_url"))
                        .append("' width='30%'></a>");
            return page("推荐", b.toString());
        });
        on("/item", r -> {
            Map<String, Object> c = st.cargo(r.q("_id").replace(".html", ""));
            return c == null ? page("商品", "<p>商品不存在</p>") : page(s(c, "cargo_wap_title"), "<img src='" + s(c, "cargo_cover_url") + "'><p>" + s(c, "cargo_wap_intro")
                    + "</p><p>￥" + s(c, "cargo_privilege") + " <s>￥" + s(c, "cargo_price") + "</s></p>");
        });
        on("/shop.php", r -> {
            Map<String, Object> m = st.merchant(r.q("omid"));
            return m == null ? page("商家", "<p>商家不存在</p>") : page(s(m, "om_viewname"), "<p>" + s(m, "om_address") + "</p><p>" + s(m, "om_phone") + "</p><p>" + s(m, "om_intro") + "</p>");
        });
        on("/app", r -> page("Melvorio 客户端", "<p>扫码或点击下载 Melvorio 客户端。</p>"));
        on("/phone/app", r -> page("Melvorio 客户端", "<p>扫码或点击下载 Melvorio 客户端。</p>"));
        // UnionPay web pay: the stand-in cannot take money, so the page reports the payment as not made
        on("/webunionpay/testpay.php", r -> {
            Order x = st.order(r.q("ordersn"));
            String sn = x == null ? r.q("ordersn") : x.sn;
            return page("银联支付", "<p>" + r.q("title") + "</p><p>订单号：" + sn + "</p><p>金额：" + (x == null ? r.q("price") : Store.money(x.due())) + "元</p>"
                    + "<p>" + (x != null && !x.state.equals("unpaid") ? "订单已支付" : "银联支付暂不可用") + "</p>"
                    + "<button onclick=\"window.webpaydetail.showpayresult('" + (x != null && !x.state.equals("unpaid") ? "0000" : "9999") + "','" + sn + "','')\">返回</button>");
        });
    }

    private Object update(String app) {
        boolean main = app.equals("app_android_update.php") || app.equals("tbh_app_android_update.php");
        String name = main ? "melvorio.apk" : app.replace("_android_update.php", ".apk");
        return o("versionCode", String.valueOf(main ? st.updateVersionCode : 1), "verName", main ? "1." + st.updateVersionCode : "1.0",
                "url", "http://www.market.example/mobile/update/app_updatafile/" + name, "appFileName", "app_updatafile/" + name,
                "appSize", String.valueOf(apk(name).length), "appUpdateText", main ? "版本 " + st.updateVersionCode + "：修复已知问题" : "");
    }

    /** Every app's package is aapt's build of this one (property melvorio.apk, else target/resources.ap_) when present, else a stub archive. */
    private byte[] apk(String name) {
        try {
            Path built = st.dir.resolve(System.getProperty("melvorio.apk", "../../target/resources.ap_")).normalize();
            if (Files.exists(built)) return Files.readAllBytes(built);
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(b)) {
                z.putNextEntry(new java.util.zip.ZipEntry("README.txt"));
                z.write((name + ": placeholder package of the shop stand-in\n").getBytes(StandardCharsets.UTF_8));
            }
            return b.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    Reply handle(String method, String host, String target, String contentType, byte[] body) {
        Req r = new Req();
        r.method = method;
        r.host = host;
        int q = target.indexOf('?');
        r.path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
        if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
        if (q >= 0) form(r, target.substring(q + 1));
        if (body.length > 0 && !contentType.contains("json") && !contentType.contains("multipart")) form(r, new String(body, StandardCharsets.UTF_8));
        try {
            if (r.path.matches("(?i).*\\.(png|jpe?g|gif)$")) return image(r.path);
            if (r.path.endsWith(".apk")) return new Reply(200, "application/vnd.android.package-archive", apk(r.path.substring(r.path.lastIndexOf('/') + 1)));
            String set = st.replies.get(r.path);
            if (set != null) return new Reply(200, "text/html; charset=utf-8", set.getBytes(StandardCharsets.UTF_8));
            Handler h = routes.get(r.path);
            if (h == null && r.path.lastIndexOf('/') > 0) {
                h = routes.get(r.path.substring(0, r.path.lastIndexOf('/')));
                r.p.put("_id", r.path.substring(r.path.lastIndexOf('/') + 1));
            }
            if (h == null) return notFound(r);
            Object a;
            synchronized (st) { a = h.on(r); }
            if (a instanceof String) return new Reply(200, "text/html; charset=utf-8", ((String) a).getBytes(StandardCharsets.UTF_8));
            return new Reply(200, "application/json; charset=utf-8", Json.write(a).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return new Reply(500, "text/plain; charset=utf-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Reply notFound(Req r) {
        System.out.println("[shop stand-in] no route for " + r.method + " " + r.host + r.path + " " + r.p);
        return new Reply(404, "text/plain; charset=utf-8", ("no route: " + r.path).getBytes(StandardCharsets.UTF_8));
    }

    private static void form(Req r, String s) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            try {
                r.p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            } catch (Exception ex) {
                r.p.put(kv, "");
            }
        }
    }

    /** An image the data names, or a placeholder of the same kind chosen by the name (pic.mall.example/attach/..., share pictures). */
    private Reply image(String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        boolean png = name.toLowerCase(Locale.ROOT).endsWith(".png");
        Path dir = st.dir.resolve("img"), f = dir.resolve(name);
        if (!Files.isRegularFile(f)) {
            List<Path> all = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, png ? "*.png" : "*.jpg")) { ds.forEach(all::add); }
            Collections.sort(all);
            f = all.get(Math.floorMod(path.hashCode(), all.size()));
        }
        return new Reply(200, png ? "image/png" : "image/jpeg", Files.readAllBytes(f));
    }
}
