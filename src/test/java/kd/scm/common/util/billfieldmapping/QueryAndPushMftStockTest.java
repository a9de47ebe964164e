/*
 * Checks queryAndPushMftStock. Given order entry ids under "orderEntryIds", it finds the
 * om_mftstock bill of that order and merges its stockentry rows into the pur_modulelist bill with
 * the same billno, through the stored field mapping. Setup keys that mapping on billno and on
 * stockentry.id → materialentry.subsrcbillentryid. It then saves a stock bill with three
 * components, and a list whose first line points at the first component and whose second line
 * points at id "999", which matches nothing.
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
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.scm.HostTestBase;

/** Production-order components pushed into the component list through the field mapping. */
public class QueryAndPushMftStockTest extends HostTestBase {
    /**
     * Kept so each test can reload both bills after the push and compare against their saved ids.
     */
    private DynamicObject stock;
    private DynamicObject list;

    @Before
    public void storeMappingAndBills() {
        EntityMetadataCache.declare("om_mftstock", "billno,orderentryid,stockentry(material=bd_material,qty,seq)");
        EntityMetadataCache.declare("pur_modulelist", "billno,mftorderentryid,"
                + "materialentry(subsrcbillentryid,subsrcbillentryseq,material=bd_material,qty,seq)");
        saveFieldMapping("om_mftstock", "pur_modulelist",
                mapColumn("billno", "billno", true),
                mapColumn("mftorderentryid", "orderentryid", false),
                mapColumn("materialentry.subsrcbillentryid", "stockentry.id", true),
                mapColumn("materialentry.subsrcbillentryseq", "stockentry.seq", false),
                mapColumn("materialentry.material", "stockentry.material", false),
                mapFormula("materialentry.qty", "stockentry.qty*2", false));
        stock = saveBillIn("om_mftstock", "stockentry", of("billno", "MS-1", "orderentryid", 1001L),
                of("material", 11L, "qty", 2, "seq", 1), of("material", 12L, "qty", 3, "seq", 2),
                of("material", 13L, "qty", 5, "seq", 3));
        String firstComponent = String.valueOf(stock.getDynamicObjectCollection("stockentry").get(0).getPkValue());
        // The list stores mftorderentryid as the string "1001", while the stock bill holds
        // orderentryid as the Long 1001.
        list = saveBillIn("pur_modulelist", "materialentry", of("billno", "MS-1", "mftorderentryid", "1001"),
                of("subsrcbillentryid", firstComponent, "subsrcbillentryseq", "1", "qty", 1),
                of("subsrcbillentryid", "999", "subsrcbillentryseq", "2", "qty", 7));
    }

    @Test
    public void componentsAreMergedIntoTheExistingListAndStaleLinesDropped() {
        PbdBillfieldmappingUtils.queryAndPushMftStock(orderEntries(1001L));

        // Still one list bill, so the components went into the existing bill and no new one was
        // created.
        assertEquals(1, MemoryStore.all("pur_modulelist").size());
        DynamicObjectCollection lines = load(list).getDynamicObjectCollection("materialentry");
        // Three lines remain: the "999" line with no matching component is gone, the first line is
        // updated, and two lines are added.
        assertEquals(3, lines.size());
        DynamicObjectCollection components = stock.getDynamicObjectCollection("stockentry");
        int[] qty = {4, 6, 10};
        for (int i = 0; i < 3; i++) {
            DynamicObject line = lines.get(i);
            assertEquals(String.valueOf(components.get(i).getPkValue()), line.getString("subsrcbillentryid"));
            // Line seq follows component order 1, 2, 3.
            assertEquals(i + 1, line.getInt("seq"));
            assertEquals(11L + i, line.getDynamicObject("material").getPkValue());
            assertEquals(0, num(qty[i]).compareTo(line.getBigDecimal("qty")));
        }
    }

    @Test
    public void aNonNumericComponentSeqStopsTheSave() {
        DynamicObject changed = load(stock);
        // The second component gets the non-numeric seq "2a", which is mapped to
        // subsrcbillentryseq.
        changed.getDynamicObjectCollection("stockentry").get(1).set("seq", "2a");
        MemoryStore.save(changed);
        try {
            PbdBillfieldmappingUtils.queryAndPushMftStock(orderEntries(1001L));
            fail();
        } catch (NumberFormatException e) {
            // The NumberFormatException reaches the caller, and the stored list still has its two
            // original lines, so nothing from this push was saved.
            assertEquals(2, load(list).getDynamicObjectCollection("materialentry").size());
        }
    }

    /**
     * Builds the parameter map the method reads, with the ids under the key "orderEntryIds".
     */
    private static Map<String, Set<Long>> orderEntries(Long... ids) {
        return Collections.singletonMap("orderEntryIds", Set.of(ids));
    }
}
