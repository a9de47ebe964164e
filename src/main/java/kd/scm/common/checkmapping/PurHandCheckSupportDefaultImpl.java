/*
 * Returns a new empty filter map on every call and ignores both arguments, so merging it into a
 * query adds nothing, and the caller may still add to the map.
 */
package kd.scm.common.checkmapping;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

/**
 * 采购核对单手工核对的默认扩展：adds no conditions; extensions registered on
 * SCM_PUR_HANDCHECK_SUPPORT replace it.
 */
public class PurHandCheckSupportDefaultImpl implements IPurHandCheckSupport {

    @Override
    public Map<String, Map<String, Object>> getFilterMap(Map<String, Object> customParams, String entityKey) {
        return new HashMap<>(1);
    }
}
