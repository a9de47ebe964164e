package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 动态对象工具类
 */
public class DynamicObjectUtil {

    /**
     * The ids of the records held by a multi-basedata value; rows without a record are skipped.
     */
    public static Object[] getMulBaseDataOfId(DynamicObjectCollection mulBasedata) {
        if (mulBasedata == null) {
            return new Object[0];
        }
        return mulBasedata.stream().map(row -> row.getDynamicObject("fbasedataid"))
                .filter(obj -> obj != null).map(DynamicObject::getPkValue).toArray();
    }
}
