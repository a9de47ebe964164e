/*
 * Maps a settlement type code to the ids of the purchase types configured with it, through one
 * bd_purtype query on checktype.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购类型（bd_purtype）工具类。Each purchase type names how its lines are settled (checktype):
 * "1" checked by receipt, "2" checked by instock, "3" invoiced by receipt, "4" invoiced by instock.
 */
public class PurTypeUtil {

    private PurTypeUtil() {
    }

    /**
     * 对账（结算）类型下的采购类型 id；empty when none has that type.
     */
    public static List<Object> getPurTypeByCheckType(String checkType) {
        List<Object> purTypeIds = new ArrayList<>(8);
        for (DynamicObject purType : QueryServiceHelper.query("bd_purtype", "id",
                new QFilter("checktype", "=", checkType).toArray())) {
            // Ids are read with getLong, so every element is a Long even though the list is typed
            // List<Object>.
            purTypeIds.add(purType.getLong("id"));
        }
        return purTypeIds;
    }
}
