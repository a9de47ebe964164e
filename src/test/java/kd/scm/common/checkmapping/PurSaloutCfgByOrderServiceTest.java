/*
 * Builds purchase order PO1 with three lines and dated delivery plans, saves it, and registers a
 * list form and scheme SO01 that maps pur_order through PurSaloutCfgByOrderService. It then asks
 * PurInvoiceCfgServiceImpl.getData for that scheme's rows. Each returned row should stand for one
 * delivery plan of a still-shippable order line, and the plan-date parameters should narrow those
 * rows.
 */
package kd.scm.common.checkmapping;

import static kd.scm.PurchaseData.entryForm;
import static kd.scm.PurchaseData.invoiceScheme;
import static kd.scm.PurchaseData.of;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

/** Shippable order plan lines through the delivery scheme. */
public class PurSaloutCfgByOrderServiceTest extends HostTestBase {

    /**
     * Appends a delivery plan to the line's materialentry_deliver entry; GregorianCalendar counts
     * months from 0, so month 0 with day 5 is 5 January 2024.
     */
    private static void plan(DynamicObject line, int day, int qty) {
        DynamicObject plan = line.getDynamicObjectCollection("materialentry_deliver").addNew();
        plan.set("plandeliverdate", new GregorianCalendar(2024, 0, day).getTime());
        plan.set("planqty", PurchaseData.num(qty));
    }

    /**
     * Checks that every row came from PO1 and turns de_planqty1 into int values, so the list
     * compares equal to integer literals such as Arrays.asList(6, 4).
     */
    private static List<Object> planQtys(DynamicObjectCollection rows) {
        Object[] qtys = new Object[rows.size()];
        for (int i = 0; i < qtys.length; i++) {
            assertEquals("PO1", rows.get(i).getString("de_pobillno"));
            qtys[i] = rows.get(i).getBigDecimal("de_planqty1").intValue();
        }
        return Arrays.asList(qtys);
    }

    /**
     * Clears the form metadata after each test so the list form declared through entryForm does
     * not carry over into another test.
     */
    @After
    public void clearRegistries() {
        FormMetadataCache.clear();
    }

    @Test
    public void openOrderLinesGiveOneRowPerDeliveryPlan() {
        FormMetadataCache.clear();
        Object[] line = {"qty", 10, "relateoutstockqty", 4, "rowlogstatus", "B", "entrystatus", "A"};
        DynamicObject order = PurchaseData.bill("pur_order", of("billno", "PO1", "billstatus", "C"), line,
                of("qty", 5, "relateoutstockqty", 5, "rowlogstatus", "B", "entrystatus", "A"),
                of("qty", 3, "relateoutstockqty", 0, "rowlogstatus", "C", "entrystatus", "A"));
        DynamicObjectCollection lines = order.getDynamicObjectCollection("materialentry");
        plan(lines.get(0), 8, 4);
        plan(lines.get(0), 5, 6);
        plan(lines.get(1), 5, 5);
        plan(lines.get(2), 5, 3);
        SaveServiceHelper.save(new DynamicObject[]{order});
        entryForm("pur_saloutstock_listdy", "detail_entryentity", "de_pobillno,de_sourceplanid", "");
        invoiceScheme("SO01", "pur_saloutstock", "pur_saloutstock_listdy",
                new String[]{"pur_order=" + PurSaloutCfgByOrderService.class.getName()},
                "de_pobillno=billno", "de_sourceplanid=materialentry.materialentry_deliver.id");

        PurInvoiceCfgServiceImpl engine = new PurInvoiceCfgServiceImpl(true);
        DynamicObjectCollection rows = engine.getData(new HashMap<>(), new HashMap<>(), null, "SO01");
        assertEquals(Arrays.asList(6, 4), planQtys(rows));
        // de_qty carries the order line's quantity of 10, not the plan quantity.
        assertEquals(0, PurchaseData.num(10).compareTo(rows.get(0).getBigDecimal("de_qty")));

        Map<String, Object> params = new HashMap<>();
        // A window of 1 to 6 January keeps only the 5 January plan of 6 and drops the 8 January
        // plan.
        params.put("plandelidatefrom", "2024-01-01 00:00:00");
        params.put("plandelidateto", "2024-01-06 23:59:59");
        assertEquals(Arrays.asList(6), planQtys(engine.getData(new HashMap<>(), params, null, "SO01")));
    }
}
