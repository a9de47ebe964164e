package kd.sdk.scm.common.extpoint;

import kd.bos.orm.query.QFilter;

/**
 * 收货/入库/退货反写采购订单时的扩展过滤条件（扩展点 SCM_PUR_RECORINV_WRITEBACK_QFILTER_SUPPORT）。
 * Each filter is and-ed onto the query of the matching bills; null adds no condition.
 */
public interface IPurRecOrInvWriteBackQfilterSupport {

    /**
     * 采购入库单的扩展过滤条件
     */
    QFilter getExtPurInstockQFilter();

    /**
     * 采购收货单的扩展过滤条件
     */
    QFilter getExtPurReceiptQFilter();

    /**
     * 采购退货单的扩展过滤条件
     */
    QFilter getExtPurReturnQFilter();
}
