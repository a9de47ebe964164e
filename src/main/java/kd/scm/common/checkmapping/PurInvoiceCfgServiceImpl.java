/*
 * Runs one configured check-mapping query per entry entity of a purchase invoice configuration and
 * merges the rows into a single plain collection. getData loads the configuration by number and
 * creates each entry's IPurInvoiceCfgService plugin by class name. For each entry it builds the
 * select list (getSelectFieldString) and the filter map (buildCondition and its build*Filter
 * helpers), queries the entity with a row cap, and unions the result into an accumulated DataSet.
 * The filters cover supplier, organisations, bill numbers, material, warehouse, person, bill date,
 * audited status and, for some purchase entities, operator-group isolation. The isPur flag
 * switches supplier and organisation scoping between the purchaser and supplier views.
 */
package kd.scm.common.checkmapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.check.HandCheckUtil;
import kd.sdk.scm.common.extpoint.IPurInvoiceCfgService;

public final class PurInvoiceCfgServiceImpl {
	private final Log log = LogFactory.getLog(PurInvoiceCfgServiceImpl.class);

	/**
	 * When false, the supplier filter is cut down to the current user's business-partner suppliers
	 * and org permissions come from scp_invoice_listdy instead of pur_invoice_listdy.
	 */
	private Boolean isPur;

	public PurInvoiceCfgServiceImpl(Boolean isPur) {
		this.isPur = isPur;
	}

	/**
	 * Returns null when no entry has a usable plugin, because dataSetAll then stays null.
	 * filterMap holds field key to {operator: value} maps and is never modified itself.
	 * queryParams holds the raw search values keyed by names such as supplier, org or
	 * billdatefrom.
	 */
	public DynamicObjectCollection getData(Map<String, Map<String, Object>> filterMap,
			Map<String, Object> queryParams, String jointChannelData, String number) {

		PurInvoiceCfg purInvoiceCfg = PurInvoiceCfgUtils.findPurInvoiceCfgs(number);
		Map<String, IPurInvoiceCfgService> entryPluginMap = getPlugin(purInvoiceCfg);

		Map<String, Map<String, String>> entryRowMap = purInvoiceCfg.getEntryRowMap();
		Map<String, Map<String, String>> entrySourceRowMap = purInvoiceCfg.getEntrySourceRowMap();
		DynamicObject jointCacheData = null;
		// jointCacheData is null here, so the channel type comes only from looking up
		// jointChannelData; with no channel data the type is an empty string.
		String jointSystemTypeParam = getJoinChannelType(jointChannelData, jointCacheData);

		DataSet dataSetAll = null;
		DynamicObjectCollection detailList = null;
		try {
			for (Map.Entry<String, Map<String, String>> entry : entryRowMap.entrySet()) {
				// Each entry starts from a fresh shallow copy of the caller's filters, so filters
				// added for one entry neither carry into the next nor change the caller's map.
				Map<String, Map<String, Object>> filterParamsMap = new HashMap<String, Map<String, Object>>();
				filterParamsMap.putAll(filterMap);

				String entryKey = entry.getKey();
				Map<String, String> tarColMap = entry.getValue();
				Map<String, String> sourceRowMap = entrySourceRowMap.get(entryKey);
				IPurInvoiceCfgService plugin = entryPluginMap.get(entryKey);
				// Plugin names that do not resolve to IPurInvoiceCfgService are left out of
				// entryPluginMap, so their entry is skipped.
				if (plugin == null) {
					continue;
				}
				String queryString = getSelectFieldString(plugin, purInvoiceCfg, filterParamsMap, tarColMap,
						jointSystemTypeParam);
				Map<String, Map<String, Object>> conditionMap = buildCondition(plugin, filterParamsMap, queryParams,
						jointSystemTypeParam);
				String orderBys = plugin.getOrderBys();
				DataSet dataSet = null;
				try {
					ORM orm = ORM.create();
					// Sale-outstock target bills read the row cap from the pur_saloutstock
					// parameter; every other target bill uses pur_invoice.
					String billparam = "pur_invoice";
					if ("scp_saloutstock".equals(purInvoiceCfg.getTargetBill())
							|| "pur_saloutstock".equals(purInvoiceCfg.getTargetBill())) {
						billparam = "pur_saloutstock";
					}
					Integer maxCheckRow = HandCheckUtil.getMaxCheckRow(billparam, "maxcheckdata");
					// The plugin's order fields and the row cap go to the database query. The
					// accumulated set is re-sorted below using the mapped column names.
					dataSet = orm.queryDataSet("IPurInstockCheckMappingService", entryKey, queryString,
							ORMUtil.map2QFilter(conditionMap), orderBys, maxCheckRow, WithDistinctable.get());
					// A copy is taken because the finally block closes the queried set. Each new
					// entry's rows are unioned in front of those gathered so far.
					if (dataSetAll != null) {
						dataSetAll = dataSet.copy().union(dataSetAll);
					} else {
						dataSetAll = dataSet.copy();
					}
				} finally {
					if (dataSet != null) {
						dataSet.close();
					}
				}

				// Each order term is "field [direction]" and is translated through this entry's
				// source-to-target map; unmapped fields are dropped. For example, "billno
				// desc,billdate" with both mapped becomes "<billno target> desc" and "<billdate
				// target> ASC". The sort is applied to the whole accumulated set after every
				// entry.
				if (StringUtils.isNotEmpty(orderBys)) {
					List<String> orderList = new ArrayList<>(8);
					String[] datasetSplit = orderBys.split(",");
					for (String split : datasetSplit) {
						String[] subSplit = split.split(" ");
						String targetValue = sourceRowMap.get(subSplit[0]);
						if (StringUtils.isNotEmpty(targetValue)) {
							if (subSplit.length == 1) {
								// 未配置排序值，默认升序
								orderList.add(targetValue + " ASC");
							} else {
								orderList.add(targetValue + " " + subSplit[1]);
							}
						}
					}
					dataSetAll = dataSetAll.orderBy(orderList.toArray(new String[0]));
				}
				log.info("###IPurInstockCheckMappingService end getData,number={}", number);
			}
			// The merged set is turned into plain dynamic objects before the finally block closes
			// it.
			ORM orm = ORM.create();
			if (dataSetAll != null) {
				detailList = orm.toPlainDynamicObjectCollection(dataSetAll);
			}
		} finally {
			if (dataSetAll != null) {
				dataSetAll.close();
			}
		}
		return detailList;
	}

