package kd.scm.common.checkmapping;

/**
 * 映射字段属性：a column of a target form (a check or workbench list entry) read from its form
 * metadata.
 */
public class PurCheckMappingFieldProp {

    /**
     * 目标字段标识（目标表单上的字段 key）
     */
    private String targetobjcol;

    public String getTargetobjcol() {
        return targetobjcol;
    }

    public void setTargetobjcol(String targetobjcol) {
        this.targetobjcol = targetobjcol;
    }
}
