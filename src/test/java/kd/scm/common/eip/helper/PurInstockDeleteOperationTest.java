/*
 * Exercises PurInstockDeleteOperation.execute against order line P1, a delivery line and an
 * audited instock IN-1 that booked 6 received and 4 rejected, plus a check relation from the
 * instock line to P1. The @Before method saves these bills for every test. Each test sends delete
 * requests, then reads back the order and delivery counters, the remaining instock and relation
 * rows, and the result map.
 */
package kd.scm.common.eip.helper;

import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.request;
import static kd.scm.PurchaseData.requestBill;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurInstockDeleteOperationTest extends HostTestBase {
    private DynamicObject order;
    private DynamicObject delivery;
    private DynamicObject instock;

    @Before
    public void instockOfDeliveryWithRejection() {
        PurchaseData.declare();
        // The order and delivery lines start with the state IN-1 would have written: 6 in stock
        // and 4 rejected out of 10.
        order = saveBill("pur_order", of("billno", "PO-1", "logstatus", "D"),
                of("poentryid", "P1", "pobillid", "PB1", "qty", 10, "basicqty", 10, "suminstockbaseqty", 6, "sumrejqty", 4));
        delivery = saveBill("scp_saloutstock", of("billno", "DN-1"),
                of("poentryid", "P1", "qty", 10, "basicqty", 10, "suminstockbaseqty", 6, "rejectqty", 4));
        // The instock line points at the delivery line's primary key through saloutentryid and at
        // the order line through poentryid P1.
        instock = saveBill("pur_instock", of("billno", "IN-1", "billstatus", "C"), of("seq", 1, "poentryid", "P1",
                "pobillid", "PB1", "saloutentryid", line(delivery, 0).getPkValue(), "srcentryid", "E1", "basicqty", 6));
        // The relation's srcentryid is the instock line's key as a string; deleting IN-1 is
        // expected to remove this row.
        save("pur_checkrelation", "poentryid", "P1", "srcentryid", String.valueOf(line(instock, 0).getPkValue()), "qty", 6);
    }

    @Test
    public void deletedInstockIsTakenBackFromDeliveryAndOrder() {
        Map<String, Object> result = new PurInstockDeleteOperation()
                .execute(request(requestBill(of("billno", "IN-1", "type", "2"), of("poentryid", "P1"))));

        // Both the 6 received and the 4 rejected are taken back to zero on the delivery line and
        // the order line.
        assertFalse(QueryServiceHelper.exists("pur_instock", null));
        assertEquals(0, num(0).compareTo(line(delivery, 0).getBigDecimal("suminstockbaseqty")));
        assertEquals(0, num(0).compareTo(line(delivery, 0).getBigDecimal("rejectqty")));
        assertEquals(0, num(0).compareTo(line(order, 0).getBigDecimal("suminstockbaseqty")));
        assertEquals(0, num(0).compareTo(line(order, 0).getBigDecimal("sumrejqty")));
        assertFalse(QueryServiceHelper.exists("pur_checkrelation", null));
        // Under pur_order, the result carries the number of orders touched and each order's
        // logstatus keyed by pobillid; PB1 stays D, as saved on PO-1.
        Map<?, ?> orders = (Map<?, ?>) result.get("pur_order");
        assertEquals(1, orders.get("purOderObjs.length"));
        assertEquals("D", orders.get("PB1"));
    }

    @Test
    public void deletingANormalInstockWithAReturnTakesBackOnlyTheReturn() {
        // Order P2 starts with 2 returned. Deleting the normal IN-2 together with return RT-2 of
        // -1 leaves 2 - 1 = 1.
        DynamicObject po = saveBill("pur_order", of("billno", "PO-2"), of("poentryid", "P2", "qty", 10, "suminstockretqty", 2));
        saveBill("pur_instock", of("billno", "IN-2"), of("poentryid", "P2", "qty", 6, "basicqty", 6));
        saveBill("pur_instock", of("billno", "RT-2", "businessdirect", "return"), of("poentryid", "P2", "qty", -1));
        new PurInstockDeleteOperation().execute(request(requestBill(of("billno", "IN-2", "type", "2"), of("poentryid", "P2")),
                requestBill(of("billno", "RT-2", "type", "2"), of("poentryid", "P2"))));
        assertEquals(0, num(1).compareTo(line(po, 0).getBigDecimal("suminstockretqty")));
    }

    @Test
    public void unknownBillFailsBeforeAnyWriteBack() {
        try {
            // IN-9 was never saved, so execute throws a KDBizException whose message names that
            // bill number.
            new PurInstockDeleteOperation().execute(request(requestBill(of("billno", "IN-9", "type", "2"), of("poentryid", "P1"))));
            fail();
        } catch (KDBizException e) {
            assertEquals("单据不存在：IN-9", e.getMessage());
        }
        // The order counter still reads 6 and IN-1 still exists, so nothing was written back
        // before the failure.
        assertEquals(0, num(6).compareTo(line(order, 0).getBigDecimal("suminstockbaseqty")));
        assertEquals(1, QueryServiceHelper.query("pur_instock", "id", new QFilter("billno", "=", "IN-1").toArray()).size());
    }
}
