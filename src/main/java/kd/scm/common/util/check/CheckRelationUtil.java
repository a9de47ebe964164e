/*
 * Records and reads links between check bill entry rows and outbound or return bill rows in the
 * pur_checkrelation entity. The two createCheckRelation variants build link objects through
 * createRelationObj, fill in the source and target keys and bill ids, and save them in one batch
 * through SRMStoreDataTraceHelper. setRelationData does the same filling from a
 * CheckWriteDataEntity, for callers that build the object themselves. The query methods look links
 * up by source entry id or source bill id. They left-join the links to pur_saloutstock and
 * pur_salreturn rows, united into one data set, and close the data sets in finally blocks.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CheckRelationUtil {

	private static Log log = LogFactory.getLog(CheckRelationUtil.class);

	/**
	 * Column lists used by the joins: REL_SELECTS picks from the link rows, while SAL_SELECTS and
	 * SEND_SAL_SELECTS pick the aliased outbound or return columns, so each name must match an
	 * alias in the matching select string.
	 */
	private static String[] REL_SELECTS = new String[]{"poentryid", "srcentryid", "tarentryid", "qty"};
	private static String[] SAL_SELECTS = new String[]{"billid", "billno", "entryid", "salqty"};
	private static String[] SEND_SAL_SELECTS = new String[]{"sendbillid", "sendbillno", "sendbilldate", "sendentryid", "sendqty", "sendtaxamount",
			"sendsrcentryid"};

	/**
	 * 创建出核对单关系中间表
	 * @param poEntryId
	 * @param srcEntryId
	 * @param tarEntryId
	 * @param qty
	 * @return
	 */
	public static DynamicObject createRelationObj(String poEntryId, String srcEntryId, String tarEntryId, BigDecimal qty) {
		// The object is only built here, not saved; srcentitykey, tarentitykey, srcid and tarid
		// are left for the caller to set before saving.
		DynamicObject checkRelation = ORMUtil.newDynamicObject("pur_checkrelation");
		checkRelation.set("poentryid", poEntryId);
		checkRelation.set("srcentryid", srcEntryId);
		checkRelation.set("tarentryid", tarEntryId);
		checkRelation.set("qty", qty);
		// 创建日期
		checkRelation.set("createdate", new Date());
		return checkRelation;
	}
	
	public static void setRelationData(DynamicObject tarObj, DynamicObject relationObj, CheckWriteDataEntity writeData) {
		relationObj.set("srcentitykey", writeData.getSrcEntityKey());
		relationObj.set("tarentitykey", writeData.getTarEntityKey());
		// The source bill id is resolved through the entry-to-bill map held in writeData; when
		// srcentryid is null, srcid stays unset, and an entry missing from the map gives null.
		Object srcEntryId = relationObj.get("srcentryid");
		if (null != srcEntryId) {
			relationObj.set("srcid", writeData.getSrcBillId(srcEntryId.toString()));
		}
		relationObj.set("tarid", tarObj.getPkValue());
		
	}

	/**
	 * 创建关联关系
	 * @param returnDataList：退货单数据
	 * @param tarDataList
	 * @param retEntityKey
	 */
	public static void createCheckRelation(List<DynamicObject> returnDataList, List<DynamicObject> tarDataList, String retEntityKey) {

		// Indexes target entries by purchase order row id; if two target entries share a
		// poentryid, the later one overwrites the earlier, so each return entry links to at most
		// one target entry.
		Map<String, DynamicObject> poEntryId_tarEntry = new HashMap<>();
		for (DynamicObject tarData : tarDataList) {
			// 单据体
			DynamicObjectCollection cols = tarData.getDynamicObjectCollection("materialentry");
			for (DynamicObject col : cols) {
				String poEntryId = col.getString("poentryid");
				poEntryId_tarEntry.put(poEntryId, col);
			}
		}

		List<DynamicObject> checkRelationList = new ArrayList<>();
		// 单据遍历
		for (DynamicObject data : returnDataList) {
			// 单据体
			DynamicObjectCollection cols = data.getDynamicObjectCollection("materialentry");
			for (DynamicObject col : cols) {
				String poEntryId = col.getString("poentryid");
				DynamicObject tarEntry = poEntryId_tarEntry.get(poEntryId);
				// Return entries whose purchase order row has no target entry get no link.
				if (tarEntry == null) {
					continue;
				}
				BigDecimal qty = col.getBigDecimal("qty");
				DynamicObject relationObj = createRelationObj(poEntryId, col.getPkValue().toString(), tarEntry.getPkValue().toString(), qty);
				relationObj.set("srcentitykey", retEntityKey);
				relationObj.set("tarentitykey", "scp_salreturn");
				relationObj.set("srcid", data.getPkValue());
				// tarid comes from the entry's parent bill; if the parent is missing or not a
				// DynamicObject, tarid stays unset.
				Object parent = tarEntry.getParent();
				if (null != parent && parent instanceof DynamicObject) {
					relationObj.set("tarid", ((DynamicObject) parent).getPkValue());
				}
				checkRelationList.add(relationObj);
			}
		}

		// 保存关联关系
		if (checkRelationList.size() > 0) {
			Object[] relationObjs = SRMStoreDataTraceHelper.saveStoreData(checkRelationList.toArray(new DynamicObject[] {}));
			log.info("###return saveRelations!" + Arrays.toString(relationObjs));
		}
	}

	/**
	 * 创建关联关系
	 * @param objs：单据
	 * @param srcEntryId_entryMap：srcentryid, poentryid, saloutentryid,saloutid
	 */
	public static void createCheckRelation(List<DynamicObject> objs, Map<String, Map<String, Object>> srcEntryId_entryMap, String entityKey,
			String entryKey) {

		log.info("###start createCheckRelation");
		// Fallback maps from purchase order row to outbound entry id and to outbound bill id,
		// built only from entries whose poentryid and saloutentryid are both non-blank; later
		// entries overwrite earlier ones for the same poentryid.
		Map<String, String> poEntryId_salEntryIdMap = new HashMap<>(srcEntryId_entryMap.size());
		Map<String, String> poEntryId_salIdMap = new HashMap<>(srcEntryId_entryMap.size());
		for (Map.Entry<String, Map<String, Object>> data : srcEntryId_entryMap.entrySet()) {
			Object poEntryId = data.getValue().get("poentryid");
			Object salOutEntryIdObj = data.getValue().get("saloutentryid");
			if (null == poEntryId || poEntryId.toString().trim().length() == 0 || null == salOutEntryIdObj || salOutEntryIdObj.toString().trim().length() == 0) {
				continue;
			}

			poEntryId_salEntryIdMap.put(poEntryId.toString(), salOutEntryIdObj.toString());
			Object salOutIdObj = data.getValue().get("saloutid");
			if (null != salOutIdObj && salOutIdObj.toString().trim().length() != 0) {
				poEntryId_salIdMap.put(poEntryId.toString(), salOutIdObj.toString());
			}

		}
		log.info("###createCheckRelation poEntryId_salIdMap:" + poEntryId_salIdMap);
		List<DynamicObject> checkRelationList = new ArrayList<>();
		// 单据遍历
		for (DynamicObject obj : objs) {
			// 单据体
			DynamicObjectCollection cols = obj.getDynamicObjectCollection(entryKey);
			for (DynamicObject col : cols) {

				String srcEntryId = col.getString("srcentryid");

				// Entries whose srcentryid is not a key of the input map are skipped.
				Map<String, Object> billEntryMap = srcEntryId_entryMap.get(srcEntryId);

				if (null == billEntryMap) {
					continue;
				}

				String poEntryId = col.getString("poentryid");
				Object salOutEntryIdObj = billEntryMap.get("saloutentryid");
				// Example: an entry with srcentryid A maps to a blank saloutentryid and has
				// poentryid P1, while another map entry has poentryid P1 and saloutentryid S9, so
				// this row links to S9; with no such entry the row is skipped.
				if (null == salOutEntryIdObj || salOutEntryIdObj.toString().trim().length() == 0) {
					// 本行无出库分录时按采购订单行取
					salOutEntryIdObj = poEntryId_salEntryIdMap.get(poEntryId);
					if (null == salOutEntryIdObj) {
						continue;
					}
				}

				BigDecimal qty = col.getBigDecimal("qty");
				DynamicObject relationObj = createRelationObj(poEntryId, col.getPkValue().toString(), salOutEntryIdObj.toString(), qty);
				relationObj.set("srcentitykey", entityKey);
				relationObj.set("tarentitykey", "pur_saloutstock");
				relationObj.set("srcid", obj.getPkValue());

				// The bill id uses the same fallback; if neither source has one, tarid is set to
				// null.
				Object saloutId = billEntryMap.get("saloutid");
				if (null != saloutId && saloutId.toString().trim().length() != 0) {
					relationObj.set("tarid", saloutId);
				} else {
					relationObj.set("tarid", poEntryId_salIdMap.get(poEntryId));
				}

				checkRelationList.add(relationObj);
			}
		}

		// 保存关联关系
		if (checkRelationList.size() > 0) {
			Object[] relationObjs = SRMStoreDataTraceHelper.saveStoreData(checkRelationList.toArray(new DynamicObject[] {}));
			log.info("###" + entityKey + " saveRelations contains!" + Arrays.toString(relationObjs));
		}
	}

	public static DynamicObjectCollection getRelationData(List<String> srcEntryIdList) {
		DynamicObjectCollection relationdatacol = null;
		DataSet saloutDataSet = null;
		DataSet salReturnDataSet = null;
		DataSet unionData = null;

		try {
			// 获取赋值srcentryid
			ORM orm = ORM.create();
			QFilter filter = new QFilter("srcentryid", "in", srcEntryIdList);
			StringBuilder selectSb = new StringBuilder();
			selectSb.append("id,poentryid,srcentryid,tarentryid,qty");
			DataSet relationData = orm.queryDataSet("checkRelationUtil", "pur_checkrelation", selectSb.toString(), new QFilter[] {filter});

			try {
				// A copy is read here because relationData itself is used later, either returned
				// directly or joined.
				DynamicObjectCollection relationDatas = orm.toPlainDynamicObjectCollection(relationData.copy());
				// No link rows gives null, not an empty collection, so callers need a null check.
				if (relationDatas.size() == 0) {
					log.info("###checkRelation 没有取到关联数据." + srcEntryIdList);
					return null;
				}

				//获取tarentryid
				List<String> entryIdList = DynamicObjectUtil.getProVal2List(relationDatas.toArray(new DynamicObject[] {}), "tarentryid");
				// With no target ids, the plain link rows are returned without the outbound and
				// return columns.
				if (CollectionUtils.isEmpty(entryIdList)) {
					return orm.toPlainDynamicObjectCollection(relationData);
				}
				// Each tarentryid must parse as a long; a non-numeric id throws
				// NumberFormatException.
				List<Long> tarEntryIds = entryIdList.stream().map(Long::parseLong).collect(Collectors.toList());

				// 获取出库单或退货
				QFilter salOutFilter = new QFilter("materialentry.id", "in", tarEntryIds);
				StringBuilder selectSaloutSb = new StringBuilder();
				selectSaloutSb.append("id billid,billno,materialentry.id entryid,materialentry.qty salqty");
				saloutDataSet = orm.queryDataSet("checkRelationUtil", "pur_saloutstock", selectSaloutSb.toString(), new QFilter[] {salOutFilter});
				salReturnDataSet = orm.queryDataSet("checkRelationUtil", "pur_salreturn", selectSaloutSb.toString(), new QFilter[] {salOutFilter});

				// Both entities are read with the same select and filter, so the union gives one
				// set of entry rows whatever the target bill type.
				unionData = saloutDataSet.union(salReturnDataSet);

				// The left join keeps every link row; links whose target entry is in neither
				// entity get null bill columns.
				JoinDataSet joinSet = relationData.join(unionData, JoinType.LEFT);
				joinSet.on("tarentryid", "entryid");
				joinSet.select(REL_SELECTS, SAL_SELECTS);
				DataSet rData = joinSet.finish();
				try {
					relationdatacol = orm.toPlainDynamicObjectCollection(rData);
				} finally {
					if (rData != null) {
						rData.close();
					}
				}
				return relationdatacol;
			} finally {
				if (relationData != null) {
					relationData.close();
				}
			}
		} finally {

			if (null != saloutDataSet) {
				saloutDataSet.close();
			}
			if (null != salReturnDataSet) {
				salReturnDataSet.close();
			}
			if (null != unionData) {
				unionData.close();
			}
		}

	}

	/**
	 * 根据采购订单行关联 出库查询下推出库单
	 * @param srcEntryIdList
	 * @return
	 */
	public static DynamicObjectCollection getOrderCheckRelationData(List<String> srcEntryIdList) {
		DynamicObjectCollection col = null;
		ORM orm = ORM.create();
		DataSet saloutDataSet = null;
		DataSet relationDatanew = null;
		DataSet relationData = null;
		DataSet salReturnDataSet = null;
		DataSet resultDataSet = null;

		try {
			QFilter filter = new QFilter("srcentryid", "in", srcEntryIdList);
			StringBuilder selectSb = new StringBuilder();
			selectSb.append("id,poentryid,srcentryid,tarentryid,qty");
			// 传入srcentryid查询
			relationData = QueryServiceHelper.queryDataSet("checkRelationUtil", "pur_checkrelation", selectSb.toString(), new QFilter[] {filter}, "");

			// The copy is taken before the loop below reads relationData through, because the join
			// needs the rows again.
			relationDatanew = relationData.copy();
			// 获取出库单
			List<Long> entryIdList = new ArrayList<>(16);
			while (relationData.hasNext()) {
				Row row = relationData.next();
				entryIdList.add(row.getLong("tarentryid"));
			}

			QFilter salOutFilter = new QFilter("materialentry.id", "in", entryIdList);
			StringBuilder selectSaloutSb = new StringBuilder();
			// Builds aliased columns prefixed with send; quantity and tax amount are wrapped in
			// 1*abs, so a row with qty -5 reads back as sendqty 5.
			selectSaloutSb.append("id sendbillid,billno sendbillno,billstatus sendbillstatus,billdate sendbilldate,")
					.append("curr.id sendcurr,org.id sendorg,").append("purorg.id sendpurorg,").append("materialentry").append(".id sendentryid,")
					.append(1).append("*abs(").append("materialentry").append(".qty) sendqty").append(',').append(1).append("*abs(").append("materialentry")
					.append(".taxamount) sendtaxamount").append(',').append("materialentry").append(".pobillid sendpobillid,").append("materialentry")
					.append(".poentryid sendpoentryid,").append("materialentry").append(".srcentryid sendsrcentryid,").append("materialentry")
					.append(".srcbillid sendsrcbillid");

			saloutDataSet = QueryServiceHelper.queryDataSet("checkRelationUtil", "pur_saloutstock", selectSaloutSb.toString(), new QFilter[] {salOutFilter},
					"");
			salReturnDataSet = QueryServiceHelper.queryDataSet("checkRelationUtil", "pur_salreturn", selectSaloutSb.toString(), new QFilter[] {salOutFilter},
					"");

			DataSet unionData = saloutDataSet.union(salReturnDataSet);

			try {
				// 根据关联关系获取第三层数据
				JoinDataSet joinSet = relationDatanew.join(unionData, JoinType.LEFT);
				joinSet.on("tarentryid", "sendentryid");
				joinSet.select(REL_SELECTS, SEND_SAL_SELECTS);
				resultDataSet = joinSet.finish();
				// Unlike getRelationData, this returns the joined collection even when it is
				// empty.
				col = orm.toPlainDynamicObjectCollection(resultDataSet);
				return col;
			} finally {
				if (unionData != null) {
					unionData.close();
				}
			}
		} finally {

			if (saloutDataSet != null) {
				saloutDataSet.close();
			}
			if (relationDatanew != null) {
				relationDatanew.close();
			}
			if (relationData != null) {
				relationData.close();
			}
			if (salReturnDataSet != null) {
				salReturnDataSet.close();
			}
			if (resultDataSet != null) {
				resultDataSet.close();
			}

		}

	}

	/**
	 * 根据来源单据id查询中间表数据
	 * @param srcIdList
	 */
	public static DynamicObjectCollection getCheckRelation(List<String> srcIdList) {
		QFilter filter = new QFilter("srcid", "in", srcIdList);
		StringBuilder selectSb = new StringBuilder();
		selectSb.append("id,srcid,srcentryid");
		DataSet relationData = ORMUtil.queryDataSet("getCheckRelation", "pur_checkrelation", selectSb.toString(), new QFilter[] {filter});
		try {
			// Reads a copy so relationData can be closed in finally; returns null instead of an
			// empty collection when no link matches the source bill ids.
			DynamicObjectCollection relationDatas = ORM.create().toPlainDynamicObjectCollection(relationData.copy());
			if (relationDatas.size() == 0) {
				log.info("###getCheckRelation 没有取到关联数据." + srcIdList);
				return null;
			}
			return relationDatas;
		} finally {
			if (relationData != null) {
				relationData.close();
			}
		}
	}

}
