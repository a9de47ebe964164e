/*
 * Checks BillAssistUtil's choice of filter field name per bill key and its partner-user lookup.
 * Each assemble method returns a map in which at most one chosen field name points at the
 * condition, or an empty map for a bill key it does not handle. convertUserId reads the user id
 * stored on a saved bos_bizpartneruser.
 */
package kd.scm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.HostTestBase;

public class BillAssistUtilTest extends HostTestBase {
    /**
     * A single "in" condition over id 1; the tests only check that this same map comes back under
     * the expected key.
     */
    private final Map<String, Object> cond = Collections.singletonMap("in", new Object[]{1L});

    @Test
    public void receivingOrgFieldDependsOnBillKey() {
        // pur_order filters on an entry-level field, scp_receive on a header field, and
        // pur_invoice gets no entry at all.
        assertEquals(cond, BillAssistUtil.assembleRCVORGFitBill("pur_order", cond).get("materialentry.entryrcvorg"));
        assertEquals(cond, BillAssistUtil.assembleRCVORGFitBill("scp_receive", cond).get("rcvorg"));
        assertTrue(BillAssistUtil.assembleRCVORGFitBill("pur_invoice", cond).isEmpty());
        assertEquals("rcvorg", BillAssistUtil.getReceiveOrgKey("scp_receive"));
        assertEquals("org", BillAssistUtil.getReceiveOrgKey("pur_invoice"));
        // A null bill key is not defaulted; the call throws.
        assertThrows(NullPointerException.class, () -> BillAssistUtil.getReceiveOrgKey(null));
    }

    @Test
    public void billNumberFieldIsOnTheEntryForDeliveries() {
        // Deliveries filter on the entry's pobillno, and invoices on the header billno.
        assertEquals(cond, BillAssistUtil.assembleBillNO("scp_saloutstock", cond).get("materialentry.pobillno"));
        assertEquals(cond, BillAssistUtil.assembleBillNO("scp_invoice", cond).get("billno"));
        assertTrue(BillAssistUtil.assembleBillNO("pur_order", cond).isEmpty());
    }

    @Test
    public void convertUserIdReadsThePartnerUser() {
        DynamicObject partnerUser = BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser");
        partnerUser.set("user", 7001L);
        SaveServiceHelper.save(new DynamicObject[]{partnerUser});

        // The lookup takes the partner-user primary key and yields the stored user id, 7001; a key
        // with no saved row gives null.
        assertEquals(7001L, BillAssistUtil.convertUserId(partnerUser.getPkValue()));
        assertNull(BillAssistUtil.convertUserId(-1L));
    }
}
