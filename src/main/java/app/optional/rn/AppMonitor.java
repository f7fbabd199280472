/*
 * Report lines are kept in a shared list and guarded by the instance lock; flush hands them to a
 * single daemon worker that POSTs them to /events. Bundle lists are fetched on that same worker
 * with GETs of /lists/<name>, and their callbacks are posted to the main looper. Because one
 * single-thread executor carries both jobs, uploads and list fetches run one at a time in the
 * order they were submitted. The remaining methods read settings straight from RnSwitches, and
 * openUrl opens an address through an ACTION_VIEW intent.
 */
package app.optional.rn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's link to the app's server (RnSwitches.serverUrl): bundle lists and reports. Events
 * are queued, then sent together; network work runs on a background thread, and list callbacks
 * come back on the main thread.
 */
public class AppMonitor {
    public static final String VERSION = "1.0.0";
    /**
     * Built eagerly when the class loads, so every caller of instance() shares the same event list
     * and worker.
     */
    private static final AppMonitor instance = new AppMonitor();
    private final List<String> events = new ArrayList<>();
    /**
     * The worker thread is a daemon, so a pending upload or fetch never keeps the process alive on
     * its own.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "rn-monitor");
        thread.setDaemon(true);
        return thread;
    });

    public static AppMonitor instance() {
        return instance;
    }

    /**
     * Each event is stored as the line "name<TAB>value" and only appended here; nothing goes out
     * until flush runs.
     */
    public synchronized void trackEvent(String name, String value) {
        events.add(name + "\t" + value);
    }

    /**
     * Sends the queued events to the server's /events.
     */
    public void flush() {
        final String body;
        // The snapshot and the clear happen under the same lock, so an event tracked meanwhile
        // goes into this body or the next one, never both. The network call stays outside the
        // lock. A failed upload is only logged; the cleared events are not queued again.
        synchronized (this) {
            if (events.isEmpty()) {
                return;
            }
            body = TextUtils.join("\n", events);
            events.clear();
        }
        worker.execute(() -> {
            try {
                request("/events", body);
            } catch (IOException e) {
                RnLog.warn("BRNMonitor", "upload failed " + e);
            }
        });
    }

    /**
     * upload is another name for flush.
     */
    public void upload() {
        flush();
    }

    /**
     * Each Bundle value is turned into text with String.valueOf, so a null value becomes "null". A
     * null Bundle gives an empty map.
     */
    public void reportError(Exception error, Bundle details) {
        HashMap<String, String> info = new HashMap<>();
        if (details != null) {
            for (String key : details.keySet()) {
                info.put(key, String.valueOf(details.get(key)));
            }
        }
        reportError(error, info);
    }

    /**
     * The event value is the exception's toString, then '&', then the map's toString, such as
     * "{key=value}". It is flushed at once, together with anything already queued.
     */
    public void reportError(Exception error, HashMap<String, String> details) {
        trackEvent("rn_error", error + "&" + details);
        flush();
    }

    public void fetchList(BundleListCallback callback) {
        fetch("modules", callback);
    }

    public void fetchCommonList(BundleListCallback callback) {
        fetch("common", callback);
    }

    public void fetchAll(BundleListCallback callback) {
        fetch("all", callback);
    }

    // The server's /lists/<name>: one bundle package a line.
    private void fetch(String name, BundleListCallback callback) {
        // The main-thread Handler can be built on the worker because it takes the main looper
        // explicitly.
        worker.execute(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                List<String> list = new ArrayList<>();
                // Lines are trimmed and blank ones dropped: a response "a\n\n b \n" gives [a, b].
                for (String line : request("/lists/" + name, null).split("\n")) {
                    if (!line.trim().isEmpty()) {
                        list.add(line.trim());
                    }
                }
                main.post(() -> callback.onSuccess(list));
            } catch (IOException e) {
                main.post(() -> callback.onFailure(e.toString()));
            }
        });
    }

    // A GET, or a POST of the body; answers the response's text.
    private static String request(String path, String body) throws IOException {
        // serverUrl is read on every call, so a new value applies to the next request. An empty
        // serverUrl leaves a bare path such as "/events", which URL rejects with
        // MalformedURLException; that is an IOException, so callers see the same failure path.
        HttpURLConnection connection = (HttpURLConnection) new URL(RnSwitches.serverUrl + path).openConnection();
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Only status 200 counts as success; any other code, other 2xx codes included, throws
            // with the path and the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + " answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs after a success and after the status throw alike.
            connection.disconnect();
        }
    }

    /**
     * True when the list needs no install: it is empty, or bundle checks are ignored.
     */
    public boolean queueBundles(List<String> list) {
        // Only answers, it queues nothing. A null list is treated like an empty one. For example,
        // an empty list gives true, and ["demo"] gives true only when ignoreChecks is set.
        return list == null || list.isEmpty() || isIgnored();
    }

    /**
     * The {min, max} module versions that the game accepts, or null.
     */
    public String[] getVersionRange(String inGameID, String url) {
        // The lookup uses inGameID alone and returns null for a game with no entry in
        // RnSwitches.versionRanges.
        return RnSwitches.versionRanges.get(inGameID);
    }

    public boolean isIgnored() {
        return RnSwitches.ignoreChecks;
    }

    public boolean keepPageOnError() {
        return RnSwitches.keepPageOnError;
    }

    public boolean isRnModel() {
        return RnSwitches.rnModel;
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * Opens the address in the page that shows it; false when there is none.
     */
    public boolean openUrl(Activity activity, String url, String orientation, boolean rnWeb) {
        // Only ActivityNotFoundException is caught; in that case the address is logged and false
        // is returned.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            RnLog.warn("BRNMonitor", "cannot open " + url + " " + e);
            return false;
        }
    }
}
