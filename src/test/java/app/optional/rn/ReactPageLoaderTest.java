/*
 * Exercises ReactPageLoader against the React Native stubs, where a root view shows its
 * application name and props as text, so load type, preload reuse and errors are read off that
 * text. Each test starts with the sample package downloaded, demo as the common module and a plain
 * BaseReactActivity as host.
 */
package app.optional.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.BaseReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ReactPageLoaderTest extends HostTest {
    BaseReactActivity page;
    ReactRootView root;
    ReactPageLoader loader;

    @Before
    public void startPage() throws Exception {
        download();
        RnSwitches.commonModule = "demo";
        page = Robolectric.setupActivity(BaseReactActivity.class);
    }

    // Opens Home of the sample package, downloaded (moduleType 1) or in the assets (2); the page's
    // props as its root view shows them.
    String load(int moduleType, Bundle bundle, Bundle params) {
        root = new ReactRootView(page);
        // A fresh root per load, so the text read back comes only from this openPage.
        loader.setRootView(root);
        loader.openPage("demo", "Home", "1.0", null, bundle, moduleType, page, params, "Home");
        // Lets posted work run so the root has been started before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shown(root);
    }

    static void shows(String shown, String... props) {
        for (String prop : props) {
            assertTrue(shown, shown.contains(prop));
        }
    }

    String load(int moduleType) {
        // A new loader each time keeps one load's instance manager from carrying into the next.
        loader = new ReactPageLoader();
        return load(moduleType, null, null);
    }

    @Test
    public void thePageActivityShowsTheApplicationWithItsPropsAndClosesIt() {
        Intent intent = open(URL, null);
        ActivityController<RnPageActivity> controller = Robolectric.buildActivity(RnPageActivity.class, intent).setup();
        String shown = shown(controller.get());
        assertFalse(controller.get().isFinishing());
        assertTrue(shown, shown.startsWith("Home Bundle[{"));
        assertTrue(shown, shown.contains("moduleName=Home") && shown.contains("isRnModel=true")
                && shown.contains("gumiho_version=" + AppMonitor.VERSION) && shown.contains("inGameID=lobby"));
        // Destroying the page unmounts its root, which leaves nothing shown.
        controller.pause().stop().destroy();
        assertEquals("", shown(controller.get()));
    }

    @Test
    public void theLoadTypeFollowsTheModuleTypeAndTheSwitches() {
        // With split bundles, an assets page (2) gets buildType 1 unless a preload for Home is
        // waiting or alwaysCreateCommon asks for buildType 2. A downloaded page (1) gets buildType
        // 2 unless businessLoadMode is 1.
        RnSwitches.splitBundle = true;
        shows(load(2), "buildType=1", "isPreload=false");
        PreloadManager.getInstance().preload("Home", page.getApplication(), false);
        shows(load(2), "buildType=1", "isPreload=true");
        RnSwitches.alwaysCreateCommon = true;
        shows(load(2), "buildType=2", "isPreload=false", "isSplitBundle=true");
        RnSwitches.businessLoadMode = 1;
        shows(load(1), "buildType=1", "isPreload=false");
        RnSwitches.businessLoadMode = 0;
        shows(load(1), "buildType=2", "isPreload=false", "isSplitBundle=true");
        RnSwitches.splitBundle = false;
        assertTrue(load(1).startsWith("Home Bundle[{moduleName=Home"));
    }

    @Test
    public void thePreloadedCommonIsReusedOnlyWhenItsVersionIsInThePagesRange() {
        RnSwitches.splitBundle = true;
        // Each row is min, max and whether the preloaded common, at version 1.2 here, should be
        // reused; the row 0.0 to 0.0 is expected to reuse it too.
        String[][] ranges = {{"1.2", "1.9", "true"}, {"1.3", "1.9", "false"}, {"0.0", "0.0", "true"}};
        for (String[] range : ranges) {
            // Preloaded again every round, so each row starts with a common waiting.
            BundleManager.preloadCommon(page.getApplication(), 1, false);
            Bundle bundle = new Bundle();
            bundle.putString("moduleName", "Home");
            bundle.putString("minVersion", range[0]);
            bundle.putString("maxVersion", range[1]);
            loader = new ReactPageLoader();
            shows(load(1, bundle, null), "isPreload=" + range[2]);
        }
        // Without a range in the bundle, the config's dependence (1.0 to 1.9) decides.
        assertEquals("1.0", loader.getDependenceRange(page, "demo", "Home")[0]);
    }

    @Test
    public void loadErrorsFinishThePageCloseThePopupOrDegradeToH5() {
        loader = new ReactPageLoader();
        // No package named none exists, so the load fails and, by default, the page finishes.
        loader.openPage("none", "Home", "1.0", null, null, 1, page, null, "Home");
        assertTrue(page.isFinishing());

        int[] closed = {0};
        // Built with true and a callback, the loader calls the callback instead of finishing the
        // page; keepPageOnError then suppresses even that call.
        loader = new ReactPageLoader(true, () -> closed[0]++);
        loader.openPage("none", "Home", "1.0", null, null, 1, page, null, "Home");
        assertEquals(1, closed[0]);
        RnSwitches.keepPageOnError = true;
        loader.openPage("none", "Home", "1.0", null, null, 1, page, null, "Home");
        assertEquals(1, closed[0]);
        RnSwitches.keepPageOnError = false;

        // No common bundle to load the business script into: the H5 address replaces the page.
        RnSwitches.splitBundle = true;
        RnSwitches.commonModule = "";
        // The first page has finished, so a new one hosts the degrade case.
        page = Robolectric.setupActivity(BaseReactActivity.class);
        loader = new ReactPageLoader();
        loader.setDegradeUrl("https://example.org/h5");
        load(1, null, null);
        assertEquals("https://example.org/h5", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void destroyPreloadsWhatTheLoadTypeNeedsAndTearsDownWhenAsked() {
        RnSwitches.splitBundle = true;
        RnSwitches.preloadCommonOnDestroy = true;
        RnSwitches.preloadBusinessOnDestroy = true;
        RnSwitches.alwaysCreateCommon = true;
        // Each destroy leaves a common preloaded: getPreloadedCommon answers for 0 after the
        // assets load under alwaysCreateCommon, and for 1 after the downloaded load.
        load(2);
        loader.destroy(page);
        assertNotNull(BundleManager.getPreloadedCommon(page, 0, false));
        RnSwitches.alwaysCreateCommon = false;
        load(1);
        loader.destroy(page);
        assertNotNull(BundleManager.getPreloadedCommon(page, 1, false));
        RnSwitches.businessLoadMode = 1;
        load(1);
        ReactInstanceManager kept = loader.getInstanceManager();
        loader.destroy(page);
        // With businessLoadMode 1, destroy keeps the instance manager as Home's preload. Its
        // context survives a failing script load, while the root is unmounted.
        kept.loadScriptFromFile("missing.bundle");
        assertNotNull(PreloadManager.getInstance().take("Home", false));
        assertNotNull(kept.getCurrentReactContext());
        assertEquals("", shown(root));

        RnSwitches.preloadBusinessOnDestroy = false;
        Bundle params = new Bundle();
        params.putString("clearModules", "1");
        loader = new ReactPageLoader();
        // clearModules set to 1, with no business preload, makes destroy tear the context down
        // without finishing the page.
        load(1, null, params);
        ReactInstanceManager cleared = loader.getInstanceManager();
        loader.destroy(page);
        assertNull(cleared.getCurrentReactContext());
        assertFalse(page.isFinishing());
    }
}
