/*
 * Configures invoicing driven by inbound stock bills. wrapCustomFilterMap combines a write-off
 * exclusion, the shared VMI filters, a purchase-type restriction and a remaining-to-invoice test
 * split by line type. getSelectFieldMap gives signed expressions for what can still be invoiced.
 * The condition entity depends on whether the caller is the purchaser side (pur_instock) or the
 * supplier side (scp_instock).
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
 * 按入库单开票的配置
 *
 */
public class PurInvoiceCfgByInStockService implements IPurInvoiceCfgService {

	public String getEntityKey() {
		return "pur_instock";
	}

	@Override
	public String getConditionEntryKey(Boolean isPur) {
        if (isPur) {
            return "pur_instock";
        }
        return "scp_instock";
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
        // The purchasing and settlement orgs come from the entry row, while the receiving org is
        // the header org.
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
		return "materialentry.person";
	}

	@Override
	public String getOrderBys() {
		StringBuilder sb = new StringBuilder();
		sb.append("billdate").append(" DESC,").append("billno").append(" DESC");
		return sb.toString();
	}

	public String getWriteOffFlagKey() {
		// Read by wrapCustomFilterMap below to exclude bills whose flag is 1.
		return "writeoffflag";
	}

    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        Map<String, Map<String, Object>> filterMap = new HashMap<>(8);
        String writeoffflagKey = getWriteOffFlagKey();
        // Skipped unless getWriteOffFlagKey yields a non-blank field name.
        if (StringUtils.isNotBlank(writeoffflagKey)) {
            Map<String, Object> isNotWriteOffMap = new HashMap<>(1);
            isNotWriteOffMap.put("!=", "1");
            filterMap.put(writeoffflagKey, isNotWriteOffMap);
        }

        Map<String, Map<String, Object>> wrapVmiFilterMap = PurInvoiceCfgUtils.wrapVmiFilterMap();
        // Added after the write-off entry, so a VMI entry with the same key would replace it.
        filterMap.putAll(wrapVmiFilterMap);

        // 物料分录_采购类型 in 入库开票的采购类型
        String purtype = "materialentry.purtype";
        Map<String, Object> purtypeMap = new HashMap<>(1);
        List<Object> purTypeByCheckType = PurTypeUtil.getPurTypeByCheckType(PurInstockCheckMappingServicePlugin.ISINSTOCKINVOICE);
        purtypeMap.put("in", purTypeByCheckType);
        filterMap.put(purtype, purtypeMap);

        // 按金额管控的行类型id
        List<Long> controlcriterionByAmount = LineTypeUtil.getAmountControlcriterionLineType();
        // 未完全匹配
        String qtyKey = "(abs(materialentry.qty)-abs(materialentry.relateinvoiceqty))";
        Map<String, Object> relqtyMap = new HashMap<>(1);

        // Amount-controlled lines pass while |taxamount| exceeds |relateinvoiceamt|; for example,
        // 500 and 200 leave 300.
        QFilter relamountfilter =
            new QFilter("materialentry.linetype", "in", controlcriterionByAmount).and(new QFilter("(abs(materialentry.taxamount)-abs(materialentry.relateinvoiceamt))",
                ">", BigDecimal.ZERO));

        // Other lines use the qtyKey test: a return row with qty -10 and relateinvoiceqty -4
        // leaves 6, which passes.
        QFilter relqtyFilter =
            new QFilter("materialentry.linetype", "not in", controlcriterionByAmount);
        relqtyFilter.and(new QFilter(qtyKey, ">", BigDecimal.ZERO));
        relamountfilter.or(relqtyFilter);
        relqtyMap.put("qfilter", relamountfilter);
        // Keyed unmatchqty, though the filter also covers amount-controlled lines.
        filterMap.put("unmatchqty", relqtyMap);

        return filterMap;
    }

	@Override
	public Map<String, String> getSelectFieldMap() {
        Map<String, String> paramMap = new HashMap<>(8);
        // Passed through as stored, with no sign or abs adjustment, unlike the three expressions
        // after it.
        paramMap.put("de_unmatchqty", "materialentry.unmatchqty");
        // Return rows are negated after abs. For example, qty -10 and relateinvoiceqty -3 give 7,
        // which becomes -7; a normal row with 10 and 3 gives 7.
        paramMap.put("de_curinvoiceqty", "(case when (businessdirect='return') then -1  else 1 end)*(abs(materialentry.qty)-abs(materialentry.relateinvoiceqty)) ");
        // The remaining and the current tax amount use the same expression, so they start out
        // equal.
        paramMap.put("de_unmatchtaxamount", "(case when (businessdirect='return') then -1  else 1 end)*(abs(materialentry.taxamount )-abs(materialentry.relateinvoiceamt)) ");
        paramMap.put("de_curinvoicetaxamount", "(case when (businessdirect='return') then -1  else 1 end)*(abs(materialentry.taxamount )-abs(materialentry.relateinvoiceamt)) ");
        // The originals are the unadjusted entry quantity and tax amount.
        paramMap.put("de_qty_origin", "materialentry.qty");
        paramMap.put("de_taxamount_origin","materialentry.taxamount");
		return paramMap;
	}

}
