/*
 * Every method passes its arguments, in the given order, to track, which joins them with '&'
 * through TextUtils.join and queues an AppMonitor event under a fixed rn_perf_ name; nothing is
 * sent until AppMonitor flushes. Field order differs between methods, so whoever reads the events
 * must follow each method's own order. For example, reportPreloadHit("1.2", "Home", 1) queues the
 * value "1.2&Home&1". The int and long parameters are boxed into the varargs array.
 */
package app.optional.rn;

import android.text.TextUtils;

/**
 * Timings and outcomes of opening and showing pages, reported through AppMonitor as
 * '&'-joined values.
 */
public class PerfLogger {
    /**
     * Values are joined as they come; for example, reportLoadTime("1.0", "Home", 250) gives
     * "1.0&Home&250".
     */
    private static void track(String event, Object... values) {
        AppMonitor.instance().trackEvent(event, TextUtils.join("&", values));
    }

    public static void reportBundleCheck(String sceneId, String moduleVersion, String moduleName, String pageSource,
                                         int found) {
        track("rn_perf_bundle_check", sceneId, moduleVersion, moduleName, pageSource, found);
    }

    /**
     * The same six fields in the same order as reportLoaded and reportFirstDisplay, so the three
     * events line up field by field.
     */
    public static void reportOpen(String sceneId, String moduleVersion, String moduleName, String pageSource,
                                  String windowId, long duration) {
        track("rn_perf_open", sceneId, moduleVersion, moduleName, pageSource, windowId, duration);
    }

    public static void markOpen(String moduleVersion, String moduleName) {
        track("rn_perf_mark_open", moduleVersion, moduleName);
    }

    public static void reportPreloadHit(String moduleVersion, String moduleName, int hit) {
        track("rn_perf_preload_hit", moduleVersion, moduleName, hit);
    }

    public static void reportLoaded(String sceneId, String moduleVersion, String moduleName, String pageSource,
                                    String windowId, long duration) {
        track("rn_perf_loaded", sceneId, moduleVersion, moduleName, pageSource, windowId, duration);
    }

    public static void reportLoadTime(String moduleVersion, String moduleName, long duration) {
        track("rn_perf_load_time", moduleVersion, moduleName, duration);
    }

    public static void reportFirstDisplay(String sceneId, String moduleVersion, String moduleName, String pageSource,
                                          String windowId, long duration) {
        track("rn_perf_first_display", sceneId, moduleVersion, moduleName, pageSource, windowId, duration);
    }

    /**
     * The fields of reportOpen, minus the duration, followed by code and msg.
     */
    public static void reportError(String sceneId, String moduleVersion, String moduleName, String pageSource,
                                   String windowId, int code, String msg) {
        track("rn_perf_error", sceneId, moduleVersion, moduleName, pageSource, windowId, code, msg);
    }

    public static void reportClose(String sceneId, String moduleVersion, String moduleName, String pageSource,
                                   String windowId) {
        track("rn_perf_close", sceneId, moduleVersion, moduleName, pageSource, windowId);
    }

    /**
     * Starts with url and then puts moduleName before moduleVersion, unlike the report methods.
     */
    public static void logFailure(String url, String moduleName, String moduleVersion, String sceneType, int step,
                                  int code, String msg) {
        track("rn_perf_open_failure", url, moduleName, moduleVersion, sceneType, step, code, msg);
    }

    /**
     * Starts with sceneType and then moduleVersion, the reverse of logFailure and logEnd.
     */
    public static void logStep(String sceneType, String moduleVersion, String moduleName, String url, int step) {
        track("rn_perf_open_step", sceneType, moduleVersion, moduleName, url, step);
    }

    /**
     * The same field order as logFailure, without code and msg.
     */
    public static void logEnd(String url, String moduleName, String moduleVersion, String sceneType, int step) {
        track("rn_perf_open_end", url, moduleName, moduleVersion, sceneType, step);
    }
}
