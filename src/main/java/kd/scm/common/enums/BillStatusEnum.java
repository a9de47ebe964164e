/*
 * Maps bill states to the one-letter codes stored in the status field, with toString giving the
 * code.
 */
package kd.scm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    SAVE("A"),
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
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
