/*
 * Builds the source rows shown on purchase-side and supplier-side check bills. For each mapping
 * plugin, it builds a filter and a select list from that plugin's field mapping and queries the
 * plugin's source bill. The public getData then merges the results, fills derived fields, tags
 * each row with a group key and sums the numeric fields per group. The constructor's fields steer
 * the work: isPur switches between the purchase-side and supplier-side permission and extension
 * rules, extendFields and extendFieldsMap add selected columns, and extendGroups and removeGroups
 * adjust the grouping fields. The per-plugin getData and the group helpers also take an
 * isAutoCheck flag, which switches to the automatic mapping and the automatic group set.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.EcSupplierUtils;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.PurTypeUtil;
import kd.scm.common.util.check.HandCheckUtil;
import kd.scm.sccore.business.CheckAvailableBasicQtyHelper;
import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;
import kd.sdk.scm.scp.extpoint.IScpHandCheckSupport;

/**
 * 查询  采购核对单/供应链核对单的  源  数据
 *
 */
public final class PurCheckServiceImpl {

    private final Log log = LogFactory.getLog(PurCheckServiceImpl.class);

    /**
     * Extra select expressions, each written as "field", "entry.field" or either of these followed
     * by a space and an alias. Each one is checked against the source entity, and any name it
     * produces is left out of the mapped columns so it is not selected twice.
     */
    private Set<String> extendFields;

    /**
     * Maps a source entity key to the subset of extendFields allowed for that entity. An entity
     * with no entry here gets every extendFields expression.
     */
    private Map<String, Set<String>> extendFieldsMap;

    /**
     * Maps an entity key to extra grouping fields; only fields that exist on that entity are added
     * to the group list.
     */
    private Map<String, Set<String>> extendGroups;

    /**
     * Group field names removed from the configured group list after extension fields are added.
     */
    private Set<String> removeGroups;

    /**
     * True selects purchase-side rules; false uses the current user's business-partner suppliers,
     * the scp_check permission entity and the supplier-side support plugins. buildCondition and
     * wrapExtendConditions unbox it, so it must be non-null before either getData runs.
     */
    private Boolean isPur;

    /**
     * Keeps the given collections by reference; later changes made by the caller are seen by this
     * instance.
     */
    public PurCheckServiceImpl(Set<String> extendFields, Map<String, Set<String>> extendFieldsMap,
            Map<String, Set<String>> extendGroups, Set<String> removeGroups, Boolean isPur) {
        this.extendFields = extendFields;
        this.extendFieldsMap = extendFieldsMap;
        this.extendGroups = extendGroups;
        this.removeGroups = removeGroups;
        this.isPur = isPur;
    }

    /**
     * Leaves every field null. The public group helpers take their maps as arguments, but both
     * getData paths read isPur.
     */
    public PurCheckServiceImpl() {
    }

