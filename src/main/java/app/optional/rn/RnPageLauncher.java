/*
 * Opens React Native pages from URLs and keeps their script bundles fetched and installed.
 * openPage parses the URL query and loads the module's config. It checks versions, RN support and
 * bundle presence, picks a page-variant URL, then hands off to openWindowOnUiThread, reporting
 * most failures through the callback, AppMonitor and PerfLogger. Bundles that are missing or out
 * of version range go to queueModule, which batches names in pendingModules and flushes them about
 * a second later through FlushHandler into installModules. prefetchBundles fetches bundle lists
 * unless the last successful fetch was under 30 seconds ago, and feeds installModules, which
 * starts GeckoSync on first use and updates it afterwards.
 */
package app.optional.rn;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RnPageLauncher {
    /**
     * Time of the last successful list fetch in milliseconds; 0 means none yet, which always lets
     * the first prefetch through.
     */
    private static long lastFetchTime = 0;
    /**
     * Set from GeckoSync.start's result; once true, later installs call GeckoSync.update instead
     * of start.
     */
    private static boolean geckoStarted = false;

    /**
     * With all true the full bundle list is fetched; otherwise which lists are fetched depends on
     * RnSwitches.mode. Either way the work is posted to the main looper and runs after 2 seconds.
     */
    public static void prefetchBundles(boolean all) {
        if (!VersionConfigs.isRnEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        Log.e("kris", "get bundle" + lastFetchTime + " " + now);
        // Proceeds when nothing was fetched yet, when the clock went backwards (negative
        // difference), or when at least 30000 ms passed. Example: last fetch at 100000 and now
        // 125000 gives 25000, so nothing is scheduled. Because lastFetchTime is only set on
        // success, failed fetches do not start the cooldown.
        if (lastFetchTime == 0 || now - lastFetchTime < 0 || now - lastFetchTime >= 30000) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            if (!all) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Modes 1 and 2 fetch only the module list; any other mode except -1
                        // fetches the common list first, then the module list, and installs both
                        // together; mode -1 fetches nothing.
                        if (RnSwitches.mode == 1
                                || RnSwitches.mode == 2) {

                            AppMonitor.instance().fetchList(new BundleListCallback() {
                                @Override
                                public void onSuccess(List<String> list) {
                                    if (list != null && list.size() > 0) {
                                        installModules(list);
                                    }

                                    // Stamped even when the list is empty, so an empty result
                                    // still starts the 30-second cooldown.
                                    lastFetchTime = System.currentTimeMillis();
                                }

                                @Override
                                public void onFailure(String reason) {
                                    Log.e("kris", "failed : " + reason);
                                }
                            });

                        } else {
                            if (RnSwitches.mode != -1) {
                                AppMonitor.instance().fetchCommonList(new BundleListCallback() {
                                    @Override
                                    public void onSuccess(final List<String> commonList) {
                                        Log.e("kris", "suecces commonlist : " + commonList.size());
                                        AppMonitor.instance().fetchList(new BundleListCallback() {
                                            @Override
                                            public void onSuccess(List<String> list) {
                                                Log.e("kris", "suecces : " + list.size());
                                                // The common list is added first, so common bundles
                                                // are queued ahead of the module bundles in the
                                                // combined list.
                                                List<String> queuelist = Collections
                                                        .synchronizedList(new ArrayList<String>());
                                                queuelist.addAll(commonList);
                                                queuelist.addAll(list);
                                                if (queuelist != null && queuelist.size() > 0) {
                                                    installModules(queuelist);
                                                }
                                                lastFetchTime = System.currentTimeMillis();
                                            }

                                            @Override
                                            public void onFailure(String reason) {
                                                Log.e("kris", "failed111 : " + reason);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(String reason) {
                                        Log.e("kris", "failed : " + reason);
                                    }
                                });
                            }
                        }
                    }
                }, 2000);
            } else {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppMonitor.instance().fetchAll(new BundleListCallback() {
                            @Override
                            public void onSuccess(List<String> list) {
                                if (list != null && list.size() > 0) {
                                    installModules(list);
                                }

                                lastFetchTime = System.currentTimeMillis();
                            }

                            @Override
                            public void onFailure(String reason) {

                            }
                        });
                    }
                }, 2000);
            }

        }

    }

    /**
     * Logs the begin event, queues the names with AppMonitor, then starts or updates GeckoSync and
     * logs the end event. If the first queueBundles call returns true, the method stops there
     * without the end log.
     */
    private static final void installModules(List<String> list) {
        String listDesc = list != null ? list.toString() : "list is null";
        EventLogger.log("rn_gecko_request", "begin", listDesc);

        if (AppMonitor.instance().queueBundles(list)) {
            return;
        }
        AppMonitor.instance().queueBundles(list);

        // GeckoSync.init runs on both paths, before start or update.
        if (geckoStarted) {
            GeckoSync.init();
            GeckoSync.update(list);
        } else {
            GeckoSync.init();
            // If start returns false, geckoStarted stays false and the next install tries start
            // again.
            geckoStarted = GeckoSync.start(list);
        }
        EventLogger.log("rn_gecko_request", "end", listDesc);
    }

    /**
     * Parse query string into Bundle object
     */
    private static Bundle parseQuery(String query) {
        // Null or empty input yields an empty Bundle, never null.
        Bundle params = new Bundle();
        if (!TextUtils.isEmpty(query)) {
            String[] pairs = query.split("&");
            String[] keyValue;
            for (String param: pairs) {
                // Splitting on '=' with no limit keeps only the text up to a second '=': 'a=b=c'
                // stores a as b. Pairs such as 'flag' or 'a=' give one element and are dropped.
                // Values are not URL-decoded here, and a repeated key keeps its last value.
                keyValue = param.split("=");
                if (keyValue.length >= 2) {
                    params.putString(keyValue[0], keyValue[1]);
                }
            }
        }

        return params;
    }

    /**
     * Handles URLs whose host is rnweb. The target comes from the url query parameter and
     * screenOrientation is passed along to AppMonitor.openUrl. Each failure reports an
     * RnOpenException tagged with inGameID and sends -1 to the callback. On success the callback
     * receives "rnweb" as the window id, and the openUrl result is returned.
     */
    private static boolean openRnWebPage(Activity activity, Uri uri, String inGameID, OpenCallback callback) {
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            Bundle extraInfo = new Bundle();
            extraInfo.putString("inGameID", inGameID);
            AppMonitor.instance().reportError(new RnOpenException("url is empty"), extraInfo);
            if (callback != null) {
                callback.onFailed("-1");
            }
            return false;
        }

        if (activity == null) {
            Bundle extraInfo = new Bundle();
            extraInfo.putString("inGameID", inGameID);
            AppMonitor.instance().reportError(new RnOpenException("activity is null"), extraInfo);
            if (callback != null) {
                callback.onFailed("-1");
            }
            return false;
        }

        String orientation = uri.getQueryParameter("screenOrientation");
        boolean result = AppMonitor.instance().openUrl(activity, url, orientation, true);
        if (!result) {
            Bundle extraInfo = new Bundle();
            extraInfo.putString("inGameID", inGameID);
            AppMonitor.instance().reportError(new RnOpenException("open failed"), extraInfo);
            if (callback != null) {
                callback.onFailed("-1");
            }
        } else {
            if (callback != null) {
                callback.onOpened("rnweb");
            }
        }
        return result;
    }

    /**
     * Module names waiting for the next flush; queueModule keeps them unique and FlushHandler
     * empties the list on each flush.
     */
    private static final List<String> pendingModules = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Built during class initialization with Handler's no-argument constructor, so it binds to the
     * looper of the thread that first loads RnPageLauncher.
     */
    private static final FlushHandler flushHandler = new FlushHandler();
    static class FlushHandler extends Handler {

        private FlushHandler() {
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 10009 is the message that queueModule schedules for a flush.
                case 10009:
                    // A fresh list is filled so installModules works on a snapshot while new names
                    // keep arriving in pendingModules.
                    List<String> list = new ArrayList<>();
                    // Held across both steps, so a module added from another thread is not cleared
                    // unseen.
                    synchronized (pendingModules) {
                        list.addAll(pendingModules);
                        pendingModules.clear();
                    }
                    // Installation runs outside the lock, so queueModule can add names again while
                    // it works.
                    RnPageLauncher.installModules(list);
                    break;
            }
        }
    }
    /**
     * Collects module names and installs them together after a short delay.
     */
    public static void queueModule(String module) {
        if (TextUtils.isEmpty(module)) {
            return;
        }
        // A module already waiting is ignored, so repeated failures for one module within the
        // window queue it once.
        if (pendingModules.contains(module)) {
            return;
        }
        pendingModules.add(module);
        // Only the first name in a window schedules a flush, and later names join it. Example:
        // queueModule("a") at t=0 and queueModule("b") at t=400 ms are both installed by one flush
        // at about t=1000 ms.
        if (!flushHandler.hasMessages(10009)) {
            flushHandler.sendEmptyMessageDelayed(10009, 1000);
        }
    }

    /**
     * Returns true once the open is posted through openWindowOnUiThread, or openRnWebPage's result
     * for rnweb hosts. Each false return first sends -1 to the callback, except when fromWhere is
     * something other than 0, 1 or 2. config may carry a Long startTime. params are merged into
     * the page params only after all checks pass.
     */
    public static boolean openPage(Activity activity, String url, OpenCallback callback, String inGameID, Map<String, Object> config, Map<String, ?> params) {
        EventLogger.log("rn_open_url", "begin", "url:" + url + "&ingameid:" + inGameID);
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFailed("-1");
            }
            Bundle extraInfo = new Bundle();
            extraInfo.putString("inGameID", inGameID);
            AppMonitor.instance().reportError(new RnOpenException("url is empty"), extraInfo);
            // Nothing is parsed yet, so url and moduleName go to the failure log as empty strings.
            PerfLogger.logFailure("", "", "0.0", "0", 0, 1004, "url is empty");
            return false;
        }
        ErrorLogger.record(url);

        //access start time from outside
        long startTime = System.currentTimeMillis();
        String moduleName = null;
        String moduleVersion = "0.0";
        String sceneType = "0";
        if (null != config) {
            // Only a boxed Long is accepted; an Integer or String startTime is ignored and the
            // current time is kept.
            if (config.containsKey("startTime") && config.get("startTime") instanceof Long) {
                startTime = (long)config.get("startTime");
            }
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            if (callback != null) {
                callback.onFailed("-1");
            }
            Bundle extraInfo = new Bundle();
            extraInfo.putString("inGameID", inGameID);
            AppMonitor.instance().reportError(new RnOpenException("url cannot parse"), extraInfo);
            PerfLogger.logFailure(url, "", "0.0", "0", 0, 1004, "url cannot parse");
            return false;
        }

        if (uri.getHost() != null) {
            if (uri.getHost().equals("rnweb")) {
                return openRnWebPage(activity, uri, inGameID, callback);
            }
        }

        String[] parts = url.split("\\?");
        String module = null;
        Bundle oriParams = new Bundle();
        if (parts.length >= 2) {
            Bundle tmpParams = parseQuery(parts[1]);
            module = tmpParams.getString("rctModule");
            moduleName = tmpParams.getString("rctModuleName");
            try {
                String paramsStr = tmpParams.getString("rctModuleParams", "");
                // rctModuleParams arrives URL-encoded inside the query and is decoded once here
                // before VersionConfigs.parseParams turns it into a Bundle. Because parseQuery
                // cuts values at '=', any '=' in it must be encoded as %3D to survive.
                paramsStr = URLDecoder.decode(paramsStr, "UTF-8");
                if (null != paramsStr) {
                    oriParams = VersionConfigs.parseParams(paramsStr);
                }
                if (null == oriParams) {
                    oriParams = new Bundle();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The type entry of the decoded params becomes the scene type sent with every later log,
        // defaulting to "0".
        sceneType = oriParams.getString("type", "0");
        if (activity == null) {
            EventLogger.log("rn_open_url", "error", "url:" + url + "&ingameid:" + inGameID + "&error:activity is null");
            if (callback != null) {
                callback.onFailed("-1");
            }
            AppMonitor.instance().reportError(new RnOpenException("activity is null"), oriParams);
            PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1004, "activity is null");
            return false;
        }

        if (TextUtils.isEmpty(module)) {
            RnLog.warn("BRNWindowManager", "open window module null");
            if (callback != null) {
                callback.onFailed("-1");
            }
            AppMonitor.instance().reportError(new RnOpenException("module is empty"), oriParams);
            PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1004, "module is empty");
            return false;
        }

        if (TextUtils.isEmpty(moduleName)) {
            RnLog.warn("BRNWindowManager", "open window moduleName null");
            if (callback != null) {
                callback.onFailed("-1");
            }
            AppMonitor.instance().reportError(new RnOpenException("moduleName is empty"), oriParams);
            PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1004, "moduleName is empty");
            return false;
        }

        String bundlePath = BundleResolver.resolve(new File(RnSwitches.bundleDir()),
                PlatformInfo.current(), module);
        bundlePath = bundlePath + File.separator + module;
        Log.e("kris added", "patch:" + bundlePath);

        HashMap<String, Object> bundleInfos = VersionConfigs.loadModuleConfig(activity, module);

        // A missing config ends the open here only when RnSwitches.bundleRequired is set.
        // Otherwise the code continues with default versions, and mode stays 0, so the open still
        // fails further down unless AppMonitor.isIgnored() is true.
        if (bundleInfos == null) {
            if (RnSwitches.bundleRequired) {
                if (callback != null) {
                    callback.onFailed("-1");
                }

                AppMonitor.instance().reportError(new RnOpenException("bundle is null"), oriParams);
                PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1004, "bundle is null");
                return false;
            }
        }

        HashMap<String, HashMap<String, Object>> modules = null;
        HashMap<String, Object> module_config = null;
        if (bundleInfos != null) {
            if (bundleInfos.containsKey("modules")) {
                // moduleVersion is the config's top-level version. module_config is the entry
                // keyed by moduleName in its modules map, so one config can describe several
                // module names.
                moduleVersion = (String) bundleInfos.get("version");
                modules = (HashMap<String, HashMap<String, Object>>) bundleInfos.get("modules");
                if (null != modules) {
                    module_config = modules.get(moduleName);
                }
            }
        }

        if (TextUtils.isEmpty(moduleVersion)) {
            moduleVersion = "0.0";
        }
        //检查依赖版本
        String[] range = AppMonitor.instance().getVersionRange(inGameID, url);
        // The range check runs only with a version other than the default "0.0" and a two-element
        // range whose ends are both set. Example: moduleVersion 1.5 with range {1.0, 1.4}, when
        // VersionComparator places 1.5 after 1.4, queues the module for download and fails with
        // code 1001.
        if (!TextUtils.isEmpty(moduleVersion) && !"0.0".equals(moduleVersion) && range != null && range.length == 2 && !TextUtils.isEmpty(range[0]) && !TextUtils.isEmpty(range[1])) {
            if (VersionComparator.compare(moduleVersion, range[0]) < 0 || VersionComparator.compare(moduleVersion, range[1]) > 0) {
                queueModule(module);
                AppMonitor.instance().reportError(new VersionMismatchException(), oriParams);
                if (callback != null) {
                    callback.onFailed("-1");
                }

                PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1001, "version not match");
                return false;
            }
        }

        Log.e("kris test version", "page started");
        if (oriParams == null) {
            oriParams = new Bundle();
        }
        // These keys are added before the RN-support check, so that check's error report already
        // carries them.
        if (oriParams != null) {
            oriParams.putString("inGameID", inGameID);
            oriParams.putLong("rnPageStartTime", startTime);
            oriParams.putString("rnSceneType", sceneType);
            oriParams.putString("moduleVersion", moduleVersion);
        }
        if (!VersionConfigs.isRnEnabled()) {
            //RN不支持
            EventLogger.log("rn_open_url", "error", "url:" + url + "&ingameid:" + inGameID + "&error:not support RN");
            if (callback != null) {
                callback.onFailed("-1");
            }
            AppMonitor.instance().reportError(new ErrorPage(), oriParams);
            PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1003, "not support RN");
            return false;
        }

        // The bundle directory defaults to moduleName and is replaced by module_config's fileName
        // when that is non-empty.
        String directory = moduleName;
        String commonDirectory = "";
        if (module_config != null && module_config.containsKey("fileName")) {
            String pDirectory = (String) module_config.get("fileName");
            if (!TextUtils.isEmpty(pDirectory)) {
                directory = pDirectory;
            }
        }
        String[] versions = {"0.0", "0.0"};
        String bundleVersion = "0.0";
        if (module_config != null && module_config.containsKey("dependence")) {
            HashMap<String, String> dependence
                    = (HashMap<String, String>) module_config.get("dependence");
            // Needs at least two entries, and both minVersion and maxVersion must exist; otherwise
            // versions stays {"0.0", "0.0"}.
            if (dependence != null && dependence.size() > 1) {
                if (dependence.containsKey("minVersion")
                        && dependence.containsKey("maxVersion")) {
                    String max = dependence.get("maxVersion");
                    String min = dependence.get("minVersion");
                    versions = new String[] {min, max};
                }
            }
        }

        if (module_config != null && module_config.containsKey("version")) {
            bundleVersion = (String) module_config.get("version");
            if (TextUtils.isEmpty(bundleVersion)) {
                bundleVersion = "0.0";
            }
        }

        HashMap<String, Object> commonModule = null;
        if (modules != null) {
            commonModule = modules.get("common");
        }

        String commonVersion = "0.0";

        // The common entry in the same modules map supplies commonDirectory and commonVersion. The
        // first module opened with a non-empty common fileName is stored in
        // RnSwitches.commonModule and kept for later opens.
        if (null != commonModule) {
            if (commonModule.containsKey("fileName")) {
                String fn = (String) commonModule.get("fileName");
                if (!TextUtils.isEmpty(fn)) {
                    if (TextUtils.isEmpty(RnSwitches.commonModule)) {
                        RnSwitches.commonModule = module;
                    }
                    commonDirectory = fn;
                }
            }
            if (commonModule.containsKey("version")) {
                commonVersion = (String) commonModule.get("version");
                if (TextUtils.isEmpty(commonVersion)) {
                    commonVersion = "0.0";
                }
            }
        } else {
            // Without a common entry, mode 3 reports a failure and calls onFailed, yet the open
            // continues when AppMonitor.isIgnored() is true.
            if (RnSwitches.mode == 3) {
                EventLogger.log("rn_open_url", "error", "url:" + url + "&ingameid:" + inGameID + "&error:mode error");
                if (callback != null) {
                    callback.onFailed("-1");
                }
                AppMonitor.instance().reportError(new ErrorPage(), oriParams);
                PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1003, "mode error");

                if (!AppMonitor.instance().isIgnored()) {
                    return false;
                }
            }
        }

        // Ends up as fromWhere 1 or 2 and is passed on to WindowOpener; 0 means no fromWhere was
        // read.
        int mode = 0;

        // fromWhere is read only when not ignored, so with isIgnored() true mode stays 0 and both
        // the bundle checks and the mode-0 failure below are skipped. The value is cast to
        // Integer, so the config must store it as one.
        if (bundleInfos != null && bundleInfos.containsKey("fromWhere")
                && !AppMonitor.instance().isIgnored()) {
            mode = (Integer) bundleInfos.get("fromWhere");
            if (mode == 0) {
                if (callback != null) {
                    callback.onFailed("-1");
                }
                AppMonitor.instance().reportError(new RnOpenException("module is empty"), oriParams);
                PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1004, "mode is empty");
                return false;
            } else if (mode == 2) {
                boolean ok = BundleManager.isBundleReady(activity, module, moduleName, directory);
                if (!ok) {
                    PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1001, "bundle is not exist");
                    PerfLogger.logStep(sceneType, moduleVersion, moduleName, url, 0);
                    EventLogger.log("rn_open_url", "error", "url:" + url + "&ingameid:" + inGameID + "&error:bundle is not exist");
                    RnLog.warn("BRNWindowManager", "open window bundle  not found");
                    if (callback != null) {
                        callback.onFailed("-1");
                    }

                    queueModule(module);

                    AppMonitor.instance().reportError(new VersionMismatchException(), oriParams);
                    if (!AppMonitor.instance().isIgnored()) {
                        return false;
                    }
                }
            } else if (mode == 1) {
                boolean ok = BundleManager.isBundleReady(module, moduleName, directory);
                if (!ok) {
                    PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1001, "bundle is not exist");
                    PerfLogger.logStep(sceneType, moduleVersion, moduleName, url, 0);
                    EventLogger.log("rn_open_url", "error", "url:" + url + "&ingameid:" + inGameID + "&error:bundle is not exist");
                    RnLog.warn("BRNWindowManager", "open window bundle  not found");
                    if (callback != null) {
                        callback.onFailed("-1");
                    }

                    queueModule(module);

                    AppMonitor.instance().reportError(new VersionMismatchException(), oriParams);
                    if (!AppMonitor.instance().isIgnored()) {
                        return false;
                    }
                }
            } else {
                return false;
            }

        }

        //如果对应的bundle不存在
        if (mode == 0 && !AppMonitor.instance().isIgnored()) {
            if (callback != null) {
                callback.onFailed("-1");
            }
            AppMonitor.instance().reportError(new RnOpenException("bundle not found"), oriParams);
            PerfLogger.logFailure(url, moduleName, moduleVersion, sceneType, 0, 1004, "bundle not found");
            return false;
        }

        PerfLogger.logStep(sceneType, moduleVersion, moduleName, url, 1);

        // Android 8.0 uses the "_u" page variants
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Both rnpage and rnpage_p become rnpage_u on this API level, so screen orientation
            // plays no part here.
            if (url.contains("://rnpage?")) {
                url = url.replace("://rnpage?", "://rnpage_u?");
            }
            if (url.contains("://rnpage_p?")) {
                url = url.replace("://rnpage_p?", "://rnpage_u?");
            }
            if (url.contains("://gmrn?")) {
                url = url.replace("://gmrn?", "://gmrn_u?");
            }
        } else {
            // A portrait request switches rnpage to rnpage_p, and screenOrientation from
            // rctModuleParams, when set, overrides the one in the URL query. Example: the URL says
            // sensorPortrait but the params say landscape, so the URL stays rnpage.
            if (url.contains("://rnpage?")) {
                String urlOrientation = uri.getQueryParameter("screenOrientation");
                String paramsOrientation = oriParams.getString("screenOrientation");
                if (TextUtils.isEmpty(paramsOrientation)) {
                    if ("sensorPortrait".equals(urlOrientation)) {
                        url = url.replace("://rnpage?", "://rnpage_p?");
                    }
                } else {
                    if ("sensorPortrait".equals(paramsOrientation)) {
                        url = url.replace("://rnpage?", "://rnpage_p?");
                    }
                }
            }
        }

        // Carries commonVersion, the dependency range, the bundle version (under the key
        // bundleVerion as spelled), moduleName and module to WindowOpener.
        Bundle versionInfo = new Bundle();
        versionInfo.putString("commonVersion", commonVersion);
        if (versions != null && versions.length >= 2) {
            versionInfo.putString("maxVersion", versions[1]);
            versionInfo.putString("minVersion", versions[0]);
            versionInfo.putString("moduleName", moduleName);
            versionInfo.putString("bundleVerion", bundleVersion);
            versionInfo.putString("module", module);
        }

        PerfLogger.logEnd(url, moduleName, moduleVersion, sceneType, 1);
        if (oriParams != null) {
            // Caller params are applied after every check, so they shape the opened page but none
            // of the decisions above.
            if (params != null) {
                VersionConfigs.applyParams(oriParams, params);
            }
        }
        // True is returned as soon as the work is posted; the window id reaches the caller only
        // through callback.onOpened.
        openWindowOnUiThread(activity, url, oriParams, module, moduleName, directory, commonDirectory, versionInfo, mode, callback);
        EventLogger.log("rn_open_url", "end", "url:" + url + "&ingameid:" + inGameID);
        return true;
    }

    /**
     * Runs WindowOpener.open on the activity's UI thread and passes the returned window id to
     * onOpened. With a null activity it sends -1 to the callback right away and reports an
     * RnOpenException with the given params.
     */
    public static void openWindowOnUiThread(Activity activity, String pageUrl, Bundle params, String module, String moduleName, String directory, String commonDirectory, Bundle versionInfo, int mode, OpenCallback callback) {
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RnLog.warn("BRNBundleManager", "open window:" + pageUrl);
                    String windowId = WindowOpener.open(activity, pageUrl, params, module, moduleName, directory, commonDirectory, versionInfo, mode);
                    if (callback != null) {
                        callback.onOpened(windowId);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onFailed("-1");
            }
            AppMonitor.instance().reportError(new RnOpenException("activity is null"), params);
        }
    }
}
