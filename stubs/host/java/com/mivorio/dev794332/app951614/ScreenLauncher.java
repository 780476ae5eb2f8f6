/*
 * Host, not part of the app: starts the app as Android would, under Robolectric. It starts the
 * stand-in server, launches the manifest's launcher activity with AndroidHost doing the system's
 * part, then prints what the screen shows and draws it to target/screen.png. The system property
 * screen.taps lists rows to tap in turn (e.g. 0,1); the screen is shown after each tap.
 */
package com.mivorio.dev794332.app951614;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev794332.app951614.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

public final class ScreenLauncher {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StandInServer server = new StandInServer();
        server.start(StandInServer.DEFAULT_PORT);
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xxhdpi")
    public static class Screen {
        @Test
        public void run() throws Exception {
            AndroidHost host = new AndroidHost();
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            host.settle();
            show(activity, "started " + launcher.getSimpleName());
            for (String tap : System.getProperty("screen.taps", "").split(",")) {
                if (!tap.isEmpty()) {
                    RecyclerView rows = find(activity.getWindow().getDecorView(), RecyclerView.class);
                    // performClick runs the click handling directly with no touch events. A real
                    // tap instead goes through dispatchTouchEvent and the view's pressed state.
                    rows.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
                    host.settle();
                    show(activity, "tapped row " + tap);
                }
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream png = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("drawn to target/screen.png");
        }
    }

    private static void show(Activity activity, String what) {
        System.out.println("== " + what);
        print(activity.getWindow().getDecorView());
    }

    /** Prints the visible views that show something: texts, seek bars, labelled icons. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            System.out.println("  seek bar " + seekBar.getProgress() + "/" + seekBar.getMax() + (seekBar.isEnabled() ? "" : " (off)"));
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
