/*
 * Downloads run one at a time on a single daemon worker that init must create first; update before
 * init throws NullPointerException on the null worker. Each zip is unpacked into a sibling folder
 * <name>.part. The old package folder is then deleted and the .part folder is renamed onto its
 * name, so a half-unpacked zip never sits under the package's own name. Every outcome is reported
 * to EventLogger as an rn_gecko_sync "done" or "error" event.
 */
package app.optional.rn;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Brings bundle packages from the app's server into RnSwitches.bundleDir(): each comes as
 * /bundles/<name>.zip and replaces the folder of that name. Downloads run on a background thread.
 */
public class GeckoSync {
    private static ExecutorService worker;

    public static synchronized void init() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "rn-bundle-sync");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /**
     * True when the sync started: a server is set and the bundle folder is there.
     */
    public static boolean start(List<String> list) {
        File dir = new File(RnSwitches.bundleDir());
        // mkdirs creates a missing bundle folder. The answer is false when no server is set or the
        // folder can neither be found nor made.
        if (TextUtils.isEmpty(RnSwitches.serverUrl) || !(dir.isDirectory() || dir.mkdirs())) {
            return false;
        }
        update(list);
        return true;
    }

    public static void update(List<String> list) {
        // A copy is made so that later changes to the caller's list do not affect the queued job.
        final List<String> names = new ArrayList<>(list);
        worker.execute(() -> {
            for (String name : names) {
                download(name);
            }
        });
    }

    private static void download(String name) {
        File part = new File(RnSwitches.bundleDir(), name + ".part");
        // A leftover .part folder from an earlier failed run is cleared first, because Files.copy
        // fails when a target file already exists.
        delete(part);
        try (ZipInputStream zip = new ZipInputStream(new URL(RnSwitches.serverUrl + "/bundles/" + name + ".zip").openStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(part, entry.getName());
                // Parents are made for every entry, so directory entries need no separate
                // handling.
                file.getParentFile().mkdirs();
                if (!entry.isDirectory()) {
                    // Copies only the current entry: the zip stream ends at that entry's end.
                    Files.copy(zip, file.toPath());
                }
            }
            File target = new File(RnSwitches.bundleDir(), name);
            delete(target);
            if (!part.renameTo(target)) {
                throw new IOException("cannot move " + part);
            }
            EventLogger.log("rn_gecko_sync", "done", name);
        } catch (IOException e) {
            // A failure before the rename leaves the old package in place and the .part folder
            // behind.
            EventLogger.log("rn_gecko_sync", "error", name + " " + e);
        }
    }

    /**
     * Works for plain files, folders and missing paths alike: listFiles returns null unless the
     * path is a directory. Delete results are not checked.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
