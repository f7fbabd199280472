/*
 * Keeps the last recorded URL in a static field and appends it to every rn_load_result event;
 * before any record it is the empty string.
 */
package app.optional.rn;

/**
 * Reports whether the page of the last URL opened loaded, through AppMonitor.
 */
public class ErrorLogger {
    private static String lastUrl = "";

    public static void record(String url) {
        lastUrl = url;
    }

    public static void reportSuccess() {
        // Code 0 marks success, in the same code&msg&url shape as failures.
        AppMonitor.instance().trackEvent("rn_load_result", "0&success&" + lastUrl);
    }

    public static void reportFailure(int code, String msg) {
        AppMonitor.instance().trackEvent("rn_load_result", code + "&" + msg + "&" + lastUrl);
    }
}
