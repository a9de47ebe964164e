/*
 * Checks that a bill's contact field gets the business person whose scpuser is the admin user of
 * the bill's supplier. Both the contacter reference and the contacter_id field are filled in, and
 * the bill is given a nonzero id.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.bill;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurSupplierContacterUtilsTest extends HostTestBase {
    @Test
    public void billGetsTheBizPersonOfItsSuppliersAdmin() {
        PurchaseData.declare();
        EntityMetadataCache.declare("pur_order", "contacter=scp_bizperson,contacter_id");
        DynamicObject user = save("bos_user", "number", "U1");
        DynamicObject supplier = PurchaseData.supplierWithAdmin("S1", (Long) user.getPkValue());
        // A business person for a different user, so that matching on the admin user, rather than
        // taking the first business person found, is tested.
        save("scp_bizperson", "number", "B0", "scpuser", save("bos_user", "number", "U0"));
        DynamicObject person = save("scp_bizperson", "number", "B1", "scpuser", user);
        DynamicObject order = bill("pur_order", of("billno", "PO-1", "supplier", supplier));

        // The bill goes in wrapped in an ExtendedDataEntity; the field names for the reference and
        // for the id are passed in by the caller.
        PurSupplierContacterUtils.setSupplierContacter(new ExtendedDataEntity[]{new ExtendedDataEntity(order, 0, 0)},
                "contacter", "contacter_id");

        assertEquals(person.getPkValue(), order.getDynamicObject("contacter").getPkValue());
        assertEquals(person.getPkValue(), order.get("contacter_id"));
        // The bill was never saved, yet it ends up with a nonzero id.
        assertNotEquals(0L, order.getLong("id"));
    }
}
