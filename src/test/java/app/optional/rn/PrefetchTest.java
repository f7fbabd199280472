/*
 * Checks bundle prefetching and queued module installs by the paths the server saw. The private
 * static lastFetchTime is reset through reflection before each test, because a recent successful
 * fetch makes later prefetch calls request nothing.
 */
package app.optional.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class PrefetchTest extends HostTest {
    Field lastFetchTime;

    @Before
    public void noFetchYet() throws Exception {
        lastFetchTime = RnPageLauncher.class.getDeclaredField("lastFetchTime");
        lastFetchTime.setAccessible(true);
        lastFetchTime.set(null, 0L);
    }

    void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void prefetchedPackagesAreWhatOpenPageFinds() throws Exception {
        RnPageLauncher.prefetchBundles(false);
        waitFor(() -> new File(RnSwitches.bundleDir(), "demo/home/index.bundle").exists());
        // Mode 0 asks for the common list, then the modules list, and the package it fetches is
        // then opened as downloaded, moduleType 1.
        assertEquals(Arrays.asList("/lists/common", "/lists/modules"), server.requests.subList(0, 2));
        assertEquals(1, open(URL, null).getIntExtra("moduleType", 0));
    }

    @Test
    public void theModeChoosesTheListsAndASuccessHoldsFetchesBackFor30Seconds() throws Exception {
        RnSwitches.mode = 1;
        RnPageLauncher.prefetchBundles(false);
        waitFor(() -> server.requests.contains("/bundles/demo.zip"));
        assertFalse(server.requests.contains("/lists/common"));
        int requests = server.requests.size();
        RnPageLauncher.prefetchBundles(true);
        idle(3000);
        assertEquals(requests, server.requests.size());

        // Backdating the last success by 30 s ends the hold. After that, with mode -1, only
        // prefetchBundles(true) requests anything, and it asks for /lists/all.
        lastFetchTime.set(null, System.currentTimeMillis() - 30000);
        RnSwitches.mode = -1;
        RnPageLauncher.prefetchBundles(false);
        idle(3000);
        // Real time for background threads, so a request that should not happen would have shown
        // up.
        Thread.sleep(300);
        assertEquals(requests, server.requests.size());
        RnPageLauncher.prefetchBundles(true);
        waitFor(() -> server.requests.contains("/lists/all"));
    }

    @Test
    public void queuedModulesAreInstalledTogetherASecondAfterTheFirst() throws Exception {
        RnPageLauncher.queueModule("demo");
        idle(500);
        RnPageLauncher.queueModule("demo");
        RnPageLauncher.queueModule("");
        RnPageLauncher.queueModule("other");
        idle(400);
        // Nothing has been asked 900 ms after the first call. Then the repeated demo and the empty
        // name are dropped, and both packages come in one batch, though only demo exists on the
        // server.
        assertTrue(server.requests.isEmpty());
        waitFor(() -> server.requests.contains("/bundles/other.zip"));
        assertEquals(Arrays.asList("/bundles/demo.zip", "/bundles/other.zip"), server.requests);
        assertEquals(Collections.singletonList("demo"), Arrays.asList(new File(RnSwitches.bundleDir()).list()));
    }
}
