// Stand-in for the host platform: null-safe string helpers of the early-warning kit.
package kd.bos.entity.earlywarn.kit;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(s);
    }
}
