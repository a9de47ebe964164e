/*
 * Pushes purchase receipts to purchase invoices through PurRecInvToInvoiceBusiTypeGByPlugin and
 * PurRecInvToInvoiceByAutoReCalPlugin, and a check bill through
 * PurCheckToScpInvoiceBusiTypeGByPlugin. The tests check line capping, recalculation, the choice
 * of business type and refusal of fully invoiced bills. Setup saves a receipt with business type
 * 110, whose split type is 111, registers rule r and clears the dispatch services, so each test
 * registers its own available-quantity stub. pushAllLines takes the source entity from whatever
 * bill the receipt field holds, so a test can swap in another bill before pushing.
 */
package kd.scm.common.form.botp;

import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurRecInvToInvoicePluginsTest extends HostTestBase {
    /**
     * Source bill for pushAllLines; tests reassign it, once to a pur_check bill.
     */
    private DynamicObject receipt;

    @Before
    public void receiptAndRule() {
        PurchaseData.declare();
        EntityMetadataCache.declare("bd_biztype", "number,splitbiztype=bd_biztype");
        EntityMetadataCache.declare("pur_receipt", "businesstype=bd_biztype,taxtype,materialentry(relateinvoiceqty,relateinvoiceamt,taxprice,taxrate,unmatchqty)");
        EntityMetadataCache.declare("pur_invoice", "businesstype=bd_biztype,taxtype,sumqty,sumtax,sumtaxamount,sumamount,"
                + "entryentity1(srcentryid1,srcbilltype1,qty1,taxprice1,taxrate1,linetype1=bd_linetype,actchecktaxamount,"
                + "actchecktax,actcheckamount)");
        // Type 111 has no split type of its own; type 110 points to it through splitbiztype.
        DynamicObject split = save("bd_biztype", "number", "111");
        DynamicObject goods = save("bd_biztype", "number", "110", "splitbiztype", split);
        // Open quantities are 10 - 4 = 6 on line one and 5 - 5 = 0 on line two.
        receipt = saveBill("pur_receipt", of("billno", "R-1", "businesstype", goods, "taxtype", "1"),
                of("qty", 10, "relateinvoiceqty", 4, "taxprice", 11.3, "taxrate", 13),
                of("qty", 5, "relateinvoiceqty", 5, "taxprice", 11.3, "taxrate", 13));
        ConvertMetaServiceHelper.clear();
        // Both plugins run on the same rule, and qty1 starts as the open quantity.
        ConvertRuleElement rule = new ConvertRuleElement("r", "pur_receipt", "pur_invoice")
                .addPlugin(PurRecInvToInvoiceBusiTypeGByPlugin.class.getName())
                .addPlugin(PurRecInvToInvoiceByAutoReCalPlugin.class.getName())
                .addFieldMap("businesstype", "businesstype").addFieldMap("taxtype", "taxtype")
                .addFieldMap("entryentity1.srcentryid1", "materialentry.id")
                .addFieldMap("entryentity1.srcbilltype1", "'pur_receipt'")
                .addFieldMap("entryentity1.qty1", "materialentry.qty - materialentry.relateinvoiceqty")
                .addFieldMap("entryentity1.taxprice1", "materialentry.taxprice")
                .addFieldMap("entryentity1.taxrate1", "materialentry.taxrate");
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "entryentity1"));
        ConvertMetaServiceHelper.register(rule);
        // Clearing leaves no availability stub, so each test registers the answer it needs.
        DispatchServiceHelper.clear();
    }

    private ConvertOperationResult pushAllLines() {
        PushArgs args = new PushArgs();
        // No rule id is set; the source entity name is read from the bill itself.
        args.setSourceEntityNumber(receipt.getDataEntityType().getName());
        args.setTargetEntityNumber("pur_invoice");
        List<ListSelectedRow> rows = new ArrayList<>();
        rows.add(new ListSelectedRow(receipt.getPkValue()));
        args.setSelectedRows(rows);
        return ConvertServiceHelper.push(args);
    }

    @Test
    public void openLinesAreCappedAndRecalculated() {
        Object openLine = PurchaseData.line(receipt, 0).getPkValue();
        // The open line gets 5 available, under its 6 open.
        DispatchServiceHelper.register("scm", "pur", "IPurAvailableStockBasicQtyService", "getAvailableMatchQty",
                args -> Collections.singletonMap(String.valueOf(openLine), num(5)));

        ConvertOperationResult result = pushAllLines();

        DynamicObject invoice = result.loadTargetDataObjects(null, EntityMetadataCache.getDataEntityType("pur_invoice")).get(0);
        assertEquals(1, invoice.getDynamicObjectCollection("entryentity1").size());
        DynamicObject line = invoice.getDynamicObjectCollection("entryentity1").get(0);
        // Capped to 5, so 5 × 11.3 = 56.50 tax-inclusive.
        assertEquals(0, num(5).compareTo(line.getBigDecimal("qty1")));
        assertEquals(0, num("56.50").compareTo(line.getBigDecimal("actchecktaxamount")));
        assertEquals(0, num("56.50").compareTo(invoice.getBigDecimal("sumtaxamount")));
        assertEquals(0, num(5).compareTo(invoice.getBigDecimal("sumqty")));
        // Net is asserted as the tax-inclusive total minus the tax; here 56.50 / 1.13 = 50.00 net
        // and 6.50 tax.
        assertEquals(0, invoice.getBigDecimal("sumtaxamount").subtract(invoice.getBigDecimal("sumtax"))
                .compareTo(invoice.getBigDecimal("sumamount")));
    }

    @Test
    public void invoiceTakesTheSplitBusinessTypeAndFullyInvoicedLinesAreRefused() {
        // An empty map gives no line an available-quantity entry, yet the push still yields an
        // invoice.
        DispatchServiceHelper.register("scm", "pur", "IPurAvailableStockBasicQtyService", "getAvailableMatchQty",
                args -> Collections.<String, Object>emptyMap());
        DynamicObject invoice = pushAllLines().loadTargetDataObjects(null, EntityMetadataCache.getDataEntityType("pur_invoice")).get(0);
        // The invoice carries 111, the split type of the receipt's 110, not 110 itself.
        assertEquals("111", invoice.getDynamicObject("businesstype").getString("number"));

        // R-2 has only a fully invoiced line and no business type, so pushing it must fail.
        receipt = saveBill("pur_receipt", of("billno", "R-2"), of("qty", 5, "relateinvoiceqty", 5));
        ConvertOperationResult refused = pushAllLines();
        assertFalse(refused.isSuccess());
        // The refusal message is matched as a substring.
        assertTrue(refused.getMessage().contains("所选的分录已全部开票。"));
    }

    @Test
    public void checkClaimRowsWithoutOtherRowsKeepTheirBusinessType() {
        // The check rows carry their own source type and business type; rows whose source is
        // pur_claim are the case under test.
        EntityMetadataCache.declare("pur_check", "materialentry(srcbilltype,businesstype_in=bd_biztype)");
        // Business type 120 has no split type.
        receipt = saveBill("pur_check", of("billno", "CK-1"),
                of("srcbilltype", "pur_claim", "businesstype_in", save("bd_biztype", "number", "120")));
        // Rule c is registered alongside rule r and maps the invoice header's business type from
        // an entry field.
        ConvertRuleElement rule = new ConvertRuleElement("c", "pur_check", "pur_invoice")
                .addPlugin(PurCheckToScpInvoiceBusiTypeGByPlugin.class.getName())
                .addFieldMap("businesstype", "materialentry.businesstype_in");
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "entryentity1"));
        ConvertMetaServiceHelper.register(rule);

        // With only the claim row present, the invoice keeps 120 from the mapped field.
        DynamicObject invoice = pushAllLines().loadTargetDataObjects(null, EntityMetadataCache.getDataEntityType("pur_invoice")).get(0);
        assertEquals("120", invoice.getDynamicObject("businesstype").getString("number"));
    }
}
