/*
 * Runs PurInvoiceCfgServiceImpl.getData for two invoicing schemes and checks the rows each source
 * plug-in contributes. INV01 binds six sources (purchase and scp instock, receipt and check bills)
 * to their plug-ins. INV02 binds pur_check to the deduct-entry plug-in. One row per bill is
 * expected, with rows returned newest bill date first. Each row carries the open quantity and tax
 * amount derived for its source.
 */
package kd.scm.common.checkmapping;

import static kd.scm.PurchaseData.entryForm;
import static kd.scm.PurchaseData.invoiceScheme;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static kd.scm.PurchaseData.saveBillIn;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

/** The seven invoicing source plug-ins run by the scheme engine. */
public class PurInvoiceCfgServicesTest extends HostTestBase {
    private static final String P = "kd.scm.common.checkmapping.";
    private DynamicObject supplier;
    private DynamicObject org;

    /**
     * day is the day of January 2024. Every bill is status C and cfmstatus B, for the shared
     * supplier and org.
     */
    private Object[] header(String billno, int day, Object... more) {
        List<Object> fields = new ArrayList<>(Arrays.asList("billno", billno, "billdate",
                new GregorianCalendar(2024, 0, day).getTime(), "billstatus", "C", "cfmstatus", "B", "supplier", supplier, "org", org));
        fields.addAll(Arrays.asList(more));
        return fields.toArray();
    }

    /** A bill with an open line (qty, related) and a fully invoiced one. */
    private void inbound(String entity, String billno, int day, Object[] more, DynamicObject purType, int qty, int related) {
        Object[][] lines = new Object[2][];
        for (int i = 0; i < 2; i++) {
            int rel = i == 0 ? related : qty;
            lines[i] = of("qty", qty, "unmatchqty", qty, "relateinvoiceqty", rel, "taxamount", qty * 10, "relateinvoiceamt", rel * 10,
                    "purtype", purType, "entrysettleorg", org);
        }
        saveBill(entity, header(billno, day, more), lines);
    }

    @After
    public void clearRegistries() {
        FormMetadataCache.clear();
        PermissionServiceHelper.clear();
    }

    @Test
    public void eachSourceGivesItsOpenLinesWithDerivedColumns() {
        PurchaseData.declare();
        FormMetadataCache.clear();
        PermissionServiceHelper.clear();
        supplier = save("bd_supplier", "number", "S1");
        org = save("bos_org", "number", "O1");
        // In these schemes instock lines use checktype "4" and receipt lines "3".
        DynamicObject byInstock = save("bd_purtype", "checktype", "4");
        DynamicObject byReceipt = save("bd_purtype", "checktype", "3");
        DynamicObject qtyLine = save("bd_linetype", "number", "L0", "controlcriterion", "0");
        // A return instock bill: the open quantity is -10 - (-4) = -6.
        inbound("pur_instock", "IN1", 1, of("businessdirect", "return"), byInstock, -10, -4);
        inbound("scp_instock", "IN2", 2, of(), byInstock, 8, 3);
        inbound("pur_receipt", "RC1", 3, of("isreturn", "0"), byReceipt, 7, 2);
        // isreturn "1" turns the open 4 - 1 = 3 into -3.
        inbound("scp_receipt", "RC2", 4, of("isreturn", "1"), byReceipt, 4, 1);
        // First line: unmatchqty 9 less relateinvoiceqty 2 gives 7. The second line's suminvqty 3
        // equals its quantity, so it drops out.
        saveBill("pur_check", header("CK1", 5), of("linetype", qtyLine, "entrystatus", "A", "inqty", 9, "unmatchqty", 9,
                "suminvqty", 0, "relateinvoiceqty", 2, "unmatchamt", 90, "suminvamt", 0, "relateinvoiceamt", 20),
                of("linetype", qtyLine, "entrystatus", "A", "inqty", 3, "unmatchqty", 3, "suminvqty", 3, "relateinvoiceqty", 3));
        // scp_check keeps its lines in entryentity1 with fields suffixed 1. Open quantity is 6 - 1
        // = 5 and tax amount 60 - 0 = 60.
        saveBillIn("scp_check", "entryentity1", header("CK2", 6, "invstatus", "A"), of("linetype1", qtyLine, "entrystatus1", "A",
                "inqty1", 6, "unmatchqty1", 6, "suminvqty1", 0, "relateinvoiceqty1", 1, "unmatchamt", 60, "relateinvoiceamt1", 0));
        // Deduct lines: 50 - 20 = 30 is open, while 10 - 10 = 0 is not, so INV02 returns one row.
        saveBillIn("pur_check", "deductentry", header("CK3", 7, "invstatus", "A"),
                of("qtyde", 1, "deducttaxamount", 50, "relateinvoiceamtde", 20), of("qtyde", 1, "deducttaxamount", 10, "relateinvoiceamtde", 10));
        entryForm("pur_invoice_listdy", "detail_entryentity", "de_srcbillno,de_billdate,de_materialmodel", "");
        String[] cols = {"de_srcbillno=billno", "de_billdate=billdate"};
        invoiceScheme("INV01", "pur_invoice", "pur_invoice_listdy", new String[]{"pur_instock=" + P + "PurInvoiceCfgByInStockService",
            "scp_instock=" + P + "ScpInvoiceCfgByInStockService", "pur_receipt=" + P + "PurInvoiceCfgByReceiptService",
            "scp_receipt=" + P + "ScpInvoiceCfgByReceiptService", "pur_check=" + P + "PurInvoiceCfgByCheckService",
            "scp_check=" + P + "ScpInvoiceCfgByCheckService"}, cols);
        invoiceScheme("INV02", "pur_invoice", "pur_invoice_listdy", new String[]{"pur_check=" + P + "PurInvoiceCfgByDeductCheckService"}, cols);

        // INV01 is filtered by the shared supplier's id, given as a string.
        DynamicObjectCollection rows = new PurInvoiceCfgServiceImpl(true).getData(new HashMap<>(),
                Collections.singletonMap("supplier", String.valueOf(supplier.getPkValue())), null, "INV01");
        List<String> billnos = new ArrayList<>();
        List<Object> qtys = new ArrayList<>();
        for (DynamicObject row : rows) {
            billnos.add(row.getString("de_srcbillno"));
            qtys.add(row.getBigDecimal("de_curinvoiceqty").intValue());
        }
        // Bill dates run from 6 January down to 1 January. CK3, saved only with deduct lines, does
        // not appear.
        assertEquals(Arrays.asList("CK2", "CK1", "RC2", "RC1", "IN2", "IN1"), billnos);
        assertEquals(Arrays.asList(5, 7, -3, 5, 5, -6), qtys);
        assertEquals("0", rows.get(0).getString("de_controlcriterion"));
        assertEquals(0, num(60).compareTo(rows.get(0).getBigDecimal("de_curinvoicetaxamount")));

        rows = new PurInvoiceCfgServiceImpl(true).getData(new HashMap<>(), new HashMap<>(), null, "INV02");
        assertEquals(1, rows.size());
        assertEquals("CK3", rows.get(0).getString("de_srcbillno"));
        assertEquals(0, num(30).compareTo(rows.get(0).getBigDecimal("de_curinvoicetaxamount")));
    }
}
