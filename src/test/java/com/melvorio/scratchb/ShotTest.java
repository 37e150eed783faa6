package com.melvorio.scratchb;

import static com.melvorio.TestSupport.settle;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import com.melvorio.R;
import com.melvorio.stub.ShopServer;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTest {
    static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/areaB-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test public void shots() throws Exception {
        ShopServer.startForTests();
        Activity d = Robolectric.buildActivity(com.melvorio.app.ui.detail.class, new Intent(RuntimeEnvironment.getApplication(), com.melvorio.app.ui.detail.class).putExtra("detail_id", "3001")).setup().get();
        settle(3000); shot(d, "detail");
        Activity s = Robolectric.buildActivity(com.melvorio.app.ui.so.so.class).setup().get();
        ((EditText) s.findViewById(R.id.soEditText)).append("火锅"); settle(1500); shot(s, "socount");
        s.findViewById(R.id.soBtn).performClick(); settle(3000); shot(s, "so");
        Activity g = Robolectric.buildActivity(com.melvorio.app.ui.goodsList.class).setup().get(); settle(3000); shot(g, "goods");
        Activity l = Robolectric.buildActivity(com.melvorio.app.ui.login.class, new Intent().putExtra("source","main")).setup().get(); shot(l, "login");
        Activity r = Robolectric.buildActivity(com.melvorio.app.ui.register.class, new Intent().putExtra("source","main")).setup().get(); shot(r, "register");
    }
}
