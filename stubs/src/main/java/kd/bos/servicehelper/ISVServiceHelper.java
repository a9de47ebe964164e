// Stand-in for the host platform: the installation's ISV, which whoever plays the host may set
// (by default "isv").
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {
    private static volatile ISVInfo current = new ISVInfo("isv");

    public static ISVInfo getISVInfo() {
        return current;
    }

    public static void setISVInfo(ISVInfo info) {
        current = info;
    }
}
