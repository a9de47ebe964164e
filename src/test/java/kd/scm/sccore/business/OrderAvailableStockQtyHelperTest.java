/*
 * Tests the available quantities for purchase order lines. queryOrderData loads lines with the
 * fields assmibleMustProperties lists, and assembleOrderAvailableBasicQty turns them into a map
 * keyed by poentryid or by the keyField given. With the app parameter availablestockqty on,
 * consumed quantities come from a scene reached through DispatchServiceHelper, and a failed call
 * throws instead of counting as nothing consumed. Sales-out lines get their consumed quantities
 * from the same dispatch.
 */
package kd.scm.sccore.business;

import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;

public class OrderAvailableStockQtyHelperTest extends HostTestBase {
    private static void assertQty(Object expected, BigDecimal actual) {
        assertEquals(0, num(expected).compareTo(actual));
    }

    @Test
    public void availableQuantityIsBaseLessConsumed() {
        PurchaseData.declare();
        // P1's expected 67 fits 100 less the larger of received 30 and instocked 40, plus refunded
        // 5 and rejected 2. P2 is quantity-controlled, with an upper limit of 12.
        DynamicObject order = saveBill("pur_order", of("billno", "PO-1"),
                of("poentryid", "P1", "basicqty", 100, "sumrefundbaseqty", 5, "sumrejqty", 2, "sumreceiptbaseqty", 30,
                        "suminstockbaseqty", 40, "relateoutstockbaseqty", 50),
                of("poentryid", "P2", "basicqty", 10, "iscontrolqty", true, "saloutbaseqtyup", 12, "sumreceiptbaseqty", 4));
        // Header fields billno and businesstype are queried as they are; every other property is
        // read from materialentry and aliased back to its own name.
        String fields = OrderAvailableStockQtyHelper.assmibleMustProperties().stream()
                .map(p -> "billno".equals(p) || "businesstype".equals(p) ? p : "materialentry." + p + " " + p)
                .collect(Collectors.joining(","));
        List<DynamicObject> orders = OrderAvailableStockQtyHelper.queryOrderData(new QFilter("billno", "=", "PO-1"),
                fields, null, new HashMap<>());

        Map<String, BigDecimal> available = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(orders);
        assertQty(67, available.get("P1"));
        // By default P2 is 10 less 4 received, giving 6.
        assertQty(6, available.get("P2"));
        // In the validator scene P2 is measured against its upper limit of 12 instead, so 12 - 4 =
        // 8.
        available = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(orders,
                Collections.singletonMap("getvaluescene", "validator"));
        assertQty(8, available.get("P2"));
        // Keyed by entry primary key, P1 gets 57, which fits the same sum using the largest of 30,
        // 40 and out-stock 50: 100 - 50 + 5 + 2.
        Map<Long, BigDecimal> custom = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(orders,
                new HashMap<>());
        assertQty(57, custom.get(line(order, 0).getPkValue()));
        assertEquals("schedulebaseqty", OrderAvailableStockQtyHelper.getTargetWriteBasicQtyProperty("scp_scheduledelivery"));

        // With the parameter on, the ERP scene gives the consumed quantities; delivery lines ask their own scene.
        SystemParamServiceHelper.setAppParameter("eae607fb000143ac", 0L, "availablestockqty", true);
        DispatchServiceHelper.clear();
        // The stub answers by the scene name in args[0]: order lookups get P1 received 90 and
        // instocked 95, and any other scene gets P1 instocked 3.
        DispatchServiceHelper.register("scm", "sccore", "ScMultiDataHandleService", "executeManualSceneHandle",
                args -> new MultiDataHandleResult("manualqueryorderavailableqty".equals(args[0])
                        ? "{\"P1\":{\"receiveBaseQtySum\":\"90\",\"inBaseQtySum\":\"95\"}}"
                        : "{\"P1\":{\"inBaseQtySum\":\"3\"}}", null));
        available = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(orders,
                Collections.singletonMap("keyField", "poentryid"));
        // The dispatched figures replace the stored ones for P1: 100 - 95 + 5 + 2 = 12. P2 has no
        // entry in the reply, so nothing counts as consumed and its full 10 is available.
        assertQty(12, available.get("P1"));
        assertQty(10, available.get("P2"));

        DynamicObject salOut = saveBill("scp_saloutstock", of("billno", "SO-1"), of("poentryid", "P1"));
        // Joins each sales-out line with its bill, giving rows that carry billno and entryid.
        List<DynamicObject> rows = SalOutStockAvailableBasicQtyHelper.getJointSalOutStockData(
                new DynamicObject[]{PurchaseData.load(salOut)});
        assertEquals("SO-1", rows.get(0).getString("billno"));
        assertEquals(line(salOut, 0).getPkValue(), rows.get(0).getLong("entryid"));
        Map<String, Map<String, BigDecimal>> qty = SalOutStockAvailableBasicQtyHelper
                .assmibleSalOutStockAvailableBasicQty(rows, Collections.singletonMap("keyField", "poentryid"));
        // Sales-out lines get the other scene's answer, and receiveBaseQtySum, absent from that
        // JSON, comes back as 0.
        assertQty(3, qty.get("P1").get("inBaseQtySum"));
        assertQty(0, qty.get("P1").get("receiveBaseQtySum"));
    }

    @Test(expected = RuntimeException.class)
    public void failedErpCallIsNotTakenAsNothingConsumed() {
        SystemParamServiceHelper.setAppParameter("eae607fb000143ac", 0L, "availablestockqty", true);
        // The reply is plain text rather than JSON, and even an empty order list must throw, so a
        // failed call is never read as zero consumption.
        DispatchServiceHelper.register("scm", "sccore", "ScMultiDataHandleService", "executeManualSceneHandle",
                args -> new MultiDataHandleResult("ERP timeout", null));
        OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(Collections.emptyList());
    }
}
