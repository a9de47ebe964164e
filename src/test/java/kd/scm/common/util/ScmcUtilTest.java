/*
 * Tests ScmcUtil, which connects the collaboration bills to the pm, im and ap bills. It pushes
 * bills through BOTP conversion rules, writes audited quantities and statuses back, sends order
 * status to the pm service, copies attachments, and offers lookups. Each test declares the
 * metadata it needs and registers rules with the rule helper. It then calls one ScmcUtil method
 * and inspects the stored bills or the captured calls. The @Before step clears rules, links,
 * dispatch handlers and attachment stores, so nothing registered by one test can answer a call in
 * the next.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.line;
import static kd.scm.PurchaseData.load;
import static kd.scm.PurchaseData.num;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static kd.scm.PurchaseData.saveBillIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class ScmcUtilTest extends HostTestBase {

    /** The inbound rule's plug-in: takes each line's quantity and delivery line from the push parameters. */
    public static class InboundParams extends AbstractConvertPlugIn {
        /**
         * Option variables of the most recent conversion, kept static so the test can read them
         * after the push; every afterConvert replaces the map, so after several rounds only the
         * last round's variables remain.
         */
        static Map<String, String> seen;

        @Override
        public void afterConvert(AfterConvertEventArgs e) {
            seen = new HashMap<>(getOption().getVariables());
            // Each target line is matched to its variables through srcbillentryid, which the rule
            // maps from the source line's id; lines without a "qty_" variable keep what the
            // conversion gave them.
            for (ExtendedDataEntity item : e.getTargetExtDataEntitySet().FindByEntityKey("billentry")) {
                DynamicObject row = item.getDataEntity();
                String src = row.getString("srcbillentryid");
                if (seen.containsKey("qty_" + src)) {
                    // Variables are strings, so the quantity goes through num before it is set.
                    row.set("qty", num(seen.get("qty_" + src)));
                    row.set("srcsysbillentryid", seen.get("saloutEntryId_" + src));
                }
            }
        }
    }

    @Before
    public void declare() {
        PurchaseData.declare();
        ConvertMetaServiceHelper.clear();
        BFTrackerServiceHelper.clear();
        DispatchServiceHelper.clear();
        AttachmentServiceHelper.clear();
        AttachmentInfoPackage.clear();
    }

    /**
     * The maps arguments are read in pairs. A pair starting with "plugin" adds that plug-in class,
     * and any other pair maps its target field from its source field or expression. An odd count
     * ends in an index error. The link policy ties the source entry to the target entry so that
     * pushed lines are linked.
     */
    private static void rule(String id, String src, String tgt, String srcEntry, String tgtEntry, String... maps) {
        ConvertRuleElement rule = new ConvertRuleElement(id, src, tgt);
        for (int i = 0; i < maps.length; i += 2) {
            if (maps[i].equals("plugin")) {
                rule.addPlugin(maps[i + 1]);
            } else {
                rule.addFieldMap(maps[i], maps[i + 1]);
            }
        }
        rule.setLinkEntityPolicy(new LinkEntityPolicy(srcEntry, tgtEntry));
        ConvertMetaServiceHelper.register(rule);
    }

    private static String id(Object value) {
        // Ids are kept as strings in fields such as pobillid, so a bill or line becomes its
        // primary key as text and any other value becomes its string form.
        return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    private static String entryId(DynamicObject bill, String entryKey) {
        return id(bill.getDynamicObjectCollection(entryKey).get(0));
    }

    /**
     * An unsaved row shaped like the delivery rows toImPurInBill takes. It holds the pm order and
     * entry, the received quantity, the delivery number and id, the delivery line id and the
     * supplier lot. All rows share delivery id "900" and differ only in entry id, quantity and
     * lot.
     */
    private static DynamicObject deliveryRow(String pm, String pmEntry, String entryId, int qty, String lot) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("pur_saloutrow");
        for (Object[] f : new Object[][]{{"pobillid1", pm}, {"poentryid1", pmEntry}, {"receiveqty1", num(qty)},
                {"billno1", "DN-1"}, {"billid1", "900"}, {"entryid1", entryId}, {"suplot1", lot}}) {
            row.set((String) f[0], f[1]);
        }
        return row;
    }

    @Test
    public void deliveryLinesArePushedIntoInboundBills() {
        EntityMetadataCache.declare("pm_purorderbill", "billno,billentry(qty)");
        EntityMetadataCache.declare("im_purinbill", "billno,billstatus,billentry(qty,lot,srcbillentryid,srcsysbillentryid)");
        DynamicObject pm = saveBillIn("pm_purorderbill", "billentry", of("billno", "PM-1"), of("qty", 10));
        String pmEntry = entryId(pm, "billentry");
        // A collaboration order line that points at the pm order and its line, as later
        // write-backs expect.
        saveBill("pur_order", of("billno", "PO-1"), of("pobillid", id(pm), "poentryid", pmEntry));
        rule("toIn", "pm_purorderbill", "im_purinbill", "billentry", "billentry",
                "plugin", InboundParams.class.getName(), "billentry.srcbillentryid", "billentry.id");

        // split by row (the default): the rows of one order entry travel as one JSON parameter
        Map<String, Object> byRow = ScmcUtil.toImPurInBill("pur_saloutstock", "im_purinbill", "toIn",
                Arrays.asList(deliveryRow(id(pm), pmEntry, "901", 5, "L1"), deliveryRow(id(pm), pmEntry, "902", 3, "L2")));
        assertEquals(Boolean.TRUE, byRow.get("succed"));
        // Both rows share one order entry, so the variable under that entry's key carries JSON for
        // the group, and the quantity there for the entry is the second row's 3.
        assertTrue(InboundParams.seen.get(pmEntry).contains("\"qty_" + pmEntry + "\":\"3\""));
        assertEquals("splitrow", InboundParams.seen.get("splitstrategy"));

        // split by bill: two rows on one order entry take two rounds; the lot goes to each bill's line
        SystemParamServiceHelper.setBillParameter("pur_saloutstock", "splitstrategy", "splitbill");
        // The extra map copies each row's suplot1 onto billentry.lot of the inbound line it
        // produces.
        Map<String, Object> byBill = ScmcUtil.toImPurInBill("pur_saloutstock", "im_purinbill", "toIn",
                Arrays.asList(deliveryRow(id(pm), pmEntry, "903", 5, "L3"), deliveryRow(id(pm), pmEntry, "904", 3, "L4")),
                Collections.singletonMap("suplot1", "billentry.lot"));
        assertEquals(Boolean.TRUE, byBill.get("succed"));
        Collection<?> ids = (Collection<?>) byBill.get("data");
        // Two rows on one order entry cannot share a bill in this mode, so two inbound bills are
        // created and their ids come back under "data".
        assertEquals(2, ids.size());
        Map<String, BigDecimal> qtyByLot = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("im_purinbill", "billentry.lot lot,billentry.qty qty",
                new QFilter("id", "in", new ArrayList<>(ids)).toArray())) {
            qtyByLot.put(row.getString("lot"), row.getBigDecimal("qty"));
        }
        // Each bill carries its own row: lot L3 has 5 and lot L4 has 3.
        assertEquals(0, num(5).compareTo(qtyByLot.get("L3")));
        assertEquals(0, num(3).compareTo(qtyByLot.get("L4")));
    }

    @Test
    public void collaborativeOrderBecomesAnAuditedSupplyChainOrderAndIsLinked() {
        EntityMetadataCache.declare("pm_purorderbill", "billno,billstatus,billtype=bos_billtype,biztype=bd_biztype,"
                + "exratetable=bd_exratetable,billentry(qty)");
        // Base data saved by number; the pm order's bill type asserted below is this record.
        DynamicObject billType = save("bos_billtype", "number", "pm_PurOrderBill_STD_BT_S");
        save("bd_biztype", "number", "110");
        save("bd_exratetable", "number", "HLB01");
        DynamicObject order = saveBill("pur_order", of("billno", "PO-1"), of("qty", 2), of("qty", 3));
        rule("toPm", "pur_order", "pm_purorderbill", "materialentry", "billentry",
                "billno", "billno", "billentry.qty", "materialentry.qty");

        // Converts the order through rule toPm; the result is found by the billno the rule copied.
        ScmcUtil.toPmPurOrder(Collections.singletonList(load(order)));

        DynamicObject pm = BusinessDataServiceHelper.loadSingle("pm_purorderbill", new QFilter("billno", "=", "PO-1").toArray());
        // The pm order ends audited ("C"), not in draft.
        assertEquals("C", pm.getString("billstatus"));
        assertEquals(billType.getPkValue(), pm.getDynamicObject("billtype").getPkValue());
        DynamicObjectCollection pmLines = pm.getDynamicObjectCollection("billentry");
        // The collaboration order is linked back line by line: its second line points at the pm
        // order and at the pm order's second line, which carries qty 3.
        assertEquals(id(pm), line(order, 1).getString("pobillid"));
        assertEquals(id(pmLines.get(1)), line(order, 1).getString("poentryid"));
        assertEquals(0, num(3).compareTo(pmLines.get(1).getBigDecimal("qty")));
    }

    @Test
    public void invoiceLineBecomesAPayableAndIsMarked() {
        EntityMetadataCache.declare("pur_invoice", "billno,entryentity1(srcbilltype1,srcentryid1,srcbillid1,isentrypay,entrypaybillno,entrypaytype)");
        EntityMetadataCache.declare("ap_finapbill", "billno,sourcebillid,detailentry(corebillid,e_sourcebillid,e_sourcebillentryid)");
        DynamicObject in = saveBillIn("im_purinbill", "billentry", of("billno", "IN-1"), of("qty", 4));
        // The source chain is inbound bill IN-1, then instock PI-1 pointing at it through
        // srcbillid and srcentryid, then invoice INV-1 whose line points at PI-1.
        DynamicObject instock = saveBill("pur_instock", of("billno", "PI-1"), of("srcbillid", id(in), "srcentryid", entryId(in, "billentry")));
        DynamicObject invoice = saveBillIn("pur_invoice", "entryentity1", of("billno", "INV-1"),
                of("srcbilltype1", "pur_instock", "srcentryid1", entryId(instock, "materialentry"), "srcbillid1", id(instock)));
        // The payable's number is the constant 'AP001', and each payable line records the inbound
        // bill and line it came from.
        rule("toAp", "im_purinbill", "ap_finapbill", "billentry", "detailentry", "billno", "'AP001'",
                "detailentry.e_sourcebillid", "id", "detailentry.e_sourcebillentryid", "billentry.id");

        // The method returns the created payable numbers as a printed list.
        assertEquals("[AP001]", ScmcUtil.toApFinapbill(Collections.singletonList(load(invoice))));

        DynamicObject marked = load(invoice).getDynamicObjectCollection("entryentity1").get(0);
        // The invoice line is marked as paid by entry and names its payable.
        assertEquals("1", marked.getString("isentrypay"));
        assertEquals("AP001", marked.getString("entrypaybillno"));
        assertEquals(1, QueryServiceHelper.query("ap_finapbill", "id", new QFilter[0]).size());

        // Source ids "1" match no instock line, so no inbound bill can be found.
        DynamicObject orphan = saveBillIn("pur_invoice", "entryentity1", of("billno", "INV-2"),
                of("srcbilltype1", "pur_instock", "srcentryid1", "1", "srcbillid1", "1"));
        try {
            ScmcUtil.toApFinapbill(Collections.singletonList(orphan));
            // Thrown outside the catch below, so the test fails when no exception comes.
            throw new AssertionError("an invoice without source bills must be refused");
        } catch (KDBizException e) {
            // The refusal is a KDBizException whose message names the missing inbound or receipt
            // source.
            assertTrue(e.getMessage().contains("未找到入库或收货源单"));
        }
    }

    @Test
    public void auditedInstockIsWrittenBackToOrderDeliveryAndSupplyChainStatus() {
        EntityMetadataCache.declare("im_purinbill", "billno,billentry(srcbillentity,srcsysbillno,srcbillentryid,srcsysbillid,srcsysbillentryid)");
        DynamicObject order = saveBill("pur_order", of("billno", "PO-1"), of("poentryid", "P1", "qty", 10, "basicqty", 10));
        DynamicObject delivery = saveBill("scp_saloutstock", of("billno", "DN-1", "billstatus", "C", "cfmstatus", "B"),
                of("poentryid", "P1", "qty", 10, "basicqty", 10));
        // The inbound line points at the delivery and its line through the srcsys fields.
        DynamicObject in = saveBillIn("im_purinbill", "billentry", of("billno", "IN-1"), of("srcbillentity", "pm_purorderbill",
                "srcsysbillno", "DN-1", "srcsysbillid", id(delivery), "srcsysbillentryid", entryId(delivery, "materialentry")));
        // The instock line points at the inbound bill and at order entry P1 and pm order "77"; its
        // quantity is 10 in both units.
        DynamicObject instock = saveBill("pur_instock", of("billno", "PI-1"), of("poentryid", "P1", "pobillid", "77",
                "qty", 10, "basicqty", 10, "srcbillid", id(in), "srcentryid", entryId(in, "billentry")));
        // The collaboration order that the status message should cover, found by pobillid "77".
        saveBill("scp_order", of("billno", "SO-1", "cfmstatus", "B", "logstatus", "C"), of("pobillid", "77", "poentryid", "P1"));
        save("pbd_apiconfig", "apitype", "CQ", "enable", true);
        List<Object> sent = new ArrayList<>();
        // Captures the first argument of each upOrderStatus dispatch instead of calling the pm
        // service.
        DispatchServiceHelper.register("scmc", "pm", "PmSupColService", "upOrderStatus", args -> sent.add(args[0]));

        assertTrue(ScmcUtil.writeBackData(new DynamicObject[]{load(instock)}, "audit"));

        // Audit writes 10 base units in to both the order line and the delivery line, found
        // through the chain instock, inbound bill, delivery.
        assertEquals(0, num(10).compareTo(line(order, 0).getBigDecimal("suminstockbaseqty")));
        assertEquals(0, num(10).compareTo(line(delivery, 0).getBigDecimal("suminstockbaseqty")));
        Map<?, ?> status = (Map<?, ?>) sent.get(0);
        // The pm order id is sent as a Long, 77L, parsed from the "77" string.
        assertEquals(Collections.singletonList(77L), status.get("ids"));
        assertEquals("D", status.get("cfmstatus"));
        assertEquals("C", status.get("logstatus"));
    }

    @Test
    public void outsourcedReceiptsAreWrittenBackByTheirOwnBusinessType() {
        EntityMetadataCache.declare("pur_receipt", "businesstype=bd_biztype,materialentry(saloutid,saloutnum)");
        DynamicObject delivery = saveBill("scp_saloutstock", of("billno", "DN-1", "billstatus", "C"),
                of("poentryid", "P1", "qty", 10, "basicqty", 10));
        // A receipt of business type "140" with no order entry and base qty 1.
        DynamicObject mall = saveBill("pur_receipt", of("billno", "RC-1", "businesstype", save("bd_biztype", "number", "140")),
                of("basicqty", 1));
        // A receipt of business type "150" whose line names the delivery line directly through
        // saloutentryid.
        DynamicObject outsourced = saveBill("pur_receipt", of("billno", "RC-2", "businesstype", save("bd_biztype", "number", "150")),
                of("poentryid", "P1", "basicqty", 4, "saloutentryid", entryId(delivery, "materialentry")));
        // Mode type 2 applies only inside the try; finally restores 1 so that later tests run in
        // the default mode.
        LicenseServiceHelper.setModeType(2);
        try {
            assertTrue(ScmcUtil.writeBackData(new DynamicObject[]{load(mall), load(outsourced)}, "audit"));
        } finally {
            LicenseServiceHelper.setModeType(1);
        }
        // Only the "150" receipt's 4 reaches the delivery line; the other receipt's 1 does not add
        // to it.
        assertEquals(0, num(4).compareTo(line(delivery, 0).getBigDecimal("sumreceiptbaseqty")));
    }

    @Test
    public void eachOrderIsSentWithItsOwnLogisticsStatus() {
        saveBill("scp_order", of("billno", "SO-1", "logstatus", "C"), of("pobillid", "77"));
        saveBill("scp_order", of("billno", "SO-2", "logstatus", "B"), of("pobillid", "88"));
        Map<Object, Object> sent = new HashMap<>();
        // Keys each captured dispatch by the logistics status it sent, so one call per status
        // shows as one entry.
        DispatchServiceHelper.register("scmc", "pm", "PmSupColService", "upOrderStatus",
                args -> sent.put(((Map<?, ?>) args[0]).get("logstatus"), ((Map<?, ?>) args[0]).get("ids")));

        // The instock lines point at pm orders 77 and 88, whose collaboration orders have
        // different logistics statuses.
        ScmcUtil.updateScmcStatus(new DynamicObject[]{saveBill("pur_instock", of("billno", "PI-1"),
                of("pobillid", "77"), of("pobillid", "88"))}, "materialentry");

        // Two dispatches, each carrying only the ids with its status; a single call with both ids
        // would not equal this map.
        assertEquals(Map.of("C", List.of(77L), "B", List.of(88L)), sent);
    }

    @Test
    public void attachmentsAreCopiedToTargetBillsAndKeptForSavedOnes() {
        AttachmentServiceHelper.upload("pur_order", 5L, "attachmentpanel", Collections.singletonList(
                new HashMap<>(Map.of("uid", "u1", "name", "a.pdf", "size", 12, "url", "/a.pdf"))));
        DynamicObject target = saveBill("scp_saloutstock", of("billno", "DN-1"));

        // Source bill 5's attachments go to the target bills numbered "DN-1" in the same panel, so
        // the target is found by bill number.
        ScmcUtil.copyAttrmentRefToTarget("pur_order", "scp_saloutstock",
                Collections.singletonMap(5L, Collections.singletonList("DN-1")), "attachmentpanel", "attachmentpanel");
        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments("scp_saloutstock", target.getPkValue(), "attachmentpanel");
        assertEquals(1, copied.size());
        assertEquals("a.pdf", copied.get(0).get("name"));

        ConvertOperationResult result = pushWithAttachments("PO-1", "PO-2");
        // Only the first of the two pushed targets is passed as saved below.
        Object saved = result.loadTargetDataObjects(null, null).get(0).getPkValue();

        ScmcUtil.saveAttachmentPanelInfos(EntityMetadataCache.getDataEntityType("scp_saloutstock"), List.of(saved), result);

        // Only the saved target's attachment package is persisted for the delivery form.
        assertEquals(List.of(saved), keptAttachments());
    }

    @Test
    public void savedTargetsAroundAnUnsavedOneAllKeepTheirAttachments() {
        ConvertOperationResult result = pushWithAttachments("PO-1", "PO-2", "PO-3");
        List<DynamicObject> targets = result.loadTargetDataObjects(null, null);
        // The middle target is left out of the saved list.
        List<Object> saved = List.of(targets.get(0).getPkValue(), targets.get(2).getPkValue());

        ScmcUtil.saveAttachmentPanelInfos(EntityMetadataCache.getDataEntityType("scp_saloutstock"), saved, result);

        // Both saved targets keep their packages, in order; the unsaved one between them must not
        // shift the others' attachments.
        assertEquals(saved, keptAttachments());
    }

    /**
     * Saves one order per bill number, each with a line of qty 1, and persists an attachment
     * package with one empty item on its panel. It then pushes all of them to deliveries through
     * rule toDn and returns the conversion result.
     */
    private static ConvertOperationResult pushWithAttachments(String... orderNos) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (String no : orderNos) {
            DynamicObject order = saveBill("pur_order", of("billno", no), of("qty", 1));
            AttachmentInfoPackage pkg = new AttachmentInfoPackage();
            pkg.setFormId("pur_order");
            pkg.setPkId(order.getPkValue());
            pkg.setAttachmentInfo(Map.of("attachmentpanel", List.of(new AttachmentItemInfo())));
            pkg.persist();
            rows.add(new ListSelectedRow(order.getPkValue()));
        }
        rule("toDn", "pur_order", "scp_saloutstock", "materialentry", "materialentry", "billno", "billno");
        PushArgs args = new PushArgs();
        args.setRuleId("toDn");
        args.setSelectedRows(rows);
        return ConvertServiceHelper.push(args);
    }

    private static List<Object> keptAttachments() {
        List<Object> kept = new ArrayList<>();
        // Primary keys of the persisted packages for the delivery form, in persisted order.
        AttachmentInfoPackage.getPersisted().stream().filter(p -> "scp_saloutstock".equals(p.getFormId()))
                .forEach(p -> kept.add(p.getPkId()));
        return kept;
    }

    @Test
    public void lookupsAndSmallHelpers() {
        // With the default setup the receipt version check passes and the split strategy is
        // "splitrow".
        assertTrue(ScmcUtil.checkReceiptVersion());
        assertEquals("splitrow", ScmcUtil.checkSplitStrategy());
        SystemParamServiceHelper.setBillParameter("pur_saloutstock", "splitstrategy", "splitbill");
        Map<String, Object> billInfo = new HashMap<>();
        // Writes the strategy set just above into the bill info map.
        ScmcUtil.putSplitStrategyMap(billInfo);
        assertEquals("splitbill", billInfo.get("splitstrategy"));

        rule("toPm", "pur_order", "pm_purorderbill", "materialentry", "billentry");
        assertEquals("toPm", ScmcUtil.getRuleList("pur_order", "pm_purorderbill").get(0).getId());
        DynamicObject pm = saveBillIn("pm_purorderbill", "billentry", of("billno", "PM-1"), of("qty", 1));
        Long pmEntry = (Long) pm.getDynamicObjectCollection("billentry").get(0).getPkValue();
        BFTrackerServiceHelper.addLink("pur_order", 1L, 11L, "pm_purorderbill", (Long) pm.getPkValue(), pmEntry);
        assertEquals(pmEntry, ScmcUtil.getTargetBotpRelations("pur_order", "materialentry", List.of(11L)).get(0).getId().getEntryId());
        assertEquals(Long.valueOf(11L), ScmcUtil.getSourceBotpRelations("pm_purorderbill", "billentry", List.of(pmEntry)).get(0).getSId().getEntryId());
        assertEquals("PM-1", ScmcUtil.getScmcOrders(Collections.singleton(id(pm)))[0].getString("billno"));

        DynamicObject biz = save("bd_biztype", "number", "110");
        assertEquals(biz.getPkValue(), ScmcUtil.getBdByNumber("bd_biztype", "110").getPkValue());
        save("gl_accountbook", "org", 7L, "basecurrency", 1L, "exratetable", 2L);
        // The org's account book gives the defaults: basecurrency is returned under the key
        // "currency", and the exchange-rate table is returned as it is.
        assertEquals(Map.of("currency", 1L, "exratetable", 2L), ScmcUtil.getCurrencyDefaultValue(7L));
        // Strings are parsed to Longs in the same order.
        assertEquals(List.of(3L, 4L), ScmcUtil.getLongList(List.of("3", "4")));
    }
}
