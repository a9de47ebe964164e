/*
 * Runs a purchase invoice to-do workbench whose tabs hold embedded dynamic forms or bill lists,
 * one sub tab per invoice configuration. After new data is created, a child tab page is added
 * under createtabapchild for each configuration, and an async client callback is queued so that
 * clientCallBack can refresh the tab counts. Each tab selection does three things: it reloads the
 * configurations, it resolves the dynamic form key from isPur and the entry bill key, and it opens
 * either a dynamic form or a bill list inside the selected tab. The page cache keeps currentTabKey
 * and loaded_<key> markers across requests, so a loaded sub tab form is not opened twice and the
 * list already showing is not rebuilt.
 */
package kd.scm.common.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurInvoiceCfgUtils;
import kd.scm.common.checkmapping.PurWobenchListConfig;

/**
 * 采购发票待办
 */
public class PurInvoiceWobenchFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Both tab containers send their selections to tabSelected, and either container may be absent
     * from the form, hence the null checks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        Tab tabchild = this.getView().getControl("createtabapchild");
        if (tabchild != null) {
            tabchild.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // isPur is a string custom parameter, and only the exact value "false" switches to the scp
        // dynamic form; null or any other value keeps the pur form.
        String isPur = (String) this.getView().getFormShowParameter().getCustomParam("isPur");
        String purInvoiceDyEntryKey = "pur_invoice_listdy";
        if ("false".equals(isPur)) {
            purInvoiceDyEntryKey = "scp_invoice_listdy";
        }
        // Each configuration's key becomes a tab key and invoiceCfgNumber, and its value becomes
        // the tab caption. The general configuration list is used only when the workbench-specific
        // lookup finds none.
        Map<String, String> invoiceCfgs = PurInvoiceCfgUtils.findPurInvoiceCfgsByWobenchListBill(purInvoiceDyEntryKey);
        if (CollectionUtils.isEmpty(invoiceCfgs)) {
            invoiceCfgs = PurInvoiceCfgUtils.findPurInvoiceCfgs();
        }

        Tab tabchild = this.getView().getControl("createtabapchild");
        // Each configuration becomes a tab page with a 20px top padding, keyed by its lowercased
        // code, so "CFG01" gives page key "cfg01". tabSelected lowercases the keys the same way,
        // so later lookups by tab key match.
        List<Map<String, Object>> subTabControls = new ArrayList<>(8);
        for (Map.Entry<String, String> entry : invoiceCfgs.entrySet()) {
            TabPageAp tabPageAp = new TabPageAp();
            Style style = new Style();
            Padding padding = new Padding();
            padding.setTop("20px");
            style.setPadding(padding);
            tabPageAp.setStyle(style);
            tabPageAp.setKey(entry.getKey().toLowerCase());
            tabPageAp.setName(new LocaleString(entry.getValue()));
            Map<String, Object> subTabControl = tabPageAp.createControl();
            // The created control map also carries the TabPageAp itself under the same lowercased
            // key before it is handed to addControls.
            subTabControl.put(entry.getKey().toLowerCase(), tabPageAp);
            subTabControls.add(subTabControl);
        }

        if (tabchild != null) {
            tabchild.addControls(subTabControls);
        }
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab == null ? null : tab.getCurrentTab();

        // invoicecreate_tab is activated only when tabap already reports a current tab.
        if (StringUtils.isNotEmpty(currentTab)) {
            tab.activeTab("invoicecreate_tab");
        }

        // Queued after the tabs exist so that the deferred updateTabCount callback can count
        // against them.
        this.sendAction();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        String isPur = (String) this.getView().getFormShowParameter().getCustomParam("isPur");
        String purInvoiceDyEntryKey = "pur_invoice_listdy";
        if ("false".equals(isPur)) {
            purInvoiceDyEntryKey = "scp_invoice_listdy";
        }
        IPageCache pageCache = this.getView().getPageCache();
        Map<String, String> invoiceCfgs = PurInvoiceCfgUtils.findPurInvoiceCfgsByWobenchListBill(purInvoiceDyEntryKey);
        if (CollectionUtils.isEmpty(invoiceCfgs)) {
            invoiceCfgs = PurInvoiceCfgUtils.findPurInvoiceCfgs();
        }

        // With no configurations at all, only a tip is shown and nothing is opened.
        if (CollectionUtils.isEmpty(invoiceCfgs)) {
            String message = ResManager.loadKDString("请先在“开票方案配置”中配置。", "PurInvoiceWobenchFormPlugin_0", "scm-sccore-common");
            this.getView().showTipNotification(message);
            return;
        }

        //入口单据标识
        String entryKey = (String) this.getView().getFormShowParameter().getCustomParam("entryKey");
        // Resolved once and passed as entryKey to whichever form or list is opened below.
        String invoiceEntryKey = getInvoiceEntryKey(tabKey, isPur, entryKey);
        // Every lowercased configuration key maps to the same dynamic form key, so a non-null
        // billFormId means the tab is a configuration sub tab.
        Map<String, String> billFormIdMap = new HashMap<>(8);
        for (Map.Entry<String, String> entry : invoiceCfgs.entrySet()) {
            billFormIdMap.put(entry.getKey().toLowerCase(), purInvoiceDyEntryKey);
        }

        // Insertion order follows the configuration map, which makes the first entry the default
        // sub tab. Each value restores the original-case code needed for invoiceCfgNumber.
        Map<String, String> subKeys = new LinkedHashMap<>(8);
        for (Map.Entry<String, String> entry : invoiceCfgs.entrySet()) {
            subKeys.put(entry.getKey().toLowerCase(), entry.getKey());
        }
        if ("invoicecreate_tab".equals(tabKey)) {
            Tab tabchild = this.getView().getControl("createtabapchild");
            if (CollectionUtils.isEmpty(invoiceCfgs)) {
                String message = ResManager.loadKDString("请先在“开票方案配置”中配置。", "PurInvoiceWobenchFormPlugin_0", "scm-sccore-common");
                this.getView().showTipNotification(message);
            } else {
                // 开票方案编码
                Map.Entry<String, String> next = subKeys.entrySet().iterator().next();
                // Selecting the parent tab redirects to the first configuration. For
                // configurations CFG1 then CFG2, sub tab "cfg1" is activated and the form opens
                // with invoiceCfgNumber "CFG1".
                tabKey = next.getKey();
                tabchild.activeTab(tabKey);
                pageCache.put("currentTabKey", tabKey);
                // The loaded_ marker is written before showForm, so any later selection of this
                // sub tab returns here without opening a second form.
                if (null != pageCache.get("loaded_" + tabKey)) {
                    return;
                }
                pageCache.put("loaded_" + tabKey, "1");
                String billFormId = billFormIdMap.get(tabKey);
                FormShowParameter parameter = new FormShowParameter();
                if (!StringUtils.isEmpty(billFormId)) {
                    parameter.setFormId(billFormId);
                    parameter.getOpenStyle().setShowType(ShowType.InContainer);
                    parameter.setCustomParam("invoiceCfgNumber", next.getValue());
                    parameter.setCustomParam("isPur", isPur);
                    parameter.setCustomParam("entryKey", invoiceEntryKey);
                    parameter.setCustomParam("wobenchbill", this.getView().getEntityId());
                    parameter.getOpenStyle().setTargetKey(tabKey);
                    this.getView().showForm(parameter);
                }
            }

        } else {
            String billFormId = billFormIdMap.get(tabKey);
            // A tab key that matches no configuration is treated as a list tab, and the tab key
            // itself is sent as invoiceCfgNumber.
            if (tabKey == null || !subKeys.containsKey(tabKey)) {
                String currentTabKey = pageCache.get("currentTabKey");
                // Reselecting the list tab already recorded as current does nothing, so the list
                // is not rebuilt in the same container.
                if (tabKey == null || !tabKey.equals(currentTabKey)) {
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setCustomParam("invoiceCfgNumber", tabKey);
                    listShowParameter.setCustomParam("isPur", isPur);
                    listShowParameter.setCustomParam("entryKey", invoiceEntryKey);
                    listShowParameter.setCustomParam("wobenchbill", this.getView().getEntityId());
                    // The list keeps the plugins registered on the entry bill's list form, and
                    // PurWobenchListPlugin is appended after them.
                    FormConfig formConfig = FormMetadataCache.getListFormConfig(invoiceEntryKey);
                    for (Plugin plugin : formConfig.getPlugins()) {
                        listShowParameter.addCustPlugin(plugin.getClassName());
                    }
                    listShowParameter.addCustPlugin("kd.scm.common.form.PurWobenchListPlugin");
                    listShowParameter.setBillFormId(invoiceEntryKey);
                    listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    StyleCss styleCss = new StyleCss();
                    styleCss.setWidth("100%");
                    styleCss.setHeight("750px");
                    listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                    listShowParameter.getOpenStyle().setTargetKey(tabKey);

                    this.getView().showForm(listShowParameter);

                    //更新页签名称
                    Map<String,Object> lspMaps = PurInvoiceCfgUtils.getFormService().createConfig(listShowParameter);
                    if(lspMaps.containsKey("pageId")){
                        String pageId = (String) lspMaps.get("pageId");
                        IFormView viewByPageId = PurInvoiceCfgUtils.getViewByPageId(pageId);
                        if(viewByPageId!=null){
                            viewByPageId.updateView();
                            BillList list =  viewByPageId.getControl("billlistap");
                            int queryCount = list.queryBillDataCount();
                            PurInvoiceCfgUtils.updateFieldCount(this.getView(), queryCount, this.getPageCache().get(tabKey), tabKey);
                        }
                    }

                }
            } else {
                // A configuration sub tab opens its dynamic form only on first selection, guarded
                // by the same loaded_ marker as the parent-tab path.
                if (null != pageCache.get("loaded_" + tabKey)) {
                    return;
                }
                pageCache.put("loaded_" + tabKey, "1");
                FormShowParameter parameter = new FormShowParameter();
                if (!StringUtils.isEmpty(billFormId)) {
                    parameter.setFormId(billFormId);
                    parameter.getOpenStyle().setShowType(ShowType.InContainer);
                    parameter.setCustomParam("invoiceCfgNumber", subKeys.get(tabKey));
                    parameter.setCustomParam("isPur", isPur);
                    parameter.setCustomParam("entryKey", invoiceEntryKey);
                    parameter.setCustomParam("wobenchbill", this.getView().getEntityId());
                    parameter.getOpenStyle().setTargetKey(tabKey);
                    this.getView().showForm(parameter);
                }
            }

            // Reached by both list and sub tab selections unless one of them returned early; the
            // parent-tab path records the redirected key itself.
            pageCache.put("currentTabKey", tabKey);
        }

    }

    /**
     * An explicit entryKey wins. Otherwise the workbench list config's entry entity map is looked
     * up by tab key, and the fallback is scp_invoice for isPur "false" or pur_invoice for anything
     * else. With no entryKey, no mapping and isPur null, the result is "pur_invoice".
     */
    private String getInvoiceEntryKey(final String tabKey, final String isPur, final String entryKey) {
        String invoiceEntryKey = "";
        if (entryKey == null || "".equals(entryKey)) {
            PurWobenchListConfig findPurWobenchListConfig = PurInvoiceCfgUtils
                    .findPurWobenchListConfig(this.getView().getEntityId());
            if (findPurWobenchListConfig != null) {
                Map<String, String> entryEntityMap = findPurWobenchListConfig.getEntryEntityMap();
                if (!CollectionUtils.isEmpty(entryEntityMap)) {
                    String configEntryKey = entryEntityMap.get(tabKey);
                    invoiceEntryKey = StringUtils.isNotEmpty(configEntryKey)?configEntryKey:invoiceEntryKey;
                }
            }
            if(StringUtils.isEmpty(invoiceEntryKey)){
                if ("false".equals(isPur)) {
                invoiceEntryKey = "scp_invoice";
                } else {
                    invoiceEntryKey = "pur_invoice";
                }
            }

        } else {
            invoiceEntryKey = entryKey;
        }
        return invoiceEntryKey;
    }

    private void sendAction() {
        // Asks the client to call back at once and asynchronously with name updateTabCount, which
        // arrives in clientCallBack.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>(8);
        param.put("name", "updateTabCount");
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Only the updateTabCount callback is handled, and it delegates the count refresh with the
        // view, page cache, isPur and workbench entity id.
        if (Objects.nonNull(e)
                && !StringUtils.isEmpty(e.getName()) && e.getName().equals("updateTabCount")) {
            String isPur = (String) this.getView().getFormShowParameter().getCustomParam("isPur");
            String entityKey = this.getView().getEntityId();
            IPageCache pageCache = this.getPageCache();
            IFormView view = this.getView();
            PurInvoiceCfgUtils.updateTabCount(view, pageCache, isPur, entityKey);
        }
    }
}
