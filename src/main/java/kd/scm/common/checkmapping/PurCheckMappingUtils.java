/*
 * Reads check-mapping records, check-group records and form metadata to build the columns, filters
 * and groupings of purchase check and invoice screens, and saves bills through save, submit and
 * audit. The metadata readers start from getFormMetaData; getProEntitykey walks an entry's control
 * tree and getProItemMap turns that tree into field props. Each wrap method returns a filter map
 * in ORMUtil's {field: {operator: value}} form, so callers can merge several and convert them with
 * ORMUtil.map2QFilter. State lives only in static constants, and nothing is cached between calls.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 对账/开票映射工具类
 * <p>
 * Check mappings are kept in pur_checkmapping, one record per source entity: sourcebill, plugin
 * (the IPurInstockCheckMappingService class name) and an entry "colentry" of (maptype, targetcol,
 * sourcecol) rows, where maptype is "select" (the default when blank: check column targetcol is
 * selected from sourcecol in a hand check), "autoselect" (the same in an automatic check),
 * "filter" (filter key targetcol of a hand check is applied on sourcecol) or "autofilter".
 * Check group rules are kept in pur_checkgroup: number ("defaultgroup", "autocheckgroup") and
 * groupfields, a comma-separated list of check columns.
 */
public class PurCheckMappingUtils {

    private static final Log log = LogFactory.getLog(PurCheckMappingUtils.class);

    private static final String CHECK_MAPPING = "pur_checkmapping";

    private static final String CHECK_GROUP = "pur_checkgroup";

    /**
     * 手工核对单
     */
    private static final String HAND_CHECK = "pur_handcheck";

    /**
     * 自定义查询字段：查询参数 → {源单字段, 比较符}
     */
    private static final Map<String, String[]> CUSTOM_SEARCH = Collections.singletonMap("warehouse",
            new String[] {"materialentry.warehouse", "in"});

    /**
     * 扣款类来源单据：索赔单
     */
    private static final List<String> DEDUCT_BILLS = Arrays.asList("pur_claim", "scp_claim");

    /**
     * 单据状态：已提交
     */
    private static final String BILLSTATUS_SUBMIT = "B";

    private PurCheckMappingUtils() {
    }

    /**
     * 表单元数据；null when the host has none for the form.
     */
    public static FormMetadata getFormMetaData(String formId) {
        // Every metadata reader below accepts the null this may return and then yields nothing.
        return FormMetadataCache.getFormMetadata(formId);
    }

    /**
     * 分录下的控件：the controls whose parent is the entry (grid) with that key, under the entry key,
     * and the controls inside each container among them under that container's key. Empty when
     * the metadata or the entry is missing.
     */
    public static Map<String, List<ControlAp<?>>> getProEntitykey(FormMetadata formmeta, String entryKey) {
        // The linked map puts the entry key first, followed by nested container keys in
        // depth-first order.
        Map<String, List<ControlAp<?>>> controls = new LinkedHashMap<>(4);
        // Looks up the control by key; a null metadata or a null key means no entry, which gives
        // an empty map.
        ControlAp<?> entry = formmeta == null || entryKey == null ? null : formmeta.getItem(entryKey);
        if (entry != null) {
            collectChildren(formmeta, entry, controls);
        }
        return controls;
    }

    private static void collectChildren(FormMetadata formmeta, ControlAp<?> container,
            Map<String, List<ControlAp<?>>> controls) {
        // Scans every item of the form once per container, so the cost is items times containers;
        // a child is any item whose parentId equals the container's id.
        List<ControlAp<?>> children = new ArrayList<>(16);
        for (ControlAp<?> item : formmeta.getItems()) {
            // The identity check stops a control that names itself as parent from becoming its own
            // child, and a container without an id gets no children.
            if (item != container && container.getId() != null && container.getId().equals(item.getParentId())) {
                children.add(item);
            }
        }
        // The container's list is stored even when it is empty, so every visited container appears
        // as a key.
        controls.put(container.getKey(), children);
        for (ControlAp<?> child : children) {
            // Recursion follows only ContainerAp children. For example, an entry holding a panel
            // with two fields gives {entry: [panel, ...], panel: [field1, field2]}.
            if (child instanceof ContainerAp) {
                collectChildren(formmeta, child, controls);
            }
        }
    }

