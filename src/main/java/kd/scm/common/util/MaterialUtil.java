/*
 * Turns a set of material groups into the ids of the materials filed under them. It uses one
 * bd_material query that filters group by the given ids and reads only id; no match gives an empty
 * list.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料工具类
 */
public class MaterialUtil {

    private MaterialUtil() {
    }

    /**
     * 物料分组下的物料：ids of the materials (bd_material) whose group is one of the given groups.
     */
    public static List<Long> getMaterialByGroup(Object[] groupIds) {
        List<Long> materialIds = new ArrayList<>(16);
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id",
                new QFilter("group", "in", groupIds).toArray())) {
            materialIds.add(material.getLong("id"));
        }
        return materialIds;
    }
}
