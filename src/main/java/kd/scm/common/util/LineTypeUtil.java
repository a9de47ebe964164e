/*
 * Answers line-type questions about entry rows and lists line types from bd_linetype. getLineType
 * finds a row's line type under "linetype" or "linetype1", and both row checks read that record.
 * The two list methods query bd_linetype directly. A control criterion of "1" marks control by
 * amount.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行类型工具类
 */
public class LineTypeUtil {

    /**
     * 行类型控制依据：按金额控制
     */
    private static final String CONTROLCRITERION_AMOUNT = "1";

    private LineTypeUtil() {
    }

    /**
     * 分录行的行类型是否按金额控制（行类型 controlcriterion 为 "1"）。
     * A row without a line type gives false.
     */
    public static boolean isAmountLineTypeControlCriterion(DynamicObject row) {
        DynamicObject lineType = getLineType(row);
        // The constant comes first in equals, so a null criterion gives false.
        return lineType != null && CONTROLCRITERION_AMOUNT.equals(lineType.getString("controlcriterion"));
    }

    /**
     * 分录行的行类型是否需要验收（行类型 acceptance）。A row without a line type gives false.
     */
    public static boolean isLineTypeacceptance(DynamicObject entry) {
        DynamicObject lineType = getLineType(entry);
        // The acceptance flag is read from the line type record.
        return lineType != null && lineType.getBoolean("acceptance");
    }

    /**
     * 按金额控制的行类型 id（bd_linetype 中 controlcriterion 为 "1"）；empty when there are none.
     */
    public static List<Long> getAmountControlcriterionLineType() {
        List<Long> lineTypeIds = new ArrayList<>(4);
        for (DynamicObject lineType : QueryServiceHelper.query("bd_linetype", "id",
                new QFilter("controlcriterion", "=", CONTROLCRITERION_AMOUNT).toArray())) {
            // Ids come back in query order; no sort is asked for.
            lineTypeIds.add(lineType.getLong("id"));
        }
        return lineTypeIds;
    }

    /**
     * 控制依据 → 行类型 id：for each control criterion the line type with the lowest number that has
     * it (line types without a criterion are left out).
     */
    public static Map<String, Long> getControlcriterionLineType() {
        Map<String, Long> lineTypes = new LinkedHashMap<>(4);
        // A null filter reads every line type, sorted by number in ascending order.
        for (DynamicObject lineType : QueryServiceHelper.query("bd_linetype", "id,number,controlcriterion", null,
                "number")) {
            String controlcriterion = lineType.getString("controlcriterion");
            if (controlcriterion != null && !controlcriterion.trim().isEmpty()) {
                // putIfAbsent keeps the first id met, which is the lowest number. Example: "001"
                // and "002" both have criterion "1", so "1" maps to the id of "001".
                lineTypes.putIfAbsent(controlcriterion, lineType.getLong("id"));
            }
        }
        return lineTypes;
    }

    /**
     * The line type of the row: "linetype" on bill entries, "linetype1" on invoice and check
     * entries (entryentity1).
     */
    private static DynamicObject getLineType(DynamicObject row) {
        if (row == null) {
            return null;
        }
        Object lineType = null;
        // "linetype" is checked first, so a row that has both properties uses "linetype".
        if (row.containsProperty("linetype")) {
            lineType = row.get("linetype");
        } else if (row.containsProperty("linetype1")) {
            lineType = row.get("linetype1");
        }
        // A value that is not a record, including null, gives no line type.
        return lineType instanceof DynamicObject ? (DynamicObject) lineType : null;
    }
}
