/*
 * Tests SerialNumberHelper in two roles. On the delivery form it answers the toolbar's
 * serial-number items by opening the enter, view or import dialog for the one selected line, or by
 * showing a tip when a guard fails. As an operation handler it creates serial master records
 * (bd_snmainfile) from the bill-serial relations on audit and deletes them on unaudit. The form
 * tests build a FormView in memory with DeliveryPlugin attached, click items, and read back the
 * tip or the last shown form. The @Before step saves the org, a serial-enabled and a plain
 * inventory record, and a unit.
 */
package kd.scm.common.util;

import static kd.scm.PurchaseData.load;
import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static kd.scm.PurchaseData.saveBillIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;

public class SerialNumberHelperTest extends HostTestBase {
    /**
     * Tip expected when entering or importing on a bill that is not in draft.
     */
    private static final String NOT_DRAFT = "只有暂存状态的单据才能录入序列号。";

    /** The delivery bill's plug-in as the host runs it: the toolbar's serial-number items go to the helper. */
    public static class DeliveryPlugin extends AbstractBillPlugIn {
        @Override
        public void registerListener(EventObject e) {
            addItemClickListeners("tbmain");
        }

        @Override
        public void itemClick(ItemClickEvent e) {
            SerialNumberHelper.handleSNNumber(this, e);
        }
    }

    private DynamicObject org;
    private DynamicObject serial;
    private DynamicObject plain;
    private DynamicObject unit;
    /**
     * Set by open and used by click, so every test opens a bill before clicking.
     */
    private FormView view;

    @Before
    public void declare() {
        PurchaseData.declare();
        EntityMetadataCache.declare("sbs_billsnrelation", "billid,entryid,entrykey,billtype,entryentity(snnumber,remark)");
        org = save("bos_org", "number", "ORG");
        serial = save("bd_materialinventoryinfo", "enableserial", true);
        plain = save("bd_materialinventoryinfo", "enableserial", false);
        unit = save("bd_measureunits", "number", "PCS");
    }

    /** The host opens the bill's form: a view over the model, its entry grid and toolbar, the plug-in. */
    private FormView open(DynamicObject bill) {
        view = new FormView("scp_saloutstock");
        view.setModel(new DataModel(bill));
        view.addControl(new EntryGrid("materialentry"));
        view.addControl(new Toolbar("tbmain"));
        DeliveryPlugin plugin = new DeliveryPlugin();
        view.addPlugin(plugin);
        // Registering by hand is what makes clicks fired on "tbmain" reach itemClick.
        plugin.registerListener(new EventObject(view));
        return view;
    }

    /** Selects the rows, clicks the item; returns the tip shown, or null when none was. */
    private String click(String item, int... rows) {
        // Clears earlier output so each click's tip or form is read on its own.
        view.getMessages().clear();
        view.getShownForms().clear();
        // The focused row is the first selected one, or -1 when nothing is selected.
        view.<EntryGrid>getControl("materialentry").selectRows(rows, rows.length > 0 ? rows[0] : -1);
        view.<Toolbar>getControl("tbmain").fireItemClick(item);
        List<String> tips = view.getMessageTexts("tip");
        // A click either shows a tip or opens a form, never both.
        assertTrue(tips.isEmpty() || view.getShownForms().isEmpty());
        return tips.isEmpty() ? null : tips.get(0);
    }

    private DynamicObject draft(Object[]... lines) {
        // Status "A" is the draft status that entering and importing require.
        return saveBill("scp_saloutstock", of("billno", "DN-1", "billstatus", "A", "org", org), lines);
    }

