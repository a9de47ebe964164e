/*
 * Checks that createCheckRelation records a relation for each receipt line. It looks up the line's
 * srcentryid in entryData to find the delivery line, and getRelationData reads these relations
 * back by receipt line id.
 */
package kd.scm.common.util.check;

import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class CheckRelationUtilTest extends HostTestBase {
    @Test
    public void receiptLinesAreRelatedToTheirDeliveryLines() {
        // Declares the shared purchase entities; pur_salreturn is declared separately here.
        PurchaseData.declare();
        EntityMetadataCache.declare("pur_salreturn", "billno,materialentry(poentryid,qty)");
        DynamicObject delivery = saveBill("pur_saloutstock", of("billno", "DN-1"), of("poentryid", "P1", "qty", 8));
        Object deliveryLine = line(delivery, 0).getPkValue();
        DynamicObject receipt = saveBill("pur_receipt", of("billno", "R-1"),
                of("poentryid", "P1", "srcentryid", "S1", "qty", 5), of("poentryid", "P1", "srcentryid", "S2", "qty", 3));
        // S1 names the delivery bill and line, while S2 gives only the order line.
        Map<String, Object> linked = new HashMap<>();
        linked.put("poentryid", "P1");
        linked.put("saloutentryid", deliveryLine);
        linked.put("saloutid", delivery.getPkValue());
        Map<String, Map<String, Object>> entryData = new HashMap<>();
        entryData.put("S1", linked);
        entryData.put("S2", Collections.singletonMap("poentryid", "P1"));

        CheckRelationUtil.createCheckRelation(Arrays.asList(receipt), entryData, "pur_receipt", "materialentry");

        String firstLine = String.valueOf(line(receipt, 0).getPkValue());
        DynamicObjectCollection relations = CheckRelationUtil.getRelationData(
                Arrays.asList(firstLine, String.valueOf(line(receipt, 1).getPkValue())));
        // Two relations come back, so a line whose entry has no delivery data still gets one.
        assertEquals(2, relations.size());
        // The result order is not asserted, so the relation of the first receipt line is picked by
        // its srcentryid.
        DynamicObject first = relations.get(0).getString("srcentryid").equals(firstLine) ? relations.get(0) : relations.get(1);
        // The relation points at the delivery line and takes billno DN-1 from it; qty is the
        // receipt line's 5 and salqty the delivery line's 8.
        assertEquals(String.valueOf(deliveryLine), first.getString("tarentryid"));
        assertEquals("DN-1", first.getString("billno"));
        assertEquals(0, num(5).compareTo(first.getBigDecimal("qty")));
        assertEquals(0, num(8).compareTo(first.getBigDecimal("salqty")));
        // Ids with no relation give null, not an empty collection.
        assertNull(CheckRelationUtil.getRelationData(Arrays.asList("none")));
    }
}
