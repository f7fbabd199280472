/*
 * Returns negative, zero or positive like a Comparator. Missing and non-numeric parts both count
 * as 0, so "1.x" equals "1.0". For example, compare("1.10", "1.9") finds 1 equal to 1, then 10
 * against 9, and answers positive.
 */
package app.optional.rn;

/**
 * Compares dotted versions part by part as numbers: "1.10" is above "1.9", "1.0" equals "1".
 */
public class VersionComparator {
    public static int compare(String a, String b) {
        // split drops trailing empty parts, so "1." reads as "1"; a null argument throws
        // NullPointerException.
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Integer.compare(part(left, i), part(right, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
