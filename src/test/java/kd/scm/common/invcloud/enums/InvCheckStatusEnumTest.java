/*
 * Checks that InvCheckStatusEnum.fromVal maps code "1" to PASS and "2" to NOPASS, treats an
 * unknown code or null as NOCHECK, and that toString returns the code itself.
 */
package kd.scm.common.invcloud.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InvCheckStatusEnumTest {
    @Test
    public void fromValMapsCodesAndFallsBackToNoCheck() {
        assertEquals(InvCheckStatusEnum.PASS, InvCheckStatusEnum.fromVal("1"));
        assertEquals(InvCheckStatusEnum.NOPASS, InvCheckStatusEnum.fromVal("2"));
        assertEquals(InvCheckStatusEnum.NOCHECK, InvCheckStatusEnum.fromVal("9"));
        assertEquals(InvCheckStatusEnum.NOCHECK, InvCheckStatusEnum.fromVal(null));
        assertEquals("2", InvCheckStatusEnum.NOPASS.toString());
    }
}
