/*
 * Submitting purchase invoices runs a goods-line check over every bill in the operation. One bill
 * whose goods rows on entryentity1 net to a tax-inclusive total of zero or less cancels the whole
 * submit with the expected message.
 */
package kd.scm.common.util.invoice;

import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class PurInvoiceUtilTest extends HostTestBase {

    @Test
    public void goodsInvoiceNeedsAPositiveTotal() {
        DynamicObject goods = PurchaseData.save("bd_linetype", "number", "060");
        // The goods rows 100 and -40 net to 60, which is above zero, so this bill passes on its
        // own.
        DynamicObject positive = rows(PurchaseData.bill("pur_invoice", of("srcinvtype", "2")), "entryentity1",
                of("linetype1", goods, "taxamount1", 100), of("linetype1", goods, "taxamount1", -40));
        // The goods rows 100 and -100 net to exactly 0, and the check rejects that because the
        // total must be strictly greater than zero.
        DynamicObject zero = rows(PurchaseData.bill("pur_invoice", of("srcinvtype", "2")), "entryentity1",
                of("linetype1", goods, "taxamount1", 100), of("linetype1", goods, "taxamount1", -100));

        BeforeOperationArgs submit = new BeforeOperationArgs("submit", new DynamicObject[]{positive});
        PurInvoiceUtil.checkGoodsLineQuantity(submit, submit.getDataEntities());
        assertFalse(submit.cancel);

        // Pairing the passing bill with the zero bill sets cancel on the shared args, so one
        // failing bill is enough even when an earlier bill passed.
        submit = new BeforeOperationArgs("submit", new DynamicObject[]{positive, zero});
        PurInvoiceUtil.checkGoodsLineQuantity(submit, submit.getDataEntities());
        assertTrue(submit.cancel);
        assertEquals("商品类采购的开票明细行，“价税合计”汇总值须大于0。", submit.getCancelMessage());
    }
}
