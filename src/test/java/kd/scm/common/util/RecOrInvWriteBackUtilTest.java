/*
 * Tests the write-back of receipt, instock and return quantities onto purchase order lines and
 * their delivery bill lines, on audit and undone on unaudit. Each test starts from order PO-1,
 * with line P1 of 100, and delivery DN-1, which splits P1 into lines of 60 and 40. An extension
 * can narrow which instock bills are summed, and a pur_updateparamconfig flag is read separately.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class RecOrInvWriteBackUtilTest extends HostTestBase {
    private DynamicObject order;
    private DynamicObject delivery;

    @Before
    public void orderWithDelivery() {
        PurchaseData.declare();
        order = saveBill("pur_order", of("billno", "PO-1", "billstatus", "C", "cfmstatus", "B"),
                of("poentryid", "P1", "qty", 100, "basicqty", 100));
        delivery = saveBill("pur_saloutstock", of("billno", "DN-1", "billstatus", "C", "cfmstatus", "B"),
                of("poentryid", "P1", "qty", 60, "basicqty", 60), of("poentryid", "P1", "qty", 40, "basicqty", 40));
    }

    /**
     * Saves an audited (status C), non-return receipt for P1; saloutentryid ties it to one
     * delivery line, and 0L leaves it unlinked.
     */
    private DynamicObject receipt(String billno, int qty, Object saloutentryid) {
        return saveBill("pur_receipt", of("billno", billno, "billstatus", "C", "isreturn", false),
                of("poentryid", "P1", "qty", qty, "basicqty", qty, "saloutentryid", saloutentryid));
    }

    @Test
    public void auditedReceiptsAreSummedOnOrderAndDeliveryLines() {
        Object firstLine = line(delivery, 0).getPkValue();
        DynamicObject linked = receipt("R-1", 30, firstLine);
        DynamicObject unlinked = receipt("R-2", 50, 0L);

        // Both receipts go in one call, so the order line gets 30 + 50 = 80 in both base and
        // normal quantity.
        RecOrInvWriteBackUtil.writeBackSumReceiveQtyOrAmount(Arrays.asList(linked, unlinked), "audit");

        assertEquals(0, num(80).compareTo(line(order, 0).getBigDecimal("sumreceiptbaseqty")));
        assertEquals(0, num(80).compareTo(line(order, 0).getBigDecimal("sumreceiptqty")));
        // 30 is linked to the first delivery line; the unlinked 50 fills it up to 60, the rest goes on.
        assertEquals(0, num(60).compareTo(line(delivery, 0).getBigDecimal("sumreceiptqty")));
        assertEquals(0, num(20).compareTo(line(delivery, 1).getBigDecimal("sumreceiptqty")));

        RecOrInvWriteBackUtil.writeBackSumReceiveQtyOrAmount(Arrays.asList(unlinked), "unaudit");
        assertEquals(0, num(30).compareTo(line(order, 0).getBigDecimal("sumreceiptqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(line(delivery, 1).getBigDecimal("sumreceiptqty")));
        // Waits up to 1000 for the thread pools to go idle before the test ends.
        ThreadPools.awaitIdle(1000);
    }

    @Test
    public void aReceiptWritesEachKindOfLineOnlyOntoItsOwnOrderLine() {
        // A line type marked acceptance, with control criterion "1", switches a line from quantity
        // totals to accepted tax amount totals.
        DynamicObject acceptance = PurchaseData.save("bd_linetype", "acceptance", true, "controlcriterion", "1");
        DynamicObject po = saveBill("pur_order", of("billno", "PO-2"), of("poentryid", "P2", "qty", 10, "basicqty", 10),
                of("poentryid", "P3", "linetype", acceptance));
        DynamicObject mixed = saveBill("pur_receipt", of("billno", "R-3", "billstatus", "C", "isreturn", false),
                of("poentryid", "P2", "qty", 5, "basicqty", 5, "taxamount", 50),
                of("poentryid", "P3", "qty", 1, "basicqty", 1, "taxamount", 20, "linetype", acceptance));

        RecOrInvWriteBackUtil.writeBackSumReceiveQtyOrAmount(Arrays.asList(mixed), "audit");

        DynamicObject p2 = line(po, 0);
        DynamicObject p3 = line(po, 1);
        // The ordinary line P2 gets its quantity of 5 and no accepted amount.
        assertEquals("5 0", p2.getBigDecimal("sumreceiptqty").intValue() + " " + p2.getBigDecimal("sumaccepttaxamount").intValue());
        // The acceptance line P3 gets its tax amount of 20 as accepted amount, and no received
        // quantity.
        assertEquals("0 20", p3.getBigDecimal("sumreceiptqty").intValue() + " " + p3.getBigDecimal("sumaccepttaxamount").intValue());
    }

    @Test
    public void instocksAndReturnsAreSummedWithTheExtensionFilter() {
        // Extends the default support and overrides only the instock filter, which excludes IN-X
        // from the sums.
        PluginProxy.register("SCM_PUR_RECORINV_WRITEBACK_QFILTER_SUPPORT", new PurRecOrInvWriteBackServiceSupportDefault() {
            @Override
            public QFilter getExtPurInstockQFilter() {
                return new QFilter("billno", "!=", "IN-X");
            }
        });
        try {
            DynamicObject instock = saveBill("pur_instock", of("billno", "IN-1", "billstatus", "C"),
                    of("poentryid", "P1", "qty", 40, "basicqty", 40));
            saveBill("pur_instock", of("billno", "IN-X", "billstatus", "C"), of("poentryid", "P1", "qty", 5, "basicqty", 5));
            // Returns carry negative quantities; replenishtype "1" makes this one count as a
            // refund as well.
            DynamicObject returned = saveBill("pur_return", of("billno", "RT-1", "billstatus", "C", "replenishtype", "1"),
                    of("poentryid", "P1", "qty", -4, "basicqty", -4));

            RecOrInvWriteBackUtil.writeBackSumInstockQty(Arrays.asList(instock), "audit");
            RecOrInvWriteBackUtil.writeBackPurOrderSumRetQty(Arrays.asList(returned), "audit");

            // Only IN-1's 40 is counted; IN-X's 5 is left out by the extension filter.
            assertEquals(0, num(40).compareTo(line(order, 0).getBigDecimal("suminstockqty")));
            // The 40 instocked also lands on the first delivery line.
            assertEquals(0, num(40).compareTo(line(delivery, 0).getBigDecimal("suminstockqty")));
            assertEquals(0, num(4).compareTo(line(order, 0).getBigDecimal("suminstockretqty")));
            // The -4 return is added as 4 to both the instock-return total and the refund total.
            assertEquals(0, num(4).compareTo(line(order, 0).getBigDecimal("sumrefundqty")));
        } finally {
            PluginProxy.clear("SCM_PUR_RECORINV_WRITEBACK_QFILTER_SUPPORT");
        }
        // The flag is false until a pur_updateparamconfig row with key "isrecorinvwritebackupdate"
        // and value "true" is saved.
        assertFalse(RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate());
        PurchaseData.save("pur_updateparamconfig", "paramkey", "isrecorinvwritebackupdate", "paramvalue", "true");
        assertTrue(RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate());
    }
}
