/*
 * Checks PurAutoPushService, which pushes chosen entry lines of a source bill through a conversion
 * rule and saves the resulting target bills. autoPush takes its input as a map: sourceEntity,
 * targetEntity, pushData (source bill id to entry ids), paramMap, botpNumber and billStatus. It
 * answers with a map holding succed, message and the saved ids under data. Rules are cleared
 * before each test, so registerRule must run before any push that should succeed.
 */
package kd.scm.common.checkmapping;

import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurAutoPushServiceTest extends HostTestBase {
    /**
     * Purchase order PO-1 with two lines, qty 10 and 20, saved fresh before each test.
     */
    private DynamicObject order;

    @Before
    public void orderAndRule() {
        PurchaseData.declare();
        order = saveBill("pur_order", of("billno", "PO-1"), of("qty", 10), of("qty", 20));
        ConvertMetaServiceHelper.clear();
    }

    private static void registerRule() {
        // Copies billno and qty, and writes the source entry id into the target's srcentryid so
        // the test can tell which line was pushed.
        ConvertRuleElement rule = new ConvertRuleElement("po2salout", "pur_order", "pur_saloutstock")
                .addFieldMap("billno", "billno").addFieldMap("materialentry.qty", "materialentry.qty")
                .addFieldMap("materialentry.srcentryid", "materialentry.id");
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "materialentry"));
        ConvertMetaServiceHelper.register(rule);
    }

    /**
     * All given entry ids go into one list under PO-1's id; with no ids, pushData stays empty.
     * botpNumber and billStatus are left for the caller to add.
     */
    private Map<String, Object> args(Object... entryIds) {
        Map<String, Object> map = new HashMap<>();
        map.put("sourceEntity", "pur_order");
        map.put("targetEntity", "pur_saloutstock");
        Map<Long, Collection<Long>> pushData = new HashMap<>();
        for (Object entryId : entryIds) {
            pushData.computeIfAbsent((Long) order.getPkValue(), k -> new ArrayList<>()).add((Long) entryId);
        }
        map.put("pushData", pushData);
        map.put("paramMap", new HashMap<String, String>());
        return map;
    }

    @Test
    public void selectedEntryIsPushedAndSavedWithTheAskedStatus() {
        registerRule();
        Object secondLine = PurchaseData.line(order, 1).getPkValue();
        // Only the second line (qty 20) is selected, so the target bill must hold exactly one line
        // with qty 20.
        Map<String, Object> map = args(secondLine);
        map.put("botpNumber", "po2salout");
        map.put("billStatus", "B");

        Map<String, Object> result = new PurAutoPushService().autoPush(map);

        assertEquals(Boolean.TRUE, result.get("succed"));
        assertEquals("ok", result.get("message"));
        Set<?> ids = (Set<?>) result.get("data");
        assertEquals(1, ids.size());
        DynamicObject salout = BusinessDataServiceHelper.loadSingle(ids.iterator().next(), "pur_saloutstock");
        assertEquals("B", salout.getString("billstatus"));
        assertEquals("PO-1", salout.getString("billno"));
        assertEquals(1, salout.getDynamicObjectCollection("materialentry").size());
        DynamicObject line = salout.getDynamicObjectCollection("materialentry").get(0);
        assertEquals(0, num(20).compareTo(line.getBigDecimal("qty")));
        assertEquals(String.valueOf(secondLine), line.getString("srcentryid"));
    }

    @Test
    public void missingRuleThrowsAndAFailedPushReportsItsMessage() {
        try {
            // No rule is registered and no botpNumber is given, so autoPush throws KDException
            // rather than returning a failed result.
            new PurAutoPushService().autoPush(args(PurchaseData.line(order, 0).getPkValue()));
            fail("a push without a conversion rule must throw");
        } catch (KDException e) {
            assertTrue(e.getMessage().contains("无可用的转换规则"));
        }

        registerRule();
        // Entry id 999 does not belong to PO-1.
        Map<Long, Collection<Long>> unknownEntry = Collections.singletonMap((Long) order.getPkValue(), Collections.singletonList(999L));
        // Called directly with the loaded rule and status "C". A failure here comes back as succed
        // false, not as an exception.
        Map<String, Object> result = PurAutoPushService.pushStockBill("pur_saloutstock",
                ConvertMetaServiceHelper.loadRule("po2salout"), unknownEntry, new HashMap<>(), "C");

        assertFalse((Boolean) result.get("succed"));
        String message = (String) result.get("message");
        // The message starts with the source entity name and includes the unknown id 999.
        assertTrue(message, message.startsWith("pur_order下推单据异常:") && message.contains("999"));
        // The failed push leaves no target bill saved.
        assertEquals(0, BusinessDataServiceHelper.load("pur_saloutstock", "id", null).length);
    }
}
