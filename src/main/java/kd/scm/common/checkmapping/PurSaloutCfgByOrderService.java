/*
 * Describes purchase order entries ("scp_order" or "pur_order") as the source rows for
 * sales-outbound selection. The getters return fixed field paths, getSelectFieldMap maps display
 * keys with a "de_" prefix to entry and delivery-plan paths, and getOrderBys orders rows by
 * delivery dates. wrapCustomFilterMap turns request params into a map keyed by field path or
 * expression, each holding operator-to-value pairs, and looks up material ids by code through a
 * bd_material query.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.sdk.scm.common.extpoint.IPurSaloutstockService;

public class PurSaloutCfgByOrderService implements IPurSaloutstockService {
    /**
     * The entity key is always "scp_order", whatever getConditionEntryKey returns for the caller
     * side.
     */
    public String getEntityKey() {
        return "scp_order";
    }

    /**
     * isPur is unboxed, so null throws NullPointerException.
     */
    public String getConditionEntryKey(Boolean isPur) {
        if (isPur) {
            return "pur_order";
        } else {
            return "scp_order";
        }
    }

    /**
     * Both the order number and the source bill number map to the same billno field.
     */
    public String getPoBillNoKey() {
        return "billno";
    }

    public String getSrcBillNoKey() {
        return "billno";
    }

    public String getBillDateKey() {
        return "materialentry.entrydelidate";
    }

    public String getOrgKey() {
        return "org";
    }

    public String getRevOrgKey() {
        return "materialentry.entryrcvorg";
    }

    public String getSupplierKey() {
        return "supplier";
    }


    public String getMaterialKey() {
        return "materialentry.material";
    }

    public String getWarehouseKey() {
        return "materialentry.warehouse";
    }

    public String getMaterialCodeKey() {
        return "";
    }


    /**
     * Rows are sorted by requested delivery date descending, then planned delivery date ascending,
     * then bill number descending.
     */
    public String getOrderBys() {
        StringBuilder sb = new StringBuilder();
        sb.append("materialentry.entrydelidate").append(" DESC,");
        sb.append("materialentry.materialentry_deliver.plandeliverdate").append(" ASC,");
        sb.append("billno").append(" DESC");
        return sb.toString();
    }

    public Map<String, String> getSelectFieldMap() {
        // There are six entries, each pairing a "de_" key with a path; the delivery-plan
        // quantities come from the materialentry_deliver sub-entry.
        Map<String, String> paramMap = new HashMap<>(8);
        paramMap.put("de_entrydelidate", "materialentry.entrydelidate"); // 要货日期
        paramMap.put("de_plandeliverdate", "materialentry.materialentry_deliver.plandeliverdate"); // 计划交货日期
        paramMap.put("de_basicqty", "materialentry.basicqty"); // 要货数量（基本单位）
        paramMap.put("de_planbasicqty1", "materialentry.materialentry_deliver.planbasicqty"); // 计划数量（基本单位）
        paramMap.put("de_qty", "materialentry.qty"); // 要货数量（采购单位）
        paramMap.put("de_planqty1", "materialentry.materialentry_deliver.planqty"); // 计划数量（采购单位）
        return paramMap;
    }


    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        // Keys are field paths or expressions and values are operator-to-operand maps, e.g. "in"
        // mapped to an array.
        Map<String, Map<String, Object>> filterMap = new HashMap<>(8);
        // 行物流状态过滤
        Map<String, Object> rowlogstatusMap = new HashMap<>(1);
        // An empty and a single-space status are listed so that rows with no logistics status set
        // still pass.
        rowlogstatusMap.put("in", new String[] {"", " ", "A", "B", "D", "F"});
        filterMap.put("materialentry.rowlogstatus", rowlogstatusMap);
        // 行关闭对比
        String qtyKey = "(abs(materialentry.qty)-abs(materialentry.relateoutstockqty))";
        Map<String, Object> qtyMap = new HashMap<>(1);
        qtyMap.put(">", BigDecimal.ZERO);
        filterMap.put(qtyKey, qtyMap);
        // 行状态是生效的
        Map<String, Object> entrystatusMap = new HashMap<>(1);
        entrystatusMap.put("in", new String[] {"A"});
        filterMap.put("materialentry.entrystatus", entrystatusMap);

        // 计划交货日期区间
        Object dateto = params.get("plandelidateto");
        String pattern = "yyyy-MM-dd HH:mm:ss";
        Map<String, Object> datetoMap = new HashMap<>(2);
        Object datefrom = params.get("plandelidatefrom");
        // The date range is applied only when both bounds are given; a single bound adds no date
        // filter at all.
        if (null != datefrom && null != dateto) {
            if (null != dateto) {
                // Both values are read through toString and parsed with the second-precision
                // pattern above.
                datetoMap.put("<=", DateUtil.string2date(dateto.toString(), pattern));
            }
            if (null != datefrom) {
                datetoMap.put(">=", DateUtil.string2date(datefrom.toString(), pattern));
            }
            if (!CollectionUtils.isEmpty(datetoMap)) {
                filterMap.put("materialentry.materialentry_deliver.plandeliverdate", datetoMap);
            }
        }
        // 单据id
        Object billids = params.get("billids");
        if (null != billids) {
            Map<String, Object> billidsMap = new HashMap<>(1);
            // billids is passed through as given, with no check on its type.
            billidsMap.put("in", billids);
            filterMap.put("id", billidsMap);
        }
        // 物料编码
        Object materialcode = params.get("materialcode");
        String materialKey = getMaterialKey();
        // Material codes are turned into ids with a query on bd_material numbers, because the
        // entry field holds ids and not codes.
        if (materialcode != null) {
            QFilter qf = new QFilter("number", "in", materialcode);
            List<Object> materialIds = new ArrayList<>(8);
            DynamicObjectCollection querys = QueryServiceHelper.query("bd_material", "id,number", new QFilter[] {qf});
            for (DynamicObject dy : querys) {
                materialIds.add(dy.getLong("id"));
            }
            // If no code matches, no material filter is added, so unknown codes alone do not
            // narrow the result.
            if (!CollectionUtils.isEmpty(materialIds)) {
                Map<String, Object> materialMap = new HashMap<>(1);
                materialMap.put("in", materialIds);
                filterMap.put(materialKey, materialMap);
            }
        }
        // 物料
        Object materials = params.get("materials");
        // materials uses the same key as the code-based filter, so when both params are present it
        // replaces that entry.
        if (null != materials) {
            Map<String, Object> materialMap = new HashMap<>(1);
            materialMap.put("in", materials);
            filterMap.put(materialKey, materialMap);
        }
        // 操作员
        Object operators = params.get("operator");
        if (null != operators) {
            Map<String, Object> operatorMap = new HashMap<>(1);
            // operator is a comma-separated id string; each part is trimmed and parsed, e.g.
            // "1001, 1002" gives [1001, 1002], and a non-numeric part throws
            // NumberFormatException.
            operatorMap
                .put("in", Arrays.stream(operators.toString().split(",")).map(s -> Long.parseLong(s.trim()))
                    .collect(Collectors.toList()));
            filterMap.put("operator", operatorMap);
        }
        return filterMap;
    }


}