    /**
     * 表头字段：appends a field prop for every header control of the form (every control that is
     * not an entry field); with fieldsOnly, field controls only. A null form adds nothing.
     */
    public static void getBillProkey(FormMetadata formmeta, List<PurCheckMappingFieldProp> fieldProps,
            boolean fieldsOnly) {
        if (formmeta == null) {
            return;
        }
        for (ControlAp<?> item : formmeta.getItems()) {
            // && binds tighter than ||, so entry fields are always skipped and other non-field
            // controls are skipped only when fieldsOnly is set.
            if (item instanceof EntryFieldAp || fieldsOnly && !(item instanceof FieldAp)) {
                continue;
            }
            // The column is the bare control key, and only targetobjcol is set.
            fieldProps.add(fieldProp(item.getKey()));
        }
    }

    /**
     * 分录字段：appends a field prop for each control of the map (see getProEntitykey) whose key is
     * not in excludeKeys; with fieldsOnly, field controls only (no buttons, containers or
     * operation columns); withEntryPrefix makes the column "containerKey.fieldKey".
     */
    public static void getProItemMap(Map<String, List<ControlAp<?>>> controls, List<PurCheckMappingFieldProp> fieldProps,
            List<String> excludeKeys, boolean withEntryPrefix, boolean fieldsOnly) {
        if (controls == null) {
            return;
        }
        for (Map.Entry<String, List<ControlAp<?>>> container : controls.entrySet()) {
            for (ControlAp<?> item : container.getValue()) {
                String key = item.getKey();
                // Skips controls without a key, excluded keys (matched on the bare key even when a
                // prefix is added) and, with fieldsOnly, any control that is not a field.
                if (key == null || excludeKeys != null && excludeKeys.contains(key)
                        || fieldsOnly && !(item instanceof FieldAp)) {
                    continue;
                }
                // The prefix is the map key the control was found under; a field qty inside
                // container entryentity gives entryentity.qty.
                fieldProps.add(fieldProp(withEntryPrefix ? container.getKey() + "." + key : key));
            }
        }
    }

    /**
     * 手工核对单的明细字段：the entry fields of pur_handcheck (each column once), as
     * getProItemMap gives them.
     */
    public static List<PurCheckMappingFieldProp> getPurCheckMappingFieldProps(List<String> excludeKeys,
            boolean withEntryPrefix, boolean fieldsOnly) {
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(16);
        FormMetadata formmeta = getFormMetaData(HAND_CHECK);
        if (formmeta == null) {
            return fieldProps;
        }
        // Collects, in form order and without repeats, the key of every control that is the parent
        // of an entry field, which means every grid that holds entry fields.
        Set<String> entryKeys = new LinkedHashSet<>(4);
        for (ControlAp<?> item : formmeta.getItems()) {
            if (item instanceof EntryFieldAp) {
                // For each entry field, all items are scanned again to find its parent by id.
                for (ControlAp<?> parent : formmeta.getItems()) {
                    if (parent.getId() != null && parent.getId().equals(item.getParentId())) {
                        entryKeys.add(parent.getKey());
                    }
                }
            }
        }
        // Records the columns already added, so a column met again under a later entry is skipped.
        // With withEntryPrefix, columns from different entries differ and all of them stay.
        Set<String> columns = new HashSet<>(16);
        for (String entryKey : entryKeys) {
            List<PurCheckMappingFieldProp> entryProps = new ArrayList<>(16);
            getProItemMap(getProEntitykey(formmeta, entryKey), entryProps, excludeKeys, withEntryPrefix, fieldsOnly);
            for (PurCheckMappingFieldProp prop : entryProps) {
                if (columns.add(prop.getTargetobjcol())) {
                    fieldProps.add(prop);
                }
            }
        }
        return fieldProps;
    }

