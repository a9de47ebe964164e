/*
 * Drives a template list whose rows are split by two rows of tabs. The first row, tabap, holds
 * preset status tabs built from enabled pbd_list_status records for the list's entity. The second
 * row, tabap_plus, holds source tabs that split rows by the origin field. setFilter narrows the
 * list query to the selected status tab's condition and the selected source tab's origin value.
 * After binding, afterBindData takes the list's current filters, drops the ones those tabs
 * contributed, and re-queries to write a row count into each tab caption, hiding status tabs with
 * no matching preset.
 */
package kd.scm.common.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 采购模板列表界面插件
 */
public class PurTplCardListOfficePlugin extends AbstractListPlugin implements RowClickEventListener, ClickListener, TabSelectListener {

    /**
     * Each control is looked up by key and may be absent from the form layout, so listeners are
     * attached only when the control exists; both tab rows share tabSelected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Label label = this.getView().getControl("labelap");
        if (label != null) {
            label.addClickListener(this);
        }
        Tab tab = this.getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        Tab tab_plus = this.getView().getControl("tabap_plus");
        if (tab_plus != null) {
            tab_plus.addTabSelectListener(this);
        }
    }

    /**
     * Clearing the selection before the refresh keeps rows picked under the previous tab from
     * staying selected once the list is queried again through setFilter with the newly selected
     * tab.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Only the lookup case changes the view; the cast relies on the form having been opened with a
     * ListShowParameter.
     */
    @Override
    public void beforeBindData(EventObject e) {
        BillList billList = this.getControl("billlistap");
        // 选单界面，改列表为标准列表视图
        if (((ListShowParameter) this.getView().getFormShowParameter()).isLookUp()) {
            billList.setDefaultView("gridview");
        }
    }

