/*
 * Copies selected property values of one row into a text map keyed by target property names, for
 * handing on to a downstream bill.
 */
package kd.scm.common.helper.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展字段传递：把行上的扩展属性值按映射传给下游单据
 */
public class SDKTransferHelper {

    /**
     * For each mapping entry (row property → target property), the row's value as text under the
     * target property name; a reference gives its id. Properties the row lacks are skipped, and
     * null values too unless keepNull is true (they are then passed as "").
     */
    public static Map<String, String> executeTransfer(DynamicObject row, Map<String, String> propertyMap, boolean keepNull) {
        // The LinkedHashMap keeps the mapping's iteration order. A null row or mapping yields this
        // map empty.
        Map<String, String> values = new LinkedHashMap<>();
        if (row == null || propertyMap == null) {
            return values;
        }
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            if (!row.containsProperty(entry.getKey())) {
                continue;
            }
            Object value = row.get(entry.getKey());
            if (value instanceof DynamicObject) {
                // A reference is flattened to its primary key, so a reference with pk 100 becomes
                // "100".
                value = ((DynamicObject) value).getPkValue();
            }
            // A null or empty target name falls back to the source name; for example, the entry
            // qty → "" is stored under qty.
            String target = entry.getValue() == null || entry.getValue().isEmpty() ? entry.getKey() : entry.getValue();
            if (value != null) {
                values.put(target, String.valueOf(value));
            } else if (keepNull) {
                values.put(target, "");
            }
        }
        return values;
    }
}
