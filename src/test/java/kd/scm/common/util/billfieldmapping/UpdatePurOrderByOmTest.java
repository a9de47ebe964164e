/*
 * Checks updatePurOrderByOm. Given outsourcing order billnos under "billnos", it copies
 * pm_purorderbill line quantities onto the pur_order with the same billno through one mapping, and
 * rebuilds that order's pur_deliveryentry_list bills through a second mapping. Setup saves
 * outsourcing order PO001 with lines of qty 2 and 3.5, and a collaborative order PO001 whose two
 * lines point at them by poentryid with qty 1. The first of those lines carries a delivery
 * schedule row, and a stale plan list PO001_old points at the order through pobillno.
 */
package kd.scm.common.util.billfieldmapping;

import static kd.scm.PurchaseData.load;
import static kd.scm.PurchaseData.mapColumn;
import static kd.scm.PurchaseData.mapFormula;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.saveBillIn;
import static kd.scm.PurchaseData.saveFieldMapping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.scm.HostTestBase;

/** Collaborative orders and their delivery-plan list refreshed from outsourcing orders. */
public class UpdatePurOrderByOmTest extends HostTestBase {
    private DynamicObject om;
    private DynamicObject order;
    private DynamicObject oldPlan;

    @Before
    public void storeMappingsAndBills() {
        EntityMetadataCache.declare("pm_purorderbill", "billno,billentry(qty,seq)");
        // Each order line holds a nested materialentry_deliver collection of delivery schedule
        // rows.
        EntityMetadataCache.declare("pur_order", "billno,billstatus,cfmstatus,logstatus,sumqty,"
                + "materialentry(poentryid,qty,mftorderentryid,materialentry_deliver(planqty))");
        EntityMetadataCache.declare("pur_deliveryentry_list", "billno,billstatus,pobillno,poentryseq,poentryid,"
                + "entryentity(planentryseq,planqty,seq)");
        // Keyed on billno and on billentry.id → poentryid, so each order line is paired with the
        // outsourcing line whose id it stores.
        saveFieldMapping("pm_purorderbill", "pur_order",
                mapColumn("billno", "billno", true),
                mapColumn("materialentry.poentryid", "billentry.id", true),
                mapColumn("materialentry.qty", "billentry.qty", false));
        // No mapping here is flagged true; each outsourcing line supplies the plan header's order
        // line seq and id, and the qty of its single plan line.
        saveFieldMapping("pm_purorderbill", "pur_deliveryentry_list",
                mapColumn("pobillno", "billno", false),
                mapColumn("poentryseq", "billentry.seq", false),
                mapFormula("poentryid", "billentry.id", false),
                mapColumn("entryentity.planentryseq", "billentry.seq", false),
                mapColumn("entryentity.planqty", "billentry.qty", false));
        om = saveBillIn("pm_purorderbill", "billentry", of("billno", "PO001"),
                of("qty", 2, "seq", 1), of("qty", num("3.5"), "seq", 2));
        DynamicObjectCollection omLines = om.getDynamicObjectCollection("billentry");
        order = saveBillIn("pur_order", "materialentry", of("billno", "PO001", "billstatus", "C"),
                of("poentryid", String.valueOf(omLines.get(0).getPkValue()), "qty", 1),
                of("poentryid", String.valueOf(omLines.get(1).getPkValue()), "qty", 1));
        DynamicObject stored = load(order);
        // Gives the first order line a schedule row with planqty 1, so the test can show that the
        // update clears it.
        stored.getDynamicObjectCollection("materialentry").get(0).getDynamicObjectCollection("materialentry_deliver")
                .addNew().set("planqty", num(1));
        MemoryStore.save(stored);
        oldPlan = saveBillIn("pur_deliveryentry_list", "entryentity", of("billno", "PO001_old", "pobillno", "PO001"),
                of("planqty", 1));
    }

    @Test
    public void theOrderTakesTheNewQuantitiesAndItsDeliveryListIsRebuilt() {
        PbdBillfieldmappingUtils.updatePurOrderByOm(billnos("PO001"));

        DynamicObject updated = load(order);
        DynamicObjectCollection lines = updated.getDynamicObjectCollection("materialentry");
        // The order lines take the outsourcing quantities 2 and 3.5, and sumqty becomes 2 + 3.5 =
        // 5.5.
        assertEquals(0, num(2).compareTo(lines.get(0).getBigDecimal("qty")));
        assertEquals(0, num("3.5").compareTo(lines.get(1).getBigDecimal("qty")));
        assertEquals(0, num("5.5").compareTo(updated.getBigDecimal("sumqty")));
        // The delivery schedule row added in setup is gone after the update.
        assertTrue(lines.get(0).getDynamicObjectCollection("materialentry_deliver").isEmpty());

        // The stale PO001_old plan is deleted and exactly two new plans exist, one per order line.
        assertNull(MemoryStore.find("pur_deliveryentry_list", oldPlan.getPkValue()));
        assertEquals(2, MemoryStore.all("pur_deliveryentry_list").size());
        for (int i = 0; i < 2; i++) {
            // Each new plan is stored under the primary key of its order line.
            DynamicObject plan = MemoryStore.find("pur_deliveryentry_list", lines.get(i).getPkValue());
            assertNotNull(plan);
            // The plan billno is the order billno plus "_" and the 1-based line number, for
            // example PO001_1, and the plan is saved with billstatus "A".
            assertEquals("PO001_" + (i + 1), plan.getString("billno"));
            assertEquals("A", plan.getString("billstatus"));
            assertEquals("PO001", plan.getString("pobillno"));
            DynamicObjectCollection planLines = plan.getDynamicObjectCollection("entryentity");
            assertEquals(1, planLines.size());
            assertEquals(i + 1, planLines.get(0).getInt("seq"));
            // Each plan's single line carries the updated order line quantity as planqty.
            assertEquals(0, lines.get(i).getBigDecimal("qty").compareTo(planLines.get(0).getBigDecimal("planqty")));
        }
    }

    @Test
    public void anOutsourcingOrderWithoutACollaborativeOrderChangesNothing() {
        // PO002 has no pur_order with the same billno; its plan PO002_1 exists only to show that
        // it is left alone.
        saveBillIn("pm_purorderbill", "billentry", of("billno", "PO002"), of("qty", 4, "seq", 1));
        saveBillIn("pur_deliveryentry_list", "entryentity", of("billno", "PO002_1", "pobillno", "PO002"), of("planqty", 4));

        PbdBillfieldmappingUtils.updatePurOrderByOm(billnos("PO002"));

        // Nothing changes: still one order, its first line keeps qty 1, and both PO001_old and
        // PO002_1 remain.
        assertEquals(1, MemoryStore.all("pur_order").size());
        assertEquals(0, num(1).compareTo(load(order).getDynamicObjectCollection("materialentry").get(0).getBigDecimal("qty")));
        assertEquals(2, MemoryStore.all("pur_deliveryentry_list").size());
    }

    /**
     * Builds the parameter map the method reads, with the bill numbers under the key "billnos".
     */
    private static Map<String, List<String>> billnos(String... billnos) {
        return Collections.singletonMap("billnos", List.of(billnos));
    }
}
