/*
 * Holds one workbench's tab settings as five maps keyed by tab key.
 * PurInvoiceCfgUtils.findPurWobenchListConfig fills the maps in place through the getters. The
 * maps are final and handed out as they are, so callers read and write the same instances.
 */
package kd.scm.common.checkmapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 工作台列表页签配置：for one workbench form, its bill-list tabs, each keyed by tab key: the bill
 * the tab lists, the filter rule of its rows, its caption, and which list columns and operations it
 * shows or hides. Read from pur_wobenchlistcfg by PurInvoiceCfgUtils.findPurWobenchListConfig.
 */
public class PurWobenchListConfig {

    /**
     * Every map is a LinkedHashMap, keeping tabs in load order; updateTabCount walks this one to
     * refresh captions.
     */
    private final Map<String, String> entryEntityMap = new LinkedHashMap<>(8);

    private final Map<String, String> conditionRuleMap = new LinkedHashMap<>(8);

    private final Map<String, String> tabNameMap = new LinkedHashMap<>(8);

    /**
     * Each inner map is per tab: field key to true for shown or false for hidden, the form
     * splitFields takes.
     */
    private final Map<String, Map<String, Boolean>> fieldVisiableMap = new LinkedHashMap<>(8);

    private final Map<String, Map<String, Boolean>> opVisiableMap = new LinkedHashMap<>(8);

    /** 页签 → 列表单据（实体） */
    public Map<String, String> getEntryEntityMap() {
        return entryEntityMap;
    }

    /** 页签 → 过滤规则（CRCondition 或 FilterCondition 的 JSON）；tabs without a rule are not in it */
    public Map<String, String> getConditionRuleMap() {
        return conditionRuleMap;
    }

    /** 页签 → 页签名称（计数前的标题） */
    public Map<String, String> getTabNameMap() {
        return tabNameMap;
    }

    /** 页签 → (列表字段 → 是否显示)；only tabs that set any field are in it */
    public Map<String, Map<String, Boolean>> getFieldVisiableMap() {
        return fieldVisiableMap;
    }

    /** 页签 → (列表操作 → 是否显示)；only tabs that set any operation are in it */
    public Map<String, Map<String, Boolean>> getOpVisiableMap() {
        return opVisiableMap;
    }
}