	/**
	 * 获取所有实体的插件处理对象
	 * 
	 * @param purInvoiceCfg
	 * @return
	 */
	private Map<String, IPurInvoiceCfgService> getPlugin(PurInvoiceCfg purInvoiceCfg) {
		// Instantiates each configured plugin class by name through TypesContainer. Entries whose
		// instance does not implement IPurInvoiceCfgService get no map entry, which makes getData
		// skip them.
		Map<String, IPurInvoiceCfgService> entryPluginMap = new HashMap<String, IPurInvoiceCfgService>(8);
		Map<String, String> entryPluginNameMap = purInvoiceCfg.getEntryPluginMap();
		for (Map.Entry<String, String> entry : entryPluginNameMap.entrySet()) {
			String entryKey = entry.getKey();
			String pluginName = entry.getValue();
			Object newInstance = TypesContainer.createInstance(pluginName);
			if (newInstance instanceof IPurInvoiceCfgService) {
				IPurInvoiceCfgService plugin = (IPurInvoiceCfgService) newInstance;
				entryPluginMap.put(entryKey, plugin);
			}
		}
		return entryPluginMap;
	}

	/**
	 * 获取查询字段
	 */
	private String getSelectFieldString(IPurInvoiceCfgService plugin, PurInvoiceCfg purInvoiceCfg,
			Map<String, Map<String, Object>> filterMap, Map<String, String> tarColMap, String jointSystemTypeParam) {
		// Builds a comma-separated "expression alias" list. The aliases are the target columns of
		// the workbench list entry from form metadata (de_materialmodel excluded) plus the
		// plugin's own select fields. A plugin field replaces a configured mapping with the same
		// key.
		Map<String, String> tarColMapReSuffix = new HashMap<String, String>(8);
		// 获取目标单单据体配置字段
		List<PurCheckMappingFieldProp> targetFieldPropFixeds = new ArrayList<PurCheckMappingFieldProp>(8);
		FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(purInvoiceCfg.getWobenchlistbill());
		if (formmeta != null) {
			List<String> excludeKeys = new ArrayList<String>(8);
			excludeKeys.add("de_materialmodel");
			Map<String, List<ControlAp<?>>> entryControls = PurCheckMappingUtils.getProEntitykey(formmeta,
					purInvoiceCfg.getWobenchlistentitykey());
			PurCheckMappingUtils.getProItemMap(entryControls, targetFieldPropFixeds, excludeKeys, false, true);
		}

		Set<String> targetFields = new HashSet<String>(8);
		for (PurCheckMappingFieldProp targetField : targetFieldPropFixeds) {
			String targetobjcol = targetField.getTargetobjcol();
			targetFields.add(targetobjcol);
		}

		StringBuilder selectFieldSb = new StringBuilder();
		for (Map.Entry<String, String> entry : tarColMap.entrySet()) {
			String key = entry.getKey();
			tarColMapReSuffix.put(key, entry.getValue());
		}
		// 获取插件定义字段
		Map<String, String> extSelectFields = plugin.getSelectFieldMap();
		for (Map.Entry<String, String> entry : extSelectFields.entrySet()) {
			String key = entry.getKey();
			tarColMapReSuffix.put(key, entry.getValue());
			targetFields.add(key);
		}
		// Order follows HashSet iteration. A field with no mapping is selected as "null <field>",
		// so the column still appears in this entry's rows. Example: targets {qty, price} with
		// only qty mapped to "e.qty" give "e.qty qty,null price" in some order.
		for (String targetField : targetFields) {
			String targetValue = tarColMapReSuffix.get(targetField);
			if (targetValue == null) {
				selectFieldSb.append("null").append(" ").append(targetField).append(",");
			} else {
				selectFieldSb.append(targetValue).append(" ").append(targetField).append(",");
			}
		}
		// Drops the trailing comma, which requires at least one target field; an empty list would
		// make this call fail.
		selectFieldSb.deleteCharAt(selectFieldSb.length() - 1);
		return selectFieldSb.toString();
	}

