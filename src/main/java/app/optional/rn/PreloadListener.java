/*
 * createCommon calls exactly one of these, synchronously before it returns: onReady with the new
 * manager, or onFailed when there is no common entry.
 */
package app.optional.rn;

import com.facebook.react.ReactInstanceManager;

/**
 * Tells when an instance from BundleManager.createCommon is ready.
 */
public interface PreloadListener {
    void onReady(ReactInstanceManager manager);

    void onFailed();
}
