package com.renraro.shoplys;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.dao.DataContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric from ActivitySplash to its main screen, prints what the
 * screen shows and saves a screenshot: the first start (Tap to begin) to target/shoply-start.png,
 * then a later start (Home) to target/shoply-home.png. Run it with {@code mvn -q test -Dtest=ShoplyStart}.
 */
@RunWith(ShoplyTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShoplyStart {

    @Test
    public void start() throws Exception {
        // The first start is captured without waiting for content, as it first appears.
        show(App.start(null), "first start", "target/shoply-start.png");
        // a later start: the first one registered the user and stored the content, and the app
        // clears its first-time flag once the user is past Tap to begin
        App.runUntil(() -> RuntimeEnvironment.getApplication().getContentResolver()
                .query(DataContract.CouponEntry.COUPON_CONTENT_URI, null, null, null, null).getCount() > 0, 20000);
        ApplicationShoply.setFirstTime(false);
        show(App.start(null), "later start", "target/shoply-home.png");
    }

    private static void show(ActivityMain main, String title, String file) throws Exception {
        // Lets the screen load and lay out before it is printed and drawn.
        App.run(3000);
        View screen = main.getWindow().getDecorView();
        System.out.println("--- Shoply shows (" + title + ") ---\n" + App.texts(screen));
        // Real pixels need the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
