/*
 * Drives PurReceiptHelper.addEntity with receipt and return requests against order PO-1, whose
 * single line P1 carries a currency and prices. One test checks that a receipt takes its currency
 * and tax amount from its order and writes received quantities back to the delivery and order
 * lines. Another checks that each return is pushed through a registered conversion rule into
 * exactly one scp_salreturn. The last checks that a batch of returns against different orders
 * keeps each order's currency.
 */
package kd.scm.common.eip.helper;

import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.load;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.request;
import static kd.scm.PurchaseData.requestBill;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;
import kd.scm.common.enums.ConfirmStatusEnum;

public class PurReceiptHelperTest extends HostTestBase {
    private DynamicObject currency;
    private DynamicObject order;

    @Before
    public void orderWithPrices() {
        PurchaseData.declare();
        // pur_receipt gets a biztype field and a curr field referring to bd_currency, so the
        // receipt's currency can be read back as a DynamicObject.
        EntityMetadataCache.declare("pur_receipt", "biztype,curr=bd_currency");
        currency = save("bd_currency", "number", "CNY");
        // Price 10 and tax-inclusive price 11.3 (10 plus 13 percent) are the order prices the
        // receipt should pick up.
        order = saveBill("pur_order", of("billno", "PO-1", "curr", currency, "taxtype", "1"), of("poentryid", "P1",
                "pobillid", "PB1", "qty", 10, "basicqty", 10, "price", 10, "taxprice", "11.3", "taxrate", 13));
    }

