/*
 * Boots the ShopServer, then creates and resumes the main launcher Activity under Robolectric on a
 * fixed 360×640 dp screen. It waits until the guess list holds more than two rows and walks the
 * visible view tree to print every non-empty text. It then renders the decor view into a PNG
 * written next to test-classes, and asserts one expected heading last, so the screenshot exists
 * even when that check fails.
 */
package com.melvorio;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvorio.app.ui.main;
import com.melvorio.stub.ShopServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the stand-in server, then the launcher main under Robolectric. Prints the texts
 * on the screen and saves a screenshot as main.png in the build directory (target/ by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void startsMain() throws Exception {
        ShopServer.startForTests();
        main activity = Robolectric.buildActivity(main.class).setup().get();
        ListView feed = activity.findViewById(R.id.guess_lstv);
        // Counting more than two rows, not just checking for an adapter, means the data loaded
        // from the server has arrived; waitFor idles the main looper so the background load can
        // deliver its rows.
        assertTrue(TestSupport.waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 2));
        // A further 300 ms of idling lets work queued after the rows arrive finish before any text
        // is read or drawn.
        TestSupport.settle(300);

        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(decor, texts);
        System.out.println("---- main shows ----");
        for (String t : texts) {
            System.out.println(t);
        }

        // setup() has already laid out the decor view, so its width and height give the window
        // size and drawing it captures the whole screen.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // the build directory holds test-classes/com/melvorio/StartApp.class
        File dir = new File(ClassLoader.getSystemResource("com/melvorio/StartApp.class").toURI())
                .getParentFile().getParentFile().getParentFile().getParentFile();
        File png = new File(dir, "main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        // The assertion comes after the PNG is written, so a missing text still leaves a
        // screenshot to inspect.
        assertTrue(texts.contains("猜你喜欢"));
    }

    /**
     * Depth-first, in tree order, so texts come out parent before children. A view that is not
     * shown or has no visible rectangle is skipped together with its whole subtree. Buttons and
     * EditTexts are TextViews, so their non-empty texts are collected too.
     */
    private static void collectTexts(View v, List<String> texts) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
