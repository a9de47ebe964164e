// Stand-in for the host platform: null-safe string helpers of the ORM.
package kd.bos.orm.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }
}
