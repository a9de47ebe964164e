/*
 * Tests the delivery workbench plug-in. Opening activates the create tab and queues an
 * "updateTabCount" client action, which clientCallBack answers by recounting the bill-list tabs.
 * Selecting the create tab opens the delivery dynamic list inside that tab with the delivery
 * scheme's number, or shows a tip when no delivery scheme exists. Selecting a list tab opens its
 * bill list and refreshes its count, and the last test shows the embedded list closing the
 * workbench that opened it.
 */
package kd.scm.common.form;

import static kd.scm.PurchaseData.caption;
import static kd.scm.PurchaseData.invoiceScheme;
import static kd.scm.PurchaseData.openForm;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.workbenchTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.scm.HostTestBase;

/** The delivery workbench's create tab and bill-list tabs. */
public class PurSaloutstockWobenchFormPluginTest extends HostTestBase {
    /**
     * Kept so the test can call clientCallBack directly.
     */
    private PurSaloutstockWobenchFormPlugin plugin;

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pur_saloutinstock_wobench");
        parameter.setCustomParam("isPur", "true");
        plugin = new PurSaloutstockWobenchFormPlugin();
        return openForm(parameter, plugin);
    }

    @Test
    public void createTabShowsTheDeliveryListAndListTabsShowCounts() {
        EntityMetadataCache.declare("pur_saloutstock", "billno,billstatus");
        // Only S1 has status C, which the AUDITED tab filter selects, so the first count is 1.
        save("pur_saloutstock", "billno", "S1", "billstatus", "C");
        save("pur_saloutstock", "billno", "S2", "billstatus", "B");
        workbenchTab("pur_saloutinstock_wobench", "audited_tab", "已审核", "pur_saloutstock",
                PurInvoiceWobenchFormPluginTest.AUDITED);

        FormView view = open();
        Tab tabs = view.getControl("tabap");
        assertEquals(Arrays.asList("create_tab"), tabs.getActivatedTabs());
        assertEquals("updateTabCount", ((Map<?, ?>) view.getClientActions().get(0).getParam()).get("name"));
        tabs.selectTab("create_tab");
        // No scheme is saved yet, so selecting the create tab only raises this tip and opens
        // nothing.
        assertEquals(Arrays.asList("请先在开票方案配置中配置方案。"), view.getMessageTexts("tip"));

        // Two schemes of different entry types; the workbench opens SO01 because it is the one for
        // pur_saloutstock.
        invoiceScheme("SO01", "pur_saloutstock", "pur_saloutstock_listdy", new String[0]);
        invoiceScheme("INV01", "pur_invoice", "pur_invoice_listdy", new String[0]);
        plugin.clientCallBack(new ClientCallBackEvent(view, "updateTabCount"));
        assertEquals("已审核(1)", caption(view, "audited_tab"));

        // The create tab shows the delivery list on every selection.
        tabs.selectTab("create_tab");
        tabs.selectTab("create_tab");
        // Each of the two selections opens the list again; the earlier selection without a scheme
        // opened nothing.
        assertEquals(2, view.getShownForms().size());
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("pur_saloutstock_listdy", shown.getFormId());
        assertEquals("SO01", shown.getCustomParam("invoiceCfgNumber"));
        assertEquals("pur_saloutstock", shown.getCustomParam("entryKey"));
        // wobenchbill tells the embedded list which workbench to act on, which the closing test
        // relies on.
        assertEquals("pur_saloutinstock_wobench", shown.getCustomParam("wobenchbill"));
        assertEquals("create_tab", shown.getOpenStyle().getTargetKey());

        // A list tab loads its bill list once and writes the count of the audited deliveries.
        save("pur_saloutstock", "billno", "S3", "billstatus", "C");
        tabs.selectTab("audited_tab");
        tabs.selectTab("audited_tab");
        // The repeated selection of the audited tab adds no form: 3 is the two create-tab lists
        // plus one bill list.
        assertEquals(3, view.getShownForms().size());
        ListShowParameter list = (ListShowParameter) view.getLastShownForm();
        assertEquals("pur_saloutstock", list.getBillFormId());
        assertEquals("audited_tab", list.getOpenStyle().getTargetKey());
        assertEquals("已审核(2)", caption(view, "audited_tab"));
        // The selected tab key is kept in the page cache.
        assertEquals("audited_tab", view.getPageCache().get("currentTabKey"));
    }

    @Test
    public void closingTheDeliveryListClosesTheWorkbench() {
        invoiceScheme("SO01", "pur_saloutstock", "pur_saloutstock_listdy", new String[0]);
        FormView workbench = open();
        workbench.<Tab>getControl("tabap").selectTab("create_tab");

        // Opens the list with the exact parameters the workbench passed, so wobenchbill links it
        // back.
        FormView list = openForm(workbench.getLastShownForm(), new PurSaloutstockListdyPlugin());
        list.<Toolbar>getControl("tbmain").fireItemClick("tblclose");
        assertTrue(workbench.isClosed());
    }
}
