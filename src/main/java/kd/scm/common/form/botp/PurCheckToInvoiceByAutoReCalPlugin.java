/*
 * Converts check bills into purchase invoices (pur_invoice), recalculating each invoice after
 * conversion. beforeBuildRowCondition limits source rows to those with quantity left to invoice,
 * or amount left to invoice for amount-controlled lines. When write-off is enabled or configured,
 * it adds a filter on unmatched quantity and amount. afterConvert recalculates quantities and
 * loads all referenced check bills in one query. For each invoice it then copies header invoice
 * data, recalculates entry amounts, totals the header, and computes deductions. The header totals
 * must be set before the deductions, because setHeadData overwrites sumtaxamount and the
 * deductions are then added onto it.
 */
package kd.scm.common.form.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;
import kd.scm.common.util.invoice.PurInvoiceUtil;

/**
 * 标准发票：按选择单据-自动重算
 */

public class PurCheckToInvoiceByAutoReCalPlugin extends AbstractConvertPlugIn {

    /**
     * Key of the invoice entry collection; the suffix below is appended to entry field names, so
     * qty becomes "qty1" in setHeadData.
     */
    private static final String PURENTRYKEY = "entryentity1";

    private static final String PURENTRYKEY_SUFFIX = "1";

    private static final String SUMTAX = "sumtax";

    private static final String SUMAMOUNT = "sumamount";

    private static final String SUM_TAXAMOUNT = "sumtaxamount";

    private static final String ENTRY_TAX = "tax";

    private static final String ENTRY_AMOUNT = "amount";

    private static final String ENTRY_QTY = "qty";

    private static final String SUMQTY = "sumqty";

    private static final String ENTRY_ACTCHECKTAXAMOUT = "actchecktaxamount";

    private static final String ENTRY_ACTCHECKTAX = "actchecktax";

    private static final String ENTRY_ACTCHECKAMOUNT = "actcheckamount";

    private static final Log log = LogFactory.getLog(PurCheckToInvoiceByAutoReCalPlugin.class);

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // Filters appended to this list restrict which source rows take part in the conversion.
        List<QFilter> qFilters = e.getCustQFilters();
        // 过滤条件：数量未全部开票，或按金额控制的行含税金额未全部开票
        QFilter qFilter = QFilter
                .of("((ABS(materialentry.inqty) > ABS(materialentry.relateinvoiceqty)) "
                        + " or (materialentry.linetype.controlcriterion='1' " + " and abs(materialentry.intaxamount) > abs(materialentry.relateinvoiceamt)))");
        // The description and expression shown here mirror qFilter; the write-off branch below
        // overwrites both.
        e.setCustFilterDesc(ResManager.loadKDString("所选的分录已全部开票。", "PurRecInvToInvoiceByAutoReCalPlugin_0",
                "scm-sccore-common", new Object[0]));
        e.setCustFilterExpression("  ((ABS(materialentry.inqty) > ABS(materialentry.relateinvoiceqty)) "
                + " or (materialentry.linetype.controlcriterion='1' " + " and abs(materialentry.intaxamount) > abs(materialentry.relateinvoiceamt)))");
        
