/*
 * Maps the invoice check status codes "1", "2" and "3" to constants, and fromVal turns a stored
 * code back into a constant.
 */
package kd.scm.common.invcloud.enums;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票校验状态
 */
@SdkDeprecated
public enum InvCheckStatusEnum {

    PASS("1"),
    NOPASS("2"),
    NOCHECK("3");

    private final String val;

    InvCheckStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    @Override
    public String toString() {
        return this.val;
    }

    public static InvCheckStatusEnum fromVal(String val) {
        for (InvCheckStatusEnum status : InvCheckStatusEnum.values()) {
            if (status.getVal().equals(val)) {
                return status;
            }
        }
        // Any code that no constant carries, including null, gives NOCHECK rather than null or an
        // exception.
        return NOCHECK;
    }
}
