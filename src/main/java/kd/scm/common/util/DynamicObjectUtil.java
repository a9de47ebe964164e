package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * Rows keyed by String.valueOf of the property; a later row with the same key wins, and rows
     * without a value are skipped. Null rows give an empty map.
     */
    public static Map<String, DynamicObject> colsToMap(DynamicObjectCollection rows, String keyProp) {
        Map<String, DynamicObject> map = new HashMap<>(rows == null ? 0 : rows.size());
        if (rows == null) {
            return map;
        }
        for (DynamicObject row : rows) {
            Object key = row.get(keyProp);
            if (key != null) {
                map.put(String.valueOf(key), row);
            }
        }
        return map;
    }

    /**
     * The property values of the objects as text, in order; null and blank values are skipped.
     */
    public static List<String> getProVal2List(DynamicObject[] objs, String prop) {
        List<String> values = new ArrayList<>(objs == null ? 0 : objs.length);
        if (objs == null) {
            return values;
        }
        for (DynamicObject obj : objs) {
            Object value = obj.get(prop);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null && !String.valueOf(value).trim().isEmpty()) {
                values.add(String.valueOf(value));
            }
        }
        return values;
    }
}
