/*
 * Holds the purchase order srctype code "2", which is also the code of
 * ProductSourceEnum.PRODUCTSOURCE_JD, and toString returns it.
 */
package kd.scm.common.enums;

/**
 * 采购订单来源类型（srctype）
 */
public enum PurOrderSrcTypeEnum {

    PUR_ORDER_SRC_TYPE_JD("2");

    private final String val;

    PurOrderSrcTypeEnum(String val) {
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
