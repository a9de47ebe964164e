/*
 * Fixes four key getters of the invoicing plug-in contract to the empty string. A delivery source
 * implementation then only supplies the fields that order lines actually have, and it may still
 * override any of these.
 */
package kd.sdk.scm.common.extpoint;

/**
 * 发货方案的来源单据插件（采购订单发货）。A delivery scheme runs through the same scheme engine as
 * invoicing, which takes only IPurInvoiceCfgService plug-ins, so this is a kind of it. Order lines
 * have no contract number, settle organisation, material name text or person filter: those keys
 * are blank unless an implementation gives them.
 */
public interface IPurSaloutstockService extends IPurInvoiceCfgService {

    @Override
    default String getPcBillNoKey() {
        return "";
    }

    @Override
    default String getSettleorgKey() {
        return "";
    }

    @Override
    default String getMaterialNameKey() {
        return "";
    }

    @Override
    default String getPersonKey() {
        return "";
    }
}
