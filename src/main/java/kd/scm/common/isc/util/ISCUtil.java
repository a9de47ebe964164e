/*
 * Tells whether outside calls go through the integration service by checking the default joint
 * channel's system type. When there is no default channel, the answer is false.
 */
package kd.scm.common.isc.util;

import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * 集成服务云(ISC)工具类
 */
public class ISCUtil {

    /**
     * True when the default joint channel goes through the integration service (type "isc").
     */
    public static boolean isISC() {
        return SystemJointChannelHelper.hasSpecJointType(SystemJointChannelHelper.getDefaultJointChannelData(), "isc");
    }
}
