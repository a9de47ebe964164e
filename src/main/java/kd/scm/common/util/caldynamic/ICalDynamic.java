package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据动态计算器：按数量、单价、税率、折扣率重算分录的金额、税额、价税合计。
 * The header taxtype decides whether the unit price includes tax; rates are percentages.
 */
public interface ICalDynamic {

    /**
     * 按分录的数量与单价重算整张单据（金额、税额、价税合计、折扣额）并汇总表头。
     */
    void reCalBill(DynamicObject bill, String entryKey);

    /**
     * 实际对账价税合计（actchecktaxamount）变化后重算分录；suffix 为分录字段后缀，如 "1"。
     */
    void calByEntryActCheckTaxAmountChange(DynamicObject bill, String entryKey, String suffix);

    /**
     * 实际对账金额（actcheckamount）变化后重算分录。
     */
    void calByEntryActCheckAmountChange(DynamicObject bill, String entryKey, String suffix);

    /**
     * 数量（qty + suffix）变化后按实际对账单价重算分录。
     */
    void calByEntryActQtyChange(DynamicObject bill, String entryKey, String suffix);

    /**
     * 分录第 rowIndex 行的字段 field 变化后重算该行并汇总表头。
     */
    void proChanged(DynamicObject bill, String entryKey, String field, int rowIndex);
}
