/*
 * Shapes a conversion into invoice bills in three steps. beforeBuildRowCondition keeps only source
 * entries that are not yet fully invoiced. afterBuildQueryParemeter adds the source fields needed
 * later. afterConvert recalculates invoice quantities and copies header data into each
 * "entryentity" row. It then reruns the dynamic calculator and the header totals on
 * "entryentity1", and applies invoice deduction.
 */
package kd.scm.common.form.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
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
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;
import kd.scm.common.util.invoice.PurInvoiceUtil;

public class PurRecInvToInvoiceByAutoReCalPlugin extends AbstractConvertPlugIn {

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
	private static final Log log = LogFactory.getLog(PurRecInvToInvoiceByAutoReCalPlugin.class);

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
		List<QFilter> qFilters = e.getCustQFilters();
		// An entry passes when its absolute quantity exceeds the absolute invoiced quantity. For
		// line types with controlcriterion '1', it also passes when its absolute tax-inclusive
		// amount exceeds the absolute invoiced amount. Example: qty 10 with 10 invoiced fails the
		// first test, but with taxamount 500 and 300 invoiced an amount-controlled line still
		// passes. ABS makes negative rows compare the same way.
		QFilter qFilter = QFilter.of("(ABS(materialentry.qty) > ABS(materialentry.relateinvoiceqty)) "
				+ " or "
				+ "((materialentry.linetype.controlcriterion='1' and abs(materialentry.taxamount) > abs(materialentry.relateinvoiceamt)))");
		// The description says all selected entries are already invoiced; the expression below
		// repeats the filter text and has to match the QFilter.
		e.setCustFilterDesc(ResManager.loadKDString("所选的分录已全部开票。", "PurRecInvToInvoiceByAutoReCalPlugin_0",
				"scm-sccore-common", new Object[0]));
		e.setCustFilterExpression(
				"  (ABS(materialentry.qty) > ABS(materialentry.relateinvoiceqty))  or ((materialentry.linetype.controlcriterion='1' and abs(materialentry.taxamount) > abs(materialentry.relateinvoiceamt)))");
		qFilters.add(qFilter);
		log.info("qFilters.add( qtyQFilter )" + qFilters.toArray());
	}

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// 源单分录字段srcentryid
		e.addSrcField("materialentry.srcentryid");
		e.addSrcField("materialentry.unmatchqty");
		e.addSrcField("materialentry.qty");
		e.addSrcField("businesstype");
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		BillEntityType tgtMainType = getTgtMainType();
		String name = tgtMainType.getName();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(name);
		// Invoice quantities are recalculated for all bills before per-bill processing, so the
		// calculator below starts from those quantities.
		PurInvoiceUtil.recalInvoiceQty(entitys, PURENTRYKEY, PURENTRYKEY_SUFFIX);
		/* 扣减发票处理 */
		Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject invoiceObj = entity.getDataEntity();
			// Fills the "entryentity" rows, a different entry list from the "entryentity1" entries
			// that the calculator and totals use.
			setInvoiceData(invoiceObj);
			ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
			// 单据下推时调用动态计算器，触发关联金额等相关字段的赋值-start
			DynamicObjectCollection cols = invoiceObj.getDynamicObjectCollection(PURENTRYKEY);
			if (!CollectionUtils.isEmpty(cols)) {
				boolean containTax = isContainTax(invoiceObj);
				// Only the first entry's line type decides the calculator. Controlcriterion "1"
				// recalculates from the actual check amount, tax-inclusive when isContainTax is
				// true; any other value, or no line type, recalculates from quantity.
				DynamicObject linetypeDy = cols.get(0).getDynamicObject("linetype1");
				if (linetypeDy != null && "1".equals(linetypeDy.getString("controlcriterion"))) {
					if (containTax) {
						iCalDynamic.calByEntryActCheckTaxAmountChange(invoiceObj, PURENTRYKEY, PURENTRYKEY_SUFFIX);
					} else {
						iCalDynamic.calByEntryActCheckAmountChange(invoiceObj, PURENTRYKEY, PURENTRYKEY_SUFFIX);
					}

				} else {
					iCalDynamic.calByEntryActQtyChange(invoiceObj, PURENTRYKEY, PURENTRYKEY_SUFFIX);
				}
				// 单据下推时调用动态计算器，触发表单总额的赋值
				setHeadData(invoiceObj, cols);
			}
			PurInvoiceDeductionCalHelper.calDeduction(invoiceObj, deductBills);
		}
	}

	/**
	 * 判断单据是否是含税
	 */
	protected boolean isContainTax(DynamicObject billDynamicObject) {
		String taxType = billDynamicObject.getString("taxtype");
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
				|| TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
			return true;
		}
		return false;
	}

	/**
	 * Totals come from each entry's actual check tax and actual check tax-inclusive amount. The
	 * header amount is derived as the tax-inclusive total minus the tax total, so entries summing
	 * to 226.00 with 26.00 tax give 200.00.
	 */
	private void setHeadData(DynamicObject obj, DynamicObjectCollection cols) {
		BigDecimal sumTaxAmount = BigDecimal.ZERO;
		BigDecimal sumTax = BigDecimal.ZERO;
		BigDecimal sumAmount = BigDecimal.ZERO;
		BigDecimal sumqty = BigDecimal.ZERO;
		for (DynamicObject dynamicObject : cols) {
			/* 设置本位币相关字段信息 */
			ExchrateUtil.setLocalPrice(dynamicObject, PURENTRYKEY_SUFFIX, "1", true);
			// 税额 累加值
			sumTax = sumTax.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_ACTCHECKTAX)));
			// 金额 累计值
			sumAmount = sumAmount.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_ACTCHECKAMOUNT)));
			// 价税合计 累计值
			sumTaxAmount = sumTaxAmount.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_ACTCHECKTAXAMOUT)));
			// 采购数量 累计值
			sumqty = sumqty.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_QTY + PURENTRYKEY_SUFFIX)));
		}
		obj.set(SUMQTY, sumqty);
		obj.set(SUMTAX, sumTax);
		obj.set(SUM_TAXAMOUNT, sumTaxAmount);
		obj.set(SUMAMOUNT, sumTaxAmount.subtract(sumTax));
	}

	/**
	 * Loads "scp_check" bills whose billno is in the list, selecting header fields plus
	 * "entryentity2" fields; the condition is passed as the map {"billno": {"in": list}}.
	 */
	private DynamicObject[] getCheckBillByBillNo(List<String> billNoList) {
		Map<String, Map<String, Object>> params = new HashMap<>(2);
		Map<String, Object> idMap = new HashMap<>(1);
		idMap.put("in", billNoList);
		params.put("billno", idMap);
		String selectfields = DynamicObjectUtil.getSelectfields("scp_check", false);
		selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", "entryentity2", false);
		return ORMUtil.load("scp_check", selectfields, params);
	}

	private void setInvoiceData(DynamicObject invoiceObj) {
		DynamicObjectCollection invoiceEntryentityCols = invoiceObj.getDynamicObjectCollection("entryentity");
		for (DynamicObject invoiceCol : invoiceEntryentityCols) {
			setInvoiceDefaultValue(invoiceCol, invoiceObj);
		}
	}

	/**
	 * An empty reference leaves its target field unchanged. Company names are copied as strings,
	 * from "ffirmname" and from the partner's "name", while the currency is set as the referenced
	 * object itself.
	 */
	private void setInvoiceDefaultValue(DynamicObject invoiceCol, DynamicObject invoiceObj) {
		DynamicObject org = invoiceObj.getDynamicObject("org");
		if (org != null) {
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