	/**
	 * 组装过滤条件
	 * 
	 * @param pluginService
	 * @param filterMap
	 * @param queryParams
	 * @return
	 */
	private Map<String, Map<String, Object>> buildCondition(IPurInvoiceCfgService pluginService,
			Map<String, Map<String, Object>> filterMap, Map<String, Object> queryParams, String jointSystemTypeParam) {
		// 供应商过滤
		String supplierKey = pluginService.getSupplierKey();
		// The entity key is chosen by the plugin from isPur. It drives the org-permission
		// fallback, the custom filters and the choice of operator-group isolation below.
		String entityKey = pluginService.getConditionEntryKey(isPur);
		Object supplierObj = queryParams.get("supplier");
		// The supplier value is a comma-separated ID list such as "101, 102", trimmed and parsed
		// to a set of longs. A non-numeric piece throws NumberFormatException.
		if (supplierObj != null && !supplierObj.toString().isEmpty()) {
			String supplierscope = (String) supplierObj;
			Set<Long> supplierSet = Arrays.stream(supplierscope.split(",")).map(s -> Long.parseLong(s.trim()))
					.collect(Collectors.toSet());
			// Intersects with the user's partner suppliers. A null partner list becomes empty, so
			// nothing matches rather than the restriction being lifted.
			if (!isPur) {
				// 供应商限定
				List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
				supplierSet.retainAll(supplierList == null ? Collections.emptyList() : supplierList);
			}
			Map<String, Object> supplierMap = new HashMap<String, Object>(1);
			supplierMap.put("in", supplierSet.toArray());
			filterMap.put(supplierKey, supplierMap);
		} else {
			// 供应商限定
			if (!isPur) {
				// With no supplier given on the supplier-side view, the query is still limited to
				// the user's own partner suppliers.
				List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
				Map<String, Object> supplierMap = new HashMap<>(1);
				supplierMap.put("in", supplierList);
				filterMap.put(supplierKey, supplierMap);
			}
		}

		// 组装组织
		buildOrgFilter(pluginService, filterMap, queryParams, entityKey);

		// 单据编号
		buildBillNoFilter(pluginService, filterMap, queryParams);

		// 物料
		buildMaterialFilter(pluginService, filterMap, queryParams);

		// 仓库
		String warehouseKey = pluginService.getWarehouseKey();
		if (StringUtils.isNotBlank(warehouseKey)) {
			Object warehouseObj = queryParams.get("warehouse");
			if (warehouseObj != null && !warehouseObj.toString().isEmpty()) {
				String warehousescope = (String) warehouseObj;
				Map<String, Object> warehouseScopeMap = new HashMap<String, Object>(1);
				warehouseScopeMap.put("in",
						Arrays.stream(warehousescope.split(",")).map(s -> Long.parseLong(s.trim()))
								.collect(Collectors.toSet()).toArray());
				filterMap.put(warehouseKey, warehouseScopeMap);
			}
		}

		// 人员
		String personKey = pluginService.getPersonKey();
		if (StringUtils.isNotBlank(personKey)) {
			Object personObj = queryParams.get("person");
			if (personObj != null) {
				Map<String, Object> personscopeMap = new HashMap<String, Object>(1);
				personscopeMap.put("=", personObj);
				filterMap.put(personKey, personscopeMap);
			}
		}

		// 业务日期
		buildBillDateFilter(pluginService, filterMap, queryParams);

		// 获取插件特有的过滤条件
		filterMap.putAll(pluginService.wrapCustomFilterMap(queryParams, entityKey));
		// 单据状态为已审核
		Map<String, Object> statusMap = new HashMap<String, Object>(1);
		// Put after the plugin's custom filters, so the audited-status condition replaces any
		// billstatus entry a plugin supplies.
		statusMap.put("=", BillStatusEnum.AUDIT.getVal());
		filterMap.put("billstatus", statusMap);
		// 操作员组权限隔离
		if ((isPur && ("pur_check".equals(entityKey) || "pur_receipt".equals(entityKey)
				|| "pur_instock".equals(entityKey) || "pur_receipt_return".equals(entityKey)
				|| "pur_return".equals(entityKey))) || "pur_order".equals(entityKey)) {
			// Isolation applies to the five listed entities only when isPur, and to pur_order in
			// both views. The org scope comes from org for pur_order, revorg for pur_check and
			// settleorg for the rest. It stays null when the parameter is absent.
			List<Long> orglist = null;
			String appParamKey = "foperatorgroupisolate";
			String operGrpType = null;
			String viewType = "15";
			Long userId = RequestContext.get().getCurrUserId();
			if ("pur_order".equals(entityKey)) {
				// 组织过滤
				String orgKey = pluginService.getOrgKey();
				if (StringUtils.isNotBlank(orgKey)) {
					Object orgscopeObj = queryParams.get("org");
					if (null != orgscopeObj && !orgscopeObj.toString().isEmpty()) {
						String orgscope = (String) orgscopeObj;
						orglist = Arrays.stream(orgscope.split(",")).map(s -> Long.parseLong(s.trim()))
								.collect(Collectors.toList());
					}
				}
			} else if ("pur_check".equals(entityKey)) {
				String revOrgKey = pluginService.getRevOrgKey();
				if (StringUtils.isNotBlank(revOrgKey)) {
					Object revorgscopeObj = queryParams.get("revorg");
					if (null != revorgscopeObj && !revorgscopeObj.toString().isEmpty()) {
						String revorgscope = (String) revorgscopeObj;
						orglist = Arrays.stream(revorgscope.split(",")).map(s -> Long.parseLong(s.trim()))
								.collect(Collectors.toList());
					}
				}
			} else {
				String revOrgKey = pluginService.getRevOrgKey();
				if (StringUtils.isNotBlank(revOrgKey)) {
					Object settleorgscopeObj = queryParams.get("settleorg");
					if (null != settleorgscopeObj && !settleorgscopeObj.toString().isEmpty()) {
						String settleorgscope = (String) settleorgscopeObj;
						orglist = Arrays.stream(settleorgscope.split(",")).map(s -> Long.parseLong(s.trim()))
								.collect(Collectors.toList());
					}
				}
			}

			try {
				// License mode 2 or 4 uses getQFilter. Any other mode uses getQFilterForShare with
				// the operatorgroup and operator field names.
				int modeType = LicenseServiceHelper.getModeType();
				boolean isxk = modeType == 2 || modeType == 4;
				if (isxk) {
					operGrpType = "CGZ";
					QFilter operatorfilter = OperatorGroupFilterHelper.getQFilter("eae607fb000143ac", entityKey,
							appParamKey, operGrpType, viewType, userId, orglist);
					Map<String, Object> opMap = new HashMap<>(1);
					// The built QFilter is stored whole under the "operatorFilterMap" key, in
					// place of a field-comparison map.
					opMap.put("qfilter", operatorfilter);
					filterMap.put("operatorFilterMap", opMap);
					filterMap.putAll(filterMap);
				} else {
					operGrpType = "CGZ";
					String operatorgroupKey = "operatorgroup";
					String operatorKey = "operator";
					QFilter operatorfilter = OperatorGroupFilterHelper.getQFilterForShare("eae607fb000143ac",
							entityKey, appParamKey, operGrpType, viewType, userId, orglist, operatorgroupKey,
							operatorKey);
					Map<String, Object> opMap = new HashMap<>(1);
					opMap.put("qfilter", operatorfilter);
					filterMap.put("operatorFilterMap", opMap);
					filterMap.putAll(filterMap);
				}
			} catch (KDBizException e) {
				// Without the isolation filter the query would return bills outside the user's
				// operator groups, so the failure stops the query.
				log.error(e.getMessage(), e);
				throw e;
			}

		}
		log.info("###IPurInstockCheckMappingService filterMap:" + SerializationUtils.toJsonString(filterMap));
		return filterMap;
	}

