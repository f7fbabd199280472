/*
 * Opens a React Native page inside an activity or popup. It picks a bundle loading path, attaches
 * error handling and performance reports, and later tears the page down. openPage chooses a
 * loadType and then does one of three things: takes a preloaded instance, reuses or creates a
 * common-bundle instance and loads the business script onto it, or builds a fresh instance through
 * loadBundle. Each of these paths mounts the component through startRootView. The instanceManager,
 * bundleLoader, rootView, loadType and landscape fields set while opening are read again by
 * cancelLoad and destroy to decide what to release and what to preload next. Load errors reach
 * handleLoadError, which runs on the UI thread.
 */
package app.optional.rn;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bytedance.react.framework.GReactNativeActivityPortrait;
import com.bytedance.react.framework.view.CustomReactRootView;
import com.facebook.react.BaseReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.JavascriptException;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 加载rn模块,展示rn页面
 */
public class ReactPageLoader {
    //加载方式:
    //0:使用预加载包;1:新建common包并加载;2:使用最新的业务包;3:使用已下载的业务包
    private int loadType = -1;
    /**
     * Set only in the split-bundle branch of openPage. On the other path it stays null, so destroy
     * logs and reports it as the text "null".
     */
    private String moduleName;
    /**
     * True when moduleType is 2. It also selects bundle variant 0 (common) or 1 (business) for the
     * common-bundle calls.
     */
    private boolean isCommon = false;
    /**
     * Starts true and changes only in the split-bundle branch. When the configuration orientation
     * is neither landscape nor portrait, it keeps its previous value. Every preload, create and
     * destroy-time preload call receives it.
     */
    private boolean landscape = true;

    /**
     * Filled by whichever load path ran, possibly later from the createCommon listener, and set
     * back to null by destroy.
     */
    ReactInstanceManager instanceManager = null;
    /**
     * Injected through setRootView or created lazily in startRootView; destroy nulls it so the
     * next start builds a new one.
     */
    private ReactRootView rootView;
    private boolean isPopup = false;//展示方式,true为弹框,false为页面
    private PopupView closer;//弹框关闭callback
    /**
     * Exception handler whose callback forwards to handleLoadError; cancelLoad resets it.
     */
    private RnExceptionHandler bundleLoader;
    /**
     * Without it, degradeToH5 falls back to the error page instead of opening a web page.
     */
    private String degradeUrl;//h5降级使用的url

    //日志相关参数
    private Bundle launchParams = null;//启动参数

    /**
     * These logging fields keep their defaults ("", "0", "0.0", "be_null") when callers or launch
     * params do not supply values, and those defaults are what gets reported.
     */
    private String pageSource = "";
    /**
     * A negative value means unset; openPage then substitutes its own start time, so the reported
     * open delay is 0.
     */
    private long openStartTime = -1;
    private long loadStartTime = -1;
    private String sceneId = "0";
    private String moduleVersion = "0.0";
    private String windowId = "be_null";

    /**
     * Page mode: errors finish a BaseReactActivity rather than closing a popup.
     */
    public ReactPageLoader() {

    }

    /**
     * closer is used only when isPopup is true, to dismiss the popup on a load error.
     */
    public ReactPageLoader(boolean isPopup, PopupView closer) {
        this.isPopup = isPopup;//展示方式,true为弹框,false为页面
        this.closer = closer;//弹框关闭callback
    }

    /**
     * Null becomes an empty string so the reports never receive a null source.
     */
    public void setPageSource(String source){
        if(source != null){
            pageSource = source;
        }else{
            pageSource = "";
        }
    }

    /**
     * Lets the caller pass the moment the open was requested, so the open and first-display times
     * include work done before openPage.
     */
    public void setOpenStartTime(long time){
        openStartTime = time;
    }

    /**
     * Null becomes "0", the same value as the default.
     */
    public void setSceneId(String scene){
        if(scene != null){
            sceneId = scene;
        }else{
            sceneId = "0";
        }
    }
    
