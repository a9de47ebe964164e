/*
 * Drives a bill list opened from a workbench page whose custom parameters name a workbench bill
 * ("wobenchbill") and a tab ("invoiceCfgNumber"). The workbench bill selects a
 * PurWobenchListConfig whose maps are keyed by the tab number. setFilter adds the tab's stored
 * condition to the list query, and beforeBindData shows or hides the list's columns and operation
 * controls for the tab's entity. After operations the parent view's tab counts are refreshed,
 * either directly on "refresh" or through a client callback named "updateTabCount" that
 * clientCallBack answers.
 */
package kd.scm.common.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurInvoiceCfgUtils;
import kd.scm.common.checkmapping.PurWobenchListConfig;

public class PurWobenchListPlugin extends AbstractListPlugin {

    /**
     * Adds up to two filters for the current tab: one built from a serialized filter condition and
     * one from a text expression. Nothing is added when no config is found, or when the tab has a
     * blank condition or a blank entity number. A missing "invoiceCfgNumber" leaves the tab key as
     * "", so both maps are then looked up with that key.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterArrayList = e.getQFilters();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        if (null != showParam) {
            Map<String, Object> customeParams = showParam.getCustomParams();
            Object tabFieldObj = customeParams.get("invoiceCfgNumber");
            String tabField = "";
            if (null != tabFieldObj) {
                tabField = tabFieldObj.toString();
            }
            PurWobenchListConfig findPurWobenchListConfig = getPurWobenchListConfig(customeParams);
            if (findPurWobenchListConfig == null) {
                return;
            }
            Map<String, String> conditionRuleMap = findPurWobenchListConfig.getConditionRuleMap();
            if (conditionRuleMap == null || StringUtils.isBlank(conditionRuleMap.get(tabField))) {
                return;
            }
            String conditionValue = conditionRuleMap.get(tabField);
            Map<String, String> entryEntityMap = findPurWobenchListConfig.getEntryEntityMap();
            if (entryEntityMap == null || StringUtils.isBlank(entryEntityMap.get(tabField))) {
                return;
            }
            String entityNumber = entryEntityMap.get(tabField);
            QFilter qFilter = null;
            CRCondition condition = null;
            try {
                // The stored value is first read as a CRCondition. When that gives neither a
                // filter condition nor an expression, the same JSON is read again as a bare
                // FilterCondition and wrapped in a new CRCondition, so both stored shapes are
                // accepted.
                condition = StringUtils.isEmpty(conditionValue) ? null
                    : SerializationUtils.fromJsonString(conditionValue, CRCondition.class);
                if (condition == null
                    || condition.getFilterCondition() == null && StringUtils.isEmpty(condition.getExpression())) {
                    FilterCondition filterCondition = StringUtils.isEmpty(conditionValue) ? null
                        : SerializationUtils.fromJsonString(conditionValue, FilterCondition.class);
                    condition = new CRCondition();
                    condition.setFilterCondition(filterCondition);
                }
            } catch (Exception e1) {
                // nothing to do
            }
            // Parse exceptions are swallowed above. If the first read fails, condition stays null
            // and no filter is added. If only the second read fails, the first CRCondition is
            // kept, and since it has neither part nothing is added.
            if (condition != null) {
                // FilterBuilder needs the entity type of the tab's entity, reached through that
                // entity's form config, to turn the condition into a QFilter.
                String entityTypeId = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityTypeId);
                if (condition.getFilterCondition() != null) {
                    FilterBuilder filterBuilder = new FilterBuilder(entityType, condition.getFilterCondition());
                    filterBuilder.buildFilter();
                    qFilter = filterBuilder.getQFilter();
                    filterArrayList.add(qFilter);
                }
                String expression = condition.getExpression();
                if (StringUtils.isNotBlank(expression)) {
                    // The expression is passed to QFilter.of with an empty parameter array, so it
                    // has to be a complete filter text without placeholders.
                    filterArrayList.add(QFilter.of(expression, new Object[] {}));
                }
            }
        }
    }

    /**
     * Applies the tab's visibility settings before data is bound. Columns go through the list
     * control's view and operations through this form's view. Neither part runs unless the tab has
     * a non-blank entity number, and each part runs only when the config holds a map for the tab.
     */
    @Override
    public void beforeBindData(EventObject e) {
        BillList billList = this.getControl("billlistap");
        FormShowParameter showParam = this.getView().getFormShowParameter();
        if (null != showParam) {
            Map<String, Object> customeParams = showParam.getCustomParams();
            PurWobenchListConfig findPurWobenchListConfig = getPurWobenchListConfig(customeParams);
            if (findPurWobenchListConfig == null) {
                return;
            }
            Object tabObj = customeParams.get("invoiceCfgNumber");
            String tabField = "";
            if (null != tabObj) {
                tabField = tabObj.toString();
            }
            Map<String, String> entryEntityMap = findPurWobenchListConfig.getEntryEntityMap();
            if (entryEntityMap == null || StringUtils.isBlank(entryEntityMap.get(tabField))) {
                return;
            }
            String entityNumber = entryEntityMap.get(tabField);
            Map<String, Map<String, Boolean>> fieldVisiableMap = findPurWobenchListConfig.getFieldVisiableMap();
            if (fieldVisiableMap != null && fieldVisiableMap.get(tabField) != null) {
                // The entity's field properties and the tab's key-to-flag map are handed to
                // PurInvoiceCfgUtils.splitFields together with two empty lists. The method then
                // uses those lists to show and to hide columns.
                List<PurCheckMappingFieldProp> originFieldProps = PurInvoiceCfgUtils.getListFieldProps(entityNumber);
                Map<String, Boolean> map = fieldVisiableMap.get(tabField);
                List<String> showFields = new ArrayList<>(8);
                List<String> hiddenFields = new ArrayList<>(8);
                PurInvoiceCfgUtils.splitFields(originFieldProps, map, showFields, hiddenFields);
                setBillListVisiable(billList, showFields, true);
                setBillListVisiable(billList, hiddenFields, false);
            }
            Map<String, Map<String, Boolean>> opVisiableMap = findPurWobenchListConfig.getOpVisiableMap();
            if (opVisiableMap != null && opVisiableMap.get(tabField) != null) {
                // Operations are split the same way, but their keys are set on this form's view
                // directly, without the dot-to-underscore rewrite applied to columns.
                List<PurCheckMappingFieldProp> originOpProps = PurInvoiceCfgUtils.getListOpProps(entityNumber);
                Map<String, Boolean> map = opVisiableMap.get(tabField);
                List<String> showFields = new ArrayList<>(8);
                List<String> hiddenFields = new ArrayList<>(8);
                PurInvoiceCfgUtils.splitFields(originOpProps, map, showFields, hiddenFields);
                if (CollectionUtils.isNotEmpty(showFields)) {
                    this.getView().setVisible(true, showFields.toArray(new String[0]));
                }
                if (CollectionUtils.isNotEmpty(hiddenFields)) {
                    this.getView().setVisible(false, hiddenFields.toArray(new String[0]));
                }
            }

        }
    }

