/*
 * Checks the app's own request helpers against the ShopServer's store. For each shop id,
 * MelvorioApplication.foodData must return exactly the goods seeded for that shop. Assist.postData
 * must carry a phone login and then a favourite over https. The server is started once per class,
 * and its store is read directly to compare what the app received with what the server holds.
 */
package com.melvorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvorio.stub.ShopServer;
import com.melvorio.stub.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first commit's requests, sent through the proxy setting to the stand-in, come back with the store's data. */
@RunWith(RobolectricTestRunner.class)
public class ServerContractTest {
    private static ShopServer server;

    @BeforeClass
    public static void startServer() {
        server = ShopServer.startForTests();
    }

    /** The goods ids the store holds for one shop. */
    private static TreeSet<String> seeded(String shopId) {
        // A TreeSet makes the comparison with foodIds ignore order and duplicates; a shop with no
        // goods gives an empty set.
        TreeSet<String> ids = new TreeSet<String>();
        for (Map<String, Object> c : server.store().list("cargos")) {
            if (shopId.equals(c.get("shop_id"))) ids.add((String) c.get("cargo_id"));
        }
        return ids;
    }

    private static TreeSet<String> foodIds(int shopId) throws Exception {
        MelvorioApplication app = (MelvorioApplication) RuntimeEnvironment.getApplication();
        // foodData is called with an empty parameter list, so the shop is chosen by setting the
        // static goods_shop_id first; the static keeps the last shop asked for after this returns.
        MelvorioApplication.goods_shop_id = shopId;
        JSONArray goods = app.foodData(new ArrayList<NameValuePair>());
        TreeSet<String> ids = new TreeSet<String>();
        for (int i = 0; i < goods.length(); i++) {
            JSONObject g = goods.getJSONObject(i);
            // Every returned item must belong to the requested shop, whose id comes back as a
            // string, and must have a non-empty title.
            assertEquals(String.valueOf(shopId), g.getString("shop_id"));
            assertTrue(g.getString("cargo_wap_title").length() > 0);
            ids.add(g.getString("cargo_id"));
        }
        return ids;
    }

    @Test
    public void foodDataAnswersEachShopWithItsOwnGoods() throws Exception {
        // Two shops from the seeded store: each set must equal the store's own, hold more than one
        // item, and share nothing with the other, so an answer that ignored the shop id would
        // fail.
        TreeSet<String> food = foodIds(3792), beauty = foodIds(4119);
        assertEquals(seeded("3792"), food);
        assertEquals(seeded("4119"), beauty);
        assertTrue(food.size() > 1 && beauty.size() > 1);
        food.retainAll(beauty);
        assertTrue("two shops share no goods", food.isEmpty());
    }

    @Test
    public void loginThenFavouriteOverHttps() throws Exception {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        p.add(new BasicNameValuePair("phone", "13800138000"));
        p.add(new BasicNameValuePair("password", "wrong"));
        assertEquals("errpasswd", new JSONObject(Assist.postData("https://api.app.example//member/phonelogin", p)).getString("result"));
        // Replaces only the password pair in place, keeping the phone at index 0 for the second
        // login.
        p.set(1, new BasicNameValuePair("password", "123456"));
        JSONObject login = new JSONObject(Assist.postData("https://api.app.example//member/phonelogin", p));
        assertEquals("success", login.getString("result"));

        List<NameValuePair> keep = new ArrayList<NameValuePair>();
        // The favourite request carries the session from the login answer: its save_code and uid.
        keep.add(new BasicNameValuePair("save_code", login.getString("save_code")));
        keep.add(new BasicNameValuePair("uid", login.getString("uid")));
        keep.add(new BasicNameValuePair("cargo_id", "3051"));
        Assist.postData("https://api.app.mall.example//baobei/keepcargo", keep);
        // Removing cargo_id at index 2 leaves save_code and uid, the pair the favourites list
        // request sends.
        keep.remove(2);
        JSONArray favs = new JSONArray(Assist.postData("https://api.shop.example//baobei/cargokeeplist", keep));
        assertEquals("3051", favs.getJSONObject(0).getString("cargo_id"));
        // The store is checked as well as the reply, so the favourite must really be recorded
        // under the member's uid.
        assertTrue(server.store().favourites.get(login.getString("uid")).contains("3051"));
        // An order id the store does not hold yields null rather than an exception.
        Store.Order none = server.store().order("no-such-order");
        assertEquals(null, none);
    }
}
