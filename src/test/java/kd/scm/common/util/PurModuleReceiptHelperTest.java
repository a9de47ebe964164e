/*
 * Tests the helpers for module receipts: filling in receiving warehouses from supplier/org
 * lookups, writing receipt, return and delivery quantities back to component list lines, and
 * undoing the downstream inventory bill when a receipt is unconfirmed. The entities involved are
 * declared before each test, and dispatch services are cleared, so each test registers only the
 * service it needs. Several tests go through the full service round trip: assemble the parameters,
 * invoke the registered service, then pass the JSON reply to the matching callback.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.bill;
import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;

public class PurModuleReceiptHelperTest extends HostTestBase {
    @Before
    public void declare() {
        // The receipt entry carries the link to the component line (mainbillentryid), the
        // quantities, the warehouse/location references and the four downstream-bill fields that
        // the unconfirm tests clear.
        EntityMetadataCache.declare("pur_modulereceipt", "billno,receipttype,supplier=bd_supplier,org=bos_org,"
                + "materialentry(mainbillentryid,receiptqty,receiptbasicqty,qty,basicqty,saloutentryid,"
                + "recwarehouse=bd_warehouse,reclocation=bd_location,recwarehouselocid,downstreambilltype,downstreambillno,"
                + "downstreambillid,downstreambillentryid)");
        // Component list lines are matched on subsrcbillentryid and hold separate receipt, return
        // and outstock totals, each with a base-unit twin.
        EntityMetadataCache.declare("pur_modulelist", "billno,materialentry(subsrcbillentryid,receiptsubqty,"
                + "receiptsubbaseqty,returnsubqty,returnsubbaseqty,outstocksubqty,outstocksubbaseqty)");
        // srcsysbillentryid on the inventory bill entry holds the receipt line's saloutentryid, as
        // text.
        EntityMetadataCache.declare("im_purinbill", "billno,billstatus,billentry(srcsysbillentryid)");
        DispatchServiceHelper.clear();
    }

    @Test
    public void receiptLinesTakeTheSuppliersDefaultWarehouse() {
        Object supplier = save("bd_supplier", "number", "S1").getPkValue();
        Object org = save("bos_org", "number", "O1").getPkValue();
        Object warehouse = save("bd_warehouse", "number", "W1").getPkValue();
        Object location = save("bd_location", "number", "L1").getPkValue();
        // The header holds supplier and org; the two empty lines both have to be filled in.
        DynamicObject receipt = bill("pur_modulereceipt", of("supplier", supplier, "org", org), of(), of());
        // The fake service answers only the "manualgetwarehousebysupplierid" scene. Its JSON maps
        // "supplierId-orgId" to "warehouseId-locationId", and it returns "{}" for any other scene.
        DispatchServiceHelper.register("scm", "sccore", "ScMultiDataHandleService", "executeManualSceneHandle",
                args -> new MultiDataHandleResult("manualgetwarehousebysupplierid".equals(args[0])
                        ? "{\"" + supplier + "-" + org + "\":\"" + warehouse + "-" + location + "\"}" : "{}",
                        new ScMultiCosmicStdParamArgs()));

        PurModuleReceiptHelper.setwarehousebysupplierid(Arrays.asList(receipt));

        // Every line gets the same warehouse and location, because they all share the header's
        // supplier and org.
        for (DynamicObject line : receipt.getDynamicObjectCollection("materialentry")) {
            assertEquals(warehouse, line.getDynamicObject("recwarehouse").getPkValue());
            assertEquals(location, line.getDynamicObject("reclocation").getPkValue());
        }
    }

    @Test
    public void aWarehouseWithoutLocationKeepsTheLinesLocation() {
        save("bd_warehouse", "number", "W1");
        DynamicObject receipt = bill("pur_modulereceipt", of("supplier", save("bd_supplier", "number", "S1"),
                "org", save("bos_org", "number", "O1")), of("recwarehouselocid", "L7"));
        // The ISC-style reply under output.stockIdFNumber is matched by supplier number and org
        // number, and it gives only a warehouse number (W1), with no location.
        PurModuleReceiptHelper.analysisResult(Arrays.asList(receipt), new MultiDataHandleResult("{\"output\":"
                + "{\"stockIdFNumber\":[{\"FSUPPLIERNO\":\"S1\",\"FSUBORGID.FNUMBER\":\"O1\",\"FStockId.FNUMBER\":\"W1\"}]}}",
                new ScMultiCosmicIscParamArgs()));
        assertEquals("W1", receipt.getDynamicObjectCollection("materialentry").get(0).getString("recwarehouse.number"));
        // Because the reply has no location, the value already on the line (L7) is left as it was.
        assertEquals("L7", receipt.getDynamicObjectCollection("materialentry").get(0).getString("recwarehouselocid"));
    }

    @Test
    public void componentListCountsFollowReceiptsReturnsAndDeliveries() {
        // The component line starts at 10 received, in both units.
        DynamicObject list = saveBill("pur_modulelist", of("billno", "ML-1"),
                of("subsrcbillentryid", "M1", "receiptsubqty", 10, "receiptsubbaseqty", 10));
        // receipttype "0" is a receipt and adds to the receipt totals; "1" is a return and goes to
        // the return totals instead. The delivery bill has no receipttype and uses qty/basicqty.
        DynamicObject receipt = bill("pur_modulereceipt", of("receipttype", "0"),
                of("mainbillentryid", "M1", "receiptqty", 5, "receiptbasicqty", 5));
        DynamicObject returned = bill("pur_modulereceipt", of("receipttype", "1"),
                of("mainbillentryid", "M1", "receiptqty", 2, "receiptbasicqty", 2));
        DynamicObject delivery = bill("pur_modulereceipt", of(), of("mainbillentryid", "M1", "qty", 4, "basicqty", 4));

        PurModuleReceiptHelper.writeBackModulereceiptSubQty("audit", new DynamicObject[]{receipt, returned});
        PurModuleReceiptHelper.writeBackModuleDeliverySubQty("audit", new DynamicObject[]{delivery});
        // 10 + 5 from the type "0" receipt gives 15.
        assertEquals(0, num(15).compareTo(line(list, 0).getBigDecimal("receiptsubqty")));
        // Only the type "1" return adds to returnsubbaseqty, giving 2.
        assertEquals(0, num(2).compareTo(line(list, 0).getBigDecimal("returnsubbaseqty")));
        assertEquals(0, num(4).compareTo(line(list, 0).getBigDecimal("outstocksubqty")));
        PurModuleReceiptHelper.writeBackModulereceiptSubQty("unaudit", new DynamicObject[]{receipt});
        // Unaudit takes the 5 back off: 15 - 5 = 10.
        assertEquals(0, num(10).compareTo(line(list, 0).getBigDecimal("receiptsubbaseqty")));
    }

    @Test
    public void linesOnOneComponentLineAddUp() {
        DynamicObject list = saveBill("pur_modulelist", of("billno", "ML-3"), of("subsrcbillentryid", "M3"));

        // Two receipt lines on the same component line are summed: base quantity 30 + 40 = 70.
        PurModuleReceiptHelper.writeBackModulereceiptSubQty("audit", new DynamicObject[]{bill("pur_modulereceipt",
                of("receipttype", "0"), of("mainbillentryid", "M3", "receiptqty", 3, "receiptbasicqty", 30),
                of("mainbillentryid", "M3", "receiptqty", 4, "receiptbasicqty", 40))});
        // The second delivery line has no basicqty; its qty still adds to outstocksubqty: 6 + 2 =
        // 8.
        PurModuleReceiptHelper.writeBackModuleDeliverySubQty("audit", new DynamicObject[]{bill("pur_modulereceipt",
                of(), of("mainbillentryid", "M3", "qty", 6, "basicqty", 60), of("mainbillentryid", "M3", "qty", 2))});
        assertEquals(0, num(70).compareTo(line(list, 0).getBigDecimal("receiptsubbaseqty")));
        assertEquals(0, num(8).compareTo(line(list, 0).getBigDecimal("outstocksubqty")));
    }

    @Test
    public void unConfirmDeletesTheDownstreamBillAndClearsTheReceipt() {
        DynamicObject inBill = saveBill("im_purinbill", of("billno", "IN-1", "billstatus", "C"));
        DynamicObject receipt = saveBill("pur_modulereceipt", of("billno", "MR-1"), of("downstreambilltype",
                "im_purinbill", "downstreambillno", "IN-1", "downstreambillid", String.valueOf(inBill.getPkValue())));
        // The registered service routes straight back into deleteScmDownInvBill, so the delete
        // runs in-process against the memory store.
        DispatchServiceHelper.register("scmc", "im", "InvDeleteByScmCancelService", "deleteScmDownInvBill",
                args -> PurModuleReceiptHelper.deleteScmDownInvBill((Map<String, Object>) args[0]));

        // The parameters are built from a query over all receipts, reading each line's downstream
        // id and type.
        ScMultiCosmicStdParamArgs sent = PurModuleReceiptHelper.assembleUnConfirmDeleteDownStreamParam(
                QueryServiceHelper.query("pur_modulereceipt", "id,materialentry.downstreambillid downstreambillid,"
                        + "materialentry.downstreambilltype downstreambilltype", null));
        Object reply = DispatchServiceHelper.invokeBizService(sent.getCloudId(), sent.getAppId(),
                sent.getServiceName(), sent.getMethodName(), sent.getParamMap());
        // The callback reads the serialized service reply; on success it clears the receipt lines
        // that pointed at the deleted bill.
        PurModuleReceiptHelper.moduleReceiptUnConfirmCallback(
                new MultiDataHandleResult(SerializationUtils.toJsonString(reply), sent));

        assertNull(MemoryStore.find("im_purinbill", inBill.getPkValue()));
        // The cleared fields hold a single space, not an empty or null value.
        assertEquals(" ", line(receipt, 0).getString("downstreambillid"));
        assertEquals(" ", line(receipt, 0).getString("downstreambilltype"));
        try {
            // A reply with isSuccess false makes the callback throw KDBizException, using the text
            // from the message map as its message.
            PurModuleReceiptHelper.moduleReceiptUnConfirmCallback(new MultiDataHandleResult(
                    "{\"isSuccess\":false,\"message\":{\"1\":\"已被下游引用\"}}", sent));
            fail();
        } catch (KDBizException e) {
            assertEquals("已被下游引用", e.getMessage());
        }
    }

    @Test
    public void aReceiptWithoutDownstreamBillKeepsTheOthersType() {
        // MR-7 has a downstream bill; MR-8 has a line with no downstream fields at all.
        saveBill("pur_modulereceipt", of("billno", "MR-7"),
                of("downstreambilltype", "im_purinbill", "downstreambillid", "7"));
        saveBill("pur_modulereceipt", of("billno", "MR-8"), of());

        ScMultiCosmicStdParamArgs sent = PurModuleReceiptHelper.assembleUnConfirmDeleteDownStreamParam(
                QueryServiceHelper.query("pur_modulereceipt", "id,materialentry.downstreambillid downstreambillid,"
                        + "materialentry.downstreambilltype downstreambilltype", null));
        // The empty line on MR-8 does not replace the entity name taken from MR-7.
        assertEquals("im_purinbill", sent.getParamMap().get("entityName"));
    }

    @Test
    public void generatedBillsAreRecordedOnTheReceiptLines() {
        // The saloutentryid is a long here, while the inventory bill stores it as the string
        // "888"; the two still have to match.
        DynamicObject receipt = saveBill("pur_modulereceipt", of("billno", "MR-2"), of("saloutentryid", 888L));
        DynamicObject inBill = bill("im_purinbill", of("billno", "IN-2"));
        inBill.getDynamicObjectCollection("billentry").addNew().set("srcsysbillentryid", "888");
        SaveServiceHelper.save(new DynamicObject[]{inBill});

        // Given the ids of saved inventory bills of the named type, the helper writes the bill's
        // type, number, id and entry id back onto each receipt line it matches.
        PurModuleReceiptHelper.updatePurModuleReceipt(Collections.singletonList(inBill.getPkValue()),
                new ArrayList<>(), "im_purinbill");

        DynamicObject line = line(receipt, 0);
        assertEquals("im_purinbill", line.getString("downstreambilltype"));
        assertEquals("IN-2", line.getString("downstreambillno"));
        // The id fields are stored as strings of the bill and entry primary keys.
        assertEquals(String.valueOf(inBill.getPkValue()), line.getString("downstreambillid"));
        assertEquals(String.valueOf(inBill.getDynamicObjectCollection("billentry").get(0).getPkValue()),
                line.getString("downstreambillentryid"));
    }
}
