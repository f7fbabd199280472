/*
 * AppMonitor calls exactly one of these per fetch, always on the main looper; a failure passes the
 * exception's toString.
 */
package app.optional.rn;

import java.util.List;

/**
 * Receives a bundle list fetched from the app's server.
 */
public interface BundleListCallback {
    void onSuccess(List<String> list);

    void onFailure(String reason);
}
