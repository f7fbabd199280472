/*
 * Drives RnPageLauncher.openPage through URLs and checks the Intent it starts: which Activity,
 * which extras and params, and when it refuses. Failures are read from the codes passed to
 * onFailed and, where a package is bad, from the download it triggers on the server.
 */
package app.optional.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class RnPageLauncherTest extends HostTest {
    /**
     * URL-encoded JSON for rctModuleParams; the first test expects its title, and its type as
     * rnSceneType, in the page params.
     */
    static final String PARAMS = "&rctModuleParams=%7B%22type%22%3A%221%22%2C%22title%22%3A%22Hi%22%7D";

    @Test
    public void opensThePageOfAUrlFromAssetsThenFromTheDownloadedPackage() throws Exception {
        // The first round has only the assets copy (moduleType 2); after download(), the
        // downloaded package is preferred (1).
        for (int fromWhere : new int[] {2, 1}) {
            if (fromWhere == 1) {
                download();
            }
            Intent page = open(URL + PARAMS, Collections.singletonMap("from", "game"));
            assertEquals(RnPageActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(fromWhere, page.getIntExtra("moduleType", 0));
            assertEquals("demo", page.getStringExtra("module"));
            assertEquals("Home", page.getStringExtra("moduleName"));
            Bundle params = page.getBundleExtra("params");
            assertEquals("lobby", params.getString("inGameID"));
            assertEquals("1", params.getString("rnSceneType"));
            assertEquals("1.0", params.getString("moduleVersion"));
            assertEquals("Hi", params.getString("title"));
            assertEquals("game", params.getString("from"));
            assertTrue(params.getLong("rnPageStartTime") > 0);
            // The windowId given to onOpened is the one carried in the params.
            assertEquals(opened.get(opened.size() - 1), params.getString("windowId"));
            Bundle versionInfo = page.getBundleExtra("versionInfo");
            assertEquals("1.2", versionInfo.getString("commonVersion"));
            assertEquals("1.9", versionInfo.getString("maxVersion"));
        }
        // Opening a page records its package as the common module.
        assertEquals("demo", RnSwitches.commonModule);
    }

    @Test
    public void onlyVersionsInTheGamesRangeOpenAndOthersAreDownloadedAgain() throws Exception {
        download();
        // The downloaded package is version 1.0, below 1.0.1, so it is refused with code -1 and
        // downloaded again. An upper bound of 1.0 is inclusive.
        RnSwitches.versionRanges.put("lobby", new String[] {"1.0.1", "1.10"});
        assertNull(open(URL, null));
        assertEquals(Arrays.asList("-1"), failed);
        waitFor(() -> server.requests.contains("/bundles/demo.zip"));
        RnSwitches.versionRanges.put("lobby", new String[] {"0.9", "1.0"});
        assertNotNull(open(URL, null));
        // Parts compare as numbers, so 1.10 is above 1.9.
        assertTrue(VersionComparator.compare("1.10", "1.9") > 0);
    }

    @Test
    public void theUrlsVariantPicksThePageAndItsOrientation() {
        // A screenOrientation of sensorPortrait in the URL opens the Portrait Activity even though
        // the host is rnpage.
        Intent portrait = open(URL + "&screenOrientation=sensorPortrait", null);
        assertEquals(RnPageActivity.Portrait.class.getName(), portrait.getComponent().getClassName());
        // The decoded params' screenOrientation wins over the URL's.
        Intent landscape = open(URL + "&screenOrientation=sensorPortrait"
                + "&rctModuleParams=%7B%22screenOrientation%22%3A%22landscape%22%7D", null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, landscape.getIntExtra("orientation", -1));
        // Replacing the host with gmrn_u keeps RnPageActivity but leaves the orientation
        // unspecified.
        Intent unspecified = open(URL.replace("rnpage", "gmrn_u"), null);
        assertEquals(RnPageActivity.class.getName(), unspecified.getComponent().getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, unspecified.getIntExtra("orientation", -1));

        // An rnweb URL opens its decoded url with ACTION_VIEW, reports rnweb as the opened view
        // and returns true.
        assertTrue(RnPageLauncher.openPage(game, "game://rnweb?url=https%3A%2F%2Fexample.org%2Fh5", callback,
                "lobby", null, null));
        assertEquals("rnweb", opened.get(opened.size() - 1));
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.org/h5"), web.getData());
    }

    @Test
    public void eachFailureCallsOnFailedAndIsReported() throws Exception {
        // Seven refusals in turn, each giving onFailed code -1: an empty URL, no Activity, no
        // module, no page name, a required but absent package, RN switched off, and a package
        // missing the page's script.
        assertFalse(RnPageLauncher.openPage(game, "", callback, "lobby", null, null));
        assertFalse(RnPageLauncher.openPage(null, URL, callback, "lobby", null, null));
        assertNull(open("game://rnpage?rctModuleName=Home", null));
        assertNull(open("game://rnpage?rctModule=demo", null));
        RnSwitches.bundleRequired = true;
        assertNull(open("game://rnpage?rctModule=none&rctModuleName=Home", null));
        RnSwitches.rnEnabled = false;
        assertNull(open(URL, null));
        RnSwitches.rnEnabled = true;
        // A downloaded package without the page's script is downloaded again.
        download();
        new File(RnSwitches.bundleDir(), "demo/home/index.bundle").delete();
        assertNull(open(URL, null));
        assertEquals(Collections.nCopies(7, "-1"), failed);
        waitFor(() -> new File(RnSwitches.bundleDir(), "demo/home/index.bundle").exists());
        assertNotNull(open(URL, null));
        // An empty URL is also reported to the server.
        waitFor(() -> server.events.stream().anyMatch(e -> e.contains("url is empty")));
    }
}
