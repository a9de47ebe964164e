/*
 * Exercises the purchase order helpers that keep an order's line quantities and statuses in step
 * with its downstream bills. It covers status recalculation from instocked quantities, return and
 * refund write-backs on audit and on delete, purchase type lookup for incoming lines, selection of
 * write-back bills by settlement org, and sending orders to an ERP service. Each test starts from
 * freshly declared purchase metadata with no dispatch services registered, then saves bills
 * through PurchaseData and reads the stored lines back.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.bill;
import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.load;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;

public class OrderUtilTest extends HostTestBase {
    @Before
    public void declare() {
        PurchaseData.declare();
        // Clears service registrations left by an earlier test, so that only the service
        // registered in ordersAreSentToTheErpThroughItsService is ever reached.
        DispatchServiceHelper.clear();
    }

    @Test
    public void logisticsStatusFollowsTheInstockedQuantities() {
        // P1 is fully instocked (10 of 10), while P2 has only received 3 of 5 and has instocked
        // nothing.
        DynamicObject order = saveBill("pur_order", of("billno", "PO-1", "cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal()),
                of("poentryid", "P1", "qty", 10, "basicqty", 10, "sumreceiptqty", 10, "suminstockqty", 10),
                of("poentryid", "P2", "qty", 5, "basicqty", 5, "sumreceiptqty", 3));

        // One call recomputes both the confirm status and the logistics status of the listed
        // orders.
        OrderUtil.updateOrderCfmStatusByPks(new Object[]{order.getPkValue()}, "pur_order");

        DynamicObject saved = load(order);
        // One fully instocked line plus one line that is only partly received makes the order as a
        // whole PARTINSTOCK.
        assertEquals(LogisticsStatusEnum.PARTINSTOCK.getVal(), saved.getString("logstatus"));
        assertEquals(ConfirmStatusEnum.CONFIRM.getVal(), saved.getString("cfmstatus"));
        assertEquals(LogisticsStatusEnum.ALLINSTOCK.getVal(), line(order, 0).getString("rowlogstatus"));
        assertEquals(LogisticsStatusEnum.PARTRECIPT.getVal(), line(order, 1).getString("rowlogstatus"));
        // vmistockqty on P2 ends up equal to the 3 received units.
        assertEquals(0, num(3).compareTo(line(order, 1).getBigDecimal("vmistockqty")));
    }

    @Test
    public void returnQuantitiesAreAddedToTheOrderLines() {
        DynamicObject order = saveBill("pur_order", of("billno", "PO-2"),
                of("poentryid", "P1", "qty", 10, "sumrecretqty", 1, "sumrefundqty", 0));
        // Return quantities are negative on the return bill. replenishtype "2" here and "1" on the
        // refund bill below decide whether sumrefundqty is touched as well.
        DynamicObject returned = bill("pur_return", of("replenishtype", "2"), of("poentryid", "P1", "qty", -2));
        DynamicObject refund = bill("pur_return", of("replenishtype", "1"), of("poentryid", "P1", "qty", -3));
        List<String> fields = Collections.singletonList("sumrecretqty");

        OrderUtil.writeBackOrderReturnInfo(Arrays.asList(returned), fields, "materialentry", "audit");
        // Audit adds the absolute quantity to the starting value: 1 + 2 = 3.
        assertEquals(0, num(3).compareTo(line(order, 0).getBigDecimal("sumrecretqty")));
        OrderUtil.writeBackOrderReturnInfo(Arrays.asList(refund), fields, "materialentry", "audit");
        // The refund bill adds 3 to sumrecretqty (3 + 3 = 6) and also brings sumrefundqty from 0
        // to 3, although only sumrecretqty is passed in fields.
        assertEquals(0, num(6).compareTo(line(order, 0).getBigDecimal("sumrecretqty")));
        assertEquals(0, num(3).compareTo(line(order, 0).getBigDecimal("sumrefundqty")));
        OrderUtil.writeBackOrderReturnInfo(Arrays.asList(returned), fields, "materialentry", "delete");
        // Delete takes the returned bill's 2 back off: 6 - 2 = 4.
        assertEquals(0, num(4).compareTo(line(order, 0).getBigDecimal("sumrecretqty")));
    }

    @Test
    public void refundRowsOnOneOrderLineAddUp() {
        DynamicObject order = saveBill("pur_order", of("billno", "PO-6"), of("pobillid", "B1", "poentryid", "P1", "qty", 10));
        // Two refund rows on the same pobillid/poentryid are summed before the write-back, so the
        // line gets 2 + 3 = 5 rather than only the last row.
        OrderUtil.writeBackOrderRefundInfo(new DynamicObject[]{bill("pur_return", of("replenishtype", "1"),
                of("pobillid", "B1", "poentryid", "P1", "qty", -2), of("pobillid", "B1", "poentryid", "P1", "qty", -3))}, true, false);
        assertEquals(0, num(5).compareTo(line(order, 0).getBigDecimal("sumrefundqty")));
    }

    @Test
    public void incomingLinesTakePurchaseTypeAndMaterialFromTheirOrderLine() {
        DynamicObject purType = save("bd_purtype", "number", "T77");
        DynamicObject material = save("bd_material", "number", "M1");
        saveBill("pur_order", of("billno", "PO-3"), of("poentryid", "P1", "purtype", purType, "material", material));
        // P9 matches no order line, which gives the fallback case checked after the call.
        DynamicObject instock = bill("pur_instock", of("billno", "IN-1"), of("poentryid", "P1"), of("poentryid", "P9"));
        Map<String, Map<String, Object>> entryData = new HashMap<>();
        // entryData is keyed "1" and "2" and lists the poentryid of each incoming line, in the
        // same order as the lines.
        entryData.put("1", Collections.singletonMap("poentryid", "P1"));
        entryData.put("2", Collections.singletonMap("poentryid", "P9"));

        OrderUtil.setPurTypeByOrder(Arrays.asList(instock), new HashMap<>(), entryData, "materialentry");

        DynamicObject first = instock.getDynamicObjectCollection("materialentry").get(0);
        assertEquals(purType.getPkValue(), first.getDynamicObject("purtype").getPkValue());
        assertEquals(material.getPkValue(), first.getDynamicObject("material").getPkValue());
        DynamicObject unknown = instock.getDynamicObjectCollection("materialentry").get(1);
        // A line with no matching order line still gets a purtype, the fixed id asserted here, but
        // no material.
        assertEquals(530841016689795072L, unknown.getDynamicObject("purtype").getPkValue());
        assertNull(unknown.getDynamicObject("material"));
    }

    @Test
    public void aTypeOneBillIsWrittenBackWhenItsOrderHasTheSameSettleOrg() {
        DynamicObject org = save("bos_org", "number", "O1");
        saveBill("pur_order", of("billno", "PO-5", "settleorg", org), of("poentryid", "P1", "pobillid", "B1"));
        DynamicObject instock = bill("pur_instock", of("billno", "IN-C", "settleorg", org), of("poentryid", "P1", "pobillid", "B1"));

        // The key of the inner map is the bill number in lower case ("in-c" for IN-C). With type
        // "1" and the same settleorg on both bills, exactly one bill comes back for write-back.
        assertEquals(1, OrderUtil.getWriteBackObjesByOrder(Arrays.asList(instock),
                Collections.singletonMap("in-c", Collections.singletonMap("type", "1")), "materialentry").size());
    }

    @Test
    public void ordersAreSentToTheErpThroughItsService() {
        DynamicObject order = saveBill("pur_order", of("billno", "PO-4"), of("poentryid", "P1", "qty", 2));
        // Single-element array, so the lambda below can record the payload it received.
        Object[] sent = new Object[1];
        DispatchServiceHelper.register("scm", "pur", "ErpOrderSyncService", "createOrder", args -> {
            sent[0] = args[0];
            return "ERP-1";
        });

        // The value returned by the registered createOrder service is passed straight back to the
        // caller.
        assertEquals("ERP-1", OrderUtil.synCreateEasOrder(Arrays.asList(order.getPkValue()), "pur_order"));
        // The first argument sent is a map whose "bills" list holds one map per order, carrying
        // its billno.
        assertEquals("PO-4", ((List<Map<String, Object>>) ((Map<String, Object>) sent[0]).get("bills")).get(0).get("billno"));
    }
}
