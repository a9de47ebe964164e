/*
 * Checks that calDeduction spreads the negative amounts of open claim rows on an invoice over its
 * goods lines, and fills in both the invoice totals and each goods line's after-deduction amount,
 * tax and net amount.
 */
package kd.scm.common.util.invoice;

import static kd.scm.PurchaseData.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

public class PurInvoiceDeductionCalHelperTest extends HostTestBase {

    /**
     * Adds one invoice line; the unit price is taxAmount / qty by integer division, and null when
     * qty is 0, as it is on the claim rows.
     */
    private static void line(DynamicObjectCollection lines, String type, String srcEntryId, String poEntryId,
            int qty, int taxAmount, String status) {
        DynamicObject line = lines.addNew();
        line.set("srcbilltype1", type);
        line.set("srcentryid1", srcEntryId);
        line.set("poentryid1", poEntryId);
        line.set("qty1", num(qty));
        line.set("actchecktaxamount", num(taxAmount));
        line.set("actchecktaxprice", qty == 0 ? null : num(taxAmount / qty));
        line.set("taxrate1", num(13));
        line.set("entrystatus1", status);
    }

    @Test
    public void claimRowsAreSpreadOverTheGoodsLines() {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        invoice.set("taxtype", "1");
        DynamicObjectCollection lines = invoice.getDynamicObjectCollection("entryentity1");
        line(lines, "pur_instock", "11", "P1", 1, 100, "A");
        line(lines, "pur_instock", "12", "P2", 3, 300, "A");
        line(lines, "pur_claim", "91", null, 0, -40, "A");   // no order line: spread by amount
        line(lines, "pur_claim", "92", "P2", 0, -5, "A");    // goes to order line P2 only
        line(lines, "pur_claim", "93", null, 0, -1000, "E"); // closed: ignored

        PurInvoiceDeductionCalHelper.calDeduction(invoice, PurCheckMappingUtils.getDeductBill());

        // insumtaxamount adds only the goods lines, 100 + 300 = 400, and deductsumtaxamount is -40
        // + -5 = -45, without the closed -1000.
        assertEquals(0, num(400).compareTo(invoice.getBigDecimal("insumtaxamount")));
        assertEquals(0, num(-45).compareTo(invoice.getBigDecimal("deductsumtaxamount")));
        DynamicObject first = lines.get(0);
        // The -40 is split by amount 100:300 into -10 and -30; the second line also takes the -5
        // bound to P2, giving -35 and 300 - 35 = 265.
        assertEquals(0, num(-10).compareTo(first.getBigDecimal("deductamount")));
        assertEquals(0, num(90).compareTo(first.getBigDecimal("afterdeducttaxamount")));
        // At 13%, tax is 90 * 13 / 113 = 10.354, rounded to 10.35, and the net is 90 - 10.35 =
        // 79.65; for the second line, 265 * 13 / 113 = 30.486, rounded to 30.49.
        assertEquals(0, num("10.35").compareTo(first.getBigDecimal("afterdeducttax")));
        assertEquals(0, num("79.65").compareTo(first.getBigDecimal("afterdeductamount")));
        DynamicObject second = lines.get(1);
        assertEquals(0, num(-35).compareTo(second.getBigDecimal("deductamount")));
        assertEquals(0, num(265).compareTo(second.getBigDecimal("afterdeducttaxamount")));
        assertEquals(0, num("30.49").compareTo(second.getBigDecimal("afterdeducttax")));
        // Claim rows themselves get no deductamount.
        assertNull(lines.get(2).get("deductamount"));
    }
}
