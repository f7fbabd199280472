/*
 * Scans package names for a config whose modules include the wanted module, downloaded folders
 * first and then top-level asset entries. It builds that instance with
 * BundleManager.createInstance and stores it under moduleName + "_" + landscape. take removes it,
 * so each preload serves one caller, and a later preload of the same key replaces an unclaimed
 * one. The map is not synchronized.
 */
package app.optional.rn;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Keeps a ready instance of a module per orientation, handed out once.
 */
public class PreloadManager {
    private static final PreloadManager instance = new PreloadManager();
    private final HashMap<String, BundleManager.LoadResult> ready = new HashMap<>();

    public static PreloadManager getInstance() {
        return instance;
    }

    /**
     * Makes the module's whole instance from the first package that holds it, downloaded ones
     * before those in the assets.
     */
    public void preload(String moduleName, Context context, boolean landscape) {
        ArrayList<String> packages = new ArrayList<>();
        // list answers null when the folder is missing or is not a directory, so that case adds
        // nothing.
        String[] downloaded = new File(RnSwitches.bundleDir()).list();
        if (downloaded != null) {
            packages.addAll(Arrays.asList(downloaded));
        }
        try {
            // The top-level asset names can include plain files; their config is null, modules
            // gives an empty map, and they are skipped.
            packages.addAll(Arrays.asList(context.getAssets().list("")));
        } catch (IOException e) {
            RnLog.warn("BRNPreload", "no assets " + e);
        }
        for (String event : packages) {
            if (BundleManager.modules(VersionConfigs.loadModuleConfig(context, event)).containsKey(moduleName)) {
                BundleManager.LoadResult result = BundleManager.createInstance(context, event, moduleName, "0.0", landscape);
                // For example, "Home" in portrait is stored under "Home_false"; only the first
                // matching package is used.
                ready.put(moduleName + "_" + landscape, result);
                return;
            }
        }
    }

    public BundleManager.LoadResult take(String moduleName, boolean landscape) {
        return ready.remove(moduleName + "_" + landscape);
    }
}
