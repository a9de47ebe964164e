/*
 * Checks how results of a cross-system call are handled. A success result does not throw, and
 * cleanAutoRecBillno then blanks autorecbillno only on the sales-out lines whose ids were sent in
 * srcsysbillentryids. A failure result throws KDBizException carrying the message from the
 * returned JSON.
 */
package kd.scm.sccore.business;

import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;

public class MultiDataHandleResultAnalysisUtilsTest extends HostTestBase {
    @Test
    public void successClearsAutoReceiptNumbersAndFailureThrowsTheCalleesMessage() {
        PurchaseData.declare();
        // There are three lines over two bills, and only SO-1's first line is sent, so R2 and R3
        // show that clearing stays limited to the sent ids.
        DynamicObject salOut = saveBill("scp_saloutstock", of("billno", "SO-1"),
                of("autorecbillno", "R1"), of("autorecbillno", "R2"));
        DynamicObject other = saveBill("scp_saloutstock", of("billno", "SO-2"), of("autorecbillno", "R3"));
        ScMultiCosmicStdParamArgs sent = new ScMultiCosmicStdParamArgs();
        sent.setParamMap(Collections.singletonMap("srcsysbillentryids",
                Collections.singletonList(String.valueOf(line(salOut, 0).getPkValue()))));

        // The result JSON carries its success flag under "ok", the same name passed as the second
        // argument to both calls.
        MultiDataHandleResultAnalysisUtils.showcallBackMessage(new MultiDataHandleResult("{\"ok\":true}", sent), "ok");
        MultiDataHandleResultAnalysisUtils.cleanAutoRecBillno(new MultiDataHandleResult("{\"ok\":true}", sent), "ok");

        assertEquals("", line(salOut, 0).getString("autorecbillno"));
        assertEquals("R2", line(salOut, 1).getString("autorecbillno"));
        assertEquals("R3", line(other, 0).getString("autorecbillno"));
        // With ok set to false, the callee's message text becomes the exception message unchanged.
        try {
            MultiDataHandleResultAnalysisUtils.showcallBackMessage(
                    new MultiDataHandleResult("{\"ok\":false,\"message\":\"库存不足\"}", sent), "ok");
            fail();
        } catch (KDBizException e) {
            assertEquals("库存不足", e.getMessage());
        }
    }
}
