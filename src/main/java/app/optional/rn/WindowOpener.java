/*
 * Starts the page Activity for one launcher URL and returns the new window's id. The URL's host
 * picks the Activity class and the orientation extra. The module, page name, load mode, params and
 * version details ride along as extras, and params is stamped with the windowId first.
 */
package app.optional.rn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the page Activity for a launcher URL. Its host picks the orientation: rnpage_p portrait,
 * rnpage_u and gmrn_u unspecified (Android 8.0), rnpage and gmrn landscape.
 */
public class WindowOpener {
    private static int opened = 0;

    /**
     * Returns the new page's windowId, which its launch params carry.
     */
    public static String open(Activity activity, String url, Bundle params, String module, String moduleName,
                              String directory, String commonDirectory, Bundle versionInfo, int mode) {
        // A URL without a host gives the text null here, which matches no variant and so opens
        // landscape.
        String variant = String.valueOf(Uri.parse(url).getHost());
        // The counter is shared by all modules and never reset, so the third page opened, if it is
        // Home, gets Home_3.
        String windowId = moduleName + "_" + (++opened);
        params.putString("windowId", windowId);
        boolean portrait = variant.equals("rnpage_p");
        Intent intent = new Intent(activity, portrait ? RnPageActivity.Portrait.class : RnPageActivity.class);
        intent.putExtra(RnPageActivity.ORIENTATION, variant.endsWith("_u")
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : portrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        intent.putExtra("module", module);
        intent.putExtra("moduleName", moduleName);
        intent.putExtra("moduleType", mode);
        intent.putExtra("params", params);
        intent.putExtra("versionInfo", versionInfo);
        activity.startActivity(intent);
        return windowId;
    }
}
