/*
 * Tests the workbench's embedded bill list plug-in. The list is opened with the workbench key and
 * a tab key as custom params, and the plug-in reads that tab's rule to filter the list and to show
 * or hide columns and toolbar items. After a refresh it recounts its own tab and writes the
 * caption into the parent workbench, while other operations queue an updateTabCount client action
 * that the callback answers. Closing the list also closes the workbench given as parent page.
 */
package kd.scm.common.form;

import static kd.scm.PurchaseData.caption;
import static kd.scm.PurchaseData.openForm;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.workbenchTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.scm.HostTestBase;

/** A workbench's embedded bill list: tab filter, columns and operations shown, tab counts. */
public class PurWobenchListPluginTest extends HostTestBase {

    @Test
    public void theTabRuleFiltersTheListAndCountsGoToTheWorkbench() {
        EntityMetadataCache.declare("pur_invoice", "billno,billstatus,billdate");
        FormMetadata invoiceForm = new FormMetadata();
        invoiceForm.setKey("pur_invoice");
        // Form metadata with two toolbar items, so the rule can hide one and leave the other
        // untouched.
        for (String item : new String[]{"tblaudit", "tbldel"}) {
            BarItemAp bar = new BarItemAp();
            bar.setKey(item);
            invoiceForm.getItems().add(bar);
        }
        FormMetadataCache.putFormMetadata(invoiceForm);
        save("pur_invoice", "billno", "I1", "billstatus", "C");
        save("pur_invoice", "billno", "I2", "billstatus", "C");
        save("pur_invoice", "billno", "I3", "billstatus", "A");
        // Audited bills, but not I2: a filter condition and an expression.
        String rule = "{\"expression\":\"billno <> 'I2'\"," + PurInvoiceWobenchFormPluginTest.AUDITED.substring(1);
        // Trailing strings set visibility, "f:" for a field column and "op:" for a toolbar item,
        // with true to show and false to hide.
        workbenchTab("pur_invoice_wobench", "audited_tab", "已审核", "pur_invoice", rule,
                "f:billno=true", "f:billdate=false", "op:tbldel=false");

        FormShowParameter workbenchParameter = new FormShowParameter();
        workbenchParameter.setFormId("pur_invoice_wobench");
        FormView workbench = new FormView(workbenchParameter, null);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pur_invoice");
        parameter.setCustomParam("wobenchbill", "pur_invoice_wobench");
        // The tab key travels under invoiceCfgNumber, the param the workbench also uses for scheme
        // numbers.
        parameter.setCustomParam("invoiceCfgNumber", "audited_tab");
        // The parent page id is how the plug-in finds the workbench to caption and to close.
        parameter.setParentPageId(workbench.getPageId());
        PurWobenchListPlugin plugin = new PurWobenchListPlugin();
        FormView view = openForm(parameter, plugin);

        BillList list = view.getControl("billlistap");
        assertEquals(1, list.queryBillDataCount());
        assertEquals(Boolean.TRUE, view.isVisible("billno"));
        assertEquals(Boolean.FALSE, view.isVisible("billdate"));
        assertEquals(Boolean.FALSE, view.isVisible("tbldel"));
        // tblaudit is not in the rule, so its visibility is never set.
        assertEquals(null, view.isVisible("tblaudit"));

        // Refresh recounts this tab on the workbench; another operation asks the client to recount all.
        save("pur_invoice", "billno", "I4", "billstatus", "C");
        // I4 is audited and not I2, so the refresh counts 2.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "refresh", null));
        assertEquals("已审核(2)", caption(workbench, "audited_tab"));
        // The new caption reaches the client through the workbench view's actions.
        assertTrue(view.getSentFormActions().contains(workbench));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "audit", null));
        assertEquals("updateTabCount", ((Map<?, ?>) view.getClientActions().get(0).getParam()).get("name"));
        save("pur_invoice", "billno", "I5", "billstatus", "C");
        // I5 raises the count to 3, and the callback also caches the bare tab name under the tab
        // key.
        plugin.clientCallBack(new ClientCallBackEvent(view, "updateTabCount"));
        assertEquals("已审核(3)", caption(workbench, "audited_tab"));
        assertEquals("已审核", workbench.getPageCache().get("audited_tab"));

        // Closing the list closes the workbench.
        plugin.beforeClosed(new BeforeClosedEvent(view));
        assertTrue(workbench.isClosed());
    }
}
