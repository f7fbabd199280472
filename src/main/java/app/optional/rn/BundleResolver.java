/*
 * Always answers the absolute path of bundleDir, whatever the platform and module.
 */
package app.optional.rn;

import java.io.File;

/**
 * Where the downloaded bundle packages lie: one folder for every platform.
 */
public class BundleResolver {
    public static String resolve(File bundleDir, String platform, String module) {
        return bundleDir.getAbsolutePath();
    }
}
