/*
 * Reads platform system parameters: bill parameters by entity and key, and application parameters.
 * These come either from the installation-wide set kept under ROOT_ORG_ID or from one
 * organization's set. getSysCtrlParam and getBooleanParam both go through getParamObj and differ
 * only in how they type the value.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 参数工具类：单据参数与应用参数
 */
public class ParamUtil {

    /**
     * Installation-wide application parameters are kept under this organization id.
     */
    private static final long ROOT_ORG_ID = 0L;

    /**
     * A bill parameter of the entity, or null when it is not set.
     */
    public static Object getBillParam(String entity, String key) {
        return SystemParamServiceHelper.loadBillParameter(entity, key);
    }

    /**
     * An installation-wide application parameter as text, or null when it is not set.
     */
    public static String getSysCtrlParam(String appId, String key) {
        Object value = getParamObj(appId, key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * An installation-wide application parameter read as a boolean; unset is false.
     */
    public static Boolean getBooleanParam(String appId, String key) {
        Object value = getParamObj(appId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A stored Boolean is returned as it is; any other value is read by its text, so "TRUE"
        // gives true and "1" or "yes" give false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * An installation-wide application parameter as it is kept, or null when it is not set.
     */
    public static Object getParamObj(String appId, String key) {
        return SystemParamServiceHelper.loadAppParameters(appId, ROOT_ORG_ID).get(key);
    }

    /**
     * All application parameters of the organization; never null.
     */
    public static Map<String, Object> getSysParameter(String appId, String orgId) {
        // orgId is parsed with Long.valueOf, which throws NumberFormatException when it is not a
        // decimal number. The loaded map is copied, so adding or removing keys in the result
        // leaves the loaded parameters alone.
        return new HashMap<>(SystemParamServiceHelper.loadAppParameters(appId, Long.valueOf(orgId)));
    }
}
