/*
 * Opens pur_invoice_wobench with PurInvoiceWobenchFormPlugin and checks its two kinds of tabs.
 * Under createtabapchild, each pur_invoice scheme gets a page that embeds pur_invoice_listdy for
 * that scheme. List tabs declared by workbenchTab open the bill list with a filter and show a row
 * count in their caption. Counts are not set on open: the plugin queues an updateTabCount client
 * action and fills the captions when clientCallBack receives it, and selecting a list tab recounts
 * that tab.
 */
package kd.scm.common.form;

import static kd.scm.PurchaseData.caption;
import static kd.scm.PurchaseData.invoiceScheme;
import static kd.scm.PurchaseData.openForm;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.schemeView;
import static kd.scm.PurchaseData.workbenchTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.scm.HostTestBase;

/** The invoice workbench's scheme tabs and bill-list tabs. */
public class PurInvoiceWobenchFormPluginTest extends HostTestBase {
    /**
     * Filter for the list tab: billstatus equals C, so of I1 (C) and I2 (A) only I1 is counted.
     */
    static final String AUDITED = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\","
            + "\"compareType\":\"=\",\"value\":[{\"value\":\"C\"}]}]}}";

    private PurInvoiceWobenchFormPlugin plugin;

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pur_invoice_wobench");
        plugin = new PurInvoiceWobenchFormPlugin();
        return openForm(parameter, plugin);
    }

    @Test
    public void schemeTabsEmbedTheDynamicListAndListTabsShowCounts() {
        EntityMetadataCache.declare("pur_invoice", "billno,billstatus");
        save("pur_invoice", "billno", "I1", "billstatus", "C");
        save("pur_invoice", "billno", "I2", "billstatus", "A");
        workbenchTab("pur_invoice_wobench", "audited_tab", "已审核", "pur_invoice", AUDITED);

        FormView view = open();
        view.<Tab>getControl("tabap").selectTab("invoicecreate_tab");
        // With no scheme yet, selecting the create tab only shows a tip.
        assertEquals(Arrays.asList("请先在“开票方案配置”中配置。"), view.getMessageTexts("tip"));

        // INV02 is registered before INV01, and SCP01 belongs to scp_invoice.
        invoiceScheme("INV02", "pur_invoice", "pur_invoice_listdy", new String[0]);
        invoiceScheme("INV01", "pur_invoice", "pur_invoice_listdy", new String[0]);
        invoiceScheme("SCP01", "scp_invoice", "scp_invoice_listdy", new String[0]);
        schemeView("INV01", "入库开票");
        view = open();
        Tab child = view.getControl("createtabapchild");
        List<String> childKeys = new ArrayList<>();
        for (Control page : child.getItems()) {
            childKeys.add(page.getKey());
        }
        // Pages are keyed by the lowercased scheme number, with INV01 first although it was
        // registered later; the scp_invoice scheme gets no page.
        assertEquals(Arrays.asList("inv01", "inv02"), childKeys);
        // The first page takes its caption from the scheme view of INV01.
        assertEquals("入库开票", child.getAddedControls().get(0).get("name"));
        // Opening activates the create tab, while the counts wait for the updateTabCount client
        // round trip.
        assertEquals(Arrays.asList("invoicecreate_tab"), view.<Tab>getControl("tabap").getActivatedTabs());
        assertEquals("updateTabCount", ((Map<?, ?>) view.getClientActions().get(0).getParam()).get("name"));

        // The client calls back: every list tab gets its caption and count.
        plugin.clientCallBack(new ClientCallBackEvent(view, "updateTabCount"));
        assertEquals("已审核(1)", caption(view, "audited_tab"));
        // The caption without its count is kept in the page cache under the tab key; the later
        // recount shows 2 in place of 1 rather than adding a second count.
        assertEquals("已审核", view.getPageCache().get("audited_tab"));

        // The create tab embeds the first scheme's list once; the other scheme tab embeds its own.
        view.<Tab>getControl("tabap").selectTab("invoicecreate_tab");
        view.<Tab>getControl("tabap").selectTab("invoicecreate_tab");
        // Selecting the create tab twice still shows only one embedded form.
        assertEquals(1, view.getShownForms().size());
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("pur_invoice_listdy", shown.getFormId());
        // The embedded list receives the scheme number, the bill entity and the workbench form id
        // as custom parameters, and it opens into the inv01 page.
        assertEquals("INV01", shown.getCustomParam("invoiceCfgNumber"));
        assertEquals("pur_invoice", shown.getCustomParam("entryKey"));
        assertEquals("pur_invoice_wobench", shown.getCustomParam("wobenchbill"));
        assertEquals("inv01", shown.getOpenStyle().getTargetKey());
        assertEquals(Arrays.asList("inv01", "inv01"), child.getActivatedTabs());
        child.selectTab("inv02");
        // Selecting the second page embeds INV02's list.
        assertEquals("INV02", view.getLastShownForm().getCustomParam("invoiceCfgNumber"));

        // A list tab opens the bill list with the workbench list plug-in and recounts its rows.
        save("pur_invoice", "billno", "I3", "billstatus", "C");
        view.<Tab>getControl("tabap").selectTab("audited_tab");
        ListShowParameter list = (ListShowParameter) view.getLastShownForm();
        assertEquals("pur_invoice", list.getBillFormId());
        // The list tab passes its own key as invoiceCfgNumber.
        assertEquals("audited_tab", list.getCustomParam("invoiceCfgNumber"));
        assertTrue(list.getCustPlugins().contains(PurWobenchListPlugin.class.getName()));
        assertEquals("已审核(2)", caption(view, "audited_tab"));
    }

    @Test
    public void aFormWithoutTheTabsStillOpens() {
        // This form has none of the tabs, yet it opens and still queues updateTabCount.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pur_invoice_wobench_notabs");
        FormView view = openForm(parameter, new PurInvoiceWobenchFormPlugin());
        assertEquals("updateTabCount", ((Map<?, ?>) view.getClientActions().get(0).getParam()).get("name"));
    }
}
