/*
 * Fills the invoice bills produced by a push conversion from variables passed with the operation,
 * then recalculates their amounts and totals. afterConvert reads the variables, keyed by a field
 * name plus "_" plus a source entry id. It hands them to setEntryProp for each entry of
 * "entryentity1", or adds one entry when the list is empty and the source is a claim bill. It then
 * runs the dynamic calculator chosen from the first entry's line type and the tax type, sums entry
 * values into header totals with setHeadData, and last applies invoice deduction.
 */
package kd.scm.common.form.botp;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;

public class PurPushToInvoicePlugin extends AbstractConvertPlugIn {

	private static final String PURENTRYKEY = "entryentity1";
	/**
	 * Suffix appended to entry field names of "entryentity1", so "qty" becomes "qty1" and "tax"
	 * becomes "tax1".
	 */
	private static final String PURENTRYKEY_SUFFIX = "1";
	private static final String INSUMTAXAMOUNT = "insumtaxamount";
	private static final String SUMTAX = "sumtax";
	private static final String SUMAMOUNT = "sumamount";
	private static final String SUM_TAXAMOUNT = "sumtaxamount";
	private static final String ENTRY_TAX = "tax";
	private static final String ENTRY_AMOUNT = "amount";
	private static final String ENTRY_QTY = "qty";
	private static final String SUMQTY = "sumqty";
	private static final String ENTRY_ACTCHECKTAXAMOUT = "actchecktaxamount";

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

		/* 处理需要下推额外参数 */
		OperateOptionPrivate operation = (OperateOptionPrivate) getOption();
		Map<String, String> paramMap = operation.getVariables();
		// With no variables nothing is adjusted for any bill: no entry values, no recalculation
		// and no deduction.
		if (paramMap.size() == 0) {// 下推单据时需要传递数据
			return;
		}
		/* 创建动态计算器对象 */
		ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();

