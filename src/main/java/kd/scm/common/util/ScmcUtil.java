/*
 * Turns collaborative supply documents into downstream supply-chain documents through the BOTP
 * push service, saves the results, and writes quantities, links and marks back onto the source
 * side. Sales-out rows go through toImPurInBill, which groups them by purchase order entry and
 * packs per-entry values into custom push parameters keyed or suffixed by that entry id. It hands
 * them to a pushStockBill overload, and doPushStockBill then runs the push, loads and saves the
 * targets and copies their attachments. Invoice lines go through toApFinapbill, which traces each
 * line to its supply-chain instock, receipt or acceptance entry; pushBillAndWriteBack pushes the
 * payables and savePurInvoiceOrder marks the invoice entries. writeBackData routes receipts and
 * instocks by entity and business type, totals quantities per purchase order entry and resolves
 * sales-out links, and results travel between methods in maps keyed "succed", "message", "data"
 * and "targetData".
 */
package kd.scm.common.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.check.CheckWriteDataEntity;

@SuppressWarnings("deprecation")
public class ScmcUtil {
	/**
	 * Static logger shared by every method; apart from the final string constants the class keeps
	 * no static state, so all data moves through parameters and returned maps.
	 */
	private static Log log = LogFactory.getLog(ScmcUtil.class);

	/**
	 * Entity numbers of the supply-chain documents that pushes target or that results are saved,
	 * queried and named against.
	 */
	private static final String PM_PURORDER = "pm_purorderbill";
	private static final String IM_PURINBILL = "im_purinbill";
	private static final String IM_PURRECEIVEBILL = "im_purreceivebill";
	private static final String PM_PURACCEPTBILL = "pm_puracceptbill";
	private static final String AP_FINAPBILL = "ap_finapbill";
	/**
	 * Entry collection key on the supply-chain documents; the instock constant below carries the
	 * same value, so either name selects the same entry.
	 */
	private static final String PM_PURORDER_ENTRY = "billentry";
	private static final String IM_PURINBILL_ENTRY = "billentry";
	/**
	 * Entry collection key on the collaborative documents (orders, receipts, instocks) read and
	 * written by the write-back and order methods.
	 */
	private static final String ENTRYENTITY = "materialentry";
	/**
	 * Entry field on collaborative documents that holds the linked supply-chain purchase order id,
	 * filled by dealWriteBackInfo and read by getOrders.
	 */
	private static final String POBILLID = "pobillid";
	private static final String IDS = "ids";
	/**
	 * Header status fields written on pushed orders and sent in the status-update parameter map.
	 */
	private static final String CFMSTATUS = "cfmstatus";
	private static final String LOGSTATUS = "logstatus";

	/**
	 * Returns every conversion rule registered between the two entity numbers, straight from the
	 * conversion metadata service.
	 */
	public static List<ConvertRuleElement> getRuleList(String srcEntity, String targetEntity) {
		return ConvertMetaServiceHelper.loadRules(srcEntity, targetEntity);
	}

	/**
	 * Returns true unconditionally, so in toImPurInBill the choice of branch rests only on the
	 * split strategy.
	 */
	public static Boolean checkReceiptVersion() {
		return true;
	}

	/**
	 * Reads the sales-out split strategy bill parameter; an exception while reading is recorded
	 * through the exception trace helper and not rethrown, and a null or empty result falls back
	 * to "splitrow".
	 */
	public static String checkSplitStrategy() {
		String splitStrategy = null;
		try {
			Object billParam = ParamUtil.getBillParam("pur_saloutstock", "splitstrategy");
			if (billParam != null) {
				splitStrategy = String.valueOf(billParam);
			}
		} catch (Exception exception) {
			SRMStoreExceptionTraceHelper.saveExceptionData(exception);
		}
		return StringUtils.isEmpty(splitStrategy) ? "splitrow" : splitStrategy;
	}

	/**
	 * billInfoMap增加拆分策略
	 *
	 * @param billInfoMap
	 */
	public static void putSplitStrategyMap(Map<String, Object> billInfoMap) {
		String splitStrategy = null;
		try {
			// String.valueOf on a null parameter yields the text "null", which matches neither
			// accepted value, so a missing parameter leaves the map untouched; unlike
			// checkSplitStrategy there is no default here.
			splitStrategy = String.valueOf(ParamUtil.getBillParam("pur_saloutstock", "splitstrategy"));
		} catch (Exception exception) {
			SRMStoreExceptionTraceHelper.saveExceptionData(exception);
		}
		// Only "splitbill" and "splitrow" are copied into the map; any other value, including a
		// failed read, adds nothing.
		if ("splitbill".equals(splitStrategy) || "splitrow".equals(splitStrategy)) {
			billInfoMap.put("splitstrategy", splitStrategy);
		}
	}

	@Deprecated
	public static Map<String, Object> toImPurInBill(String source, String target, String ruleId,
			List<DynamicObject> dataList) {
		// Deprecated overload: an empty transfer map means afterPush writes nothing back onto the
		// generated bills.
		return toImPurInBill(source, target, ruleId, dataList, new HashMap<>());
	}

	@Deprecated
	public static Map<String, Object> toImPurInBill(String source, String target, String ruleId,
			List<DynamicObject> dataList, Map<String, String> transferPropertyMap) {
		// Deprecated overload: an empty batch extension map makes the main overload fall back to
		// transferPropertyMap for extension fields.
		return toImPurInBill(source, target, ruleId, dataList, transferPropertyMap, new HashMap<>());
	}

