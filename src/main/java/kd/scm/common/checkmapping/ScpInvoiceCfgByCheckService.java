/*
 * Describes confirmed check bills ("scp_check" or "pur_check") as a source for invoicing, with
 * most fields under the entryentity1 entry. The getters return fixed paths; the settlement org is
 * the header org, while the purchase and receiving orgs come from the entry. wrapCustomFilterMap
 * keeps only approved, confirmed and effective rows that still have quantity or amount left to
 * invoice. getSelectFieldMap picks the quantity base from the write-off parameter.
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

public class ScpInvoiceCfgByCheckService implements IPurInvoiceCfgService {
    /**
     * The entity key is always "scp_check", whatever getConditionEntryKey returns.
     */
    public String getEntityKey() {
        return "scp_check";
    }

    @Override
    public String getConditionEntryKey(Boolean isPur) {
        // isPur is unboxed, so null throws NullPointerException.
        if (isPur) {
            return "pur_check";
        } else {
            return "scp_check";
        }
    }

    @Override
    public String getPoBillNoKey() {
        return "entryentity1.pobillno1";
    }

    @Override
    public String getPcBillNoKey() {
        return "entryentity1.pcbillno1";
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
        // The org key is the entry-level purchase org, while getSettleorgKey returns the header
        // org.
        return "entryentity1.entrypurorg1";
    }

    @Override
    public String getRevOrgKey() {
        return "entryentity1.entryrcvorg1";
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
        return "entryentity1.material1";
    }

    @Override
    public String getMaterialNameKey() {
        return "entryentity1.materialnametext1";
    }

    @Override
    public String getWarehouseKey() {
        // Check bills give no warehouse path and return an empty string.
        return "";
    }

    @Override
    public String getPersonKey() {
        return "person";
    }

    public String getWriteOffFlagKey() {
        return "";
    }

    @Override
    public String getOrderBys() {
        StringBuilder sb = new StringBuilder();
        sb.append("billdate").append(" DESC,");
        sb.append("billno").append(" DESC");
        return sb.toString();
    }

    /**
     * 执行物料的过滤map
     */
    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {

        // Each entry maps a field to an operator/value pair, and the first four are fixed equality
        // tests.
        Map<String, Map<String, Object>> filterMap = new HashMap<>();

        Map<String, Object> paramMap = new HashMap<>(1);
        // Invoice status must be "A".
        paramMap.put("=", "A");
        filterMap.put("invstatus", paramMap); // 开票状态

        Map<String, Object> billstatusMap = new HashMap<>(1);
        billstatusMap.put("=", "C");
        filterMap.put("billstatus", billstatusMap); // 单据状态：已审核

        Map<String, Object> cfmstatusMap = new HashMap<>(1);
        cfmstatusMap.put("=", "B"); // 确认状态：已确认
        filterMap.put("cfmstatus", cfmstatusMap);

        Map<String, Object> entrystatusMap = new HashMap<>(1);
        entrystatusMap.put("=", "A"); // 行状态：生效
        filterMap.put("entryentity1.entrystatus1", entrystatusMap);

        // Line types controlled by amount; entries of these types are judged by amount below, and
        // all others by quantity.
        List<Long> controlcriterionByAmount = LineTypeUtil.getAmountControlcriterionLineType();

        Map<String, Object> suminvtqyMap = new HashMap<>(1);
        // First open-balance test, against invoiced totals: an amount-controlled row with
        // unmatchamt 100 and suminvamt1 40 leaves 60, which passes.
        QFilter sumamountfilter = new QFilter("entryentity1.linetype1", "in", controlcriterionByAmount).and(
            new QFilter("(abs(entryentity1.unmatchamt)-abs(entryentity1.suminvamt1))", ">", BigDecimal.ZERO)); // 按金额管控的分录
        QFilter sumqtyFilter = new QFilter("entryentity1.linetype1", "not in", controlcriterionByAmount).and(
            new QFilter("(abs(entryentity1.unmatchqty1)-abs(entryentity1.suminvqty1))", ">", BigDecimal.ZERO));// 按数量管控的分录
        // The result of or is not reassigned, so sumamountfilter is the object stored as the
        // combined condition.
        sumamountfilter.or(sumqtyFilter);
        suminvtqyMap.put("qfilter", sumamountfilter);
        // Stored as a ready QFilter under "qfilter" with key "unmatchqty1".
        filterMap.put("unmatchqty1", suminvtqyMap);

        Map<String, Object> relqtyMap = new HashMap<>(1);
        // Second test, against related invoice totals instead of invoiced sums, e.g. unmatchqty1 5
        // and relateinvoiceqty1 5 give 0, so that quantity row fails.
        QFilter relamountfilter = new QFilter("entryentity1.linetype1", "in", controlcriterionByAmount)
            .and(new QFilter("(abs(entryentity1.unmatchamt)-abs(entryentity1.relateinvoiceamt1))", ">",
                BigDecimal.ZERO));// 按金额管控的分录
        QFilter relqtyFilter = new QFilter("entryentity1.linetype1", "not in", controlcriterionByAmount)
            .and(new QFilter("(abs(entryentity1.unmatchqty1)-abs(entryentity1.relateinvoiceqty1))", ">",
                BigDecimal.ZERO));// 按数量管控的分录
        relamountfilter.or(relqtyFilter);
        relqtyMap.put("qfilter", relamountfilter);
        // It is stored under "unmatchamt", a different key, so it does not replace the first test.
        filterMap.put("unmatchamt", relqtyMap);
        return filterMap;
    }

    @Override
    public Map<String, String> getSelectFieldMap() {
        Map<String, String> paramMap = new HashMap<>(8);
        // With the write-off parameter on, quantities count from unmatchqty1; otherwise from
        // inqty1, e.g. inqty1 10 and relateinvoiceqty1 3 give 7. The amount expressions are the
        // same in both branches.
        boolean enableWriteOffFlag = ParamConfigUtil.getCacheBooleanParamConfig("writeoffkey"); // 购供参数维护 国内勾稽化参数
        if (enableWriteOffFlag) {
            paramMap.put("de_unmatchqty", "(entryentity1.unmatchqty1-  entryentity1.relateinvoiceqty1)"); // 未匹配数量
            paramMap.put("de_curinvoiceqty", "(entryentity1.unmatchqty1-  entryentity1.relateinvoiceqty1)"); // 本次可开票数量
            paramMap.put("de_unmatchtaxamount", "( entryentity1.unmatchamt  - entryentity1.relateinvoiceamt1 )"); // 未匹配金额
            paramMap.put("de_curinvoicetaxamount", "( entryentity1.unmatchamt  - entryentity1.relateinvoiceamt1 )"); // 本次可开票金额
        } else {
            paramMap.put("de_unmatchqty", "(entryentity1.inqty1-  entryentity1.relateinvoiceqty1)"); // 未匹配数量
            paramMap.put("de_curinvoiceqty", "(entryentity1.inqty1-  entryentity1.relateinvoiceqty1)"); // 本次可开票数量
            paramMap.put("de_unmatchtaxamount", "( entryentity1.unmatchamt  - entryentity1.relateinvoiceamt1 )"); // 未匹配金额
            paramMap.put("de_curinvoicetaxamount", "( entryentity1.unmatchamt  - entryentity1.relateinvoiceamt1 )"); // 本次可开票金额
        }
        // The control criterion lets rows be told apart as amount- or quantity-controlled.
        paramMap.put("de_controlcriterion", "entryentity1.linetype1.controlcriterion"); // 控制条件
        // The original quantity and tax amount are exposed unreduced, next to the open values
        // above.
        paramMap.put("de_qty_origin", "entryentity1.inqty1"); // 原数量
        paramMap.put("de_taxamount_origin", "entryentity1.actchecktaxamount"); // 原金额
        return paramMap;
    }

}
