/*
 * Adapts the generic bill helper to the purchase inbound bill and hooks into its add flow; every
 * override calls the base version first. Before saving, new bills get a center-settlement flag and
 * a source bill id on each material entry, purchase types are set from orders, and tax totals are
 * summed from the entries. After saving, inbound quantities go back to the source bills through
 * one of two write-back paths chosen by a utility switch. Then one message per bill is sent,
 * listing the delivery bills tied to it.
 */
package kd.scm.common.eip.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MessageSendUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.RecOrInvWriteBackUtil;

/**
 * 采购入库单外部公共接口处理帮助类
 */
public class PurInstockHelper extends BillCoreHelper{

	private static Log log = LogFactory.getLog(PurInstockHelper.class);

	/**
	 * Returned by getEntityKey and passed as the source entity key to
	 * PurInstockWriteUtilHelper.writeBackSrcBill, so both classes work on the same entity.
	 */
	private static String ENTITY_KEY = "pur_instock";

	protected String getEntityKey(){
		return ENTITY_KEY;
	}

	@Override
	protected void afterAddEntityTransaction(List<DynamicObject> dynamicObjects,
			Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
		super.afterAddEntityTransaction(dynamicObjects, headDataMap, entryDataMap);
	}

	@Override
	protected DynamicObject setHeadDefaultProperties(DynamicObject obj) {
		obj = super.setHeadDefaultProperties(obj);
		// Bills created through this helper start out confirmed instead of going through a
		// separate confirm step.
		obj.set("cfmstatus", ConfirmStatusEnum.CONFIRM.getVal());
		return obj;
	}

	@Override
	protected String getSelectfields(Set<String> keySet) {
		StringBuilder selectFields = new StringBuilder();
		selectFields.append(super.getSelectfields(keySet));
		// The base field list is comma separated, so the extra field is appended after a comma;
		// later code sets iscentersettle on the head.
		selectFields.append(',').append("iscentersettle");// 是否中心结算
		return selectFields.toString();
	}

	@Override
	protected String getEntrySelectfields(Set<String> keySet, String entryKey) {
		StringBuilder selectFields = new StringBuilder();
		selectFields.append(super.getEntrySelectfields(keySet, entryKey));
		// Written as "purtype.id" so the query returns the id of the referenced purchase type, not
		// the whole reference.
		selectFields.append(',').append("purtype").append('.').append("id");// 采购类型
		selectFields.append(',').append("sumcheckqty");// 已验货基本合计数量
		return selectFields.toString();
	}