    /**
     * 单据列表表体显隐
     *
     * @param billList 单据列表
     * @param showFields 显示字段
     * @param visiable 显隐
     */
    private void setBillListVisiable(BillList billList, List<String> showFields, Boolean visiable) {
        if (CollectionUtils.isNotEmpty(showFields)) {
            for (String field : showFields) {
                // Column keys for dotted property paths use underscores, so "material.name" is set
                // on "material_name". The dot is escaped because replaceAll takes a regular
                // expression.
                String fieldNew = field.replaceAll("\\.", "_");
                billList.getView().setVisible(visiable, fieldNew);
            }
        }
    }

    /**
     * Returns null when "wobenchbill" is absent or blank, which every caller treats as "no config"
     * and stops. Otherwise the lookup is done by PurInvoiceCfgUtils with that workbench bill
     * number.
     */
    private PurWobenchListConfig getPurWobenchListConfig(Map<String, Object> customeParams) {
        Object wobenchbillObj = customeParams.get("wobenchbill");
        String wobenchbill = "";
        if (null != wobenchbillObj) {
            wobenchbill = wobenchbillObj.toString();
        }
        if (StringUtils.isBlank(wobenchbill)) {
            return null;
        }
        return PurInvoiceCfgUtils.findPurWobenchListConfig(wobenchbill);
    }

    /**
     * On "refresh" the list's rows are counted and the parent is updated directly. "close" and any
     * key starting with "export" do nothing. Every other operation schedules the "updateTabCount"
     * client callback.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("refresh".equals(operateKey)) {
            FormShowParameter showParam = this.getView().getFormShowParameter();
            Map<String, Object> customeParams = showParam.getCustomParams();
            Object tabFieldObj = customeParams.get("invoiceCfgNumber");
            IFormView parentView = this.getView().getParentView();
            if (parentView != null && tabFieldObj != null) {
                IFormView view = this.getView();
                BillList list = view.getControl("billlistap");
                // 获取总条数
                int queryCount = list.queryBillDataCount();
                // The parent's page cache holds a value under each tab number. That value is
                // passed on with the row count and the tab number.
                String name = parentView.getPageCache().get(tabFieldObj.toString());
                PurInvoiceCfgUtils.updateFieldCount(parentView, queryCount, name, tabFieldObj.toString());
                // sendFormAction sends the changes made on the parent view to the client, so the
                // updated count is shown there.
                this.getView().sendFormAction(parentView);
            }
        } else if (!"close".equals(operateKey) && !operateKey.startsWith("export")) {
            this.sendAction();
        }
    }

    /**
     * 发起callback回调
     */
    private void sendAction() {
        // Asks the client to call back into this form under the name "updateTabCount", with
        // duration 0 and asynchronously. clientCallBack recognises that name.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>(8);
        param.put("name", "updateTabCount");
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    // 覆写clientCallBack回调事件
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (Objects.nonNull(e) && !StringUtils.isEmpty(e.getName()) && e.getName().equals("updateTabCount")) {
            FormShowParameter showParam = this.getView().getFormShowParameter();
            if (showParam != null) {
                Map<String, Object> customeParams = showParam.getCustomParams();
                String isPur = "false";
                Object isPurObj = customeParams.get("isPur");
                if (isPurObj != null) {
                    isPur = isPurObj.toString();
                }
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    IPageCache pageCache = parentView.getPageCache();
                    String entityId = parentView.getEntityId();
                    PurInvoiceCfgUtils.updateTabCount(parentView, pageCache, isPur, entityId);
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }

    // 关闭当前form时，同时关闭父form
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent is closed only when this list was opened with a non-empty "wobenchbill", so
        // lists opened without a workbench bill close alone. sendFormAction then sends the
        // parent's close to the client.
        super.beforeClosed(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object wobenchbillObj = customParams.get("wobenchbill");
        String wobenchbill = "";
        if (wobenchbillObj != null) {
            wobenchbill = wobenchbillObj.toString();
        }
        if (StringUtils.isNotEmpty(wobenchbill)) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(parentView);
            }
        }
    }
}
