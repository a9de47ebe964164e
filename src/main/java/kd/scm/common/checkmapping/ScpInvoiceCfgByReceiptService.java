/*
 * Describes where a supplier-side receipt (scp_receipt) bill keeps each field that invoice
 * matching reads, and which receipt lines may be offered. The field keys match the inbound-bill
 * version with two exceptions: person is read from the bill header, and there is no write-off
 * field. wrapCustomFilterMap combines the VMI conditions, the purchase types allowed for the
 * receipt check type, and a filter on remaining quantity or amount. getSelectFieldMap signs
 * quantities by the isreturn flag and has no tax-amount remainder expressions.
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
 * 采购发票手工配单-采购收货单的对应关系类
 */
public class ScpInvoiceCfgByReceiptService implements IPurInvoiceCfgService {
    public String getEntityKey() {
        return "scp_receipt";
    }
    @Override
    public String getConditionEntryKey(Boolean isPur) {
        // A true isPur gives pur_receipt, otherwise scp_receipt. A null isPur cannot be unboxed.
        return isPur ? "pur_receipt" : "scp_receipt";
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
        // Read from the bill header, unlike the entry-level material and warehouse keys.
        return "person";
    }

    public String getWriteOffFlagKey() {
        // An empty key makes the isNotBlank check in wrapCustomFilterMap fail, so receipts get no
        // write-off filter.
        return "";
    }
    @Override
    public String getOrderBys() {
        StringBuilder sb = new StringBuilder();
        // Orders by bill date, then bill number, both descending.
        sb.append("billdate").append(" DESC,").append("billno").append(" DESC");
        return sb.toString();
    }
    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        Map<String, Map<String, Object>> filterMap = new HashMap<String, Map<String, Object>>(8);
        String writeoffflagKey = this.getWriteOffFlagKey();
        // Always false here, because getWriteOffFlagKey returns an empty string. The branch only
        // takes effect if that key is changed.
        if (StringUtils.isNotBlank(writeoffflagKey)) {
            Map<String, Object> isNotWriteOffMap = new HashMap<String, Object>(1);
            isNotWriteOffMap.put("!=", "1");
            filterMap.put(writeoffflagKey, isNotWriteOffMap);
        }
        Map<String, Map<String, Object>> wrapVmiFilterMap = PurInvoiceCfgUtils.wrapVmiFilterMap();
        filterMap.putAll(wrapVmiFilterMap);
        String purtype = "materialentry.purtype";
        Map<String, Object> purtypeMap = new HashMap<String, Object>(1);
        // The purchase-type list comes from the receipt check type, so it may differ from the list
        // used for inbound bills.
        List<Object> purTypeByCheckType = PurTypeUtil.getPurTypeByCheckType(PurReceiptCheckMappingServicePlugin.ISRECEIPTINVOICE);
        purtypeMap.put("in", purTypeByCheckType);
        filterMap.put(purtype, purtypeMap);
        //可关联数量  选择金额控制类的分录类型则 关联金额>0 ；若不是 关联数量 >0
        List<Long> controlcriterionByAmount = LineTypeUtil.getAmountControlcriterionLineType();
        String qtyKey = "(abs(materialentry.qty)-abs(materialentry.relateinvoiceqty))";
        Map<String, Object> relqtyMap = new HashMap<String, Object>(1);
        // An amount-controlled line stays when its absolute tax amount exceeds the amount already
        // invoiced. For example, 80 against 30 leaves 50, so the line is kept.
        QFilter relamountfilter = new QFilter("materialentry.linetype", "in", controlcriterionByAmount)
                .and(new QFilter("(abs(materialentry.taxamount)-abs(materialentry.relateinvoiceamt))", ">", BigDecimal.ZERO));
        // Every other line type is judged by the absolute quantity remainder. For qty 10 and
        // relateinvoiceqty 10, the remainder is 0 and the line is dropped.
        QFilter relqtyFilter = new QFilter("materialentry.linetype", "not in", controlcriterionByAmount)
                .and(new QFilter(qtyKey, ">", BigDecimal.ZERO));
        relamountfilter.or(relqtyFilter);
        relqtyMap.put("qfilter", relamountfilter);
        // Stored as a prebuilt QFilter under "qfilter" in the "unmatchqty" entry.
        filterMap.put("unmatchqty", relqtyMap);
        return filterMap;
    }

    @Override
    public Map<String, String> getSelectFieldMap() {
        Map<String, String> paramMap = new HashMap<String, String>(8);
        paramMap.put("de_unmatchqty", "materialentry.unmatchqty");
        // The sign comes from isreturn='1' rather than a business-direction field. A return line
        // with qty 6 and relateinvoiceqty 2 gives (6 - 2) × -1 = -4.
        paramMap.put("de_curinvoiceqty", "(case when (isreturn='1') then -1  else 1 end)*(abs(materialentry.qty )-abs(materialentry.relateinvoiceqty))");
        // Only quantity-based current values are mapped. The original quantity and tax amount are
        // selected unchanged.
        paramMap.put("de_qty_origin", "materialentry.qty");
        paramMap.put("de_taxamount_origin", "materialentry.taxamount");
        return paramMap;
    }

    @Override
    public String getSupplierKey() {
        return "supplier";
    }
}
