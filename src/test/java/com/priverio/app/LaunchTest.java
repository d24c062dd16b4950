/*
 * Checks app start and navigation. The splash hands over to MainActivity, each bottom navigation
 * tab puts its own fragment in the container, and the openDownloads extra opens the downloads
 * screen both at launch and through a new intent. shown() reads whichever fragment currently fills
 * R.id.fragment_container.
 */
package com.priverio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTest {

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void splashLeadsToMainAndEachTabOpensItsScreen() {
        signIn();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling the main looper for three seconds runs the splash's delayed hand-off, which must
        // start MainActivity and finish the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(shown(main) instanceof HomeFragment);
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        // Tabs and screens are paired by index. Home comes last, so switching back to the starting
        // screen is checked too.
        int[] tabs = {R.id.nav_search, R.id.nav_downloads, R.id.nav_settings, R.id.nav_home};
        Class<?>[] screens = {SearchFragment.class, DownloadsFragment.class, SettingsFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            // Fragment transactions run on the main looper, so it is idled before the shown
            // fragment is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shown(main).getClass());
            assertTrue(shown(main).isVisible());
        }
    }

    @Test
    public void openDownloadsExtraOpensDownloadsAtStartAndOnNewIntent() {
        signIn();
        Intent intent = new Intent(context(), MainActivity.class).putExtra("openDownloads", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shown(main) instanceof DownloadsFragment);

        // This second activity starts without the extra and shows Home, so the switch seen after
        // newIntent comes from the new intent alone.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shown(c.get()) instanceof HomeFragment);
        c.newIntent(new Intent(context(), MainActivity.class).putExtra("openDownloads", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(c.get()) instanceof DownloadsFragment);
    }
}
