/*
 * The activity and its Portrait variant both call the shared static show in onCreate, after super.
 * show reads the intent extras, sets a CustomReactRootView as the content, configures a
 * ReactPageLoader and starts the module loading. onDestroy hands that same loader back for cleanup
 * before calling super, so the field set in onCreate must be in place. The params, versionInfo,
 * module and moduleName extras are expected; orientation and moduleType fall back to defaults.
 */
package app.optional.rn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bytedance.react.framework.GReactNativeActivityPortrait;
import com.bytedance.react.framework.view.CustomReactRootView;
import com.facebook.react.BaseReactActivity;

/**
 * The page that WindowOpener opens: it shows the module of its intent through ReactPageLoader and
 * destroys the page when it goes. Portrait is the same page held in portrait.
 */
public class RnPageActivity extends BaseReactActivity {
    static final String ORIENTATION = "orientation";
    private ReactPageLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = show(this);
    }

    @Override
    protected void onDestroy() {
        loader.destroy(this);
        super.onDestroy();
    }

    static ReactPageLoader show(Activity page) {
        Intent intent = page.getIntent();
        // When the orientation extra is missing, SCREEN_ORIENTATION_UNSPECIFIED lets the system
        // choose.
        page.setRequestedOrientation(intent.getIntExtra(ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        // getBundleExtra answers null when an extra is missing, and the params and versionInfo
        // calls below would then throw NullPointerException.
        Bundle params = intent.getBundleExtra("params");
        Bundle versionInfo = intent.getBundleExtra("versionInfo");
        String moduleName = intent.getStringExtra("moduleName");
        CustomReactRootView rootView = new CustomReactRootView(page);
        page.setContentView(rootView);
        ReactPageLoader loader = new ReactPageLoader();
        loader.setRootView(rootView);
        loader.setPageSource(params.getString("inGameID"));
        loader.setSceneId(params.getString("rnSceneType"));
        // -1 when the opener passed no start time.
        loader.setOpenStartTime(params.getLong("rnPageStartTime", -1));
        String h5Url = params.getString("h5Url");
        loader.setDegradeUrl(h5Url);
        // The version is read from versionInfo under the key "bundleVerion", so the opener must
        // write that exact key. moduleType defaults to 0, and moduleName is passed twice as given.
        loader.openPage(intent.getStringExtra("module"), moduleName, versionInfo.getString("bundleVerion"), h5Url,
                versionInfo, intent.getIntExtra("moduleType", 0), page, params, moduleName);
        return loader;
    }

    public static class Portrait extends GReactNativeActivityPortrait {
        private ReactPageLoader loader;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            loader = show(this);
        }

        @Override
        protected void onDestroy() {
            loader.destroy(this);
            super.onDestroy();
        }
    }
}
