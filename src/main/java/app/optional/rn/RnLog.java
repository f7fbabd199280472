/*
 * Thin wrappers over android.util.Log's warn and error levels; the tag and message pass through
 * unchanged.
 */
package app.optional.rn;

import android.util.Log;

public class RnLog {
    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
