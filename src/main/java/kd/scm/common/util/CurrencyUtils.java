/*
 * Reads how many decimal places a bill's currency uses for amounts and for unit prices. Both
 * public methods go through getPrecision, which gives 2 when the bill has no curr property, when
 * the currency is empty, or when the currency lacks the field.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别精度工具类
 */
public class CurrencyUtils {

    /**
     * Amount scale of the bill's currency ("curr": amtprecision); 2 when the bill has no currency.
     */
    public static int getAmtPrecision(DynamicObject bill) {
        return getPrecision(bill, "amtprecision");
    }

    /**
     * Unit price scale of the bill's currency ("curr": priceprecision); 2 when the bill has no currency.
     */
    public static int getPircePrecision(DynamicObject bill) {
        return getPrecision(bill, "priceprecision");
    }

    private static int getPrecision(DynamicObject bill, String field) {
        // The containsProperty check lets bills whose type has no curr field fall back to 2
        // instead of failing on the read.
        DynamicObject curr = bill.containsProperty("curr") ? bill.getDynamicObject("curr") : null;
        if (curr == null || !curr.containsProperty(field)) {
            return 2;
        }
        // A stored value of 0 is returned as 0; only a missing currency or a missing field gives
        // the default of 2.
        return curr.getInt(field);
    }
}
