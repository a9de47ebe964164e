/*
 * Reads one flag from the pur_updateparamconfig table by its key and turns its text value into a
 * boolean; each call queries the table anew, and nothing is cached in this class.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置工具类（参数配置 pur_updateparamconfig：paramkey, paramvalue）
 */
public class ParamConfigUtil {

    private ParamConfigUtil() {
    }

    /**
     * 读取布尔型参数配置。
     * The first row with the key is used; "true" (any case) or "1" gives true, and a missing key
     * or a blank value gives false.
     */
    public static boolean getCacheBooleanParamConfig(String key) {
        DynamicObjectCollection config = QueryServiceHelper.query("pur_updateparamconfig", "paramvalue",
                new QFilter("paramkey", "=", key).toArray());
        if (config == null || config.isEmpty()) {
            return false;
        }
        String paramvalue = config.get(0).getString("paramvalue");
        if (StringUtils.isBlank(paramvalue)) {
            return false;
        }
        paramvalue = paramvalue.trim();
        // Example: " TRUE " is trimmed to "TRUE" and gives true, while "yes" or "2" give false.
        return "true".equalsIgnoreCase(paramvalue) || "1".equals(paramvalue);
    }
}
