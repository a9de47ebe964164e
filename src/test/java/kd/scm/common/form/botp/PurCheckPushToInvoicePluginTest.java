/*
 * Tests the check-to-invoice push plug-in for e-commerce orders. Setup saves one check with lines
 * for orders A1, A1 and C3 and registers rule ck2ecinv, which links check lines to invoice
 * entryentity1 and copies creator, platform and invoice type. The push helper runs the rule on the
 * chosen checks and returns the invoice made from this check. The plug-in then filters lines by
 * the corderids param, counts distinct orders into ecorderqty, sets ecorder from the matching
 * mal_jdorder, fills receiver fields from an earlier invoice or the default address, and empties
 * entryentity.
 */
package kd.scm.common.form.botp;

import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.HostTestBase;

public class PurCheckPushToInvoicePluginTest extends HostTestBase {
    private DynamicObject user;
    private DynamicObject check;

    @Before
    public void checkAndRule() {
        // creator references bos_user, and each materialentry line holds an order id and number.
        EntityMetadataCache.declare("pur_check", "billno,invtype,platform,creator=bos_user,materialentry(ecorderid,ecorderno)");
        EntityMetadataCache.declare("pur_invoice", "billdate,creator=bos_user,platform,srcinvtype,revname,revphone,"
                + "revaddress,email,admindivision,ecorderqty,entryentity1(ecorderno1,ecorder),entryentity(invoiceno)");
        user = save("bos_user", "name", "buyer");
        // Two lines share order A1, so the check has three lines but two distinct orders.
        check = saveBill("pur_check", of("billno", "CK-EC", "invtype", "1", "platform", "jd", "creator", user),
                of("ecorderid", "A1", "ecorderno", "A1"), of("ecorderid", "A1", "ecorderno", "A1"),
                of("ecorderid", "C3", "ecorderno", "C3"));
        ConvertRuleElement rule = new ConvertRuleElement("ck2ecinv", "pur_check", "pur_invoice")
                .addPlugin(PurCheckPushToInvoicePlugin.class.getName())
                .addFieldMap("creator", "creator").addFieldMap("platform", "platform").addFieldMap("srcinvtype", "invtype")
                .addFieldMap("entryentity1.ecorderno1", "materialentry.ecorderno")
                .addFieldMap("entryentity.invoiceno", "'temp'");
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "entryentity1"));
        // Clears earlier rules so ck2ecinv is the only rule registered.
        ConvertMetaServiceHelper.clear();
        ConvertMetaServiceHelper.register(rule);
    }

    /** Pushes the bills given, then the check; gives the check's invoice. */
    private DynamicObject push(String corderids, DynamicObject... before) {
        PushArgs args = new PushArgs();
        args.setRuleId("ck2ecinv");
        args.setSourceEntityNumber("pur_check");
        args.setTargetEntityNumber("pur_invoice");
        for (DynamicObject bill : before) {
            args.getSelectedRows().add(new ListSelectedRow(bill.getPkValue()));
        }
        // The test's check is selected last, so its invoice sits at index before.length when one
        // invoice is made per check in selection order.
        args.getSelectedRows().add(new ListSelectedRow(check.getPkValue()));
        // Without corderids, no line is filtered out by order.
        if (corderids != null) {
            args.addCustomParam("corderids", corderids);
        }
        return ConvertServiceHelper.push(args).loadTargetDataObjects(null, EntityMetadataCache.getDataEntityType("pur_invoice")).get(before.length);
    }

    @Test
    public void chosenOrdersGetTheLastReceiverAndTheLocalJdOrder() {
        // An earlier invoice by the same creator, with srcinvtype 1 like the check's invtype,
        // supplies the receiver fields.
        save("pur_invoice", "creator", user, "billdate", new Date(), "srcinvtype", "1", "revname", "Li Lei",
                "revphone", "13800000000", "revaddress", "1 Harbour Road", "email", "li@example.com", "admindivision", 44L);
        // A1 has a mal_jdorder with that number; B2 and C3 have none.
        DynamicObject jdOrder = save("mal_jdorder", "number", "A1", "createtime", new Date());

        // Choosing A1 and B2 keeps both A1 lines and drops C3; B2 matches no line.
        DynamicObject invoice = push("A1,B2");

        DynamicObjectCollection lines = invoice.getDynamicObjectCollection("entryentity1");
        assertEquals(2, lines.size()); // C3 is not among the chosen orders
        // Only A1 remains, so ecorderqty is one distinct order.
        assertEquals(1, invoice.getInt("ecorderqty"));
        assertEquals(String.valueOf(jdOrder.getPkValue()), lines.get(0).getString("ecorder"));
        assertEquals(String.valueOf(jdOrder.getPkValue()), lines.get(1).getString("ecorder"));
        assertEquals("Li Lei", invoice.getString("revname"));
        assertEquals("1 Harbour Road", invoice.getString("revaddress"));
        assertEquals(44L, invoice.getLong("admindivision"));
        assertEquals(0, invoice.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void withoutAnEarlierInvoiceTheDefaultAddressIsUsedAndNoOrderIsFiltered() {
        // No earlier invoice exists, so the creator's default mal_address is used; its creator
        // holds the user's id rather than the object.
        save("mal_address", "creator", user.getPkValue(), "default", "1", "name", "Han Mei", "phone", "13900000000",
                "mapaddress", "2 Lake Street", "email", "han@example.com", "address", 45L);

        DynamicObject invoice = push(null);

        assertEquals(3, invoice.getDynamicObjectCollection("entryentity1").size());
        assertEquals(2, invoice.getInt("ecorderqty"));
        assertEquals("Han Mei", invoice.getString("revname"));
        assertEquals("2 Lake Street", invoice.getString("revaddress"));
        assertEquals(45L, invoice.getLong("admindivision"));
    }

    @Test
    public void eachInvoiceIsTestedForItsOwnType() {
        DynamicObject jdOrder = save("mal_jdorder", "number", "A1", "createtime", new Date());
        // K1 has invtype 2 and is pushed first; its invoice must not affect how the type-1 check
        // is filled.
        DynamicObject other = saveBill("pur_check", of("billno", "K1", "invtype", "2", "platform", "jd", "creator", user),
                of("ecorderid", "A1", "ecorderno", "A1"));

        DynamicObject invoice = push(null, other);

        // Both distinct orders on the check count, and its A1 line still gets the mal_jdorder id.
        assertEquals(2, invoice.getInt("ecorderqty"));
        assertEquals(String.valueOf(jdOrder.getPkValue()), invoice.getDynamicObjectCollection("entryentity1").get(0).getString("ecorder"));
    }
}