	public static Map<String, Object> toImPurInBill(String source, String target, String ruleId,
			List<DynamicObject> dataList, Map<String, String> transferPropertyMap,
			Map<String, String> batchExtEntryPro) {
		// Result map filled by the push helpers: "succed" flag, "message", saved ids under "data"
		// and loaded target bills under "targetData".
		Map<String, Object> returnMap = new HashMap<>(2);
		String splitStrategy = ScmcUtil.checkSplitStrategy();
		// In split-row mode every sales-out row keeps its own parameter map, and all rows for one
		// purchase order entry go out together in a single push; in any other mode the rows are
		// pushed in repeated passes, one row per entry per pass.
		if (ScmcUtil.checkReceiptVersion() && "splitrow".equals(splitStrategy)) {
			LinkedHashMap<String, List<Map<String, String>>> receipt = new LinkedHashMap<>(56);// {"101":[{"key":"11"},{"key":"12"}]}
			Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);// {11:[221,222]}
			for (DynamicObject dynamicObject : dataList) {
				// Rows whose purchase order entry id or bill id is empty are skipped entirely, so
				// they appear neither in the selected rows nor in the custom parameters.
				String poentryid = dynamicObject.getString("poentryid1");
				String pobillid = dynamicObject.getString("pobillid1");
				if (!poentryid.isEmpty() && !pobillid.isEmpty()) {
					List<Map<String, String>> salOutInfoS = receipt.get(poentryid);
					if (salOutInfoS != null) {
						Map<String, String> salOutInfo = new HashMap<>(16);
						salOutInfo.putAll(doAddQty(poentryid, dynamicObject));
						salOutInfo.putAll(doAddSelfParam(poentryid, dynamicObject));
						// A non-empty batch extension map takes precedence; transferPropertyMap is
						// used for extension fields only when it is empty.
						if (!CollectionUtils.isEmpty(batchExtEntryPro)) {
							salOutInfo.putAll(doAddExpMap(poentryid, dynamicObject, batchExtEntryPro));
						} else {
							salOutInfo.putAll(doAddExpMap(poentryid, dynamicObject, transferPropertyMap));
						}
						salOutInfoS.add(salOutInfo);
					} else {
						salOutInfoS = new ArrayList<>();
						Map<String, String> salOutInfo = new HashMap<>(16);
						salOutInfo.putAll(doAddQty(poentryid, dynamicObject));
						salOutInfo.putAll(doAddSelfParam(poentryid, dynamicObject));

						if (!CollectionUtils.isEmpty(batchExtEntryPro)) {
							salOutInfo.putAll(doAddExpMap(poentryid, dynamicObject, batchExtEntryPro));
						} else {
							salOutInfo.putAll(doAddExpMap(poentryid, dynamicObject, transferPropertyMap));
						}
						salOutInfoS.add(salOutInfo);
						receipt.put(poentryid, salOutInfoS);
					}
					// Groups entry ids under their bill id; the HashSet keeps one selection per
					// entry. For rows (bill 11, entry 221), (11, 221), (11, 222) this gives
					// {11:[221,222]} while receipt holds {"221":[row1,row2], "222":[row3]}.
					Collection<Long> orderEntry = pushOrderData.get(Long.parseLong(pobillid));
					if (orderEntry != null) {
						orderEntry.add(Long.parseLong(poentryid));
					} else {
						orderEntry = new HashSet<>(16);
						orderEntry.add(Long.parseLong(poentryid));
						pushOrderData.put(Long.parseLong(pobillid), orderEntry);
					}
				}
			}
			// The three-argument pushStockBill chosen here is the list-valued overload, so the
			// push runs with "splitrow" and no bill status.
			ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);
			returnMap.putAll(pushStockBill(convertRuleElement, pushOrderData, receipt));
		} else {
			// Each pass pushes the first row seen for each purchase order entry and returns the
			// rest; the loop ends when nothing is left or a pass reports failure. Rows A, B, C
			// with A and B on entry 221 push A and C first, then B. The starting null flag does
			// not stop the first pass, and these passes hand an empty map to the extension-field
			// mapping rather than the caller's maps.
			for (List<DynamicObject> unDoData = dataList; unDoData.size() > 0
					&& !Boolean.FALSE.equals(returnMap.get("succed")); unDoData = pushImBill(source, target, ruleId,
							unDoData, returnMap, new HashMap<>(1))) {
			}
		}
		// The write-back of transfer properties runs only after a successful push, using all
		// target bills collected across passes.
		if (Boolean.TRUE.equals(returnMap.get("succed"))) {
			afterPush(returnMap, (List<DynamicObject>) returnMap.get("targetData"), transferPropertyMap, dataList);
		}
		return returnMap;
	}

	/**
	 * 按采购订单分录去重下推一批数据
	 *
	 * @return 同一采购订单分录重复、留待下一轮处理的数据
	 */
	private static List<DynamicObject> pushImBill(String source, String target, String ruleId,
			List<DynamicObject> dataList, Map<String, Object> returnMap, Map<String, String> batchExtEntryPro) {
		// Marks the pass as failed before any work, so a pass that pushes nothing reports failure
		// and the outer loop stops.
		returnMap.put("succed", Boolean.FALSE);
		returnMap.put("message", ResManager.loadKDString("没有消息", "ScmcUtil_12", "scm-common"));
		List<DynamicObject> unDoData = new ArrayList<>();
		List<String> poEntryIdList = new ArrayList<>();
		Map<String, DynamicObject> plusData = new HashMap<>();
		for (DynamicObject dynamicObject : dataList) {
			String poentryid = dynamicObject.getString("poentryid1");
			if (!poentryid.isEmpty()) {
				// The first row for an entry is pushed now and later rows with the same entry id
				// are deferred; rows with no entry id are dropped, so each pass returns fewer rows
				// than it received and the outer loop terminates.
				if (plusData.get(poentryid) != null) {
					unDoData.add(dynamicObject);
				} else {
					poEntryIdList.add(poentryid);
					plusData.put(poentryid, dynamicObject);
				}
			}
		}

		if (!poEntryIdList.isEmpty()) {
			// dopush mutates and returns the same map object, so the caller's map sees the pass
			// result despite the reassignment.
			returnMap = dopush(source, ruleId, returnMap, poEntryIdList, target, plusData, batchExtEntryPro);
		} else {
			returnMap.put("succed", Boolean.FALSE);
			returnMap.put("message", ResManager.loadKDString("选择的数据不满足生成下游单据，请确认数据是否合法！", "ScmcUtil_14", "scm-common"));
		}

		// Deferred rows for the next pass; empty when every entry id occurred once.
		return unDoData;
	}

	@SuppressWarnings("unchecked")
	public static List<Long> getLongList(Object poEntryIdList) {
		// Delegates to CommonUtil to turn the given ids into a list of longs for "in" filters.
		return CommonUtil.getLongList(poEntryIdList);
	}

	/**
	 * 按照采购订单分录下推下游单据
	 */
	private static Map<String, Object> dopush(String source, String ruleId, Map<String, Object> returnMap,
			List<String> poEntryIdList, String target, Map<String, DynamicObject> plusData,
			Map<String, String> batchExtEntryPro) {
		ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);
		Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);// {11:[221,222]}
		Map<String, String> salOutInfoMap = new LinkedHashMap<>(50);
		Collection<Long> poEntryIdSet = null;
		// 清洗合法数据
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"pur_order", "materialentry.poentryid poentryid,materialentry.pobillid pobillid",
				new QFilter[] { new QFilter("materialentry.poentryid", "in", poEntryIdList) }, "id")) {

			// Keeps only the entry ids that exist on a collaborative purchase order entry with
			// non-empty bill and entry ids, grouped by bill id the same way as in toImPurInBill.
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String poBillId = row.getString("pobillid");
				String poEntryId = row.getString("poentryid");
				if (!poBillId.isEmpty() && !poEntryId.isEmpty()) {
					poEntryIdSet = pushOrderData.get(Long.parseLong(poBillId));

					if (poEntryIdSet == null) {
						poEntryIdSet = new HashSet<>();
						poEntryIdSet.add(Long.parseLong(poEntryId));
						pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
					} else {
						poEntryIdSet.add(Long.parseLong(poEntryId));
						pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
					}
				}
			}
		}

		// If none of the entry ids matched an order, no push is attempted and the fixed
		// invalid-data message is returned.
		if (!pushOrderData.isEmpty()) {
			// Flattens each pushed row into one string map whose keys end with the entry id, such
			// as qty_221, basicqty_221 and saloutNo_221, so values for different entries do not
			// collide.
			setQtyMap(plusData, salOutInfoMap);
			addSelfParam(plusData, salOutInfoMap);

			setExtMap(plusData, salOutInfoMap, batchExtEntryPro);

			// Lists from earlier passes are read before putAll replaces them with this pass's
			// results.
			Collection<Object> pkIds = (Collection<Object>) returnMap.get("data");
			List<DynamicObject> targetData = (List<DynamicObject>) returnMap.get("targetData");

			// Uses the string-map overload, which sends the strategy as "splitbill".
			Map<String, Object> pushResult = pushStockBill(convertRuleElement, pushOrderData, salOutInfoMap);

			returnMap.putAll(pushResult);
			// Appends this pass's saved ids and target bills to those from earlier passes and puts
			// the merged collections back, so the map ends up holding the totals of all passes.
			if (pkIds != null) {
				pkIds.addAll((Collection<Object>) pushResult.get("data"));
				returnMap.put("data", pkIds);
			}
			if (targetData != null) {
				targetData.addAll((List<DynamicObject>) pushResult.get("targetData"));
				returnMap.put("targetData", targetData);
			}
		} else {
			returnMap.put("succed", Boolean.FALSE);
			returnMap.put("message", ResManager.loadKDString("选择的数据不满足生成下游单据，请确认数据是否合法！", "ScmcUtil_14", "scm-common"));
		}
		return returnMap;
	}

	/**
	 * 按整单拆分策略下推下游单据，salOutInfoMap作为自定义参数传入
	 * @param element
	 * @param pushOrderData
	 * @param salOutInfoMap
	 * @return
	 */
	public static Map<String, Object> pushStockBill(ConvertRuleElement element,
			Map<Long, Collection<Long>> pushOrderData, Map<String, String> salOutInfoMap) {

		// Source and target entity numbers come from the rule itself, so the rule decides which
		// documents the push connects.
		String srcEntity = element.getSourceEntityNumber();
		String tarEntity = element.getTargetEntityNumber();

		PushArgs pushArgs = new PushArgs();
		List<ListSelectedRow> selectedRowList = new ArrayList<>();

		pushArgs.setSourceEntityNumber(srcEntity);
		pushArgs.setTargetEntityNumber(tarEntity);
		pushArgs.setBuildConvReport(true);
		// The rule id is set only when the rule has one.
		if (element.getId() != null)
			pushArgs.setRuleId(element.getId());
		/**
		 * eg: new ListSelectedRow() 分录上必须设置父, 子PK，分录key, 父PK
		 */
		for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
			// One selected row per purchase order entry, carrying the parent bill id, the entry
			// key and the entry id.
			Long poBillId = entry.getKey();
			for (Long poEntryId : entry.getValue()) {
				ListSelectedRow listSelectedRow = new ListSelectedRow();
				listSelectedRow.setPrimaryKeyValue(poBillId);
				listSelectedRow.setEntryEntityKey(PM_PURORDER_ENTRY);
				listSelectedRow.setEntryPrimaryKeyValue(poEntryId);
				selectedRowList.add(listSelectedRow);
			}
		}
		pushArgs.setSelectedRows(selectedRowList);

		// This overload sends "splitbill" no matter what checkSplitStrategy returns; the flattened
		// per-entry values follow as separate custom parameters.
		pushArgs.addCustomParam("splitstrategy", "splitbill");
		for (Map.Entry<String, String> entry : salOutInfoMap.entrySet()) {
			pushArgs.addCustomParam(entry.getKey(), entry.getValue());
		}

		return doPushStockBill(pushArgs);
	}

	/**
	 * @param element     单据转换参数
	 * @param pushOrderData 源单需要下推的源单ID和分录ID
	 * @param receiptInfo 源单需要下推的的自定义参数集
	 * @param billStatus  下游单据状态，非空时作为自定义参数传入
	 * @return
	 */
	public static Map<String, Object> pushStockBill(ConvertRuleElement element,
			Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> receiptInfo,
			String billStatus) {

		// Same selection as the split-bill overload, but per-entry values are sent as JSON lists
		// keyed by the entry id.
		String srcEntity = element.getSourceEntityNumber();
		String tarEntity = element.getTargetEntityNumber();

		PushArgs pushArgs = new PushArgs();
		List<ListSelectedRow> selectedRowList = new ArrayList<>();

		pushArgs.setSourceEntityNumber(srcEntity);
		pushArgs.setTargetEntityNumber(tarEntity);
		pushArgs.setBuildConvReport(true);
		// Unlike the split-bill overload, the rule id is set without a null check.
		pushArgs.setRuleId(element.getId());
		/**
		 * eg: new ListSelectedRow() 分录上必须设置父, 子PK，分录key, 父PK
		 */
		for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
			Long poBillId = entry.getKey();
			for (Long poEntryId : entry.getValue()) {
				ListSelectedRow listSelectedRow = new ListSelectedRow();
				listSelectedRow.setPrimaryKeyValue(poBillId);
				listSelectedRow.setEntryEntityKey(PM_PURORDER_ENTRY);
				listSelectedRow.setEntryPrimaryKeyValue(poEntryId);
				selectedRowList.add(listSelectedRow);
			}
		}
		pushArgs.setSelectedRows(selectedRowList);

		// 拆分
		pushArgs.addCustomParam("splitstrategy", "splitrow");
		// A blank status sends no "billstatus" parameter, which also leaves the status passed to
		// the save step null.
		if (StringUtils.isNotBlank(billStatus))
			pushArgs.addCustomParam("billstatus", billStatus);

		for (Map.Entry<String, List<Map<String, String>>> entry : receiptInfo.entrySet()) {
			// Each entry id becomes one parameter whose value is the JSON text of its list of row
			// maps, for example "221" holding two maps when two sales-out rows point at entry 221.
			pushArgs.addCustomParam(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
		}

		return doPushStockBill(pushArgs);
	}

	/**
	 * @param convertRuleElementParam      单据转换参数
	 * @param pobillId2PoentryIds   本次接口下推的采购订单单据ID对应的采购订单分录ID集合
	 * @param poentryId2SalOutInfoMaps 采购订单分录ID对应的自定义参数集合，value序列化为json字符串后传入
	 * @param billStatus                       下游单据状态，非空时作为自定义参数传入
	 * @return 封装的map【succed、data、message】
	 */
	public static Map<String, Object> pushStockBill(ConvertRuleElement convertRuleElementParam,
			Map<Long, Collection<Long>> pobillId2PoentryIds,
			LinkedHashMap<String, List<Map<String, String>>> poentryId2SalOutInfoMaps, String billStatus,
			Boolean isAutoReceiveForGoodsPurchasing) {

		// Variant used for goods purchasing: bills rather than entries are selected, and an
		// optional flag is passed along.
		String srcEntity = convertRuleElementParam.getSourceEntityNumber();
		String tarEntity = convertRuleElementParam.getTargetEntityNumber();

		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntity);
		pushArgs.setTargetEntityNumber(tarEntity);
		pushArgs.setRuleId(convertRuleElementParam.getId());
		List<ListSelectedRow> selectedRowList = new ArrayList<>(16);

		// Only the bill ids are read; the entry ids in the map values are not used for selection
		// here, so entry detail reaches the push only through the per-entry custom parameters.
		for (Long pobillId : pobillId2PoentryIds.keySet()) {
			ListSelectedRow listSelectedRow = new ListSelectedRow();
			listSelectedRow.setPrimaryKeyValue(pobillId);
			selectedRowList.add(listSelectedRow);
		}
		pushArgs.setSelectedRows(selectedRowList);

		pushArgs.addCustomParam("splitstrategy", "splitrow");
		if (StringUtils.isNotBlank(billStatus)) {
			pushArgs.addCustomParam("billstatus", billStatus);
		}
		// The flag is sent as "true" or "false" and is omitted entirely when null.
		if (isAutoReceiveForGoodsPurchasing != null) {
			pushArgs.addCustomParam("isAutoReceiveForGoodsPurchasing",
					String.valueOf(isAutoReceiveForGoodsPurchasing));
		}
		for (Map.Entry<String, List<Map<String, String>>> entry : poentryId2SalOutInfoMaps.entrySet()) {
			pushArgs.addCustomParam(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
		}

		return doPushStockBill(pushArgs);
	}

	/**
	 * 不指定下游单据状态下推
	 * 
	 * @param element
	 * @param pushOrderData
	 * @param receiptInfo
	 * @return
	 */
	public static Map<String, Object> pushStockBill(ConvertRuleElement element,
			Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> receiptInfo) {
		// No bill status is sent, so the target bills are saved without a forced status.
		return pushStockBill(element, pushOrderData, receiptInfo, null);

	}

	/**
	 * Shared by all pushStockBill overloads: runs the push, saves the targets through
	 * PurCheckMappingUtils, copies attachments of the saved bills and reports the outcome in a
	 * fresh result map.
	 */
	private static Map<String, Object> doPushStockBill(PushArgs pushArgs) {
		Map<String, Object> returnMap = new HashMap<>(2);
		// The result starts as a failure with a default message and is switched to success only
		// after at least one bill is saved.
		returnMap.put("succed", Boolean.FALSE);
		returnMap.put("message", ResManager.loadKDString("没有消息", "ScmcUtil_12", "scm-common"));
		// Set again here so every overload gets a conversion report, which supplies the per-bill
		// failure text used below.
		pushArgs.setBuildConvReport(true);
		// Every push from this class carries botp_outformula set to "false".
		pushArgs.addCustomParam("botp_outformula", String.valueOf(Boolean.FALSE));

		// Outsourced receipts need two extra parameters naming the triggering sales-out entity.
		if ("sfc_outreceive".equals(pushArgs.getTargetEntityNumber())) {
			pushArgs.addCustomParam("hascenterright", String.valueOf(Boolean.TRUE));
			pushArgs.addCustomParam("triggerbill", "pur_saloutstock");
		}
		Map<String, String> customParams = pushArgs.getCustomParams();
		// Read before the push so the save step can apply the status requested by the caller.
		String billStatus = customParams.get("billstatus");

		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
		if (result.isSuccess()) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
			IRefrencedataProvider refDataProvider = new IRefrencedataProvider() { // 自定义引用属性提供器
				@Override
				public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
					BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
				}
			};
			// Target bills are loaded with reference data filled through
			// BusinessDataServiceHelper, and the push result's resources are released right after
			// loading.
			List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType); // 加载下推生成的目标单据
			result.release(refDataProvider, mainType);

			StringBuilder errorMsg = new StringBuilder();
			if (!result.isSuccess()) {
				errorMsg.append(result.getMessage());
			}
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ishasright", String.valueOf(true));
			operateOption.setVariableValue("isStrict", String.valueOf(false));
			operateOption.setVariableValue("WF", String.valueOf(false));

			// Only the ids returned here count as success.
			Set<Long> successIds = PurCheckMappingUtils.save(pushArgs.getTargetEntityNumber(), targetData, billStatus,
					errorMsg, false);
			List<Object> pkIds = new ArrayList<>(targetData.size());
			// Success needs at least one saved id; attachments are copied only for those ids.
			// "data" holds just the saved ids, while "targetData" holds every loaded target bill,
			// including any that failed to save.
			if (successIds != null && successIds.size() > 0) {
				pkIds.addAll(successIds);
				saveAttachmentPanelInfos(mainType, pkIds, result);
				returnMap.put("data", successIds);
				returnMap.put("targetData", targetData);
				returnMap.put("message", "ok");
				returnMap.put("succed", Boolean.TRUE);
			} else {
				// With nothing saved, the message is whatever the save step appended to errorMsg.
				returnMap.put("succed", Boolean.FALSE);

				returnMap.put("message", errorMsg.toString());
			}
		} else {
			// On push failure the message starts with the source entity's display name and the
			// localized error heading, then lists each bill report's failure text on its own line.
			returnMap.put("succed", Boolean.FALSE);
			StringBuilder message = new StringBuilder();
			String sourceEntityNumber = pushArgs.getSourceEntityNumber();
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(sourceEntityNumber);
			String sourceEntityName = entityType.getDisplayName().getLocaleValue();
			message.append(sourceEntityName);
			message.append(ResManager.loadKDString("下推单据异常:", "PurAutoPushService_2", "scm-sccore-common"));

			result.getBillReports().forEach(
					row -> message.append(row.getFailMessage()).append(System.lineSeparator()));

			returnMap.put("message", message.toString());
			log.info("@@@采购订单下推单据异常：" + result.getMessage());
		}
		return returnMap;
	}

	public static void saveAttachmentPanelInfos(MainEntityType targetEntityType, List<Object> successPkIds,
			ConvertOperationResult pushResult) {
		// Attachment panels gathered by the push, keyed by target bill id and then by panel key.
		Map<Object, Map<String, List<AttachmentItemInfo>>> sourceAttachmentPanelInfos = pushResult
				.getBillAttachmentPanelInfos();
		// Bills outside the saved set are skipped, so bills that failed to save get no
		// attachments. The keys are parsed as longs from their string form, so they must be
		// numeric.
		Set<Object> successPkset = new HashSet<>(successPkIds);
		for (Map.Entry<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentIndex : sourceAttachmentPanelInfos
				.entrySet()) {
			Long targetPk = Long.parseLong(billAttachmentIndex.getKey().toString());
			Map<String, List<AttachmentItemInfo>> billAttachmentItemInfoList = billAttachmentIndex.getValue();
			if (!successPkset.contains(targetPk)) {
				continue;
			}
			// Null or empty panel maps are skipped, so persist is called only when there is
			// something to store.
			if (billAttachmentItemInfoList != null && !billAttachmentItemInfoList.isEmpty())
				persistAttachments(targetEntityType, targetPk, billAttachmentItemInfoList);
		}

	}

	/**
	 * 
	 * @param targetEntityType
	 * @param targetPk
	 * @param billAttachItemInfos 附件面板编码，面板对应的附件清单
	 */
	private static void persistAttachments(MainEntityType targetEntityType, Object targetPk,
			Map<String, List<AttachmentItemInfo>> billAttachItemInfos) {
		// The package is addressed by the target entity's app id, form name and bill id, and
		// persist stores all panels of that bill in one call.
		AttachmentInfoPackage pkg = new AttachmentInfoPackage();
		pkg.setAppId(targetEntityType.getAppId());
		pkg.setFormId(targetEntityType.getName());
		pkg.setPkId(targetPk);
		pkg.setAttachmentInfo(billAttachItemInfos);
		pkg.persist();
	}

	private static Set<Long> buildSuccessIdAndErrorMsg(StringBuilder errorMsg, Set<Long> needDeleteIds,
			OperationResult operationResult, String coloperator) {
		// Starts empty so a failed operation returns no ids.
		Set<Long> successIds = new HashSet<>(8);
		if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
			// Success ids are normalized to Long through their string form. The operator "addAll"
			// adds them to needDeleteIds and any other value removes them from it.
			successIds = operationResult.getSuccessPkIds().stream().map(v -> Long.parseLong(v.toString()))
					.collect(Collectors.toSet());
			if ("addAll".equals(coloperator)) {
				needDeleteIds.addAll(successIds);
			} else {
				needDeleteIds.removeAll(successIds);
			}
			// A successful operation can still carry error or validation entries; these are
			// appended after the heading, one per line.
			if (!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
				String errMsg = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
						.collect(Collectors.joining(System.lineSeparator()));
				errorMsg.append(ResManager.loadKDString("下推单据异常:", "PurAutoPushService_2", "scm-sccore-common"));
				errorMsg.append(errMsg);
			}
		} else {
			// On failure: heading, the operation message, then each error or validation message on
			// its own line.
			errorMsg.append(ResManager.loadKDString("下推单据异常:", "PurAutoPushService_2", "scm-sccore-common"));
			errorMsg.append(operationResult.getMessage()).append(System.lineSeparator());
			operationResult.getAllErrorOrValidateInfo()
					.forEach(row -> errorMsg.append(row.getMessage()).append(System.lineSeparator()));
		}
		return successIds;
	}

	/**
	 * Adds quantity parameters for each pushed row, skipping empty keys and null rows.
	 */
	private static void setQtyMap(Map<String, DynamicObject> plusData, Map<String, String> salOutInfoMap) {
		for (Map.Entry<String, DynamicObject> entry : plusData.entrySet()) {
			if (!StringUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
				salOutInfoMap.putAll(doAddQty(entry.getKey(), entry.getValue()));
			}
		}
	}

	/**
	 * Returns an empty map unless receiveqty1 is above zero, so zero or negative quantities leave
	 * the push to use its own quantities.
	 */
	private static Map<String, String> doAddQty(String key, DynamicObject dataRow) {
		Map<String, String> salOutInfoMap = new LinkedHashMap<>();
		BigDecimal receiveqty = dataRow.getBigDecimal("receiveqty1");
		if (receiveqty.compareTo(BigDecimal.ZERO) > 0) {
			DynamicObject unit = dataRow.getDynamicObject("unit1");
			DynamicObject basicunit = dataRow.getDynamicObject("basicunit1");
			DynamicObject material = dataRow.getDynamicObject("material1");
			// Converts the received quantity from unit1 to basicunit1 for material1 through
			// CommonUtil, giving the base-unit quantity sent next to the document quantity.
			BigDecimal receiveBasicQty = CommonUtil.getDesQtyConv(material, unit, receiveqty, basicunit);
			// toPlainString keeps the text free of exponents, for example a scale of -2 on 1
			// prints as "100" rather than "1E+2".
			salOutInfoMap.put("qty_" + key, receiveqty.toPlainString());
			salOutInfoMap.put("basicqty_" + key, receiveBasicQty.toPlainString());
		}
		return salOutInfoMap;

	}

	/**
	 * Adds extension-field parameters for each pushed row, skipping empty keys and null rows.
	 */
	private static void setExtMap(Map<String, DynamicObject> plusData, Map<String, String> salOutInfoMap,
			Map<String, String> batchExtEntryPro) {
		for (Map.Entry<String, DynamicObject> entry : plusData.entrySet()) {
			if (!StringUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
				salOutInfoMap.putAll(doAddExpMap(entry.getKey(), entry.getValue(), batchExtEntryPro));
			}
		}
	}

	private static Map<String, String> doAddExpMap(String key, DynamicObject dataRow,
			Map<String, String> batchExtEntryPro) {
		Map<String, String> salOutInfoMap = new LinkedHashMap<>();
		// The transfer helper maps row fields through batchExtEntryPro; each resulting key gets
		// "_" plus the entry id appended, so "field" for entry 221 becomes "field_221".
		Map<String, String> autoExtStockBill = SDKTransferHelper.executeTransfer(dataRow, batchExtEntryPro, false);
		if (!autoExtStockBill.isEmpty()) {
			for (Map.Entry<String, String> proDataEntry : autoExtStockBill.entrySet()) {
				salOutInfoMap.put(proDataEntry.getKey() + "_" + key, proDataEntry.getValue());
			}
		}
		return salOutInfoMap;
	}

	/**
	 * Adds sales-out identity, lot and date parameters for each pushed row, skipping empty keys
	 * and null rows.
	 */
	protected static void addSelfParam(Map<String, DynamicObject> plusData, Map<String, String> salOutInfoMap) {
		for (Map.Entry<String, DynamicObject> entry : plusData.entrySet()) {
			if (!StringUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
				salOutInfoMap.putAll(doAddSelfParam(entry.getKey(), entry.getValue()));
			}
		}
	}

	/**
	 * Each value is stored under a fixed prefix plus "_" and the entry id, and empty values are
	 * left out, so downstream only sees fields that are present.
	 */
	private static Map<String, String> doAddSelfParam(String key, DynamicObject dataRow) {
		Map<String, String> salOutInfoMap = new LinkedHashMap<>();
		String saloutNo = dataRow.getString("billno1");
		String saloutId = dataRow.getString("billid1");
		String saloutEntryId = dataRow.getString("entryid1");
		String suplot1 = dataRow.getString("suplot1");//批次
		// A new formatter per call, since SimpleDateFormat is not thread-safe and must not be
		// shared across concurrent calls.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date proddate1 = dataRow.getDate("proddate1");
		Date duedate1 = dataRow.getDate("duedate1");
		if (StringUtil.isNotEmpty(saloutNo))
			salOutInfoMap.put("saloutNo_" + key, saloutNo);
		if (StringUtil.isNotEmpty(saloutId))
			salOutInfoMap.put("saloutId_" + key, saloutId);
		if (StringUtil.isNotEmpty(saloutEntryId))
			salOutInfoMap.put("saloutEntryId_" + key, saloutEntryId);
		if (StringUtil.isNotEmpty(suplot1)) {
			salOutInfoMap.put("suplot_" + key, suplot1);
		}
		// With this pattern a non-null date always formats to non-empty text, so in effect only
		// null dates are skipped.
		if (null != proddate1 && StringUtil.isNotEmpty(sf.format(proddate1))) {
			salOutInfoMap.put("proddate_" + key, sf.format(proddate1));
		}
		if (null != duedate1 && StringUtil.isNotEmpty(sf.format(duedate1))) {
			salOutInfoMap.put("duedate_" + key, sf.format(duedate1));
		}
		return salOutInfoMap;
	}

	@Deprecated
	private static void afterPush(Map<String, Object> returnMap, List<DynamicObject> targetDataAll,
			Map<String, String> transferPropertyMap, List<DynamicObject> dataList) {
		// Runs only when transfer properties are given; the changed bills are then persisted with
		// a plain save rather than a save operation.
		if (!CollectionUtils.isEmpty(transferPropertyMap)) {
			// 转单完成后回写目标单字段
			setImTargetData(targetDataAll, dataList, transferPropertyMap);
			SaveServiceHelper.save(targetDataAll.toArray(new DynamicObject[0]));
		}
	}

	@Deprecated
	private static void setImTargetData(List<DynamicObject> targetDataAll, List<DynamicObject> dataList,
			Map<String, String> transferPropertyMap) {
		// Indexes sales-out rows by entry id; when two rows share an id, the later row wins.
		Map<String, DynamicObject> saleDataMap = new HashMap<>(dataList.size());
		for (DynamicObject dynamicObject : dataList) {
			saleDataMap.put(dynamicObject.getString("entryid1"), dynamicObject);
		}

		DynamicObjectCollection entrys = null;
		String saleentryid = null;
		DynamicObject saleorderinfo = null;
		Object value = null;
		for (DynamicObject targetData : targetDataAll) {
			entrys = targetData.getDynamicObjectCollection(PM_PURORDER_ENTRY);
			for (DynamicObject entry : entrys) {
				// Target entries are matched to sales-out rows through srcsysbillentryid;
				// unmatched entries are left as they are.
				saleentryid = entry.getString("srcsysbillentryid");
				saleorderinfo = saleDataMap.get(saleentryid);
				if (saleorderinfo != null) {
					for (Map.Entry<String, String> row : transferPropertyMap.entrySet()) {
						String key = row.getKey();
						value = saleorderinfo.get(key);
						String property = row.getValue();
						// Reference values are reduced to their primary key before assignment.
						if (value instanceof DynamicObject) {
							value = ((DynamicObject) value).getPkValue();
						}
						// Properties prefixed "billentry." are set on the entry with the prefix
						// removed, for example "billentry.lot" sets "lot"; any other property is
						// set on the header, so the header ends up with the value from the last
						// matched entry.
						if (property.contains("billentry.")) {
							entry.set(property.replace("billentry.", ""), value);
						} else {
							targetData.set(property, value);
						}
					}
				}
			}
		}
	}

	/**
	 * 协同采购订单下推生成供应链采购订单
	 */
	public static Object toPmPurOrder(List<DynamicObject> dataList) {

		// Returns null on every path; when the EAS API configuration is present it returns before
		// pushing anything.
		if (ApiConfigUtil.hasEASConfig()) {
			log.info("启用了EAS api配置，无法下推苍穹供应链采购订单");
			return null;
		}

		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("pur_order");
		pushArgs.setTargetEntityNumber(PM_PURORDER);
		pushArgs.setBuildConvReport(true);

		MainEntityType mainType = EntityMetadataCache.getDataEntityType(PM_PURORDER);

		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() { // 自定义引用属性提供器
			@Override
			public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
			}
		};
		List<DynamicObject> pushedDataList = new ArrayList<>();
		List<Long> entryIdList = new ArrayList<>();
		// One push per collaborative order; pushArgs is reused and its selected rows are replaced
		// on each pass.
		for (int i = 0; i < dataList.size(); i++) {
			DynamicObjectCollection cols = dataList.get(i).getDynamicObjectCollection(ENTRYENTITY);
			List<ListSelectedRow> selectedRowList = new ArrayList<>(cols.getRowCount());
			for (DynamicObject col : cols) {
				ListSelectedRow row = new ListSelectedRow();
				row.setPrimaryKeyValue(dataList.get(i).getPkValue());
				row.setEntryEntityKey(ENTRYENTITY);
				row.setEntryPrimaryKeyValue(Long.valueOf(col.getPkValue().toString()));
				// Every entry id is collected even when its order's push fails, and the list later
				// drives the write-back of order links.
				entryIdList.add(Long.valueOf(col.getPkValue().toString()));
				selectedRowList.add(row);
			}
			pushArgs.setSelectedRows(selectedRowList);

			ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
			// A failed push is only logged, and the remaining orders are still pushed.
			if (result.isSuccess()) {
				List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType); // 加载下推生成的供应链采购订单
				pushedDataList.addAll(targetData);
				result.release(refDataProvider, mainType);
			} else {
				log.info("@@@协同订单下推供应链采购订单异常：" + result.getMessage());
			}
		}

		// After all pushes: fill header defaults, then save, submit and audit, then copy the new
		// order ids back onto the collaborative entries.
		dealPmPurOrderInfo(pushedDataList);
		dealConvertResult(pushedDataList, PM_PURORDER);
		dealWriteBackInfo(dataList, entryIdList, PM_PURORDER, ENTRYENTITY);

		return null;
	}

	public static void dealPmPurOrderInfo(List<DynamicObject> pushedPurOrderList) {
		// Defaults are looked up once by number and applied only to bills whose field is empty and
		// only when the lookup found a record.
		DynamicObject billType = getBdByNumber("bos_billtype", "pm_PurOrderBill_STD_BT_S");
		DynamicObject bizType = getBdByNumber("bd_biztype", "110");
		DynamicObject exratetable = getBdByNumber("bd_exratetable", "HLB01");
		for (int i = 0; i < pushedPurOrderList.size(); i++) {
			if (null != billType && pushedPurOrderList.get(i).get("billtype") == null) {
				pushedPurOrderList.get(i).set("billtype", billType);
			}
			// 指定供应商的订单设置确认状态和物流状态
			String supplierId = pushedPurOrderList.get(i).getString("providersupplier_id");
			if (StringUtils.isNotBlank(supplierId) && supplierId.equals("486095512240421888")) {
				pushedPurOrderList.get(i).set(CFMSTATUS, "B");
				pushedPurOrderList.get(i).set(LOGSTATUS, "C");
			}
			if (null != bizType && pushedPurOrderList.get(i).get("biztype") == null) {
				pushedPurOrderList.get(i).set("biztype", bizType);
			}
			if (null != exratetable && pushedPurOrderList.get(i).get("exratetable") == null) {
				pushedPurOrderList.get(i).set("exratetable", exratetable);
			}
		}
	}

	public static String toApFinapbill(List<DynamicObject> dataList, Map<String, String> extParamMap) {
		// Three stages: sort invoice lines by source type, trace each collaborative source entry
		// to its supply-chain entry, then push one payable batch per supply-chain entity.
		List<String> purinbillEntryIdList = new ArrayList<>(1024);
		List<String> purinReturnbillEntryIdList = new ArrayList<>(1024);
		List<String> reciveEntryIdList = new ArrayList<>(1024);
		List<String> receiveacceptbillEntryIdList = new ArrayList<>(1024);

		List<String> imInbillEntryIdList = new ArrayList<>(1024);
		List<String> imReciveEntryIdList = new ArrayList<>(1024);
		List<String> acceptbillEntryIdList = new ArrayList<>(1024);

		Map<String, Long> checkInOrRevMap = new HashMap<>(1024);// <源单分录id， 发票id>
		Map<String, Long> checkImInOrRevMap = new HashMap<>(1024);// <源单分录id， 发票id>

		HashMap<Long, DynamicObject> invoiceMap = new HashMap<>(1024);
		// 采购发票下推AP应付单
		for (int i = 0; i < dataList.size(); i++) {
			DynamicObject dy = dataList.get(i);
			if (null == dy)
				continue;
			// linetype1 is looked up from the entry type and may be absent, in which case receipt
			// lines are treated as plain receipts.
			DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity1");
			DynamicProperty linetype1 = cols.getDynamicObjectType().getProperty("linetype1");
			for (DynamicObject col : cols) {
				// 已生成应付的分录跳过
				if("1".equals(col.get("isentrypay"))) {
					continue;
				}
				Long pkId = dy.getLong("id");
				// Maps the collaborative source entry id to the invoice id before the type check,
				// so lines of unsupported types are mapped as well but never pushed.
				checkInOrRevMap.put(col.getString("srcentryid1"), pkId);
				invoiceMap.put(pkId, dy);
				String srcBillType = col.getString("srcbilltype1");
				String srcEntryid = col.getString("srcentryid1");
				// Instock and return lines are routed by their source type, and receipt lines are
				// split on the acceptance flag of their line type.
				if ("pur_instock".equals(srcBillType) || "scp_instock".equals(srcBillType)) {
					purinbillEntryIdList.add(srcEntryid);
				} else if ("pur_return".equals(srcBillType) || "scp_return".equals(srcBillType)) {
					purinReturnbillEntryIdList.add(srcEntryid);
				} else if ("pur_receipt".equals(srcBillType) || "scp_receipt".equals(srcBillType)) {
					if (linetype1 != null) {
						DynamicObject value = (DynamicObject) linetype1.getValue(col);
						if (value != null && value.getBoolean("acceptance")) {
							receiveacceptbillEntryIdList.add(srcEntryid);
						} else {
							reciveEntryIdList.add(srcEntryid);
						}
					} else {
						reciveEntryIdList.add(srcEntryid);
					}
				} else {
					continue;
				}
			}
		}
		// Each query returns a collaborative entry id together with the supply-chain entry it came
		// from.
		DynamicObjectCollection purInbills = QueryServiceHelper.query("pur_instock",
				" materialentry.id entryId, materialentry.srcentryid srcEntryId",
				new QFilter[] {
						new QFilter("materialentry.id", "in", ScmcUtil.getLongList(purinbillEntryIdList)) });
		DynamicObjectCollection purInReturnbills = QueryServiceHelper.query("pur_return",
				" materialentry.id entryId, materialentry.srcentryid srcEntryId", new QFilter[] {
						new QFilter("materialentry.id", "in", ScmcUtil.getLongList(purinReturnbillEntryIdList)) });
		DynamicObjectCollection purRevBills = QueryServiceHelper.query("pur_receipt",
				"materialentry.id entryId, materialentry.srcentryid srcEntryId,materialentry.linetype.acceptance acceptance",
				new QFilter[] { new QFilter("materialentry.id", "in", ScmcUtil.getLongList(reciveEntryIdList))
							.or(new QFilter("materialentry.id", "in",
									ScmcUtil.getLongList(receiveacceptbillEntryIdList))) });
		// Raises a business error when none of the lines traces to a collaborative instock, return
		// or receipt.
		if (purInbills.isEmpty() && purRevBills.isEmpty() && purInReturnbills.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("所选数据不符合生成应付的条件，未找到入库或收货源单。", "ScmcUtil_16", "scm-pur-formplugin"));
		}

		// Chains the two mappings: invoice 900 with a line whose srcentryid1 is "501", where
		// collaborative entry 501 came from supply-chain entry 7001, yields checkImInOrRevMap
		// {"7001": 900}.
		for (DynamicObject row : purInbills) {
			if (StringUtil.isBlank(row.getString("srcEntryId"))) {
				continue;
			}
			imInbillEntryIdList.add(row.getString("srcEntryId"));
			checkImInOrRevMap.put(row.getString("srcEntryId"), checkInOrRevMap.get(row.getString("entryId")));
		}

		for (DynamicObject row : purInReturnbills) {
			if (StringUtil.isBlank(row.getString("srcEntryId"))) {
				continue;
			}
			// Returns are pushed together with instocks from the instock entity.
			imInbillEntryIdList.add(row.getString("srcEntryId"));
			checkImInOrRevMap.put(row.getString("srcEntryId"), checkInOrRevMap.get(row.getString("entryId")));
		}

		for (DynamicObject row : purRevBills) {
			if (StringUtil.isBlank(row.getString("srcEntryId"))) {
				continue;
			}
			// Receipts are split by the acceptance flag read from the receipt entry itself, not
			// from the invoice line type.
			if (row.getBoolean("acceptance")) {
				acceptbillEntryIdList.add(row.getString("srcEntryId"));
			} else {
				imReciveEntryIdList.add(row.getString("srcEntryId"));
			}

			checkImInOrRevMap.put(row.getString("srcEntryId"), checkInOrRevMap.get(row.getString("entryId")));
		}
		StringBuilder message = new StringBuilder();
		// Each non-empty group is pushed separately, and the bill numbers each push returns are
		// joined with two spaces.
		if (imInbillEntryIdList.size() > 0) {
			message.append(pushBillAndWriteBack(invoiceMap, checkImInOrRevMap, imInbillEntryIdList, IM_PURINBILL,
					AP_FINAPBILL, "pur_instock", extParamMap));
		}
		if (imReciveEntryIdList.size() > 0) {
			message.append("  ").append(pushBillAndWriteBack(invoiceMap, checkImInOrRevMap, imReciveEntryIdList,
					IM_PURRECEIVEBILL, AP_FINAPBILL, "pur_receipt", extParamMap));
		}
		if (acceptbillEntryIdList.size() > 0) {
			message.append("  ").append(pushBillAndWriteBack(invoiceMap, checkImInOrRevMap, acceptbillEntryIdList,
					PM_PURACCEPTBILL, AP_FINAPBILL, "pur_receipt", extParamMap));
		}

		// Raises a business error when the instock, receipt, traced instock and acceptance lists
		// are all empty.
		if (purinbillEntryIdList.isEmpty() && reciveEntryIdList.isEmpty() && imInbillEntryIdList.isEmpty()
				&& acceptbillEntryIdList.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("所选数据不符合生成应付的条件。", "ScmcUtil_17", "scm-pur-formplugin"));
		}
		return message.toString();
	}

	public static String toApFinapbill(List<DynamicObject> dataList) {
		// Same as the two-argument form with no extra push parameters.
		return toApFinapbill(dataList, null);
	}

	private static String pushBillAndWriteBack(Map<Long, DynamicObject> invoiceMap, Map<String, Long> checkOrderMap,
			List<String> entryIdList, String srcEntity, String targetEntity, String srcbilltype,
			Map<String, String> extparamMap) {
		// Loads the supply-chain bill ids for the given entry ids to build the selected rows.
		DynamicObjectCollection dyos = QueryServiceHelper.query(srcEntity, "id, billentry.id entryId",
				new QFilter[] { new QFilter("billentry.id", "in", ScmcUtil.getLongList(entryIdList)) });
		Map<String, String> srcBillidMap = new HashMap<>();
		// srcBillidMap maps a supply-chain bill id to the collaborative bill id that references
		// it; savePurInvoiceOrder uses it to find the invoice entries to mark.
		if (IM_PURINBILL.equals(srcEntity)) {
			DynamicObjectCollection purInbills = QueryServiceHelper.query("pur_instock",
					" id, materialentry.srcbillid srcbillid",
					new QFilter[] { new QFilter("materialentry.srcEntryId", "in", entryIdList) });
			for (DynamicObject obj : purInbills) {
				srcBillidMap.put(obj.getString("srcbillid"), obj.getString("id"));
			}
			DynamicObjectCollection purInReturnbills = QueryServiceHelper.query("pur_return",
					"id, materialentry.srcbillid srcbillid",
					new QFilter[] { new QFilter("materialentry.srcentryid", "in", entryIdList) });
			for (DynamicObject obj : purInReturnbills) {
				srcBillidMap.put(obj.getString("srcbillid"), obj.getString("id"));
			}
		} else if (IM_PURRECEIVEBILL.equals(srcEntity) || PM_PURACCEPTBILL.equals(srcEntity)) {
			DynamicObjectCollection purRevBills = QueryServiceHelper.query("pur_receipt",
					"id, materialentry.srcbillid srcbillid",
					new QFilter[] { new QFilter("materialentry.srcentryid", "in", entryIdList) });
			for (DynamicObject obj : purRevBills) {
				srcBillidMap.put(obj.getString("srcbillid"), obj.getString("id"));
			}
		}
		// Raises a business error when none of the entry ids exists on the source entity.
		if (dyos.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("部分所选单据没有找到源单。", "ScmcUtil_18", "scm-common"));
		}

		List<ListSelectedRow> selectedRowList = new ArrayList<>();
		List<Object> srcEntryIdList = new ArrayList<>();
		Map<String, Long> purInvoiceOrderMap = new HashMap<>();
		// One selected row per found entry, and the invoice id of each entry is kept under its id
		// for the marking step.
		for (DynamicObject dyo : dyos) {
			Long sBillId = dyo.getLong("id");
			Long sEntryId = dyo.getLong("entryId");
			ListSelectedRow row = new ListSelectedRow();
			row.setEntryEntityKey("billentry");
			row.setPrimaryKeyValue(sBillId);
			row.setEntryPrimaryKeyValue(sEntryId);
			selectedRowList.add(row);
			srcEntryIdList.add(sEntryId);
			purInvoiceOrderMap.put(sEntryId.toString(), checkOrderMap.get(sEntryId.toString()));
		}
		log.info("###供应链采购入库单分录id集合：" + srcEntryIdList);
		List<DynamicObject> pushedDataList = new ArrayList<>();

		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntity);
		pushArgs.setTargetEntityNumber(targetEntity);
		pushArgs.setBuildConvReport(true);
		pushArgs.setSelectedRows(selectedRowList);
		// Extra parameters are copied straight into the push's custom parameters.
		if (null != extparamMap) {
			pushArgs.getCustomParams().putAll(extparamMap);
		}

		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
		if (result.isSuccess()) {

			MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntity);

			IRefrencedataProvider refDataProvider = new IRefrencedataProvider() { // 自定义引用属性提供器
				@Override
				public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
					BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
				}
			};
			List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType); // 加载下推生成的财务应付单

			pushedDataList.addAll(targetData);
			result.release(refDataProvider, mainType);
			OperateOption option = OperateOption.create();
			// 强校验
			option.setVariableValue("isStrict", String.valueOf(false));
			// 校验权限
			option.setVariableValue("ishasright", String.valueOf(true));
			// All loaded payables are saved through a save operation in one call; any failure
			// raises a business error that carries the operation message and its detailed errors.
			OperationResult opResult = SaveServiceHelper.saveOperate(targetEntity, pushedDataList.toArray(new DynamicObject[0]), option);
			if (!opResult.isSuccess()) {
				// 财务应付单提交异常，请联系管理员。
				StringBuilder messageError = new StringBuilder();
				messageError.append(opResult.getMessage());
				messageError.append(ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo()));
				throw new KDBizException(new ErrorCode("operation error", ResManager.loadKDString("财务应付单提交异常，请联系管理员。", "ScmcUtil_19", "scm-common") + messageError), new Object[0]);
			}

			// Returns the numbers of the payables that were matched to an invoice, as produced by
			// savePurInvoiceOrder.
			return savePurInvoiceOrder(opResult.getSuccessPkIds(), targetEntity, purInvoiceOrderMap,
					srcBillidMap, invoiceMap);

		} else {
			log.error("push finance error : " + result.getMessage());
			throw new KDBizException(ResManager.loadKDString("下推财务应付单异常：", "ScmcUtil_15", "scm-common") + result.getMessage());
		}
	}

	private static String savePurInvoiceOrder(List<Object> targetPks, String targetEntity,
			Map<String, Long> checkOrderMap, Map<String, String> srcBillidMap, Map<Long, DynamicObject> invoiceMap) {
		String coreBillId = "";
		String srcbillid = "";
		String srcbillEntryid = "";
		String srcpurbillid = "";
		String billno = null;
		Set<String> billnoSet = new HashSet<>(targetPks.size());
		DynamicObject checkbill = null;
		// One row per payable detail entry, so a payable with several entries is visited several
		// times.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), targetEntity,
				"id,billno,sourcebillid, detailentry.corebillid corebillid,detailentry.e_sourcebillid e_sourcebillid, detailentry.e_sourcebillentryid e_sourcebillentryid",
				new QFilter[] { new QFilter("id", "in", ScmcUtil.getLongList(targetPks)) },
				"id")) {

			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				billno = row.getString("billno");
				log.info(billno);
				srcbillid = row.getString("e_sourcebillid");
				// When the entry has no source bill id, the header source bill id is used instead.
				if (StringUtils.isEmpty(srcbillid))
					srcbillid = row.getString("sourcebillid");
				srcbillEntryid = row.getString("e_sourcebillentryid");
				log.info(srcbillEntryid);
				// Entries whose source entry has no mapped invoice, or whose invoice was not
				// loaded, are skipped and add no bill number.
				Long invoiceId = checkOrderMap.get(srcbillEntryid);
				if (null == invoiceId)
					continue;
				checkbill = invoiceMap.get(invoiceId);
				if (checkbill == null)
					continue;
				log.info(checkbill.getString("id") + checkbill.getString("billno"));
				srcpurbillid = srcBillidMap.get(srcbillid);
				DynamicObjectCollection cols = checkbill.getDynamicObjectCollection("entryentity1");
				DynamicObjectType dynamicObjectType = cols.getDynamicObjectType();
				for (DynamicObject entry : cols) {
					// Marks every line of the invoice whose srcbillid1 equals the collaborative
					// bill mapped from this payable's source bill, so all lines from that bill are
					// marked, not only the one source entry.
					if (dynamicObjectType.getProperty("srcbillid1").getValue(entry).equals(srcpurbillid)) {
						// 标记发票分录已生成应付及对应的应付单号
						dynamicObjectType.getProperty("isentrypay").setValue(entry, "1");
						dynamicObjectType.getProperty("entrypaybillno").setValue(entry, billno);
						dynamicObjectType.getProperty("entrypaytype").setValue(entry, "1");
					}
				}

				billnoSet.add(billno);
			}
		}
		log.info(billnoSet.toString());

		Collection<DynamicObject> cols = invoiceMap.values();
		// Every invoice in the map is saved, including invoices that received no mark.
		SRMStoreDataTraceHelper.saveStoreData(cols.toArray(new DynamicObject[0]));
		// The result is the Set's string form, such as "[P1, P2]".
		return billnoSet.toString();
	}

	/**
	 * 
	 * @param sourceEntityKey
	 * @param sourceEntryKey
	 * @param entryIds 上游分录ID
	 * @return
	 */
	public static List<BFRow> getSourceBotpRelations(String sourceEntityKey, String sourceEntryKey,
			List<Long> entryIds) {
		// Looks up the upstream BOTP rows linked to the given entry ids of the named entity and
		// entry.
		return BFTrackerServiceHelper.loadSourceRowIds(sourceEntityKey, sourceEntryKey,
				entryIds.toArray(new Long[0]));
	}

	/**
	 * 
	 * @param targetEntityKey
	 * @param targetEntryKey
	 * @param entryIds        本层分录ID
	 * @return
	 */
	public static List<BFRow> getTargetBotpRelations(String targetEntityKey, String targetEntryKey,
			List<Long> entryIds) {
		// Looks up the downstream BOTP rows created from the given entry ids of the named entity
		// and entry.
		return BFTrackerServiceHelper.loadTargetRowIds(targetEntityKey, targetEntryKey,
				entryIds.toArray(new Long[0]));
	}

	public static String dealConvertResult(List<DynamicObject> pushedDataList, String entityKey, boolean isAudit) {

		// An empty list returns a message at once without calling any service.
		if (pushedDataList.isEmpty())
			return ResManager.loadKDString("没有下推数据集合", "ScmcUtil_3", "scm-common");

		String billName = null;
		// Known entity keys get a localized document name for messages; any other key is used as
		// written.
		switch (entityKey) {
		case IM_PURINBILL:
			billName = ResManager.loadKDString("采购入库单", "ScmcUtil_4", "scm-common");
			break;
		case PM_PURORDER:
			billName = ResManager.loadKDString("采购订单", "ScmcUtil_5", "scm-common");
			break;
		case AP_FINAPBILL:
			billName = ResManager.loadKDString("财务应付单", "ScmcUtil_6", "scm-common");
			break;
		default:
			billName = entityKey;
		}

		StringBuilder msgSb = new StringBuilder();
		Set<Object> errorPkIds = new HashSet<>();
		// 单据执行校验时，是否只处理成功的，剔除失败的单据：true；还是当前操作中有失败的单据,那么其余成功的单据，也提示失败?false
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		// Saves first; submit runs only on the saved ids, and audit only on the ids that submit
		// accepted.
		OperationResult opResult = SaveServiceHelper.saveOperate(entityKey,
				pushedDataList.toArray(new DynamicObject[0]), option);

		if (opResult.getSuccessPkIds().size() > 0) {
			msgSb.append(billName);
			// With isAudit false the method returns after saving, without submitting, auditing or
			// deleting anything.
			if (!isAudit) {
				msgSb.append(ResManager.loadKDString("生成成功！", "ScmcUtil_7", "scm-common"));
				return msgSb.toString();
			}
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entityKey,
					opResult.getSuccessPkIds().toArray(), option);

			if (submitResult.getSuccessPkIds().size() > 0) {
				OperationResult auditResult = OperationServiceHelper.executeOperate("audit", entityKey,
						submitResult.getSuccessPkIds().toArray(), option);
				if (auditResult.isSuccess()) {
					msgSb.append(ResManager.loadKDString("生成成功！", "ScmcUtil_7", "scm-common"));
				} else {
					msgSb.append(MessageFormat.format(
							ResManager.loadKDString("审核异常：{0}", "ScmcUtil_8", "scm-common"),
							ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
				}
			} else {
				msgSb.append(MessageFormat.format(ResManager.loadKDString("提交异常：{0}", "ScmcUtil_9", "scm-common"),
						ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())));
			}

			log.info(msgSb.toString());
			List<OperateErrorInfo> errorInfoList = submitResult.getAllErrorInfo();
			StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("@@@提交异常信息：", "ScmcUtil_20", "scm-common"));
			for (OperateErrorInfo operateErrorInfo : errorInfoList) {
				errorMsg.append(operateErrorInfo.getMessage()).append(";\n");
			}
			// 删除提交校验不通过的单据
			errorPkIds.addAll(submitResult.getValidateResult().getErrorPkIds());
			log.info(errorMsg.toString());

			if (errorPkIds.size() > 0) {
				// Deletion uses the data type of the first pushed bill, so all bills in the list
				// must share one entity.
				DeleteServiceHelper.delete(pushedDataList.get(0).getDataEntityType(), errorPkIds.toArray());
			}

		} else {
			// When nothing saved, only the save errors are reported and nothing is deleted.
			msgSb.append(MessageFormat.format(ResManager.loadKDString("保存异常：{0}。", "ScmcUtil_10", "scm-common"),
					ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo())));
			log.info(msgSb.toString());
		}
		return msgSb.toString();
	}

	public static String dealConvertResult(List<DynamicObject> pushedDataList, String entityKey) {
		// Same as the three-argument form with submit and audit enabled.
		return dealConvertResult(pushedDataList, entityKey, true);
	}

	public static DynamicObject getBdByNumber(String bdKey, String number) {
		// Looks a record up by its number through the cache, loading only its number and name.
		QFilter qFilter = new QFilter("number", "=", number);
		return BusinessDataServiceHelper.loadSingleFromCache(bdKey, "number,name",
				new QFilter[] { qFilter });
	}

	public static void dealWriteBackInfo(List<DynamicObject> dataList, List<Long> entryIdList, String targetKey,
			String targetEntryKey) {
		// 获取botp信息
		List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds("pur_order", ENTRYENTITY,
				entryIdList.toArray(new Long[0]));
		if (bfRowList.isEmpty())
			return;
		// 生成采购订单单据和分录id的隐射关系
		Map<String, BFRow> entryID_BFRowMap = new HashMap<>(bfRowList.size());
		for (BFRow bfRow : bfRowList) {
			BFRowId bfRowId = bfRow.getSId();
			// Keyed by source entry id; if one entry has several target rows, the last one loaded
			// wins.
			entryID_BFRowMap.put(bfRowId.getEntryId().toString(), bfRow);
		}

		// 开始打标分录id
		for (int i = 0; i < dataList.size(); i++) {
			DynamicObjectCollection cols = dataList.get(i).getDynamicObjectCollection(ENTRYENTITY);
			for (DynamicObject col : cols) {
				BFRow bfRow = entryID_BFRowMap.get(col.getPkValue().toString());
				if (null != bfRow) {
					// getId gives the target row, so the new order's bill and entry ids are
					// written onto the collaborative entry.
					BFRowId bfRowId = bfRow.getId();
					// 关联采购订单单据id
					col.set(POBILLID, bfRowId.getBillId());
					// 关联采购订单分录明细id
					col.set("poentryid", bfRowId.getEntryId());
				}
			}
		}
		// All orders in dataList are saved through the store trace helper, including orders that
		// got no link.
		SRMStoreDataTraceHelper.saveStoreData(dataList.toArray(new DynamicObject[0]));
	}

	public static void updateScmcStatus(DynamicObject[] objs, String entryKey) {
		log.info("@@@查询采购订单start");
		// Loads the collaborative orders linked to the supply-chain orders that the given bills'
		// entries reference.
		DynamicObject[] orders = ScmcUtil.getOrders(objs, entryKey);
		Map<Long, String> logstatusMap = new HashMap<>(orders.length);
		Set<String> pmApplyPkIds = new HashSet<>(orders.length);
		for (int i = 0; i < orders.length; i++) {
			DynamicObject order = orders[i];
			// The order's id is read from the first entry only, and its header logistics status is
			// stored against that id.
			DynamicObject orderEntry = order.getDynamicObjectCollection(ENTRYENTITY).get(0);
			logstatusMap.put(Long.valueOf(orderEntry.getString(POBILLID)), order.getString(LOGSTATUS));
			log.info("供应链订单ID" + orderEntry.getString(POBILLID));
			log.info("供应链订单ID确认状态" + order.getString(CFMSTATUS));
			log.info("供应链订单ID物流状态" + order.getString(LOGSTATUS));
			pmApplyPkIds.add(orderEntry.getString(POBILLID));
		}
		log.info("@@@查询采购订单end");
		log.info("@@@更新供应链采购订单start");
		// Groups order ids by logistics status. Ids 1 and 2 with status "C" and id 3 with "D" give
		// two service calls, [1,2] with "C" and [3] with "D", each with confirmation status "D".
		Map<String, List<Long>> pkListMap = new HashMap<>(3);
		for (String pk : pmApplyPkIds) {
			pkListMap.computeIfAbsent(logstatusMap.get(Long.valueOf(pk)), k -> new ArrayList<>()).add(Long.valueOf(pk));
		}
		for (List<Long> pkList : pkListMap.values()) {
			Map<String, Object> paramMap = new HashMap<>(3);
			paramMap.put(ScmcUtil.IDS, pkList);
			// Each call runs in its own new transaction, and a failure is logged without stopping
			// the remaining groups.
			try (TXHandle h = TX.requiresNew()) {
				paramMap.put(CFMSTATUS, "D");
				// One call per logstatus, each with the ids of the orders that have it.
				paramMap.put(LOGSTATUS, logstatusMap.get(pkList.get(0)));
				DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upOrderStatus",
						new Object[] { paramMap });
			} catch (Exception e) {
				log.error("@@@更新采购订单状态失败-->" + ExceptionUtil.getStackTrace(e));
			}
		}
		log.info("@@@更新供应链采购订单end");
	}

	public static DynamicObject[] getOrders(DynamicObject[] objs, String entryKey) {

		Set<String> poBillIdSet = new HashSet<>();

		// Collects the distinct linked order ids from the entries, skipping null, empty and "0"
		// values.
		for (DynamicObject dynamicObject : objs) {
			DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection(entryKey);
			if (dynamicObjects.size() == 0)
				continue;
			for (DynamicObject dynamicObjectinner : dynamicObjects) {
				String poBillId = dynamicObjectinner.getString(ScmcUtil.POBILLID);
				if (null == poBillId || poBillId.isEmpty() || "0".equalsIgnoreCase(poBillId))
					continue;
				poBillIdSet.add(poBillId);
			}
		}

		Map<String, Map<String, Object>> filterMap = new HashMap<>(2);
		Map<String, Object> idMap = new HashMap<>(1);
		idMap.put("in", poBillIdSet);
		filterMap.put("materialentry." + POBILLID, idMap);
		// Loads collaborative orders with any entry whose order id is in the set, fetching only
		// status and link fields.
		return ORMUtil.load("scp_order", "billno,cfmstatus,logstatus,materialentry." + POBILLID
				+ ",materialentry.entrystatus,materialentry.poentryid", filterMap);
	}

	// 供应链采购订单
	public static DynamicObject[] getScmcOrders(Set<String> srcIdSet) {
		// Loads supply-chain purchase orders by id, converting the string ids to longs first.
		Map<String, Map<String, Object>> filterMap = new HashMap<>(2);
		Map<String, Object> idMap = new HashMap<>(1);
		idMap.put("in", ScmcUtil.getLongList(srcIdSet));
		filterMap.put("id", idMap);
		return ORMUtil.load(PM_PURORDER, "billno,confirmstatus,logisticsstatus,id", filterMap);
	}

	/**
	 * 根据组织获取对应的币别和汇率表
	 *
	 * @param orgId
	 * @return
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		// Delegates to ExchrateUtil for the organization's currency and exchange rate table ids.
		return ExchrateUtil.getCurrencyAndExRateTable(orgId);
	}

	@SuppressWarnings("unchecked")
	public static Map getCurrencyDefaultValue(Long orgId) {
		// Same lookup as getCurrencyAndExRateTable, returned as a raw Map.
		return ScmcUtil.getCurrencyAndExRateTable(orgId);
	}

	@SuppressWarnings("unchecked")
	public static boolean writeBackData(DynamicObject[] objs, String operateKey) {
		// objs must hold at least one bill, and the first bill's entity decides the branch for the
		// whole array.
		String entityKey = objs[0].getDataEntityType().getName();
		// 采购入库单反写
		if ("pur_instock".equals(entityKey)) {
			String imEntityKeyStr = IM_PURINBILL;

			DynamicObject bussinessType = objs[0].getDynamicObject("businesstype");
			// 委外业务类型
			if (BussinessTypeUtils.checkOmBussinessType(bussinessType)) {
				int modeType = LicenseServiceHelper.getModeType();
				// License mode types 2 and 4 route outsourced instocks to sfc_processsettlebill
				// and any other mode to im_mdc_omcmplinbill; only the first bill's business type
				// is checked.
				boolean isxk = modeType == 2 || modeType == 4;
				if (isxk) {
					imEntityKeyStr = "sfc_processsettlebill";
				} else
					imEntityKeyStr = "im_mdc_omcmplinbill";
			}

			String writePro = "suminstockbaseqty";
			String writeSrcPro = "basicqty";
			// Instocks write back base quantities into the instock total field.
			return writeBackData(objs, operateKey, entityKey, imEntityKeyStr, writePro, writeSrcPro);
		}
		// 采购收货单反写采购订单、收货单、验收单
		else if ("pur_receipt".equals(entityKey)) {
			List<DynamicObject> amountAcceptanceWriteBackDy = new ArrayList<>(8);
			List<DynamicObject> qtyAcceptanceWriteBackDy = new ArrayList<>(8);
			List<DynamicObject> qtyWriteBackDy = new ArrayList<>(8);
			List<DynamicObject> goodsPurchaseWriteBackDy = new ArrayList<>(8);

			for (DynamicObject obj : objs) {
				// 商城采购单
				if (BussinessTypeUtils.checkIsMalPurchasingBussinessType(obj.getDynamicObject("businesstype"))) {
					goodsPurchaseWriteBackDy.add(obj);
					continue;
				}

				DynamicObjectCollection cols = obj.getDynamicObjectCollection(ENTRYENTITY);
				// Only the first entry's line type sorts the bill, so a bill mixing acceptance and
				// plain lines lands in a single group.
				DynamicObject entry = cols.get(0);
				if (entry != null) {
					boolean isLineTypeacceptance = LineTypeUtil.isLineTypeacceptance(entry);
					if (isLineTypeacceptance) {
						boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(entry);
						if (amountLineTypeControlCriterion)
							amountAcceptanceWriteBackDy.add(obj);
						else
							qtyAcceptanceWriteBackDy.add(obj);
					} else
						qtyWriteBackDy.add(obj);
				}
			}

			if (!CollectionUtils.isEmpty(goodsPurchaseWriteBackDy)) {
				String imEntityKeyStr = "pur_receipt";
				String writePro = "sumreceiptbaseqty";
				String writeSrcPro = "basicqty";
				writeBackData(goodsPurchaseWriteBackDy.toArray(new DynamicObject[] {}), operateKey, entityKey,
						imEntityKeyStr, writePro, writeSrcPro);
			}

			// Acceptance lines controlled by amount write back tax amounts; acceptance lines
			// controlled by quantity write back base quantities.
			if (!CollectionUtils.isEmpty(amountAcceptanceWriteBackDy)) {
				String imEntityKeyStr = PM_PURACCEPTBILL;
				String writePro = "sumaccepttaxamount";
				String writeSrcPro = "taxamount";
				writeBackData(amountAcceptanceWriteBackDy.toArray(new DynamicObject[] {}), operateKey, entityKey,
						imEntityKeyStr, writePro, writeSrcPro);
			}

			if (!CollectionUtils.isEmpty(qtyAcceptanceWriteBackDy)) {
				String imEntityKeyStr = PM_PURACCEPTBILL;
				String writePro = "sumreceiptbaseqty";
				String writeSrcPro = "basicqty";
				writeBackData(qtyAcceptanceWriteBackDy.toArray(new DynamicObject[] {}), operateKey, entityKey,
						imEntityKeyStr, writePro, writeSrcPro);
			}

			if (!CollectionUtils.isEmpty(qtyWriteBackDy)) {
				String imEntityKeyStr = IM_PURRECEIVEBILL;
				// The business type of the group's first bill decides the target for the whole group.
				DynamicObject bussinessType = qtyWriteBackDy.get(0).getDynamicObject("businesstype");
				// 委外业务类型
				if (BussinessTypeUtils.checkOmBussinessType(bussinessType)) {
					// Only the license mode type switches the target to outsourced receipts; other
					// modes keep the receive bill.
					int modeType = LicenseServiceHelper.getModeType();
					boolean isxk = modeType == 2 || modeType == 4;
					if (isxk)
						imEntityKeyStr = "sfc_outreceive";
				}
				String writePro = "sumreceiptbaseqty";
				String writeSrcPro = "basicqty";
				writeBackData(qtyWriteBackDy.toArray(new DynamicObject[] {}), operateKey, entityKey,
						imEntityKeyStr, writePro, writeSrcPro);
			}
			// Returns true once the groups are processed; the grouped calls also return true.
			return true;
		} else if ("pur_receipt_return".equals(entityKey) && "delete".equals(operateKey))
			return true;
		else {
			// 不支持{0}反写！
			throw new KDBizException(
					MessageFormat.format(ResManager.loadKDString("不支持{0}反写！", "ScmcUtil_11", "scm-common"), entityKey));
		}
	}

	/**
	 * 
	 * @param objs
	 * @param operateKey
	 * @param entityKey
	 * @param imEntityKeyStr 下游单据实体名称
	 * @param writePro       回写字段
	 * @param writeSrcPro    下游单据的源单回写字段
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static boolean writeBackData(DynamicObject[] objs, String operateKey, String entityKey,
			String imEntityKeyStr, String writePro, String writeSrcPro) {
		log.info("###startwriteBackData:" + Arrays.toString(objs));
		// Three inputs are built: the order entry ids on the bills, per-entry write data for the
		// sales-out side, and quantity totals per supply-chain order entry.
		List<Object> poEntryIdList = new ArrayList<>();
		// <采购订单分录id, 回写数量>
		Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<>();
		List<Long> srcEntryIdList = new ArrayList<>(16);
		for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection(ENTRYENTITY);
			for (DynamicObject entry : cols) {
				Object poEntryId = entry.get("poentryid");
				if (null == poEntryId) {
					continue;
				}
				poEntryIdList.add(poEntryId);
			}
		}
		Map<Object, DynamicObject> orderEntryMap = new HashMap<>();
		if (!poEntryIdList.isEmpty()) {
			// Maps each collaborative order entry id to its source row, whose entryId is the
			// matching supply-chain order entry.
			DynamicObjectCollection srcBillObjects = OrderUtil.querySrcBillInfo(poEntryIdList);
			for (DynamicObject dynamicObject : srcBillObjects) {
				orderEntryMap.put(dynamicObject.getString("poentryid"), dynamicObject);
			}
		}
		CheckWriteDataEntity writeData = new CheckWriteDataEntity();
		// 根据源单id查询基础单据id,写入salseinfo
		if (!"pur_receipt".equals(imEntityKeyStr) && !"sfc_outreceive".equals(imEntityKeyStr)
				&& !"sfc_processsettlebill".equals(imEntityKeyStr)) {
			setSaloutWriteBack(objs, imEntityKeyStr, writeData, writeSrcPro);
		} else {
			for (DynamicObject obj : objs) {
				DynamicObjectCollection cols = obj.getDynamicObjectCollection(ENTRYENTITY);
				for (DynamicObject entry : cols) {
					String saloutnum = entry.getString("saloutnum");
					String saloutid = entry.getString("saloutid");
					String saloutentryid = entry.getString("saloutentryid");
					writeData.setSaloutBillInfoList(saloutnum, saloutid, saloutentryid);
					BigDecimal provalue = CommonUtil.getBigDecimalPro(entry.get(writeSrcPro));
					writeData.setSaloutWriteBackMapOne(saloutentryid, provalue);
				}
			}
		}

		// 反写数量分录映射关系
		HashMap<String, String> writePropertyDimMap = new HashMap<>(16);
		// Quantity field names depend on the entity being written back; other entities get an
		// empty mapping.
		if ("pur_instock".equals(entityKey)) {
			writePropertyDimMap.put("qty", "suminstockqty");
			writePropertyDimMap.put("basicqty", "suminstockbaseqty");
		} else if ("pur_receipt".equals(entityKey)) {
			writePropertyDimMap.put("qty", "sumreceiptqty");
			writePropertyDimMap.put("basicqty", "sumreceiptbaseqty");
		}

		// 源单
		writeData.putWritePropertyMap("pur_saloutstock", writePropertyDimMap);
		// 采购订单
		writeData.putWritePropertyMap("pur_order", writePropertyDimMap);
		// 组装回写数据
		for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection(ENTRYENTITY);
			for (DynamicObject entry : cols) {
				Object srcPoEntryId = entry.get("poentryid");
				if (null == srcPoEntryId) {
					continue;
				}
				String srcEntryIdStr = String.valueOf(srcPoEntryId);
				if (srcEntryIdStr.isEmpty()) {
					continue;
				}
				BigDecimal provalue = CommonUtil.getBigDecimalPro(entry.get(writeSrcPro));
				// Entries without an order entry id are skipped. Each entry records its value
				// against its order entry and its own id against its bill.
				writeData.setWriteData(srcEntryIdStr, entry.getPkValue().toString(), provalue);
				writeData.setEntryIdBillIdMap(entry.getPkValue().toString(), obj.getPkValue().toString());
				writeData.setSrcEntityKey(entityKey);
				writeData.setTarEntityKey("pur_saloutstock");
				DynamicObject poBillEntry = orderEntryMap.get(srcEntryIdStr);
				String poEntryId = null;
				if (poBillEntry != null) {
					poEntryId = poBillEntry.getString("entryId");
					// Totals per supply-chain order entry: two entries on collaborative entry 221,
					// mapped to "8001" with base quantities 3 and 5, give {"8001": 8}, and
					// srcEntryIdList holds 8001 twice.
					if (null != srcEntryId_qtyMap.get(poEntryId)) {
						srcEntryId_qtyMap.put(poEntryId, srcEntryId_qtyMap.get(poEntryId).add(provalue));
					} else {
						srcEntryId_qtyMap.put(poEntryId, provalue);
					}
					srcEntryIdList.add(Long.valueOf(poEntryId));
				}
			}
		}
		log.info("###srcEntryIdList:" + CommonUtil.collection2str(poEntryIdList) + ";saloutWriteBackMap="
				+ writeData.getSaloutWriteBackMap());
		// Order totals are written only when at least one entry resolved to a supply-chain order
		// entry; the status refresh follows only with the supply-chain API configured and the
		// consistency service parameter false.
		if (!srcEntryIdList.isEmpty()) {
			Map<String, List<String>> proListMap = new HashMap<>(1);
			ArrayList<String> proList = new ArrayList<>();
			proList.add(writePro);
			proListMap.put(ENTRYENTITY, proList);
			WriteBackUtil.writeBackBillForPurOrder("pur_order", proListMap, srcEntryIdList,
					srcEntryId_qtyMap, operateKey);
			log.info("###更新物流状态");
			Boolean scconsistencyservice = ParamConfigUtil.getCacheBooleanParamConfig("scconsistencyservice");
			if (ApiConfigUtil.hasCQScmConfig() && !scconsistencyservice) {
				ScmcUtil.updateScmcStatus(objs, ENTRYENTITY);
			}
		}

		// Base-quantity write-backs update the related receipt or instock quantities, and
		// tax-amount write-backs update receipt tax amounts.
		if ("basicqty".equals(writeSrcPro)) {
			log.info("###更新关联收货数量");
			SaloutUtil.updateReciptQtyOrInstockQtyEx(writeData, writePro, operateKey);
		}

		if ("taxamount".equals(writeSrcPro)) {
			SaloutUtil.updateReceiptTaxAmount(writeData, writePro, operateKey);
		}
		return true;
	}

	private static void setSaloutWriteBack(DynamicObject[] objs, String imEntityKeyStr,
			CheckWriteDataEntity writeData, String writeSrcPro) {
		// Collects the downstream bill ids referenced by the entries, skipping blank ones.
		List<Long> imInOrRevIdList = new ArrayList<>(1024);
		for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection(ENTRYENTITY);
			for (DynamicObject entry : cols) {
				Object inOrRevId = entry.get("srcbillid");
				if (StringUtils.isEmpty(inOrRevId.toString().trim()) || "".equals(inOrRevId.toString().trim())) {
					continue;
				}
				imInOrRevIdList.add(Long.parseLong(inOrRevId.toString()));
			}
		}

		// The downstream entity decides which fields hold the sales-out references, and each is
		// aliased to one common set of names so the later code reads them the same way.
		StringBuilder sb = new StringBuilder("billentry.id entryid");
		if (PM_PURACCEPTBILL.equals(imEntityKeyStr)) {
			sb.append(",billentry.srcbillentity srcbillentity, billentry.soubillnumber srcsysbillno,"
					+ "billentry.srcbillentryid srcbillentryid,billentry.soubillid srcsysbillid,billentry.soubillentryid srcsysbillentryid");
		} else if ("im_mdc_omcmplinbill".equals(imEntityKeyStr)) {
			sb.append(
					",billentry.srcbillentity srcbillentity, billentry.saleoutstockbillno as srcsysbillno,"
					+ "billentry.srcbillentryid srcbillentryid,billentry.saleoutstockid srcsysbillid,billentry.saleoutstockentryid srcsysbillentryid");
		} else {
			sb.append(
					",billentry.srcbillentity srcbillentity, billentry.srcsysbillno srcsysbillno,"
					+ "billentry.srcbillentryid srcbillentryid,billentry.srcsysbillid srcsysbillid,billentry.srcsysbillentryid srcsysbillentryid");
		}
		String selectFields = sb.toString();
		DynamicObjectCollection imData = QueryServiceHelper.query(imEntityKeyStr, selectFields,
				new QFilter[] { new QFilter("id", "in", imInOrRevIdList) });
		HashMap<String, String> imInOrRevMap = new HashMap<>(1024);
		Map<String, String> imInstockMap = new HashMap<>();
		Map<String, Set<Long>> entityMap = new HashMap<>(16);
		log.info("1.入库单上查单据" + imEntityKeyStr + "查询数量:" + imData.size());
		imData.forEach(o -> {
			String srcbillentity = o.getString("srcbillentity");
			String srcsysbillentryid = o.getString("srcsysbillentryid");
			writeData
					.setSaloutBillInfoList(o.getString("srcsysbillno"), o.getString("srcsysbillid"),
							srcsysbillentryid);

			String srcbillentryid = o.getString("srcbillentryid");
			String entryid = o.getString("entryid");
			// An entry with a sales-out entry id is linked directly; one without it is recorded as
			// upstream entry to downstream entry, to be resolved by tracing upstream.
			if (StringUtils.isEmpty(srcsysbillentryid)) {
				imInstockMap.put(srcbillentryid, entryid);
			} else {
				imInOrRevMap.put(entryid, srcsysbillentryid);
			}

			// Groups upstream entry ids by upstream entity, so each upstream entity is queried
			// once.
			entityMap.computeIfAbsent(srcbillentity, k -> new HashSet<>(16)).add(o.getLong("srcbillentryid"));
		});
		log.info("2.上游单据信息entityMap=" + entityMap);

		// Outsourced instocks trace through outsourced orders; every other target traces through
		// supply-chain purchase orders and receive bills.
		if ("im_mdc_omcmplinbill".equals(imEntityKeyStr)) {
			setSalOutBillInfoList(writeData, selectFields, imInOrRevMap, imInstockMap, entityMap,
					"im_mdc_omcmplinbill", "pm_om_purorderbill", "im_purreceivebill");
		} else {
			setSalOutBillInfoList(writeData, selectFields, imInOrRevMap, imInstockMap, entityMap, IM_PURINBILL,
					PM_PURORDER, IM_PURRECEIVEBILL);
		}
		for (DynamicObject obj : objs) {
			DynamicObjectCollection cols = obj.getDynamicObjectCollection(ENTRYENTITY);
			for (DynamicObject entry : cols) {

				BigDecimal provalue = CommonUtil.getBigDecimalPro(entry.get(writeSrcPro));
				// Values are filed under the sales-out entry resolved for each entry's source
				// entry; an unresolved entry passes a null key.
				writeData.setSaloutWriteBackMapOne(imInOrRevMap.get(entry.getString("srcentryid")), provalue);
			}
		}
	}

	/**
	 * Resolves sales-out ids up to two levels upstream. Downstream entry D1 without a sales-out
	 * id, from instock entry U1, gives imInstockMap {U1:D1}; U1 from receive entry R1 without one
	 * gives imInstock1Map {R1:U1}; R1 with sales-out S1 then gives imInOrRevMap {D1:S1} through R1
	 * to U1 to D1.
	 */
	private static void setSalOutBillInfoList(CheckWriteDataEntity writeData, String selectFields,
			HashMap<String, String> imInOrRevMap, Map<String, String> imInstockMap, Map<String, Set<Long>> entityMap,
			String srcEntityKey, String srcOrderEntityKey, String receivebillEntityKey) {

		Set<Long> entryIdList = new HashSet<>(16);
		Map<String, String> imInstock1Map = new HashMap<>();
		if (!entityMap.isEmpty()) {
			if (entityMap.containsKey(srcEntityKey)) {
				DynamicObjectCollection imData2 = QueryServiceHelper.query(srcEntityKey, selectFields,
						new QFilter[] { new QFilter("billentry.id", "in", entityMap.get(srcEntityKey)) });
				log.info("2.1入库单上查单据im_purinbill查询数量:" + imData2.size());
				imData2.forEach(o -> {
					String srcbillentity = o.getString("srcbillentity");
					// Instock entries sourced from the order are mapped back to the original
					// downstream entry when one exists, otherwise under their own id.
					if (srcOrderEntityKey.equals(srcbillentity)) {
						String srcsysbillentryid = o.getString("srcsysbillentryid");
						String entryid = o.getString("entryid");

						if (StringUtils.isNotEmpty(srcsysbillentryid)) {
							if (imInstockMap.containsKey(entryid)) {
								imInOrRevMap.put(imInstockMap.get(entryid), srcsysbillentryid);
							} else {
								imInOrRevMap.put(entryid, srcsysbillentryid);
							}
							writeData.setSaloutBillInfoList(o.getString("srcsysbillno"), o.getString("srcsysbillid"),
									srcsysbillentryid);
						}
					} else if (receivebillEntityKey.equals(srcbillentity)) {
						String srcsysbillentryid = o.getString("srcsysbillentryid");
						writeData.setSaloutBillInfoList(o.getString("srcsysbillno"), o.getString("srcsysbillid"),
								srcsysbillentryid);

						String srcbillentryid = o.getString("srcbillentryid");
						String entryid = o.getString("entryid");
						if (StringUtils.isEmpty(srcsysbillentryid)) {
							imInstock1Map.put(srcbillentryid, entryid);
						} else {
							imInOrRevMap.put(entryid, srcsysbillentryid);
						}

						// Receive entries reached through the instock level are queried together
						// with receive entries referenced directly.
						entryIdList.add(o.getLong("srcbillentryid"));
					}
				});
			}
			if (entityMap.containsKey(receivebillEntityKey)) {
				entryIdList.addAll(entityMap.get(receivebillEntityKey));
			}
		}
		log.info("3.上游单据信息entryIdList=" + entryIdList + ";imInstock1Map=" + imInstock1Map + ";imInstockMap="
				+ imInstockMap + ";imInOrRevMap=" + imInOrRevMap);
		if (!entryIdList.isEmpty()) {
			String selectField = "billentry.id entryid,billentry.srcbillentity srcbillentity, billentry.srcsysbillno srcsysbillno,"
					+ "billentry.srcbillentryid srcbillentryid,billentry.srcsysbillid srcsysbillid,billentry.srcsysbillentryid srcsysbillentryid";
			DynamicObjectCollection im3Data = QueryServiceHelper.query(receivebillEntityKey, selectField,
					new QFilter[] { new QFilter("billentry.id", "in", entryIdList) });
			log.info("3.1 入库单上查单据im_purreceivebill查询数量:" + im3Data.size());
			im3Data.forEach(dyn -> {

				String srcsysbillentryid = dyn.getString("srcsysbillentryid");
				String entryid = dyn.getString("entryid");
				if (StringUtils.isNotEmpty(srcsysbillentryid)) {
					// The two-hop mapping reaches the original downstream entry through the
					// instock level; the one-hop mapping covers downstream entries that came
					// straight from the receive bill.
					if (imInstock1Map.containsKey(entryid) && imInstockMap.containsKey(imInstock1Map.get(entryid))) {
						imInOrRevMap.put(imInstockMap.get(imInstock1Map.get(entryid)), srcsysbillentryid);
					}
					if (imInstockMap.containsKey(entryid)) {
						imInOrRevMap.put(imInstockMap.get(entryid), srcsysbillentryid);
					} else {
						imInOrRevMap.put(entryid, srcsysbillentryid);
					}
					writeData.setSaloutBillInfoList(dyn.getString("srcsysbillno"), dyn.getString("srcsysbillid"),
							srcsysbillentryid);
				}
			});
		}
	}

	public static void copyAttrmentRefToTarget(String refEntryKey, String targetKey,
			Map<Long, List<String>> pkIdTargetBillNoMap, String refattachmentpanel, String tarattachmentpanel) {
		// Copies the attachment panel of each source bill onto every target bill whose number is
		// listed for it.
		log.info("上传附件请求参数 refEntryKey={}，targetKey={}，data={}", refEntryKey, targetKey,
				JSONObject.toJSONString(pkIdTargetBillNoMap));
		for (Map.Entry<Long, List<String>> entry : pkIdTargetBillNoMap.entrySet()) {
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(refEntryKey, entry.getKey(),
					refattachmentpanel);
			List<String> billNos = entry.getValue();
			// Bills with no listed numbers are skipped, but their attachments have already been
			// fetched.
			if (CollectionUtils.isEmpty(billNos))
				continue;
			QFilter qf = new QFilter("billno", "in", billNos);
			DynamicObjectCollection dys = QueryServiceHelper.query(targetKey, "id,billno", new QFilter[] { qf });
			for (DynamicObject dy : dys) {
				Long id = dy.getLong("id");
				// One upload call per attachment per target bill, each with a single-item list.
				for (Map<String, Object> attachment : attachments) {
					List<Map<String, Object>> data = new ArrayList<>();
					String uid = (String) attachment.get("uid");
					String name = (String) attachment.get("name");
					Long size = (Long) attachment.get("size");
					String url = (String) attachment.get("relativeUrl");
					Map<String, Object> map = new HashMap<>();
					map.put("uid", uid);
					map.put("name", name);
					map.put("url", url);
					// The long size goes through its text into an Integer, so a size above
					// Integer.MAX_VALUE makes Integer.valueOf throw NumberFormatException.
					map.put("size", Integer.valueOf(size.toString()));
					data.add(map);
					AttachmentServiceHelper.upload(targetKey, id, tarattachmentpanel, data);
				}
			}

		}
	}
}
