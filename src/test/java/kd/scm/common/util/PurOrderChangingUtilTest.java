/*
 * Tests the check that keeps purchase orders out of a pull while their linked supply-chain order
 * is being changed. The setup saves one default joint channel of type "self" and two supply
 * orders, 900 with change status B and 901 with status A, each linked to a purchase order through
 * pobillid. It also builds the pull arguments with both orders selected. Filtering applies only
 * while the default channel is of type "self"; for other types the filter returns null.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurOrderChangingUtilTest extends HostTestBase {
    /**
     * Kept so a test can switch the default channel's type and save it again.
     */
    private DynamicObject channelType;
    private BeforeBuildRowConditionEventArgs pulled;
    /**
     * Primary key of PO2, the only order expected to pass the filter.
     */
    private Object steadyId;

    @Before
    public void ordersLinkedToSupplyChainOrders() {
        PurchaseData.declare();
        channelType = save("pbd_jointchanneltype", "jointsystemtype", "self");
        save("pbd_jointchannel", "isdefault", true, "jointchanneltype", channelType);
        // Status B marks the linked order 900 as being changed; status A on 901 does not.
        save("pm_purorderbill", "id", 900L, "changestatus", "B");
        save("pm_purorderbill", "id", 901L, "changestatus", "A");
        DynamicObject changing = saveBill("pur_order", of("billno", "PO1"), of("pobillid", "900"));
        DynamicObject steady = saveBill("pur_order", of("billno", "PO2"), of("pobillid", "901"));
        steadyId = steady.getPkValue();
        pulled = new BeforeBuildRowConditionEventArgs(Arrays.asList(new ListSelectedRow(changing.getPkValue()),
                new ListSelectedRow(steady.getPkValue())));
    }

    @Test
    public void changingOrdersAreLeftOutWhenPulled() {
        List<Object> valid = PurOrderChangingUtil.filterChangingOrders(pulled);

        // Only the order linked to 901, which is not being changed, is returned as valid.
        assertEquals(Collections.singletonList(steadyId), valid);
        assertEquals("id in (" + steadyId + ") AND ", PurOrderChangingUtil.buildIdFilterPrefix(valid));
        // With no valid ids, the prefix becomes a condition that is never true, so the pull
        // returns no rows instead of all of them.
        assertEquals("1 = -1 AND ", PurOrderChangingUtil.buildIdFilterPrefix(Collections.emptyList()));
        // Looked up by bill number: PO1 links to the changing order and maps to TRUE, while PO2
        // maps to FALSE.
        assertEquals(Boolean.TRUE, PurOrderChangingUtil.purOrderIsChanging(Arrays.asList("PO1", "PO2")).get("PO1"));
        assertEquals(Boolean.FALSE, PurOrderChangingUtil.purOrderIsChanging(Arrays.asList("PO1", "PO2")).get("PO2"));
    }

    @Test
    public void noFilteringWithoutDirectChannel() {
        channelType.set("jointsystemtype", "isc");
        SaveServiceHelper.save(new DynamicObject[]{channelType});

        // With a non-"self" default channel the filter returns null, meaning no filtering at all,
        // which is not the same as an empty list.
        assertNull(PurOrderChangingUtil.filterChangingOrders(pulled));
    }
}
