/*
 * Always answers "android"; nothing is read.
 */
package app.optional.rn;

public class PlatformInfo {
    public static String current() {
        return "android";
    }
}
