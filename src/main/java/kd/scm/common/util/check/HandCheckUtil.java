/*
 * Reads a row limit for hand-check queries from a bill parameter and turns it into a positive
 * Integer, or null meaning no limit.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;

import kd.scm.common.util.ParamUtil;

/**
 * 手工核对（配单）工具类
 */
public class HandCheckUtil {

    private HandCheckUtil() {
    }

    /**
     * 每次查询的最大行数：the bill parameter of that entity (e.g. "maxcheckdata" of pur_invoice);
     * null (no limit) when it is unset, not a number or not above 0.
     */
    public static Integer getMaxCheckRow(String billParamEntity, String key) {
        Object value = ParamUtil.getBillParam(billParamEntity, key);
        if (value == null) {
            return null;
        }
        try {
            // intValue drops the fraction, so " 12.7 " gives 12 and "0.4" gives 0, which then
            // becomes null.
            int maxRow = new BigDecimal(value.toString().trim()).intValue();
            return maxRow > 0 ? maxRow : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
