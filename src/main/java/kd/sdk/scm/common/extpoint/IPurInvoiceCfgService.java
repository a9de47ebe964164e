/*
 * Defines how the invoicing or delivery scheme engine queries one kind of source bill. The engine
 * collects field paths from the key getters, selects the columns of getSelectFieldMap, sorts by
 * getOrderBys and adds the plug-in's own filters. The two default methods let a plug-in add
 * filter-panel fields, whose values come back to it through getParamsMap.
 */
package kd.sdk.scm.common.extpoint;

import java.util.List;
import java.util.Map;

/**
 * 开票方案的来源单据插件：告诉开票方案引擎（PurInvoiceCfgServiceImpl）如何查询一种来源单据。
 * The scheme names one implementation per source entity by class name. Every key getter gives a
 * field path on the source entity; a blank key means the bill has no such field, and the engine
 * then adds no condition for it. Filter maps have the form {field: {operator: value}}, where the
 * operator "qfilter" carries a ready QFilter under a label key.
 */
public interface IPurInvoiceCfgService {

    /**
     * 权限与隔离所用的单据标识：采购方 (isPur) 或供应方的实体。isPur must not be null.
     */
    String getConditionEntryKey(Boolean isPur);

    /** 采购订单号字段 */
    String getPoBillNoKey();

    /** 采购合同号字段 */
    String getPcBillNoKey();

    /** 源单编号字段 */
    String getSrcBillNoKey();

    /** 业务日期字段 */
    String getBillDateKey();

    /** 采购组织字段 */
    String getOrgKey();

    /** 收货（库存）组织字段 */
    String getRevOrgKey();

    /** 结算组织字段 */
    String getSettleorgKey();

    /** 供应商字段 */
    String getSupplierKey();

    /** 物料字段 */
    String getMaterialKey();

    /** 物料名称文本字段；blank means the name of the material reference. */
    String getMaterialNameKey();

    /** 仓库字段 */
    String getWarehouseKey();

    /** 采购员字段 */
    String getPersonKey();

    /** 排序：source field paths, each optionally followed by ASC or DESC, comma separated. */
    String getOrderBys();

    /** 来源单据特有的过滤条件 */
    Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey);

    /** 插件定义的查询字段：target column (alias) to source expression. */
    Map<String, String> getSelectFieldMap();

    /**
     * 扩展过滤字段：keys of filter-panel fields whose values the list passes to getParamsMap.
     * None by default.
     */
    default List<String> getExtendParams() {
        // Null, not an empty list, stands for no extra fields, so code reading this must check for
        // null before iterating.
        return null;
    }

    /**
     * 扩展过滤字段的值转为查询参数，which the list merges into the query parameters under the
     * source entity key. None by default.
     */
    default Map<String, Object> getParamsMap(Map<String, Object> filter) {
        // Null likewise means there is nothing to merge into the query parameters.
        return null;
    }
}
