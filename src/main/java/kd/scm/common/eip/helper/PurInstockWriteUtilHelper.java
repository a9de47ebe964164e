/*
 * Writes the base-unit quantities of saved purchase inbound bills back into their source bills.
 * writeBackSrcBill matches incoming entry rows to saved entries and sums quantities per
 * delivery-bill entry. It writes the sums to scp_saloutstock and creates check relations. Rows
 * tied to an order entry but not to a delivery entry go, unless passive write-back is on, to a
 * separate per-entry write through SaloutUtil. Whenever any order entry id was seen,
 * writeBackOrderByInstock maps the inbound entries to pur_order entries and writes their sums
 * there. The operation string is passed through unchanged to each write utility.
 */
package kd.scm.common.eip.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.ParamBillUtils;
import kd.scm.common.util.SaloutUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.CheckWriteDataEntity;

/**
 * 采购入库单保存后回写来源单据（发货单、采购订单）的已入库数量
 */
public class PurInstockWriteUtilHelper{
	
	private static Log log = LogFactory.getLog(PurInstockWriteUtilHelper.class);
	
	public static void writeBackSrcBill(List<DynamicObject> objs, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap, 
              String entityKey, String operation){
		
		List<Long> srcEntryIdList = new ArrayList<Long>(entryDataMap.size());
		List<Object> poEntryIdList = new ArrayList<Object>();
		Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<String, BigDecimal>();
		final Map<String, Map<String, Object>> srcEntryId_entryMap = new HashMap<String, Map<String, Object>>();
		// Saved entries are looked up by srcentryid string, so a row in entryDataMap reaches the
		// loop body only if its srcentryid matches a saved entry.
		Map<String, DynamicObject> objsMap = DynamicObjectUtil.arraysToMap(objs, "materialentry", "srcentryid");
		
		//没有发货单分录id的采购订单分录id
		List<Object> poEntryIdListByNoSrcEntryId = new ArrayList<Object>();
		for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
			Object instockEntryId = entry.getValue().get("srcentryid");
			if(null == instockEntryId){
				continue;
			}
			DynamicObject instockEntry = objsMap.get(instockEntryId.toString());
			if(null == instockEntry) {
				continue;
			}
			// When several rows share a srcentryid, the first one stays; it is the row passed to
			// createCheckRelation.
			srcEntryId_entryMap.putIfAbsent(instockEntryId.toString(), entry.getValue());
			//对应发货单分录id
			Object saloutentryid = entry.getValue().get("saloutentryid");
			//对应采购订单分录ID
			Object poEntryId = entry.getValue().get("poentryid");
			if(null != poEntryId) {
				poEntryIdList.add(poEntryId);
			}
			// Rows with no delivery entry id but with an order entry id are queued for the
			// order-only path below.
			if(null == saloutentryid){
				if(null != poEntryId) {
					poEntryIdListByNoSrcEntryId.add(poEntryId);
				}
				continue;
			}
			String srcEntryIdStr = String.valueOf(saloutentryid);
			// An empty id or "0" also counts as no delivery entry; a non-numeric id makes
			// Long.valueOf throw NumberFormatException.
			if(srcEntryIdStr.isEmpty() || Long.valueOf(srcEntryIdStr).equals(0L)) {
				if(null != poEntryId) {
					poEntryIdListByNoSrcEntryId.add(poEntryId);
				}
				continue;
			}
			//基本单位数量
			BigDecimal qty = CommonUtil.getBigDecimalPro(instockEntry.get("basicqty"));
			// Sums per delivery entry: inbound entries of 3 and 5 against delivery entry 1001 give
			// 1001 → 8. The id list then holds 1001 twice, once per inbound entry.
			if(null != srcEntryId_qtyMap.get(srcEntryIdStr)) {
				srcEntryId_qtyMap.put(srcEntryIdStr, srcEntryId_qtyMap.get(srcEntryIdStr).add(qty));
			} else {
				srcEntryId_qtyMap.put(srcEntryIdStr, qty);
			}
			srcEntryIdList.add(Long.valueOf(srcEntryIdStr));
		}
		log.info("PurReceiptHelper#writeBackSrcBill#srcEntryId_qtyMap"+srcEntryId_qtyMap);
		log.info("PurReceiptHelper#writeBackSrcBill#srcEntryIdList"+srcEntryIdList);
		log.info("PurReceiptHelper#writeBackSrcBill#srcEntryId_entryMap"+srcEntryId_entryMap);
		
		// Both the delivery write-back and the check relations run only if at least one row had a
		// real delivery entry id.
		if(srcEntryIdList.size() > 0){
			Map<String, List<String>> proListMap = new HashMap<String, List<String>>(1);
			ArrayList<String> proList = new ArrayList<String>();
			proList.clear();
			proList.add("suminstockbaseqty");
			proListMap.put("materialentry", proList);
			WriteBackUtil.writeBackBill("scp_saloutstock", proListMap, srcEntryIdList, srcEntryId_qtyMap, operation);//回写发货单已入库数量
			
			CheckRelationUtil.createCheckRelation(objs, srcEntryId_entryMap, entityKey, "materialentry");
		}
		
