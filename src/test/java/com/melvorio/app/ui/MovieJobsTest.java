/*
 * Exercises the movie screens under Robolectric. Each activity is opened with an optional "id"
 * extra, and the expected values are read from the ShopServer store: films, showtimes, merchants
 * and cargos. Helper queries rebuild what each screen should show. showing filters films, times
 * and upcoming read showtimes, cinemasOf and filmsAt join merchants to films through showtimes,
 * deals lists a cinema's cargos, and price formats numbers the way the screens do. tapTarget and
 * find locate a row by its visible text. Expectations built from upcoming, tomorrow and the
 * nextshowfilms dates follow the clock, so they differ with when the test runs. The last test
 * overrides replies one path at a time and removes each override in finally.
 */
package com.melvorio.app.ui;

import static com.melvorio.TestSupport.drag;
import static com.melvorio.TestSupport.opened;
import static com.melvorio.TestSupport.rows;
import static com.melvorio.TestSupport.shown;
import static com.melvorio.TestSupport.text;
import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.adapter.movieIndexAdapter;
import com.melvorio.app.ui.movie.cinemainfo;
import com.melvorio.app.ui.movie.filmdetail;
import com.melvorio.app.ui.movie.filminfo;
import com.melvorio.app.ui.movie.hotfilm;
import com.melvorio.app.ui.movie.index;
import com.melvorio.app.ui.movie.nextshowfilms;
import com.melvorio.app.view.XListView;
import com.melvorio.stub.ShopServer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Movies: the movie home, hot films, a film's cinemas, a cinema, film details and upcoming films. */
@RunWith(RobolectricTestRunner.class)
public class MovieJobsTest {
    @BeforeClass
    public static void startServer() {
        // The returned server is not kept; every helper below calls startForTests again to reach
        // the store.
        ShopServer.startForTests();
    }

    /**
     * The "id" extra is added only when id is non-null. The method waits until the view shownId
     * exists, which is how each test knows the screen has drawn its loaded data, and fails if
     * waitFor gives up.
     */
    private static <T extends Activity> T open(Class<T> c, String id, int shownId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        if (id != null) i.putExtra("id", id);
        T a = Robolectric.buildActivity(c, i).setup().get();
        assertTrue(waitFor(() -> a.findViewById(shownId) != null));
        return a;
    }

    /** The nearest clickable view holding a TextView with this text. */
    private static View tapTarget(View root, String text) {
        // Climbs from the TextView with that exact text to the first ancestor with a click
        // listener, which is the view whose click the screen handles.
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    private static View find(View v, String text) {
        // Depth-first in child order, so the first TextView whose whole text equals the argument
        // wins; a partial match does not count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static TextView cell(View day, int tab, int row, int col, int id) {
        // Walks TableLayout tab, then its TableRow at row, then that row's child at col, and
        // finally looks up id inside that cell.
        return (TextView) ((TableRow) ((TableLayout) day.findViewById(tab)).getChildAt(row)).getChildAt(col).findViewById(id);
    }

    private static String tomorrow() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        // The expected label for the next-day tab: a fixed prefix followed by the month and day
        // without leading zeros, using the default time zone and locale.
        return "明天" + new SimpleDateFormat("M月d日").format(c.getTime());
    }

    private static List<Map<String, Object>> list(String name) {
        return ShopServer.startForTests().store().list(name);
    }

    private static String v(Map<String, Object> m, String k) {
        return String.valueOf(m.get(k));
    }

    private static Map<String, Object> film(String id) {
        return ShopServer.startForTests().store().find("films", "film_id", id);
    }

    private static String cinema(String id) {
        return v(ShopServer.startForTests().store().merchant(id), "om_viewname");
    }

    /** A price as the screens show it: "35.00" gives "35". */
    private static String price(Object p) {
        // stripTrailingZeros alone would turn "100" into 1E+2; toPlainString keeps "100". For
        // example, "29.50" gives "29.5".
        return new BigDecimal(String.valueOf(p)).stripTrailingZeros().toPlainString();
    }

