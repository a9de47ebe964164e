/*
 * Checks PurCheckAvailableBasicQtyHelper.assembleDetailmatchQty, which gathers the detail lines'
 * entry ids by source bill type. It asks IPurAvailableStockBasicQtyService for the available
 * quantity of each entry id, then rewrites unmatchqty and unmatchtaxamount on every line that got
 * an answer. An instock line whose business type number is "150" is asked for under an outsourcing
 * bill type chosen by license mode.
 */
package kd.scm.common.checkmapping;

import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.HostTestBase;

public class PurCheckAvailableBasicQtyHelperTest extends HostTestBase {
    /**
     * Each line starts with qty and unmatchqty 10 and taxamount 113. entryid is stored as a
     * string, matching the string keys of the service's answer.
     */
    private DynamicObject detail(String srcBillType, long entryId, Object businessType) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("detail"));
        row.set("srcbilltype", srcBillType);
        row.set("entryid", String.valueOf(entryId));
        row.set("businesstype_in", businessType);
        row.set("qty", num(10));
        row.set("unmatchqty", num(10));
        row.set("taxamount", num(113));
        return row;
    }

    @Test
    public void unmatchedQuantityIsCappedPerSourceBillType() {
        Object outsourcing = save("bd_biztype", "number", "150").getPkValue();
        DynamicObject instock = detail("pur_instock", 11L, outsourcing);
        DynamicObject receipt = detail("pur_receipt", 12L, 0L);
        Object[] asked = new Object[1];
        DispatchServiceHelper.clear();
        // The stub records the map it was asked with and always answers 4 for entry "11" only.
        DispatchServiceHelper.register("scm", "pur", "IPurAvailableStockBasicQtyService", "getAvailableMatchQty", args -> {
            asked[0] = args[0];
            return Collections.singletonMap("11", num(4));
        });

        // Mode 2 asks under sfc_processsettlebill and mode 1 under im_mdc_omcmplinbill. Each run
        // overwrites asked[0], so the later checks see the mode 1 call.
        for (int mode : new int[]{2, 1}) {
            LicenseServiceHelper.setModeType(mode);
            PurCheckAvailableBasicQtyHelper.assembleDetailmatchQty(Arrays.asList(instock, receipt));
            String omBillType = mode == 2 ? "sfc_processsettlebill" : "im_mdc_omcmplinbill";
            assertEquals(Collections.singleton(11L), ((Map<?, ?>) asked[0]).get(omBillType));
        }
        LicenseServiceHelper.setModeType(1);
        // The receipt line is asked for under its own bill type.
        assertEquals(Collections.singleton(12L), ((Map<?, ?>) asked[0]).get("pur_receipt"));
        assertEquals(0, num(4).compareTo(instock.getBigDecimal("unmatchqty")));
        // The tax amount scales with the new quantity: 113 × 4 / 10 = 45.20.
        assertEquals(0, num("45.20").compareTo(instock.getBigDecimal("unmatchtaxamount")));
        // No answer came back for entry 12, so the receipt line keeps its 10.
        assertEquals(0, num(10).compareTo(receipt.getBigDecimal("unmatchqty")));
    }
}
