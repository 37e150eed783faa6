/*
 * Checks the Weibo share screen under Robolectric against one ShopServer started for the whole
 * class. open() launches WBShare with fixed goods extras. share() types words, clicks the button
 * that signs in and posts, waits for the screen to close and returns the post the server recorded.
 * The tests check the status text, the reuse of the token AccessTokenKeeper keeps, and that a
 * failed upload keeps the screen open.
 */
package com.melvorio.weibo;

import static com.melvorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.stub.ShopServer;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Weibo share: sign-in, the kept token and the post. */
@RunWith(RobolectricTestRunner.class)
public class WBShareJobTest {
    private static ShopServer server;

    @BeforeClass
    public static void startServer() {
        server = ShopServer.startForTests();
    }

    private static WBShare open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WBShare.class)
                .putExtra("wbshareTitle", "蜀香火锅双人套餐").putExtra("wbshareSummary", "牛油锅底")
                .putExtra("wbshareUrl", "http://mall.example/item/3001.html")
                .putExtra("wbsharePicurl", "http://pic.mall.example/attach/cargo/3001.310x310.jpg");
        return Robolectric.buildActivity(WBShare.class, i).setup().get();
    }

    private static Map<String, String> share(WBShare w, String words) {
        // Counting first lets the new post be found by index, whatever earlier tests left in the
        // shared list.
        List<Map<String, String>> posts = server.store().weiboPosts;
        int before = posts.size();
        ((EditText) w.findViewById(R.id.weiboedittext)).setText(words);
        w.findViewById(R.id.obtain_token_via_sso).performClick();
        assertTrue(waitFor(w::isFinishing));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, posts.size());
        return posts.get(before);
    }

    @Test
    public void signsInKeepsTheTokenAndPosts() {
        WBShare w = open();
        assertEquals("【蜀香火锅双人套餐】牛油锅底", ((TextView) w.findViewById(R.id.weiboshangpintext)).getText().toString());
        Map<String, String> post = share(w, "好吃");
        // The status is the typed words, a space, the preview text above, a space and the page
        // URL; the picture URL is sent separately as url.
        assertEquals("好吃 【蜀香火锅双人套餐】牛油锅底 http://mall.example/item/3001.html", post.get("status"));
        assertEquals("http://pic.mall.example/attach/cargo/3001.310x310.jpg", post.get("url"));
        String token = AccessTokenKeeper.readAccessToken(w).getToken();
        assertTrue(AccessTokenKeeper.readAccessToken(w).isSessionValid());
        assertEquals(token, post.get("access_token"));

        // A second screen finds the kept token still valid, says so, and posts with the same token
        // rather than a new one.
        WBShare again = open();
        assertTrue(((TextView) again.findViewById(R.id.token_text_view)).getText().toString()
                .startsWith("Token 仍在有效期内，无需再次登录。"));
        assertEquals(token, share(again, "再来").get("access_token"));
    }

    @Test
    public void aFailedPostSaysSoAndKeepsTheScreen() {
        WBShare w = open();
        // An empty reply from the upload endpoint makes the post fail; finally removes it because
        // the server is shared with the other test.
        server.store().replies.put("/2/statuses/upload_url_text.json", "");
        try {
            w.findViewById(R.id.obtain_token_via_sso).performClick();
            // Waits on the toast rather than on the screen finishing, since a failed post leaves
            // the screen open.
            assertTrue(waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(w.isFinishing());
        } finally {
            server.store().replies.remove("/2/statuses/upload_url_text.json");
        }
    }
}
