/*
 * Reads purchase invoicing schemes and workbench bill-list tab settings from their stored records
 * into PurInvoiceCfg and PurWobenchListConfig. It lists entity fields and toolbar items as
 * PurCheckMappingFieldProp entries, which splitFields sorts into shown and hidden keys.
 * findPurWobenchListConfig feeds both updateFieldCount and updateTabCount. updateTabCount reads
 * each tab's config, opens the tab's list as a child page of the workbench through the form
 * service, counts its rows, closes it and writes "caption(count)" into the tab control. The class
 * holds no state of its own, so every call reads the stored configuration again.
 */
package kd.scm.common.checkmapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormService;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开票（发货）方案工具类。
 * Schemes are kept in pur_invoicecfg: header number, targetbill, wobenchlistbill and
 * wobenchlistentitykey; entry "sourceentry" with one row per source entity (sourcebill, plugin
 * class name); entry "colentry" with one row per mapped column (sourcebill, targetcol of the
 * workbench detail entry, sourcecol: a field path or expression on the source). The header's name is
 * the scheme's tab caption on a workbench; a source row's botprule is the conversion rule its lines
 * are pushed by; entry "fieldentry" (fieldkey, visible) shows or hides columns of the detail entry.
 * Workbench bill-list tabs are kept in pur_wobenchlistcfg, one record per tab: wobenchbill (the
 * workbench form), tabkey, name, entitykey (the bill listed), condition (the CRCondition or
 * FilterCondition JSON of its rows), entries "fieldentry" (fieldkey, visible) and "opentry" (opkey,
 * visible).
 */
public class PurInvoiceCfgUtils {

    private static final String INVOICE_CFG = "pur_invoicecfg";

    private static final String WOBENCH_LIST_CFG = "pur_wobenchlistcfg";

    /**
     * Custom plugin class attached to every list page that updateTabCount opens only to count its
     * rows.
     */
    private static final String WOBENCH_LIST_PLUGIN = "kd.scm.common.form.PurWobenchListPlugin";

    /**
     * Control key of the bill list inside a list page; updateTabCount takes the row count from
     * this control.
     */
    private static final String BILL_LIST = "billlistap";

    private PurInvoiceCfgUtils() {
    }

