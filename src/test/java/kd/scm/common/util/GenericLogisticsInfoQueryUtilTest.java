/*
 * Checks that the logistics query for a purchase order merges the waybill rows logged on the order
 * itself with those logged on its delivery bills. Bills are declared and saved first, and log rows
 * are then appended to them. An extension is registered for the duration of the query and always
 * removed in the finally block. For each delivery waybill, only the newest row is expected,
 * carrying the extra fields that the extension maps in.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;
import kd.sdk.scm.pur.extpoint.IGenericLogisticsSupport;

public class GenericLogisticsInfoQueryUtilTest extends HostTestBase {
    /**
     * Field list shared by both bill types for their log entry: logsupplier is a reference to
     * bd_supplier, and the others are plain fields, in the same "entry(field,...)" form that
     * EntityMetadataCache.declare takes.
     */
    private static final String LOG = "logentryentity(logsupplier=bd_supplier,logbillno,logdate,logdelidate,lognote,recphone,logcompany)";

    /**
     * Loads the bill by billno, appends one log entry per row, and saves the bill once at the end.
     * Each row is a flat name/value array (name at even index, value after it), so an odd-length
     * row fails on row[i + 1]; the bill must already exist, because the loaded object is used
     * without a null check.
     */
    private static void log(String entity, String billno, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(entity, new QFilter("billno", "=", billno).toArray());
        for (Object[] row : rows) {
            DynamicObject log = bill.getDynamicObjectCollection("logentryentity").addNew();
            for (int i = 0; i < row.length; i += 2) {
                log.set((String) row[i], row[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    public void newestRowOfEachWaybillWithExtensionFields() {
        PurchaseData.declare();
        // The order and the delivery bill both get the LOG entry, so waybills can be logged on
        // either kind of bill.
        EntityMetadataCache.declare("scp_order", "billno,billstatus,billdate,supplier=bd_supplier,rcvorg=bos_org," + LOG);
        EntityMetadataCache.declare("scp_saloutstock", "org=bos_org," + LOG);
        saveBill("scp_order", of("billno", "PO-1", "billstatus", "C"));
        // SO-1 is in status C and has two lines pointing at PO-1; SO-2 points at PO-1 too but
        // stays in status A.
        saveBill("scp_saloutstock", of("billno", "SO-1", "billstatus", "C"), of("pobillno", "PO-1"), of("pobillno", "PO-1"));
        saveBill("scp_saloutstock", of("billno", "SO-2", "billstatus", "A"), of("pobillno", "PO-1"));
        log("scp_order", "PO-1", of("logbillno", "SF1", "logdate", new Date(1000), "lognote", "order"));
        // Two rows on the same waybill YT1 with dates 1000 and 2000; only the later row, with note
        // "new" and company YTO, should survive the query.
        log("scp_saloutstock", "SO-1", of("logbillno", "YT1", "logdate", new Date(1000), "lognote", "old"),
                of("logbillno", "YT1", "logdate", new Date(2000), "lognote", "new", "logcompany", "YTO"));
        // ZT1 has the newest date of all (3000), but it sits on SO-2, which is in status A, and
        // the two-row assertion below shows it adds nothing.
        log("scp_saloutstock", "SO-2", of("logbillno", "ZT1", "logdate", new Date(3000)));
        // getExtendFields maps result field "company" to log field "logcompany", and
        // assembleExtPro maps the key "kuaidicom" to the same source field.
        PluginProxy.register("SCM_PUR_GENERIC_LOGISTICS_SUPPORT", new IGenericLogisticsSupport() {
            public Map<String, String> getExtendFields() {
                return Collections.singletonMap("company", "logcompany");
            }

            public Map<String, String> assembleExtPro() {
                return Collections.singletonMap("kuaidicom", "logcompany");
            }
        });
        try {
            List<DynamicObject> rows = new GenericLogisticsInfoQueryUtil().queryDynamicObjectDataForMall("PO-1");

            // Expected result: SF1 from the order itself first, then the newest YT1 row from SO-1.
            assertEquals(2, rows.size());
            assertEquals("SF1", rows.get(0).getString("logbillno"));
            assertEquals("new", rows.get(1).getString("lognote"));
            // The extension field is copied onto the result row under its mapped name, so
            // "company" reads the logcompany value YTO.
            assertEquals("YTO", rows.get(1).getString("company"));
            // Index 1 is the second log row of SO-1, the one carrying logcompany YTO.
            DynamicObject logRow = BusinessDataServiceHelper.loadSingle("scp_saloutstock", new QFilter("billno", "=", "SO-1")
                    .toArray()).getDynamicObjectCollection("logentryentity").get(1);
            assertEquals("YTO", GenericLogisticsInfoQueryUtil.putKuaidi100Maps(new HashMap<>(), logRow).get("kuaidicom"));
        } finally {
            // The registration is static, so removing it here keeps it from leaking into other
            // tests.
            PluginProxy.clear("SCM_PUR_GENERIC_LOGISTICS_SUPPORT");
        }
    }
}
