// Stand-in for the host platform: the installation's ISV (id "isv").
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {
    /**
     * Fixed value here; the platform returns the environment's own ISV.
     */
    private static final ISVInfo CURRENT = new ISVInfo("isv");

    public static ISVInfo getISVInfo() {
        return CURRENT;
    }
}