	/**
	 * Adds an inclusive range on the plugin's bill-date field, but only when both billdatefrom and
	 * billdateto are present. Both are parsed with the yyyy-MM-dd HH:mm:ss pattern.
	 */
	private void buildBillDateFilter(IPurInvoiceCfgService pluginService, Map<String, Map<String, Object>> filterMap,
			Map<String, Object> queryParams) {
		String billDateKey = pluginService.getBillDateKey();
		if (StringUtils.isNotBlank(billDateKey)) {
			Object dateto = queryParams.get("billdateto");
			Object datefrom = queryParams.get("billdatefrom");
			String pattern = "yyyy-MM-dd HH:mm:ss";
			if (null != datefrom && null != dateto) {
				Map<String, Object> datetoMap = new HashMap<String, Object>(2);
				if (null != dateto) {
					datetoMap.put("<=", DateUtil.string2date(dateto.toString(), pattern));
				}
				if (null != datefrom) {
					datetoMap.put(">=", DateUtil.string2date(datefrom.toString(), pattern));
				}
				filterMap.put(billDateKey, datetoMap);
			}
		}
	}

	/**
	 * Needs a plugin material key. Material group IDs are expanded to material IDs through
	 * MaterialUtil and matched with "in". A non-blank material name becomes a "like" filter.
	 */
	private void buildMaterialFilter(IPurInvoiceCfgService pluginService, Map<String, Map<String, Object>> filterMap,
			Map<String, Object> queryParams) {
		String materialKey = pluginService.getMaterialKey();
		String materialNameTextKey = pluginService.getMaterialNameKey();
		if (StringUtils.isNotBlank(materialKey)) {
			Object materialgroupObj = queryParams.get("materialgroup");
			if (materialgroupObj != null && !materialgroupObj.toString().isEmpty()) {
				String materielGroup = (String) materialgroupObj;
				Map<String, Object> materialMap = new HashMap<String, Object>(1);
				materialMap.put("in", MaterialUtil
						.getMaterialByGroup(Arrays.stream(materielGroup.split(",")).map(s -> Long.parseLong(s.trim()))
								.collect(Collectors.toSet()).toArray()));
				filterMap.put(materialKey, materialMap);
			}

			Object materialnameObj = queryParams.get("materialname");
			if (materialnameObj != null) {
				String materialname = (String) materialnameObj;
				if (StringUtils.isNotBlank(materialname)) {
					Map<String, Object> materialMap = new HashMap<String, Object>(1);
					materialMap.put("like", materialname);
					if (StringUtils.isNotBlank(materialNameTextKey)) {
						filterMap.put(materialNameTextKey, materialMap);
					} else {
						// With no dedicated name key, the name is matched through the material
						// reference; for a material key "material" the filter field is
						// "material.name".
						String materialNameKey = materialKey + ".name";
						filterMap.put(materialNameKey, materialMap);
					}
				}
			}
		}
	}

