/*
 * Declares what a source-bill plug-in supplies to purchase checking. The caller reads the key
 * getters and turns each non-blank field path into a query condition, a select column or a sort
 * term. It then merges the maps from wrapCustomFilterMap and wrapVmiFilterMap into the query of
 * that entity. Each getter is asked per query, and the caller builds the conditions from whatever
 * field paths it returns.
 */
package kd.sdk.scm.common.extpoint;

import java.util.Map;

/**
 * 核对（对账）来源单据映射插件：描述一种来源单据如何为手工/自动核对提供候选行。
 * The check mapping configuration names the implementations by class name. Key getters give field
 * paths on the source entity; a blank (or null) key means the bill has no such field and no
 * condition is added for it.
 */
public interface IPurInstockCheckMappingService {

    /** 来源单据实体 */
    String getEntityKey();

    /** 采购方 (isPur) 或供应方的实体；isPur must not be null. */
    String getConditionEntryKey(Boolean isPur);

    /** 排序 */
    String getOrderBys();

    /** Appends the plug-in's own columns to the select list (which holds at least one column) and returns it. */
    String getSelectFieldString(StringBuilder queryStr);

    /** 结算组织字段 */
    String getSettleorgKey();

    /** 供应商字段 */
    String getSupplierKey();

    /** 是否已经过发票核对字段 */
    String getIsCheckorInvoiceKey();

    /** 冲销标识字段 */
    String getWriteOffFlagKey();

    /** 累计核对数量字段 */
    String getSumCheckQtyKey();

    /** 累计核对金额字段 */
    String getSumCheckTaxAmountKey();

    /** 物料字段 */
    String getMaterialKey();

    /** 收货组织字段 */
    String getOrgKey();

    /** 采购组织字段 */
    String getPurOrgKey();

    /** 采购员字段 */
    String getOperatorKey();

    /** 采购订单号字段 */
    String getpobillnoKey();

    /** 采购合同号字段 */
    String getpcbillnoKey();

    /** 来源单据特有的过滤条件 */
    Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey);

    /** VMI 过滤条件 */
    Map<String, Map<String, Object>> wrapVmiFilterMap();

    /** 集团结算字段；non-blank switches the iscentersettle condition on. */
    String isCenterSettleKey();

    /** 对账类型（采购类型的对账/结算类型）；blank adds no purchase-type condition. */
    String getCheckTypes();

    /** 采购类型（或行类型）字段 */
    String getLineTypeOrPurType(String jointChannelData);

    /** 未匹配数量字段：rows where it is 0 are left out unless matched rows are asked for. */
    String showmatchedKey();

    /** 冻结状态字段：only unfrozen rows ("0") unless frozen rows are asked for; none by default. */
    default String showfreezeedKey() {
        // An empty string is the blank key, so by default no freeze condition is added and frozen
        // rows are not filtered out.
        return "";
    }
}
