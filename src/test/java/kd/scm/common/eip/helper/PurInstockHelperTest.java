/*
 * Sends one instock request through PurInstockHelper.addEntity and checks each effect in the
 * store. The effects are the saved pur_instock bill and its line, the quantity written back onto
 * the delivery and order lines, the check relation to the delivery line, and the workflow message
 * to the supplier's admin user. The order and delivery lines are saved first, and the request
 * refers to them by poentryid and by the delivery line's key.
 */
package kd.scm.common.eip.helper;

import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.request;
import static kd.scm.PurchaseData.requestBill;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;
import kd.scm.common.enums.ConfirmStatusEnum;

public class PurInstockHelperTest extends HostTestBase {
    @Before
    public void declare() {
        PurchaseData.declare();
    }

    @Test
    public void instockIsSavedWrittenBackToDeliveryAndOrderAndNoticed() {
        DynamicObject order = saveBill("pur_order", of("billno", "PO-1"), of("poentryid", "P1", "pobillid", "PB1", "qty", 10, "basicqty", 10));
        DynamicObject delivery = saveBill("scp_saloutstock", of("billno", "DN-1"), of("poentryid", "P1", "qty", 10, "basicqty", 10));
        // The supplier's admin user gets id 77, which reappears as the message's userids.
        DynamicObject supplier = PurchaseData.supplierWithAdmin("S1", 77L);
        Object deliveryLine = line(delivery, 0).getPkValue();

        // The request id ERP-9 ends up as srcbillid on the instock line.
        new PurInstockHelper().addEntity(request(requestBill(of("billno", "IN-1", "supplier", supplier.getPkValue(),
                "type", "2", "hasvirtual", "0", "id", "ERP-9"), of("poentryid", "P1", "pobillid", "PB1",
                "saloutentryid", deliveryLine, "srcentryid", "E1", "qty", 6, "basicqty", 6, "taxamount", 60))));

        DynamicObject instock = BusinessDataServiceHelper.loadSingle("pur_instock", new QFilter("billno", "=", "IN-1").toArray());
        assertEquals(ConfirmStatusEnum.CONFIRM.getVal(), instock.getString("cfmstatus"));
        assertEquals("C", instock.getString("billstatus"));
        assertEquals("0", instock.getString("iscentersettle"));
        // With a single line, the header tax total equals that line's taxamount of 60.
        assertEquals(0, num(60).compareTo(instock.getBigDecimal("sumtaxamount")));
        DynamicObject row = instock.getDynamicObjectCollection("materialentry").get(0);
        assertEquals("ERP-9", row.getString("srcbillid"));
        // The 6 received is added to suminstockbaseqty on both the delivery line and order line
        // P1.
        assertEquals(0, num(6).compareTo(line(delivery, 0).getBigDecimal("suminstockbaseqty")));
        assertEquals(0, num(6).compareTo(line(order, 0).getBigDecimal("suminstockbaseqty")));
        // The relation is found by the instock line's id as a string, and its target is the
        // delivery line.
        DynamicObject relation = QueryServiceHelper.queryOne("pur_checkrelation", "tarentryid,qty",
                new QFilter("srcentryid", "=", String.valueOf(row.getPkValue())).toArray());
        assertEquals(String.valueOf(deliveryLine), relation.getString("tarentryid"));
        DynamicObject message = QueryServiceHelper.queryOne("wf_msg_message", "title,content,userids,tag", null);
        // The content names the instock number and then the delivery bill number DN-1.
        assertEquals("IN-1已经生效，请登录系统进行入库查询。本次处理的发货单如下：DN-1", message.getString("content"));
        assertEquals("purinstockquery", message.getString("tag"));
        assertEquals("77", message.getString("userids"));
    }
}