	/**
	 * Each of the purchase-order number, contract number and source bill number adds a "like"
	 * filter. This happens only when the parameter is non-blank and the plugin gives a field key
	 * for it.
	 */
	private void buildBillNoFilter(IPurInvoiceCfgService pluginService, Map<String, Map<String, Object>> filterMap,
			Map<String, Object> queryParams) {
		// 对应采购订单单据编号
		Object pobillnoObj = queryParams.get("pobillno");
		if (pobillnoObj != null) {
			String pobillno = (String) pobillnoObj;
			String poBillNoKey = pluginService.getPoBillNoKey();
			if (StringUtils.isNotBlank(poBillNoKey) && StringUtils.isNotBlank(pobillno)) {
				Map<String, Object> pobillnoMap = new HashMap<String, Object>(1);
				pobillnoMap.put("like", pobillno);
				filterMap.put(poBillNoKey, pobillnoMap);
			}
		}
		// 对应采购合同单据编号
		Object pcbillnoObj = queryParams.get("pcbillno");
		if (pcbillnoObj != null) {
			String pcbillno = (String) pcbillnoObj;
			String pcbillnoKey = pluginService.getPcBillNoKey();
			if (StringUtils.isNotBlank(pcbillnoKey) && StringUtils.isNotBlank(pcbillno)) {
				Map<String, Object> pcbillnoMap = new HashMap<String, Object>(1);
				pcbillnoMap.put("like", pcbillno);
				filterMap.put(pcbillnoKey, pcbillnoMap);
			}
		}

		// 源单编号
		Object srcbillnoObj = queryParams.get("srcbillno");
		if (srcbillnoObj != null) {
			String srcbillno = (String) srcbillnoObj;
			String srcBillNoKey = pluginService.getSrcBillNoKey();
			if (StringUtils.isNotBlank(srcBillNoKey) && StringUtils.isNotBlank(srcbillno)) {
				Map<String, Object> srcbillnoMap = new HashMap<String, Object>(1);
				srcbillnoMap.put("like", srcbillno);
				filterMap.put(srcBillNoKey, srcbillnoMap);
			}
		}
	}

