/*
 * Declares two entities, saves a supplier, a material, a box unit and a purchase-info record that
 * sets box as the material's purchase unit, then saves two delivery bills for that supplier. The
 * first bill is dated before its due date and the second after it. The delivery lines are then
 * queried flat, one row per line in bill-date order, and grouped by supplier. Each group goes to
 * SupplierDeliverQtyMapFunc, which is built on the query's row meta, and every reduced row is
 * printed.
 */
package kd.scm.example;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.algox.SupplierDeliverQtyMapFunc;
import kd.scm.common.util.DateUtil;

/**
 * Plays the host: stores a supplier's deliveries in the stand-in, then runs the supplier on-time
 * statistics (SupplierDeliverQtyMapFunc) over the delivery rows grouped by supplier, and prints
 * each row with its on-time and delayed base quantity.
 */
public class DeliveryReduceExample {

    public static void main(String[] args) {
        // Both entities are declared before any object of them is built or queried; materialentry
        // is the entry collection that delivery() fills and that the query reads as
        // materialentry.* paths.
        EntityMetadataCache.declare("pur_saloutstock", "billno,billdate,supplier=bd_supplier,"
                + "materialentry(material=bd_material,unit=bd_measureunits,poentryid,orderqty,basicqty,entrydelidate)");
        EntityMetadataCache.declare("bd_materialpurchaseinfo", "masterid=bd_material,purchaseunit=bd_measureunits");
        DynamicObject supplier = save(record("bd_supplier", "S-001"));
        DynamicObject material = save(record("bd_material", "M-100"));
        DynamicObject box = save(record("bd_measureunits", "box"));
        // The purchase-info record has no number and only links material M-100 to box as its
        // purchase unit; the printout compares each row's unit with that box.
        DynamicObject purchaseInfo = record("bd_materialpurchaseinfo", null);
        purchaseInfo.set("masterid", material);
        purchaseInfo.set("purchaseunit", box);
        save(purchaseInfo);
        // Both bills share the supplier, material, poentryid 1001 and an order quantity of 100.
        // DN-1 delivers 40 before its due date and DN-2 delivers 60 after it, so the supplier's
        // single group holds one early line and one late line.
        save(delivery("DN-1", "2024-03-01", supplier, material, 40, "2024-03-05"));
        save(delivery("DN-2", "2024-03-07", supplier, material, 60, "2024-03-05"));

        // delayqty and ontimeqty are selected as constant 0 so that the row meta handed to the
        // reduce function already carries both columns; delivery() never sets materialentry.unit.
        String select = "billno,supplier,materialentry.material material,materialentry.unit unit,"
                + "materialentry.poentryid poentryid,materialentry.orderqty orderqty,materialentry.basicqty basicqty,"
                + "billdate,materialentry.entrydelidate entrydelidate,0 delayqty,0 ontimeqty";
        // The DataSet is closed by try-with-resources once the loop ends, and rows are sorted by
        // billdate ascending before grouping.
        try (DataSet rows = QueryServiceHelper.queryDataSet("example", "pur_saloutstock", select, null, "billdate asc")) {
            // The reduce function gets the source row meta, which holds the same columns as the
            // grouped rows.
            DataSet result = rows.groupBy(new String[]{"supplier"})
                    .reduceGroup(new SupplierDeliverQtyMapFunc(rows.getRowMeta()));
            for (Row row : result) {
                // The unit id is compared with the box's primary key: a match prints as the
                // purchase unit, and anything else prints the raw id.
                System.out.println(row.getString("billno") + ": orderqty=" + plain(row.getBigDecimal("orderqty"))
                        + " ontimeqty=" + plain(row.getBigDecimal("ontimeqty"))
                        + " delayqty=" + plain(row.getBigDecimal("delayqty"))
                        + " unit=" + (box.getPkValue().equals(row.getLong("unit")) ? "box (purchase unit)" : row.getLong("unit")));
            }
        }
    }

    /**
     * Creates an empty object of the entity and sets number only when one is given, which is why
     * the purchase-info record passes null.
     */
    private static DynamicObject record(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        if (number != null) {
            obj.set("number", number);
        }
        return obj;
    }

    /**
     * Builds an unsaved delivery bill with a single entry line. qty goes to basicqty, orderqty is
     * fixed at 100, and both dates are parsed with the yyyy-MM-dd pattern.
     */
    private static DynamicObject delivery(String billno, String billdate, DynamicObject supplier, DynamicObject material,
            int qty, String due) {
        DynamicObject bill = record("pur_saloutstock", null);
        bill.set("billno", billno);
        bill.set("billdate", DateUtil.string2date(billdate, "yyyy-MM-dd"));
        bill.set("supplier", supplier);
        DynamicObject line = bill.getDynamicObjectCollection("materialentry").addNew();
        line.set("material", material);
        line.set("poentryid", 1001L);
        line.set("orderqty", new BigDecimal(100));
        line.set("basicqty", new BigDecimal(qty));
        line.set("entrydelidate", DateUtil.string2date(due, "yyyy-MM-dd"));
        return bill;
    }

    /**
     * Saves the object alone and returns the same instance, so a call can both save and assign.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Strips trailing zeros and avoids exponent form, so 40.00 prints as 40 and 1E+2 as 100; null
     * prints as the text null.
     */
    private static String plain(BigDecimal value) {
        return value == null ? "null" : value.stripTrailingZeros().toPlainString();
    }
}