    /**
     * 数量、单价、金额字段：keys of the form's decimal fields (summed per group in a hand check).
     * Empty for a null form.
     */
    public static List<String> getProQtyOrPriceEntitykey(FormMetadata formmeta) {
        List<String> keys = new ArrayList<>(16);
        if (formmeta == null) {
            return keys;
        }
        for (ControlAp<?> item : formmeta.getItems()) {
            // Only FieldAp controls backed by a DecimalField count, and the contains check keeps
            // each key once, in the order first seen.
            if (item instanceof FieldAp && ((FieldAp) item).getField() instanceof DecimalField
                    && !keys.contains(item.getKey())) {
                keys.add(item.getKey());
            }
        }
        return keys;
    }

    private static PurCheckMappingFieldProp fieldProp(String column) {
        PurCheckMappingFieldProp prop = new PurCheckMappingFieldProp();
        prop.setTargetobjcol(column);
        return prop;
    }

    /**
     * 核对映射插件：the plug-in class names of the check mappings, each once, in the order the
     * mappings were stored; mappings without a plug-in are skipped.
     */
    public static List<String> findPurCheckMappingPlugin() {
        // The linked set keeps query order and drops plug-ins named by several mappings. Names are
        // trimmed before they are added, so " A" and "A" count once.
        Set<String> plugins = new LinkedHashSet<>(8);
        // A null filter queries every mapping record.
        for (DynamicObject mapping : QueryServiceHelper.query(CHECK_MAPPING, "plugin", null)) {
            String plugin = mapping.getString("plugin");
            if (StringUtils.isNotBlank(plugin)) {
                plugins.add(plugin.trim());
            }
        }
        return new ArrayList<>(plugins);
    }

