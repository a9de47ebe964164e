/*
 * Answers whether an enabled interface configuration of a given system type exists. Each public
 * check is the shared query with a fixed type code.
 */
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 接口配置工具类：启用的接口配置记录 pbd_apiconfig（apitype 对接系统类型，enable 启用）
 */
public class ApiConfigUtil {

    /**
     * True when an enabled interface configuration to the external ERP (type "EAS") exists.
     */
    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    /**
     * True when an enabled interface configuration of type "CQ" exists.
     */
    public static boolean hasCQScmConfig() {
        return hasConfig("CQ");
    }

    /**
     * True when an enabled interface configuration of type "XK" exists.
     */
    public static boolean hasXKScmConfig() {
        return hasConfig("XK");
    }

    private static boolean hasConfig(String apiType) {
        QFilter filter = new QFilter("apitype", "=", apiType).and("enable", "=", true);
        // Several enabled records of one type still give a single true. Each call queries the
        // database again.
        return QueryServiceHelper.exists("pbd_apiconfig", filter.toArray());
    }
}
