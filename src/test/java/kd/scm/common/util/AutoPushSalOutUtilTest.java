/*
 * Runs AutoPushSalOutUtil.autoPushToSalOut on two saved supplier orders. Both orders get
 * confirmed, but only the order without srctype 2 becomes a delivery. The test declares order and
 * delivery shapes with matching line fields, registers the only scp_order to scp_saloutstock rule,
 * and then reads the results back from storage.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.load;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.common.enums.ConfirmStatusEnum;

public class AutoPushSalOutUtilTest extends HostTestBase {

    @Test
    public void receivedOrdersAreConfirmedAndShippedWithTheirInstockQuantity() {
        // Both bills share these line fields, but the rule maps only poentryid, qty and
        // entrysettleorg.
        String line = "poentryid,pobillid,qty,sumreceiptqty,suminstockqty,sumoutstockqty,entrysettleorg=bos_org";
        EntityMetadataCache.declare("scp_order", "billno,cfmstatus,logstatus,srctype,delidate,materialentry(" + line + ")");
        EntityMetadataCache.declare("scp_saloutstock", "billno,billstatus,delidate,materialentry(" + line + ")");
        ConvertMetaServiceHelper.clear();
        ConvertRuleElement rule = new ConvertRuleElement("toDn", "scp_order", "scp_saloutstock")
                .addFieldMap("billno", "billno").addFieldMap("delidate", "delidate");
        for (String field : new String[]{"poentryid", "qty", "entrysettleorg"}) {
            rule.addFieldMap("materialentry." + field, "materialentry." + field);
        }
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "materialentry"));
        ConvertMetaServiceHelper.register(rule);
        DynamicObject org = save("bos_org", "number", "O1");
        String unconfirmed = ConfirmStatusEnum.UNCONFIRM.getVal();
        // 86,400,000 ms is 24 hours, so the delivery date starts in the past.
        Date yesterday = new Date(System.currentTimeMillis() - 86_400_000L);
        // Line one is ordered 10, received 8, stocked in 5 and shipped 0.
        DynamicObject order = saveBill("scp_order", of("billno", "SO-1", "cfmstatus", unconfirmed, "delidate", yesterday),
                of("poentryid", "P1", "qty", 10, "sumreceiptqty", 8, "suminstockqty", 5, "sumoutstockqty", 0, "entrysettleorg", org));
        // an order from the external source (srctype 2) is confirmed but not shipped
        DynamicObject external = saveBill("scp_order", of("billno", "SO-2", "cfmstatus", unconfirmed, "srctype", "2",
                "delidate", yesterday), of("poentryid", "P2", "qty", 4, "sumreceiptqty", 4));

        // Both order ids are passed in one call.
        AutoPushSalOutUtil.autoPushToSalOut(new Object[]{order.getPkValue(), external.getPkValue()});

        assertEquals(ConfirmStatusEnum.CONFIRM.getVal(), load(order).getString("cfmstatus"));
        assertEquals(ConfirmStatusEnum.CONFIRM.getVal(), load(external).getString("cfmstatus"));
        // An empty filter array loads every saved delivery, so the count of 1 also proves the
        // external order produced none.
        DynamicObject[] deliveries = BusinessDataServiceHelper.load("scp_saloutstock", "id", new QFilter[0]);
        assertEquals(1, deliveries.length);
        assertEquals("SO-1", deliveries[0].getString("billno"));
        assertEquals("B", deliveries[0].getString("billstatus"));
        // The mapped delivery date is yesterday, yet the saved one is after now, so the util sets
        // the date itself.
        assertTrue(deliveries[0].getDate("delidate").after(new Date()));
        DynamicObjectCollection lines = deliveries[0].getDynamicObjectCollection("materialentry");
        // The delivered quantity is the 5 stocked in, not the ordered 10 or the received 8, even
        // though the rule maps qty.
        assertEquals(0, num(5).compareTo(lines.get(0).getBigDecimal("qty")));
        // The settlement org comes across as a reference to the same saved org.
        assertEquals(org.getPkValue(), lines.get(0).getDynamicObject("entrysettleorg").getPkValue());
    }
}