    /**
     * 来源单据的核对映射；a source without a mapping gets empty maps (every check column null).
     */
    public static PurCheckMapping findBillColMap(String entityKey) {
        PurCheckMapping mapping = new PurCheckMapping();
        // Loads the full record, so its colentry rows are available below.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(CHECK_MAPPING,
                new QFilter("sourcebill", "=", entityKey).toArray());
        if (config == null) {
            return mapping;
        }
        for (DynamicObject col : config.getDynamicObjectCollection("colentry")) {
            String mapType = col.getString("maptype");
            String targetCol = col.getString("targetcol");
            String sourceCol = col.getString("sourcecol");
            // Types are tested in the order autoselect, filter, autofilter; anything else,
            // including a blank or unknown type, becomes a hand-check select.
            if ("autoselect".equals(mapType)) {
                mapping.getAutoCheckTarColMap().put(targetCol, sourceCol);
            } else if ("filter".equals(mapType)) {
                mapping.getManualfilterConditionMap().put(targetCol, sourceCol);
            } else if ("autofilter".equals(mapType)) {
                mapping.getAutofilterTarColMap().put(targetCol, sourceCol);
            } else {
                mapping.getTarColMap().put(targetCol, sourceCol);
            }
        }
        return mapping;
    }

    /**
     * 核对分组字段：the group rule's fields in order, as a new modifiable list; empty when there is
     * no rule with that number.
     */
    public static List<String> getGroupByKeys(String groupNumber) {
        List<String> groupFields = new ArrayList<>(8);
        // The stored text is split on commas and blank parts are dropped, so " a, ,b " gives [a,
        // b].
        DynamicObject group = QueryServiceHelper.queryOne(CHECK_GROUP, "groupfields",
                new QFilter("number", "=", groupNumber).toArray());
        if (group != null && StringUtils.isNotBlank(group.getString("groupfields"))) {
            for (String field : group.getString("groupfields").split(",")) {
                if (StringUtils.isNotBlank(field)) {
                    groupFields.add(field.trim());
                }
            }
        }
        return groupFields;
    }

    /**
     * 自定义查询条件：each custom search parameter that has a value becomes a condition on its
     * source field; "warehouse" is a comma-separated id list ("101, 102" gives in [101, 102]).
     * Returns a new modifiable map.
     */
    public static Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        Map<String, Map<String, Object>> filterMap = new HashMap<>(8);
        if (params == null) {
            return filterMap;
        }
        // warehouse is the only custom search defined, so at most one condition is produced.
        for (Map.Entry<String, String[]> search : CUSTOM_SEARCH.entrySet()) {
            Object value = params.get(search.getKey());
            // A missing or blank parameter adds no condition, rather than an empty in list.
            if (value == null || StringUtils.isBlank(value.toString())) {
                continue;
            }
            Map<String, Object> condition = new HashMap<>(1);
            // Each part is trimmed and parsed as a long, and a non-numeric part throws
            // NumberFormatException. The set drops repeats, so "101,101" gives a single id, and
            // the array follows the set's order.
            condition.put(search.getValue()[1], Arrays.stream(value.toString().split(","))
                    .map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet()).toArray());
            // The condition is keyed by the source field, for example {materialentry.warehouse:
            // {in: [101, 102]}}; entityKey is not used.
            filterMap.put(search.getValue()[0], condition);
        }
        return filterMap;
    }

    /**
     * 自定义查询字段：appends ",field alias" for each custom search field the select list does not
     * already hold.
     */
    public static void getCustomSearchSelects(StringBuilder selectFieldSb) {
        for (Map.Entry<String, String[]> search : CUSTOM_SEARCH.entrySet()) {
            // The presence test is a substring search over the whole select text, so the field
            // counts as present wherever it appears.
            if (selectFieldSb.indexOf(search.getValue()[0]) < 0) {
                // Appends, for example, ",materialentry.warehouse warehouse", so the column reads
                // back under the parameter's name.
                selectFieldSb.append(',').append(search.getValue()[0]).append(' ').append(search.getKey());
            }
        }
    }

    /**
     * 操作员组隔离：the operator-group isolation filter of the entity for the current user, under
     * {"operatorFilterMap": {"qfilter": filter}}. Modes 2 and 4 use the plain filter, the others
     * the shared one naming the operator-group and operator fields. Empty when isolation gives no
     * filter. A failure is logged and thrown, so no query runs without the isolation.
     */
    public static Map<String, Map<String, Object>> wrapOperatorFilterMap(String appId, String entityKey,
            String appParamKey, List<Long> orgIds, String operatorGroupKey, String operatorKey) {
        Map<String, Map<String, Object>> filterMap = new HashMap<>(1);
        // The operator-group type and the view type are the same fixed values for every entity.
        String operGrpType = "CGZ";
        String viewType = "15";
        // The current user comes from the request context, so the filter depends on who calls.
        Long userId = RequestContext.get().getCurrUserId();
        try {
            int modeType = LicenseServiceHelper.getModeType();
            QFilter operatorFilter;
            // Only the shared-filter branch receives the operator-group and operator field keys.
            if (modeType == 2 || modeType == 4) {
                operatorFilter = OperatorGroupFilterHelper.getQFilter(appId, entityKey, appParamKey, operGrpType,
                        viewType, userId, orgIds);
            } else {
                operatorFilter = OperatorGroupFilterHelper.getQFilterForShare(appId, entityKey, appParamKey,
                        operGrpType, viewType, userId, orgIds, operatorGroupKey, operatorKey);
            }
            // A null filter leaves the map empty. operatorFilterMap is only a label, because
            // ORMUtil ignores the field key of a qfilter entry.
            if (operatorFilter != null) {
                Map<String, Object> opMap = new HashMap<>(1);
                opMap.put("qfilter", operatorFilter);
                filterMap.put("operatorFilterMap", opMap);
            }
        } catch (KDBizException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
        return filterMap;
    }

    /**
     * 统一对账时的商品过滤：with the unified statement, mall goods lines are reconciled through the
     * statement, so only lines without goods are offered here.
     */
    public static Map<String, Map<String, Object>> wrapGoodsFilterMap() {
        Map<String, Map<String, Object>> filterMap = new HashMap<>(1);
        Map<String, Object> goodsMap = new HashMap<>(1);
        // A goods id of 0 stands for a line without goods, which gives {materialentry.goods: {=:
        // 0}}.
        goodsMap.put("=", 0L);
        filterMap.put("materialentry.goods", goodsMap);
        return filterMap;
    }

    /**
     * VMI 过滤：lines received into vendor-managed (VMI) stock (materialentry.isvmi) are settled by
     * consumption and left out; unset reads as not VMI.
     */
    public static Map<String, Map<String, Object>> wrapVmiFilterMap() {
        Map<String, Map<String, Object>> filterMap = new HashMap<>(1);
        Map<String, Object> vmiMap = new HashMap<>(1);
        vmiMap.put("=", Boolean.FALSE);
        filterMap.put("materialentry.isvmi", vmiMap);
        return filterMap;
    }

    /**
     * 扣款类来源单据类型（srcbilltype 取值）。A new mutable set on every call.
     */
    public static Set<String> getDeductBill() {
        // Returns a copy each time, so a caller adding to it cannot change the constant list.
        return new HashSet<>(DEDUCT_BILLS);
    }

    /**
     * 开票拆分业务类型：业务类型id → 开票时替换成的业务类型id。Read from the business types
     * (bd_biztype) whose "splitbiztype" reference is set; types without it are left out.
     */
    public static Map<Long, Long> getSplitBusinessTypes() {
        Map<Long, Long> splitBusinessTypes = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype", "id,splitbiztype", null)) {
            // A split type of 0 is treated as not set, which leaves that business type out of the
            // map.
            long splitBizTypeId = row.getLong("splitbiztype");
            if (splitBizTypeId != 0L) {
                splitBusinessTypes.put(row.getLong("id"), splitBizTypeId);
            }
        }
        return splitBusinessTypes;
    }

    /**
     * 分录物料id（"material" + suffix）；0 when the row has no material. A purchase-info material
     * (with masterid) gives its master material, so rows and deductions compare alike.
     */
    public static long getMaterialId(DynamicObject entry, String suffix) {
        // The value may be a DynamicObject, a number, an id string or null, and each form is
        // reduced to a long.
        Object material = entry.get("material" + suffix);
        if (material instanceof DynamicObject) {
            DynamicObject materialDy = (DynamicObject) material;
            // containsProperty guards objects that have no masterid; a masterid that is itself an
            // object is reduced to its primary key by the next step.
            Object master = materialDy.containsProperty("masterid") ? materialDy.get("masterid") : null;
            // For example, a purchase-info object whose masterid is material 5 gives 5, and a
            // plain material object gives its own primary key.
            material = master != null ? master : materialDy.getPkValue();
        }
        if (material instanceof DynamicObject) {
            material = ((DynamicObject) material).getPkValue();
        }
        if (material instanceof Number) {
            return ((Number) material).longValue();
        }
        // Null or blank gives 0; any other text is trimmed and parsed, and non-numeric text throws
        // NumberFormatException.
        return material == null || StringUtils.isBlank(material.toString()) ? 0L : Long.parseLong(material.toString().trim());
    }

    /**
     * 按未对账数量回写未对账金额：field = taxamount × unmatchqty / qty (fields with the suffix),
     * rounded half-up to the tax amount's scale (at least 2). A row with a zero qty is left
     * unchanged.
     */
    public static void assembleDetailUnmatchtaxamount(DynamicObject row, String field, String suffix) {
        BigDecimal qty = row.getBigDecimal("qty" + suffix);
        // Needs a non-null qty; a zero qty returns before any division.
        if (qty.signum() == 0) {
            return;
        }
        BigDecimal taxAmount = row.getBigDecimal("taxamount" + suffix);
        BigDecimal unmatchQty = row.getBigDecimal("unmatchqty" + suffix);
        // Keeps the tax amount's own scale but never below 2. For example, taxamount 100.00,
        // unmatchqty 3 and qty 7 give 300.00 / 7 = 42.86.
        int scale = Math.max(taxAmount.scale(), 2);
        row.set(field, taxAmount.multiply(unmatchQty).divide(qty, scale, RoundingMode.HALF_UP));
    }

    /**
     * 保存下推生成的单据并按单据状态提交、审核；strict: one failing bill fails the whole batch.
     */
    public static Set<Long> save(String entity, List<DynamicObject> bills, String billStatus, StringBuilder errorMsg) {
        return save(entity, bills, billStatus, errorMsg, true);
    }

    /**
     * 保存单据，billStatus 为 B 时再提交，为 C 时再提交并审核；other values (null, A) only save.
     * isStrict goes to the operations: true fails the whole batch on one failure, false keeps the
     * bills that pass. Each failure message is appended to errorMsg followed by ';'. Returns the
     * ids of the saved bills, also those that then fail to submit or audit.
     */
    public static Set<Long> save(String entity, List<DynamicObject> bills, String billStatus, StringBuilder errorMsg,
            boolean isStrict) {
        Set<Long> successIds = new LinkedHashSet<>(8);
        // A null or empty list returns an empty set without running any operation.
        if (bills == null || bills.isEmpty()) {
            return successIds;
        }
        OperateOption option = OperateOption.create();
        // Option values are strings; the same option, with ishasright true and WF false, goes to
        // save, submit and audit.
        option.setVariableValue("isStrict", String.valueOf(isStrict));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));

        // Save runs once for the whole batch, and its errors are appended before the success ids
        // are read.
        OperationResult saveResult = SaveServiceHelper.saveOperate(entity, bills.toArray(new DynamicObject[0]), option);
        appendErrors(errorMsg, saveResult);
        for (Object pk : saveResult.getSuccessPkIds()) {
            // Each primary key is converted through its string form, so a non-numeric key throws
            // NumberFormatException.
            successIds.add(Long.valueOf(String.valueOf(pk)));
        }
        // Submit follows only for status B or the audit status; any other status stops after the
        // save.
        boolean submit = BILLSTATUS_SUBMIT.equals(billStatus) || BillStatusEnum.AUDIT.getVal().equals(billStatus);
        if (successIds.isEmpty() || !submit) {
            return successIds;
        }
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entity, successIds.toArray(), option);
        appendErrors(errorMsg, submitResult);
        // Only bills whose submit succeeded are audited, and the audit is skipped when no submit
        // succeeded.
        if (BillStatusEnum.AUDIT.getVal().equals(billStatus) && !submitResult.getSuccessPkIds().isEmpty()) {
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", entity,
                    submitResult.getSuccessPkIds().toArray(), option);
            appendErrors(errorMsg, auditResult);
        }
        // Returns the saved ids rather than the submitted or audited ones, so callers must read
        // errorMsg to learn of later failures.
        return successIds;
    }

    private static void appendErrors(StringBuilder errorMsg, OperationResult result) {
        // Detailed error and validation messages are preferred; the overall message is used only
        // when there are none and the result failed.
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos != null && !infos.isEmpty()) {
            for (IOperateInfo info : infos) {
                errorMsg.append(info.getMessage()).append(';');
            }
        } else if (!result.isSuccess() && result.getMessage() != null) {
            errorMsg.append(result.getMessage()).append(';');
        }
    }
}
