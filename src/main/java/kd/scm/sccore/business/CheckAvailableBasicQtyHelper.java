/*
 * Prepares check detail rows in place before the available-quantity calculation by giving every
 * row a business direction. A row that already has a value keeps it; any other row is judged a
 * return or a normal line from its source bill type and its quantity.
 */
package kd.scm.sccore.business;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 可核对基本数量：preparing check detail rows for the available-quantity calculation.
 */
public final class CheckAvailableBasicQtyHelper {

    /**
     * 业务方向：退货
     */
    private static final String DIRECT_RETURN = "return";

    /**
     * 业务方向：普通
     */
    private static final String DIRECT_NORMAL = "normal";

    private CheckAvailableBasicQtyHelper() {
    }

    /**
     * 填充业务方向（businessdirect）：a row that already has one (instock lines carry their bill's)
     * keeps it; otherwise a line of a return bill (srcbilltype ending in "_return") or with a
     * negative qty is "return", and any other line "normal".
     */
    public static void assembleDetailBusinessDirect(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            String businessDirect = row.getString("businessdirect");
            // Whitespace-only values count as missing and get overwritten.
            if (businessDirect != null && !businessDirect.trim().isEmpty()) {
                continue;
            }
            String srcBillType = row.getString("srcbilltype");
            // && binds tighter than ||, so this reads as (return bill type) or (negative qty). For
            // example, "pur_instock" with qty -3 is still return, while qty 0 is normal.
            boolean isReturn = srcBillType != null && srcBillType.endsWith("_return")
                    || row.getBigDecimal("qty").compareTo(BigDecimal.ZERO) < 0;
            row.set("businessdirect", isReturn ? DIRECT_RETURN : DIRECT_NORMAL);
        }
    }
}