    /**
     * 按编号读取方案；null when no scheme has that number. Every source row gives a (possibly empty)
     * column map, in the order of the source rows.
     */
    public static PurInvoiceCfg findPurInvoiceCfgs(String number) {
        // The scheme number is the only filter, so a null result ends the lookup before any map is
        // built.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(INVOICE_CFG,
                new QFilter("number", "=", number).toArray());
        if (scheme == null) {
            return null;
        }
        PurInvoiceCfg cfg = new PurInvoiceCfg();
        cfg.setTargetBill(scheme.getString("targetbill"));
        cfg.setWobenchlistbill(scheme.getString("wobenchlistbill"));
        cfg.setWobenchlistentitykey(scheme.getString("wobenchlistentitykey"));
        // Source rows are read first, so each source bill has its plugin and empty column maps
        // before any column row is placed. A second row for the same source bill replaces the
        // plugin and starts fresh empty maps.
        for (DynamicObject source : scheme.getDynamicObjectCollection("sourceentry")) {
            String sourceBill = source.getString("sourcebill");
            cfg.getEntryPluginMap().put(sourceBill, source.getString("plugin"));
            // A blank rule is not stored, so a source without a rule has no key in the rule map.
            if (StringUtils.isNotBlank(source.getString("botprule"))) {
                cfg.getEntryBotpRuleMap().put(sourceBill, source.getString("botprule"));
            }
            // Two views of the same column rows: entryRowMap maps target column to source column
            // and entrySourceRowMap maps the reverse. LinkedHashMap keeps the order of the column
            // rows.
            cfg.getEntryRowMap().put(sourceBill, new LinkedHashMap<>(16));
            cfg.getEntrySourceRowMap().put(sourceBill, new LinkedHashMap<>(16));
        }
        for (DynamicObject col : scheme.getDynamicObjectCollection("colentry")) {
            String sourceBill = col.getString("sourcebill");
            Map<String, String> rowMap = cfg.getEntryRowMap().get(sourceBill);
            if (rowMap == null) {
                // A column of a source the scheme does not list is not queried.
                continue;
            }
            rowMap.put(col.getString("targetcol"), col.getString("sourcecol"));
            // The reverse map is keyed by sourcecol, so when two target columns are fed by one
            // source expression only the last survives there. Example: rows (target qty, source
            // qty) and (target baseqty, source qty) give entryRowMap {qty:qty, baseqty:qty} and
            // entrySourceRowMap {qty:baseqty}.
            cfg.getEntrySourceRowMap().get(sourceBill).put(col.getString("sourcecol"), col.getString("targetcol"));
        }
        for (DynamicObject field : scheme.getDynamicObjectCollection("fieldentry")) {
            // Visibility is keyed by field key alone, not by source, and a later row for the same
            // key overrides an earlier one.
            cfg.getEntryRowBillVisiableMap().put(field.getString("fieldkey"), field.getBoolean("visible"));
        }
        return cfg;
    }

    /**
     * 全部方案：scheme number → name (the number when the name is blank), in number order.
     */
    public static Map<String, String> findPurInvoiceCfgs() {
        return schemeNames(null);
    }

    /**
     * 工作台列表表单的方案：the schemes whose wobenchlistbill is that form, as findPurInvoiceCfgs gives
     * them; empty when none.
     */
    public static Map<String, String> findPurInvoiceCfgsByWobenchListBill(String wobenchListBill) {
        return schemeNames(new QFilter("wobenchlistbill", "=", wobenchListBill));
    }

    /**
     * Shared by both listing methods; a null filter queries every scheme.
     */
    private static Map<String, String> schemeNames(QFilter filter) {
        Map<String, String> schemes = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(INVOICE_CFG, "number,name",
                filter == null ? null : filter.toArray(), "number")) {
            String number = row.getString("number");
            String name = row.getString("name");
            // Example: scheme S01 with a blank name maps S01 to S01.
            schemes.put(number, StringUtils.isBlank(name) ? number : name);
        }
        return schemes;
    }

    /**
     * 工作台的列表页签配置；null when the workbench form is blank or has no tab configured.
     */
    public static PurWobenchListConfig findPurWobenchListConfig(String wobenchBill) {
        if (StringUtils.isBlank(wobenchBill)) {
            return null;
        }
        // Only the listed properties are loaded, including both entry collections, so each tab
        // record carries its field and operation rows.
        DynamicObject[] tabs = BusinessDataServiceHelper.load(WOBENCH_LIST_CFG,
                "wobenchbill,tabkey,name,entitykey,condition,fieldentry.fieldkey,fieldentry.visible,opentry.opkey,opentry.visible",
                new QFilter("wobenchbill", "=", wobenchBill).toArray());
        if (tabs == null || tabs.length == 0) {
            return null;
        }
        PurWobenchListConfig config = new PurWobenchListConfig();
        // Tabs are keyed by tabkey, so two records with the same tabkey merge. The later record's
        // entity and name replace the earlier ones. When the later record has no condition, fields
        // or operations, the earlier record's entries stay.
        for (DynamicObject tab : tabs) {
            String tabKey = tab.getString("tabkey");
            config.getEntryEntityMap().put(tabKey, tab.getString("entitykey"));
            config.getTabNameMap().put(tabKey, tab.getString("name"));
            if (StringUtils.isNotBlank(tab.getString("condition"))) {
                config.getConditionRuleMap().put(tabKey, tab.getString("condition"));
            }
            Map<String, Boolean> fields = new LinkedHashMap<>(8);
            for (DynamicObject field : tab.getDynamicObjectCollection("fieldentry")) {
                fields.put(field.getString("fieldkey"), field.getBoolean("visible"));
            }
            // Empty field or operation lists are left out, so a missing key means the tab sets no
            // visibility, and splitFields given that null map does nothing.
            if (!fields.isEmpty()) {
                config.getFieldVisiableMap().put(tabKey, fields);
            }
            Map<String, Boolean> ops = new LinkedHashMap<>(8);
            for (DynamicObject op : tab.getDynamicObjectCollection("opentry")) {
                ops.put(op.getString("opkey"), op.getBoolean("visible"));
            }
            if (!ops.isEmpty()) {
                config.getOpVisiableMap().put(tabKey, ops);
            }
        }
        return config;
    }

    /**
     * 列表字段：the list columns of the entity, one per header field and per entry field, by key.
     */
    public static List<PurCheckMappingFieldProp> getListFieldProps(String entityNumber) {
        List<PurCheckMappingFieldProp> props = new ArrayList<>(16);
        // Entry properties are flattened: their item fields are listed in place of the entry
        // itself. Header and entry columns therefore share one list, and a key used in both
        // appears twice.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (property instanceof EntryProp) {
                for (IDataEntityProperty entryField : ((EntryProp) property).getItemType().getProperties()) {
                    props.add(fieldProp(entryField.getName()));
                }
            } else {
                props.add(fieldProp(property.getName()));
            }
        }
        return props;
    }

    /**
     * 列表操作：the toolbar items (bar items) of the entity's form metadata, by key; empty without
     * metadata.
     */
    public static List<PurCheckMappingFieldProp> getListOpProps(String entityNumber) {
        List<PurCheckMappingFieldProp> props = new ArrayList<>(8);
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entityNumber);
        if (formmeta != null) {
            for (ControlAp<?> item : formmeta.getItems()) {
                // Only bar items are kept; every other control type in the layout is skipped.
                if (item instanceof BarItemAp) {
                    props.add(fieldProp(item.getKey()));
                }
            }
        }
        return props;
    }

    private static PurCheckMappingFieldProp fieldProp(String key) {
        PurCheckMappingFieldProp prop = new PurCheckMappingFieldProp();
        prop.setTargetobjcol(key);
        return prop;
    }

    /**
     * 按显隐配置拆分字段：each field (once) whose flag is true goes to showFields, false to
     * hiddenFields; fields without a flag are left as they are. A null map splits nothing.
     */
    public static void splitFields(List<PurCheckMappingFieldProp> fieldProps, Map<String, Boolean> visibleMap,
            List<String> showFields, List<String> hiddenFields) {
        if (fieldProps == null || visibleMap == null) {
            return;
        }
        for (PurCheckMappingFieldProp prop : fieldProps) {
            String key = prop.getTargetobjcol();
            Boolean visible = visibleMap.get(key);
            // A key already in either list is skipped, so repeated keys in fieldProps, and keys
            // the caller put in beforehand, are not added again. The caller's lists are appended
            // to, never cleared.
            if (visible == null || showFields.contains(key) || hiddenFields.contains(key)) {
                continue;
            }
            // Unboxing relies on the null check above.
            if (visible) {
                showFields.add(key);
            } else {
                hiddenFields.add(key);
            }
        }
    }

    /**
     * 平台表单服务
     */
    public static IFormService getFormService() {
        // Looked up from ServiceFactory on every call; nothing is cached here.
        return ServiceFactory.getService(IFormService.class);
    }

    /**
     * 按页面id取已打开的页面；null when it is not open.
     */
    public static IFormView getViewByPageId(String pageId) {
        return getFormService().getView(pageId);
    }

    /**
     * 页签显示"名称(数量)"：the caption given, else the tab's name in the workbench's list config, else
     * the tab key.
     */
    public static void updateFieldCount(IFormView view, int count, String caption, String tabKey) {
        String name = caption;
        if (StringUtils.isBlank(name)) {
            // The view's entity id is used as the workbench form number, so a call without a
            // caption reloads the whole tab config from storage.
            PurWobenchListConfig config = findPurWobenchListConfig(view.getEntityId());
            name = config == null ? null : config.getTabNameMap().get(tabKey);
        }
        if (StringUtils.isBlank(name)) {
            name = tabKey;
        }
        Map<String, Object> text = new HashMap<>(2);
        // The text is keyed by the current language's name, so only that language's caption
        // changes. Example: caption Pending and count 12 show Pending(12).
        text.put(Lang.get().name(), name + "(" + count + ")");
        Map<String, Object> metadata = new HashMap<>(2);
        metadata.put("text", text);
        // The tab key doubles as the key of the control whose text is updated.
        view.updateControlMetadata(tabKey, metadata);
    }

    /**
     * 刷新工作台全部列表页签的数量：for each bill-list tab of the workbench (entityKey), its caption is
     * kept in the page cache under the tab key, the tab's list is opened as a page of the workbench
     * (with PurWobenchListPlugin, as the tab opens it) and its row count is written into the tab.
     */
    public static void updateTabCount(IFormView view, IPageCache pageCache, String isPur, String entityKey) {
        // entityKey is the workbench form number here, not the listed bill.
        PurWobenchListConfig config = findPurWobenchListConfig(entityKey);
        if (config == null) {
            return;
        }
        for (Map.Entry<String, String> tab : config.getEntryEntityMap().entrySet()) {
            String tabKey = tab.getKey();
            // A tab without a listed bill is skipped: its caption is unchanged and nothing goes
            // into the page cache.
            if (StringUtils.isBlank(tab.getValue())) {
                continue;
            }
            String caption = config.getTabNameMap().get(tabKey);
            if (StringUtils.isBlank(caption)) {
                caption = tabKey;
            }
            // The caption without a count is cached under the tab key before counting, so it is
            // stored even when counting this tab is skipped below.
            pageCache.put(tabKey, caption);
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(tab.getValue());
            // The tab key travels under invoiceCfgNumber, the listed bill under entryKey and the
            // workbench under wobenchbill.
            parameter.setCustomParam("invoiceCfgNumber", tabKey);
            parameter.setCustomParam("isPur", isPur);
            parameter.setCustomParam("entryKey", tab.getValue());
            parameter.setCustomParam("wobenchbill", entityKey);
            parameter.addCustPlugin(WOBENCH_LIST_PLUGIN);
            // Making the workbench the parent opens the list as a child page of this view.
            parameter.setParentPageId(view.getPageId());
            // The pageId in the map returned by createConfig is used to fetch the created view.
            // Without a pageId, a view or a bill list control, the tab's count is not written.
            Object pageId = getFormService().createConfig(parameter).get("pageId");
            IFormView listView = pageId == null ? null : getViewByPageId(pageId.toString());
            BillList list = listView == null ? null : listView.getControl(BILL_LIST);
            if (list == null) {
                continue;
            }
            int count = list.queryBillDataCount();
            // The counting page is closed right after the count, so no hidden list stays open.
            listView.close();
            updateFieldCount(view, count, caption, tabKey);
        }
    }

    /**
     * VMI 过滤：lines received into vendor-managed (VMI) stock are settled by consumption, so they
     * are left out of invoicing.
     */
    public static Map<String, Map<String, Object>> wrapVmiFilterMap() {
        return PurCheckMappingUtils.wrapVmiFilterMap();
    }
}
