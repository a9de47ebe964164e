// Stand-in for the host platform: the installation's licence mode type.
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {
    private static volatile int modeType = 1;

    private LicenseServiceHelper() {
    }

    public static int getModeType() {
        return modeType;
    }

    public static void setModeType(int type) {
        modeType = type;
    }
}
