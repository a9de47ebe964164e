/*
 * Gives a shared check-mapping process the field paths, filters, select columns and sort order it
 * needs to read "pur_receipt" receipt bills, most of them paths under the materialentry entry. The
 * getters return fixed property paths. wrapCustomFilterMap starts from the common filter map in
 * PurCheckMappingUtils, then adds operator, goods and open-quantity filters on top of it.
 * getSelectFieldString appends signed check totals to the shared select list. getOrderBys sorts
 * bills newest first.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.PurSysParamUtils;
import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

public final class PurReceiptCheckMappingServicePlugin implements IPurInstockCheckMappingService {
    static final String ISRECEIPTINVOICE = "3";

    @Override
    public String getEntityKey() {
        return "pur_receipt";
    }
    @Override
    public String getConditionEntryKey(Boolean isPur) {
        // isPur is unboxed here, so passing a null Boolean throws NullPointerException rather than
        // choosing either key.
        if (isPur) {
            return "pur_receipt";
        } else {
            return "scp_receipt";
        }
    }
    @Override
    public String getSettleorgKey() {
        return "materialentry.entrysettleorg";
    }

    @Override
    public String getSupplierKey() {
        return "materialentry.settlesup";
    }

    @Override
    public String getIsCheckorInvoiceKey() {
        return "materialentry.ischeckorinvoice";
    }

    @Override
    public String getWriteOffFlagKey() {
        return "writeoffflag";
    }

    @Override
    public String getSumCheckQtyKey() {
        return "materialentry.sumcheckqty";
    }

    @Override
    public String getSumCheckTaxAmountKey() {
        // Receipts expose no tax-amount total path and return null for it, while isCenterSettleKey
        // returns an empty string instead.
        return null;
    }

    @Override
    public String getMaterialKey() {
        return "materialentry.material";
    }

    @Override
    public String getOrgKey() {
        return "org";
    }

    @Override
    public String showmatchedKey() {
        return "materialentry.unmatchqty";
    }

    @Override
    public String showfreezeedKey() {
        return "materialentry.checkfreeze";
    }

    @Override
    public String isCenterSettleKey() {
        return "";
    }

    @Override
    public String getCheckTypes() {
        return "1";// 对账类型/结算类型: 收货单/收货单结算= 1
    }

    @Override
    public String getPurOrgKey() {
        return "materialentry.entrypurorg";
    }

    @Override
    public String getpobillnoKey() {
        return "materialentry.pobillno";
    }

    @Override
    public String getpcbillnoKey() {
        return "materialentry.pcbillno";
    }

    @Override
    public String getOperatorKey() {
        return "operator";
    }

    @Override
    public String getLineTypeOrPurType(String jointChannelData) {
        // jointChannelData is ignored, so every caller gets the purchase-type path.
        return "materialentry.purtype";
    }

    /**
     * 执行物料的过滤map
     */
    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        // Entries added below use putAll or put on this map, so any key they share with the base
        // map replaces the base entry.
        Map<String, Map<String, Object>> map = PurCheckMappingUtils.wrapCustomFilterMap(params, entityKey);
        String operatorgroupKey = "operatorgroup";
        String operatorKey = "operator";
        // The operator group filter is added only for "pur_receipt"; for "scp_receipt" or any
        // other key only the base, goods and open-quantity filters apply.
        if("pur_receipt".equals(entityKey)) {
            map.putAll(PurCheckMappingUtils.wrapOperatorFilterMap("eae607fb000143ac", entityKey,"foperatorgroupisolate", null, operatorgroupKey, operatorKey));
        }

        boolean enableUnifiedStatement = PurSysParamUtils.enableUnifiedStatement();
        // When the unified statement parameter is on, the goods filter entries are merged in and
        // replace same-named base entries.
        if (enableUnifiedStatement) {// 与总账统一
            map.putAll(PurCheckMappingUtils.wrapGoodsFilterMap());
        }
        // Line types whose control criterion is by amount; entries of these types are judged by
        // amount below, and all others by quantity.
        List<Long> controlcriterionByAmount = LineTypeUtil.getAmountControlcriterionLineType();
        boolean enableWriteOffFlag = ParamConfigUtil.getCacheBooleanParamConfig("writeoffkey"); // 购供参数维护 国内勾稽化参数
        // By default the open quantity is the ordered quantity minus the invoiced quantity, e.g.
        // qty 10 and relateinvoiceqty 4 give 6, which passes the "> 0" test.
        String qtyKey="(abs(materialentry.qty)-abs(materialentry.relateinvoiceqty))";
        // With the CQ config or the write-off parameter on, unmatched quantity is used instead,
        // e.g. unmatchqty 4 and relateinvoiceqty 4 give 0, so that entry is filtered out.
        if(ApiConfigUtil.hasCQScmConfig()||enableWriteOffFlag){
            qtyKey ="(abs(materialentry.unmatchqty)-abs(materialentry.relateinvoiceqty))";
        }
        Map<String, Object> relqtyMap = new HashMap<>(1);
        // Amount-controlled entries pass only while the tax amount still exceeds the invoiced
        // amount, both taken as absolute values so return signs do not matter.
        QFilter relamountfilter = new QFilter("materialentry.linetype", "in", controlcriterionByAmount).and(new QFilter("(abs(materialentry.taxamount)-abs(materialentry.relateinvoiceamt))", ">", BigDecimal.ZERO)); // 按金额管控的分录
        QFilter relqtyFilter = new QFilter("materialentry.linetype", "not in", controlcriterionByAmount).and(new QFilter(qtyKey, ">", BigDecimal.ZERO)); // 按数量管控的分录
        // The result of or is not reassigned, so relamountfilter is the object that is stored
        // below as the combined condition.
        relamountfilter.or(relqtyFilter);
        relqtyMap.put("qfilter", relamountfilter);
        // Stored as a ready QFilter under the inner key "qfilter" rather than as an operator/value
        // pair, and it replaces any "unmatchqty" entry from the base map.
        map.put("unmatchqty", relqtyMap);
        return map;
    }

    @Override
    public Map<String, Map<String, Object>> wrapVmiFilterMap() {
        return PurCheckMappingUtils.wrapVmiFilterMap();
    }


    @Override
    public String getSelectFieldString(StringBuilder queryStr) {
        PurCheckMappingUtils.getCustomSearchSelects(queryStr);
        // The line type's control criterion is selected as "controlcriterion" so rows can be told
        // apart as amount- or quantity-controlled.
        queryStr.append(",").append("materialentry").append(".linetype.controlcriterion controlcriterion");
        // The sign follows isreturn: a row with isreturn '1' and sumcheckqty 5 or -5 yields -5;
        // any other row yields 5.
        queryStr.append(",")
                .append("(case when (isreturn='1') then -1  else 1 end)*abs(" + "materialentry.sumcheckqty")
                .append(")" + " sumcheckqty");
        queryStr.append(",").append("(case when (isreturn='1') then -1  else 1 end)*abs(materialentry.sumcheckamt)")
                .append(" sumcheckamt");
        // A null businessdirect column is added so the result has the same column as other bill
        // types, with no value.
        queryStr.append(",").append("null businessdirect");
        return queryStr.toString();
    }

    @Override
    public String getOrderBys() {
        StringBuilder sb = new StringBuilder();
        sb.append("billdate").append(" DESC,");
        sb.append("billno").append(" DESC");
        return sb.toString();
    }
}
