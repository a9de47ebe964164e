package kd.sdk.scm.pur.extpoint;

import java.util.Map;

/**
 * 通用物流信息查询的扩展字段（扩展点 SCM_PUR_GENERIC_LOGISTICS_SUPPORT）。
 * Null or empty maps add nothing.
 */
public interface IGenericLogisticsSupport {

    /**
     * Extra columns of the logistics query: alias -> field of the log entry ("f" for
     * logentryentity.f, or "entry.f").
     */
    Map<String, String> getExtendFields();

    /**
     * Extra values of a logistics row: key -> property of the log entry row.
     */
    Map<String, String> assembleExtPro();
}
