/*
 * Maps the confirmation states of a collaborative order to their stored codes A to E, and toString
 * returns the code itself.
 */
package kd.scm.common.enums;

/**
 * 确认状态（协同订单 cfmstatus）
 */
public enum ConfirmStatusEnum {

    UNCONFIRM("A"),
    CONFIRM("B"),
    REJECT("C"),
    ALERT("D"),
    AUTOCONFIRM("E");

    private final String val;

    ConfirmStatusEnum(String val) {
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
