/*
 * Gives a shared check-mapping process the field paths, filters, select columns and sort order for
 * "pur_return" return bills, mostly paths under materialentry. The getters return fixed paths;
 * unlike receipts, returns name a central-settlement field. wrapCustomFilterMap builds on the
 * common filter map from PurCheckMappingUtils, adding operator, goods and open-quantity filters.
 * getSelectFieldString always turns check totals negative, and getOrderBys sorts newest first.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.PurSysParamUtils;
import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

public final class PurReturnCheckMappingServicePlugin implements IPurInstockCheckMappingService {
    static final String ISINSTOCKINVOICE = "4";

    @Override
    public String getEntityKey() {
        return "pur_return";
    }
    @Override
    public String getConditionEntryKey(Boolean isPur) {
        // isPur is unboxed, so a null Boolean throws NullPointerException.
        if (isPur) {
            return "pur_return";
        } else {
            return "scp_return";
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
        // No tax-amount total path exists for returns, so null is returned.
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
    public String isCenterSettleKey() {
        // Unlike receipts, returns point to a header "iscentersettle" field.
        return "iscentersettle";
    }

    @Override
    public String getCheckTypes() {
        return "2";// 退货单/退货单结算= 2
    }

    @Override
    public String showfreezeedKey() {
        return "materialentry.checkfreeze";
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
        // The argument is ignored; the purchase-type path is always returned.
        return "materialentry.purtype";
    }

    /**
     * 执行物料的过滤map
     */
    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        // Later put and putAll calls override base entries that share a key.
        Map<String, Map<String, Object>> map = PurCheckMappingUtils.wrapCustomFilterMap(params, entityKey);

        String operatorgroupKey = "operatorgroup";
        String operatorKey = "operator";
        // The operator group filter is applied only when the key is "pur_return".
        if("pur_return".equals(entityKey)) {
            map.putAll(PurCheckMappingUtils.wrapOperatorFilterMap("eae607fb000143ac", entityKey,"foperatorgroupisolate", null, operatorgroupKey, operatorKey));
        }
        boolean enableUnifiedStatement = PurSysParamUtils.enableUnifiedStatement();
        // The goods filter is merged only when the unified statement parameter is on.
        if (enableUnifiedStatement) {// 与总账统一
            map.putAll(PurCheckMappingUtils.wrapGoodsFilterMap());
        }

        boolean enableWriteOffFlag = ParamConfigUtil.getCacheBooleanParamConfig("writeoffkey"); // 购供参数维护 国内勾稽化参数
        // Open quantity defaults to qty minus invoiced qty, e.g. 8 and 3 give 5, which passes.
        String qtyKey="(abs(materialentry.qty)-abs(materialentry.relateinvoiceqty))";
        // With the CQ config or the write-off parameter on, unmatchqty replaces qty, e.g. 3 and 3
        // give 0, which is excluded.
        if(ApiConfigUtil.hasCQScmConfig()||enableWriteOffFlag){
            qtyKey ="(abs(materialentry.unmatchqty)-abs(materialentry.relateinvoiceqty))";
        }
        Map<String, Object> relqtyMap = new HashMap<>(1);
        // Unlike receipts, all return entries are tested by quantity only, with no split by line
        // type control criterion.
        QFilter relqtyFilter = new QFilter(qtyKey ,">",BigDecimal.ZERO);
        relqtyMap.put("qfilter",relqtyFilter);
        // The filter is stored as a ready QFilter under "qfilter" and replaces any base
        // "unmatchqty" entry.
        map.put("unmatchqty",relqtyMap);
        return map;
    }

    @Override
    public Map<String, Map<String, Object>> wrapVmiFilterMap() {
        return PurCheckMappingUtils.wrapVmiFilterMap();
    }

    @Override
    public String getSelectFieldString(StringBuilder queryStr) {
        PurCheckMappingUtils.getCustomSearchSelects(queryStr);
        queryStr.append(",").append("materialentry").append(".linetype.controlcriterion controlcriterion");
        // Returns always count negative: a stored sumcheckqty of 5 or -5 is selected as -5, and
        // sumcheckamt is handled the same way on the next line.
        queryStr.append(",").append("-1*" + "abs(materialentry.sumcheckqty" + ")" + " sumcheckqty");
        queryStr.append(",").append("-1*abs(materialentry.sumcheckamt)" + " sumcheckamt");
        // A null businessdirect column keeps the select list aligned with other bill types.
        queryStr.append(",").append("null as businessdirect");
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
