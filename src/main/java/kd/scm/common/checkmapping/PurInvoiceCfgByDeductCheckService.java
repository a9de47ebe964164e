/*
 * Configures invoicing from the deduction entries (deductentry) of check bills rather than from
 * their material rows. A bill must match a fixed combination of statuses and still have deduction
 * tax amount that is not yet invoiced. Quantities are passed through unchanged, while amounts are
 * net of what is already invoiced.
 */
package kd.scm.common.checkmapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sdk.scm.common.extpoint.IPurInvoiceCfgService;

/**
 * 根据扣款生成票据
 * 
 *
 */
public class PurInvoiceCfgByDeductCheckService implements IPurInvoiceCfgService {

	public String getEntityKey() {
		return "pur_check";
	}

	@Override
	public String getConditionEntryKey(Boolean isPur) {
        if (isPur) {
            return "pur_check";
        }
        return "scp_check";
	}

	@Override
	public String getPoBillNoKey() {
		// Only a purchase order number is mapped from deduction rows; no contract number field is
		// given.
		return "deductentry.pobillnode";
	}

	@Override
	public String getPcBillNoKey() {
		return "";
	}

	@Override
	public String getSrcBillNoKey() {
		return "billno";
	}

	@Override
	public String getBillDateKey() {
		return "billdate";
	}

	@Override
	public String getOrgKey() {
		return "";
	}

	@Override
	public String getRevOrgKey() {
		return "";
	}

	@Override
	public String getSettleorgKey() {
        return "org";
	}

	@Override
	public String getSupplierKey() {
		return "supplier";
	}

	@Override
	public String getMaterialKey() {
		return "deductentry.materialde";
	}

	@Override
	public String getMaterialNameKey() {
		return "deductentry.materialnamede";
		}

	@Override
	public String getWarehouseKey() {
		return "";
	}

	@Override
	public String getPersonKey() {
		return "";
	}

	public String getWriteOffFlagKey() {
		return "";
	}

	@Override
	public String getOrderBys() {
		StringBuilder sb = new StringBuilder();
		sb.append("billdate").append(" DESC,").append("billno").append(" DESC");
		return sb.toString();
	}

	@Override
	public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
		Map<String, Map<String, Object>> filterMap = new HashMap<>();
		// Unlike the material-row check configuration, this one requires the header invstatus to
		// equal A.
		Map<String, Object> paramMap = new HashMap<>(1);
		paramMap.put("=", "A");
		filterMap.put("invstatus", paramMap);
        Map<String, Object> billstatusMap = new HashMap<>(1);
        billstatusMap.put("=", "C");
        filterMap.put("billstatus", billstatusMap);
        Map<String, Object> cfmstatusMap = new HashMap<>(1);
        cfmstatusMap.put("=", "B");
        filterMap.put("cfmstatus", cfmstatusMap);

        Map<String,Object> suminvtqyMap = new HashMap<>(1);
        // Parsed from an expression string. Because abs is taken on both sides, deducttaxamount
        // -100 with relateinvoiceamtde -30 gives 70, which passes.
        QFilter sumqtyFilter = QFilter.of("(abs(deductentry.deducttaxamount) - abs(deductentry.relateinvoiceamtde))>0");
        suminvtqyMap.put("qfilter",sumqtyFilter);
        filterMap.put("unmatchqty", suminvtqyMap);
		return filterMap;
	}

	@Override
	public Map<String, String> getSelectFieldMap() {
        Map<String, String> paramMap = new HashMap<>(8);
        // The quantity is the raw deduction quantity, not reduced by anything already invoiced.
        paramMap.put("de_unmatchqty", "deductentry.qtyde");
        paramMap.put("de_curinvoiceqty", "deductentry.qtyde");
        // Plain subtraction without abs: deducttaxamount 100 and relateinvoiceamtde 30 give 70,
        // but -100 and -30 give -70, so the sign is kept.
        paramMap.put("de_unmatchtaxamount", "(deductentry.deducttaxamount - deductentry.relateinvoiceamtde) ");
        paramMap.put("de_curinvoicetaxamount", "(deductentry.deducttaxamount - deductentry.relateinvoiceamtde) ");
        // Null because deduction rows carry no line-type control criterion; HashMap accepts a null
        // value.
        paramMap.put("de_controlcriterion", null);
        paramMap.put("de_qty_origin", "deductentry.qtyde");
        paramMap.put("de_taxamount_origin","deductentry.deducttaxamount");
		return paramMap;
	}

}
