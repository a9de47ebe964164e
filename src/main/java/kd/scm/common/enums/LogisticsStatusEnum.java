/*
 * Maps order and row logistics states to the stored codes A to J. getVal and toString both return
 * the code, so either can be compared with the stored field.
 */
package kd.scm.common.enums;

/**
 * 物流状态（logstatus / rowlogstatus）
 */
public enum LogisticsStatusEnum {

    CONFIRM("A"),
    PARTOUTSTOCK("B"),
    ALLOUTSTOCK("C"),
    PARTRECIPT("D"),
    ALLRECIPT("E"),
    PARTINSTOCK("F"),
    ALLINSTOCK("G"),
    BECONFIRMING("H"),
    CONFIRMED("I"),
    REJECT("J");

    private final String val;

    LogisticsStatusEnum(String val) {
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