		// Loaded once before the loop and shared by every bill's deduction step.
		Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			DynamicObjectCollection entityentrys = bill.getDynamicObjectCollection("entryentity1");
			// "0" is the key used for the claim case when the bill has no entries; when entries
			// exist, each entry's "srcentryid1" replaces it.
			String srcentryid = "0";
			if (CollectionUtils.isEmpty(entityentrys)) {
				// 分录为空时，来源为索赔单则新增分录
				String sourcebillkey = paramMap.get("sourcebillkey_" + srcentryid);
				if ("scp_claim".equals(sourcebillkey) || "pur_claim".equals(sourcebillkey)) {
					DynamicObject addNew = entityentrys.addNew(); // 新增分录实体
					setEntryProp(paramMap, addNew, srcentryid, sourcebillkey);
				}
			} else {
				for (DynamicObject entityentry : entityentrys) {
					String sourcebillkey = paramMap.get("sourcebillkey_" + srcentryid);
					// The variables for this entry are then looked up under its own source entry
					// id, for example "curinvoiceqty_" followed by that id.
					srcentryid = entityentry.getString("srcentryid1");
					setEntryProp(paramMap, entityentry, srcentryid, sourcebillkey);
				}
			}
			// 来源单据为 scp_ 单据时设置发票来源
			String billKey = paramMap.get("curinvoicebillkey_" + srcentryid);
			if (billKey != null && billKey.contains("scp_")) {
				bill.set("origin", "1");
			}
			// 单据下推时调用动态计算器，触发关联金额等相关字段的赋值-start
			if (!CollectionUtils.isEmpty(entityentrys)) {
				// Only the first entry's line type decides the calculation for the whole bill.
				// Controlcriterion "1" recalculates from the actual check amount, with or without
				// tax by tax type; any other value, or no line type, recalculates from quantity.
				boolean containTax = isContainTax(bill);
				DynamicObject linetypeDy = entityentrys.get(0).getDynamicObject("linetype1");
				if (linetypeDy != null && "1".equals(linetypeDy.getString("controlcriterion"))) {
					if (containTax) {
						iCalDynamic.calByEntryActCheckTaxAmountChange(bill, PURENTRYKEY, PURENTRYKEY_SUFFIX);
					} else {
						iCalDynamic.calByEntryActCheckAmountChange(bill, PURENTRYKEY, PURENTRYKEY_SUFFIX);
					}
				} else {
					iCalDynamic.calByEntryActQtyChange(bill, PURENTRYKEY, PURENTRYKEY_SUFFIX);
				}

				// 单据下推时调用动态计算器，触发表单总额的赋值
				setHeadData(bill, entityentrys);
			}
			// 扣减发票处理
			PurInvoiceDeductionCalHelper.calDeduction(bill, deductBills);
		}
	}

	/**
	 * Applies the requested invoice quantity and tax-inclusive amount to one entry; a missing or
	 * blank value leaves its fields untouched, and a non-numeric string makes new BigDecimal
	 * throw.
	 */
	private void setEntryProp(Map<String, String> paramMap, DynamicObject entry, String srcentryid,
			String sourcebillkey) {
		String curinvoiceqtyStr = paramMap.get("curinvoiceqty_" + srcentryid);
		String curinvoicetaxamountStr = paramMap.get("curinvoicetaxamount_" + srcentryid);
		// 发票数量处理
		if (StringUtils.isNotBlank(curinvoiceqtyStr)) {
			BigDecimal qty = new BigDecimal(curinvoiceqtyStr);
			/* 获取物料基本单位、辅助单位、物料单位 */
			DynamicObject material = entry.getDynamicObject("material1"); // 物料
			DynamicObject baseUnit = entry.getDynamicObject("basicunit1"); // 基本单位
			DynamicObject unit = entry.getDynamicObject("unit1"); // 单位
			// 计算基本数量
			BigDecimal baseqty = CommonUtil.getDesQtyConv(material, unit, qty, baseUnit);
			DynamicObject auxptyUnit = entry.getDynamicObject("asstunit1"); // 辅助单位
			/* 计算辅助数量 */
			BigDecimal asstqty = CommonUtil.getDesQtyConv(material, baseUnit, baseqty, auxptyUnit);
			entry.set("qty1", qty);
			entry.set("basicqty1", baseqty);
			entry.set("asstqty1", asstqty);
		}
		if (StringUtils.isNotBlank(curinvoicetaxamountStr)) {
			BigDecimal curinvoicetaxamount = new BigDecimal(curinvoicetaxamountStr);
			entry.set(ENTRY_ACTCHECKTAXAMOUT, curinvoicetaxamount);
			// 索赔单来源时赋值源单字段
			if (srcentryid.equals("0")
					&& ("scp_claim".equals(sourcebillkey) || "pur_claim".equals(sourcebillkey))) {
				String srcbillid = paramMap.get("sourcebillid_" + srcentryid);
				String srcbillno = paramMap.get("sourcebillno_" + srcentryid);
				String inbilldate = paramMap.get("sourcebilldate_" + srcentryid);
				entry.set("srcbillid1", srcbillid);
				entry.set("inbillno1", srcbillno);
				entry.set("inbilldate1", DateUtil.string2date(inbilldate, "yyyy-MM-dd HH:mm:ss"));
				entry.set("srcbilltype1", sourcebillkey);
				entry.set("sourcebill1", sourcebillkey);
				entry.set("actcheckamount", curinvoicetaxamount);
				entry.set("actcheckprice", curinvoicetaxamount);
				entry.set("actchecktaxprice", curinvoicetaxamount);
			}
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
	 * Sets local-currency prices on each entry, then totals quantity, tax and actual tax-inclusive
	 * amount into the header. The header amount is the tax-inclusive total minus the tax total, so
	 * 113.00 and 13.00 give 100.00. Each entry value goes through getBigDecimalPro before it is
	 * added.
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
			sumTax = sumTax.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_TAX + PURENTRYKEY_SUFFIX)));
			// 金额 累计值
			sumAmount = sumAmount.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_AMOUNT + PURENTRYKEY_SUFFIX)));
			// 价税合计 累计值
			sumTaxAmount = sumTaxAmount
					.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_ACTCHECKTAXAMOUT)));
			// 采购数量 累计值
			sumqty = sumqty.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_QTY + PURENTRYKEY_SUFFIX)));
		}
		obj.set(SUMQTY, sumqty);
		obj.set(SUMTAX, sumTax);
		obj.set(SUM_TAXAMOUNT, sumTaxAmount);
		obj.set(SUMAMOUNT, sumTaxAmount.subtract(sumTax));
		// Writes the same tax-inclusive total again, to "insumtaxamount".
		obj.set("insumtaxamount", sumTaxAmount);
	}

}
