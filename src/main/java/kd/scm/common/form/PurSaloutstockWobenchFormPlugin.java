/*
 * Runs a sales-out-stock to-do workbench on the single tab container tabap, where create_tab hosts
 * a dynamic form and every other tab hosts a bill list. isPur selects the scp dynamic form for
 * "false" and the pur one otherwise, and nothing opens unless configurations exist for that form.
 * List tabs get their bill key from the workbench list config's entry entity map. The page cache
 * key currentTabKey keeps the list tab already showing from being rebuilt. After new data, an
 * async updateTabCount client callback is queued and then handled in clientCallBack to refresh the
 * tab counts.
 */
package kd.scm.common.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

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
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurInvoiceCfgUtils;
import kd.scm.common.checkmapping.PurWobenchListConfig;

/***
 * 采购销售出库单待办
 */
public class PurSaloutstockWobenchFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Tab tab = this.getView().getControl("tabap");
        // create_tab is activated only when tabap already reports a current tab.
        String currentTab = tab.getCurrentTab();
        if (StringUtils.isNotEmpty(currentTab)) {
            tab.activeTab("create_tab");
        }
        this.sendAction();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        String isPur = (String) this.getView().getFormShowParameter().getCustomParam("isPur");
        IPageCache pageCache = this.getView().getPageCache();
        // The initial value is overwritten in both branches: only "false" gives
        // scp_saloutstock_listdy, while null, "true" or any other value gives
        // pur_saloutstock_listdy.
        String saloutstockDyEntryKey = "scp_saloutstock_listdy";
        if ("false".equals(isPur)) {
            saloutstockDyEntryKey = "scp_saloutstock_listdy";
        } else {
            saloutstockDyEntryKey = "pur_saloutstock_listdy";
        }
        Map<String, String> invoiceCfgs = PurInvoiceCfgUtils.findPurInvoiceCfgsByWobenchListBill(saloutstockDyEntryKey);

        if (CollectionUtils.isEmpty(invoiceCfgs)) {
            String message = ResManager.loadKDString("请先在开票方案配置中配置方案。", "PurInvoiceWobenchFormPlugin_0", "scm-sccore-common");
            this.getView().showTipNotification(message);
            return;
        }

        // Every entry is written under the same key "create_tab", so the map ends with one entry
        // holding the last configuration code. For codes A then B, the result is {"create_tab":
        // "B"}, which becomes invoiceCfgNumber.
        Map<String, String> subKeys = new LinkedHashMap<>(8);
        for (Map.Entry<String, String> entry : invoiceCfgs.entrySet()) {
            subKeys.put("create_tab", entry.getKey());
        }

        if ("create_tab".equals(tabKey)) {
            if(CollectionUtils.isEmpty(invoiceCfgs)) {
                String message = ResManager.loadKDString("请先在开票方案配置中配置方案。", "PurInvoiceWobenchFormPlugin_0", "scm-sccore-common");
                this.getView().showTipNotification(message);
            }else{
                // The entryKey custom parameter survives only when isPur is neither "true" nor
                // "false"; those two values replace it with the fixed bill key.
                String entryKey = (String) this.getView().getFormShowParameter().getCustomParam("entryKey");
                if ("false".equals(isPur)) {
                    entryKey = "scp_saloutstock";
                } else if ("true".equals(isPur)) {
                    entryKey = "pur_saloutstock";
                }

                // This branch sets no loaded marker, so each selection of create_tab calls
                // showForm again.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(saloutstockDyEntryKey);
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.setCustomParam("invoiceCfgNumber", subKeys.get(tabKey));
                parameter.setCustomParam("isPur", isPur);
                parameter.setCustomParam("entryKey", entryKey);
                parameter.setCustomParam("wobenchbill", this.getView().getEntityId());
                parameter.getOpenStyle().setTargetKey(tabKey);
                this.getView().showForm(parameter);
            }
        } else {
            // The selected tab key is mapped through the workbench list config to the bill whose
            // list is shown. It serves as entryKey, as the list form config source and as the bill
            // form id.
            PurWobenchListConfig findPurWobenchListConfig = PurInvoiceCfgUtils.findPurWobenchListConfig(this.getView().getEntityId());
            Map<String, String> entryEntityMap = findPurWobenchListConfig.getEntryEntityMap();
            String currentEntryKey = entryEntityMap.get(tabKey);
            String currentTabKey = pageCache.get("currentTabKey");
            // Reselecting the list tab already recorded as current returns before any list is
            // built.
            if (tabKey.equals(currentTabKey)) {
                return;
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setCustomParam("invoiceCfgNumber", tabKey);
            listShowParameter.setCustomParam("isPur", isPur);
            listShowParameter.setCustomParam("entryKey", currentEntryKey);
            listShowParameter.setCustomParam("wobenchbill", this.getView().getEntityId());
            FormConfig formConfig = FormMetadataCache.getListFormConfig(currentEntryKey);
            // The bill's own list plugins are kept, and PurWobenchListPlugin is appended after
            // them.
            for (Plugin plugin : formConfig.getPlugins()) {
                listShowParameter.addCustPlugin(plugin.getClassName());
            }
            listShowParameter.addCustPlugin("kd.scm.common.form.PurWobenchListPlugin");
            listShowParameter.setBillFormId(currentEntryKey);
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("100%");
            styleCss.setHeight("750px");
            listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            listShowParameter.getOpenStyle().setTargetKey(tabKey);

            this.getView().showForm(listShowParameter);

            // createConfig yields the pageId of the embedded list. Its controller registers
            // listeners and loads data so billlistap can report a row count, and that count plus
            // the value cached under tabKey go to updateFieldCount.
            Map<String,Object> lspMaps =  PurInvoiceCfgUtils.getFormService().createConfig(listShowParameter);
            if(lspMaps.containsKey("pageId")){
                String pageId = (String) lspMaps.get("pageId");
                IFormView viewByPageId = PurInvoiceCfgUtils.getViewByPageId(pageId);
                if(viewByPageId!=null){
                    IFormController formController = viewByPageId.getService(IFormController.class);
                    formController.registerListener();
                    formController.loadData();
                    BillList list =  viewByPageId.getControl("billlistap");
                    int queryCount = list.queryBillDataCount();
                    PurInvoiceCfgUtils.updateFieldCount(this.getView(), queryCount, this.getPageCache().get(tabKey), tabKey);
                }
            }
            // Recorded only for list tabs, since the create_tab branch never writes currentTabKey.
            pageCache.put("currentTabKey", tabKey);
        }
    }

    private void sendAction() {
        // Asks the client to call back at once and asynchronously with name updateTabCount, which
        // is received by clientCallBack.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<String, Object>(8);
        param.put("name", "updateTabCount");
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Only the updateTabCount callback is handled; the tab count refresh is delegated with
        // isPur, the workbench entity id and the page cache.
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
