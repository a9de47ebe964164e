/*
 * Tests the template card list plug-in on five saved templates. Opening a pur_tplcard list runs
 * the plug-in's hooks, which label a scheme tab bar built from enabled pbd_list_status rows of
 * this bill, and an origin tab bar split by the origin field. Each label carries a count, and
 * selecting a tab clears the list selection and refreshes the list with both bars' filters. A
 * scheme filter that cannot be parsed acts as no filter.
 */
package kd.scm.common.form;

import static kd.scm.PurchaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.IFormController;
import kd.scm.HostTestBase;

public class PurTplCardListOfficePluginTest extends HostTestBase {
    /**
     * Entity key of the template bill used throughout.
     */
    private static final String TPL = "pur_tplcard";
    /**
     * A list-status filter selecting billstatus C, stored as JSON the way scheme rows hold it.
     */
    private static final String AUDITED = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\","
            + "\"compareType\":\"=\",\"value\":[{\"value\":\"C\"}]}]}}";

    private FormView view;
    private PurTplCardListOfficePlugin plugin;

    @Before
    public void declare() {
        EntityMetadataCache.declare(TPL, "billno,billstatus,origin,createtime");
        EntityMetadataCache.declare("pbd_list_status", "name,tabgroup,billfilterjson_tag,enable,sourcebill");
        // Two purchaser-agent templates (one audited), three supplier-initiated ones (two audited).
        String[][] templates = {{"2", "C"}, {"2", "A"}, {"1", "C"}, {"1", "C"}, {"1", "A"}};
        for (int i = 0; i < templates.length; i++) {
            save(TPL, "billno", "T" + i, "origin", templates[i][0], "billstatus", templates[i][1],
                    "createtime", new Date(1000L * i));
        }
    }

    @After
    public void closePages() {
        // Clears the pages FormView keeps statically, so one test's views do not carry into the
        // next.
        FormView.clearPages();
    }

    /** The host opens the template list: the list grid, the label, both tab bars and the plug-in. */
    private void open(boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(TPL);
        // With lookUp true the list ends up with the gridview default view; opened without lookup
        // it has none.
        parameter.setLookUp(lookUp);
        view = new FormView(parameter, null);
        plugin = new PurTplCardListOfficePlugin();
        view.addPlugin(plugin);
        // Registering listeners and then loading data is how the host runs the plug-in's hooks, so
        // labels are set before the tests read them.
        IFormController controller = view.getService(IFormController.class);
        controller.registerListener();
        controller.loadData();
    }

    @SuppressWarnings("unchecked")
    private String label(String key) {
        Map<String, Object> metadata = view.getControlMetadata(key);
        // Labels are read from the zh_CN text in control metadata; null means the plug-in never
        // set one.
        return metadata == null ? null : (String) ((Map<String, Object>) metadata.get("text")).get("zh_CN");
    }

    private BillList list() {
        return view.getControl("billlistap");
    }

    @Test
    public void tabsShowSchemeAndOriginCountsAndFilterTheList() {
        // Only enabled schemes of pur_tplcard become tabs, so the disabled one and the pur_order
        // one on tab_9 leave tab_9 hidden and unlabelled.
        save("pbd_list_status", "name", "已审核", "tabgroup", "tab_1", "billfilterjson_tag", AUDITED,
                "enable", "1", "sourcebill", TPL);
        save("pbd_list_status", "name", "停用", "tabgroup", "tab_9", "billfilterjson_tag", AUDITED,
                "enable", "0", "sourcebill", TPL);
        save("pbd_list_status", "name", "别的单据", "tabgroup", "tab_9", "enable", "1", "sourcebill", "pur_order");
        open(true);

        assertEquals("gridview", list().getDefaultView());
        assertEquals("全部(5)", label("tab_0"));
        // Three of the five templates have status C.
        assertEquals("已审核(3)", label("tab_1"));
        assertNull(label("tab_9"));
        assertEquals(Boolean.FALSE, view.isVisible("tab_9"));
        // tab_1 never gets a visibility value (null), unlike tab_9's explicit false.
        assertNull(view.isVisible("tab_1"));
        assertEquals("全部(5)", label("all_tab"));
        // Origin "2" counts as purchaser agent, 2 templates, and origin "1" as supplier initiated,
        // 3 templates.
        assertEquals("采购方代理(2)", label("pur_tab"));
        assertEquals("供应商发起(3)", label("supplier_tab"));
        assertEquals(5, list().queryBillDataCount());

        // The user picks the scheme tab, then the supplier tab: each clears the selection and refreshes.
        list().selectRows(new ListSelectedRow(1L));
        view.<Tab>getControl("tabap").selectTab("tab_1");
        assertTrue(list().getSelectedRows().isEmpty());
        assertEquals(3, list().queryBillDataCount());
        view.<Tab>getControl("tabap_plus").selectTab("supplier_tab");
        // Each of the two tab selections refreshed the list once.
        assertEquals(2, list().getRefreshCount());
        // Supplier origin with the audited scheme leaves T2 and T3.
        assertEquals(2, list().queryBillDataCount());

        // Binding again counts each scheme tab within the supplier tab, and each origin tab within all schemes.
        plugin.afterBindData(new EventObject(view));
        // Supplier templates are 3, of which 2 are audited; the origin labels keep 2 and 3 even
        // though tab_1 is selected.
        assertEquals("全部(3)", label("tab_0"));
        assertEquals("已审核(2)", label("tab_1"));
        assertEquals("采购方代理(2)", label("pur_tab"));
        assertEquals("供应商发起(3)", label("supplier_tab"));

        view.<Tab>getControl("tabap_plus").selectTab("pur_tab");
        // Purchaser agent and audited leaves only T0.
        assertEquals(1, list().queryBillDataCount());
    }

    @Test
    public void theSupplierTabCountsOnlySupplierInitiatedTemplates() {
        // T9 has no origin, so it counts under all (6) but not under supplier (3).
        save(TPL, "billno", "T9", "billstatus", "C", "createtime", new Date(9000L));
        open(false);

        assertEquals("全部(6)", label("all_tab"));
        assertEquals("供应商发起(3)", label("supplier_tab"));
    }

    @Test
    public void aSchemeWithUnreadableFilterCountsAndListsEveryRow() {
        save("pbd_list_status", "name", "坏方案", "tabgroup", "tab_1", "billfilterjson_tag", "{filterCondition:",
                "enable", "1", "sourcebill", TPL);
        open(false);

        // Opened without lookup, the list gets no default view.
        assertNull(list().getDefaultView());
        assertEquals("坏方案(5)", label("tab_1"));
        view.<Tab>getControl("tabap").selectTab("tab_1");
        assertEquals(5, list().queryBillDataCount());
        // Unlike the disabled scheme's tab, this tab never gets a visibility entry at all.
        assertFalse(view.getVisibility().containsKey("tab_1"));
    }
}
