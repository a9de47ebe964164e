/*
 * Checks how ECCheckHelper writes an invoice number onto mal_statement_data rows linked through
 * invoice lines, and how it clears that number again. The invoice helper builds unsaved
 * pur_invoice objects whose entryentity1 rows hold statement primary keys in malstatdataid1. Each
 * ECCheckHelper call writes back to the statements, which are then reloaded to check purinvoiceno.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.load;
import static kd.scm.PurchaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.HostTestBase;

public class ECCheckHelperTest extends HostTestBase {
    /**
     * Builds the invoice in memory only; the ECCheckHelper calls read its billno and its linked
     * statement ids.
     */
    private static DynamicObject invoice(String billno, DynamicObject... statements) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        invoice.set("billno", billno);
        for (DynamicObject statement : statements) {
            invoice.getDynamicObjectCollection("entryentity1").addNew().set("malstatdataid1", statement.getPkValue());
        }
        return invoice;
    }

    @Test
    public void statementsFollowTheInvoicesThatLinkThem() {
        EntityMetadataCache.declare("pur_invoice", "billno,entryentity1(malstatdataid1)");
        DynamicObject first = save("mal_statement_data", "purinvoiceno", "");
        DynamicObject second = save("mal_statement_data", "purinvoiceno", "");

        // Adding writes the invoice's billno onto every linked statement.
        ECCheckHelper.writeBackTobeDeleteMalstatdataidByAdd(new DynamicObject[]{invoice("INV9", first, second)});
        assertEquals("INV9", load(first).getString("purinvoiceno"));
        assertEquals("INV9", load(second).getString("purinvoiceno"));

        // The first array links both statements and the second links only the second one. A
        // statement linked in the first but not in the second is cleared; the others keep INV9.
        ECCheckHelper.writeBackTobeDeleteMalstatdataidBySave(new DynamicObject[]{invoice("INV9", first, second)},
                new DynamicObject[]{invoice("INV9", second)});
        assertNull(load(first).getString("purinvoiceno"));
        assertEquals("INV9", load(second).getString("purinvoiceno"));

        // Deleting clears the number on every statement the invoice links.
        ECCheckHelper.writeBackTobeDeleteMalstatdataidByDelete(new DynamicObject[]{invoice("INV9", second)});
        assertNull(load(second).getString("purinvoiceno"));
    }

    @Test
    public void savingAnInvoiceWithoutLinksClearsItsOldStatement() {
        EntityMetadataCache.declare("pur_invoice", "billno,entryentity1(malstatdataid1)");
        DynamicObject statement = save("mal_statement_data", "purinvoiceno", "INV1");
        // The second array has no links at all, so every statement linked in the first one is
        // cleared.
        ECCheckHelper.writeBackTobeDeleteMalstatdataidBySave(new DynamicObject[]{invoice("INV1", statement)},
                new DynamicObject[]{invoice("INV1")});
        assertNull(load(statement).getString("purinvoiceno"));
    }
}
