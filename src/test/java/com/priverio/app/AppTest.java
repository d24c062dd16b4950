package com.priverio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.priverio.app.models.DownloadItem;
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

    /**
     * Static, so every signIn in the run gets a new number and a new email, even across tests.
     */
    private static int users;

    /**
     * Downloads the manager has reported completed or failed. The report is posted to the main
     * thread after the worker has set the item's fields, so they are all seen from then on.
     */
    protected static final java.util.Set<DownloadItem> ended = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final CineDownloadManager.DownloadListener recorder = new CineDownloadManager.DownloadListener() {
        @Override public void onDownloadAdded(DownloadItem i) {}
        @Override public void onDownloadProgress(DownloadItem i) {}
        @Override public void onDownloadRemoved(String id) {}
        // Only the two end states are kept; progress and other state changes are ignored.
        @Override public void onDownloadStateChanged(DownloadItem i) {
            if (i.state == DownloadItem.STATE_COMPLETED || i.state == DownloadItem.STATE_FAILED) ended.add(i);
        }
    };

    @BeforeClass
    public static void startStubs() throws Exception {
        Stubs.start();
    }

    @Before
    public void freshApp() throws Exception {
        // Clearing the singletons makes the next getInstance build one on this test's application,
        // so no session or download from an earlier test carries over. Both classes must keep a
        // static field named "instance".
        for (Class<?> c : new Class<?>[]{SupabaseAuth.class, CineDownloadManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        DnsHelper.clearCache();
        ended.clear();
        // Called after clearing, so the recorder listens on the new manager, not the old one.
        downloads();
        // The looper's clock starts each test at the same instant; moving it to the real time
        // keeps time-stamped ids (downloads) apart from those of earlier tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                Math.max(0, java.time.Instant.now().toEpochMilli() - System.currentTimeMillis())));
        // As on a device, the public Download folder lies inside the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }

    /** The download manager, with the recorder of ended downloads listening. */
    protected static CineDownloadManager downloads() {
        CineDownloadManager m = CineDownloadManager.getInstance(context());
        m.addListener(recorder);
        return m;
    }

    /** Measures and lays a view out at a phone's width and the given height, so its children exist. */
    protected static void layOut(android.view.View v, int height) {
        // Both sizes EXACTLY. A RecyclerView only creates children for rows that fit, so a tall
        // height gives every item a child.
        v.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, height);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers a new user through the sign-up code, as RegisterActivity does, and returns the email. */
    protected static String signIn() {
        String email = "user" + (++users) + "@priverio.test";
        SupabaseAuth auth = SupabaseAuth.getInstance(context());
        SupabaseAuth.AuthResult r = auth.register("viewer" + users, email, "Secret-pass1");
        // Registration must succeed and say a code was sent. The code sent to that address is then
        // read back from Stubs.auth and verified.
        assertTrue(r.error, r.success && r.otp != null);
        r = auth.verifyOtp(email, Stubs.auth.lastCode(email), "Secret-pass1");
        assertTrue(r.error, r.success);
        return email;
    }

    /** Runs the main looper for this much real time, so that background work can end. */
    protected static void settle(long ms) {
        // Measured with Instant, the wall clock, and not with the looper clock that idleFor moves
        // forward.
        long end = java.time.Instant.now().toEpochMilli() + ms;
        waitFor(() -> java.time.Instant.now().toEpochMilli() > end);
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // A 20 s deadline. Each round gives the looper 20 ms and worker threads 20 ms of real
        // sleep.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked before the deadline, so a condition met in the last round still passes.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
