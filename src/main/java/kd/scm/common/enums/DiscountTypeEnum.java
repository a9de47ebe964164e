/*
 * Maps discount modes to stored codes. Note that NULL holds the text "NULL", not a Java null.
 */
package kd.scm.common.enums;

/**
 * 折扣方式（discounttype）：无折扣、折扣率(%)
 */
public enum DiscountTypeEnum {

    NULL("NULL"),
    DISRATE("A");

    private final String val;

    DiscountTypeEnum(String val) {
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
