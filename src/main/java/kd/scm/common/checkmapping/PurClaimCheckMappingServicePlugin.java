/*
 * Supplies the field keys, filters, select columns and sort order that let pur_claim bills take
 * part in purchase reconciliation through IPurInstockCheckMappingService. Getters return fixed
 * keys, with an empty string for each concept the bill has no field for.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

/**
 * @Description：索赔单对账映射插件
 */
public final class PurClaimCheckMappingServicePlugin implements IPurInstockCheckMappingService {

    @Override
    public String getEntityKey() {
        return "pur_claim";
    }

    @Override
    public String getConditionEntryKey(Boolean isPur) {
        // Returns pur_claim when isPur is true and scp_claim otherwise; a null argument fails on
        // unboxing.
        if (isPur){
            return "pur_claim";
        }else {
            return "scp_claim";
        }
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
    public String getIsCheckorInvoiceKey() {
        // An empty key means the claim bill has no such field.
        return "";
    }

    @Override
    public String getWriteOffFlagKey() {
        return "";
    }

    @Override
    public String getSumCheckQtyKey() {
        return "";
    }

    @Override
    public String getSumCheckTaxAmountKey() {
        return "";
    }

    @Override
    public String getMaterialKey() {
        return "materialentry.materialid";
    }

    @Override
    public String getOrgKey() {
        return "";
    }

    @Override
    public String showmatchedKey() {
        return "";
    }

    @Override
    public String isCenterSettleKey() {
        return "";
    }

    @Override
    public String getCheckTypes() {
        return "";
    }

    @Override
    public String getPurOrgKey() {
        return "purorg";
    }

    @Override
    public String getpobillnoKey() {
        return "";
    }

    @Override
    public String getpcbillnoKey() {
        return "";
    }

    @Override
    public String getOperatorKey() {
        return "";
    }

    @Override
    public String getLineTypeOrPurType(String jointChannelData) {
        // The line-type key is the same for every channel, and the argument is not used.
        return "materialentry.purtype";
    }

    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params,String entityKey) {
        // Each entry maps a field key either to an operator and its value or, under "qfilter", to
        // a ready QFilter. The three plain entries require processingtype equal to "1", cfmstatus
        // equal to "B" and settlementtype not equal to "2".
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("=", "1");
        filterMap.put("processingtype", paramMap);

        Map<String, Object> cfmstatusMap = new HashMap<>(1);
        cfmstatusMap.put("=", "B");
        filterMap.put("cfmstatus", cfmstatusMap);

        Map<String, Object> settlementtypeMap = new HashMap<>(1);
        settlementtypeMap.put("!=", "2");
        filterMap.put("settlementtype", settlementtypeMap);

        String sumCheckTaxAmountKey = "checksumtaxamount";
        if (StringUtils.isNotBlank(sumCheckTaxAmountKey)) {
            Map<String, Object> taxamountMap = new HashMap<>(1);
            String sumtaxamountKey = "(abs(sumtaxamount)-abs(checksumtaxamount))";
            String entrytaxamountKey = "(abs(materialentry.claimtaxamount)-abs(materialentry.checktaxamount))";
            // The header test on remaining tax amount is ANDed with a null entry id, and then the
            // entry-level test is ORed on. Bills without entries are judged by header totals, and
            // others by each entry's claim tax amount less its checked tax amount; both tests
            // compare absolute values.
            QFilter qf = new QFilter(sumtaxamountKey, ">", BigDecimal.ZERO);
            qf.and(QFilter.isNull("materialentry.id"));
            qf.or(entrytaxamountKey, ">", BigDecimal.ZERO);
            taxamountMap.put("qfilter", qf);
            filterMap.put(sumCheckTaxAmountKey, taxamountMap);
        }
        Map<String, Object> taxamountMap = new HashMap<>(1);
        // Keeps only bills whose absolute tax total still exceeds the absolute amount already tied
        // to invoices.
        QFilter qf = new QFilter("abs(sumtaxamount)-abs(relateinvsumtaxamount)", ">", BigDecimal.ZERO);
        taxamountMap.put("qfilter", qf);
        filterMap.put("relateinvsumtaxamount", taxamountMap);
        return filterMap;
    }

    @Override
    public Map<String, Map<String, Object>> wrapVmiFilterMap() {
        // No extra filters apply to VMI.
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        return filterMap;
    }

    @Override
    public String getSelectFieldString(StringBuilder queryStr) {
        // The passed builder is changed in place. A null warehouse column is added only when the
        // query text does not already contain warehouse.
        if (queryStr.indexOf("warehouse") < 0) {
            queryStr.append(",").append("null warehouse");
        }
        // Claim bills supply constant columns: sumcheckqty 1, sumcheckamt 0 and a null
        // businessdirect.
        queryStr.append(",").append("controlcriterion controlcriterion")
                .append(",").append("1 sumcheckqty")
                .append(",").append("0 sumcheckamt")
                .append(",").append("null businessdirect");
        return queryStr.toString();
    }

    @Override
    public String getOrderBys() {
        StringBuilder sb = new StringBuilder();
        // Sorts newest bill date first, then by bill number descending to order bills of the same
        // date.
        return sb.append("billdate").append(" DESC,")
                .append("billno").append(" DESC").toString();
    }

}
