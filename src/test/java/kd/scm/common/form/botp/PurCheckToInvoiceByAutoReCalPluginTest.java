/*
 * Pushes a purchase check bill to a purchase invoice through a registered conversion rule that
 * carries PurCheckToInvoiceByAutoReCalPlugin, and checks how the plugin drops, caps and
 * recalculates lines. Before each test, the setup declares both entity shapes, saves an inbound
 * bill and a check whose two lines point at the same inbound line, registers the rule and stubs
 * the available-quantity dispatch service. push() reuses that saved check for every push. The
 * first test reads the resulting invoice; the second switches on the write-off parameter and
 * expects the push to be refused.
 */
package kd.scm.common.form.botp;

import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurCheckToInvoiceByAutoReCalPluginTest extends HostTestBase {
    /**
     * Saved check bill used by push(); JUnit rebuilds it before each test, so one test's changes
     * never reach the next.
     */
    private DynamicObject check;

    @Before
    public void checkAndRule() {
        PurchaseData.declare();
        // The check declares two collections: materialentry feeds the invoice lines, and
        // invoiceentry supplies the header values the first test expects on the invoice.
        EntityMetadataCache.declare("pur_check", "billno,taxtype,materialentry(inqty,relateinvoiceqty,intaxamount,"
                + "relateinvoiceamt,unmatchqty,unmatchamt,srcbilltype,srcentryid,taxprice,taxrate,linetype=bd_linetype),"
                + "invoiceentry(invoiceid2,invoicecode2,invoiceno2,invoicedate2,note2)");
        EntityMetadataCache.declare("pur_invoice", "checkbillno,invoiceid,invoicecode,invoiceno,invoicedate,remark,taxtype,"
                + "sumqty,sumtax,sumtaxamount,sumamount,entryentity1(srcentryid1,srcbilltype1,qty1,taxprice1,taxrate1,"
                + "linetype1=bd_linetype,actchecktaxamount,actchecktax,actcheckamount)");
        DynamicObject instock = saveBill("pur_instock", of("billno", "IN-1"), of("qty", 10));
        Object instockLine = PurchaseData.line(instock, 0).getPkValue();
        // Line one is open for 10 - 2 = 8 units at a tax-inclusive price of 11.3 with a tax rate
        // of 13. Line two has 5 - 5 = 0 open, which is why only one invoice line is expected.
        check = PurchaseData.bill("pur_check", of("billno", "CK01", "taxtype", "1"),
                of("inqty", 10, "relateinvoiceqty", 2, "srcbilltype", "pur_instock", "srcentryid", instockLine,
                        "taxprice", 11.3, "taxrate", 13),
                of("inqty", 5, "relateinvoiceqty", 5, "srcbilltype", "pur_instock", "srcentryid", instockLine));
        // Only the code, number and note are filled; they show up as invoicecode, invoiceno and
        // remark on the invoice.
        DynamicObject invoiceRow = check.getDynamicObjectCollection("invoiceentry").addNew();
        invoiceRow.set("invoiceid2", "X1");
        invoiceRow.set("invoicecode2", "044");
        invoiceRow.set("invoiceno2", "123");
        invoiceRow.set("note2", "from check");
        // The check is saved after the invoice row is added, so the pushed check carries that row.
        SaveServiceHelper.save(new DynamicObject[]{check});

        // The quoted 'X1' maps a constant rather than a field, and qty1 is an expression, so each
        // invoice line starts at its check line's open quantity before the plugin adjusts it.
        ConvertRuleElement rule = new ConvertRuleElement("ck2inv", "pur_check", "pur_invoice")
                .addPlugin(PurCheckToInvoiceByAutoReCalPlugin.class.getName())
                .addFieldMap("checkbillno", "billno").addFieldMap("invoiceid", "'X1'").addFieldMap("taxtype", "taxtype")
                .addFieldMap("entryentity1.srcentryid1", "materialentry.srcentryid")
                .addFieldMap("entryentity1.srcbilltype1", "materialentry.srcbilltype")
                .addFieldMap("entryentity1.qty1", "materialentry.inqty - materialentry.relateinvoiceqty")
                .addFieldMap("entryentity1.taxprice1", "materialentry.taxprice")
                .addFieldMap("entryentity1.taxrate1", "materialentry.taxrate");
        // Pairs each check material row with one invoice row; a row the plugin drops leaves no
        // target row.
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "entryentity1"));
        // Clearing first leaves ck2inv as the only registered rule, whatever an earlier test
        // registered.
        ConvertMetaServiceHelper.clear();
        ConvertMetaServiceHelper.register(rule);
        // The stub answers 6 available for the inbound line, keyed by that line's primary key as a
        // string; the first test relies on this cap.
        DispatchServiceHelper.register("scm", "pur", "IPurAvailableStockBasicQtyService", "getAvailableMatchQty",
                args -> Collections.singletonMap(String.valueOf(instockLine), num(6)));
    }

    /**
     * Selects the whole check by primary key and returns the result unchecked, so tests can assert
     * on either success or failure.
     */
    private ConvertOperationResult push() {
        PushArgs args = new PushArgs();
        args.setRuleId("ck2inv");
        args.setSourceEntityNumber("pur_check");
        args.setTargetEntityNumber("pur_invoice");
        args.getSelectedRows().add(new ListSelectedRow(check.getPkValue()));
        return ConvertServiceHelper.push(args);
    }

    @Test
    public void openLinesAreCappedRecalculatedAndGetTheCheckInvoiceHeader() {
        ConvertOperationResult result = push();

        DynamicObject invoice = result.loadTargetDataObjects(null, EntityMetadataCache.getDataEntityType("pur_invoice")).get(0);
        assertEquals(1, invoice.getDynamicObjectCollection("entryentity1").size());
        DynamicObject line = invoice.getDynamicObjectCollection("entryentity1").get(0);
        assertEquals(0, num(6).compareTo(line.getBigDecimal("qty1"))); // 8 open, capped to 6 available
        // Worked numbers: 6 × 11.3 = 67.80 tax-inclusive; 67.80 / 1.13 = 60.00 net, which leaves
        // 7.80 tax.
        assertEquals(0, num("67.80").compareTo(line.getBigDecimal("actchecktaxamount")));
        assertEquals(0, num("7.80").compareTo(line.getBigDecimal("actchecktax")));
        // The header totals equal the single line, because the sums run over exactly one row.
        assertEquals(0, num(6).compareTo(invoice.getBigDecimal("sumqty")));
        assertEquals(0, num("67.80").compareTo(invoice.getBigDecimal("sumtaxamount")));
        assertEquals(0, num("7.80").compareTo(invoice.getBigDecimal("sumtax")));
        assertEquals(0, num("60.00").compareTo(invoice.getBigDecimal("sumamount")));
        // These header fields come from the check's invoiceentry row, not from the field map.
        assertEquals("044", invoice.getString("invoicecode"));
        assertEquals("123", invoice.getString("invoiceno"));
        assertEquals("from check", invoice.getString("remark"));
    }

    @Test
    public void writeOffModeRefusesLinesWithoutUnmatchedQuantity() {
        // Storing writeoffkey as true in pur_updateparamconfig before pushing is what turns on
        // write-off mode.
        save("pur_updateparamconfig", "paramkey", "writeoffkey", "paramvalue", "true");
        // the open line has no unmatched (write-off) quantity, so nothing may be invoiced
        ConvertOperationResult refused = push();
        assertFalse(refused.isSuccess());
        // The message is matched as a substring, so text around it may vary.
        assertTrue(refused.getMessage().contains("您所选的分录已全部开票或“未核销数量”不等于0。"));
    }
}
