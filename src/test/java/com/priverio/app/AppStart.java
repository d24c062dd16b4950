/*
 * Walks the app forward from SplashActivity one started activity at a time, then draws the last
 * window's decor view into a bitmap and lists its visible text. start() drives the hops and writes
 * both files, and collectText walks the view tree depth-first. The main looper is paused, so each
 * step moves its clock on explicitly with idleFor.
 */
package com.priverio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverio.stubs.Stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The start (README: mvn -B test -Pstart): runs the stand-ins, launches the launcher activity
 * under Robolectric, follows it past the splash, and writes the screen it reaches to
 * target/start-screen.png with its visible text in target/start-screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Runs before any activity is built, so whatever the splash calls at start-up finds the
        // Stubs already running.
        Stubs.start();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At most five hops. Each one idles three seconds of looper time so that delayed launches
        // fire, then builds whatever the current screen started. The loop ends early once a screen
        // starts nothing.
        for (int hop = 0; hop < 5; hop++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) break;
            // The intent only names its target class, so the class is loaded by name and checked
            // to be an Activity before Robolectric builds it with that same intent.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
        }
        // One more second lets the final screen run its posted work before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = screen.getWindow().getDecorView();
        // The decor view has a size only because setup() laid it out, and createBitmap throws on a
        // zero width or height.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The text file begins with the reached activity's class name, followed by one line per
        // visible text.
        StringBuilder text = new StringBuilder(screen.getClass().getSimpleName()).append('\n');
        collectText(root, text);
        Files.write(new File("target/start-screen.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("Started; the screen reached is in target/start-screen.png:\n" + text);
    }

    /**
     * A hidden view is skipped along with its whole subtree. A TextView adds its text, or its hint
     * in brackets when the text is empty, and a group's children are visited in order.
     */
    private static void collectText(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof TextView && ((TextView) v).getText().length() == 0 && ((TextView) v).getHint() != null) out.append('[').append(((TextView) v).getHint()).append("]\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), out);
    }
}
