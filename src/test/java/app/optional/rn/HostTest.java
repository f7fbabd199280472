/*
 * Common setup for the Robolectric tests. Before each one, every static RnSwitches value is reset,
 * downloads go to a fresh temporary folder, and a loopback AppServer serves the sample packages at
 * serverUrl until the test ends. callback collects openPage outcomes into opened and failed. The
 * helpers copy in the sample package, open a URL and hand back the started Intent, read the text a
 * page shows, and poll for a condition.
 */
package app.optional.rn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import com.facebook.react.ReactRootView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * What the tests start from, as a game app would: default settings, an empty bundle folder, the
 * server stand-in serving the sample packages, and a game Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final File SAMPLE = new File("stubs/server/bundles");
    static final String URL = "game://rnpage?rctModule=demo&rctModuleName=Home";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    AppServer server;
    Activity game;
    final List<String> opened = new ArrayList<>();
    final List<String> failed = new ArrayList<>();
    final OpenCallback callback = new OpenCallback() {
        @Override
        public void onOpened(String view) {
            opened.add(view);
        }

        @Override
        public void onFailed(String code) {
            failed.add(code);
        }
    };

    @Before
    public void startHost() throws IOException {
        RnSwitches.rnEnabled = true;
        RnSwitches.splitBundle = false;
        RnSwitches.alwaysCreateCommon = false;
        RnSwitches.businessLoadMode = 0;
        RnSwitches.mode = 0;
        RnSwitches.bundleRequired = false;
        RnSwitches.commonModule = "";
        RnSwitches.preloadCommonOnDestroy = false;
        RnSwitches.preloadBusinessOnDestroy = false;
        RnSwitches.ignoreChecks = false;
        RnSwitches.keepPageOnError = false;
        RnSwitches.versionRanges.clear();
        // TemporaryFolder deletes its root after each test, so no package downloaded by one test
        // is seen by the next.
        RnSwitches.bundlePath = folder.getRoot().getPath();
        server = new AppServer(SAMPLE);
        RnSwitches.serverUrl = server.url();
        game = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    // The sample package, as if downloaded.
    void download() throws IOException {
        Path from = new File(SAMPLE, "demo").toPath();
        // Files.walk lists the demo folder before its contents, so each folder is created before
        // the files in it are copied; a demo folder that is already there makes Files.copy throw.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, new File(RnSwitches.bundleDir(), "demo/" + from.relativize(file)).toPath());
            }
        }
    }

    // The page that RnPageLauncher.openPage started, or null.
    Intent open(String url, Map<String, ?> params) {
        RnPageLauncher.openPage(game, url, callback, "lobby", null, params);
        // Runs the work openPage posted to the main thread, so the Activity start, if any, is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric removes the Intent it returns from its queue, so each start is read only
        // once.
        return shadowOf(game).getNextStartedActivity();
    }

    static String shown(ReactRootView root) {
        return root.getChildCount() == 0 ? "" : ((TextView) root.getChildAt(0)).getText().toString();
    }

    static String shown(Activity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        return content.getChildCount() == 0 ? "" : shown((ReactRootView) content.getChildAt(0));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms of looper time plus a 25 ms real sleep, about 5 s in all,
        // which lets background downloads progress; the closing assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
