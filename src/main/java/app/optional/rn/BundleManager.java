/*
 * Reads a package's config through VersionConfigs and looks up a module's script folder in its
 * "modules" map. It then loads index.bundle into a new ReactInstanceManager, from the assets or
 * from the downloaded folder. A whole instance loads common and then the business script into one
 * manager. Common-only instances are built from RnSwitches.commonModule and can be parked in a
 * static map keyed by type and orientation, each handed out once. loadBusinessScript later adds a
 * business script to an existing manager. None of the static state is synchronized.
 */
package app.optional.rn;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Makes instances from bundle packages. A package holds config.json and, for each module and for
 * common, a folder (the entry's fileName, else its name) with the script index.bundle. It lies in
 * the downloaded folder (RnSwitches.bundleDir()) or in the app's assets.
 */
@SuppressWarnings("unchecked")
public class BundleManager {
    public static final String SCRIPT = "index.bundle";

    /**
     * Pairs a manager with the exception handler it was built with; newInstance gives that handler
     * an empty map.
     */
    public static class LoadResult {
        public ReactInstanceManager manager;
        public RnExceptionHandler loader;
    }

    // Preloaded common instances by type (0 assets, 1 downloaded) and orientation.
    private static final HashMap<String, LoadResult> preloadedCommons = new HashMap<>();

    public static boolean hasBusinessBundle(String event, String moduleName, String version) {
        // With a null context only the downloaded config is read, and the readiness check also
        // looks only at the downloaded folder, so a package found only in the assets answers
        // false. With no config, the folder falls back to moduleName.
        HashMap<String, Object> config = VersionConfigs.loadModuleConfig(null, event);
        return isBundleReady(event, moduleName, directory(config, moduleName));
    }

    /**
     * Opening the asset is the test; try-with-resources closes the stream right away.
     */
    public static boolean isBundleReady(Context context, String module, String moduleName, String directory) {
        try (InputStream in = context.getAssets().open(module + "/" + directory + "/" + SCRIPT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isBundleReady(String module, String moduleName, String directory) {
        // isFile is false both for a missing path and for a directory.
        return new File(RnSwitches.bundleDir(), module + "/" + directory + "/" + SCRIPT).isFile();
    }

    /**
     * The whole bundle of a module, its common script and its business script, in one instance;
     * null without the package.
     */
    public static LoadResult createInstance(Context context, String event, String moduleName, String version,
                                            boolean landscape) {
        // The package is read from the downloaded folder first, then from the assets; null means
        // neither holds it.
        HashMap<String, Object> config = VersionConfigs.loadModuleConfig(context, event);
        if (config == null) {
            return null;
        }
        // Built without a bundleInfo, unlike loadCommon.
        LoadResult result = newInstance(null);
        // Both scripts come from wherever the config was read. Their load results are not checked,
        // so a result is returned whenever the config exists.
        boolean assets = inAssets(config);
        if (modules(config).containsKey("common")) {
            loadScript(result.manager, context, assets, event, directory(config, "common"));
        }
        loadScript(result.manager, context, assets, event, directory(config, moduleName));
        return result;
    }

    public static LoadResult getPreloadedCommon(Context context, int type, boolean landscape) {
        // remove makes each preloaded instance single-use; a second call returns null until
        // preloadCommon runs again.
        return preloadedCommons.remove(type + "_" + landscape);
    }

    public static void preloadCommon(Context context, int type, boolean landscape) {
        LoadResult result = loadCommon(context, type, null);
        if (result != null) {
            preloadedCommons.put(type + "_" + landscape, result);
        }
    }

    public static LoadResult createCommon(Context context, int type, PreloadListener listener, String h5Url,
                                          Bundle bundle, boolean landscape) {
        // The listener must not be null: it is called synchronously for both outcomes. The result
        // is not stored in preloadedCommons.
        LoadResult result = loadCommon(context, type, bundle);
        if (result == null) {
            listener.onFailed();
        } else {
            listener.onReady(result.manager);
        }
        return result;
    }

    /**
     * The common script of RnSwitches.commonModule from the assets (type 0) or the downloaded
     * folder (type 1); null when that package has no common entry. Without a bundle, the instance
     * answers getBundleInfo() with the common entry's version.
     */
    private static LoadResult loadCommon(Context context, int type, Bundle bundleInfo) {
        HashMap<String, Object> config = VersionConfigs.loadModuleConfig(context, RnSwitches.commonModule);
        // A missing config gives an empty map from modules, so the lookup yields null and no
        // instance is made.
        HashMap<String, Object> common = (HashMap<String, Object>) modules(config).get("common");
        if (common == null) {
            return null;
        }
        if (bundleInfo == null) {
            bundleInfo = new Bundle();
            // For example, a common entry whose version is "2.1" gives commonVersion "2.1", and a
            // missing version gives "0.0". Config values are already strings after
            // VersionConfigs.toMap.
            bundleInfo.putString("commonVersion", String.valueOf(common.getOrDefault("version", "0.0")));
        }
        LoadResult result = newInstance(bundleInfo);
        // The place is chosen by type alone, not by where the config came from: type 0 reads the
        // assets even when the config was downloaded.
        loadScript(result.manager, context, type == 0, RnSwitches.commonModule, directory(config, "common"));
        return result;
    }

    public static boolean loadBusinessScript(ReactInstanceManager manager, String event, String moduleName,
                                             String version, Bundle bundle, Context context) {
        HashMap<String, Object> config = VersionConfigs.loadModuleConfig(context, event);
        // False when there is no config or when the script fails to load.
        return config != null && loadScript(manager, context, inAssets(config),
                event, directory(config, moduleName));
    }

    private static LoadResult newInstance(Bundle bundleInfo) {
        LoadResult result = new LoadResult();
        result.loader = new RnExceptionHandler(new HashMap<>());
        result.manager = new ReactInstanceManager(bundleInfo, result.loader);
        return result;
    }

    private static boolean loadScript(ReactInstanceManager manager, Context context, boolean assets, String module,
                                      String directory) {
        // For event "demo" and folder "home" the path is "demo/home/index.bundle"; it is relative
        // to the assets root or to bundleDir.
        String path = module + "/" + directory + "/" + SCRIPT;
        if (assets) {
            return manager.loadScriptFromAssets(context.getAssets(), path);
        }
        return manager.loadScriptFromFile(new File(RnSwitches.bundleDir(), path).getPath());
    }

    // A config read from the app's assets (fromWhere 2) rather than the downloaded folder.
    private static boolean inAssets(HashMap<String, Object> config) {
        // VersionConfigs.read stores fromWhere as an Integer; equals answers false for a missing
        // key or for any other value.
        return Integer.valueOf(2).equals(config.get("fromWhere"));
    }

    // The folder of a module's scripts: its fileName in the config, else its name.
    private static String directory(HashMap<String, Object> config, String moduleName) {
        HashMap<String, Object> entry = (HashMap<String, Object>) modules(config).get(moduleName);
        String fileName = entry == null ? null : (String) entry.get("fileName");
        // For example, module "Home" with the entry {fileName: "home"} gives "home"; a missing
        // entry or an empty fileName gives "Home".
        return TextUtils.isEmpty(fileName) ? moduleName : fileName;
    }

    static HashMap<String, Object> modules(HashMap<String, Object> config) {
        Object modules = config == null ? null : config.get("modules");
        // A null config, or a "modules" value that is not a nested object (toMap turns arrays into
        // strings), gives a fresh empty map. Callers can then use containsKey and get without
        // checks, but writes to that map are lost.
        return modules instanceof HashMap ? (HashMap<String, Object>) modules : new HashMap<>();
    }
}