	@Override
	protected void beforeAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap) {
		super.beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);
		
		List<DynamicObject> newDynamicObjects = new ArrayList<DynamicObject>();
		for(DynamicObject dynamicObject : dynamicObjects) {
			//单据编号
			String billno = dynamicObject.getString(getBillNumber());
			// headDataMap is keyed by the lowercased bill number, so every bill passed in must
			// have a row under that key, or this lookup fails with a NullPointerException.
			if(!"1".equals(headDataMap.get(billno.toLowerCase()).get("type"))) {
				newDynamicObjects.add(dynamicObject);
			}
			// Only unsaved bills (null or zero primary key) get the flag and source id, so bills
			// that are already saved keep their stored values; the cast assumes a Long key.
			if(dynamicObject.getPkValue() == null || ((Long)dynamicObject.getPkValue()).longValue() == 0){
				// Only the exact string "1" marks center settlement; a missing or any other value
				// gives "0".
				if("1".equals(headDataMap.get(billno.toLowerCase()).get("hasvirtual"))) {
					dynamicObject.set("iscentersettle", "1");//是中心结算
				}else {
					dynamicObject.set("iscentersettle", "0");//非中心结算
				}
				DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("materialentry");
				for(DynamicObject entry : entryCol) {
					// Every material entry of the bill points to the same upstream id taken from
					// the head data row.
					entry.set("srcbillid", headDataMap.get(billno.toLowerCase()).get("id"));//上游单据
				}
			}
		}
		BizLog.log("@入库单同步purinstockhelper=======>newDynamicObjects.size():"+newDynamicObjects.size());
		//设置采购类型
		OrderUtil.setPurTypeByOrder(dynamicObjects, headDataMap, entryDataMap, this.getEntryKey());
		//合计税额 价税合计
		sumInstockAmount(dynamicObjects);
	}

	/**
	 * Totals each bill's entries of getEntryKey into the head fields: for example, entry tax 13
	 * and 6.5 gives sumtax 19.5, and a bill with no entries gets zero for both totals.
	 */
	protected void sumInstockAmount(List<DynamicObject> dynamicObjects) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			BigDecimal sumTax = BigDecimal.ZERO;
			BigDecimal sumTaxAmount=BigDecimal.ZERO;
			DynamicObjectCollection materialColl=dynamicObject.getDynamicObjectCollection(this.getEntryKey());
			for (DynamicObject material : materialColl) {
				sumTaxAmount=sumTaxAmount.add(CommonUtil.getBigDecimalPro(material.get("taxamount")));
				sumTax=sumTax.add(CommonUtil.getBigDecimalPro(material.get("tax")));
			}
			dynamicObject.set("sumtax", sumTax);
			dynamicObject.set("sumtaxamount", sumTaxAmount);
		}
	}

	@Override
	protected void afterAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap) {
		super.afterAddEntity(dynamicObjects, headDataMap, entryDataMap);
		// 回写采购订单已入库数量
		
		if(RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()){
			List<DynamicObject> writeBackDynamicObjects = OrderUtil.getWriteBackObjesByOrder(dynamicObjects, headDataMap, getEntryKey());
			RecOrInvWriteBackUtil.writeBackSumInstockQty(writeBackDynamicObjects, "audit");
		}else{
			List<DynamicObject> writeBackDynamicObjects = OrderUtil.getWriteBackObjesByOrder(dynamicObjects, headDataMap, getEntryKey());
			PurInstockWriteUtilHelper.writeBackSrcBill(writeBackDynamicObjects, headDataMap, entryDataMap, ENTITY_KEY, "audit");
		}
		//发送消息
		Map<String, String> extraMap=new HashMap<>(3);
		StringBuilder content=new StringBuilder();
		Map<String, Set<String>> inStockOfSal = MessageSendUtil.getAllSalOutStockBill(dynamicObjects);
		for(DynamicObject dynamicObject:dynamicObjects) {
			//每张入库单单独生成消息内容
			content.setLength(0);
			//发货单
			Set<String> salOutBillNos=inStockOfSal.get(dynamicObject.getString("id"));
			Iterator<String> stringIterator=salOutBillNos.iterator();
			extraMap.put("tplScene", "purinstockquery");
			extraMap.put("orgScopeType", "rcvorgscope");
			extraMap.put("title", ResManager.loadKDString("已经生效请查询。","PurInstockHelper_0","scm-common",new Object[]{}));
			StringBuilder salBillNo=new StringBuilder();
			// Joins the numbers with '、' and later drops the trailing separator, so A001 and A002
			// become "A001、A002".
			while (stringIterator.hasNext()) {
				salBillNo.append(stringIterator.next()).append('、');
			}
			content.append(ResManager.loadKDString("已经生效，请登录系统进行入库查询。", "PurInstockHelper_1", "scm-common", new Object[0]));
			// The delivery list is added only when at least one delivery bill number was found.
			if (salBillNo.length()>0) {
				content.append(MessageFormat.format(ResManager.loadKDString("本次处理的发货单如下：{0}", "PurInstockHelper_2", "scm-common", new Object[0]),
						salBillNo.subSequence(0, salBillNo.length()-1)));
			}
			extraMap.put("content", content.toString());
			MessageSendUtil.send(dynamicObject, extraMap);
		}
		
	}

	/**
	 * Collects the distinct, non-empty pobillid values across all entries. It then queries
	 * pur_order for billno and id, filtered on those ids.
	 */
	protected boolean isHasOrder(List<DynamicObject> objs) {
		Set<String> poIdSet = new HashSet<String>();
		for(DynamicObject obj : objs){
			DynamicObjectCollection cols = obj.getDynamicObjectCollection(this.getEntryKey());
			for(DynamicObject col : cols){
				String poBillId = col.getString("pobillid");
				if(null != poBillId && !poBillId.isEmpty()) {
					poIdSet.add(poBillId);
				}
			}
		}
		String selectFields = "billno,id";
		QFilter filter = new QFilter("materialentry.pobillid", "in", poIdSet);
		DynamicObjectCollection cols = ORM.create().query("pur_order", selectFields, new QFilter[]{filter});
		if(cols.size() != poIdSet.size()) {
		}
		return true;
	}
	
}
