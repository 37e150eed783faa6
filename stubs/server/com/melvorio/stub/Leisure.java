// Part of the stand-in for the shop's API server, which can't be had here (see stubs/server/README.md).
package com.melvorio.stub;

import java.text.SimpleDateFormat;
import java.util.*;

/** Films, cinemas and show times (today and tomorrow), KTVs and express companies. */
@SuppressWarnings("unchecked")
final class Leisure extends Routes {
    Leisure(Store st, Map<String, Handler> routes) {
        super(st, routes, null);
        on("/movie/index", r -> {
            List<Object> films = new ArrayList<>(), cinemas = new ArrayList<>();
            for (Map<String, Object> f : showing())
                films.add(o("film_id", s(f, "film_id"), "film_name", s(f, "film_name"), "is3d", f.get("is3d"), "pic_url", s(f, "pic_url")));
            for (Map<String, Object> c : cinemas()) {
                List<Object> next = new ArrayList<>();
                int all = 0;
                for (Object[] sh : shows(s(c, "om_id"), null, 0)) {
                    all++;
                    if (((Map<String, Object>) sh[1]).get("isshowed").equals(0) && next.size() < 4)
                        next.add(o("time", ((Map<String, Object>) sh[1]).get("time"), "film_name", s((Map<String, Object>) sh[0], "film_name")));
                }
                cinemas.add(o("id", s(c, "om_id"), "briefname", s(c, "om_viewname"), "filmstate", all == 0 ? "2" : next.isEmpty() ? "1" : "0",
                        "minprice", minPrice(c), "schedules", next, "om_address", s(c, "om_address")));
            }
            return o("film_infos", films, "cinemainfos", cinemas);
        });
        on("/movie/hotshowfilm", r -> {
            boolean tomorrow = r.q("isnextday").equals("1");
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> f : showing()) {
                List<Object> today = new ArrayList<>(), next = new ArrayList<>();
                for (Map<String, Object> c : cinemas()) {
                    int n = 0;
                    for (Object[] sh : shows(s(c, "om_id"), s(f, "film_id"), 1)) n++;
                    if (n > 0) next.add(o("briefname", s(c, "om_viewname"), "film_count", String.valueOf(n), "id", s(c, "om_id")));
                }
                List<Object[]> all = new ArrayList<>();
                for (Map<String, Object> c : cinemas())
                    for (Object[] sh : shows(s(c, "om_id"), s(f, "film_id"), 0)) if (((Map<String, Object>) sh[1]).get("isshowed").equals(0)) all.add(new Object[]{c, sh[1]});
                all.sort(Comparator.comparing(a -> s((Map<String, Object>) a[1], "time")));
                for (Object[] a : all) today.add(o("time", s((Map<String, Object>) a[1], "time"), "cinema_brief_name", s((Map<String, Object>) a[0], "om_viewname")));
                l.add(o("film_id", s(f, "film_id"), "film_name", s(f, "film_name"), "is3d", f.get("is3d"), "film_short_intro", s(f, "film_short_intro"),
                        "pic_url", s(f, "pic_url"), "isnextday", tomorrow ? "1" : "0", "schedule", today, "cinemainfo", next));
            }
            return o("film_infos", l);
        });
        on("/movie/filminfo", r -> {
            Map<String, Object> f = st.find("films", "film_id", r.q("id"));
            if (f == null) return o("result", "empty");
            List<Object> cs = new ArrayList<>();
            for (Map<String, Object> c : cinemas()) {
                Map<String, Object> sch = schedules(s(c, "om_id"), s(f, "film_id"));
                if (sch == null) continue;
                sch.putAll(o("id", s(c, "om_id"), "briefname", s(c, "om_viewname"), "icon_url", s(c, "om_logo_url"), "cargos", tickets(c)));
                cs.add(sch);
            }
            return o("film_info", filmInfo(f), "cinemainfos", cs);
        });
        on("/movie/cinemainfo", r -> {
            Map<String, Object> c = st.merchant(r.q("id"));
            if (c == null || !s(c, "shop_id").equals("3914")) return o("result", "empty");
            List<Object> films = new ArrayList<>();
            for (Map<String, Object> f : showing()) {
                Map<String, Object> sch = schedules(s(c, "om_id"), s(f, "film_id"));
                if (sch == null) continue;
                sch.putAll(filmInfo(f));
                films.add(sch);
            }
            return o("cinemainfo", o("id", s(c, "om_id"), "briefname", s(c, "om_viewname"), "address", s(c, "om_address"),
                    "cinema_telephone", c.get("telephone"), "cargos", tickets(c), "film_info", films));
        });
        on("/movie/filmdetail", r -> {
            Map<String, Object> f = st.find("films", "film_id", r.q("id"));
            if (f == null) return o("result", "empty");
            Map<String, Object> m = filmInfo(f);
            for (String k : new String[]{"film_cates", "film_director", "film_actor", "film_intro"}) m.put(k, s(f, k));
            return o("film_info", m);
        });
        on("/movie/nextshowfilms", r -> {
            Map<String, List<Object>> months = new TreeMap<>();
            for (Map<String, Object> f : st.list("films")) {
                if (Boolean.TRUE.equals(f.get("showing"))) continue;
                Calendar d = (Calendar) st.today.clone();
                d.add(Calendar.DAY_OF_MONTH, ((Number) f.get("startsin")).intValue());
                String key = new SimpleDateFormat("yyyyMM").format(d.getTime());
                months.computeIfAbsent(key, k -> new ArrayList<>()).add(o("film_id", s(f, "film_id"), "film_poster_url", s(f, "pic_url"),
                        "film_name", s(f, "film_name"), "film_startshow_time", new SimpleDateFormat("yyyy-MM-dd").format(d.getTime())));
            }
            List<Object> l = new ArrayList<>();
            months.forEach((k, v) -> l.add(o("month", String.valueOf(Integer.parseInt(k.substring(4))), "info", v)));
            return o("films", l);
        });
        on("/ktv/list", r -> {
            int cate = num(r.q("cate_id"), 0);
            String shop = blank(r.q("shop_id")) || r.q("shop_id").equals("0") ? "4121" : r.q("shop_id");
            List<Object> cats = new ArrayList<>();
            cats.add(o("id", 0, "name", "全部"));
            Map<String, Object> sh = st.find("shops", "shop_id", shop);
            if (sh != null) for (Map<String, Object> c : (List<Map<String, Object>>) sh.get("categorys")) cats.add(o("id", num(s(c, "id"), 0), "name", s(c, "name")));
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> m : st.list("merchants")) {
                if (!s(m, "shop_id").equals(shop) || (cate != 0 && !s(m, "cate_id").equals(String.valueOf(cate)))) continue;
                if (r.q("tuan").equals("1") && !s(m, "isteambuy").equals("1")) continue;
                double d = metres(r.q("client_lat"), r.q("client_lng"), s(m, "om_lat"), s(m, "om_lng"));
                List<Object> deals = new ArrayList<>();
                for (Map<String, Object> c : dealsOf(m)) deals.add(deal(c));
                l.add(o("om_id", s(m, "om_id"), "om_viewname", s(m, "om_viewname"), "om_address", s(m, "om_address"),
                        "distance", d < 0 ? "" : String.valueOf(Math.round(d)), "cargo_count", s(m, "isteambuy").equals("1") && !deals.isEmpty() ? "1" : "0",
                        "om_logo_url", s(m, "om_logo_url"), "cargoList", deals));
            }
            if (!blank(r.q("client_lat"))) l.sort(NEAREST_FIRST);
            return o("data", o("categoryList", cats, "merchantList", page(l, num(r.q("page"), 1), num(r.q("perpage"), 10))));
        });
        on("/ktv/detail", r -> {
            Map<String, Object> m = st.merchant(r.q("om_id"));
            if (m == null) return o("result", "empty");
            List<Object> deals = new ArrayList<>();
            for (Map<String, Object> c : dealsOf(m)) deals.add(deal(c));
            Map<String, Object> d = new LinkedHashMap<>(m);
            d.put("cargoList", deals);
            return o("result", "success", "data", d);
        });
        on("/express/list", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> e : st.list("express")) {
                Map<String, Object> m = new LinkedHashMap<>(e);
                m.put("outlets", String.valueOf(((List<?>) e.get("outlets")).size()));
                m.remove("charges");
                l.add(m);
            }
            return o("data", o("currentData", l));
        });
        on("/express/detail", r -> {
            Map<String, Object> e = st.find("express", "e_id", r.q("_id"));
            return e == null ? o("result", "empty") : o("result", "success", "data", e);
        });
    }

    List<Map<String, Object>> dealsOf(Map<String, Object> m) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : st.list("cargos")) if (s(c, "om_id").equals(s(m, "om_id"))) l.add(c);
        return l;
    }

    static Map<String, Object> deal(Map<String, Object> c) {
        return o("cargo_id", s(c, "cargo_id"), "cargo_wap_title", s(c, "cargo_wap_title"), "real_price", s(c, "cargo_privilege"), "orgi_price", s(c, "cargo_price"),
                "cargo_paid_num", num(s(c, "cargo_paid_num"), 0), "cargo_oc_ifreserve", num(s(c, "cargo_oc_ifreserve"), 1),
                "cargo_oc_iftimelimit", num(s(c, "cargo_oc_iftimelimit"), 1), "cargo_cover_url", s(c, "cargo_cover_url"));
    }

    List<Map<String, Object>> cinemas() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : st.list("merchants")) if (s(m, "shop_id").equals("3914")) l.add(m);
        return l;
    }

    List<Map<String, Object>> showing() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> f : st.list("films")) if (Boolean.TRUE.equals(f.get("showing"))) l.add(f);
        return l;
    }

    static Map<String, Object> filmInfo(Map<String, Object> f) {
        return o("film_id", s(f, "film_id"), "pic_url", s(f, "pic_url"), "is3d", f.get("is3d"), "film_name", s(f, "film_name"),
                "film_short_intro", s(f, "film_short_intro"), "film_language", s(f, "film_language"), "film_minutes", s(f, "film_minutes"));
    }

    List<Object> tickets(Map<String, Object> cinema) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> c : dealsOf(cinema))
            l.add(o("cargo_id", s(c, "cargo_id"), "cargo_basic_title", s(c, "cargo_wap_title"), "cargo_wap_intro", s(c, "cargo_wap_intro"),
                    "real_price", s(c, "cargo_privilege"), "cargo_cover_url", s(c, "cargo_cover_url"), "backcolor", "1"));
        return l;
    }

    Object minPrice(Map<String, Object> cinema) {
        return dealsOf(cinema).stream().map(c -> dec(s(c, "cargo_privilege"))).min(Comparator.naturalOrder()).map(b -> (Object) b.stripTrailingZeros().toPlainString()).orElse(null);
    }

    /** Show times {film, S} of a cinema (one film or all) on day 0 (today) or 1 (tomorrow), by time. */
    List<Object[]> shows(String cinema, String film, int day) {
        List<Object[]> l = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map<String, Object> t : st.list("showtimes")) {
            if (!s(t, "cinema").equals(cinema) || (film != null && !s(t, "film").equals(film))) continue;
            Map<String, Object> f = st.find("films", "film_id", s(t, "film"));
            for (Object hm : (List<Object>) t.get("times")) {
                String[] p = hm.toString().split(":");
                Calendar c = (Calendar) st.today.clone();
                c.add(Calendar.DAY_OF_MONTH, day);
                c.set(Calendar.HOUR_OF_DAY, num(p[0], 0));
                c.set(Calendar.MINUTE, num(p[1], 0));
                long start = c.getTimeInMillis();
                int h = num(p[0], 0);
                l.add(new Object[]{f, o("time", hm.toString(), "isshowed", start < now ? 1 : 0,
                        "endtime", new SimpleDateFormat("HH:mm").format(new Date(start + num(s(f, "film_minutes"), 90) * 60000L)),
                        "times", h < 12 ? 0 : h < 18 ? 1 : 2, "film_id", s(f, "film_id"))});
            }
        }
        l.sort(Comparator.comparing(a -> s((Map<String, Object>) a[1], "time")));
        return l;
    }

    /** {schedules, film_count, hasshowed, todaytimestr, nextdaytimestr} of one film at one cinema, or null if it is not shown there. */
    Map<String, Object> schedules(String cinema, String film) {
        List<Object> today = new ArrayList<>(), next = new ArrayList<>();
        int left = 0, ended = 0;
        for (Object[] sh : shows(cinema, film, 0)) {
            today.add(sh[1]);
            if (((Map<String, Object>) sh[1]).get("isshowed").equals(1)) ended++; else left++;
        }
        for (Object[] sh : shows(cinema, film, 1)) next.add(sh[1]);
        if (today.isEmpty() && next.isEmpty()) return null;
        Calendar t = (Calendar) st.today.clone();
        String d0 = new SimpleDateFormat("M月d日").format(t.getTime());
        t.add(Calendar.DAY_OF_MONTH, 1);
        return o("schedules", o("today", today, "nextday", next), "film_count", String.valueOf(left), "hasshowed", ended > 0 ? 1 : 0,
                "todaytimestr", "今天" + d0, "nextdaytimestr", "明天" + new SimpleDateFormat("M月d日").format(t.getTime()));
    }
}
