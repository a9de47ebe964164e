/*
 * Reads joint channel records and tests their system type. The default-channel lookups load the
 * channel flagged isdefault on every call, with no caching. Other helpers build on this: ISCUtil,
 * for example, checks the default channel for type "isc".
 */
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统对接通道：通道记录 pbd_jointchannel（isdefault 默认通道，jointchanneltype 通道类型，
 * 类型上 jointsystemtype 为对接系统类型，如 self、isc）
 */
public class SystemJointChannelHelper {

    private static final String CHANNEL = "pbd_jointchannel";

    /**
     * The default channel, or null when none is marked default.
     */
    public static DynamicObject getDefaultJointChannelData() {
        return BusinessDataServiceHelper.loadSingle(CHANNEL, new QFilter("isdefault", "=", true).toArray());
    }

    /**
     * The channel with that id, or null when the id is blank or no channel has it.
     */
    public static DynamicObject getJointChannelData(String channelId) {
        if (channelId == null || channelId.trim().isEmpty()) {
            return null;
        }
        // The id is trimmed before the lookup, so " 123 " finds channel 123.
        return BusinessDataServiceHelper.loadSingle(CHANNEL, new QFilter("id", "=", channelId.trim()).toArray());
    }

    /**
     * True when the channel's type has the given joint system type; a null channel gives false.
     */
    public static boolean hasSpecJointType(DynamicObject channel, String jointSystemType) {
        // jointSystemType must not be null, or equals throws NullPointerException. The type is
        // read through the jointchanneltype reference.
        return channel != null && jointSystemType.equals(channel.getString("jointchanneltype.jointsystemtype"));
    }

    /**
     * The id of the default channel, or null when none is marked default.
     */
    public static Object getDefaultJointChannelId() {
        DynamicObject channel = getDefaultJointChannelData();
        // Returns the pk as loaded, with no conversion to Long.
        return channel == null ? null : channel.getPkValue();
    }
}
