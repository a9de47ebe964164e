/*
 * Tests SaloutUtil's write-backs against an in-memory host. These include the logistics status of
 * delivery bills ("scp_saloutstock"), their received quantities from receipts, the tax amount on
 * acceptance applications, and the shipped quantity on purchase orders from sales returns. Each
 * test builds bills through the PurchaseData helpers, calls one SaloutUtil method, and reloads the
 * lines. Quantities are compared with compareTo, so a BigDecimal's scale never fails an assertion.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.load;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.check.CheckWriteDataEntity;

public class SaloutUtilTest extends HostTestBase {
    /**
     * Confirm status put on the headers of the delivery and acceptance bills that the tests build.
     */
    private static final String CONFIRMED = ConfirmStatusEnum.CONFIRM.getVal();

    @Before
    public void declare() {
        PurchaseData.declare();
        // Clears the BOTP links so a link added by one test (see
        // salesReturnsAddToShippedQuantityWhereADeliveryExists) is never seen by another.
        BFTrackerServiceHelper.clear();
    }

    /**
     * One audited ("C"), confirmed delivery with a single line on order entry P1, where qty equals
     * basicqty and both received fields hold the same number.
     */
    private DynamicObject delivery(int qty, int received) {
        return saveBill("scp_saloutstock", of("billno", "DN", "billstatus", "C", "cfmstatus", CONFIRMED),
                of("poentryid", "P1", "qty", qty, "basicqty", qty, "sumreceiptqty", received, "sumreceiptbaseqty", received));
    }

    /**
     * Write-back data from receipts to deliveries: pair i records qtys[i] from source entry
     * srcEntryIds[i] against order entry P1, so both arrays must have the same length.
     */
    private CheckWriteDataEntity writeData(String[] srcEntryIds, int[] qtys) {
        CheckWriteDataEntity data = new CheckWriteDataEntity();
        data.setSrcEntityKey("pur_receipt");
        data.setTarEntityKey("scp_saloutstock");
        for (int i = 0; i < srcEntryIds.length; i++) {
            data.setWriteData("P1", srcEntryIds[i], num(qtys[i]));
        }
        return data;
    }

    /**
     * All check-relation rows sorted by source entry id; the code under test writes one row per
     * source entry it matches, with the quantity it took.
     */
    private DynamicObjectCollection relations() {
        return QueryServiceHelper.query("pur_checkrelation", "srcentryid,tarentryid,qty", new QFilter[0], "srcentryid");
    }

    @Test
    public void logisticsStatusFollowsTheReceivedQuantities() {
        DynamicObject bill = saveBill("scp_saloutstock", of("billno", "DN-1", "cfmstatus", CONFIRMED),
                of("qty", 4, "sumreceiptqty", 0), of("qty", 5, "sumreceiptqty", 5));

        SaloutUtil.updateCfmStatusByPks(new Object[]{bill.getPkValue()}, "scp_saloutstock");

        assertEquals(LogisticsStatusEnum.PARTRECIPT.getVal(), load(bill).getString("logstatus"));
        assertEquals(LogisticsStatusEnum.ALLOUTSTOCK.getVal(), line(bill, 0).getString("rowlogstatus"));
        assertEquals(LogisticsStatusEnum.ALLRECIPT.getVal(), line(bill, 1).getString("rowlogstatus"));
    }

    @Test
    public void receivedQuantityIsCappedAtTheLineAndRelated() {
        // Room left on the line is 10 - 6 = 4, less than the 7 being written.
        DynamicObject bill = delivery(10, 6);
        CheckWriteDataEntity data = writeData(new String[]{"11"}, new int[]{7});

        SaloutUtil.updateReciptQtyOrInstockQty(data, "sumreceiptqty", "audit");

        // The line stops at 10; the 3 that did not fit stays in the write data for entry 11, and
        // the relation records the 4 taken.
        assertEquals(0, num(10).compareTo(line(bill, 0).getBigDecimal("sumreceiptqty")));
        assertEquals(0, num(3).compareTo(data.getWriteDataMap("P1").get("11")));
        assertEquals(0, num(4).compareTo(relations().get(0).getBigDecimal("qty")));

        // Deleting 12 from a received 10 would give -2; the assertion expects 0, so the total
        // never goes below zero.
        SaloutUtil.updateReciptQtyOrInstockQty(writeData(new String[]{"11"}, new int[]{12}), "sumreceiptqty", "delete");
        assertEquals(0, BigDecimal.ZERO.compareTo(line(bill, 0).getBigDecimal("sumreceiptqty")));
    }

    @Test
    public void aSourceLineWithNothingLeftDoesNotHideAnotherSourceLine() {
        DynamicObject bill = delivery(10, 0);
        // Entry 12 carries 0; it must not stop entry 11's 5 from being applied.
        SaloutUtil.updateReciptQtyOrInstockQty(writeData(new String[]{"11", "12"}, new int[]{5, 0}), "sumreceiptqty", "audit");
        assertEquals(0, num(5).compareTo(line(bill, 0).getBigDecimal("sumreceiptqty")));

        // Empties the store so the second delivery is the only bill the Ex variant can match.
        MemoryStore.clear();
        DynamicObject other = delivery(10, 0);
        CheckWriteDataEntity data = writeData(new String[]{"11", "12"}, new int[]{5, 0});
        // The Ex variant reads which line fields receive the quantities from this property map:
        // qty feeds sumreceiptqty and basicqty feeds sumreceiptbaseqty.
        data.putWritePropertyMap("pur_saloutstock", Map.of("qty", "sumreceiptqty", "basicqty", "sumreceiptbaseqty"));
        SaloutUtil.updateReciptQtyOrInstockQtyEx(data, "sumreceiptqty", "audit");
        assertEquals(0, num(5).compareTo(line(other, 0).getBigDecimal("sumreceiptqty")));
        // All 5 of entry 11 were used, leaving 0 in the write data.
        assertEquals(0, BigDecimal.ZERO.compareTo(data.getWriteDataMap("P1").get("11")));
        // Rows are sorted by srcentryid, so "11" being last means no relation row was written for
        // entry 12 and its zero quantity.
        assertEquals("11", relations().get(relations().size() - 1).getString("srcentryid"));

        DynamicObject accept = saveBill("scp_accept_apply", of("billno", "AA", "billstatus", "C", "cfmstatus", CONFIRMED),
                of("poentryid", "P1", "qty", 1, "taxamount", 100));
        // The same zero-entry case for tax amounts: 50 from entry 11 plus 0 from entry 12 gives 50
        // on the acceptance line.
        SaloutUtil.updateReceiptTaxAmount(writeData(new String[]{"11", "12"}, new int[]{50, 0}), "sumaccepttaxamount", "audit");
        assertEquals(0, num(50).compareTo(line(accept, 0).getBigDecimal("sumaccepttaxamount")));
    }

    @Test
    public void writeDataIsRecordedAfterTheOrderLinesAreSet() {
        DynamicObject bill = delivery(10, 0);
        CheckWriteDataEntity data = new CheckWriteDataEntity();
        // The order-entry list is set first and empty; the setWriteData call that follows must
        // still make P1's 4 reach the line.
        data.setPoEntryIdList(new ArrayList<>());
        data.setWriteData("P1", "11", num(4));
        data.putWritePropertyMap("pur_saloutstock", Map.of("qty", "sumreceiptqty", "basicqty", "sumreceiptbaseqty"));
        SaloutUtil.updateReciptQtyOrInstockQtyEx(data, "sumreceiptqty", "audit");
        assertEquals(0, num(4).compareTo(line(bill, 0).getBigDecimal("sumreceiptqty")));
    }

    @Test
    public void aBaseQuantityIsCappedAtTheLineBaseQuantity() {
        DynamicObject box = save("bd_measureunits", "number", "box");
        DynamicObject pcs = save("bd_measureunits", "number", "pcs");
        // One box converts to 2 pcs (numerator 2, denominator 1).
        save("bd_measureunitconv", "srcunit", box.getPkValue(), "desunit", pcs.getPkValue(), "numerator", 2, "denominator", 1);
        DynamicObject bill = saveBill("scp_saloutstock", of("billno", "DN"),
                of("poentryid", "P1", "unit", box, "basicunit", pcs, "qty", 5, "basicqty", 10));

        // No write-data object here; the quantities come as a map keyed by order entry, so P1
        // receives 8 in the base unit.
        SaloutUtil.updateReciptQtyOrInstockQty(null, new HashMap<>(Map.of("poentryid", num(1), "P1", num(8))), "sumreceiptbaseqty", "audit");

        assertEquals(0, num(8).compareTo(line(bill, 0).getBigDecimal("sumreceiptbaseqty")));
        // 8 pcs through the 2:1 conversion gives 4 boxes in sumreceiptqty, while the base field
        // keeps 8.
        assertEquals(0, num(4).compareTo(line(bill, 0).getBigDecimal("sumreceiptqty")));
    }

    @Test
    public void salesReturnsAddToShippedQuantityWhereADeliveryExists() {
        // Both order lines start at qty 10 with 5 shipped.
        DynamicObject order = saveBill("pur_order", of("billno", "PO-1"),
                of("pobillid", "B1", "poentryid", "P1", "qty", 10, "sumoutstockqty", 5),
                of("pobillid", "B1", "poentryid", "P2", "qty", 10, "sumoutstockqty", 5));
        Object orderId = order.getPkValue();
        DynamicObject delivery = saveBill("scp_saloutstock", of("billno", "DN-1"), of("poentryid", "P1", "qty", 5));
        // Links only order line P1 to a delivery line; P2 gets no delivery.
        BFTrackerServiceHelper.addLink("scp_order", (Long) orderId, (Long) line(order, 0).getPkValue(),
                "scp_saloutstock", (Long) delivery.getPkValue(), (Long) line(delivery, 0).getPkValue());
        // A return with 2 on each order line.
        DynamicObject salReturn = saveBill("scp_salreturn", of("replenishtype", "1"),
                of("pobillid", "B1", "poentryid", "P1", "qty", 2), of("pobillid", "B1", "poentryid", "P2", "qty", 2));

        SaloutUtil.writeOrderSumoutstockqty(Arrays.asList(salReturn.getPkValue()));

        // P1 has a delivery, so 5 + 2 = 7.
        assertEquals(0, num(7).compareTo(line(order, 0).getBigDecimal("sumoutstockqty")));
        // P2 has no delivery, so it keeps 5.
        assertEquals(0, num(5).compareTo(line(order, 1).getBigDecimal("sumoutstockqty")));
    }
}