    /**
     * The params Bundle is kept by reference and modified in place (buildType, isPreload,
     * moduleName and more), and handleLoadError later reports that same object.
     */
    @SuppressWarnings("unchecked")
    public void openPage(final String event, final String moduleName, String version,
                         String h5Url,
                         final Bundle versionInfo,
                         int moduleType,
                         final Activity activity,
                         Bundle params, String componentName) {
        this.launchParams = params;
        // Replacing null with an empty Bundle keeps the later puts and the error report working.
        if (params == null) {
            this.launchParams = new Bundle();
        }
        // A final local copy so the anonymous listeners below can capture it.
        final Bundle launchParams = this.launchParams;
        // With React Native disabled, the error path runs at once and no load type is chosen, so
        // destroy later has nothing to preload.
        if(!VersionConfigs.isRnEnabled()){
            handleLoadError(activity, new ErrorPage());
            return;
        }
        if(RnSwitches.splitBundle){
            // A portrait activity class forces the portrait variant; otherwise the current
            // configuration decides.
            if(activity instanceof GReactNativeActivityPortrait){
                landscape = false;
            }else{
                int orientation = activity.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    landscape = true;
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    landscape = false;
                }
            }
            this.moduleName = moduleName;
            // Worked cases: a common module (type 2) with alwaysCreateCommon off and an empty
            // h5Url gives loadType 0, the preload path. The same module with a non-empty h5Url
            // gives 1, a newly created common bundle.
            isCommon = moduleType == 2;
            if (isCommon) {
                if (RnSwitches.alwaysCreateCommon || !TextUtils.isEmpty(h5Url)) {
                    loadType = 1;
                } else {
                    loadType = 0;
                }
            } else {
                //先检查业务资源是否存在,如果不存在，则直接报错
                if(!BundleManager.hasBusinessBundle(event, moduleName, version)){
                    PerfLogger.reportBundleCheck(sceneId, moduleVersion, this.moduleName, pageSource, 0);
                    handleLoadError(activity, new ErrorPage());
                    return;
                }
                // Worked case: businessLoadMode 1 with an empty h5Url gives loadType 2, the
                // preload path. Any other mode, or a non-empty h5Url, gives 3, the downloaded
                // bundle on a common instance.
                if ((RnSwitches.businessLoadMode == 1 || RnSwitches.businessLoadMode == 2)) {
                    if(!TextUtils.isEmpty(h5Url)){
                        loadType = 3;
                    } else {
                        loadType = 2;
                    }
                } else {
                    loadType = 3;
                }
            }
            // Missing keys fall back to the same defaults the fields start with.
            if (launchParams != null) {
                moduleVersion = launchParams.getString("moduleVersion", "0.0");
                windowId = launchParams.getString("windowId", "be_null");
            } else {
                moduleVersion = "0.0";
            }
            // The event key has the form module&window, for example "home&be_null", the same shape
            // destroy uses for the delayed close event.
            AppMonitor.instance().trackEvent("rn_page_open", "" + moduleName + "&" + windowId);
            AppMonitor.instance().flush();

            // loadStartTime is the base for the load-time reports made in startRootView.
            loadStartTime = System.currentTimeMillis();
            if (openStartTime < 0) {
                openStartTime = System.currentTimeMillis();
            }
            PerfLogger.reportOpen(sceneId, moduleVersion, moduleName, pageSource, windowId, System.currentTimeMillis() - openStartTime);
            PerfLogger.markOpen(moduleVersion, this.moduleName);
            // Preload path: ask for an instance already built for this module and orientation;
            // buildType 1 marks this path, 2 marks the common-bundle path.
            if (loadType == 0 || loadType == 2) {
                //loadType为0或2时，优先使用预加载的业务包
                BundleManager.LoadResult result = PreloadManager.getInstance().take(moduleName, landscape);
                if (result != null) {
                    instanceManager = result.manager;
                }
                launchParams.putInt("buildType", 1);
                // A miss builds a fresh instance through loadBundle; a hit starts the root view
                // immediately.
                if (instanceManager == null) {
                    launchParams.putBoolean("isPreload", false);
                    PerfLogger.reportPreloadHit(moduleVersion, this.moduleName, 0);
                    loadBundle(activity, event, this.moduleName, version, versionInfo,  launchParams, componentName);
                } else {
                    launchParams.putBoolean("isPreload", true);
                    PerfLogger.reportPreloadHit(moduleVersion, this.moduleName, 1);
                    Log.e("rnpage", "here get preload package" + this.moduleName);
                    startRootView(instanceManager, activity, event, this.moduleName, version, versionInfo, launchParams, componentName);

                    // The preloaded loader may already hold an exception from before this page
                    // attached, so it is raised now. Otherwise a callback is registered for later
                    // errors. bundleLoader is assigned only in that second case.
                    if (result != null && result.loader != null) {
                        result.loader.setModuleInfo(moduleVersion, this.moduleName);
                        final RnExceptionHandler loader = result.loader;
                        if (loader.exceptionPending) {
                            handleLoadError(activity, loader.pendingException);
                        } else {
                            loader.setCallback(new RnExceptionCallback() {
                                @Override
                                public void onError(Exception error) {
                                    ReactPageLoader.this.handleLoadError(activity, error);
                                }
                            });
                            bundleLoader = loader;
                        }
                    }
                }
            } else if (loadType == 1 || loadType == 3) {
                launchParams.putInt("buildType", 2);

                BundleManager.LoadResult commData = BundleManager.getPreloadedCommon(activity.getApplication(), isCommon ? 0 : 1,landscape);
                boolean canReuse = false;
                // Reuse is considered only when the preloaded result has both a manager and a
                // loader and the loader has no pending exception.
                if (commData != null && commData.manager != null && commData.loader != null && !commData.loader.exceptionPending) {
                    canReuse = true;

                    ReactInstanceManager manager = commData.manager;
                    if (canReuse) {
                        //对比common包版本是否在userVersion的范围内，
                        Bundle bundle = manager.getBundleInfo();
                        if (bundle != null && versionInfo != null) {
                            String commonVer = getCommonVersion(bundle);
                            String[] userVer = getModuleVersionRange(versionInfo, moduleName);
                            //common包版本有效时才检查
                            if (!"0.0".equals(commonVer)) {
                                String min = userVer[0];
                                String max = userVer[1];
                                //若浏览器参数中没有业务范围
                                if ("0.0".equals(min) || "0.0".equals(max)) {
                                    //以dependence下的为准
                                    String[] dependence = getDependenceRange(activity, event, moduleName);
                                    min = dependence[0];
                                    max = dependence[1];
                                }
                                //若两边都没有检测起作用
                                if ("0.0".equals(min) && "0.0".equals(max)) {

                                } else {
                                    // Reuse is rejected when the comparator puts the common
                                    // version below min (negative) or above max (positive).
                                    if (VersionComparator.compare(commonVer, min) < 0 || VersionComparator.compare(commonVer, max) > 0) {
                                        canReuse = false;
                                    }

                                }
                            }
                        }
                    }
                    // A rejected instance is destroyed and its context torn down before a new one
                    // is created below. A reusable manager that has not started creating its
                    // initial context also falls through to creation, but is not destroyed.
                    if (!canReuse) {
                        manager.destroy();
                        manager.tearDownReactContext(manager.getCurrentReactContext());
                    } else if (manager.hasStartedCreatingInitialContext()) {
                        //reuse
                        instanceManager = manager;
                        launchParams.putBoolean("isPreload", true);

                        // Reuse: the business script is loaded onto the shared common instance,
                        // then the root view starts.
                        loadScriptAndStart(instanceManager, event, moduleName, version, versionInfo, activity, launchParams, componentName);

                        if (commData != null && commData.loader != null) {
                        commData.loader.setModuleInfo(moduleVersion, moduleName);
                        final RnExceptionHandler loader = commData.loader;
                        if (loader.exceptionPending) {
                            handleLoadError(activity, loader.pendingException);
                        } else {
                            loader.setCallback(new RnExceptionCallback() {
                                @Override
                                public void onError(Exception error) {
                                    ReactPageLoader.this.handleLoadError(activity, error);
                                }
                            });
                            bundleLoader = loader;
                        }
                        }
                        // Skips the createCommon call below once the reused instance is wired.
                        return;
                    }
                }
                // onReady loads the business script onto the new instance and starts it; onFailed
                // degrades to the web page or the error page.
                launchParams.putBoolean("isPreload", false);
                commData = BundleManager.createCommon(activity.getApplication(), isCommon ? 0 : 1,
                        new PreloadListener(){
                            @Override
                            public void onReady(ReactInstanceManager instance){
                                instanceManager = instance;
                                loadScriptAndStart(instance, event,
                                        moduleName, version, versionInfo, activity, launchParams, componentName);
                            }

                            @Override
                            public void onFailed(){
                                degradeToH5(activity);
                            }
                        },
                        h5Url, versionInfo, landscape);
                // instanceManager is set from the returned result here and again from onReady when
                // the listener fires.
                if (commData != null) {
                    instanceManager = commData.manager;
                }
                // Same error wiring as the preload path: raise a pending exception now, or
                // register a callback and remember the loader.
                if (commData != null && commData.loader != null) {
                    commData.loader.setModuleInfo(moduleVersion, moduleName);
                    final RnExceptionHandler loader = commData.loader;
                    if (loader.exceptionPending) {
                        handleLoadError(activity, loader.pendingException);
                    } else {
                        loader.setCallback(new RnExceptionCallback() {
                            @Override
                            public void onError(Exception error) {
                                ReactPageLoader.this.handleLoadError(activity, error);
                            }
                        });
                        bundleLoader = loader;
                    }
                }
            }
        } else {
            // With split bundles off, one call builds the whole instance. loadType stays -1 and
            // moduleName unset, so destroy preloads nothing afterwards.
            loadBundle(activity, event, moduleName, version, versionInfo, launchParams, componentName);
        }
    }

    /**
     * A null or empty bundle, or one without commonVersion, yields "0.0", which openPage treats as
     * unknown.
     */
    public String getCommonVersion(Bundle bundle) {
        if (bundle == null || bundle.size() == 0) {
            return "0.0";
        }
        return bundle.getString("commonVersion", "0.0");
    }
    
    /**
     * Reads config["modules"][moduleName]["dependence"] and returns {min, max}. It returns {"0.0",
     * "0.0"} when the config, module or dependence entry is missing, when dependence has fewer
     * than two entries, or when either key is absent. The casts assume nested HashMaps and string
     * values; other types throw ClassCastException.
     */
    public String[] getDependenceRange(Context context, String event, String moduleName) {
        HashMap<String, Object> config = VersionConfigs.loadModuleConfig(context, event);
        String[] result = new String[2];
        result[0] = "0.0";
        result[1] = "0.0";
        if (config == null) {
            return result;
        }
        if (config != null && config.containsKey("modules")) {
            HashMap<String, Object> modules = (HashMap<String, Object>) config.get("modules");
            if (modules != null) {
                HashMap<String, Object> module = (HashMap<String, Object>) modules.get(moduleName);
                if (module != null && module.containsKey("dependence")) {
                    HashMap<String, Object> dependence = (HashMap<String, Object>) module.get("dependence");
                    if (dependence != null && dependence.size() > 1) {
                        if (dependence.containsKey("minVersion") && dependence.containsKey("maxVersion")) {
                            String max = (String) dependence.get("maxVersion");
                            String min = (String) dependence.get("minVersion");
                            result[0] = min;
                            result[1] = max;
                        }
                    }

                }
            }
        }
        return result;
    }
    
    /**
     * Returns {min, max} from versionInfo only when its moduleName equals the requested one. For
     * example, versionInfo for "pay" asked about "home" gives {"0.0", "0.0"}, and a missing bound
     * defaults to "0.0".
     */
    public String[] getModuleVersionRange(Bundle bundle, String moduleName) {
        if (bundle == null) {
            return new String[]{"0.0", "0.0"};
        }
        String moduleExpect = bundle.getString("moduleName", "");
        if (TextUtils.isEmpty(moduleExpect) || !moduleExpect.equals(moduleName)) {
            return new String[]{"0.0", "0.0"};
        }
        String max = bundle.getString("maxVersion", "0.0");
        String min = bundle.getString("minVersion", "0.0");
        return new String[]{min, max};
    }

    /**
     * Resets the loader and clears the native-module exception handler on the current context.
     * Both are skipped when the loader or the context is null.
     */
    public void cancelLoad() {
        if (bundleLoader != null) {
            bundleLoader.reset();
        }
        if (instanceManager != null && instanceManager.getCurrentReactContext() != null) {
            instanceManager.getCurrentReactContext().setNativeModuleCallExceptionHandler(null);
        }
    }

    /**
     * The last argument is the component name handed to startRootView, while moduleName selects
     * the business script.
     */
    private void loadScriptAndStart(final ReactInstanceManager manager,
                                    final String event, final String moduleName, final String version,
                                    final Bundle versionInfo,
                                    final Activity activity,
                                    final Bundle launchParams, final String componentName) {
        // Runs on the UI thread because startRootView creates and attaches views. A false result
        // from the script load degrades instead of starting.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BundleManager.loadBusinessScript(manager, event, moduleName, version, versionInfo, activity)) {
                    ErrorLogger.reportSuccess();
                    Bundle bundle = launchParams;
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    // Marks the launch params so the started application receives isSplitBundle
                    // true; loadBundle's direct path does not set it.
                    bundle.putBoolean("isSplitBundle", true);
                    startRootView(manager, activity, event, moduleName, version,
                            versionInfo,
                            bundle, componentName);
                } else {
                    RnLog.error("BRNLayoutInit", "loadScript error");
                    degradeToH5(activity);
                }
            }

        });
    }

    /**
     * With a degrade URL, failure code -1 is reported, the URL is opened and the activity
     * finishes. Without one, code -3 is reported and the error page goes through handleLoadError.
     */
    private void degradeToH5(Activity activity) {
        if (!TextUtils.isEmpty(degradeUrl)) {
            ErrorLogger.reportFailure(-1, "degrade h5");
            AppMonitor.instance().openUrl(activity, degradeUrl, "", false);
            activity.finish();
        } else {
            ErrorLogger.reportFailure(-3, "error page");
            handleLoadError(activity, new ErrorPage());
        }
    }

    /**
     * A null activity returns before reporting anything. The runnable reads the launchParams field
     * when it runs, not when it is posted.
     */
    private void handleLoadError(final Activity activity, final Exception error) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the monitor keeps pages on error, nothing is closed but the error is still
                // reported. In page mode, only BaseReactActivity instances are finished.
                if (!AppMonitor.instance().keepPageOnError()) {
                    if (isPopup) {
                        if (closer != null) {
                            closer.close();
                        }
                    } else if (activity instanceof BaseReactActivity) {
                        activity.finish();
                    }
                }

                AppMonitor.instance().reportError(error, launchParams);
            }

        });
    }

    /**
     * Builds a complete instance in one step. A null result is reported as a JavascriptException.
     */
    protected void loadBundle(final Activity activity, final String event, final String moduleName,
                              final String version,
                              final Bundle versionInfo,

                              final Bundle launchParams,
                              final String componentName) {
        BundleManager.LoadResult result = BundleManager.createInstance(activity,event, moduleName,
                version, landscape);
        if (result != null) {
            instanceManager = result.manager;

            RnExceptionHandler loader = result.loader;
            // A pending exception shows the error, reports code 2001 and skips starting the root
            // view.
            if (loader != null && loader.exceptionPending) {
                handleLoadError(activity, loader.pendingException);

                PerfLogger.reportError(sceneId, moduleVersion, this.moduleName, pageSource, windowId, 2001, "load bundle failed");
            } else {
                if (loader != null) {
                    loader.setCallback(new RnExceptionCallback() {
                        @Override
                        public void onError(Exception error) {
                            ReactPageLoader.this.handleLoadError(activity, error);
                        }
                    });
                }

                startRootView(result.manager, activity,event, moduleName,
                        version, versionInfo, launchParams, componentName);
            }
            // Unlike the other paths, the loader is remembered even when it already failed, so
            // cancelLoad resets it too.
            bundleLoader = loader;
        } else {
            handleLoadError(activity, new JavascriptException("Bundle not found"));
        }
    }

    /**
     * Reports load time from loadStartTime, then mounts componentName with the launch params.
     * moduleName is only written into those params.
     */
    protected void startRootView(ReactInstanceManager manager, Activity activity,
                                 String event, String moduleName,
                                 String version,
                                 Bundle versionInfo,
                                 Bundle launchParams, String componentName) {
        PerfLogger.reportLoaded(sceneId, moduleVersion, this.moduleName, pageSource, windowId, System.currentTimeMillis() - loadStartTime);
        PerfLogger.reportLoadTime(moduleVersion, this.moduleName, System.currentTimeMillis() - loadStartTime);

        // A view given through setRootView is used as is; otherwise a plain ReactRootView is
        // created, which never takes the CustomReactRootView branch below.
        if (rootView == null) {
            rootView = new ReactRootView(activity);
        }

        // Force dark exists from Android 10 (API 29), so the call is guarded by the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rootView.setForceDarkAllowed(false);
        }
        if (rootView instanceof CustomReactRootView) {
            ((CustomReactRootView) rootView).setFirstDisplayCallback(new CustomReactRootView.CustomReactRootViewFirstDisplayCallback() {
                @Override
                public void onFirstDisplay() {
                    PerfLogger.reportFirstDisplay(sceneId, moduleVersion, ReactPageLoader.this.moduleName, pageSource, windowId, System.currentTimeMillis() - openStartTime);
                }
            });
        } else {
            // The listener removes itself after the first pre-draw, so first display is reported
            // once. Returning false cancels that drawing pass.
            rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    PerfLogger.reportFirstDisplay(sceneId, moduleVersion, ReactPageLoader.this.moduleName, pageSource, windowId, System.currentTimeMillis() - openStartTime);
                    rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }
        // A null Bundle is replaced so the three extra keys below can always be set.
        if (launchParams == null) {
            launchParams = new Bundle();
        }
        if (launchParams != null) {
            launchParams.putString("moduleName", moduleName);
            launchParams.putString("isRnModel", "" + AppMonitor.instance().isRnModel());
            launchParams.putString("gumiho_version", "" + AppMonitor.instance().getVersion());
        }
        // componentName is the registered application started here, while moduleName only goes into
        // the launch params.
        rootView.startReactApplication(manager,
                componentName, launchParams);
    }

    public ReactInstanceManager getInstanceManager() {
        return instanceManager;
    }

    /**
     * Must be set before a load fails for degradeToH5 to open it.
     */
    public void setDegradeUrl(String degradeUrl) {
        this.degradeUrl = degradeUrl;
    }

    /**
     * Must be called before startRootView to take effect. A CustomReactRootView gets the
     * first-display callback instead of the pre-draw listener.
     */
    public void setRootView(ReactRootView view) {
        rootView = view;
    }

    /**
     * When React Native is disabled at this point, nothing is released, reported or preloaded.
     */
    public void destroy(Activity activity) {
        if(!VersionConfigs.isRnEnabled()){
            return;
        }
        AppMonitor.instance().flush();

        Log.e("rnpage destroy", "" + moduleName);

        PerfLogger.reportClose(sceneId, moduleVersion, moduleName, pageSource, windowId);

        // Detaches the view from its parent before the instance is torn down.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Clears the error routing first, so the teardown below runs without this page's exception
        // handler attached.
        cancelLoad();
        if (instanceManager != null) {
            Log.e("rnpage", "destroy1");
            boolean isCompleteClose = false;
            // clearModules "1" requests a complete close. The registry is released, the context is
            // torn down before destroy, and resources are released after it. Any other value keeps
            // them.
            if (launchParams != null && "1".equals(launchParams.getString("clearModules", "0"))) {
                isCompleteClose = true;
            }
            instanceManager.setReleaseRegistry(isCompleteClose);
            if (isCompleteClose) {
                instanceManager.tearDownReactContext(instanceManager.getCurrentReactContext());
            }
            // Order: detach the root view, notify host destroy for this activity, then destroy the
            // instance.
            instanceManager.detachRootView(rootView);
            instanceManager.onHostDestroy(activity);
            instanceManager.destroy();
            if (isCompleteClose) {
                instanceManager.releaseResource();
            }
            instanceManager = null;


        }

        // The view is unmounted, emptied and given no id, then dropped so it is not reused.
        if (rootView != null) {
            Log.e("rnpage", "destroy2");
            rootView.unmountReactApplication();
            rootView.removeAllViews();
            rootView.setId(View.NO_ID);
            rootView = null;

        }

        // Warms up the next open. loadType 1 preloads common variant 0 and loadType 3 variant 1; 0
        // or 2 preload this module's business instance. Each is gated by its switch, and -1
        // preloads nothing.
        if (loadType == 1 && RnSwitches.preloadCommonOnDestroy) {
            Log.e("rnpage1", "prelod common asset");
            //预加载assert
            BundleManager.preloadCommon(activity.getApplication(), 0, landscape);
        } else if (loadType == 3 && RnSwitches.preloadCommonOnDestroy) {
            Log.e("rnpage1", "prelod common file");

            //预加载file
            BundleManager.preloadCommon(activity.getApplication(), 1, landscape);
        } else if ((loadType == 0 || loadType == 2) && RnSwitches.preloadBusinessOnDestroy) {
            Log.e("rnpage1", "prelod bussines file mLand:"+landscape);
            PreloadManager.getInstance().preload(moduleName, activity.getApplication(), landscape);
        }

        // A new Timer fires CloseReportTask once after 3000 ms, with the same module&window key as
        // the open event.
        Timer timer = new Timer();
        timer.schedule(new CloseReportTask("" + moduleName + "&" + windowId, timer), 3000);
    }

    /**
     * 延迟上报页面关闭事件
     */
    static class CloseReportTask extends TimerTask {
        /**
         * Key sent with the close event, in the same module&window form as the open event.
         */
        private String pageKey;
        /**
         * The timer that scheduled this task, kept so run can cancel it.
         */
        private Timer timer;
        public CloseReportTask(String pageKey, Timer timer){
            this.pageKey = pageKey;
            this.timer = timer;
        }
        /**
         * Flushes pending events, records the close event and uploads.
         */
        @Override
        public void run() {
            AppMonitor.instance().flush();
            AppMonitor.instance().trackEvent("rn_page_close", pageKey);
            AppMonitor.instance().upload();
            // The timer runs only this task, so its thread ends here.
            timer.cancel();
        }
    }
}
