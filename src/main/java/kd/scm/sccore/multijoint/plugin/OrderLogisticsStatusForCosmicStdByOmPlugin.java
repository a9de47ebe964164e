/*
 * Pushes logistics status from this scene's documents back to purchase orders whose business type
 * passes the OM check, through a standard cross-cloud service call. Rows are read with the
 * properties from getProperty and grouped by getGroupKeys. getRefDynamicObjects looks up reference
 * rows by order entry id, and assembleJointParam turns the filtered order rows into one service
 * request. Which target service is used depends on the license mode type. The only state shared
 * between calls is the field holding the single allowed status.
 */
package kd.scm.sccore.multijoint.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * 
 * <p><strong>“统一云联接器”-“第三方标准调用”轻云同步物流状态to采购订单(单据维度)</strong></p>
 * scmc物流 to pm采购订单<br>
 * <br>调用轻云第三方标准接口,写回
 * 
 */

public final class OrderLogisticsStatusForCosmicStdByOmPlugin extends AbstractOrderLogisticsStatusForCosmicStdPlugin {
	
	// 唯一有效的物流状态
	private String uniqueValueOption;


	/**
	 * 获取采购单实体集合
	 * @param pkIds 主键
	 * @return 采购单实体集合
	 */
	public List<DynamicObject> getDynamicObjects(final Long[] pkIds) {
		// Drops every queried row whose business type number fails the OM purchase check.
		List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
		return queryDynamicObjects.stream().filter(dy -> BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype"))).collect(Collectors.toList());
	}

	/**
	 * 指定要查询的实体属性 <br>
	 * SPM实现:返回出库单参与统计的属性：【订单id，订单分录id，业务类型】<br>
	 * @return 指定要查询的实体属性集合
	 */
	@Override
	protected Collection<String> getProperty() {
		// The aliases here must match the group keys and the fields read in assembleJointParam.
		// The initial capacity of 1 only sizes the set, and it grows as entries are added.
		Set<String> propertys = new HashSet<>(1);
		propertys.add("materialentry.pobillid pobillid");
		propertys.add("materialentry.poentryid poentryid");
		propertys.add("businesstype.number businesstype");
		return propertys;
	}

	/**
	 * 指定分组关键字 <br>
	 * SPM实现:返回出库单参与分组的字段名：【订单id，订单分录id，业务类型】<br>
	 * @see DataSet
	 * @return 指定分组关键字
	 */
	@Override
	protected Set<String> getGroupKeys() {
		Set<String> groupKey = new HashSet<>(1);
		groupKey.add("pobillid");
		groupKey.add("poentryid");
		groupKey.add("businesstype");
		return groupKey;
	}

	/** 第三方参考数据集合<br>
	 * 查询与第三方参考数据集合（外部系统的源单）<br>
	 * SPM实现:查询业务单据对应的采购订单（一般为分录）<br>
	 * 查询重写方法，设置某些参数。【形参originalData中封装了所有参与过滤的数据】
	 * @param originalData 业务数据集合
	 * @return 第三方参考数据集合
	 */
	@Override
	public List<DynamicObject> getRefDynamicObjects(final List<DynamicObject> originalData) {
		ORM orm = ORM.create();
		List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
		Set<String> linkValues = new HashSet<>(1024);
		for (DynamicObject data : originalData) {
			String poEntryId = data.getString("poentryid");
			// Null, empty and "0" entry ids are skipped, so rows that are not linked to an order
			// entry never reach the query.
			if (poEntryId != null && !poEntryId.isEmpty() && !"0".equalsIgnoreCase(poEntryId)) {
				linkValues.add(poEntryId);
			}
		}
		// With no usable entry ids, no query runs and an empty list is returned.
		if (!linkValues.isEmpty()) {
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					RequestContext.get().getTraceId(), 
					this.getSceneEntityNumber(),
					"materialentry.poentryid poentryid,logstatus,materialentry.pobillid pobillid",
					new QFilter[] {
							new QFilter(this.getLinkProperty(), "in", linkValues).and(new QFilter(this.getValueProperty(), "in", this.getValueOptions())) },
					"id")) {
				// Grouping on entry, order and status collapses duplicate rows, leaving one row
				// per combination.
				try (DataSet groupDataSet = dataSet.groupBy(new String[] { "poentryid", "pobillid","logstatus" }).finish()) {
					dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
				}
			}
		}
		return dynamicObjects;
	}

	/** 
	 * 组装接口参数
	 * @param orderList 已经过滤的订单数据
	 */
	@Override
	protected ScMultiParamArgs assembleJointParam(final List<DynamicObject> orderList) {
		ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
		Set<Long> orderIds = new HashSet<>(8);
		Set<Long> poentryIds = new HashSet<>(8);
		for (DynamicObject bill : orderList) {
			// Long.parseLong throws on a null or non-numeric id. The sets remove duplicates:
			// entries 10 and 11 of order 5 give orderIds {5} and poentryIds {10, 11}.
			orderIds.add(Long.parseLong(bill.getString("pobillid")));
			poentryIds.add(Long.parseLong(bill.getString("poentryid")));
		}
		
		// 找到唯一有效的物流状态
		Set<String> valueOptions = this.getValueOptions();
		// Only one configured option defines the status to send. With options {"A"},
		// uniqueValueOption becomes "A".
		if (valueOptions.size() == 1) {
			uniqueValueOption = valueOptions.stream().findFirst().get();
		}
		int modeType = LicenseServiceHelper.getModeType();
		// Mode type 2 or 4 sends the entry-level request below; every other mode type sends the
		// order-level write-back.
		boolean isxk = modeType == 2 || modeType == 4;	
		if(isxk) {
			// This branch sends entry ids, so it is skipped when no entry ids were collected or no
			// single status is known.
			if (!poentryIds.isEmpty() && uniqueValueOption != null) {
				cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
				cosmicStdParamArgs.setCloudId("mmc");
				cosmicStdParamArgs.setAppId("sfc");
				cosmicStdParamArgs.setServiceName("SfcSupColService");
				cosmicStdParamArgs.setMethodName("upOutSendLogisticsStatus");
				Map<String, Object> logisticsMap = new HashMap<>(2);
				logisticsMap.put("status", uniqueValueOption);
				logisticsMap.put("entryids", new ArrayList<>(poentryIds));
				cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
				cosmicStdParamArgs.setParamMap(logisticsMap);
			}
		}else {
			// This branch sends order ids, so in the example above the map holds ids [5] with
			// status "A".
			if (!orderIds.isEmpty() && uniqueValueOption != null) {
				cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
				cosmicStdParamArgs.setCloudId("scmc");
				cosmicStdParamArgs.setAppId("pm");
				cosmicStdParamArgs.setServiceName("OmPurOrderOpmService");
				cosmicStdParamArgs.setMethodName("writeBackStatus");
				Map<String, Object> logisticsMap = new HashMap<>(2);
				logisticsMap.put("logisticsstatus", uniqueValueOption);
				logisticsMap.put("ids", new ArrayList<>(orderIds));
				logisticsMap.put("entity", "pm_om_purorderbill");
				cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
				cosmicStdParamArgs.setParamMap(logisticsMap);
			}
		}
		if (logger.isInfoEnabled()) {
			logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
		}
		// Returns null when the chosen branch was skipped. The log line above serializes that null
		// as well.
		return cosmicStdParamArgs;
	}

}
