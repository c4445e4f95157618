package com.renraro.shoplys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.activities.ActivitySplash;
import com.renraro.shoplys.dao.DataContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Drives the app as a user would: start it from its launcher, let the main looper and the network run. */
public final class App {

    private App() {
    }

    /** Runs the main looper (and its clock) until the condition holds; background tasks run for real. */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            HostedApplicationShoply host = (HostedApplicationShoply) RuntimeEnvironment.getApplication();
            host.deliverStartedServices();
            // As a device does each frame, the resumed screens are drawn: what moves as it is drawn
            // (the drawer's slide) goes on. As ViewRootImpl does before it draws a frame, the window's
            // drawing time is the frame's time (Robolectric's ViewRootImpl never draws, so it stays 0):
            // view animations (a fragment's exit) run on it and end.
            for (Activity activity : host.resumed) {
                View screen = activity.getWindow().getDecorView();
                if (screen.getWidth() > 0 && screen.getHeight() > 0) {
                    ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                    screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper and background work run for the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > end, millis + 1000);
    }

    /** Starts the app from its launcher activity, as the manifest names it, with extras or data of the given intent. */
    public static ActivityMain start(Intent extras) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
            launch.setData(extras.getData());
        }
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup();
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null, 20000);
        // the splash finished itself: Android takes it down as the next screen comes up
        splash.pause().stop().destroy();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next[0]).setup().get();
        run(500);
        return main;
    }

    /** The texts the screen shows, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The first shown view, the given one or one inside it, that matches; null when there is none. */
    public static View find(View view, Predicate<View> match) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes one column of the stored profile, as the app's own screens save a setting or a balance. */
    public static void storeInProfile(Activity activity, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        activity.getContentResolver().update(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI, values, null, null);
    }
}