    /**
     * The list's filters already hold what setFilter added for the selected tabs. They are removed
     * here so every status tab is counted against the same base filters, not just the rows of the
     * tab being shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BillList billList = this.getControl("billlistap");
        if (billList != null) {
            IListModel listModel = billList.getListModel();
            IListDataProvider provider = listModel.getProvider();
            if (provider != null) {
                List<QFilter> list = provider.getQFilters();
                List<QFilter> queryList = new ArrayList<>(8);

                String billFormId = billList.getEntityId();

                if (StringUtils.isNotEmpty(billFormId)) {

                    // The name field is loaded here, unlike in setFilter, because
                    // generatePresetTabNameMapping reads it for the captions.
                    Map<Object, DynamicObject> loadData = BusinessDataServiceHelper.loadFromCache(
                            "pbd_list_status",
                            "id,tabgroup,billfilterjson_tag,name",
                            new QFilter[]{new QFilter("enable", "=", "1")
                                    .and("sourcebill", "=", billFormId)});

                    Tab tab = this.getView().getControl("tabap");
                    // Without the status tab row the method returns, so no caption on either tab
                    // row is updated.
                    if (tab == null) {
                        return;
                    }
                    String currentTab = tab.getCurrentTab();
                    Map<String, QFilter> generatePresetTabMapping = generatePresetTabMapping(billFormId, loadData);
                    List<String> qfProperties = getQfilterProperties(currentTab, generatePresetTabMapping);
                    // A filter is kept only if its property is neither used by the current status
                    // tab's condition nor origin. For example, if the selected tab maps to a
                    // billstatus condition, every billstatus filter is dropped, including one the
                    // user set, while other list filters stay.
                    for(QFilter filter : list){
                        if (qfProperties != null && filter != null
                                && !qfProperties.contains(filter.getProperty())
                                && !"origin".equals(filter.getProperty())) {
                            queryList.add(filter);
                        }
                    }
                    // 当前tab上的 页签过滤
                    handleTab(billFormId, queryList, generatePresetTabMapping, loadData, true);
                    // 页签数量
                    handleTab_plus(billFormId, queryList);
                }
            }
        }
    }

    /**
     * 获取QFilter的Property
     */
    private List<String> getQfilterProperties(String currentTab, Map<String, QFilter> generatePresetTabMapping) {
        // Collects the top-level property of the tab's filter plus the property of each nested
        // filter from getNests(true), so a compound condition on a and b yields both. A tab with
        // no mapped filter yields an empty list, which leaves only origin filters to be dropped.
        List<String> properties = new ArrayList<>(8);
        QFilter qf = generatePresetTabMapping.get(currentTab);
        if (qf != null) {
            String property = qf.getProperty();
            properties.add(property);
            List<QFilter.QFilterNest> nests = qf.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter filter = nest.getFilter();
                properties.add(filter.getProperty());
            }
        }
        return properties;
    }

    /**
     * Runs before the list queries. It adds the selected status tab's preset condition. On the
     * source tab row it adds origin = 2 for pur_tab or origin = 1 for supplier_tab; any other
     * source tab, such as all_tab, adds nothing.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BillList billList = this.getControl("billlistap");
        String entityName = billList.getEntityId();
        Map<Object, DynamicObject> loadData = BusinessDataServiceHelper.loadFromCache(
                "pbd_list_status",
                "id,tabgroup,billfilterjson_tag",
                new QFilter[]{new QFilter("enable", "=", "1")
                        .and("sourcebill", "=", entityName)});

        Tab tab = this.getView().getControl("tabap");
        // Without the status tab row the method also returns before the source tab condition is
        // applied.
        if (tab == null) {
            return;
        }

        Map<String, QFilter> generatePresetTabMapping = generatePresetTabMapping(entityName, loadData);
        // 获取当前所在页签过滤值
        if (tab != null) {
            String currentTab = tab.getCurrentTab();
            QFilter qFilter = generatePresetTabMapping.get(currentTab);
            // Tabs whose preset JSON yields no condition map to null and add no filter.
            if (qFilter != null) {
                e.getQFilters().add(qFilter);
            }
        }

        // 第二页签
        Tab tab_plus = this.getView().getControl("tabap_plus");
        if (tab_plus != null) {
            String currentTab = tab_plus.getCurrentTab();
            if("pur_tab".equals(currentTab)){     // 单据来源
                e.getQFilters().add(new QFilter("origin", "=", "2"));
            }else if("supplier_tab".equals(currentTab)){
                e.getQFilters().add(new QFilter("origin", "=", "1"));
            }
        }
    }

    /**
     * Counts rows for each status tab under the base filters plus the current source tab's origin
     * condition, then rewrites each caption as name(count). Passing false for handlePresetTabs
     * skips all of it.
     */
    private void handleTab(String entityName, List<QFilter> filters,
                           Map<String, QFilter> generatePresetTabMapping,
                           Map<Object, DynamicObject> loadData,
                           boolean handlePresetTabs) {
        // tab预设方案
        if (!handlePresetTabs) {
            return;
        }
        // Works on a copy so the origin condition added here does not reach handleTab_plus, which
        // counts all origins from the same base list.
        List<QFilter> newfilters = new ArrayList<>(filters);

        // 第二页签过滤
        Tab tab_plus = this.getView().getControl("tabap_plus");
        if (tab_plus != null) {
            String currentTab = tab_plus.getCurrentTab();
            if ("pur_tab".equals(currentTab)) {     // 单据来源
                newfilters.add(new QFilter("origin", "=", "2"));
            } else if ("supplier_tab".equals(currentTab)) {
                newfilters.add(new QFilter("origin", "=", "1"));
            }
        }

        Map<String, Integer> countInfo = getDataCountInfo(entityName, generatePresetTabMapping, newfilters);
        Map<String, String> nameMapping = generatePresetTabNameMapping(loadData);

        // The text property is sent as a map from the current language name to the caption, so a
        // tab named Pending with 4 rows becomes Pending(4) in that language. A name with no count,
        // such as one from a record with an empty tabgroup, is hidden instead.
        for (Map.Entry<String, String> entry : nameMapping.entrySet()) {
            String key = entry.getKey();
            //Tab页签的多语言更新
            Map<String, Object> map = new HashMap<>(2);
            Map<String, Object> mulLanguageObj = new HashMap<>(2);
            Integer count = countInfo.get(key);
            if (count != null) {
                String value = entry.getValue();
                String pageTabMsg = String.format("%1$s(%2$d)", value, count);
                String currentLanguageName = Lang.get().name();
                mulLanguageObj.put(currentLanguageName, pageTabMsg);
                map.put("text", mulLanguageObj);
                this.getView().updateControlMetadata(key, map);
            } else {
                this.getView().setVisible(false, key);
            }
        }

        // Status tabs on the form that no enabled preset record backs are hidden; tab_0 stays
        // because it is always in nameMapping.
        Tab tabap = this.getView().getControl("tabap");
        List<Control> items = tabap.getItems();
        for (Control item : items) {
            String key = item.getKey();
            if (!nameMapping.containsKey(key)) {
                this.getView().setVisible(false, key);//隐藏Tab页签信息
            }
        }
    }

    /**
     * Writes localized captions such as All(10) onto the three source tabs. The counts come from
     * base filters that carry neither an origin nor a status tab condition, so All covers every
     * origin value and can exceed the other two counts summed.
     */
    private void handleTab_plus(String entityName, List<QFilter> filters) {
        Map<String, Integer> countInfo = getDataCountInfo_plus(entityName, filters);

        for (Map.Entry<String, Integer> entry : countInfo.entrySet()) {
            String key = entry.getKey();
            if("all_tab".equals(key) || "pur_tab".equals(key) || "supplier_tab".equals(key)) {
                Map<String, Object> mulLangeDetail = new HashMap<>(2);
                Map<String, Object> mulLangeObj = new HashMap<>(4);
                String pageTabMsg = "";
                if("all_tab".equals(key)){
                    pageTabMsg = String.format(ResManager.loadKDString("全部(%d)", "PurTplCardListOfficePlugin_1", "scm-sccore-common", new Object[0]), entry.getValue());
                }else if("pur_tab".equals(key)){
                    pageTabMsg = String.format(ResManager.loadKDString("采购方代理(%d)", "PurTplCardListOfficePlugin_2", "scm-sccore-common", new Object[0]), entry.getValue());
                }else if("supplier_tab".equals(key)){
                    pageTabMsg = String.format(ResManager.loadKDString("供应商发起(%d)", "PurTplCardListOfficePlugin_3", "scm-sccore-common", new Object[0]), entry.getValue());
                }
                String currentLanguageName = Lang.get().name();
                mulLangeObj.put(currentLanguageName, pageTabMsg);
                mulLangeDetail.put("text", mulLangeObj);
                this.getView().updateControlMetadata(key, mulLangeDetail);
            }else{
                this.getView().setVisible(false, key);
            }
        }
    }

    /**
     * 获取状态方案对应的筛选条件
     */
    private Map<String, QFilter> generatePresetTabMapping(String entityId,
                                                          Map<Object, DynamicObject> load) {
        // Maps each preset's tabgroup key to a QFilter built from its billfilterjson_tag. The JSON
        // is first read as a CRCondition. If that yields neither a filter condition nor an
        // expression, the JSON is read again as a plain FilterCondition. Any parse exception
        // leaves the tab mapped to null, which callers treat as adding no condition.
        Map<String, QFilter> tabStatusMapping = new HashMap<>();
        QFilter enabledFilter = new QFilter("enable", "=", "1").and("sourcebill", "=", entityId);
        // A null map triggers a load of its own without the name field, which this method does not
        // read.
        if (load == null) {
            load = BusinessDataServiceHelper.loadFromCache(
                    "pbd_list_status",
                    "id,tabgroup,billfilterjson_tag",
                    new QFilter[]{enabledFilter});
        }

        for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
            QFilter qFilter = null;
            DynamicObject data = entry.getValue();
            String tabKey = data.getString("tabgroup");
            String billfilterjson = data.getString("billfilterjson_tag");
            if (StringUtils.isNotEmpty(tabKey)) {
                CRCondition condition = null;
                try {
                    condition = StringUtils.isEmpty(billfilterjson) ? null
                            : SerializationUtils.fromJsonString(billfilterjson, CRCondition.class);
                    if (condition == null
                            || (condition.getFilterCondition() == null && StringUtils.isEmpty(condition.getExpression()))) {
                        FilterCondition filterCondition = StringUtils.isEmpty(billfilterjson) ? null
                                : SerializationUtils.fromJsonString(billfilterjson, FilterCondition.class);
                        condition = new CRCondition();
                        condition.setFilterCondition(filterCondition);
                    }
                } catch (Exception e) {
                }

                if (condition != null) {
                    // The entity type is resolved from the form configuration for each record so
                    // FilterBuilder can build the condition against the entity's fields.
                    String entityTypeId = FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityTypeId);
                    if (condition.getFilterCondition() != null) {
                        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition.getFilterCondition());
                        filterBuilder.buildFilter();
                        qFilter = filterBuilder.getQFilter();
                    }

                    // An expression is joined with AND onto the built filter, or used alone when
                    // there is no filter condition.
                    String expression = condition.getExpression();
                    if (StringUtils.isNotEmpty(expression)) {
                        if (qFilter != null) {
                            qFilter.and(QFilter.of(expression));
                        } else {
                            qFilter = QFilter.of(expression);
                        }
                    }
                }
                tabStatusMapping.put(tabKey, qFilter);
            }
        }
        // tab_0 is always present with 1=1, replacing any preset with the same key, so the All tab
        // counts the base filters alone.
        tabStatusMapping.put("tab_0", QFilter.of("1=1"));//全部过滤
        return tabStatusMapping;
    }

    /**
     * 获取Tab页签名称
     */
    private Map<String, String> generatePresetTabNameMapping(Map<Object, DynamicObject> loadData) {
        // Keys every loaded record by tabgroup with its name in the current locale, so the records
        // passed in must include the name field. Unlike generatePresetTabMapping, no record is
        // skipped for an empty tabgroup.
        Map<String, String> tabStatusMapping = new HashMap<>(8);
        for (Map.Entry<Object, DynamicObject> entry : loadData.entrySet()) {
            DynamicObject value = entry.getValue();
            String key = value.getString("tabgroup");
            ILocaleString name = value.getLocaleString("name");
            tabStatusMapping.put(key, name.getLocaleValue());
        }
        // tab_0 gets the localized All caption to match its 1=1 filter.
        tabStatusMapping.put("tab_0", ResManager.loadKDString("全部", "PurTplCardListOfficePlugin_0", "scm-sccore-common", new Object[0]));
        return tabStatusMapping;
    }

    /**
     * 计算Tab页签对应的数量
     */
    private Map<String, Integer> getDataCountInfo(String entityName, Map<String, QFilter> tabStatusMapping, List<QFilter> originfilters) {
        // Runs one query per tab with the base filters plus that tab's filter, when present, and
        // stores the id count under the tab key. Only one DataSet is open at a time: the previous
        // one is closed before the next query, and the finally block closes the last one even if a
        // query throws.
        DataSet dataSet = null;
        Map<String, Integer> resMap = new HashMap<>(8);
        try {
            for (Map.Entry<String, QFilter> entry : tabStatusMapping.entrySet()) {
                String key = entry.getKey();
                List<QFilter> filters = new ArrayList<>(originfilters);
                QFilter qFilter = tabStatusMapping.get(key);
                if (qFilter != null) {
                    filters.add(qFilter);
                }
                // 关闭上一个页签的数据集
                if (dataSet != null) {
                    dataSet.close();
                }
                dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        entityName, "id,billstatus", filters.toArray(new QFilter[filters.size()]), "createtime asc");
                // The count runs on a copy, leaving the queried set itself for this method to
                // close.
                int count = dataSet.copy().count("id", true);
                resMap.put(entry.getKey(), count);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return resMap;
    }

    /**
     * 第二页签的数量统计
     */
    private Map<String, Integer> getDataCountInfo_plus(String entityName,
                                                       List<QFilter> filters){
        // One query over the base filters feeds all three counts, and each count runs on its own
        // copy of the set. Rows with origin 2 count toward pur_tab and rows with origin 1 toward
        // supplier_tab, matching the conditions setFilter adds for those tabs.
        DataSet dataSet = null;
        Map<String, Integer> resMap = new HashMap<>();
        try {
            // 所有的模板数量
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    entityName, "id,origin", filters.toArray(new QFilter[filters.size()]), "createtime asc");
            int alldata = dataSet.copy().count("id", true);
            // 采购方代理过滤
            int count = dataSet.copy().filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    if("2".equals(row.getString("origin"))){
                        return true;
                    }
                    return false;
                }
            }).count("id", true);
            resMap.put("all_tab", alldata);
            resMap.put("pur_tab", count);
            resMap.put("supplier_tab", dataSet.copy().filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    return "1".equals(row.getString("origin"));
                }
            }).count("id", true));
        }finally {
            // Closed in finally so the query's set is released even if a count throws.
            if(dataSet != null){
                dataSet.close();
            }
        }

        return resMap;
    }
}
