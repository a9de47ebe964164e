/*
 * Maps where an order's goods come from to the srctype codes "1" and "2", and toString returns the
 * code.
 */
package kd.scm.common.enums;

/**
 * 商品来源（订单 srctype）
 */
public enum ProductSourceEnum {

    PRODUCTSOURCE_SELF("1"),
    PRODUCTSOURCE_JD("2");

    private final String val;

    ProductSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    @Override
    public String toString() {
        return this.val;
    }
}
