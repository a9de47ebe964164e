/*
 * Supplies the matching engine with field paths, filters, select columns and ordering for inbound
 * stock bills, whose quantities sit on the materialentry entry rows. The getters return fixed
 * paths and keep no state, so they can be called in any order. wrapCustomFilterMap starts from the
 * shared filter map of PurCheckMappingUtils and adds operator, goods and remaining-quantity
 * conditions, each keyed by field name. getSelectFieldString extends the caller's select list, and
 * getOrderBys lists the newest bills first.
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

/**
 * @see IPurInstockCheckMappingService
 */
public final class PurInstockCheckMappingServicePlugin implements IPurInstockCheckMappingService {

    /**
     * Shared with PurInvoiceCfgByInStockService and ScpInvoiceCfgByInStockService, which pass it to
     * PurTypeUtil.getPurTypeByCheckType. Changing it changes which purchase types those classes let
     * through.
     */
    static final String ISINSTOCKINVOICE = "4";

    @Override
    public String getEntityKey() {
        return "pur_instock";
    }

    @Override
    public String getConditionEntryKey(Boolean isPur) {
        if (isPur) {
            return "pur_instock";
        } else {
            return "scp_instock";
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
        // Null means no summed tax-amount field is named for this entity, unlike
        // getSumCheckQtyKey.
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
    public String isCenterSettleKey() {
        return "iscentersettle";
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
    public String getCheckTypes() {
        return "2";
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
        return "materialentry.purtype";
    }

    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        // Any later put or putAll in this method replaces an entry this base map already holds
        // under the same key.
        Map<String, Map<String, Object>> map = PurCheckMappingUtils.wrapCustomFilterMap(params, entityKey);
        String operatorgroupKey = "operatorgroup";
        String operatorKey = "operator";

        // Operator-group isolation applies only to the purchaser-side entity, so scp_instock
        // queries skip it.
        if ("pur_instock".equals(entityKey)) {
            map.putAll(PurCheckMappingUtils
                    .wrapOperatorFilterMap("eae607fb000143ac", entityKey, "foperatorgroupisolate", null, operatorgroupKey,
                            operatorKey));
        }

        boolean enableUnifiedStatement = PurSysParamUtils.enableUnifiedStatement();
        if (enableUnifiedStatement) {
            map.putAll(PurCheckMappingUtils.wrapGoodsFilterMap());
        }
        boolean enableWriteOffFlag = ParamConfigUtil.getCacheBooleanParamConfig("writeoffkey");
        // By default the remaining quantity is entry quantity minus invoiced quantity, both taken
        // as absolute values so that return rows with negative figures compare the same way.
        String qtyKey = "(abs(materialentry.qty)-abs(materialentry.relateinvoiceqty))";
        // 存在该配置或启用部分对账时，按未匹配数量过滤
        if (ApiConfigUtil.hasCQScmConfig() || enableWriteOffFlag) {
            // For example, qty 10, unmatchqty 6 and relateinvoiceqty 6 give 4 by default, so the
            // row stays. Here they give 0, so the row is filtered out once either switch is on.
            qtyKey = "(abs(materialentry.unmatchqty)-abs(materialentry.relateinvoiceqty))";
        }
        Map<String, Object> relqtyMap = new HashMap<>(1);
        // The test is strictly greater than zero, so a row whose difference is exactly 0 is
        // dropped.
        QFilter relqtyFilter = new QFilter(qtyKey, ">", BigDecimal.ZERO);
        relqtyMap.put("qfilter", relqtyFilter);
        // The condition is stored as a ready QFilter in the "qfilter" slot instead of an
        // operator/value pair.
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
        // Each appended column starts with a comma, so this relies on the shared selects already
        // written into queryStr. On return-direction rows the checked quantity and amount are
        // negated after abs, so sumcheckqty 5 or -5 becomes -5 there and 5 otherwise.
        queryStr.append(",")
                .append("materialentry").append(".linetype.controlcriterion controlcriterion")
                .append(",")
                .append("(case when (businessdirect='return') then -1  else 1 end)*abs(materialentry.sumcheckqty) sumcheckqty")
                .append(",")
                .append("(case when (businessdirect='return') then -1  else 1 end)*abs(materialentry.sumcheckamt) sumcheckamt")
                .append(",")
                .append("businessdirect businessdirect");
        return queryStr.toString();
    }

    @Override
    public String getOrderBys() {
        StringBuilder sb = new StringBuilder();
        // Gives "billdate DESC,billno DESC", which puts the newest bills first and breaks ties
        // within a date by bill number.
        sb.append("billdate").append(" DESC,").append("billno").append(" DESC");
        return sb.toString();
    }
}