    /**
     * Returns the base pairs that tie a receipt line to P1, PB1 and PO-1, followed by the extra
     * pairs. For example, receiptLine with qty and 8 gives 10 entries, the last two being qty and
     * 8.
     */
    private static Object[] receiptLine(Object... more) {
        Object[] base = of("poentryid", "P1", "pobillid", "PB1", "pobillno", "PO-1", "srcentryid", "E1");
        Object[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    public void receiptTakesOrderPricesWritesBackAndNotifies() {
        DynamicObject delivery = saveBill("scp_saloutstock", of("billno", "DN-1"), of("poentryid", "P1", "qty", 10, "basicqty", 10));
        DynamicObject supplier = PurchaseData.supplierWithAdmin("S1", 88L);

        // This receipt, with biztype 110 and isreturn false, sends taxamount 0, so the stored tax
        // amount must come from the order.
        new PurReceiptHelper().addEntity(request(requestBill(of("billno", "RC-1", "biztype", "110", "isreturn", false,
                "supplier", supplier.getPkValue(), "type", "2", "id", "ERP-7"),
                receiptLine("saloutentryid", line(delivery, 0).getPkValue(), "qty", 8, "basicqty", 8, "taxamount", 0))));

        DynamicObject receipt = BusinessDataServiceHelper.loadSingle("pur_receipt", new QFilter("billno", "=", "RC-1").toArray());
        assertEquals("3", receipt.getString("replenishtype"));
        assertEquals(ConfirmStatusEnum.CONFIRM.getVal(), receipt.getString("cfmstatus"));
        assertEquals(currency.getPkValue(), receipt.getDynamicObject("curr").getPkValue());
        DynamicObject row = receipt.getDynamicObjectCollection("materialentry").get(0);
        assertEquals("pur_receipt", row.getString("srcbilltype"));
        assertEquals("ERP-7", row.getString("srcbillid"));
        // 8 received at the order's tax price of 11.3 gives 8 × 11.3 = 90.4.
        assertEquals(0, num("90.4").compareTo(row.getBigDecimal("taxamount")));
        // The 8 is written back to sumreceiptbaseqty on both the delivery line and the order line.
        assertEquals(0, num(8).compareTo(line(delivery, 0).getBigDecimal("sumreceiptbaseqty")));
        assertEquals(0, num(8).compareTo(line(order, 0).getBigDecimal("sumreceiptbaseqty")));
        DynamicObject message = QueryServiceHelper.queryOne("wf_msg_message", "title,content,userids,tag", null);
        assertEquals("RC-1已经生效，请登录系统进行收货查询。本次处理的发货单如下：DN-1", message.getString("content"));
        assertEquals("88", message.getString("userids"));
    }

    @Test
    public void eachReturnIsPushedToOneSalesReturnOnce() {
        // scp_receipt reads the same table as pur_receipt, so the conversion rule whose source is
        // scp_receipt sees the receipts the helper saves.
        MemoryStore.shareTable("scp_receipt", "pur_receipt");
        ConvertMetaServiceHelper.clear();
        // Rule rec2salreturn copies the bill number, the replenish type, and each line's poentryid
        // and qty from the receipt into a sales return, linking materialentry to materialentry.
        ConvertRuleElement rule = new ConvertRuleElement("rec2salreturn", "scp_receipt", "scp_salreturn")
                .addFieldMap("billno", "billno").addFieldMap("replenishtype", "replenishtype")
                .addFieldMap("materialentry.poentryid", "materialentry.poentryid")
                .addFieldMap("materialentry.qty", "materialentry.qty");
        rule.setLinkEntityPolicy(new LinkEntityPolicy("materialentry", "materialentry"));
        ConvertMetaServiceHelper.register(rule);

        // RT-1 has biztype 112 and returns 2; RT-2 has biztype 110 and returns 3. rt1 is kept so
        // the same request can be sent a second time.
        Map<String, Object> rt1 = requestBill(of("billno", "RT-1", "biztype", "112", "isreturn", true, "type", "2"),
                receiptLine("qty", -2, "basicqty", -2, "taxamount", -20));
        new PurReceiptHelper().addEntity(request(rt1, requestBill(of("billno", "RT-2", "biztype", "110", "isreturn", true,
                "type", "2"), receiptLine("qty", -3, "basicqty", -3, "taxamount", -30))));
        // RT-1 sent again: already pushed, so not pushed or written back again.
        new PurReceiptHelper().addEntity(request(rt1));

        // Three sends give two sales returns, one per return bill. sumrecretqty is 2 + 3 = 5, not
        // 7, so the repeat of RT-1 added nothing. sumrefundqty holds only RT-1's 2, the return
        // with biztype 112.
        assertEquals(2, QueryServiceHelper.query("scp_salreturn", "billno", null).size());
        assertEquals(0, num(5).compareTo(line(order, 0).getBigDecimal("sumrecretqty")));
        assertEquals(0, num(2).compareTo(line(order, 0).getBigDecimal("sumrefundqty")));
        // There is one check relation per return bill, and none for the repeat.
        assertEquals(2, QueryServiceHelper.query("pur_checkrelation", "tarid", null).size());
        // The RT-1 notice lists no delivery bill after its label; its line carries no
        // saloutentryid.
        assertTrue(QueryServiceHelper.exists("wf_msg_message",
                new QFilter("content", "=", "收货退货RT-1已经生成，请登录系统进行下一步处理。关联发货单：").toArray()));
    }

    @Test
    public void eachReturnTakesTheCurrencyOfItsOwnOrder() {
        DynamicObject usd = save("bd_currency", "number", "USD");
        // PO-2 uses USD while PO-1 uses CNY, and RT-2 refers only to P2 and PB2.
        saveBill("pur_order", of("billno", "PO-2", "curr", usd), of("poentryid", "P2", "pobillid", "PB2", "qty", 5));
        // The update parameter isrecorinvwritebackupdate is set to true for this run.
        save("pur_updateparamconfig", "paramkey", "isrecorinvwritebackupdate", "paramvalue", "true");
        new PurReceiptHelper().addEntity(request(requestBill(of("billno", "RT-1", "biztype", "110", "isreturn", true),
                receiptLine("qty", -1)), requestBill(of("billno", "RT-2", "biztype", "110", "isreturn", true),
                of("poentryid", "P2", "pobillid", "PB2", "qty", -1))));
        DynamicObject rt2 = BusinessDataServiceHelper.loadSingle("pur_receipt", new QFilter("billno", "=", "RT-2").toArray());
        // RT-2 is sent in the same request after RT-1, yet it takes USD from PO-2 rather than CNY
        // from the first bill's order.
        assertEquals(usd.getPkValue(), rt2.getDynamicObject("curr").getPkValue());
    }
}
