package kd.scm.common.checkmapping;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票（发货）方案工具类。
 * Schemes are kept in pur_invoicecfg: header number, targetbill, wobenchlistbill and
 * wobenchlistentitykey; entry "sourceentry" with one row per source entity (sourcebill, plugin
 * class name); entry "colentry" with one row per mapped column (sourcebill, targetcol of the
 * workbench detail entry, sourcecol: a field path or expression on the source).
 */
public class PurInvoiceCfgUtils {

    private static final String INVOICE_CFG = "pur_invoicecfg";

    private PurInvoiceCfgUtils() {
    }

    /**
     * 按编号读取方案；null when no scheme has that number. Every source row gives a (possibly empty)
     * column map, in the order of the source rows.
     */
    public static PurInvoiceCfg findPurInvoiceCfgs(String number) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(INVOICE_CFG,
                new QFilter("number", "=", number).toArray());
        if (scheme == null) {
            return null;
        }
        PurInvoiceCfg cfg = new PurInvoiceCfg();
        cfg.setTargetBill(scheme.getString("targetbill"));
        cfg.setWobenchlistbill(scheme.getString("wobenchlistbill"));
        cfg.setWobenchlistentitykey(scheme.getString("wobenchlistentitykey"));
        for (DynamicObject source : scheme.getDynamicObjectCollection("sourceentry")) {
            String sourceBill = source.getString("sourcebill");
            cfg.getEntryPluginMap().put(sourceBill, source.getString("plugin"));
            cfg.getEntryRowMap().put(sourceBill, new LinkedHashMap<>(16));
            cfg.getEntrySourceRowMap().put(sourceBill, new LinkedHashMap<>(16));
        }
        for (DynamicObject col : scheme.getDynamicObjectCollection("colentry")) {
            String sourceBill = col.getString("sourcebill");
            Map<String, String> rowMap = cfg.getEntryRowMap().get(sourceBill);
            if (rowMap == null) {
                // A column of a source the scheme does not list is not queried.
                continue;
            }
            rowMap.put(col.getString("targetcol"), col.getString("sourcecol"));
            cfg.getEntrySourceRowMap().get(sourceBill).put(col.getString("sourcecol"), col.getString("targetcol"));
        }
        return cfg;
    }

    /**
     * VMI 过滤：lines received into vendor-managed (VMI) stock are settled by consumption, so they
     * are left out of invoicing.
     */
    public static Map<String, Map<String, Object>> wrapVmiFilterMap() {
        return PurCheckMappingUtils.wrapVmiFilterMap();
    }
}
