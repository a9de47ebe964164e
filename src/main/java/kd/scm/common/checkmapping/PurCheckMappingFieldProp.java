/*
 * A plain mutable holder for a target column key with its source field key and caption.
 * PurCheckMappingUtils builds it with only targetobjcol set, so the other two stay null until a
 * caller fills them.
 */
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

    /**
     * 源单字段标识（源单表单上的字段 key）
     */
    private String sourcebillcol;

    /**
     * 源单字段名称（the field's caption on the source form）
     */
    private String sourcebillcolno;

    /**
     * Stays null until set, because the metadata readers only set the target column.
     */
    public String getSourcebillcol() {
        return sourcebillcol;
    }

    public void setSourcebillcol(String sourcebillcol) {
        this.sourcebillcol = sourcebillcol;
    }

    public String getSourcebillcolno() {
        return sourcebillcolno;
    }

    public void setSourcebillcolno(String sourcebillcolno) {
        this.sourcebillcolno = sourcebillcolno;
    }
}