        // 启用冲销或存在相应配置时，按未核销数量/金额过滤
        boolean enableWriteOffFlag = ParamConfigUtil.getCacheBooleanParamConfig("writeoffkey");
        // Either the configuration check or the cached write-off parameter enables the extra
        // unmatched-quantity filter.
        if (ApiConfigUtil.hasCQScmConfig() || enableWriteOffFlag) {
            // A row whose unmatchqty is 0 fails the quantity branch even if nothing is invoiced
            // yet; amount-controlled rows (controlcriterion '1') can still pass on unmatchamt.
            QFilter writeOffQFilter = QFilter.of(
                    "((materialentry.unmatchqty !=0 and ABS(materialentry.unmatchqty) > ABS(materialentry.relateinvoiceqty)) " // 核销行可开票
                            + " or (materialentry.linetype.controlcriterion='1' and abs(materialentry.unmatchamt) > abs(materialentry.relateinvoiceamt)))"); // 核销金额行可开票
            e.setCustFilterDesc(ResManager.loadKDString("您所选的分录已全部开票或“未核销数量”不等于0。",
                    "PurRecInvToInvoiceByAutoReCalPlugin_1", "scm-sccore-common", new Object[0]));
            e.setCustFilterExpression(
                    " (((materialentry.unmatchqty !=0) and (ABS(materialentry.unmatchqty) > ABS(materialentry.relateinvoiceqty)))"
                            + " or (materialentry.linetype.controlcriterion='1' and abs(materialentry.unmatchamt) > abs(materialentry.relateinvoiceamt)))");
            // The write-off filter goes in before the base filter, and the base filter is still
            // added afterwards, so both apply when write-off is active.
            qFilters.add(writeOffQFilter);
        }
        qFilters.add(qFilter);
        log.info("qFilters.add( qtyQFilter )" + qFilters.toArray());
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // 添加单据明细字段来源单据类型，过滤条件过滤服务类型
        e.addSrcField("materialentry.srcbilltype");
        e.addSrcField("materialentry.srcentryid");
        e.addSrcField("materialentry.unmatchqty");
        e.addSrcField("materialentry.inqty");
        // 添加业务类型，根据业务类型确定是否可转换补差行
        e.addSrcField("materialentry.businesstype_in");
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("pur_invoice");
        // 进行转换后重新计算数量
        PurInvoiceUtil.recalInvoiceQty(entitys, PURENTRYKEY, PURENTRYKEY_SUFFIX);
        
