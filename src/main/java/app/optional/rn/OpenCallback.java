/*
 * The two ends of openPage: the opened view on success, or a failure code.
 */
package app.optional.rn;

/**
 * Reports how RnPageLauncher.openPage ended.
 */
public interface OpenCallback {
    void onOpened(String view);

    void onFailed(String code);
}
