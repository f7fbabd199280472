// The README's example: it plays the game app. It starts the app's server stand-in, points the
// settings at it and at a bundle folder under target/, prefetches the bundle packages, opens a page
// from a URL, prints what the page shows and closes it. Robolectric is its Android.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.optional.rn.OpenCallback;
import app.optional.rn.RnPageActivity;
import app.optional.rn.RnPageLauncher;
import app.optional.rn.RnSwitches;
import appserver.AppServer;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameAppExample {
    @Test
    public void run() throws Exception {
        AppServer server = new AppServer(new File("stubs/server/bundles"));
        RnSwitches.serverUrl = server.url();
        // A fresh folder under target/ on each run, so files from a previous run cannot satisfy
        // the existence check below.
        RnSwitches.bundlePath = Files.createTempDirectory(Path.of("target"), "bundles").toString();

        // The list callbacks are posted to the main looper, so nothing arrives until the looper is
        // idled.
        RnPageLauncher.prefetchBundles(true);
        File script = new File(RnSwitches.bundleDir(), "demo/home/index.bundle");
        // Waits for at most 100 rounds. Each round idles the main looper by 100 ms of simulated
        // time, so posted callbacks run, and sleeps 50 ms of real time, so the download thread can
        // progress. If the script never appears, the run carries on anyway.
        for (int i = 0; i < 100 && !script.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Two levels above the script: the demo package folder.
        System.out.println("prefetched: " + script.getParentFile().getParent());

        Activity game = Robolectric.setupActivity(Activity.class);
        // rctModuleParams is percent-encoded JSON, {"level":"3"}.
        String url = "game://rnpage?rctModule=demo&rctModuleName=Home&rctModuleParams=%7B%22level%22%3A%223%22%7D";
        RnPageLauncher.openPage(game, url, new OpenCallback() {
            @Override
            public void onOpened(String view) {
                System.out.println("opened: " + view);
            }

            @Override
            public void onFailed(String code) {
                System.out.println("failed: " + code);
            }
        }, "lobby", null, null);
        // Runs whatever openPage posted to the main looper, so the started intent is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric only records the started intent, so the page is built from it by hand.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<RnPageActivity> page = Robolectric.buildActivity(RnPageActivity.class, intent).setup();
        // The content's first child is the root view that RnPageActivity.show set as content.
        ReactRootView root = (ReactRootView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("the page shows: " + ((TextView) root.getChildAt(0)).getText());
        // Destroying the page runs onDestroy, which hands the loader back through
        // ReactPageLoader.destroy.
        page.pause().stop().destroy();
        System.out.println("closed: " + page.get().isDestroyed());
        server.stop();
    }
}
