/*
 * Checks SupplierDeliverQtyMapFunc by saving supplier delivery bills and running the function over
 * them in reduce. reduce queries the bills ordered by billdate, groups them by supplier and
 * reduces each group. Each row's delivered basicqty lands in ontimeqty or delayqty by comparing
 * the bill date with the line's due date: entrydelidate by default, promiseday when purdatetype is
 * "2". A PO entry's order quantity appears on its first row only. The unit comes from the
 * material's purchase info when one exists.
 */
package kd.scm.common.algox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.common.util.DateUtil;

public class SupplierDeliverQtyMapFuncTest extends HostTestBase {
    /**
     * The two constant columns put delayqty and ontimeqty into the row meta handed to the
     * function's constructor, so the result rows carry them. Every other column is an entry field
     * aliased to a plain name.
     */
    private static final String SELECT = "supplier,materialentry.material material,materialentry.unit unit,"
            + "materialentry.poentryid poentryid,materialentry.orderqty orderqty,materialentry.basicqty basicqty,"
            + "billdate,materialentry.entrydelidate entrydelidate,materialentry.promiseday promiseday,"
            + "0 delayqty,0 ontimeqty";

    private DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Saves one bill with a single entry line. billdate is parsed to the minute so a same-day
     * delivery can be tested, while due and promise dates carry only a day. A null billdate is
     * stored as null rather than parsed.
     */
    private void delivery(DynamicObject supplier, String billdate, DynamicObject material, long poentryid,
            int orderqty, int basicqty, String due, String promise) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_saloutstock");
        bill.set("supplier", supplier);
        bill.set("billdate", billdate == null ? null : DateUtil.string2date(billdate, "yyyy-MM-dd HH:mm"));
        DynamicObject line = bill.getDynamicObjectCollection("materialentry").addNew();
        line.set("material", material);
        line.set("poentryid", poentryid);
        line.set("orderqty", new BigDecimal(orderqty));
        line.set("basicqty", new BigDecimal(basicqty));
        line.set("entrydelidate", DateUtil.string2date(due, "yyyy-MM-dd"));
        line.set("promiseday", DateUtil.string2date(promise, "yyyy-MM-dd"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** Runs the function as the host does: over the delivery rows grouped by supplier. */
    private List<Row> reduce(String purdatetype) {
        // Ordering by billdate ascending fixes the row order inside each supplier group, which is
        // what lets the tests treat rows.get(0) as the earlier delivery.
        DataSet rows = QueryServiceHelper.queryDataSet("test", "pur_saloutstock", SELECT, null, "billdate asc");
        // A null purdatetype uses the one-argument constructor, which the first test shows
        // measures lateness against entrydelidate.
        SupplierDeliverQtyMapFunc func = purdatetype == null ? new SupplierDeliverQtyMapFunc(rows.getRowMeta())
                : new SupplierDeliverQtyMapFunc(rows.getRowMeta(), purdatetype);
        List<Row> result = new ArrayList<>();
        for (Row row : rows.groupBy(new String[]{"supplier"}).reduceGroup(func)) {
            result.add(row);
        }
        return result;
    }

    @Test
    public void splitsDeliveredQtyIntoOnTimeAndDelayed() {
        EntityMetadataCache.declare("pur_saloutstock",
                "billdate,supplier=bd_supplier,materialentry(material=bd_material,unit=bd_measureunits,poentryid,"
                        + "orderqty,basicqty,entrydelidate,promiseday)");
        EntityMetadataCache.declare("bd_materialpurchaseinfo", "masterid=bd_material,purchaseunit=bd_measureunits");
        DynamicObject supplier = save("bd_supplier", "number", "S1");
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject box = save("bd_measureunits", "number", "box");
        save("bd_materialpurchaseinfo", "masterid", material, "purchaseunit", box);
        // Delivered on 5 March at 18:30 against a 5 March due date: the time of day does not make
        // it late, so its 40 counts as on time. As the first row for PO entry 11 it carries the
        // order quantity 100.
        delivery(supplier, "2024-03-05 18:30", material, 11L, 100, 40, "2024-03-05", "2024-03-01");
        // Delivered two days after the 5 March due date, so its 60 is delayed. It shares PO entry
        // 11, so its orderqty comes back 0 and the 100 is not counted twice.
        delivery(supplier, "2024-03-07 09:00", material, 11L, 100, 60, "2024-03-05", "2024-03-10");

        List<Row> rows = reduce(null);
        assertEquals(2, rows.size());
        // The unit is the purchaseunit of the saved purchase info, though the delivery line never
        // set one.
        assertEquals(box.getPkValue(), rows.get(0).getLong("unit"));
        assertEquals(0, new BigDecimal(40).compareTo(rows.get(0).getBigDecimal("ontimeqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("delayqty")));
        assertEquals(0, new BigDecimal(100).compareTo(rows.get(0).getBigDecimal("orderqty")));
        assertEquals(0, new BigDecimal(60).compareTo(rows.get(1).getBigDecimal("delayqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("orderqty")));

        // With purdatetype "2" the promise date decides instead. 5 March is after the 1 March
        // promise, so 40 is delayed; 7 March is before 10 March, so 60 is on time.
        List<Row> byPromise = reduce("2");
        assertEquals(0, new BigDecimal(40).compareTo(byPromise.get(0).getBigDecimal("delayqty")));
        assertEquals(0, new BigDecimal(60).compareTo(byPromise.get(1).getBigDecimal("ontimeqty")));
    }

    @Test
    public void rowWithoutBillDateIsDelayedAndKeepsItsUnitWithoutPurchaseInfo() {
        DynamicObject supplier = save("bd_supplier", "number", "S2");
        DynamicObject material = save("bd_material", "number", "M2");
        DynamicObject piece = save("bd_measureunits", "number", "pcs");
        delivery(supplier, null, material, 12L, 10, 10, "2024-03-05", "2024-03-05");
        DynamicObject bill = BusinessDataServiceHelper.load("pur_saloutstock", "id", null)[0];
        bill.getDynamicObjectCollection("materialentry").get(0).set("unit", piece);
        SaveServiceHelper.save(new DynamicObject[]{bill});

        Row row = reduce(null).get(0);
        // A row without a bill date counts its whole basicqty of 10 as delayed.
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("delayqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("ontimeqty")));
        // This material has no purchase info, as the last assertion confirms, so the unit set on
        // the line is kept.
        assertEquals(piece.getPkValue(), row.getLong("unit"));
        assertNull(QueryServiceHelper.queryOne("bd_materialpurchaseinfo", "id", null));
    }

    @Test
    public void rowWithoutDueDateIsOnTime() {
        // With no due date the whole 10 counts as on time.
        delivery(save("bd_supplier", "number", "S3"), "2024-03-05 10:00", save("bd_material", "number", "M3"), 13L,
                10, 10, null, null);
        assertEquals(0, BigDecimal.TEN.compareTo(reduce(null).get(0).getBigDecimal("ontimeqty")));
    }
}
