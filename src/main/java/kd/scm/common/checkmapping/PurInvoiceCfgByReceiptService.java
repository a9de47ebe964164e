/*
 * Configures invoicing driven by receipt bills and builds its filters the same way as the instock
 * configuration, except that purchase types are taken with ISRECEIPTINVOICE. The person field is
 * on the header here. getSelectFieldMap supplies only quantity expressions and marks returns by
 * isreturn instead of businessdirect.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.PurTypeUtil;
import kd.sdk.scm.common.extpoint.IPurInvoiceCfgService;

/**
 * 按收货单开票的配置
 *
 */
public class PurInvoiceCfgByReceiptService implements IPurInvoiceCfgService {

	public String getEntityKey() {
		return "pur_receipt";
	}

	@Override
	public String getConditionEntryKey(Boolean isPur) {
        if (isPur) {
            return "pur_receipt";
        }
        return "scp_receipt";
	}

	@Override
	public String getPoBillNoKey() {
		return "materialentry.pobillno";
	}

	@Override
	public String getPcBillNoKey() {
		return "materialentry.pcbillno";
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
        return "materialentry.entrypurorg";
	}

	@Override
	public String getRevOrgKey() {
		return "org";
	}

	@Override
	public String getSettleorgKey() {
        return "materialentry.entrysettleorg";
	}

	@Override
	public String getSupplierKey() {
		return "supplier";
	}

	@Override
	public String getMaterialKey() {
		return "materialentry.material";
	}

	@Override
	public String getMaterialNameKey() {
        return "materialentry.materialnametext";
	}

	@Override
	public String getWarehouseKey() {
		return "materialentry.warehouse";
	}

	@Override
	public String getPersonKey() {
		// Uses the header-level person, unlike the entry-level person of the instock
		// configuration.
		return "person";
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
        Map<String, Map<String, Object>> filterMap = new HashMap<>(8);
        String writeoffflagKey = getWriteOffFlagKey();
        // A non-blank key from getWriteOffFlagKey adds the != 1 exclusion, as in the instock
        // configuration.
        if (StringUtils.isNotBlank(writeoffflagKey)) {
            Map<String, Object> isNotWriteOffMap = new HashMap<>(1);
            isNotWriteOffMap.put("!=", "1");
            filterMap.put(writeoffflagKey, isNotWriteOffMap);
        }

        Map<String, Map<String, Object>> wrapVmiFilterMap = PurInvoiceCfgUtils.wrapVmiFilterMap();
        // The VMI entries are added after the write-off entry and win when they share a key.
        filterMap.putAll(wrapVmiFilterMap);

        // 物料分录_采购类型 in 收货开票的采购类型
        String purtype = "materialentry.purtype";
        Map<String, Object> purtypeMap = new HashMap<>(1);
        // Receipt invoicing uses ISRECEIPTINVOICE, while instock invoicing uses ISINSTOCKINVOICE.
        List<Object> purTypeByCheckType = PurTypeUtil.getPurTypeByCheckType(PurReceiptCheckMappingServicePlugin.ISRECEIPTINVOICE);
        purtypeMap.put("in", purTypeByCheckType);
        filterMap.put(purtype, purtypeMap);

        // 按金额管控的行类型id
        List<Long> controlcriterionByAmount = LineTypeUtil.getAmountControlcriterionLineType();
        // 未完全匹配
        String qtyKey = "(abs(materialentry.qty)-abs(materialentry.relateinvoiceqty))";
        Map<String, Object> relqtyMap = new HashMap<>(1);

        // Amount-controlled lines are excluded when nothing is left: taxamount 300 with
        // relateinvoiceamt 300 leaves 0.
        QFilter relamountfilter = new QFilter("materialentry.linetype", "in", controlcriterionByAmount).and(
            new QFilter("(abs(materialentry.taxamount)-abs(materialentry.relateinvoiceamt))", ">", BigDecimal.ZERO));

        // The remaining lines use the quantity difference; for example, qty 20 and
        // relateinvoiceqty 5 leave 15, which passes.
        QFilter relqtyFilter = new QFilter("materialentry.linetype", "not in", controlcriterionByAmount);
        relqtyFilter.and(new QFilter(qtyKey, ">", BigDecimal.ZERO));
        relamountfilter.or(relqtyFilter);
        relqtyMap.put("qfilter", relamountfilter);
        // Keyed unmatchqty, although the filter holds both the amount branch and the quantity
        // branch.
        filterMap.put("unmatchqty", relqtyMap);

        return filterMap;
    }


    @Override
    public Map<String, String> getSelectFieldMap() {
        Map<String, String> paramMap = new HashMap<>(8);
        // The raw unmatched quantity, with no sign or abs adjustment.
        paramMap.put("de_unmatchqty", "materialentry.unmatchqty");
        // Return receipts are marked by isreturn='1'. For example, qty 8 and relateinvoiceqty 3
        // give 5, which becomes -5 on a return.
        paramMap.put("de_curinvoiceqty", "(case when (isreturn='1') then -1  else 1 end)*(abs(materialentry.qty )-abs(materialentry.relateinvoiceqty))");
        // Only four keys are set; unlike the instock map, there is no de_unmatchtaxamount or
        // de_curinvoicetaxamount expression.
        paramMap.put("de_qty_origin", "materialentry.qty");
        paramMap.put("de_taxamount_origin", "materialentry.taxamount");
		return paramMap;
	}

}
