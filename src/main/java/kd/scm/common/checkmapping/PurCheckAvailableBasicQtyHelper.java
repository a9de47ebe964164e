/*
 * Replaces the unmatched quantity of reconciliation detail rows with the available matching
 * quantity from the purchase service, then recomputes their unmatched tax amount.
 * assembleDetailmatchQty groups entry ids by source bill type and calls assembleAvailableMatchQty
 * once for all of them. It then writes the answers back to the rows by entry id.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CheckUtils;

/**
 * 按来源单据类型查询可对账基本数量
 */
public class PurCheckAvailableBasicQtyHelper {

	/**
	 * 用可对账数量更新明细的未对账数量
	 * @param purDetailList 对账明细
	 */
	public static void assembleDetailmatchQty(Collection<DynamicObject> purDetailList) {
		Map<String, Collection<Long>> checkData = new HashMap<>(1024);
		List<Long> pmOmBussnissTypeIds = BussinessTypeUtils.getOmBussnissTypeIds();

		for (DynamicObject row : purDetailList) {
			String srcBillType = row.getString("srcbilltype");
			String srcEntryId = row.getString("entryid");
			Long businesstypeId = row.getLong("businesstype_in");
			// Purchase receipts of outsourcing business types are looked up under an outsourcing
			// bill type chosen by license mode.
			if (CheckUtils.isPurInstock(srcBillType) && pmOmBussnissTypeIds.contains(businesstypeId)) {
				// 委外业务类型的采购入库按委外来源单据类型查询
				srcBillType = changeSrcBillTypeByXkOrXh();
			}
			Collection<Long> srcEntryIds = checkData.get(srcBillType);
			if (srcEntryIds == null) {
				srcEntryIds = new HashSet<>(1024);
			}
			// entryid must be a numeric string, because Long.parseLong throws on null or other
			// text. A repeated id is stored only once in the set.
			srcEntryIds.add(Long.parseLong(srcEntryId));
			checkData.put(srcBillType, srcEntryIds);
		}

		Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
		if (!checkData.isEmpty()) {
			matchAvailableBasicQty.putAll(assembleAvailableMatchQty(checkData));
		}
		BigDecimal availableMatchQty = null;
		for (DynamicObject row : purDetailList) {
			BigDecimal unmatchqty = row.getBigDecimal("unmatchqty");
			String srcEntryId = row.getString("entryid");

			// Results are keyed by entry id as a string. A row missing from the result keeps its
			// current unmatchqty, and null is never written.
			availableMatchQty = matchAvailableBasicQty.getOrDefault(srcEntryId, unmatchqty);
			if (availableMatchQty != null) {
				row.set("unmatchqty", availableMatchQty);
			}
			// 回写未对账金额
			PurCheckMappingUtils.assembleDetailUnmatchtaxamount(row, "unmatchtaxamount", "");
		}

	}

	/**
	 * @param checkData 来源单据类型及分录id
	 */
	public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> checkData) {
		Map<String, String> customParamMap = new HashMap<>(2);
		Map<String, BigDecimal> availableMatchQtyMap = new HashMap<>(1024);
		// One remote call covers every bill type, and it sends an empty custom parameter map.
		availableMatchQtyMap.putAll((Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("scm", "pur",
				"IPurAvailableStockBasicQtyService", "getAvailableMatchQty", new Object[] { checkData, customParamMap }));
		return availableMatchQtyMap;
	}

	private static String changeSrcBillTypeByXkOrXh() {
		// Mode types 2 and 4 map to sfc_processsettlebill, and every other mode maps to
		// im_mdc_omcmplinbill.
		int modeType = LicenseServiceHelper.getModeType();
		final boolean isxk = modeType == 2 || modeType == 4;
		String srcBillType;
		if (isxk) {
			srcBillType = "sfc_processsettlebill";
		} else {
			srcBillType = "im_mdc_omcmplinbill";
		}
		return srcBillType;
	}

}
