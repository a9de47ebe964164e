package kd.scm.common.util;

import java.math.BigDecimal;

/**
 * 通用工具类
 */
public class CommonUtil {

    /**
     * A null value gives zero, so callers can add to the result.
     */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * Joins the values with commas ("101,102"); callers split it again on commas. Null or empty
     * gives "".
     */
    public static String objs2str(Object[] objs) {
        StringBuilder sb = new StringBuilder();
        if (objs != null) {
            for (Object obj : objs) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(obj);
            }
        }
        return sb.toString();
    }
}
