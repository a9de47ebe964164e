/*
 * Describes where a supplier-side inbound (scp_instock) bill keeps each field that invoice
 * matching reads, and which lines may be offered for matching. Most methods return fixed field
 * paths, and getOrderBys lists the newest bills first. wrapCustomFilterMap builds a map from field
 * paths to operator/value pairs: no written-off lines, the shared VMI conditions, allowed purchase
 * types, and lines with quantity or amount still left to invoice. getSelectFieldMap maps display
 * keys to SQL-like expressions whose values are signed by the bill's business direction.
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
 * 采购发票手工配单-采购入库单的对应关系类
 */
public class ScpInvoiceCfgByInStockService implements IPurInvoiceCfgService {
    public String getEntityKey() {
        return "scp_instock";
    }

    @Override
    public String getConditionEntryKey(Boolean isPur) {
        // A true isPur gives the purchaser-side entity, otherwise the supplier-side one. isPur
        // must not be null, because it is unboxed to make the choice.
        return isPur ? "pur_instock" : "scp_instock";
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
        return "materialentry.person";
    }

    @Override
    public String getOrderBys() {
        StringBuilder sb = new StringBuilder();
        // Gives "billdate DESC,billno DESC", so bills with the same date are ordered by bill
        // number, highest first.
        sb.append("billdate").append(" DESC,").append("billno").append(" DESC");
        return sb.toString();
    }
    /**
     * Because this key is not blank, wrapCustomFilterMap adds a filter on it that leaves out
     * written-off lines.
     */
    public String getWriteOffFlagKey() {
        return "writeoffflag";
    }
    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        // The params and entityKey arguments are not read. A new map is built on every call.
        Map<String, Map<String, Object>> filterMap = new HashMap<String, Map<String, Object>>(8);
        String writeoffflagKey = this.getWriteOffFlagKey();
        if (StringUtils.isNotBlank(writeoffflagKey)) {
            Map<String, Object> isNotWriteOffMap = new HashMap<String, Object>(1);
            // Keeps every line whose write-off flag is anything other than "1".
            isNotWriteOffMap.put("!=", "1");
            filterMap.put(writeoffflagKey, isNotWriteOffMap);
        }
        Map<String, Map<String, Object>> wrapVmiFilterMap = PurInvoiceCfgUtils.wrapVmiFilterMap();
        // Added after the write-off entry, so a VMI condition with the same key would replace it.
        filterMap.putAll(wrapVmiFilterMap);
        String purtype = "materialentry.purtype";
        Map<String, Object> purtypeMap = new HashMap<String, Object>(1);
        // Allows only the purchase types that PurTypeUtil gives for the in-stock invoice check
        // type.
        List<Object> purTypeByCheckType = PurTypeUtil.getPurTypeByCheckType(PurInstockCheckMappingServicePlugin.ISINSTOCKINVOICE);
        purtypeMap.put("in", purTypeByCheckType);
        filterMap.put(purtype, purtypeMap);

        //可关联数量  选择金额控制类的分录类型则 关联金额>0 ；若不是 关联数量 >0
        List<Long> controlcriterionByAmount = LineTypeUtil.getAmountControlcriterionLineType();
        // abs on both sides lets return lines with negative quantities still count. For qty -5 and
        // relateinvoiceqty 2, the remainder is 5 - 2 = 3, which passes "> 0".
        String qtyKey = "(abs(materialentry.qty)-abs(materialentry.relateinvoiceqty))";
        Map<String, Object> relqtyMap = new HashMap<String, Object>(1);
        // Lines of an amount-controlled line type are judged by tax amount instead. For taxamount
        // 100 and relateinvoiceamt 100, the remainder is 0 and the line is left out.
        QFilter relamountfilter = new QFilter("materialentry.linetype", "in", controlcriterionByAmount)
                .and(new QFilter("(abs(materialentry.taxamount)-abs(materialentry.relateinvoiceamt))", ">", BigDecimal.ZERO));
        QFilter relqtyFilter = new QFilter("materialentry.linetype", "not in", controlcriterionByAmount)
                .and(new QFilter(qtyKey, ">", BigDecimal.ZERO));
        // Joins the two branches, so a line passes when its own line type's remainder is positive.
        relamountfilter.or(relqtyFilter);
        relqtyMap.put("qfilter", relamountfilter);
        // This entry carries a ready-built QFilter under "qfilter" rather than an operator/value
        // pair.
        filterMap.put("unmatchqty", relqtyMap);

        return filterMap;
    }

    @Override
    public Map<String, String> getSelectFieldMap() {
        Map<String, String> paramMap = new HashMap<String, String>(8);
        paramMap.put("de_unmatchqty", "materialentry.unmatchqty");
        // Return bills get a negative value. For qty -4 and relateinvoiceqty 1, (4 - 1) × -1 = -3.
        paramMap.put("de_curinvoiceqty", "(case when (businessdirect='return') then -1  else 1 end)*(abs(materialentry.qty)-abs(materialentry.relateinvoiceqty)) ");
        paramMap.put("de_unmatchtaxamount", "(case when (businessdirect='return') then -1  else 1 end)*(abs(materialentry.taxamount )-abs(materialentry.relateinvoiceamt)) ");
        // This is the same expression as de_unmatchtaxamount, so the proposed invoice amount
        // starts as the whole remaining amount.
        paramMap.put("de_curinvoicetaxamount", "(case when (businessdirect='return') then -1  else 1 end)*(abs(materialentry.taxamount )-abs(materialentry.relateinvoiceamt)) ");
        paramMap.put("de_qty_origin", "materialentry.qty");
        paramMap.put("de_taxamount_origin", "materialentry.taxamount");
        return paramMap;
    }
}
