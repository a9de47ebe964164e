/*
 * Maps tax-exclusive and tax-inclusive pricing to the codes "1" and "2", and toString returns the
 * code.
 */
package kd.scm.common.enums;

/**
 * 计税类型：价外税、价内税
 */
public enum TaxTypeEnum {

    TAXSEXPRICE_INTAX("1"),
    TAXSINPRICE_INTAX("2");

    private final String val;

    TaxTypeEnum(String val) {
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
