/*
 * Exercises the write-back that keeps related quantities and amounts on source bills in step with
 * invoices and check bills: inbound lines, receipts, claims, check bills and the purchase order.
 * The save-path tests keep the order the operation needs: collect the dropped rows of the edited
 * bill into the three maps, save, then write back with true. The delete path writes back with
 * false and empty maps. Source totals come from every saved bill linked to a line, so rows on
 * other invoices count too. The last test covers the messages for over-related claims.
 */
package kd.scm.common.util.invoice;

import static kd.scm.PurchaseData.bill;
import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.load;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.rows;
import static kd.scm.PurchaseData.saveBill;
import static kd.scm.PurchaseData.saveBillIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class RelateInvoiceWriteBackUtilTest extends HostTestBase {

    /**
     * Persists one bill and returns it, so a test can save a bill and keep using it inline.
     */
    private static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Gives the primary key as a string, the form the srcentryid and srcbillid fields take in
     * these tests.
     */
    private static String id(Object obj) {
        return String.valueOf(((DynamicObject) obj).getPkValue());
    }

    /**
     * Reloads the bill from storage before taking the entry row, so assertions see the values the
     * util wrote back and not a stale in-memory copy.
     */
    private static DynamicObject row(DynamicObject bill, String entry, int index) {
        return load(bill).getDynamicObjectCollection(entry).get(index);
    }

    /**
     * Uses compareTo after passing the expected value through num, so scale is ignored and 10
     * equals 10.00.
     */
    private static void assertNum(Object expected, BigDecimal actual) {
        assertEquals(0, num(expected).compareTo(actual));
    }

    @Test
    public void invoiceSaveAndDeleteRecomputeRelatedTotals() {
        DynamicObject instock = saveBill("pur_instock", of("billno", "IN-1"),
                of("qty", 10, "ischeckorinvoice", false),
                of("qty", 3, "relateinvoiceqty", 3, "ischeckorinvoice", true));
        String line1 = id(line(instock, 0));
        String line2 = id(line(instock, 1));
        DynamicObject claim = PurchaseData.save("pur_claim", "billno", "C-1", "sumtaxamount", 100);
        DynamicObject check = saveBill("pur_check", of("billno", "CK-1", "invreqstatus", "1"), of("srcbilltype",
                "pur_instock", "srcentryid", line1, "qty", 10, "unmatchqty", 10, "entrystatus", "A"));
        saveBillIn("pur_invoice", "entryentity1", of("billno", "INV-A"), of("srcbilltype1", "pur_instock",
                "srcentryid1", line1, "qty1", 4, "actchecktaxamount", 40, "entrystatus1", "A"));
        // INV-B's claim row has an empty source entry id, so it links the claim header, and its
        // -30 shows up as a positive 30 on the claim.
        DynamicObject invoice = saveBillIn("pur_invoice", "entryentity1", of("billno", "INV-B"),
                of("srcbilltype1", "pur_instock", "srcbillid1", id(instock), "srcentryid1", line1, "qty1", 6,
                        "actchecktaxamount", 60, "entrystatus1", "A", "checkbillno1", "CK-1"),
                of("srcbilltype1", "pur_instock", "srcbillid1", id(instock), "srcentryid1", line2, "qty1", 3,
                        "actchecktaxamount", 30, "entrystatus1", "A"),
                of("srcbilltype1", "pur_claim", "srcbillid1", id(claim), "srcentryid1", "", "qty1", 0,
                        "actchecktaxamount", -30, "entrystatus1", "A"));

        // The user drops the row on instock line 2 and saves: the operation finds the dropped
        // links before the save and writes back after it.
        DynamicObject edited = load(invoice);
        edited.getDynamicObjectCollection("entryentity1").remove(1);
        Map<String, Set<String>> delSrc = new HashMap<>();
        Map<String, Set<String>> delDeduct = new HashMap<>();
        Map<String, Set<String>> delBill = new HashMap<>();
        // Runs on the unsaved edit, while storage still holds the dropped row; the entry name and
        // the suffix together address entryentity1.
        RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(new DynamicObject[]{edited}, delSrc, delDeduct, delBill,
                "entryentity", "1");
        assertEquals(Collections.singleton(line2), delSrc.get("pur_instock"));
        save(edited);
        RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(Arrays.asList(edited), delSrc, delDeduct, delBill, true);

        assertNum(10, line(instock, 0).getBigDecimal("relateinvoiceqty"));
        assertNum(100, line(instock, 0).getBigDecimal("relateinvoiceamt"));
        assertTrue(line(instock, 0).getBoolean("ischeckorinvoice"));
        assertNum(0, line(instock, 1).getBigDecimal("relateinvoiceqty"));
        assertFalse(line(instock, 1).getBoolean("ischeckorinvoice"));
        assertNum(30, load(claim).getBigDecimal("relateinvsumtaxamount"));
        assertEquals("2", load(claim).getString("settlementtype"));
        assertNum(10, line(check, 0).getBigDecimal("relateinvoiceqty"));
        assertEquals("3", load(check).getString("invreqstatus"));

        // Deleting INV-B leaves only INV-A's 4 on the line, and the check bill partly related.
        RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(Arrays.asList(load(invoice)), new HashMap<>(),
                new HashMap<>(), new HashMap<>(), false);
        assertNum(4, line(instock, 0).getBigDecimal("relateinvoiceqty"));
        assertNum(0, load(claim).getBigDecimal("relateinvsumtaxamount"));
        assertEquals("2", load(check).getString("invreqstatus"));
    }

    @Test
    public void claimHeaderSumsEveryLineWhenADeductionRowIsDropped() {
        DynamicObject claim = saveBill("pur_claim", of("billno", "C-1"),
                of("claimtaxamount", 50), of("claimtaxamount", 20, "relateinvoicetaxamount", 15));
        DynamicObject other = PurchaseData.save("pur_claim", "billno", "C-3");
        DynamicObject invoice = rows(saveBillIn("pur_invoice", "entryentity1", of("billno", "INV-1"),
                of("srcbilltype1", "pur_claim", "srcbillid1", id(claim), "srcentryid1", id(line(claim, 0)),
                        "actchecktaxamount", -20, "entrystatus1", "A")), "deductentry", of("srcbilltypede",
                "pur_claim", "srcbillidde", id(other), "srcentryidde", "", "deducttaxamount", -10, "entrystatusde", "A"));
        save(invoice);

        DynamicObject edited = load(invoice);
        edited.getDynamicObjectCollection("deductentry").clear();
        Map<String, Set<String>> delSrc = new HashMap<>();
        Map<String, Set<String>> delDeduct = new HashMap<>();
        Map<String, Set<String>> delBill = new HashMap<>();
        RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(new DynamicObject[]{edited}, delSrc, delDeduct, delBill,
                "entryentity", "1");
        save(edited);
        RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(Arrays.asList(edited), delSrc, delDeduct, delBill, true);

        assertNum(20, line(claim, 0).getBigDecimal("relateinvoicetaxamount"));
        assertNum(35, load(claim).getBigDecimal("relateinvsumtaxamount"));
    }

    @Test
    public void invoicedQuantityAndClaimAmountAreAddedAndRemoved() {
        // Line A already has 8 invoiced; line B has none but is the source of check bill CK-1,
        // created next.
        DynamicObject receipt = saveBill("pur_receipt", of("billno", "R-1"),
                of("qty", 10, "suminvoiceqty", 8), of("qty", 5, "suminvoiceqty", 0));
        String lineA = id(line(receipt, 0));
        String lineB = id(line(receipt, 1));
        saveBill("pur_check", of("billno", "CK-1"), of("srcbilltype", "pur_receipt", "srcentryid", lineB));
        DynamicObject claim = saveBill("pur_claim", of("billno", "C-2", "sumtaxamount", 50, "invsumtaxamount", 10),
                of("claimtaxamount", 50, "invoicetaxamount", 10));
        DynamicObject invoice = saveBillIn("pur_invoice", "entryentity1", of("billno", "INV-1"),
                of("srcbilltype1", "pur_receipt", "srcentryid1", lineA, "qty1", 2),
                of("srcbilltype1", "pur_receipt", "srcentryid1", lineB, "qty1", 1),
                of("srcbilltype1", "pur_claim", "srcbillid1", id(claim), "srcentryid1", id(line(claim, 0)),
                        "actchecktaxamount", -30));

        // ADD_OP adds this invoice's figures onto the stored values instead of recounting: line A
        // goes 8+2=10, and the claim header and line go 10+30=40.
        RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoice), RelateInvoiceWriteBackUtil.ADD_OP,
                RelateInvoiceWriteBackUtil.FROM_INVOICE_OP);
        assertNum(10, line(receipt, 0).getBigDecimal("suminvoiceqty"));
        assertNum(0, line(receipt, 1).getBigDecimal("suminvoiceqty")); // already on a check bill
        assertNum(40, load(claim).getBigDecimal("invsumtaxamount"));
        assertNum(40, line(claim, 0).getBigDecimal("invoicetaxamount"));

        // DEL_OP subtracts the same figures and brings every field back to its start, so both
        // calls must see the same invoice contents for the totals to stay balanced.
        RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoice), RelateInvoiceWriteBackUtil.DEL_OP,
                RelateInvoiceWriteBackUtil.FROM_INVOICE_OP);
        assertNum(8, line(receipt, 0).getBigDecimal("suminvoiceqty"));
        assertNum(10, load(claim).getBigDecimal("invsumtaxamount"));
        assertNum(10, line(claim, 0).getBigDecimal("invoicetaxamount"));
    }

    @Test
    public void checkSaveWritesCheckedTotalsToInstocksClaimsAndOrder() {
        // The order line and both inbound lines share poentryid P1, and that shared id is what
        // puts IN-2's figures into the order totals below.
        DynamicObject order = saveBill("pur_order", of("billno", "PO-1"), of("poentryid", "P1"));
        DynamicObject instock = saveBill("pur_instock", of("billno", "IN-1"), of("poentryid", "P1", "qty", 10));
        // CK-B never touches IN-2, yet its 2 and 20 still feed the order line totals.
        saveBill("pur_instock", of("billno", "IN-2"), of("poentryid", "P1", "sumcheckqty", 2, "sumcheckamt", 20));
        String line1 = id(line(instock, 0));
        DynamicObject claim = saveBill("pur_claim", of("billno", "C-3", "sumtaxamount", 70),
                of("claimtaxamount", 50), of("claimtaxamount", 20, "checktaxamount", 20));
        saveBill("pur_check", of("billno", "CK-A"), of("srcbilltype", "pur_instock", "srcbillid", id(instock),
                "srcentryid", line1, "qty", 3, "actchecktaxamount", 30, "entrystatus", "A"));
        DynamicObject check = saveBill("pur_check", of("billno", "CK-B"),
                of("srcbilltype", "pur_instock", "srcbillid", id(instock), "srcentryid", line1, "qty", 5,
                        "actchecktaxamount", 50, "entrystatus", "A"),
                of("srcbilltype", "pur_claim", "srcbillid", id(claim), "srcentryid", id(line(claim, 0)), "qty", 0,
                        "actchecktaxamount", -40, "entrystatus", "A"));

        RelateInvoiceWriteBackUtil.writeBackCheckRelateAmtAndQty("materialentry", Arrays.asList(load(check)),
                new HashMap<>(), new HashMap<>(), new HashMap<>(), true);

        assertNum(8, line(instock, 0).getBigDecimal("sumcheckqty"));
        assertNum(80, line(instock, 0).getBigDecimal("sumcheckamt"));
        assertTrue(line(instock, 0).getBoolean("ischeckorinvoice"));
        assertNum(40, line(claim, 0).getBigDecimal("checktaxamount"));
        assertNum(60, load(claim).getBigDecimal("checksumtaxamount"));
        assertEquals("1", load(claim).getString("settlementtype"));
        // The order line adds both inbound lines: 8+2=10 for quantity and 80+20=100 for amount.
        assertNum(10, line(order, 0).getBigDecimal("payableqty"));
        assertNum(100, line(order, 0).getBigDecimal("payableamt"));
    }

    @Test
    public void checkClaimLineIsKeptBesideAClaimDeductionRow() {
        DynamicObject claim = saveBill("pur_claim", of("billno", "C-8"), of("claimtaxamount", 30));
        DynamicObject other = PurchaseData.save("pur_claim", "billno", "C-7", "sumtaxamount", 5);
        DynamicObject check = save(rows(bill("pur_check", of("billno", "CK-1"), of("srcbilltype", "pur_claim",
                "srcbillid", id(claim), "srcentryid", id(line(claim, 0)), "actchecktaxamount", -10, "entrystatus", "A")),
                "deductentry", of("srcbilltypede", "pur_claim", "srcbillidde", id(other), "srcentryidde", "",
                        "deducttaxamount", -5, "entrystatusde", "A")));

        RelateInvoiceWriteBackUtil.writeBackCheckRelateAmtAndQty("materialentry", Arrays.asList(load(check)),
                new HashMap<>(), new HashMap<>(), new HashMap<>(), true);

        assertNum(10, line(claim, 0).getBigDecimal("checktaxamount"));
        assertNum(10, load(claim).getBigDecimal("checksumtaxamount"));
    }

    @Test
    public void invoiceDeductionRowsAreSummedOnCheckDeductionRows() {
        // Deduction row d22 starts at -7 and 1 only so the test can see it cleared to 0 once
        // INV-B's row on it is dropped.
        DynamicObject check = saveBillIn("pur_check", "deductentry", of("billno", "CK-1"),
                of("relateinvoiceamtde", 0), of("relateinvoiceamtde", -7, "relateinvoiceqtyde", 1));
        Object d21 = row(check, "deductentry", 0).getPkValue();
        Object d22 = row(check, "deductentry", 1).getPkValue();
        saveBillIn("pur_invoice", "deductentry", of("billno", "INV-A"),
                of("upstreamentryidde", d21, "qtyde", 1, "deducttaxamount", -30, "entrystatusde", "A"));
        DynamicObject invoice = saveBillIn("pur_invoice", "deductentry", of("billno", "INV-B"),
                of("upstreamentryidde", d21, "qtyde", 2, "deducttaxamount", -20, "entrystatusde", "A"),
                of("upstreamentryidde", d22, "qtyde", 1, "deducttaxamount", -7, "entrystatusde", "A"));

        DynamicObject edited = load(invoice);
        edited.getDynamicObjectCollection("deductentry").remove(1);
        Set<Long> removed = new HashSet<>();
        // This overload collects, as Longs, the upstreamentryidde values of the dropped deduction
        // rows; here that is only d22.
        RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(new DynamicObject[]{edited}, removed);
        assertEquals(Collections.singleton(d22), removed);
        save(edited);
        // d21 sums its rows from both invoices: -30 + -20 = -50 and 1 + 2 = 3.
        RelateInvoiceWriteBackUtil.writeBackCheckDeductentry(new DynamicObject[]{edited}, removed, true);

        assertNum(-50, row(check, "deductentry", 0).getBigDecimal("relateinvoiceamtde"));
        assertNum(3, row(check, "deductentry", 0).getBigDecimal("relateinvoiceqtyde"));
        assertNum(0, row(check, "deductentry", 1).getBigDecimal("relateinvoiceamtde"));
        assertNum(0, row(check, "deductentry", 1).getBigDecimal("relateinvoiceqtyde"));
    }

    @Test
    public void removedInvoiceLinesAreTakenOffTheCheckBill() {
        // Both check lines and the header start at status C, with totals that already include this
        // invoice.
        DynamicObject check = saveBill("pur_check", of("billno", "CK-1", "invstatus", "C"),
                of("srcentryid", "S1", "suminvqty", 5, "suminvamt", 50, "suminvamount1", 45, "entrystatus", "C"),
                of("srcentryid", "S2", "suminvqty", 1, "suminvamt", 10, "suminvamount1", 9, "entrystatus", "C"));
        DynamicObject invoice = saveBillIn("pur_invoice", "entryentity1", of("billno", "INV-1"),
                of("checkbillno1", "CK-1", "srcentryid1", "S1", "qty1", 2, "actchecktaxamount", 20, "actcheckamount", 18),
                of("checkbillno1", "CK-1", "srcentryid1", "S2", "qty1", 1, "actchecktaxamount", 10, "actcheckamount", 9));
        // Only row 0, the one on S1, is treated as removed, while the invoice passed in still
        // holds both rows.
        Long removedLine = (Long) row(invoice, "entryentity1", 0).getPkValue();

        // Each removed invoice row is taken off the check line named by its checkbillno1 and
        // srcentryid1: S1 goes 5-2=3, 50-20=30 and 45-18=27.
        RelateInvoiceWriteBackUtil.writeBackCheckSumInvAmtAndQty(new DynamicObject[]{load(invoice)},
                Collections.singleton(removedLine), "1", "entryentity1");

        assertNum(3, line(check, 0).getBigDecimal("suminvqty"));
        assertNum(30, line(check, 0).getBigDecimal("suminvamt"));
        assertNum(27, line(check, 0).getBigDecimal("suminvamount1"));
        // S2 keeps its quantity of 1 because its row is not in the removed set, and the test
        // expects the line and header statuses to read "A" afterwards.
        assertNum(1, line(check, 1).getBigDecimal("suminvqty"));
        assertEquals("A", line(check, 1).getString("entrystatus"));
        assertEquals("A", load(check).getString("invstatus"));
    }

    @Test
    public void removedSplitLinesOnOneCheckLineAreAllTakenOff() {
        DynamicObject check = saveBill("pur_check", of("billno", "CK-1"),
                of("srcentryid", "S1", "suminvqty", 5, "suminvamt", 50));
        // Both invoice rows point at S1, and the loop below marks both as removed.
        DynamicObject invoice = saveBillIn("pur_invoice", "entryentity1", of("billno", "INV-1"),
                of("checkbillno1", "CK-1", "srcentryid1", "S1", "qty1", 1, "actchecktaxamount", 10),
                of("checkbillno1", "CK-1", "srcentryid1", "S1", "qty1", 2, "actchecktaxamount", 20));
        Set<Long> removed = new HashSet<>();
        for (DynamicObject row : load(invoice).getDynamicObjectCollection("entryentity1")) {
            removed.add((Long) row.getPkValue());
        }

        RelateInvoiceWriteBackUtil.writeBackCheckSumInvAmtAndQty(new DynamicObject[]{load(invoice)}, removed, "1",
                "entryentity1");

        // Every split row is subtracted, not just one: 5-1-2=2 and 50-10-20=20.
        assertNum(2, line(check, 0).getBigDecimal("suminvqty"));
        assertNum(20, line(check, 0).getBigDecimal("suminvamt"));
    }

    @Test
    public void overRelatedClaimsAreReported() {
        // C-1 is related at header level with 100 available; C-2 is related per line, with 30 on
        // line seq 1.
        DynamicObject wholeClaim = PurchaseData.save("pur_claim", "billno", "C-1", "sumtaxamount", 100);
        DynamicObject lineClaim = saveBill("pur_claim", of("billno", "C-2"), of("seq", 1, "claimtaxamount", 30));
        String claimLine = id(line(lineClaim, 0));
        saveBillIn("pur_invoice", "entryentity1", of("billno", "INV-A"), of("srcbilltype1", "pur_claim",
                "srcbillid1", id(wholeClaim), "actchecktaxamount", -60, "entrystatus1", "A"));
        // INV-B is never saved, so the check has to add its -50 to INV-A's stored 60 to reach 110,
        // which is over 100.
        DynamicObject invoice = bill("pur_invoice", of("billno", "INV-B"));
        rows(invoice, "entryentity1", of("srcbilltype1", "pur_claim", "srcbillid1", id(wholeClaim),
                "actchecktaxamount", -50, "entrystatus1", "A"));
        rows(invoice, "deductentry", of("srcbilltypede", "pur_claim", "srcbillidde", id(lineClaim),
                "srcentryidde", claimLine, "deducttaxamount", -20, "entrystatusde", "A"));

        String messages = RelateInvoiceWriteBackUtil.checkRelateTaxAmount(Arrays.asList(invoice)).toString();
        assertEquals("索赔单的“关联开票价税合计”需要小于或等于“索赔价税合计”，请修改扣款价税合计 。（索赔单号：C-1）"
                + System.lineSeparator(), messages);

        DynamicObject check = bill("pur_check", of("billno", "CK-1"), of("srcbilltype", "pur_claim",
                "srcbillid", id(lineClaim), "srcentryid", claimLine, "actchecktaxamount", -40, "entrystatus", "A"));
        messages = RelateInvoiceWriteBackUtil.checkRelateTaxAmount(Arrays.asList(check), "pur_check", "materialentry", "")
                .toString();
        assertEquals("索赔单的“对账抵扣金额”需要小于或等于“索赔价税合计”，请修改扣款价税合计 。（索赔单号：C-2，第1行）"
                + System.lineSeparator(), messages);
    }
}