	/**
	 * 组织相关的过滤条件
	 * 
	 * @param pluginService
	 * @param filterMap
	 * @param queryParams
	 * @param entityKey
	 */
	private void buildOrgFilter(IPurInvoiceCfgService pluginService, Map<String, Map<String, Object>> filterMap,
			Map<String, Object> queryParams, String entityKey) {

		// 组织
		String orgKey = pluginService.getOrgKey();
		// Parses the comma-separated org IDs into an "in" filter on the plugin's org field. The
		// revorg and settleorg blocks below do the same for their own fields.
		if (StringUtils.isNotBlank(orgKey)) {
			Object orgscopeObj = queryParams.get("org");
			if (null != orgscopeObj && !orgscopeObj.toString().isEmpty()) {
				String orgscope = (String) orgscopeObj;
				Map<String, Object> settleOrgScopeMap = new HashMap<String, Object>(1);
				settleOrgScopeMap.put("in",
						Arrays.stream(orgscope.split(",")).map(s -> Long.parseLong(s.trim()))
								.collect(Collectors.toSet()).toArray());
				filterMap.put(orgKey, settleOrgScopeMap);
			}
		}

		// revorg 组织
		String revOrgKey = pluginService.getRevOrgKey();
		if (StringUtils.isNotBlank(revOrgKey)) {
			Object revorgscopeObj = queryParams.get("revorg");
			if (null != revorgscopeObj && !revorgscopeObj.toString().isEmpty()) {
				String revorgscope = (String) revorgscopeObj;
				Map<String, Object> revorgscopeScopeMap = new HashMap<String, Object>(1);
				revorgscopeScopeMap.put("in",
						Arrays.stream(revorgscope.split(",")).map(s -> Long.parseLong(s.trim()))
								.collect(Collectors.toSet()).toArray());
				filterMap.put(revOrgKey, revorgscopeScopeMap);
			}
		}

		// 结算组织
		String settleorgKey = pluginService.getSettleorgKey();
		if (StringUtils.isNotBlank(settleorgKey)) {
			Object settleorgscopeObj = queryParams.get("settleorg");
			if (null != settleorgscopeObj && !settleorgscopeObj.toString().isEmpty()) {
				String settleorgscope = (String) settleorgscopeObj;
				Map<String, Object> settleOrgScopeMap = new HashMap<String, Object>(1);
				settleOrgScopeMap.put("in",
						Arrays.stream(settleorgscope.split(",")).map(s -> Long.parseLong(s.trim()))
								.collect(Collectors.toSet()).toArray());
				filterMap.put(settleorgKey, settleOrgScopeMap);
			} else {
				// 取发票列表的视图权限
				String curEntityKey = "pur_invoice_listdy";
				if (!isPur) {
					curEntityKey = "scp_invoice_listdy";
				}
				List<Long> permissionOrgs = OrgUtil.getAllViewPermissionOrgs(curEntityKey);
				Map<String, Object> orgsMap = new HashMap<String, Object>(1);
				orgsMap.put("in", permissionOrgs);
				filterMap.put(settleorgKey, orgsMap);
			}
		}
	}

	/**
	 * Returns the joint system type of the channel found for jointChannelData, or an empty string
	 * when there is no channel data or no channel. Reassigning the parameter does not affect the
	 * caller's variable.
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
}
