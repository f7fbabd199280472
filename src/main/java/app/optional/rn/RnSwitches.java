/*
 * Plain public static fields with no locking or checks; each reader picks up a change on its next
 * read.
 */
package app.optional.rn;

import java.util.HashMap;

/**
 * The host app's settings for RN pages, read directly where they are used.
 */
public class RnSwitches {
    // RN pages on or off.
    public static boolean rnEnabled = true;
    // Load the common bundle and the business bundles separately.
    public static boolean splitBundle = false;
    public static boolean alwaysCreateCommon = false;
    // 1 and 2 try a preloaded business instance first.
    public static int businessLoadMode = 0;
    // Which bundle lists prefetchBundles asks for: -1 none, 1 and 2 the module list, others both.
    public static int mode = 0;
    public static boolean bundleRequired = false;
    // The package that brings the common bundle, written by RnPageLauncher.
    public static String commonModule = "";
    public static boolean preloadCommonOnDestroy = false;
    public static boolean preloadBusinessOnDestroy = false;
    // The folder of downloaded bundle packages.
    public static String bundlePath = "rn_bundles";
    // The app's server: bundle lists, bundle packages and reports.
    public static String serverUrl = "";
    // Debugging: bundle checks are ignored and nothing is downloaded.
    public static boolean ignoreChecks = false;
    public static boolean keepPageOnError = false;
    public static boolean rnModel = true;
    // inGameID -> the {min, max} module versions that the game accepts.
    public static final HashMap<String, String[]> versionRanges = new HashMap<>();

    /**
     * Returns bundlePath as stored; java.io.File resolves a relative value such as the default
     * "rn_bundles" against the working directory.
     */
    public static String bundleDir() {
        return bundlePath;
    }
}
