/*
 * Tests how the purchase system-parameter helpers read application parameters, per-org parameters,
 * bill parameters and pur_updateparamconfig rows. The tests cover the defaults used when nothing
 * is set and the values read once parameters are stored. The app id constant and the other app id
 * string are used as they stand.
 */
package kd.scm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.HostTestBase;

public class PurSysParamUtilsTest extends HostTestBase {
    private static final String PUR_APP = "eae607fb000143ac";

    @Test
    public void unsetParametersGiveTheirDefaults() {
        // With nothing stored, the flags read false, checkbillstatus falls back to "A", and
        // buildUrl returns the default it is given.
        assertFalse(PurSysParamUtils.enableUnifiedStatement());
        assertFalse(PurSysParamUtils.enableSerialNumber());
        assertFalse(PurSysParamUtils.recbillauditautoclose());
        assertEquals("A", PurSysParamUtils.checkbillstatus());
        assertFalse(PurSysParamUtils.checkSupDeliverySchedule(100L));
        assertEquals(Boolean.FALSE, ParamBillUtils.ispassivewriteback());
        assertEquals("http://default", PurSysParamUtils.buildUrl("http://default"));
        // The per-org lookup does not accept a null org id; it throws NullPointerException.
        assertThrows(NullPointerException.class, () -> PurSysParamUtils.recbillauditautocloseByOrg(null));
    }

    @Test
    public void setParametersAreRead() {
        // Stored as the string "TRUE" under a different app id; enableUnifiedStatement still reads
        // it as true.
        SystemParamServiceHelper.setAppParameter("UUPIH+47DAK", 0L, "enable_unifiedstatement", "TRUE");
        SystemParamServiceHelper.setAppParameter(PUR_APP, 0L, "enableserialnumber", true);
        SystemParamServiceHelper.setAppParameter(PUR_APP, 0L, "checkbillstatus", "B");
        // Set for org 100 only, so org 200 still reads false below.
        SystemParamServiceHelper.setAppParameter(PUR_APP, 100L, "supdeliveryschedule", true);
        // "yes" is not read as true; recbillauditautocloseByOrg(100L) stays false.
        SystemParamServiceHelper.setAppParameter(PUR_APP, 100L, "recbillauditautoclose", "yes");
        SystemParamServiceHelper.setBillParameter("pur_saloutstock", "ispassivewriteback", true);
        // A pur_updateparamconfig row with key "rfiurl" replaces the default URL that buildUrl
        // returns.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pur_updateparamconfig");
        config.set("paramkey", "rfiurl");
        config.set("paramvalue", "http://rfi");
        SaveServiceHelper.save(new DynamicObject[]{config});

        assertTrue(PurSysParamUtils.enableUnifiedStatement());
        assertTrue(PurSysParamUtils.enableSerialNumber());
        assertEquals("B", PurSysParamUtils.checkbillstatus());
        assertTrue(PurSysParamUtils.checkSupDeliverySchedule(100L));
        assertFalse(PurSysParamUtils.checkSupDeliverySchedule(200L));
        assertFalse(PurSysParamUtils.recbillauditautocloseByOrg(100L));
        assertEquals(Boolean.TRUE, ParamBillUtils.ispassivewriteback());
        assertEquals("http://rfi", PurSysParamUtils.buildUrl("http://default"));
    }

    @Test
    public void passiveWriteBackThatIsNotBooleanReadsAsFalse() {
        // Only a stored Boolean counts; the string "true" reads as FALSE.
        SystemParamServiceHelper.setBillParameter("pur_saloutstock", "ispassivewriteback", "true");
        assertEquals(Boolean.FALSE, ParamBillUtils.ispassivewriteback());
    }
}