    /** Films now showing, in the store's order. */
    private static List<Map<String, Object>> showing() {
        List<Map<String, Object>> l = new ArrayList<>();
        // Boolean.TRUE.equals counts a missing or non-Boolean "showing" value as not showing.
        for (Map<String, Object> f : list("films")) if (Boolean.TRUE.equals(f.get("showing"))) l.add(f);
        return l;
    }

    /** Show times ("HH:mm") of a film at a cinema, as the store lists them. */
    private static List<String> times(String cinema, String film) {
        List<String> l = new ArrayList<>();
        for (Map<String, Object> t : list("showtimes"))
            if (v(t, "cinema").equals(cinema) && v(t, "film").equals(film)) for (Object hm : (List<?>) t.get("times")) l.add(hm.toString());
        return l;
    }

    /** Today's show times still to come as "HH:mm film_id", by time; a null cinema or film matches any. */
    private static List<String> upcoming(String cinema, String film) {
        // "HH:mm" is zero-padded, so comparing strings orders times correctly. compareTo > 0 keeps
        // only shows strictly after the current minute, so a 00:00 show is never upcoming.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        List<String> l = new ArrayList<>();
        for (Map<String, Object> t : list("showtimes"))
            if ((cinema == null || v(t, "cinema").equals(cinema)) && (film == null || v(t, "film").equals(film)))
                for (Object hm : (List<?>) t.get("times")) if (hm.toString().compareTo(now) > 0) l.add(hm + " " + v(t, "film"));
        // Each entry starts with its time, so sorting orders entries by time and then by film id.
        // For example, "09:30 502" comes before "14:00 501", and substring(6) gives back the film
        // id.
        Collections.sort(l);
        return l;
    }

    /** Cinema ids showing the film, in the store's order. */
    private static List<String> cinemasOf(String film) {
        List<String> l = new ArrayList<>();
        for (Map<String, Object> m : list("merchants"))
            if (v(m, "shop_id").equals("3914") && !times(v(m, "om_id"), film).isEmpty()) l.add(v(m, "om_id"));
        return l;
    }

    /** Films shown at the cinema, in the store's order. */
    private static List<Map<String, Object>> filmsAt(String cinema) {
        List<Map<String, Object>> l = new ArrayList<>();
        // Only films that are showing are considered, so a film with times at the cinema but no
        // "showing" flag is left out.
        for (Map<String, Object> f : showing()) if (!times(cinema, v(f, "film_id")).isEmpty()) l.add(f);
        return l;
    }

    private static List<Map<String, Object>> deals(String cinema) {
        List<Map<String, Object>> l = new ArrayList<>();
        // om_id is compared as a string, and the order is the store's cargo order, which the
        // screens' first deal is checked against.
        for (Map<String, Object> c : list("cargos")) if (v(c, "om_id").equals(cinema)) l.add(c);
        return l;
    }

