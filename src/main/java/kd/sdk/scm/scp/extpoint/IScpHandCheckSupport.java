/*
 * Lets an extension add hand-check conditions per source entity on the supplier side, from the
 * page's custom parameters.
 */
package kd.sdk.scm.scp.extpoint;

import java.util.Map;

/**
 * 供应方核对单手工核对的扩展过滤（扩展点 SCM_SCP_HANDCHECK_SUPPORT）。
 * The returned conditions ({field: {operator: value}}) are added to the query of each source
 * entity, keeping only fields that entity has.
 */
public interface IScpHandCheckSupport {

    Map<String, Map<String, Object>> getFilterMap(Map<String, Object> customParams, String entityKey);
}