    /**
     * 按组查询单据信息
     *
     *
     * @param filterMap 查询条件
     * @param customParams 组织/物料 等自选条件
     * @param jointChannelData 集成渠道
     * @return 单据数据
     */
    public Map<String, Object> getData(Map<String, Map<String, Object>> filterMap, Map<String, Object> customParams,
            String jointChannelData) {

        /** 获取核对单映射插件*/
        List<String> plugins = PurCheckMappingUtils.findPurCheckMappingPlugin();

        DynamicObject jointCacheData = null;
        // Yields the joint system type of the named channel, or "" when no channel is given or
        // found. Only the value "self" changes the later line-type handling.
        String jointSystemTypeParam = getJoinChannelType(jointChannelData, jointCacheData);

        // Running union of all plugin results; it stays null when no plugin returns data, and the
        // method then returns null.
        DataSet dataSet = null;
        for (String plugin : plugins) {
            DataSet detailDataSet = null;
            try {
                // A fresh top-level copy per plugin, so the caller's map keeps its own key set;
                // the inner condition maps are shared, not copied.
                Map<String, Map<String, Object>> filterParamsMap = new HashMap<>();
                filterParamsMap.putAll(filterMap);

                /// 按类名创建插件实例
                Object newInstance = TypesContainer.createInstance(plugin);
                // Classes that do not implement the mapping service are skipped without error.
                if (newInstance instanceof IPurInstockCheckMappingService) {
                    IPurInstockCheckMappingService pluginService = (IPurInstockCheckMappingService) newInstance;

                    // false selects the manual mapping, the manual group set and the srcbilltype
                    // literal column that the deduct-bill step below reads.
                    detailDataSet = getData(pluginService, filterParamsMap, customParams, false);

                    if (detailDataSet != null) {
                        if (dataSet == null) {
                            // Each result is copied because detailDataSet is closed in the
                            // finally block of every pass.
                            dataSet = detailDataSet.copy();
                        } else {
                            // Appends this plugin's rows to the rows gathered so far.
                            dataSet = dataSet.union(detailDataSet.copy());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure stops the remaining plugins, releases what was gathered, and
                // rethrows as a KDException whose error code text is the original message.
                if (dataSet != null) {
                    dataSet.close();
                }
                throw new KDException(new ErrorCode("exception", e.getMessage()), "", e);
            } finally {
                if (detailDataSet != null) {
                    detailDataSet.close();
                }
            }
        }

        if (dataSet == null) {
            return null;
        }

        DataSet detailDataSet = null;
        DataSet groupByDataSet = null;
        // The grouping fields come from the manual set plus groupkey, checkperiod and
        // controlcriterion, in that order.
        try {
            /// 获取用于分组的字段
            String[] groupby = getGrroupByFields(extendGroups, removeGroups, false);

            Map<String, Object> objectMap = new HashMap<>();
            ORM orm = ORM.create();

            // Names of the quantity and price fields of pur_handcheck; only these columns are
            // summed per group.
            List<String> decimalField = getDecimalFields();

            // Newest bill date first, then bill number descending, so the first row met for each
            // group is the newest one.
            dataSet = dataSet.orderBy(new String[] {"billdate desc", "billno desc"});

            // Rows are read from a copy; both the sorted set and the copy are closed in the
            // finally block.
            detailDataSet = dataSet.copy();
            DynamicObjectCollection detailList = orm.toPlainDynamicObjectCollection(detailDataSet);

            // deductBill holds source bill types that need line-type replacement; lineTypeByNumber
            // maps a control criterion value to a line type id.
            Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
            Map<String, Long> lineTypeByNumber = LineTypeUtil.getControlcriterionLineType();
            //填充检查依据字段
            CheckAvailableBasicQtyHelper.assembleDetailBusinessDirect(detailList);
            // The helper call just above runs first, and this loop reads controlcriterion from
            // each row.
            for (DynamicObject detail : detailList) {
                // 业务类型处理
                if ("self".equals(jointSystemTypeParam)) {
                    // Only for a "self" channel and a source type listed in deductBill is linetype
                    // replaced. A criterion missing from the lookup map sets linetype to null.
                    String srcbilltype = detail.getString("srcbilltype");

                    if (deductBill != null && deductBill.contains(srcbilltype)) {
                        String controlcriterion = detail.getString("controlcriterion");
                        if (lineTypeByNumber != null) {
                            detail.set("linetype", lineTypeByNumber.get(controlcriterion));
                        }

                    }
                }

                // A blank criterion becomes "0" before the group key is built, so blank and "0"
                // rows share a group.
                String controlcriterion = detail.getString("controlcriterion");
                if (StringUtils.isBlank(controlcriterion)) {
                    detail.set("controlcriterion", "0");
                }

                // Example with group fields supplier and material: supplier pk 101, material pk 7,
                // groupkey still the queried blank " ", checkperiod "A:B:" and controlcriterion
                // "0" give "101-7- -A:B:-0-".
                detail.set("groupkey", getGroupKey(detail, groupby));

                // Derives each row's unmatchtaxamount.
                PurCheckMappingUtils.assembleDetailUnmatchtaxamount(detail, "unmatchtaxamount", "");
            }

            // Runs after the per-row loop and before grouping, and grouping reads unmatchqty from
            // each row.
            PurCheckAvailableBasicQtyHelper.assembleDetailmatchQty(detailList);

            // Property list of the row type, scanned to find the decimal columns by name.
            DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();

            // "detail" carries every queried row, including the fully matched rows that may be
            // hidden from the sums.
            objectMap.put("detail", detailList);

            /// 对数据进行分组
            DynamicObjectCollection sumList = new DynamicObjectCollection();

            // Keys seen so far; contains on a list is linear, so this pass grows with rows times
            // groups.
            List<String> groupKeyList = new ArrayList<>(8);
            // Any value whose text is "true", ignoring case, turns on showing matched rows; null
            // or other text keeps them hidden.
            Object showMatchedString = customParams.get("showmatched");
            boolean showmatched = Boolean.FALSE;
            if (showMatchedString != null) {
                showmatched = Boolean.parseBoolean(showMatchedString.toString());
            }

            for (DynamicObject detail : detailList) {
                String groupKeyStr = detail.getString("groupkey");
                BigDecimal unMatchQty = detail.getBigDecimal("unmatchqty");

                // A row with zero unmatched quantity cannot start a group unless showmatched is
                // set.
                if (!showmatched && unMatchQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Only the first row per key is cloned. Given the sort order, this is the newest
                // row, and its non-numeric fields stand for the whole group.
                if (groupKeyList.contains(groupKeyStr)) {
                    continue;
                } else {
                    groupKeyList.add(groupKeyStr);
                }

                // The clone is what receives the totals, so the detail rows keep their own values.
                sumList.add((DynamicObject) OrmUtils.clone(detail, false, false));
            }

            // Each decimal column of a group row becomes the total over every detail row with the
            // same key, including zero-unmatched rows skipped above. For example, quantities 5 and
            // 3 under one key give 8.
            for (DynamicObject sum : sumList) {
                String groupKeyStr = sum.getString("groupkey");
                for (IDataEntityProperty pro : properties) {
                    String name = pro.getName();
                    /// 分组时进行数字累加
                    if (decimalField.contains(name)) {
                        BigDecimal value = BigDecimal.ZERO;

                        for (DynamicObject detail : detailList) {
                            String groupKeyDetailStr = detail.getString("groupkey");

                            if (groupKeyStr.equals(groupKeyDetailStr)) {
                                value = value.add(detail.getBigDecimal(name));
                            }
                        }

                        sum.set(name, value);
                    }
                }
            }

            // "sum" is absent when no group survives, so callers must handle a map holding only
            // "detail".
            if (!CollectionUtils.isEmpty(sumList)) {
                objectMap.put("sum", sumList);
            }

            return objectMap;
        } finally {
            // Every set opened here is closed, whether the method returns or throws.
            if (dataSet != null) {
                dataSet.close();
            }
            if (detailDataSet != null) {
                detailDataSet.close();
            }
            if (groupByDataSet != null) {
                groupByDataSet.close();
            }
        }
    }

    /**
     * 对指定的源单类型的数据进行查询
     *
     * @param pluginService 单据类型的插件类
     * @param filterMap 查询条件
     * @param customParams 自定义查询条件
     * @param isAutoCheck 是否是自动核对 的查询
     *
     * @return 查询到的数据DataSet
     */
    public DataSet getData(IPurInstockCheckMappingService pluginService, Map<String, Map<String, Object>> filterMap,
            Map<String, Object> customParams, Boolean isAutoCheck) {

        // The plugin's source entity key, used for the mapping lookup, the query entity and the
        // srcbilltype literal.
        String entityKey = pluginService.getEntityKey();
        log.info("###IPurInstockCheckMappingService start getData,entitykey={}", entityKey);
        /** 获取源单与核对单字段间的映射关系*/
        PurCheckMapping checkMapping = PurCheckMappingUtils.findBillColMap(entityKey);
        Map<String, Map<String, Object>> filterParamsMap = new HashMap<>(8);

        //设置自动核对条件
        Map<String, String> autofilterTarColMap = new HashMap<>(8);
        // Auto checking uses the automatic filter mapping and manual checking uses the manual one;
        // both map a filter key to a source field.
        if (isAutoCheck) {
            autofilterTarColMap.putAll(checkMapping.getAutofilterTarColMap());
        } else {
            autofilterTarColMap.putAll(checkMapping.getManualfilterConditionMap());
        }

        /// 封装条件，将过滤条件的索引替换为映射的字段，单据日期billdate保持原样
        for (Map.Entry<String, Map<String, Object>> entry : filterMap.entrySet()) {
            // Example: a filter key "supplier" mapped to "supplierid" is stored under
            // "supplierid". Unmapped keys are dropped, and "billdate" always passes under its own
            // name.
            String key = entry.getKey();
            Map<String, Object> value = entry.getValue();

            String mappingKey = autofilterTarColMap.get(key);
            if (StringUtils.isNotBlank(mappingKey) && !"billdate".equals(mappingKey)) {
                filterParamsMap.put(mappingKey, value);
            }

            if ("billdate".equals(key)) {
                filterParamsMap.put(key, value);
            }
        }

        /// 获取条件分录标识
        String conditionEntryKey = pluginService.getConditionEntryKey(isPur);

        // buildCondition adds to filterParamsMap and returns that same map. conditionEntryKey goes
        // in as its entityKey argument, so extension filters are resolved against that key's
        // metadata.
        Map<String, Map<String, Object>> conditionMap = buildCondition(pluginService, filterParamsMap, customParams,
                conditionEntryKey, isAutoCheck);

        // 获取查询字段
        String queryString = getSelectFieldString(pluginService, filterParamsMap, entityKey, checkMapping,
                isAutoCheck);

        // Sort order supplied by the plugin for its query.
        String orderBys = pluginService.getOrderBys();

        // 查询最多获取数据行数
        Integer maxCheckRow = HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata");

        // The select string is built before this log line; it must find a "billdate" entry in the
        // filters, or building it fails.
        log.info("###IPurInstockCheckMappingService end getData,queryString={}", queryString);

        // The result is capped at the maxcheckdata row limit read from scp_check for both sides.
        // The returned DataSet is open, and the caller closes it.
        DataSet dataSet = QueryServiceHelper.queryDataSet(IPurInstockCheckMappingService.class.getSimpleName(),
                entityKey, queryString, ORMUtil.map2QFilter(conditionMap), orderBys, maxCheckRow);

        log.info("###IPurInstockCheckMappingService end getData,entitykey={}", entityKey);
        return dataSet;
    }

    /**
     * 获取查询字段
     *
     * @param pluginService 单据类型的插件类
     * @param filterMap 查询条件
     * @param entityKey 实体名称
     * @param checkMapping 查询字段的映射关系
     * @param isAutoCheck 是否是自动核对 的查询
     *
     * @return 查询字段字符串（Select 后的部分）
     */
    private String getSelectFieldString(IPurInstockCheckMappingService pluginService,
            Map<String, Map<String, Object>> filterMap, String entityKey, PurCheckMapping checkMapping,
            Boolean isAutoCheck) {

        // Maps each check-bill field to the source expression that fills it.
        Map<String, String> tarColMap = null;
        if (isAutoCheck) {
            tarColMap = checkMapping.getAutoCheckTarColMap();
        } else {
            tarColMap = checkMapping.getTarColMap();
        }
        Map<String, String> tarColMapReSuffix = new HashMap<>(8);

        // These field properties define the full set of output columns.
        List<PurCheckMappingFieldProp> targetFieldPropFixeds = null;
        if (isAutoCheck) {
            targetFieldPropFixeds = getCheckFieldProps();
        } else {
            List<String> excludeKey = getExcludeKeys();
            targetFieldPropFixeds = PurCheckMappingUtils.getPurCheckMappingFieldProps(excludeKey, false, true);
        }

        Set<String> targetFields = new HashSet<>(8);
        for (PurCheckMappingFieldProp targetField : targetFieldPropFixeds) {
            String targetobjcol = targetField.getTargetobjcol();
            // A trailing "3" is stripped from target names here and from mapping keys below so the
            // two line up; for example, "qty3" becomes "qty".
            if (targetobjcol.endsWith("3")) {
                targetobjcol = targetobjcol.substring(0, targetobjcol.length() - 1);
            }
            targetFields.add(targetobjcol);
        }

        /** 配置查询字段*/
        StringBuilder selectFieldSb = new StringBuilder();

        // Output names of extension expressions; mapped columns with these names are skipped
        // because setExtendFields appends them later.
        List<String> extTargetFields = getExtFields();
        /** 去掉映射字段的后缀3*/
        for (Map.Entry<String, String> entry : tarColMap.entrySet()) {
            // If a stripped and an unstripped key meet on the same name, the later entry in
            // iteration order wins.
            String key = entry.getKey();
            if (key.endsWith("3")) {
                key = key.substring(0, key.length() - 1);
            }
            tarColMapReSuffix.put(key, entry.getValue());
        }

        /// 获取核对单用户分组的字段
        List<String> groupbyFields = getHandCheckGroupFields(extendGroups, removeGroups, isAutoCheck);
        // Group fields with no mapped column are selected as typed nulls, e.g. "null xyz,", so
        // grouping can still read them.
        for (String groupByField : groupbyFields) {
            if (!targetFields.contains(groupByField)) {
                selectFieldSb.append("null ").append(groupByField).append(",");
            }
        }

        /** 核对单的某个字段在源单无对应值，直接添加为null*/
        for (String targetField : targetFields) {
            // Each target becomes "expression name," or "null name,", giving every plugin query
            // the same named columns.
            String targetValue = tarColMapReSuffix.get(targetField);
            if (extTargetFields.contains(targetField)) {
                continue;
            }

            if (targetValue == null) {
                selectFieldSb.append("null").append(" ").append(targetField).append(",");
            } else {
                selectFieldSb.append(targetValue).append(" ").append(targetField).append(",");
            }
        }

        // Only manual checks get the literal source entity key as srcbilltype.
        if (!isAutoCheck) {
            selectFieldSb.append("'").append(entityKey).append("' as srcbilltype").append(",");
        }
        // filterMap must hold "billdate" and each of its values must be a Date. Every bound is
        // formatted yyyy-MM-dd and followed by ':' in the map's iteration order, so two bounds
        // give "X:Y:".
        Map<String, Object> billDateMap = filterMap.get("billdate");
        StringBuilder dateBuilder = new StringBuilder();
        for (Map.Entry<String, Object> billDate : billDateMap.entrySet()) {
            dateBuilder.append(DateUtil.date2str((Date) billDate.getValue(), "yyyy-MM-dd")).append(':');
        }
        selectFieldSb.append("'").append(dateBuilder).append("' as checkperiod").append(",");

        // Blank placeholders; groupkey is filled per row by getData, and groupkey3 serves the
        // automatic check.
        selectFieldSb.append("' '").append(" ").append("groupkey").append(",");

        /// 用于拼接自动核对的相关字段
        selectFieldSb.append("' '").append(" ").append("groupkey3");

        /// 查询币别的金额精度与单价精度
        selectFieldSb.append(",curr.amtprecision amtprecision,curr.priceprecision priceprecision");

        /// 查询扩展的字段
        setExtendFields(entityKey, selectFieldSb);
        // The plugin receives the builder and returns the final select string, so it may add or
        // rewrite columns.
        return pluginService.getSelectFieldString(selectFieldSb);
    }

    /**
     * 获取自动核对的字段属性
     *
     * @return 字段属性列表
     */
    private List<PurCheckMappingFieldProp> getCheckFieldProps() {
        // Automatic checks take their columns from the pur_check header fields and, when that
        // form's metadata is found, from its materialentry fields.
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData("pur_check");
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);

        PurCheckMappingUtils.getBillProkey(formmeta, fieldProps, true);

        if (formmeta != null) {
            // 添加单据表体字段映射
            Map<String, List<ControlAp<?>>> materialEntryControls =
                PurCheckMappingUtils.getProEntitykey(formmeta, "materialentry");

            PurCheckMappingUtils.getProItemMap(materialEntryControls, fieldProps, new ArrayList<>(), false, true);
        }

        return fieldProps;
    }

    /**
     * Check-bill fields that the manual select list must not take from the mapping. checkperiod,
     * groupkey and groupkey3 are appended as literals instead, and srcbilltype3 strips to the
     * srcbilltype literal.
     */
    private List<String> getExcludeKeys() {
        List<String> excludeKeys = new ArrayList<>(8);
        excludeKeys.add("checkperiod");
        excludeKeys.add("dateto");
        excludeKeys.add("dateform");
        excludeKeys.add("srcbilltype3");
        excludeKeys.add("groupkey");
        excludeKeys.add("groupkey3");
        excludeKeys.add("checkstatus");
        excludeKeys.add("diffqty");
        excludeKeys.add("cfmqty");
        excludeKeys.add("outqty");
        excludeKeys.add("outtaxamount");
        excludeKeys.add("diffamt");
        excludeKeys.add("cfmamt");
        excludeKeys.add("operationcolumnap");
        excludeKeys.add("loccurr");

        return excludeKeys;
    }

    /**
     * 查询字段扩展
     *
     * @param entityKey 单据实体
     * @param sb 查询字段
     */
    private void setExtendFields(String entityKey, StringBuilder sb) {
        // Nothing is appended when no extension fields are set.
        if (extendFields != null && !extendFields.isEmpty()) {
            // 获取对象模型
            DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityKey);
            // With an entry for this entity, only its allowed fields are added; otherwise all of
            // them are. Each one goes through checkField, so a missing field still yields a null
            // column with the same name.
            if (extendFieldsMap != null && extendFieldsMap.containsKey(entityKey)) {
                Set<String> allowFields = extendFieldsMap.get(entityKey);
                extendFields.forEach(t -> {
                    if (allowFields.contains(t)) {
                        sb.append(",").append(checkField(t, objectType));
                    }
                });
            } else {
                extendFields.forEach(t -> {
                    sb.append(",").append(checkField(t, objectType));
                });
            }
        }
    }

    /**
     * 构造查询条件
     *
     * @param pluginService 单据类型的插件类
     * @param filterMap 查询条件
     * @param customParams 自定义查询条件
     * @param entityKey 数据库源单实体的实体编码
     * @param isAutoCheck 是否自动核对
     *
     * @return 查询条件
     */
    private Map<String, Map<String, Object>> buildCondition(IPurInstockCheckMappingService pluginService,
            Map<String, Map<String, Object>> filterMap, Map<String, Object> customParams, String entityKey,
            Boolean isAutoCheck) {

        /// 结算组织
        String settleorgKey = pluginService.getSettleorgKey();

        // Every condition is stored as field → {operator → value}, so a later put on the same
        // field replaces an earlier one.
        String supplierKey = pluginService.getSupplierKey();

        // An explicit supplier list such as "1, 2,2" becomes a deduplicated array of longs, and a
        // non-numeric id throws NumberFormatException. Without a list, the supplier side restricts
        // to the user's business-partner suppliers, while the purchase side adds no supplier
        // filter.
        String supplierscope = (String) customParams.get("supplier");
        if (null != supplierscope && !supplierscope.isEmpty()) {
            Map<String, Object> supplierMap = new HashMap<>(1);
            supplierMap.put("in", Arrays.stream(supplierscope.split(",")).map(s -> Long.parseLong(s.trim()))
                    .collect(Collectors.toSet()).toArray());
            filterMap.put(supplierKey, supplierMap);
        } else {
            if (!isPur) {
                List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
                Map<String, Object> supplierMap = new HashMap<>(1);
                supplierMap.put("in", supplierList);
                filterMap.put(supplierKey, supplierMap);
            }
        }

        // With no explicit settlement orgs, the query is limited to orgs where the user has
        // settlement permission on pur_check, or on scp_check for the supplier side.
        String settleorgscope = (String) customParams.get("settleorg");
        if (null != settleorgscope && !settleorgscope.isEmpty()) {
            Map<String, Object> settleOrgScopeMap = new HashMap<>(1);
            settleOrgScopeMap.put("in", Arrays.stream(settleorgscope.split(",")).map(s -> Long.parseLong(s.trim()))
                    .collect(Collectors.toSet()).toArray());
            filterMap.put(settleorgKey, settleOrgScopeMap);
        } else {
            String settlePermissionOrgsEntityKey = "pur_check";
            if (!isPur) {
                settlePermissionOrgsEntityKey = "scp_check";
            }
            /// 用户结算组织权限
            List<Long> permissionOrgs = OrgUtil.getHasSettlePermissionOrgs(settlePermissionOrgsEntityKey);
            Map<String, Object> orgsMap = new HashMap<>(1);
            orgsMap.put("in", permissionOrgs);
            filterMap.put(settleorgKey, orgsMap);
        }

        /** 未经过发票核对 */
        String ischeckorinvoiceKey = pluginService.getIsCheckorInvoiceKey();
        // Keeps only rows not yet checked against an invoice.
        if (StringUtils.isNotBlank(ischeckorinvoiceKey)) {
            Map<String, Object> isCheckInvoiceMap = new HashMap<>(1);
            isCheckInvoiceMap.put("=", Boolean.FALSE);
            filterMap.put(ischeckorinvoiceKey, isCheckInvoiceMap);
        }

        /// 非冲销，非红冲
        String writeoffflagKey = pluginService.getWriteOffFlagKey();
        // Excludes rows whose write-off flag is "1".
        if (StringUtils.isNotBlank(writeoffflagKey)) {
            Map<String, Object> isNotWriteOffMap = new HashMap<>(1);
            isNotWriteOffMap.put("!=", "1");
            filterMap.put(writeoffflagKey, isNotWriteOffMap);
        }

        /// 累计核对数量
        String sumCheckQtyKey = pluginService.getSumCheckQtyKey();
        // This and the amount filter below keep only rows whose cumulative checked quantity and
        // amount are at most zero.
        if (StringUtils.isNotBlank(sumCheckQtyKey)) {
            Map<String, Object> qtyMap = new HashMap<>(1);
            qtyMap.put("<=", BigDecimal.ZERO);
            filterMap.put(sumCheckQtyKey, qtyMap);
        }

        /// 累计核对金额
        String sumCheckTaxAmountKey = pluginService.getSumCheckTaxAmountKey();
        if (StringUtils.isNotBlank(sumCheckTaxAmountKey)) {
            Map<String, Object> taxamountMap = new HashMap<>(1);
            taxamountMap.put("<=", BigDecimal.ZERO);
            filterMap.put(sumCheckTaxAmountKey, taxamountMap);
        }

        /// 物料分组、物料
        String materialKey = pluginService.getMaterialKey();
        // A material group is expanded to its materials. An explicit material list is put later
        // under the same key, so it replaces the group filter.
        if (StringUtils.isNotBlank(materialKey)) {
            String materielGroup = (String) customParams.get("materialgroup");
            if (null != materielGroup && !materielGroup.isEmpty()) {
                Map<String, Object> materialMap = new HashMap<>(1);
                materialMap.put("in",
                        MaterialUtil.getMaterialByGroup(Arrays.stream(materielGroup.split(",")).map(s -> Long.parseLong(s.trim()))
                        .collect(Collectors.toSet()).toArray()));
                filterMap.put(materialKey, materialMap);
            }

            String material = (String) customParams.get("material");
            if (null != material && !material.isEmpty()) {
                Map<String, Object> materialMap = new HashMap<>(1);
                materialMap.put("in", Arrays.stream(material.split(",")).map(s -> Long.parseLong(s.trim()))
                        .collect(Collectors.toList()));
                filterMap.put(materialKey, materialMap);
            }
        }

        /// 收货组织
        String orgKey = pluginService.getOrgKey();
        // Receiving org, purchasing org and operator lists parse the same way as suppliers but
        // keep duplicates.
        if (StringUtils.isNotBlank(orgKey)) {
            String rcvOrgscope = (String) customParams.get("rcvorg");
            if (null != rcvOrgscope && !rcvOrgscope.isEmpty()) {
                Map<String, Object> rcvOrgScopeMap = new HashMap<>(1);
                rcvOrgScopeMap.put("in", Arrays.stream(rcvOrgscope.split(",")).map(s -> Long.parseLong(s.trim()))
                        .collect(Collectors.toList()));
                filterMap.put(orgKey, rcvOrgScopeMap);
            }
        }

        /// 采购组织
        String purOrg = pluginService.getPurOrgKey();
        if (StringUtils.isNotBlank(purOrg)) {
            String purOrgscope = (String) customParams.get("purorg");
            if (null != purOrgscope && !purOrgscope.isEmpty()) {
                Map<String, Object> purOrgMap = new HashMap<>(1);
                purOrgMap.put("in", Arrays.stream(purOrgscope.split(",")).map(s -> Long.parseLong(s.trim()))
                        .collect(Collectors.toList()));
                filterMap.put(purOrg, purOrgMap);
            }
        }

        /// 采购员
        String operatorKey = pluginService.getOperatorKey();
        if (StringUtils.isNotBlank(operatorKey)) {
            String operatorscope = (String) customParams.get("operator");
            if (null != operatorscope && !operatorscope.isEmpty()) {
                Map<String, Object> operatorMap = new HashMap<>(1);
                operatorMap.put("in", Arrays.stream(operatorscope.split(",")).map(s -> Long.parseLong(s.trim()))
                        .collect(Collectors.toList()));
                filterMap.put(operatorKey, operatorMap);
            }
        }

        /// 采购订单号,有的核对单没有采购订单字段
        String pobillnoKey = pluginService.getpobillnoKey();
        // Order and contract numbers stay strings and are deduplicated.
        if (StringUtils.isNotBlank(pobillnoKey)) {
            String pobillnoscope = (String) customParams.get("pobillnos");
            if (null != pobillnoscope && !pobillnoscope.isEmpty()) {
                Map<String, Object> pobillnoMap = new HashMap<>(1);
                pobillnoMap.put("in", Arrays.stream(pobillnoscope.split(",")).collect(Collectors.toSet()).toArray());
                filterMap.put(pobillnoKey, pobillnoMap);
            }
        }

        /// 采购合同号
        String pcbillnoKey = pluginService.getpcbillnoKey();
        if (StringUtils.isNotBlank(pcbillnoKey)) {
            String pcbillnoscope = (String) customParams.get("pcbillnos");
            if (null != pcbillnoscope && !pcbillnoscope.isEmpty()) {
                Map<String, Object> pcbillnoMap = new HashMap<>(1);
                pcbillnoMap.put("in", Arrays.stream(pcbillnoscope.split(",")).collect(Collectors.toSet()).toArray());
                filterMap.put(pcbillnoKey, pcbillnoMap);
            }
        }
        // Plugin filters may replace any condition set above.
        filterMap.putAll(pluginService.wrapCustomFilterMap(customParams, entityKey));

        /// 已审核
        Map<String, Object> statusMap = new HashMap<>(1);
        // Set after the plugin's custom filters, so those cannot replace the audited-status
        // condition.
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        filterMap.put("billstatus", statusMap);

        /** Vmi相关过滤*/
        filterMap.putAll(pluginService.wrapVmiFilterMap());

        /** 集团结算*/
        String isCenterSettleKey = pluginService.isCenterSettleKey();
        // The plugin key only switches this filter on; the condition itself is written on the
        // field iscentersettle.
        if (StringUtils.isNotBlank(isCenterSettleKey)) {
            Map<String, Object> isCenterSettleMap = new HashMap<>(1);
            isCenterSettleMap.put("!=", "1");
            filterMap.put("iscentersettle", isCenterSettleMap);
        }

        /** 业务类型、采购类型*/
        String checkTypes = pluginService.getCheckTypes();
        // When no purchase type matches the check types, the "in" value is null.
        if (StringUtils.isNotBlank(checkTypes)) {
            Map<String, Object> checkTypeMap = new HashMap<>(1);
            Object[] checkTypeIds = getLineTypeOrPurTypeIds(checkTypes);
            checkTypeMap.put("in", checkTypeIds);
            filterMap.put(pluginService.getLineTypeOrPurType(""), checkTypeMap);
        }

        /** 显示已匹配完成数据*/
        String showmatchedKey = pluginService.showmatchedKey();
        // Unless showmatched is set, the plugin's matched field must differ from 0.
        if (StringUtils.isNotBlank(showmatchedKey)) {
            Object showMatchedString = customParams.get("showmatched");
            boolean showmatched = Boolean.FALSE;
            if (showMatchedString != null) {
                showmatched = Boolean.parseBoolean(showMatchedString.toString());
            }
            if (!showmatched) {
                Map<String, Object> currFilter = new HashMap<>(1);
                currFilter.put("!=", 0);
                filterMap.put(showmatchedKey, currFilter);
            }
        }

        /** 仅取解冻状态的数据*/
        String showfreezeedKey = pluginService.showfreezeedKey();
        // Unless showfreezeed is set, only rows whose freeze field is "0" are kept.
        if (StringUtils.isNotBlank(showfreezeedKey)) {
            Object showfreezeedString = customParams.get("showfreezeed");
            boolean showfreezeed = Boolean.FALSE;
            if (showfreezeedString != null) {
                showfreezeed = Boolean.parseBoolean(showfreezeedString.toString());
            }
            if (!showfreezeed) {
                Map<String, Object> freezeedFilter = new HashMap<>(1);
                freezeedFilter.put("=", "0");
                filterMap.put(showfreezeedKey, freezeedFilter);
            }
        }

        // Extension filters come last among field filters, so they can replace earlier ones on
        // existing fields.
        wrapExtendConditions(filterMap, customParams, entityKey);

        // Logs the full condition map as JSON before the e-commerce exclusion is added.
        log.info("###IPurInstockCheckMappingService filterMap:" + SerializationUtils.toJsonString(filterMap));

        /** 电商供应商来源的数据*/
        Object showecorderString = customParams.get("showecorder");
        boolean showecorder = Boolean.FALSE;
        if (showecorderString != null) {
            showecorder = Boolean.parseBoolean(showecorderString.toString());
        }

        // On the purchase side, unless showecorder is set, e-commerce suppliers are excluded. This
        // uses a ready QFilter under a separate key so the supplier scope filter is kept.
        if (!showecorder
                && isPur) {
            List<Long> ecSupplierids = EcSupplierUtils.getEcSupplieridList();
            if (StringUtils.isNotBlank(supplierKey) && ecSupplierids != null && ecSupplierids.size() > 0) {
                QFilter filter = new QFilter(supplierKey, "not in", ecSupplierids);
                Map<String, Object> supplierMap = new HashMap<>(1);
                supplierMap.put("qfilter", filter);
                filterMap.put(supplierKey + "showecorder", supplierMap);
            }
        }
        return filterMap;
    }

    /**
     * 加入扩展插件提供的过滤条件，仅保留单据上存在的字段
     *
     * @param filterMap 查询条件
     * @param customParams 自定义参数
     * @param entityKey 单据实体
     */
    private void wrapExtendConditions(Map<String, Map<String, Object>> filterMap, Map<String, Object> customParams,
            String entityKey) {
        // The entity must be a bill entity, because of the cast that follows.
        DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityKey);
        BillEntityType billEntityType = (BillEntityType) objectType;
        // The default support implementation and the extension point name are passed to
        // PluginProxy. Each returned plugin's filters are kept only for fields the entity has, and
        // a later plugin overwrites an earlier one on the same key.
        if (isPur) {
            // 采购核对单默认支持字段过滤
            IPurHandCheckSupport defaultSupport = new PurHandCheckSupportDefaultImpl();
            PluginProxy<IPurHandCheckSupport> pluginProxy =
                    PluginProxy.create(defaultSupport, IPurHandCheckSupport.class, "SCM_PUR_HANDCHECK_SUPPORT", null);
            List<IPurHandCheckSupport> handCheckPlugins = pluginProxy.getPlugins();

            if (handCheckPlugins != null && !handCheckPlugins.isEmpty()) {
                handCheckPlugins.forEach(t -> {
                    Map<String, Map<String, Object>> tempParams = t.getFilterMap(customParams, entityKey);
                    Map<String, Map<String, Object>> existFieldConditionsParams =
                            getExistFieldConditions(objectType, billEntityType, tempParams);
                    if (existFieldConditionsParams != null && !existFieldConditionsParams.isEmpty()) {
                        filterMap.putAll(existFieldConditionsParams);
                    }
                });
            }
        } else {
            // 供应链核对单默认支持字段过滤
            IScpHandCheckSupport defaultSupport = new ScpHandCheckSupportDefaultImpl();
            // Same flow as above on the supplier-side extension point.
            PluginProxy<IScpHandCheckSupport> pluginProxy =
                    PluginProxy.create(defaultSupport, IScpHandCheckSupport.class, "SCM_SCP_HANDCHECK_SUPPORT", null);
            List<IScpHandCheckSupport> handCheckPlugins = pluginProxy.getPlugins();

            if (handCheckPlugins != null && !handCheckPlugins.isEmpty()) {
                handCheckPlugins.forEach(t -> {
                    Map<String, Map<String, Object>> tempParams = t.getFilterMap(customParams, entityKey);
                    Map<String, Map<String, Object>> existFieldConditionsParams =
                            getExistFieldConditions(objectType, billEntityType, tempParams);
                    if (existFieldConditionsParams != null && !existFieldConditionsParams.isEmpty()) {
                        filterMap.putAll(existFieldConditionsParams);
                    }
                });
            }
        }
    }

    /**
     * 获取真实存在的字段
     *
     * @param objectType 对象模型
     * @param billEntityType 单据对象模型
     * @param tempParams 过滤参数
     * @return 过滤参数
     */
    private Map<String, Map<String, Object>> getExistFieldConditions(DynamicObjectType objectType,
            BillEntityType billEntityType, Map<String, Map<String, Object>> tempParams) {
        // Empty or null input gives null, which the caller treats as nothing to add.
        if (CollectionUtils.isEmpty(tempParams)) {
            return null;
        }
        Map<String, Map<String, Object>> params = new HashMap<>(8);
        for (Map.Entry<String, Map<String, Object>> entrySet : tempParams.entrySet()) {
            // Example: "billentry.material" is kept when entity billentry has property material,
            // and "supplier" is kept when the header has it. Only the first two dotted parts are
            // checked, and the original key is kept as written.
            String newField = entrySet.getKey().trim();
            String[] split = newField.split("\\.");
            if (split != null) {
                String fieldPrefixKey = null;
                String entryPrefixKey = null;
                if (split.length == 1) {
                    fieldPrefixKey = split[0];
                } else if (split.length >= 2) {
                    fieldPrefixKey = split[0];
                    entryPrefixKey = split[1];
                }
                if (StringUtils.isNotEmpty(entryPrefixKey)) {
                    Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
                    EntityType entityType = entityTypeMap.get(fieldPrefixKey);
                    if (entityType != null && entityType.getProperty(entryPrefixKey) != null) {
                        params.put(entrySet.getKey(), entrySet.getValue());
                    }
                } else {
                    if (objectType.getProperty(fieldPrefixKey) != null) {
                        params.put(entrySet.getKey(), entrySet.getValue());
                    }
                }
            }
        }
        return params;
    }

    /**
     * 根据核对类型获取采购类型ID
     *
     * @param checkType 核对类型
     * @return 采购类型ID，无数据时为null
     */
    private Object[] getLineTypeOrPurTypeIds(String checkType) {
        // Returns null, not an empty array, when no purchase type matches.
        Object[] purTypes = null;
        List<Object> purTypeIdList = PurTypeUtil.getPurTypeByCheckType(checkType);
        if (purTypeIdList != null && purTypeIdList.size() > 0) {
            purTypes = purTypeIdList.toArray(new Object[0]);
        }
        return purTypes;
    }

    /**
     * 判断字段是否存在，不存在返回null值
     *
     * @param field 字段
     * @param objectType 对象模型
     * @return 判断结果
     */
    private String checkField(String field, DynamicObjectType objectType) {
        // "entry.field" is checked on that entry and "field" on the header, with or without an
        // alias. Lookup uses lower case, but a found field is returned as written.
        String newField = field.trim();
        // Examples: a found "billentry.qty" returns unchanged; a missing "billentry.qty myqty"
        // gives " null myqty", a missing "billentry.qty" gives " null qty", and a missing "xyz"
        // gives " null xyz".
        int headDivideIndex = newField.indexOf(".");
        int aliasDivideIndex = newField.indexOf(" ");
        String fieldPrefixKey = null;
        String fieldSuffixKey = null;
        if (headDivideIndex > 0) {
            fieldPrefixKey = newField.substring(0, headDivideIndex).toLowerCase();
            if (aliasDivideIndex > 0) {
                fieldSuffixKey = newField.substring(headDivideIndex + 1, aliasDivideIndex).toLowerCase();
            } else {
                fieldSuffixKey = newField.substring(headDivideIndex + 1).toLowerCase();
            }
        } else {
            if (aliasDivideIndex > 0) {
                fieldPrefixKey = newField.substring(0, aliasDivideIndex).toLowerCase();
            } else {
                fieldPrefixKey = newField.toLowerCase();
            }
        }

        if (StringUtils.isNotEmpty(fieldPrefixKey)) {
            if (StringUtils.isNotEmpty(fieldSuffixKey)) {
                BillEntityType billEntityType = (BillEntityType) objectType;
                Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
                EntityType entityType = entityTypeMap.get(fieldPrefixKey);
                if (entityType != null && entityType.getProperty(fieldSuffixKey) != null) {
                    return field;
                }
            } else {
                if (objectType.getProperty(fieldPrefixKey) != null) {
                    return field;
                }
            }
        }

        if (aliasDivideIndex > 0) {
            return " null " + newField.substring(newField.lastIndexOf(" ") + 1);
        }

        return headDivideIndex > 0 ? " null " + newField.substring(headDivideIndex + 1) : " null " + field;
    }

    /**
     * Derives each extension expression's output name by the same rules checkField uses for null
     * columns. For example, "billentry.qty myqty" gives "myqty", "billentry.qty" gives "qty", and
     * "tax" stays "tax".
     */
    private List<String> getExtFields() {
        List<String> extTargetFields = new ArrayList<>(8);
        if (extendFields == null) {
            return extTargetFields;
        }

        for (String field : extendFields) {
            String newField = field.trim();
            int headDivideIndex = newField.indexOf(".");
            int aliasDivideIndex = newField.indexOf(" ");
            if (aliasDivideIndex > 0) {
                String targetField = newField.substring(newField.lastIndexOf(" ") + 1);
                extTargetFields.add(targetField);
            } else {
                String targetField = headDivideIndex > 0 ? newField.substring(headDivideIndex + 1) : field;
                extTargetFields.add(targetField);
            }
        }

        return extTargetFields;
    }

    /**
     * Reads jointchanneltype.jointsystemtype from the channel looked up by the given data; the
     * result is "" when the data is null or nothing is found.
     */
    private String getJoinChannelType(String jointChannelData, DynamicObject jointCacheData) {
        String jointSystemTypeParam = "";
        if (jointChannelData != null) {
            jointCacheData = SystemJointChannelHelper.getJointChannelData(jointChannelData);
        }
        if (jointCacheData != null) {
            jointSystemTypeParam = jointCacheData.getString("jointchanneltype.jointsystemtype");
        }
        return jointSystemTypeParam;
    }

    /**
     * Reads the numeric fields from pur_handcheck form metadata on every call.
     */
    private List<String> getDecimalFields() {
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData("pur_handcheck");
        return PurCheckMappingUtils.getProQtyOrPriceEntitykey(formmeta);
    }

    /**
     * 根据分组字符数组，将各字段值拼接成groupkey
     *
     * @param obj 需要计算groupkey的DynamicObject
     * @param groupBys groupby字段列表
     * @return groupkey的值
     */
    public String getGroupKey(DynamicObject obj, String[] groupBys) {
        // A DynamicObject value contributes its primary key, and any other value its string form,
        // with null giving "null". Each part ends with '-'; for example, pk 101, pk 7 and a null
        // value give "101-7-null-".
        StringBuilder sb = new StringBuilder();
        for (String group : groupBys) {
            if (obj.get(group) instanceof DynamicObject) {
                sb.append(((DynamicObject) obj.get(group)).getPkValue()).append('-');
            } else {
                sb.append(obj.get(group)).append('-');
            }
        }
        return sb.toString();
    }

    /**
     * 获取核对单对应的分组规则
     *
     * @param extendFieldGroups 放入扩展字段的列表
     * @param removeGroups 需要删除的字段列表
     * @param isAutoCheck 是否是自动核对的查询
     * @return 需要group 的分组结果
     */
    public List<String> getHandCheckGroupFields(Map<String, Set<String>> extendFieldGroups, Set<String> removeGroups,
            Boolean isAutoCheck) {

        // The base list comes from group configuration "defaultgroup", or "autocheckgroup" for
        // automatic checks.
        String groupnumber = "defaultgroup";
        if (isAutoCheck) {
            groupnumber = "autocheckgroup";
        }

        // The returned list is changed in place below.
        List<String> checkGroupsList = PurCheckMappingUtils.getGroupByKeys(groupnumber);
        if (!CollectionUtils.isEmpty(extendFieldGroups)) {
            for (Map.Entry<String, Set<String>> groupFieldSet : extendFieldGroups.entrySet()) {
                String entityKey = groupFieldSet.getKey();
                Set<String> allowFields = groupFieldSet.getValue();

                // 获取对象模型
                DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityKey);
                // Extension fields add their alias, or the field as written when no alias is
                // given, but only when the field exists on that entity. The same name from two
                // entities is added twice.
                for (String field : allowFields) {
                    String checkFieldGroup = checkFieldGroup(field, objectType);
                    if (StringUtils.isNotBlank(checkFieldGroup)) {
                        checkGroupsList.add(checkFieldGroup);
                    }
                }
            }
        }

        if (!CollectionUtils.isEmpty(removeGroups)) {
            for (String removeField : removeGroups) {
                // List.remove drops only the first occurrence of a name.
                if (checkGroupsList.contains(removeField)) {
                    checkGroupsList.remove(removeField);
                }
            }
        }

        return checkGroupsList;
    }

