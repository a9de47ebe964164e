/*
 * Lets an extension add hand-check conditions per source entity on the purchaser side, from the
 * page's custom parameters.
 */
package kd.sdk.scm.pur.extpoint;

import java.util.Map;

/**
 * 采购核对单手工核对的扩展过滤（扩展点 SCM_PUR_HANDCHECK_SUPPORT）。
 * The returned conditions ({field: {operator: value}}) are added to the query of each source
 * entity, keeping only fields that entity has.
 */
public interface IPurHandCheckSupport {

    Map<String, Map<String, Object>> getFilterMap(Map<String, Object> customParams, String entityKey);
}
