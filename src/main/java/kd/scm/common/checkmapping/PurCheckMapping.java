/*
 * Holds four string maps that PurCheckMappingUtils.findBillColMap fills from one stored mapping
 * record, and that callers then read through the getters. The maps are final and returned
 * directly, so every caller shares and may change the same instances.
 */
package kd.scm.common.checkmapping;

import java.util.HashMap;
import java.util.Map;

/**
 * 核对映射：how one source entity maps onto the check's columns and filters. Select maps go from a
 * check column to the source expression selected under it; filter maps go from a filter key of the
 * check to the source field it is applied on. Each comes in a manual (hand check) and an automatic
 * check variant.
 */
public class PurCheckMapping {

    /**
     * When two colentry rows of the same type share a target key, the later row replaces the
     * earlier one in the map it goes to.
     */
    private final Map<String, String> tarColMap = new HashMap<>(16);

    private final Map<String, String> autoCheckTarColMap = new HashMap<>(16);

    private final Map<String, String> manualfilterConditionMap = new HashMap<>(8);

    private final Map<String, String> autofilterTarColMap = new HashMap<>(8);

    /** 手工核对：核对列 → 源单字段（查询） */
    public Map<String, String> getTarColMap() {
        return tarColMap;
    }

    /** 自动核对：核对列 → 源单字段（查询） */
    public Map<String, String> getAutoCheckTarColMap() {
        return autoCheckTarColMap;
    }

    /** 手工核对：过滤键 → 源单字段 */
    public Map<String, String> getManualfilterConditionMap() {
        return manualfilterConditionMap;
    }

    /** 自动核对：过滤键 → 源单字段 */
    public Map<String, String> getAutofilterTarColMap() {
        return autofilterTarColMap;
    }
}