    @Test
    public void homeShowsTopFilmsAndCinemasAndOpensThem() {
        // Waits for m_index_btn1, the second film slot in the top strip.
        index a = open(index.class, null, R.id.m_index_btn1);
        View root = a.getWindow().getDecorView();
        assertEquals("电影", text(root, R.id.m_head_title));
        // With six or more films showing, the six-slot strip is shown and the grid is hidden; the
        // next test covers the grid.
        assertEquals(View.VISIBLE, shown(root, R.id.m_index_top_linearLayout_to6));
        assertEquals(View.GONE, shown(root, R.id.m_index_top_tableLayout));
        int[] names = {R.id.m_index_textView1, R.id.m_index_textView2, R.id.m_index_textView3,
                R.id.m_index_textView4, R.id.m_index_textView5, R.id.m_index_textView6};
        List<Map<String, Object>> films = showing();
        // The six slots hold the first six showing films in store order, so the store must have at
        // least six.
        for (int i = 0; i < 6; i++) assertEquals(v(films.get(i), "film_name"), text(root, names[i]));
        assertEquals(Boolean.TRUE.equals(films.get(0).get("is3d")) ? View.VISIBLE : View.GONE, shown(root, R.id.m_index_ImageView1_is3d));
        assertEquals(Boolean.TRUE.equals(films.get(1).get("is3d")) ? View.VISIBLE : View.GONE, shown(root, R.id.m_index_ImageView2_is3d));
        // The second slot opens the second showing film.
        root.findViewById(R.id.m_index_btn2).performClick();
        opened(a, filminfo.class, "id", v(films.get(1), "film_id"));

        // 264 shows only at 00:00, 265 shows nothing, 263 has a 23:59 show.
        View ended = tapTarget(root, cinema("264")), none = tapTarget(root, cinema("265")), on = tapTarget(root, cinema("263"));
        assertEquals("今日已结束放映", text(ended, R.id.m_index_main_timer_none));
        assertEquals(View.GONE, shown(ended, R.id.m_index_main_price_linear));
        assertEquals("尚未发布影讯哦", text(none, R.id.m_index_main_timer_none));
        BigDecimal min = null;
        // Keeps the lowest cargo_privilege among cinema 261's deals, compared as BigDecimal; that
        // minimum is the price the cinema row shows.
        for (Map<String, Object> c : deals("261")) min = min == null || new BigDecimal(v(c, "cargo_privilege")).compareTo(min) < 0 ? new BigDecimal(v(c, "cargo_privilege")) : min;
        assertEquals(price(min), text(tapTarget(root, cinema("261")), R.id.m_index_main_price));
        ViewGroup times = on.findViewById(R.id.m_index_main_timer);
        List<String> next = upcoming("263", null);
        // The row lists at most four upcoming shows across all films. The last child is therefore
        // the min(4, n)th entry: with 6 upcoming shows it is entry 3, with 2 it is entry 1.
        String show = next.get(Math.min(4, next.size()) - 1);
        View last = times.getChildAt(times.getChildCount() - 1);
        // substring(0, 5) is the "HH:mm" part of the entry.
        assertEquals(show.substring(0, 5), text(last, R.id.m_index_timer));
        assertEquals(v(film(show.substring(6)), "film_name"), text(last, R.id.m_index_moviename));
        assertEquals(View.GONE, shown(on, R.id.m_index_main_timer_none));
        // Tapping a cinema row opens cinemainfo with that cinema's id, even for a cinema with no
        // shows.
        none.performClick();
        opened(a, cinemainfo.class, "id", "265");
        root.findViewById(R.id.gohotfilm).performClick();
        opened(a, hotfilm.class, null, null);
    }