        // 进行抬头信息回写
        List<String> checkBillNoList = new ArrayList<>(entitys.length);
        // Collects one check bill number per invoice, duplicates and nulls included, for a single
        // "in" query.
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject obj = entity.getDataEntity();
            checkBillNoList.add(obj.getString("checkbillno"));
        }
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        DynamicObject[] checkObjs = getCheckBillByBillNo(checkBillNoList);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject invoiceObj = entity.getDataEntity();
            String checkBillNo = invoiceObj.getString("checkbillno");
            String invoiceKey = invoiceObj.getString("invoiceid");
            // Each invoice is compared against every loaded check bill; a null checkbillno matches
            // none, so no header data is copied for it.
            for (DynamicObject checkObj : checkObjs) {
                String billNo = checkObj.getString("billno");
                if (null != checkBillNo && checkBillNo.equals(billNo)) {
                    setInvoiceData(invoiceObj, checkObj, invoiceKey);
                }
            }
            // 数量金额的计算
            ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
            DynamicObjectCollection cols = invoiceObj.getDynamicObjectCollection(PURENTRYKEY);

            if (!CollectionUtils.isEmpty(cols)) {
                boolean containTax = this.isContainTax(invoiceObj);// 判断是否含税
                // Only the first entry's line type picks the calculation for the whole invoice.
                // For example, if the first row has controlcriterion '1' and the tax type includes
                // tax, all rows are recalculated from the actual check tax-inclusive amount.
                // Otherwise, rows are recalculated from quantity.
                DynamicObject linetypeDy = cols.get(0).getDynamicObject("linetype1");
                if (linetypeDy != null && ("1".equals(linetypeDy.getString("controlcriterion")))) {
                    if (containTax) {
                        iCalDynamic.calByEntryActCheckTaxAmountChange(invoiceObj, PURENTRYKEY, PURENTRYKEY_SUFFIX);
                    } else {
                        iCalDynamic.calByEntryActCheckAmountChange(invoiceObj, PURENTRYKEY, PURENTRYKEY_SUFFIX);
                    }
                } else {
                    iCalDynamic.calByEntryActQtyChange(invoiceObj, PURENTRYKEY, PURENTRYKEY_SUFFIX);
                }
                // 表头合计金额的计算
                setHeadData(invoiceObj, cols);
            }

            // 计算抵扣
            PurInvoiceDeductionCalHelper.calDeduction(invoiceObj, deductBills);
            // 把0的抵扣去除
            DynamicObjectCollection deductentrycols = invoiceObj.getDynamicObjectCollection("deductentry");
            // Zero-value deduction rows are dropped so they neither appear on the invoice nor
            // enter the sum below.
            deductentrycols.removeIf(row -> row.getBigDecimal("deducttaxamount").compareTo(BigDecimal.ZERO) == 0);
            // 获取价税合计
            BigDecimal sumTaxAmount = invoiceObj.getBigDecimal(SUM_TAXAMOUNT);
            // 累加抵扣金额
            for (DynamicObject dy : deductentrycols) {
                sumTaxAmount = sumTaxAmount.add(dy.getBigDecimal("deducttaxamount"));
            }
            // 设置价税合计
            invoiceObj.set(SUM_TAXAMOUNT, sumTaxAmount);
        }
    }

    /**
     * 判断是否含税
     * 
     * @param billDynamicObject 单据
     */
    protected boolean isContainTax(final DynamicObject billDynamicObject) {
        // True only for the two tax types whose values say the price includes tax; subclasses may
        // override it.
        String taxType = billDynamicObject.getString("taxtype");
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    /**
     * Sums each entry's actual check tax, tax-inclusive amount and suffixed quantity into the
     * header. Null values go through getBigDecimalPro before adding. sumamount is derived as
     * tax-inclusive total minus tax: 113 and 13 give 100.
     */
    private void setHeadData(DynamicObject obj, DynamicObjectCollection cols) {
        // 下面是设置表头合计金额
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumqty = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : cols) {
            // 设置汇率相关
            ExchrateUtil.setLocalPrice(dynamicObject, PURENTRYKEY_SUFFIX, PURENTRYKEY_SUFFIX, true);
            sumTax = sumTax.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_ACTCHECKTAX)));
            sumAmount = sumAmount.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_ACTCHECKAMOUNT)));
            sumTaxAmount = sumTaxAmount.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_ACTCHECKTAXAMOUT)));
            sumqty = sumqty.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_QTY + PURENTRYKEY_SUFFIX)));
        }
        obj.set(SUMQTY, sumqty);
        obj.set(SUMTAX, sumTax);
        obj.set(SUM_TAXAMOUNT, sumTaxAmount);
        obj.set(SUMAMOUNT, sumTaxAmount.subtract(sumTax));
    }

    /**
     * Builds the condition {"billno": {"in": billNoList}} and selects the pur_check header fields
     * plus the invoiceentry entry fields, then loads all matching bills in one call.
     */
    private DynamicObject[] getCheckBillByBillNo(List<String> billNoList) {
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", billNoList);
        params.put("billno", idMap);
        String selectfields = DynamicObjectUtil.getSelectfields("pur_check", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "pur_check", "invoiceentry", false);
        return ORMUtil.load("pur_check", selectfields, params);
    }

    /**
     * Looks for the check bill's invoice row whose invoiceid2 equals the invoice's invoiceid. The
     * first match copies code, number, date and note, then returns. With no match, every invoice
     * entry row gets default values instead.
     */
    private void setInvoiceData(DynamicObject invoiceObj, DynamicObject checkObj, String invoiceKey) {
        DynamicObjectCollection invoiceCols = checkObj.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject invoiceCol : invoiceCols) {
            String currInvoiceKey = invoiceCol.getString("invoiceid2");
            if (invoiceKey.equals(currInvoiceKey)) {
                invoiceObj.set("invoicecode", invoiceCol.getString("invoicecode2"));
                invoiceObj.set("invoiceno", invoiceCol.getString("invoiceno2"));
                invoiceObj.set("invoicedate", invoiceCol.get("invoicedate2"));
                invoiceObj.set("remark", invoiceCol.get("note2"));
                return;
            }
        }
        // 未匹配到发票信息时，为发票明细设置默认值
        DynamicObjectCollection invoiceEntryentityCols = invoiceObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject invoiceCol : invoiceEntryentityCols) {
            this.setInvoiceDefaultValue(invoiceCol, invoiceObj);
        }
    }

    /**
     * Fills the receiving company from the org's ffirmname, the currency, and the issuing company
     * from the partner's name. Each value is set only when its source reference is present.
     */
    private void setInvoiceDefaultValue(DynamicObject invoiceCol, DynamicObject invoiceObj) {
    	DynamicObject org = invoiceObj.getDynamicObject("org");
    	if(org != null) {
    		String ffirmname = org.getString("ffirmname");
    		invoiceCol.set("reccompany", ffirmname);
    	}
        DynamicObject curr = invoiceObj.getDynamicObject("curr");
        if (curr != null) {
            invoiceCol.set("invcurr", curr);
        }
        DynamicObject bizpartner = invoiceObj.getDynamicObject("bizpartner");
        if (bizpartner != null) {
            String bizpartnerName = bizpartner.getString("name");
            invoiceCol.set("invcompany", bizpartnerName);
        }
    }

}
