package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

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
        return lineType != null && CONTROLCRITERION_AMOUNT.equals(lineType.getString("controlcriterion"));
    }

    /**
     * 分录行的行类型是否需要验收（行类型 acceptance）。A row without a line type gives false.
     */
    public static boolean isLineTypeacceptance(DynamicObject entry) {
        DynamicObject lineType = getLineType(entry);
        return lineType != null && lineType.getBoolean("acceptance");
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
        if (row.containsProperty("linetype")) {
            lineType = row.get("linetype");
        } else if (row.containsProperty("linetype1")) {
            lineType = row.get("linetype1");
        }
        return lineType instanceof DynamicObject ? (DynamicObject) lineType : null;
    }
}