    /**
     * 获取核对单对应的分组规则
     *
     * @param extendFieldGroups 放入扩展字段的列表
     * @param removeGroups 需要删除的字段列表
     * @param isAutoCheck 是否是自动核对的查询
     * @return 需要group 的分组结果
     */
    public String[] getGrroupByFields(Map<String, Set<String>> extendFieldGroups, Set<String> removeGroups,
            Boolean isAutoCheck) {
        // Final order: configured and extension fields, then groupkey, checkperiod,
        // controlcriterion and, for automatic checks, jointdatachannelid.
        List<String> checkGroupsList = getHandCheckGroupFields(extendFieldGroups, removeGroups, isAutoCheck);

        // 添加groupby的字段
        checkGroupsList.add("groupkey");
        checkGroupsList.add("checkperiod");

        return getGroupBy(checkGroupsList, isAutoCheck);
    }

    /**
     * Unlike checkField, names are not lowercased. The result is the alias, or the field as
     * written when it has no alias, if the field exists; otherwise null. For example,
     * "billentry.taxrate rate" gives "rate" when billentry has taxrate.
     */
    private String checkFieldGroup(String field, DynamicObjectType objectType) {
        String newField = field.trim();
        String[] splitAlias = newField.split(" ");
        String fieldPrefixKey = null;
        String fieldSuffixKey = null;
        String aliasField = null;
        if (splitAlias.length > 1) {
            String fieldStr = splitAlias[0];
            aliasField = splitAlias[1];
            String[] splitField = fieldStr.split("\\.");
            if (splitField.length > 1) {
                fieldPrefixKey = splitField[0];
                fieldSuffixKey = splitField[1];
            } else {
                fieldPrefixKey = splitField[0];
            }
        } else {
            String[] splitField = newField.split("\\.");
            if (splitField.length > 1) {
                fieldPrefixKey = splitField[0];
                fieldSuffixKey = splitField[1];
            } else {
                fieldPrefixKey = splitField[0];
            }
            aliasField = field;
        }

        if (StringUtils.isNotEmpty(fieldPrefixKey)) {
            if (StringUtils.isNotEmpty(fieldSuffixKey)) {
                BillEntityType billEntityType = (BillEntityType) objectType;
                Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
                EntityType entityType = entityTypeMap.get(fieldPrefixKey);
                if (entityType != null && entityType.getProperty(fieldSuffixKey) != null) {
                    return aliasField;
                }
            } else {
                if (objectType.getProperty(fieldPrefixKey) != null) {
                    return aliasField;
                }
            }
        }
        return null;
    }

    /**
     * 获取groupby字段，追加controlcriterion，自动核对时再追加jointdatachannelid
     *
     * @param groupby 分组字段列表
     * @param isAutoCheck 是否是自动核对的查询
     *
     * @return 核对单的分组字段
     */
    private String[] getGroupBy(List<String> groupby, Boolean isAutoCheck) {
        // Appends to the given list itself before converting it to an array.
        groupby.add("controlcriterion");
        if (isAutoCheck) {
            groupby.add("jointdatachannelid");
        }
        return groupby.toArray(new String[0]);
    }
}
