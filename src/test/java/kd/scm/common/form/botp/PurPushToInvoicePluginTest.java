/*
 * Pushes purchase inbound bills, and a claim with no lines, to a purchase invoice with
 * PurPushToInvoicePlugin. It checks how workbench custom parameters drive the chosen quantity or
 * amount, unit conversion and tax recalculation. Setup declares the entities, saves box and pcs
 * units with a 12:1 conversion, saves a two-line inbound bill and registers rule in2inv. push()
 * turns its arguments into custom parameters and returns the first target invoice. The last test
 * shows that with no parameters the plugin leaves the mapped bill untouched.
 */
package kd.scm.common.form.botp;

import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurPushToInvoicePluginTest extends HostTestBase {
    /**
     * Saved inbound bill used by push(); it is rebuilt before each test.
     */
    private DynamicObject instock;

    @Before
    public void instockAndRule() {
        PurchaseData.declare();
        EntityMetadataCache.declare("pur_instock", "taxtype,materialentry(taxprice,taxrate)");
        EntityMetadataCache.declare("pur_invoice", "taxtype,sumqty,sumtax,sumtaxamount,sumamount,insumtaxamount,"
                + "entryentity1(srcentryid1,srcbilltype1,material1=bd_material,unit1=bd_measureunits,"
                + "basicunit1=bd_measureunits,asstunit1=bd_measureunits,linetype1=bd_linetype,qty1,basicqty1,asstqty1,"
                + "taxprice1,taxrate1,amount1,tax1,taxamount1,actchecktaxamount,actchecktax,actcheckamount)");
        // Both units have precision 0; the conversion is keyed by unit primary keys only, with no
        // material.
        DynamicObject box = save("bd_measureunits", "number", "box", "precision", 0);
        DynamicObject pcs = save("bd_measureunits", "number", "pcs", "precision", 0);
        save("bd_measureunitconv", "srcunit", box.getPkValue(), "desunit", pcs.getPkValue(), "numerator", 12, "denominator", 1);
        // Line one is 10 box and line two is 5 pcs, both at 11.3 tax-inclusive with a tax rate of
        // 13.
        instock = saveBill("pur_instock", of("billno", "IN-1", "taxtype", "1"),
                of("qty", 10, "unit", box, "basicunit", pcs, "taxprice", 11.3, "taxrate", 13),
                of("qty", 5, "unit", pcs, "basicunit", pcs, "taxprice", 11.3, "taxrate", 13));
        // srcbilltype1 is mapped from the literal 'pur_instock', and srcentryid1 from the inbound
        // line id that the curinvoiceqty_ key refers to.
        ConvertRuleElement rule = new ConvertRuleElement("in2inv", "pur_instock", "pur_invoice")
                .addPlugin(PurPushToInvoicePlugin.class.getName()).addFieldMap("taxtype", "taxtype")
                .addFieldMap("entryentity1.srcentryid1", "materialentry.id")
                .addFieldMap("entryentity1.srcbilltype1", "'pur_instock'")
                .addFieldMap("entryentity1.qty1", "materialentry.qty")
                .addFieldMap("entryentity1.unit1", "materialentry.unit")
                .addFieldMap("entryentity1.basicunit1", "materialentry.basicunit")
                .addFieldMap("entryentity1.taxprice1", "materialentry.taxprice")
                .addFieldMap("entryentity1.taxrate1", "materialentry.taxrate");
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "entryentity1"));
        ConvertMetaServiceHelper.clear();
        ConvertMetaServiceHelper.register(rule);
    }

    /**
     * Arguments come as key, value, key, value, and each pair becomes one custom parameter;
     * calling with no arguments pushes with no parameters.
     */
    private DynamicObject push(String... params) {
        PushArgs args = new PushArgs();
        args.setRuleId("in2inv");
        args.setSourceEntityNumber("pur_instock");
        args.setTargetEntityNumber("pur_invoice");
        args.getSelectedRows().add(new ListSelectedRow(instock.getPkValue()));
        for (int i = 0; i < params.length; i += 2) {
            args.addCustomParam(params[i], params[i + 1]);
        }
        return ConvertServiceHelper.push(args).loadTargetDataObjects(null, EntityMetadataCache.getDataEntityType("pur_invoice")).get(0);
    }

    @Test
    public void chosenQuantityIsAppliedConvertedAndRecalculated() {
        Object chosenLine = PurchaseData.line(instock, 0).getPkValue();
        // The key is curinvoiceqty_ followed by the inbound line id; the value 4 replaces the
        // mapped 10 box.
        DynamicObject invoice = push("curinvoiceqty_" + chosenLine, "4");

        DynamicObject chosen = invoice.getDynamicObjectCollection("entryentity1").get(0);
        assertEquals(0, num(4).compareTo(chosen.getBigDecimal("qty1")));
        assertEquals(0, num(48).compareTo(chosen.getBigDecimal("basicqty1"))); // 4 box = 48 pcs
        // 4 × 11.3 = 45.20 tax-inclusive; 45.20 / 1.13 = 40.00 net, so the tax is 5.20.
        assertEquals(0, num("45.20").compareTo(chosen.getBigDecimal("actchecktaxamount")));
        assertEquals(0, num("5.20").compareTo(chosen.getBigDecimal("tax1")));
        DynamicObject other = invoice.getDynamicObjectCollection("entryentity1").get(1);
        // The line without a chosen quantity keeps its mapped 5 pcs, worth 5 × 11.3 = 56.50
        // including 6.50 tax.
        assertEquals(0, num(5).compareTo(other.getBigDecimal("qty1")));
        // Totals: 4 + 5 = 9 qty; 45.20 + 56.50 = 101.70 tax-inclusive; tax is 5.20 + 6.50 = 11.70;
        // net is 101.70 - 11.70 = 90.00. insumtaxamount repeats the tax-inclusive total.
        assertEquals(0, num(9).compareTo(invoice.getBigDecimal("sumqty")));
        assertEquals(0, num("101.70").compareTo(invoice.getBigDecimal("sumtaxamount")));
        assertEquals(0, num("11.70").compareTo(invoice.getBigDecimal("sumtax")));
        assertEquals(0, num("90.00").compareTo(invoice.getBigDecimal("sumamount")));
        assertEquals(0, num("101.70").compareTo(invoice.getBigDecimal("insumtaxamount")));
    }

    @Test
    public void aClaimWithoutLinesGetsOneLineWithTheChosenAmount() {
        // This rule maps only taxtype and has no entry link policy, so any invoice line must come
        // from the plugin.
        ConvertMetaServiceHelper.register(new ConvertRuleElement("claim2inv", "pur_claim", "pur_invoice")
                .addPlugin(PurPushToInvoicePlugin.class.getName()).addFieldMap("taxtype", "taxtype"));
        DynamicObject claim = save("pur_claim", "billno", "CL-1", "taxtype", "1");
        PushArgs args = new PushArgs();
        args.setRuleId("claim2inv");
        args.getSelectedRows().add(new ListSelectedRow(claim.getPkValue()));
        // The parameters here are keyed by the suffix 0 instead of a line id, because the claim
        // has no lines; the chosen amount is negative.
        args.addCustomParam("sourcebillkey_0", "pur_claim");
        args.addCustomParam("curinvoicetaxamount_0", "-50");
        args.addCustomParam("sourcebillno_0", "CL-1");
        DynamicObject invoice = ConvertServiceHelper.push(args)
                .loadTargetDataObjects(null, EntityMetadataCache.getDataEntityType("pur_invoice")).get(0);

        DynamicObject line = invoice.getDynamicObjectCollection("entryentity1").get(0);
        // The created line takes its source type from sourcebillkey_0, and the -50 amount lands
        // both on the line and in the header total.
        assertEquals("pur_claim", line.getString("srcbilltype1"));
        assertEquals(0, num(-50).compareTo(line.getBigDecimal("actchecktaxamount")));
        assertEquals(0, num(-50).compareTo(invoice.getBigDecimal("sumtaxamount")));
    }

    @Test
    public void withoutWorkbenchVariablesTheBillIsLeftAsMapped() {
        DynamicObject invoice = push();
        assertEquals(0, num(10).compareTo(invoice.getDynamicObjectCollection("entryentity1").get(0).getBigDecimal("qty1")));
        // With no parameters, sumqty is never written, so the header total stays null rather than
        // zero.
        assertNull(invoice.get("sumqty"));
    }
}
