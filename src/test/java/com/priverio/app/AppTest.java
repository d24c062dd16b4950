package com.priverio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.priverio.app.utils.CineDownloadManager;
import com.priverio.app.utils.DnsHelper;
import com.priverio.app.utils.SupabaseAuth;
import com.priverio.stubs.Stubs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the tests: the stand-ins run on this machine and the app's settings point at them;
 * every test starts with a fresh application (no session, no downloads).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    private static int users;

    @BeforeClass
    public static void startStubs() throws Exception {
        Stubs.start();
    }

    @Before
    public void freshApp() throws Exception {
        for (Class<?> c : new Class<?>[]{SupabaseAuth.class, CineDownloadManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        DnsHelper.clearCache();
        // The looper's clock starts each test at the same instant; moving it to the real time
        // keeps time-stamped ids (downloads) apart from those of earlier tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                Math.max(0, java.time.Instant.now().toEpochMilli() - System.currentTimeMillis())));
        // As on a device, the public Download folder lies inside the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers a new user through the sign-up code, as RegisterActivity does, and returns the email. */
    protected static String signIn() {
        String email = "user" + (++users) + "@priverio.test";
        SupabaseAuth auth = SupabaseAuth.getInstance(context());
        SupabaseAuth.AuthResult r = auth.register("viewer" + users, email, "Secret-pass1");
        assertTrue(r.error, r.success && r.otp != null);
        r = auth.verifyOtp(email, Stubs.auth.lastCode(email), "Secret-pass1");
        assertTrue(r.error, r.success);
        return email;
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
