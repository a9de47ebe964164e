/*
 * A mutable holder for one invoicing scheme: three setters take the target form key and the
 * workbench form and entry keys, while whoever reads the scheme fills the five final maps that the
 * getters return directly. entryRowMap and entrySourceRowMap hold the same column mapping in
 * opposite directions, so both have to be updated together to stay consistent.
 */
package kd.scm.common.checkmapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 开票（发货）方案：the sources it collects lines from, each with its plug-in class and its column
 * mapping onto the workbench list's detail entry, and the bill the lines go to. Maps are keyed by
 * source entity (the entity that is queried).
 */
public class PurInvoiceCfg {

    private String targetBill;

    private String wobenchlistbill;

    private String wobenchlistentitykey;

    /**
     * The linked maps keep sources and columns in the order they were added, and that is the order
     * callers see when iterating.
     */
    private final Map<String, String> entryPluginMap = new LinkedHashMap<>(8);

    private final Map<String, Map<String, String>> entryRowMap = new LinkedHashMap<>(8);

    private final Map<String, Map<String, String>> entrySourceRowMap = new LinkedHashMap<>(8);

    private final Map<String, String> entryBotpRuleMap = new LinkedHashMap<>(8);

    /**
     * A column the scheme does not list gives null from get, not false, so callers need a default.
     */
    private final Map<String, Boolean> entryRowBillVisiableMap = new LinkedHashMap<>(16);

    /** 目标单据（发票、发货单） */
    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    /** 工作台列表表单 */
    public String getWobenchlistbill() {
        return wobenchlistbill;
    }

    public void setWobenchlistbill(String wobenchlistbill) {
        this.wobenchlistbill = wobenchlistbill;
    }

    /** 工作台列表的明细分录 */
    public String getWobenchlistentitykey() {
        return wobenchlistentitykey;
    }

    public void setWobenchlistentitykey(String wobenchlistentitykey) {
        this.wobenchlistentitykey = wobenchlistentitykey;
    }

    /** 来源单据 → 插件类名 */
    public Map<String, String> getEntryPluginMap() {
        return entryPluginMap;
    }

    /** 来源单据 → (目标列 → 源单字段) */
    public Map<String, Map<String, String>> getEntryRowMap() {
        return entryRowMap;
    }

    /** 来源单据 → (源单字段 → 目标列), the same mapping read the other way */
    public Map<String, Map<String, String>> getEntrySourceRowMap() {
        return entrySourceRowMap;
    }

    /** 来源单据 → 下推（转换）规则；a source without a rule is not in the map */
    public Map<String, String> getEntryBotpRuleMap() {
        return entryBotpRuleMap;
    }

    /** 明细列 → 是否显示；columns the scheme does not list are not in the map */
    public Map<String, Boolean> getEntryRowBillVisiableMap() {
        return entryRowBillVisiableMap;
    }
}