    @Test
    public void fewerThanFiveFilmsFillAGridWhoseCellsOpenTheFilm() throws Exception {
        index a = open(index.class, null, R.id.m_index_btn1);
        ArrayList<JSONObject> data = new ArrayList<JSONObject>();
        // Four films with an empty cinemainfos list; the adapter is built directly so the film
        // count can be smaller than in the store.
        data.add(new JSONObject("{\"film_infos\":[{\"film_id\":\"1\",\"film_name\":\"A\",\"is3d\":false,\"pic_url\":\"\"},"
                + "{\"film_id\":\"2\",\"film_name\":\"B\",\"is3d\":true,\"pic_url\":\"\"},"
                + "{\"film_id\":\"3\",\"film_name\":\"C\",\"is3d\":false,\"pic_url\":\"\"},"
                + "{\"film_id\":\"4\",\"film_name\":\"D\",\"is3d\":false,\"pic_url\":\"\"}],\"cinemainfos\":[]}"));
        View row = new movieIndexAdapter(data, a).getView(0, null, null);
        TableLayout grid = row.findViewById(R.id.m_index_top_tableLayout);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, shown(row, R.id.m_index_top_linearLayout_to6));
        // Four films fill a grid of three cells per row: row 0 holds A, B and C, and row 1 holds
        // D.
        assertEquals(2, grid.getChildCount());
        assertEquals(3, ((TableRow) grid.getChildAt(0)).getChildCount());
        // Column 1 of row 0 is B (film id 2), whose is3d is true, so its 3D mark must be visible.
        View b = ((TableRow) grid.getChildAt(0)).getChildAt(1);
        assertEquals("B", text(b, R.id.m_index_textView));
        assertEquals(View.VISIBLE, shown(b, R.id.m_index_ImageView_is3d));
        b.performClick();
        opened(a, filminfo.class, "id", "2");
        ((TableRow) grid.getChildAt(1)).getChildAt(0).performClick();
        opened(a, filminfo.class, "id", "4");
    }

    @Test
    public void hotFilmsShowTodayAndTomorrowAndOpenFilms() {
        hotfilm a = open(hotfilm.class, null, R.id.m_hotfilm_title);
        ListView list = a.findViewById(R.id.movie_hotfilm_List);
        assertEquals("热映电影", text(a.getWindow().getDecorView(), R.id.m_head_title));
        assertTrue(a.findViewById(R.id.m_hotfilm_today).isSelected());
        Map<String, Object> top = showing().get(0);
        String id = v(top, "film_id");
        // Child 1 holds the first showing film, as the title and description checks confirm.
        View first = list.getChildAt(1);
        assertTrue(text(first, R.id.m_hotfilm_title).startsWith(v(top, "film_name")));
        assertEquals(v(top, "film_short_intro"), text(first, R.id.m_hotfilm_desc));
        assertEquals(View.VISIBLE, shown(first, R.id.m_hotfilm_timer));
        assertEquals(View.GONE, shown(first, R.id.m_hotfilm_tomorrow_timer));
        TableRow shows = (TableRow) ((TableLayout) first.findViewById(R.id.m_hotfilm_timer)).getChildAt(0);
        assertEquals(3, shows.getChildCount());
        // On today's tab, the first cell is the film's earliest upcoming show at any cinema,
        // because upcoming was called with a null cinema.
        assertEquals(upcoming(null, id).get(0).substring(0, 5), text(shows.getChildAt(0), R.id.m_hotfilm_timer_1));

        a.findViewById(R.id.m_hotfilm_tomorrow).performClick();
        // Switching to tomorrow reloads the rows, so the test waits on the row's tomorrow grid
        // becoming visible instead of checking at once.
        assertTrue(waitFor(() -> list.getChildAt(1).findViewById(R.id.m_hotfilm_tomorrow_timer).getVisibility() == View.VISIBLE));
        assertTrue(a.findViewById(R.id.m_hotfilm_tomorrow).isSelected());
        View row = list.getChildAt(1);
        assertEquals(View.GONE, shown(row, R.id.m_hotfilm_timer));
        TableLayout grid = row.findViewById(R.id.m_hotfilm_tomorrow_timer);
        assertEquals(3, grid.getChildCount());
        View c = ((TableRow) grid.getChildAt(0)).getChildAt(0);
        List<String> at = cinemasOf(id);
        // The first tomorrow cell joins three texts: the first cinema's name, its number of show
        // times for the film, and a fixed unit.
        assertEquals(cinema(at.get(0)) + " " + times(at.get(0), id).size() + " 场", text(c, R.id.m_hotfilm_timer_tomorrow_1) + " "
                + text(c, R.id.m_hotfilm_timer_tomorrow_2) + " " + text(c, R.id.m_hotfilm_timer_tomorrow_3));
        // Cells are laid out two per row, so the slot right after the last cinema is at row
        // size/2, column size%2, and it must be INVISIBLE. For example, with 5 cinemas the checked
        // slot is row 2, column 1.
        assertEquals(View.INVISIBLE, shown(((TableRow) grid.getChildAt(at.size() / 2)).getChildAt(at.size() % 2), R.id.m_hotfilm_timer_tomorrow_1));

        // Position 2 is the second showing film.
        list.performItemClick(list.getChildAt(2), 2, 0);
        opened(a, filminfo.class, "id", v(showing().get(1), "film_id"));
        a.findViewById(R.id.m_nextshowfilms_btn).performClick();
        opened(a, nextshowfilms.class, null, null);
    }

    @Test
    public void filmInfoShowsCinemasAndTheirShowtimes() {
        Map<String, Object> f = film("502");
        // The cinema strip follows the order of cinemasOf, so ended is also the child index of
        // cinema 264.
        List<String> at = cinemasOf("502");
        String near = at.get(0);
        int ended = at.indexOf("264"); // shows only at 00:00
        filminfo a = open(filminfo.class, "502", R.id.m_filminfo_movie_cargos_buy);
        View root = a.getWindow().getDecorView();
        assertEquals(v(f, "film_name"), text(root, R.id.m_head_title));
        assertEquals(v(f, "film_language") + "  " + v(f, "film_minutes") + "分钟", text(root, R.id.m_filminfo_minutes));
        ViewGroup cinemas = root.findViewById(R.id.m_filminfo_top_view);
        assertEquals(at.size(), cinemas.getChildCount());
        assertEquals("今日已结束", text(cinemas.getChildAt(ended), R.id.m_filminfo_shengyu));
        assertEquals(cinema(near), text(root, R.id.m_filminfo_movie_cargos_title));
        // The first cinema is selected by default, and its price is its first deal's privilege,
        // formatted and padded with a space on each side.
        assertEquals(" " + price(deals(near).get(0).get("cargo_privilege")) + " ", text(root, R.id.m_filminfo_movie_cargos_jiage_num));
        assertEquals("立即购买", text(root, R.id.m_filminfo_movie_cargos_buy));

        View next = root.findViewById(R.id.m_filminfo_movie_nextday);
        assertEquals(tomorrow(), ((TextView) next).getText().toString());
        next.performClick();
        assertTrue(next.isSelected());
        View day = root.findViewById(R.id.m_filminfo_movie_schedules);
        // The three times fall into the morning, midday and evening tables in that order. This
        // relies on the store holding exactly one show of film 502 in each part of the day at that
        // cinema.
        List<String> t = times(near, "502"); // one morning, one afternoon, one evening show
        assertEquals(t.get(0), cell(day, R.id.m_filminfo_movie_day_zaoshang_tab, 0, 0, R.id.m_filminfo_movie_title_today).getText().toString());
        // The end time is the start plus film_minutes, printed by LocalTime as "HH:mm": for
        // example "10:00" with 120 minutes gives "12:00".
        assertEquals(LocalTime.parse(t.get(0)).plusMinutes(Long.parseLong(v(f, "film_minutes"))) + "散场",
                cell(day, R.id.m_filminfo_movie_day_zaoshang_tab, 0, 0, R.id.m_filminfo_movie_title_timeend).getText().toString());
        assertEquals(t.get(1), cell(day, R.id.m_filminfo_movie_day_zhongwu_tab, 0, 0, R.id.m_filminfo_movie_title_today).getText().toString());
        assertEquals(t.get(2), cell(day, R.id.m_filminfo_movie_day_wanshang_tab, 0, 0, R.id.m_filminfo_movie_title_today).getText().toString());
        assertEquals(View.GONE, shown(root, R.id.m_filminfo_movie_openall));
        root.findViewById(R.id.m_filminfo_movie_cargos_buy).performClick();
        opened(a, cinemainfo.class, "id", near);

        // Selecting the cinema whose only show has ended hides the price and the morning table and
        // swaps the button text. The toggle then shows the ended show again, marked as ended.
        cinemas.getChildAt(ended).performClick();
        assertEquals(cinema("264"), text(root, R.id.m_filminfo_movie_cargos_title));
        assertEquals("进入影院", text(root, R.id.m_filminfo_movie_cargos_buy));
        assertEquals(View.GONE, shown(root, R.id.m_filminfo_movie_cargos_jiage));
        assertEquals(View.GONE, shown(root, R.id.m_filminfo_movie_day_zaoshang));
        assertEquals("展开已结束场次", text(root, R.id.m_filminfo_movie_openall_text));
        root.findViewById(R.id.m_filminfo_movie_openall).performClick();
        assertEquals("收起已结束场次", text(root, R.id.m_filminfo_movie_openall_text));
        // The schedule view is looked up again after the toggle instead of reusing the earlier
        // reference.
        day = root.findViewById(R.id.m_filminfo_movie_schedules);
        assertEquals("已结束", cell(day, R.id.m_filminfo_movie_day_zaoshang_tab, 0, 0, R.id.m_filminfo_movie_title_timeend).getText().toString());
        root.findViewById(R.id.m_filminfo_movie_cargos_buy).performClick();
        opened(a, cinemainfo.class, "id", "264");
        root.findViewById(R.id.m_filminfo_top_click).performClick();
        opened(a, filmdetail.class, "id", "502");
    }

    @Test
    public void cinemaShowsDealsAndFilmsAndOpensThem() {
        Map<String, Object> c = ShopServer.startForTests().store().merchant("261");
        List<Map<String, Object>> offers = deals("261"), films = filmsAt("261");
        cinemainfo a = open(cinemainfo.class, "261", R.id.m_cinemainfo_movie_title);
        View root = a.getWindow().getDecorView();
        assertEquals(v(c, "om_viewname"), text(root, R.id.m_head_title));
        assertEquals(v(c, "om_viewname"), text(root, R.id.m_cinemainfo_longtitle));
        root.findViewById(R.id.m_cinemainfo_phone).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dialing uses the first entry of the cinema's telephone list.
        assertEquals("tel:" + ((List<?>) c.get("telephone")).get(0), dial.getDataString());

        ViewGroup deals = root.findViewById(R.id.m_cinemainfo_top_box);
        // Only two deals are shown at first. The expand control adds the rest, which is why child
        // 2 can only be tapped after expanding.
        assertEquals(2, deals.getChildCount());
        assertEquals(v(offers.get(0), "cargo_wap_title"), text(deals.getChildAt(0), R.id.m_cinemainfo_cargo_title));
        assertEquals(price(offers.get(0).get("cargo_privilege")), text(deals.getChildAt(0), R.id.m_cinemainfo_cargo_price));
        assertEquals("点击查看全部" + offers.size() + "条团购", text(root, R.id.m_cinemainfo_cargo_openall_text));
        root.findViewById(R.id.m_cinemainfo_cargo_openall).performClick();
        assertEquals(offers.size(), deals.getChildCount());
        assertEquals("点击收起团购", text(root, R.id.m_cinemainfo_cargo_openall_text));
        deals.getChildAt(2).performClick();
        opened(a, detail.class, "detail_id", v(offers.get(2), "cargo_id"));

        ViewGroup strip = root.findViewById(R.id.m_cinemainfo_top_view);
        assertEquals(films.size(), strip.getChildCount());
        assertTrue(text(root, R.id.m_cinemainfo_movie_title).startsWith(v(films.get(0), "film_name")));
        // Choosing the second film in the strip updates the title and description. Tapping the
        // title then opens that film's details.
        strip.getChildAt(1).performClick();
        assertTrue(text(root, R.id.m_cinemainfo_movie_title).startsWith(v(films.get(1), "film_name")));
        assertEquals(v(films.get(1), "film_short_intro"), text(root, R.id.m_cinemainfo_desc));
        root.findViewById(R.id.m_cinemainfo_title).performClick();
        opened(a, filmdetail.class, "id", v(films.get(1), "film_id"));

        // Cinema 265 has no shows, so the no-info view is shown and the content box is hidden.
        cinemainfo empty = open(cinemainfo.class, "265", R.id.m_cinemainfo_noinfo);
        assertEquals(View.VISIBLE, shown(empty.getWindow().getDecorView(), R.id.m_cinemainfo_noinfo));
        assertEquals(View.GONE, shown(empty.getWindow().getDecorView(), R.id.m_cinemainfo_box));
    }

    @Test
    public void filmDetailAndUpcomingFilms() {
        Map<String, Object> f = film("501");
        filmdetail d = open(filmdetail.class, "501", R.id.m_filmdetail_qita);
        View root = d.getWindow().getDecorView();
        assertTrue(waitFor(() -> v(f, "film_name").equals(text(root, R.id.m_head_title))));
        assertEquals(v(f, "film_cates"), text(root, R.id.m_filmdetail_leixing));
        assertEquals(v(f, "film_director"), text(root, R.id.m_filmdetail_daoyan));
        assertEquals(v(f, "film_actor"), text(root, R.id.m_filmdetail_zhuyan));
        // The 3D prefix appears only when is3d is TRUE; language and minutes are separated by
        // three spaces.
        assertEquals((Boolean.TRUE.equals(f.get("is3d")) ? "3D   " : "") + v(f, "film_language") + "   " + v(f, "film_minutes") + "分钟",
                text(root, R.id.m_filmdetail_qita));
        assertEquals(v(f, "film_intro"), text(root, R.id.m_filmdetail_jianjie));

        nextshowfilms n = open(nextshowfilms.class, null, R.id.m_nextshowfilms_month);
        View groups = n.getWindow().getDecorView();
        assertEquals("即将上映", text(groups, R.id.m_head_title));
        Map<String, Object> soon = film("504");
        Calendar c = Calendar.getInstance();
        // Film 504 opens startsin days from today. The month header and the yyyy-MM-dd date are
        // derived from that offset, so they move with the clock.
        c.add(Calendar.DAY_OF_MONTH, ((Number) soon.get("startsin")).intValue());
        assertEquals((c.get(Calendar.MONTH) + 1) + "月", text(groups, R.id.m_nextshowfilms_month));
        View film = tapTarget(groups, v(soon, "film_name"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), text(film, R.id.m_nextshowfilms_textView_timer));
        TableRow row = (TableRow) film.getParent();
        assertEquals(3, row.getChildCount());
        // The row holding film 504 has three cells, and the third is an unused INVISIBLE slot.
        assertEquals(View.INVISIBLE, shown(row.getChildAt(2), R.id.m_nextshowfilms_textView));
        film.performClick();
        opened(n, filmdetail.class, "id", "504");
    }

    /** The refresh header is closed and the list was told of every change to its rows. */
    private static boolean settled(XListView list) {
        // XListView's count must equal its adapter's count, and its header hint must be back to
        // the normal string, so a refresh still in progress or not yet reported does not pass.
        return list.getCount() == list.getAdapter().getCount()
                && list.getContext().getString(R.string.xlistview_header_hint_normal).equals(text(list, R.id.xlistview_header_hint_textview));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFailedOrMalformedReplyClosesTheDialogAndTheRefreshAndTellsTheList() {
        // screen, path, list, id extra, a first-load reply it cannot use
        Object[][] screens = {{index.class, "/movie/index", R.id.movie_mian_List, null, "oops"},
                {hotfilm.class, "/movie/hotshowfilm", R.id.movie_hotfilm_List, null, "{}"},
                {filminfo.class, "/movie/filminfo", R.id.movie_filminfo_List, "502", "{}"},
                {cinemainfo.class, "/movie/cinemainfo", R.id.movie_cinemainfo_List, "261", "{}"},
                {filmdetail.class, "/movie/filmdetail", R.id.movie_filmdetail_List, "501", "{}"},
                {nextshowfilms.class, "/movie/nextshowfilms", R.id.movie_nextshowfilms_List, null, "oops"}};
        Map<String, String> replies = ShopServer.startForTests().store().replies;
        for (Object[] s : screens) {
            Class<? extends Activity> c = (Class<? extends Activity>) s[0];
            String path = (String) s[1];
            int listId = (Integer) s[2];
            try {
                // The first open must succeed with the normal reply, filling the list and closing
                // the loading dialog, before any reply is broken.
                Activity a = open(c, (String) s[3], listId);
                XListView list = a.findViewById(listId);
                assertTrue(path, waitFor(() -> rows(list).getCount() > 0 && !ShadowDialog.getLatestDialog().isShowing()));
                // From here the path answers "oops". The drag then starts a refresh that gets the
                // bad reply, and settled requires the header to close and the list to be told of
                // its rows.
                replies.put(path, "oops");
                drag(list, 50, 450);
                assertTrue(path, waitFor(() -> settled(list)));
                // A fresh instance opened with the unusable first-load reply must still close its
                // dialog and settle. finally removes the override so the next screen and later
                // tests get normal replies.
                replies.put(path, (String) s[4]);
                Activity b = open(c, (String) s[3], listId);
                assertTrue(path, waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && settled(b.findViewById(listId))));
            } finally {
                replies.remove(path);
            }
        }
    }
}
