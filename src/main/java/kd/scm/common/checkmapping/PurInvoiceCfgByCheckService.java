/*
 * Configures invoicing driven by reconciliation (check) bills. It names the header and
 * materialentry fields an invoicing service reads, the filters that pick check rows still open for
 * invoicing, and the expressions for quantities and amounts. A line is judged by amount or by
 * quantity depending on whether its line type is in the amount-controlled list from LineTypeUtil.
 * getSelectFieldMap also switches its quantity base on the cached writeoffkey parameter.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.sdk.scm.common.extpoint.IPurInvoiceCfgService;

/**
 * 按对账单开票的配置
 *
 */
public class PurInvoiceCfgByCheckService implements IPurInvoiceCfgService {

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
        // The purchasing org comes from the entry row, while the settlement org is the header org
        // field.
        return "materialentry.entrypurorg";
    }

    @Override
    public String getRevOrgKey() {
        return "materialentry.entryrcvorg";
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
        return "materialentry.material";
    }

    @Override
    public String getMaterialNameKey() {
        return "materialentry.materialnametext";
    }

    @Override
    public String getWarehouseKey() {
        return "";
    }

    @Override
    public String getPersonKey() {
        return "person";
    }

    public String getWriteOffFlagKey() {
        return "";
    }

    @Override public String getOrderBys() {
        StringBuilder sb = new StringBuilder();
        sb.append("billdate").append(" DESC,").append("billno").append(" DESC");
        return sb.toString();
    }

    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        // Each key is a field path mapped either to a one-entry operator/value map or to a
        // "qfilter" slot holding a composite QFilter.
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("!=", "3");
        filterMap.put("invreqstatus", paramMap);
        Map<String, Object> billstatusMap = new HashMap<>(1);
        billstatusMap.put("=", "C");
        filterMap.put("billstatus", billstatusMap);
        Map<String, Object> cfmstatusMap = new HashMap<>(1);
        cfmstatusMap.put("=", "B");
        filterMap.put("cfmstatus", cfmstatusMap);
        Map<String, Object> entrystatusMap = new HashMap<>(1);
        entrystatusMap.put("=", "A");
        filterMap.put("materialentry.entrystatus", entrystatusMap);

        // 按金额管控的行类型id
        List<Long> controlcriterionByAmount = LineTypeUtil.getAmountControlcriterionLineType();
        Map<String, Object> suminvtqyMap = new HashMap<>(1);
        // The amount-controlled list, fetched once, drives both composite filters, so both split
        // lines the same way. Amount-controlled lines need the unmatched amount to exceed the
        // invoiced amount: unmatchamt 100 with suminvamt 100 gives 0, so the line is excluded.
        QFilter sumamountfilter = new QFilter("materialentry.linetype", "in", controlcriterionByAmount).and(
            new QFilter("(abs(materialentry.unmatchamt)-abs(materialentry.suminvamt))", ">", BigDecimal.ZERO));

        // All other lines are judged on quantity instead: unmatchqty 8 and suminvqty 3 give 5,
        // which passes.
        QFilter sumqtyFilter = new QFilter("materialentry.linetype", "not in", controlcriterionByAmount)
            .and(new QFilter("(abs(materialentry.unmatchqty)-abs(materialentry.suminvqty))", ">", BigDecimal.ZERO));
        sumamountfilter.or(sumqtyFilter);
        suminvtqyMap.put("qfilter", sumamountfilter);
        // Despite the unmatchqty key, this entry holds the combined amount-or-quantity filter
        // against the summed invoice figures.
        filterMap.put("unmatchqty", suminvtqyMap);

        Map<String, Object> relqtyMap = new HashMap<>(1);

        // Same line-type split as above, but it subtracts relateinvoiceamt and relateinvoiceqty
        // instead of suminvamt and suminvqty.
        QFilter relamountfilter = new QFilter("materialentry.linetype", "in", controlcriterionByAmount).and(
            new QFilter("(abs(materialentry.unmatchamt)-abs(materialentry.relateinvoiceamt))", ">", BigDecimal.ZERO));

        QFilter relqtyFilter = new QFilter("materialentry.linetype", "not in", controlcriterionByAmount)
            .and(new QFilter("(abs(materialentry.unmatchqty)-abs(materialentry.relateinvoiceqty))", ">", BigDecimal.ZERO));
        relamountfilter.or(relqtyFilter);
        relqtyMap.put("qfilter", relamountfilter);
        // Stored under unmatchamt, even though it also covers quantity-controlled lines.
        filterMap.put("unmatchamt", relqtyMap);

        return filterMap;
    }

    @Override public Map<String, String> getSelectFieldMap() {
        Map<String, String> paramMap = new HashMap<>(8);
        boolean enableWriteOffFlag = ParamConfigUtil.getCacheBooleanParamConfig("writeoffkey");
        // With write-off on, quantities start from unmatchqty. For example, inqty 10, unmatchqty 7
        // and relateinvoiceqty 2 give 5 here and 8 in the else branch.
        if (enableWriteOffFlag) {// 部分对账时按未匹配数量计算
            paramMap.put("de_unmatchqty", "(materialentry.unmatchqty-  materialentry.relateinvoiceqty)");
            paramMap.put("de_curinvoiceqty", "(materialentry.unmatchqty-  materialentry.relateinvoiceqty)");
            paramMap.put("de_unmatchtaxamount", "(materialentry.unmatchamt - materialentry.relateinvoiceamt)");
            paramMap.put("de_curinvoicetaxamount", "(materialentry.unmatchamt - materialentry.relateinvoiceamt)");
        } else {
            paramMap.put("de_unmatchqty", "(materialentry.inqty-  materialentry.relateinvoiceqty)");
            paramMap.put("de_curinvoiceqty", "(materialentry.inqty-  materialentry.relateinvoiceqty)");
            // The amount expressions are the same in both branches; only the quantity base
            // changes.
            paramMap.put("de_unmatchtaxamount", "(materialentry.unmatchamt - materialentry.relateinvoiceamt)");
            paramMap.put("de_curinvoicetaxamount", "(materialentry.unmatchamt - materialentry.relateinvoiceamt)");
        }
        // These three entries do not depend on the parameter: the line's control criterion, plus
        // the raw inbound quantity and checked tax amount as originals.
        paramMap.put("de_controlcriterion", "materialentry.linetype.controlcriterion");
        paramMap.put("de_qty_origin", "materialentry.inqty");
        paramMap.put("de_taxamount_origin", "materialentry.actchecktaxamount");
        return paramMap;
    }
}
