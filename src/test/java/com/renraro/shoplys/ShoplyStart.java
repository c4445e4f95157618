package com.renraro.shoplys;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renraro.shoplys.activities.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric from ActivitySplash to its main screen, prints what the
 * screen shows and saves a screenshot to target/shoply-start.png. Run it with
 * {@code mvn -q test -Dtest=ShoplyStart}.
 */
@RunWith(ShoplyTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShoplyStart {

    @Test
    public void start() throws Exception {
        ActivityMain main = App.start(null);
        App.run(3000);
        View screen = main.getWindow().getDecorView();
        System.out.println("--- Shoply shows ---\n" + App.texts(screen));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/shoply-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/shoply-start.png");
    }
}