    @Test
    public void theItemsOpenTheEnterViewAndImportDialogsForTheSelectedLine() {
        DynamicObject bill = load(draft(of("materialinventory", plain, "basicunit", unit, "basicqty", 1),
                of("materialinventory", serial, "material", 7L, "basicunit", unit, "basicqty", new BigDecimal("3.6"))));
        open(bill);
        DynamicObject line = bill.getDynamicObjectCollection("materialentry").get(1);

        assertNull(click("entersnnumber", 1));
        FormShowParameter enter = view.getLastShownForm();
        assertEquals("scp_entryserialnumber", enter.getFormId());
        assertEquals("录入序列号", enter.getCaption());
        assertEquals(ShowType.Modal, enter.getOpenStyle().getShowType());
        Map<String, Object> params = enter.getCustomParams();
        assertEquals(serial.getPkValue(), params.get("material"));
        assertEquals(unit.getPkValue(), params.get("unit"));
        // 3.6 arrives as the integer 3: the fraction is dropped, not rounded up to 4.
        assertEquals(3, params.get("qty"));
        assertEquals(bill.getPkValue(), params.get("billid"));
        assertEquals("scp_saloutstock", params.get("billtype"));
        assertEquals(line.getPkValue(), params.get("entryid"));
        assertEquals("materialentry", params.get("entrykey"));
        // The inventory org passed is the bill's org.
        assertEquals(org.getPkValue(), params.get("invorg"));
        // Entering passes no checkmodel; only viewing sets it to TRUE.
        assertNull(params.get("checkmodel"));

        assertNull(click("checksnnumber", 1));
        FormShowParameter check = view.getLastShownForm();
        assertEquals("scp_entryserialnumber", check.getFormId());
        assertEquals("查看序列号", check.getCaption());
        assertEquals(Boolean.TRUE, check.getCustomParam("checkmodel"));

        assertNull(click("importsnnumber", 1));
        FormShowParameter imported = view.getLastShownForm();
        assertEquals("sbs_importsn", imported.getFormId());
        assertEquals(ShowType.Modal, imported.getOpenStyle().getShowType());
        assertEquals(3, imported.getCustomParam("qty"));
        assertEquals("sbs_importsn", imported.getCloseCallBack().getActionId());
        // The import dialog calls back to the delivery plug-in under the action id "sbs_importsn".
        assertSame(view.getPlugins().get(0), imported.getCloseCallBack().getPlugin());
        assertTrue(imported.isHasRight());

        // Viewing works in any status; entering and importing need a draft.
        view.getModel().setValue("billstatus", "C");
        assertNull(click("checksnnumber", 1));
        assertEquals(NOT_DRAFT, click("entersnnumber", 1));
        assertEquals(NOT_DRAFT, click("importsnnumber", 1));
        // An item the helper does not handle shows nothing and opens nothing.
        assertNull(click("otheritem", 1));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    public void eachGuardShowsItsTipAndOpensNothing() {
        // Row 0 has no inventory record, row 1 is not serial-enabled, row 2 is serial-enabled
        // without a unit, and row 3 is complete.
        open(load(draft(of("basicunit", unit, "basicqty", 1),
                of("materialinventory", plain, "basicunit", unit, "basicqty", 1),
                of("materialinventory", serial, "basicqty", 1),
                of("materialinventory", serial, "basicunit", unit, "basicqty", 1))));
        assertEquals("请选择一行数据。", click("entersnnumber"));
        // Selecting no rows and selecting two rows give the same tip: exactly one row must be
        // selected.
        assertEquals("请选择一行数据。", click("entersnnumber", 2, 3));
        assertEquals("物料库存信息为空。", click("entersnnumber", 0));
        // The serial-enabled check applies to viewing as well as entering.
        assertEquals("当前物料未启用序列号管理，无法处理序列号。", click("checksnnumber", 1));
        assertEquals("当前计量单位为空。", click("entersnnumber", 2));

        // A line added on the form and not yet saved.
        int row = view.getModel().createNewEntryRow("materialentry");
        view.getModel().setValue("materialinventory", serial, row);
        view.getModel().setValue("basicunit", unit, row);
        // A row added on the form and not yet saved has no entry id to attach serials to.
        assertEquals("当前分录未保存，无法添加或查看序列号。", click("entersnnumber", row));
        // Row 3 is saved and complete, so it passes every guard.
        assertNull(click("entersnnumber", 3));

        // A new bill never saved.
        open(PurchaseData.bill("scp_saloutstock", of("billstatus", "A"),
                of("materialinventory", serial, "basicunit", unit, "basicqty", 1)));
        assertEquals("当前单据未保存，无法添加或查看序列号。", click("checksnnumber", 0));

        assertFalse(SerialNumberHelper.isEnableSerial(null));
        // A record without an enableserial value, here a unit, counts as not enabled.
        assertFalse(SerialNumberHelper.isEnableSerial(unit));
        assertFalse(SerialNumberHelper.isEnableSerial(plain));
        assertTrue(SerialNumberHelper.isEnableSerial(serial));
    }

    @Test
    public void auditCreatesSerialMasterRecordsAndUnauditDeletesThem() {
        DynamicObject bill = load(draft(of("materialinventory", serial, "material", 7L, "basicunit", unit),
                of("materialinventory", plain, "material", 8L, "basicunit", unit)));
        List<DynamicObject> lines = bill.getDynamicObjectCollection("materialentry");
        for (DynamicObject line : lines) {
            // Each line gets a relation holding SN1 and SN2 with remarks, so only the enabled
            // line's relation should produce master records.
            saveBillIn("sbs_billsnrelation", "entryentity",
                    of("billid", bill.getPkValue(), "entryid", line.getPkValue(), "entrykey", "materialentry",
                            "billtype", "scp_saloutstock"),
                    of("snnumber", "SN1", "remark", "first"), of("snnumber", "SN2", "remark", "second"));
        }
        // The same number on another material is another master record.
        save("bd_snmainfile", "number", "SN1", "material", 9L);

        SerialNumberHelper.handleSnMainFile(new BeforeOperationArgs("audit", new DynamicObject[]{bill}));
        List<DynamicObject> created = QueryServiceHelper.query("bd_snmainfile",
                "number,material,invorg,snstatus,enable,status,comment,masterfiletype",
                new QFilter[]{new QFilter("material", "=", 7L)}, "number");
        assertEquals(2, created.size());
        DynamicObject sn1 = created.get(0);
        // Each new record takes its comment from the relation's remark and its inventory org from
        // the bill, and has fixed snstatus, enable, status and master file type values.
        assertEquals(Arrays.asList("SN1", "first", "A", "1", "C", org.getPkValue(), 1401417099242528768L),
                Arrays.asList(sn1.get("number"), sn1.get("comment"), sn1.get("snstatus"), sn1.get("enable"),
                        sn1.get("status"), sn1.get("invorg"), sn1.get("masterfiletype")));
        assertEquals("SN2", created.get(1).get("number"));
        // The 2 new records for material 7 plus the existing one for material 9 make 3; the plain
        // line added none.
        assertEquals(3, materials().size());

        SerialNumberHelper.handleSnMainFile(new BeforeOperationArgs("unaudit", new DynamicObject[]{bill}));
        // Unaudit removes only the records this bill created.
        assertEquals(Collections.singletonList(9L), materials());
        SerialNumberHelper.handleSnMainFile(new BeforeOperationArgs("save", new DynamicObject[]{bill}));
        // Any other operation, here save, leaves the records as they are.
        assertEquals(1, materials().size());
    }

    private List<Object> materials() {
        // Material of every master record, in query order.
        return Arrays.asList(QueryServiceHelper.query("bd_snmainfile", "material", new QFilter[0]).stream()
                .map(row -> row.get("material")).toArray());
    }
}
