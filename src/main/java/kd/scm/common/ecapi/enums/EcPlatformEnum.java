/*
 * Maps each e-commerce platform constant to its short code, which toString also returns, so a
 * constant prints as that code.
 */
package kd.scm.common.ecapi.enums;

/**
 * 电商平台（platform）：京东、京东慧采
 */
public enum EcPlatformEnum {

    ECPLATFORM_JD("jd"),
    ECPLATFORM_JDPRO("jdpro");

    private final String val;

    EcPlatformEnum(String val) {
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
