/*
 * Queues the step and the message, joined by '&', as an AppMonitor event under the given name; it
 * is sent on the next flush.
 */
package app.optional.rn;

/**
 * Steps of the library's jobs, reported through AppMonitor.
 */
public class EventLogger {
    public static void log(String event, String step, String msg) {
        AppMonitor.instance().trackEvent(event, step + "&" + msg);
    }
}