		Boolean ispassivewriteback=ParamBillUtils.ispassivewriteback();
		//存在采购订单分录但没有发货单分录时，非被动回写则按入库分录回写
		if(poEntryIdListByNoSrcEntryId.size() > 0 && !ispassivewriteback){
			writeBackOrderByInstockByNoSrcEntryId(objs, headDataMap, entryDataMap, poEntryIdListByNoSrcEntryId, entityKey, operation);
		}
		if(poEntryIdList.size() > 0) {
			writeBackOrderByInstock(objs, headDataMap, entryDataMap, poEntryIdList, operation);
		}
	}
	
	private static void writeBackOrderByInstockByNoSrcEntryId(List<DynamicObject> objs, Map<String, Map<String, Object>> headDataMap, 
                      Map<String, Map<String, Object>> entryDataMap, List<Object> poEntryIdList, String entityKey, String operation){
		CheckWriteDataEntity writeData = new CheckWriteDataEntity();
		for(DynamicObject obj : objs){
			DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
			for(DynamicObject entry : cols){
				Object srcPoEntryId = entry.get("poentryid");
				if(null == srcPoEntryId){
					continue;
				}
				String srcPoEntryIdStr = String.valueOf(srcPoEntryId);
				if(srcPoEntryIdStr.isEmpty()) {
					continue;
				}
				Object saloutentryid = entry.get("saloutentryid");
				// Entries linked to a real delivery entry are skipped here, because
				// writeBackSrcBill already counted them in the delivery write-back.
				if(null != saloutentryid){
					String saloutentryidStr = String.valueOf(saloutentryid);
					if(!saloutentryidStr.isEmpty() && !Long.valueOf(saloutentryidStr).equals(0L)) {
						continue;
					}
				}
				BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("basicqty"));
				// Keyed by the order entry id and the inbound entry's primary key, so each entry
				// must already have a key; the entry-to-bill map lets the utility find the owning
				// bill.
				writeData.setWriteData(srcPoEntryIdStr, entry.getPkValue().toString(), qty);
				writeData.setEntryIdBillIdMap(entry.getPkValue().toString(), obj.getPkValue().toString());
				writeData.setSrcEntityKey(entityKey);
				// Both keys are set on each qualifying entry with the same values, so the last
				// write is what the utility sees.
				writeData.setTarEntityKey("pur_saloutstock");
			}
		}
		SaloutUtil.updateReciptQtyOrInstockQty(writeData, "suminstockbaseqty", operation); 
	}
	
	/**
	 * 描述：更新采购订单已入库数量
	 * @param objs
	 * @param entryDataMap
	 * @param poEntryIdList
	 */
	private static void  writeBackOrderByInstock(List<DynamicObject> objs, Map<String, Map<String, Object>> headDataMap, 
	                   				Map<String, Map<String, Object>> entryDataMap, List<Object> poEntryIdList, String operation){
		//更新数量 
		List<Long> srcEntryIdList = new ArrayList<Long>();
		Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<String, BigDecimal>();
		Map<Object, DynamicObject> orderEntryMap =new HashMap<Object, DynamicObject>();
		// Order rows are indexed by their poentryid string. Inbound entries whose poentryid has no
		// row are left out of the write-back.
		if(poEntryIdList.size() > 0) {
			DynamicObjectCollection srcBillObjects = OrderUtil.querySrcBillInfo(poEntryIdList);
			for(DynamicObject dynamicObject:srcBillObjects) {
				//根据poord的entryid取订单明细
				orderEntryMap.put(dynamicObject.getString("poentryid"), dynamicObject);
			}
		}
		
		for(DynamicObject obj : objs){
			DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
			for(DynamicObject entry : cols){
					Object srcPoEntryId = entry.get("poentryid");
					if(null == srcPoEntryId) {
						continue;
					}
					String srcPoEntryIdStr = String.valueOf(srcPoEntryId);
					if(srcPoEntryIdStr.isEmpty()) {
						continue;
					}	
					
					BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("basicqty"));
					DynamicObject poBillEntry = orderEntryMap.get(srcPoEntryIdStr);
					String poEntryId = null;
					if(poBillEntry != null) {
						//采购订单分录id
						poEntryId = poBillEntry.getString("entryId");
						// Adds up quantities per order entry, so two inbound entries of 4 and 6
						// against one order entry write 10.
						if(null != srcEntryId_qtyMap.get(poEntryId)) {
							srcEntryId_qtyMap.put(poEntryId, srcEntryId_qtyMap.get(poEntryId).add(qty));
						} else {
							srcEntryId_qtyMap.put(poEntryId, qty);
						}
						srcEntryIdList.add(Long.valueOf(poEntryId));
					}
					
			}
		}
		//回写采购订单
		if(!srcEntryIdList.isEmpty()){
			Map<String, List<String>> proListMap = new HashMap<String, List<String>>(1);
			ArrayList<String> proList = new ArrayList<String>();
			proList.add("suminstockbaseqty");
			proListMap.put("materialentry", proList);
			WriteBackUtil.writeBackBillForPurOrder("pur_order", proListMap, srcEntryIdList, srcEntryId_qtyMap, operation);
		}
	}
}
