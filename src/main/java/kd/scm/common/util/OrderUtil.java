/*
 * Recomputes logistics statuses of purchase orders from accumulated quantities and amounts, writes
 * them onto lines and headers, copies them to linked mall orders and refreshes each line's
 * returnable quantity. A call from doUpdateOrderCfmStatusByPks locks each order through MutexUtil,
 * loads it with getOrderInfo and passes it to updateOrderCfmStatusByOrders. That method runs
 * excuteOrderStatus (quantity lines first, then amount-controlled lines), updateMalOrderByOrder,
 * the VMI quantity, the save, the confirmation update and writeReavailableqty, in that order. The
 * status setters take the first true flag in the order instock, receipt, outstock, from full to
 * partial. The remaining helpers load source orders, write return quantities back and fill
 * purchase type and center-settle flags.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.enums.PurOrderSrcTypeEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.thread.ThreadPoolServiceFactory;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class OrderUtil {
	private static final Log log = LogFactory.getLog(OrderUtil.class);
	
	/** 反写订单物流状态最大重试次数 */	
	private static final int CFM_STATUS_RETRY_MAX = 3;
	
	/**
	 * All members are static, so the class is never instantiated.
	 */
	private OrderUtil() {
		
	}
	
	/**
	 * 更新订单物流状态，按entityKey使用MutexUtil进行互斥请求
	 * 
	 * @param pks
	 * @param entityKey 企业协同单据的entityKey
	 */
	@Deprecated
	public static void updateOrderCfmStatusByPks(Object[] pks,String entityKey) {
		// The first attempt starts with retry count 0.
		doUpdateOrderCfmStatusByPks(pks, entityKey , 0);
	}
	
	/**
	 * 更新订单物流状态，按entityKey使用MutexUtil进行互斥请求
	 * 若请求没拿到锁，在retryCount < CFM_STATUS_RETRY_MAX的前提下，异步休眠1~2s后重新处理一遍，然后进行锁请求
	 * @param pks
	 * @param entityKey 企业协同单据的entityKey
	 * @param retryCount 重试次数 retryCount < CFM_STATUS_RETRY_MAX 才可以继续重试
	 */
	private static void doUpdateOrderCfmStatusByPks(Object[] pks,String entityKey , int retryCount) {
		// A null or empty array returns before any lock is requested or any data is loaded.
		if (pks == null || pks.length == 0) {
			return;
		}
	
		// Pks are split by whether their lock was granted. Each lock key is the pk's string form,
		// scoped by entityKey and the "updateCfmStatus" operation name, so two updates of the same
		// order run one after the other while different orders proceed in parallel.
		List<Object> failedPks = new ArrayList<>(pks.length);
		List<Object> successPks = new ArrayList<>(pks.length);
	
		for (Object pk : pks) {
			String lockKey = String.valueOf(pk);
			boolean locked = MutexUtil.request(lockKey, entityKey, "updateCfmStatus");
	
			if (locked) {
				successPks.add(pk);
			} else {
				failedPks.add(pk);
			}
		}
	
		// Only the locked pks are loaded and recalculated. The finally block releases every lock
		// taken above with the same key triple, even when loading or the status update throws, so
		// a failure never leaves an order locked for later callers.
		if (!successPks.isEmpty()) {
			try {
				DynamicObject[] orders = getOrderInfo(successPks.toArray(), entityKey);
				updateOrderCfmStatusByOrders(orders);
			} finally {
				for (Object pk : successPks) {
					MutexUtil.release(String.valueOf(pk), entityKey, "updateCfmStatus");
				}
			}
		}
	
		if (!failedPks.isEmpty()) {
			// Once retryCount has reached 3 the still-locked pks are logged and dropped. Calls
			// with counts 0, 1, 2 and 3 form the full chain.
			if (retryCount >= CFM_STATUS_RETRY_MAX) {
				log.error("反写订单物流状态重试已达最大次数(" + CFM_STATUS_RETRY_MAX + ")，entityKey=" + entityKey + "，放弃pks=" + failedPks);
				return;
			}
	
			// The request context is captured on the calling thread and handed to the pool, so the
			// retry runs under the same user and tenant context.
			RequestContext ctx = RequestContext.get();
	
			ThreadPoolServiceFactory.create().execute(() -> {
				try {
					// The delay is 1000 to 1999 ms, for example 1000 + 437 = 1437 ms. The random
					// part spreads out callers that lost the same lock, so they do not all collide
					// again.
					Thread.sleep(1000 + new Random().nextInt(1000));
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the retry is abandoned without touching
					// the orders.
					Thread.currentThread().interrupt();
					return;
				}
				try {
					// Only the pks that failed to lock are retried, with the count raised by one.
					// Exceptions are logged here because no caller waits on this pool task.
					doUpdateOrderCfmStatusByPks(failedPks.toArray(), entityKey, retryCount + 1);
				} catch (Exception e) {
					log.error("反写订单物流状态异步重试异常，entityKey=" + entityKey, e);
				}
			}, "scm.pur.PUR_WORKER", ctx, null);
		}

	}

	
	/**
	 * The array must not be null. An empty array returns at once, so nothing is saved and no
	 * confirmation update runs.
	 */
	public static void updateOrderCfmStatusByOrders(DynamicObject[] orders){
		if(orders.length == 0){
			return;
		}
		//1.更新采购订单物流状态
		updateOrderCfmStatus(orders);
		//2.更新采购订单行的VMI库存数量
		updateVmiInstockQty(orders);
		//3.更新存储数据
		SRMStoreDataTraceHelper.saveStoreData(orders);
		//4.更新订单确认相关数据
		AutoPushSalOutUtil.updateOrdersConfirmed(orders);

		//更新订单可退数量
		writeReavailableqty(orders,true);
	}

	/**
	 * Only orders whose srctype matches one of the two ProductSourceEnum values, ignoring case,
	 * feed the maps. All line maps are keyed by the purchase line's srcentryid, which is the mall
	 * order line id, and are later matched against mall_order lines loaded by those ids.
	 */
	public static void updateMalOrderByOrder(DynamicObject[] orders){
		// 缓存需要更新到商城订单的数据
		Map<String,String> logisticMap = new HashMap<String, String>();
		Map<String,String> statusMap = new HashMap<String, String>();
		Map<String,String> sumoutstockqtyMap= new HashMap<String, String>();
		Map<String,String> receiptQtyMap = new HashMap<String, String>();
		Map<String,String> suminstockqtyMap = new HashMap<String, String>();
		Map<Long,String> billNoMap = new HashMap<>();
		Map<String,BigDecimal> orderQtyMap = new HashMap<String, BigDecimal>();
		Map<String, String> rowLogStatusMap = new HashMap<>();
		for(DynamicObject order : orders){
			String srcType = order.getString("srctype");
			if(null != srcType && (srcType.equalsIgnoreCase(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())
					|| srcType.equalsIgnoreCase(ProductSourceEnum.PRODUCTSOURCE_JD.getVal()))){
				// Header maps are keyed by bill number, so when two orders share a bill number the
				// later one wins.
				logisticMap.put(order.getString("billno"), order.getString("logstatus"));
				statusMap.put(order.getString("billno"), order.getString("billstatus"));
				DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
				// 取确认状态
				String  cfmStatus  = "";
				// When the order has no cfmstatus property, cfmStatus stays empty and no fallback
				// status can be derived for its lines.
				if(order.containsProperty("cfmstatus")){
					cfmStatus=  order.getString("cfmstatus");
				}
				for(DynamicObject entry : entrys){
					// 来源分录ID即商城订单分录ID
					String srcEntryId = entry.getString("srcentryid");
					// Lines without a source line id are skipped entirely. Receipt and instock are
					// stored net of their returns as strings, for example 10 received minus 2
					// returned gives "8".
					if(StringUtils.isNotEmpty(srcEntryId)){
						receiptQtyMap.put(srcEntryId,String.valueOf(entry.getBigDecimal("sumreceiptqty").subtract(entry.getBigDecimal("sumrecretqty"))));
						suminstockqtyMap.put(srcEntryId,String.valueOf(entry.getBigDecimal("suminstockqty").subtract(entry.getBigDecimal("suminstockretqty"))));
						// The outstock quantity is copied only when the loaded line carries that
						// property. Otherwise the mall line keeps its value.
						if(entry.containsProperty("sumoutstockqty")) {
							sumoutstockqtyMap.put(srcEntryId,String.valueOf(entry.getBigDecimal("sumoutstockqty")));
						}

						orderQtyMap.put(srcEntryId,entry.getBigDecimal("qty"));
						// The id is parsed as a Long, because this map's keys become the filter
						// values for mall_order line ids and are looked up by entry.getLong("id").
						// A non-numeric srcentryid throws NumberFormatException.
						billNoMap.put(Long.valueOf(srcEntryId),order.getString("billno"));

						String rowlogstatus = entry.getString("rowlogstatus");

						// 用行物流状态，行物流状态为空时按确认状态映射
						if(StringUtils.isNotBlank(rowlogstatus)){
							rowLogStatusMap.put(srcEntryId,entry.getString("rowlogstatus"));
						}else if(StringUtils.isNotBlank(cfmStatus)){
							String newRowlogstatus  =stateMapping(cfmStatus);
							rowLogStatusMap.put(srcEntryId,newRowlogstatus);
						}
					}

				}
			}
		}

		String selectFields = "id,asyncstatus,entryentity.id,entryentity.erpbillnumber,entryentity.erplogstatus,entryentity.erpbillstatus,entryentity.sumreceiptqty,entryentity.suminstockqty,entryentity.sumorderqty,entryentity.sumoutstockqty";
		// Mall orders are loaded by line id, so only the bills containing at least one referenced
		// line come back. Each of them still carries all of its lines.
		QFilter filter = new QFilter("entryentity.id", "in", billNoMap.keySet());

		DynamicObject[] dyos = BusinessDataServiceHelper.load("mal_order", selectFields, new QFilter[] {filter} );

		if(null != dyos && dyos.length > 0) {
			// 遍历商城订单，将采购订单状态，物流状态，入库数量，收货数量赋值
			for(DynamicObject bill : dyos){
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
				for(DynamicObject entry : entrys){
					// The order quantity map is used only to test membership: mall lines not
					// referenced by any processed purchase line are left unchanged.
					BigDecimal entrySumorderQty = orderQtyMap.get(entry.getPkValue().toString());
					if(entrySumorderQty == null){
						continue;
					}
					String purOrderNo = billNoMap.get(entry.getLong("id"));
					entry.set("erpbillnumber", purOrderNo);
					entry.set("erpbillstatus", statusMap.get(purOrderNo));
					String logisticMapValue = logisticMap.get(purOrderNo);
					// Logistics status and quantities are copied only when the purchase order's
					// logstatus value is non-null. Bill number and bill status are always copied
					// for matched lines.
					if(logisticMapValue != null){
						entry.set("erplogstatus",rowLogStatusMap.get(entry.getPkValue().toString()));
						if(null != receiptQtyMap.get(entry.getPkValue().toString())){
							entry.set("sumreceiptqty",receiptQtyMap.get(entry.getPkValue().toString()));
						}
						if(null != suminstockqtyMap.get(entry.getPkValue().toString())){
							entry.set("suminstockqty",suminstockqtyMap.get(entry.getPkValue().toString()));
						}
						if(null != sumoutstockqtyMap.get(entry.getPkValue().toString())){
							entry.set("sumoutstockqty",sumoutstockqtyMap.get(entry.getPkValue().toString()));
						}
					}

				}
				// 更新异步处理状态，存在未关联ERP单号的分录时为A
				bill.set("asyncstatus", "B");
				// All lines are checked, matched or not, so any line still lacking an ERP bill
				// number keeps the whole mall order at "A".
				for(DynamicObject dynamicObject : entrys) {
					if(StringUtils.isBlank(dynamicObject.getString("erpbillnumber"))) {
						bill.set("asyncstatus", "A");
						break;
					}
				}
			}
			// 保存商城订单
			SRMStoreDataTraceHelper.saveStoreData(dyos);
		}
		
		// 获取订单ID
		List<Object> ids =Arrays.stream(orders).map(DataEntityBase::getPkValue).collect(Collectors.toList());

		if (!CollectionUtils.isEmpty(ids)){
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright",String.valueOf(true));// 设置忽略权限
			option.setVariableValue("isStrict",String.valueOf(false));// 设置非严格保存
		}
	}

	/**
	 * Maps UNCONFIRM to BECONFIRMING, CONFIRM to CONFIRMED and REJECT to REJECT. Any other value
	 * yields an empty string, as does an empty input. A null input throws, but the only caller
	 * passes non-blank values.
	 */
	private static String stateMapping(String cfmStatus) {
		if(cfmStatus.isEmpty())
			return "";
		String rowlogstatus = "";
		if(ConfirmStatusEnum.UNCONFIRM.getVal().equals(cfmStatus)){
			rowlogstatus = LogisticsStatusEnum.BECONFIRMING.getVal();
		}else if(ConfirmStatusEnum.CONFIRM.getVal().equals(cfmStatus)){
			rowlogstatus = LogisticsStatusEnum.CONFIRMED.getVal();
		}else if(ConfirmStatusEnum.REJECT.getVal().equals(cfmStatus)){
			rowlogstatus = LogisticsStatusEnum.REJECT.getVal();
		}
		return rowlogstatus;

	}

	/**
	 * 更新采购订单物流状态
	 * @deprecated
	 * @param orders 采购订单ORM数据
	 */
	@Deprecated
	public static void updateOrderCfmStatus(DynamicObject[] orders) {
		// Uses the overload that also pushes the statuses to mall orders.
		updateOrderCfmStatus(orders, true);
	}

	/**
	 * 更新采购订单物流状态
	 * @deprecated
	 * @param poEntryPks
	 */
	@Deprecated
	public static void updateOrderCfmStatus(List<String> poEntryPks) {
		// The field list covers what excuteOrderStatus, updateMalOrderByOrder and
		// writeReavailableqty read. An order is loaded when any of its lines has a listed
		// poentryid, and the list then marks which lines take the per-line header branch.
		String selectFields = "billno,billstatus,logstatus,srctype,cfmstatus,materialentry.qty,materialentry.srcentryid,materialentry.srcbillid,materialentry.suminstockretqty,materialentry.sumrecretqty,materialentry.poentryid,materialentry.sumoutstockqty,materialentry.sumreceiptqty,materialentry.suminstockqty";
		selectFields += ",materialentry.sumrefundqty";
		// 可退数量相关字段
		selectFields += ",materialentry.entrystatus,materialentry.rowlogstatus,materialentry.linetype,materialentry.taxamount,materialentry.sumaccepttaxamount,materialentry.sumapaccepttaxamount,materialentry.relateapaccepttaxamount";
		selectFields += ",materialentry.basicunit,materialentry.material,materialentry.unit,materialentry.basicqty,materialentry.iscontrolqty,materialentry.saloutbaseqtyup,materialentry.relateoutstockbaseqty,materialentry.sumoutstockbaseqty,materialentry.schedulebaseqty,materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,materialentry.sumrejqty,materialentry.sumrefundbaseqty,materialentry.reavailableqty,materialentry.basereavailableqty";
		DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", selectFields, new QFilter[] {new QFilter("materialentry.poentryid", "in", poEntryPks)});
		updateOrderCfmStatus(orders, poEntryPks);
	}
	
	/**
	 * 更新采购订单物流状态
	 * @deprecated
	 * @param orders
	 * @param poEntryPks
	 */
	@Deprecated
	public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> poEntryPks) {
		// Passes inTrans false, so the orders are saved before the mall orders are updated.
		updateOrderCfmStatus(orders, poEntryPks, false);
	}

	/**
	 * 更新采购订单物流状态
	 * @param orders 采购订单数据
	 * @param isUpdateMalOrder 是否需要更新订单物流状态到商城订单
	 */
	@Deprecated
	public static void updateOrderCfmStatus(DynamicObject[] orders,boolean isUpdateMalOrder){
		// Every non-empty poentryid on every line is collected, so all linked lines take the
		// in-list branch of excuteOrderStatus. The capacity argument only sizes the list at the
		// start.
		List<String> poEntryPks = new ArrayList<>(orders.length);
		for(DynamicObject order : orders){
			DynamicObjectCollection orderDynamicObjectCollection = order.getDynamicObjectCollection("materialentry");
			for(DynamicObject row : orderDynamicObjectCollection){
				String poEntryId = row.getString("poentryid");
				if (poEntryId != null && !poEntryId.isEmpty()) {
					poEntryPks.add(poEntryId);
				}
			}
		}
		excuteOrderStatus(orders, poEntryPks);
		// Nothing is saved on this path. The caller decides when to persist the recalculated
		// statuses.
		if (isUpdateMalOrder) {
			updateMalOrderByOrder(orders);
		}
	}

	/**
	 * inTrans is unboxed, so it must not be null. True skips the save right after recalculation,
	 * but writeReavailableqty is then called with isSave true and saves the orders there.
	 */
	public static void updateOrderCfmStatus(DynamicObject[] orders,List<String> poEntryPks,Boolean inTrans){
		excuteOrderStatus(orders,poEntryPks);
		if (!inTrans){
			SRMStoreDataTraceHelper.saveStoreData(orders);
		}
		updateMalOrderByOrder(orders);
		// 更新可退数量
		writeReavailableqty(orders,true);
	}

	/**
	 * Recalculates line statuses for amount-controlled lines only. The applied amount
	 * (sumapaccepttaxamount) plays the outstock role and the accepted amount (sumaccepttaxamount)
	 * plays the receipt role, each compared with the line's tax-inclusive amount. It runs after
	 * excuteOrderStatus, so it can overwrite the header status set there.
	 */
	private static void excuteOrderStatusByAmount(DynamicObject[] orders,List<String> poEntryPks) {
		for(int i = 0; i < orders.length; i++){
			DynamicObject order = orders[i];
			DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
			DynamicObjectType entrysDynamicObjectType = entrys.getDynamicObjectType();
			// Starts true and turns false at the first quantity line. An order with no lines
			// therefore keeps true and gets its header recomputed here.
			Boolean isAllAmountControlCriterion = true;
			boolean isPartOutStock  = false;
			boolean  isPartRecipt = false;
			for(DynamicObject row : entrys){
				// 1、重新设置每一行的行物流状态
				boolean isRowPartOutStock = false;
				boolean isRowAllOutStock = false;
				boolean isRowPartRecipt = false;
				boolean isRowAllRecipt = false;
				
				//1.判断是否是金额控制行
				boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);
				if(!amountLineTypeControlCriterion){
					isAllAmountControlCriterion = false;
					continue;
				}
				BigDecimal taxAmount = CommonUtil.getBigDecimalPro(row.get("taxamount"));
				//2.计算累计申请金额
				BigDecimal sumApacceptTaxAmount = BigDecimal.ZERO;
				// The property check keeps entities loaded without this field at zero instead of
				// failing on a missing property.
				if(entrysDynamicObjectType.getProperty("sumapaccepttaxamount") != null){
					sumApacceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumapaccepttaxamount"));//ignoreCheck
				}
				// With taxAmount 100: applied 40 is partial, 0 is none, 100 or 120 is full. A
				// negative applied amount matches no branch, so both flags stay false.
				if(sumApacceptTaxAmount.compareTo(BigDecimal.ZERO) > 0 && sumApacceptTaxAmount.compareTo(taxAmount) < 0){
					isRowPartOutStock = true;
					isRowAllOutStock = false;
					isPartOutStock = true;
				}else if(sumApacceptTaxAmount.compareTo(BigDecimal.ZERO)== 0){
					isRowPartOutStock = false;
					isRowAllOutStock = false;
				}else if(sumApacceptTaxAmount.compareTo(taxAmount)>= 0){
					isRowPartOutStock = false;
					isRowAllOutStock = true;
				}
				//3.计算累计确认金额
				BigDecimal sumAcceptTaxAmount = BigDecimal.ZERO;
				if(entrysDynamicObjectType.getProperty("sumaccepttaxamount") != null){
					sumAcceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumaccepttaxamount"));//ignoreCheck
				}
				if(sumAcceptTaxAmount.compareTo(BigDecimal.ZERO) > 0
						&& sumAcceptTaxAmount.compareTo(taxAmount) < 0){
					isRowPartRecipt = true;
					isRowAllRecipt = false;
					isPartRecipt = true;
				}else if(sumAcceptTaxAmount.compareTo(BigDecimal.ZERO)== 0){
					isRowPartRecipt = false;
					isRowAllRecipt = false;
				}else if(sumAcceptTaxAmount.compareTo(taxAmount)>= 0){
					isRowPartRecipt = false;
					isRowAllRecipt = true;
				}
				
				// The instock flags are passed as false, so an amount line can only end up in a
				// receipt, outstock, confirmed or empty status.
				setRowLogisticsStatus(isRowPartOutStock, isRowAllOutStock, isRowPartRecipt, isRowAllRecipt, false, false,
						orders[i], row);
			}

			// 2、如果采购订单行里面的行类型全部是金额控制行，重新设置单据的物流状态
			if(isAllAmountControlCriterion){
				// The header is reset only when every line is amount-controlled. Mixed orders keep
				// the quantity-based header status.
				setAmountLogisticsStatus(order, isPartOutStock, isPartRecipt);
			}
		}
	}

	/**
	 * 全部是金额控制的采购订单重设物流状态
	 * @param order
	 * @param isPartOutStock
	 * @param isPartRecipt
	 */
	private static void setAmountLogisticsStatus(DynamicObject order, boolean isPartOutStock, boolean isPartRecipt) {
		// Sums taxamount, applied and accepted amounts over the amount lines. A partial flag from
		// the line pass forces a partial header whenever the total is non-zero. For example, lines
		// of 100 and 50 with applied 100 and 0 give no partial line, but 150 > 100, so the header
		// becomes partial outstock.
		boolean isAllOutStock = false;
		boolean isAllRecipt = false;
		DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
		DynamicObjectType entrysDynamicObjectType = entrys.getDynamicObjectType();
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalSumApacceptTaxAmount = BigDecimal.ZERO;
		BigDecimal totalSumAcceptTaxAmount = BigDecimal.ZERO;
		for(DynamicObject row : entrys){
			// 1、获取整个采购订单的价税合计、申请金额、确认金额
			//1.判断是否是金额控制行
			boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);
			if(!amountLineTypeControlCriterion){
				continue;
			}
			// taxamount is read directly, while the two accumulated amounts go through
			// getBigDecimalPro.
			if(entrysDynamicObjectType.getProperty("taxamount") != null){
				totalTaxAmount = totalTaxAmount.add(row.getBigDecimal("taxamount"));
			}
			if(entrysDynamicObjectType.getProperty("sumapaccepttaxamount") != null){
				BigDecimal sumApacceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumapaccepttaxamount"));
				totalSumApacceptTaxAmount = totalSumApacceptTaxAmount.add(sumApacceptTaxAmount);
			}
			if(entrysDynamicObjectType.getProperty("sumaccepttaxamount") != null){
				BigDecimal sumAcceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumaccepttaxamount"));
				totalSumAcceptTaxAmount = totalSumAcceptTaxAmount.add(sumAcceptTaxAmount);
			}
		}

		// 2、设置整个采购订单物流状态
		if(totalSumApacceptTaxAmount.compareTo(BigDecimal.ZERO) == 0){
			isAllOutStock = false;
			isPartOutStock = false;
		}else if(!isPartOutStock && totalTaxAmount.compareTo(totalSumApacceptTaxAmount) <= 0){
			isAllOutStock = true;
			isPartOutStock = false;
		}else{
			isAllOutStock = false;
			isPartOutStock = true;
		}
		
		if(totalSumAcceptTaxAmount.compareTo(BigDecimal.ZERO) == 0){
			isAllRecipt = false;
			isPartRecipt = false;
		}else if(!isPartRecipt && totalTaxAmount.compareTo(totalSumAcceptTaxAmount) <= 0){
			isAllRecipt = true;
			isPartRecipt = false;
		}else{
			isAllRecipt = false;
			isPartRecipt = true;
		}
		// The instock flags are false here as well, so an all-amount order's header shows at most
		// a receipt status.
		setLogisticsStatus(isPartOutStock, isAllOutStock, isPartRecipt, isAllRecipt, false, false, order);
	}

	/**
	 * Processes each order in two passes. The first pass sums the raw, not return-adjusted
	 * quantities of quantity lines. The second sets each line's status from return-adjusted
	 * quantities and tracks running header flags. The final header decision uses the adjusted
	 * totals only to test for zero and the raw totals to choose between partial and full.
	 */
	private static void excuteOrderStatus(DynamicObject[] orders,List<String> poEntryPks){
		for(int i = 0; i < orders.length; i++){
			BigDecimal realtotalSumInstockQty = BigDecimal.ZERO;
			BigDecimal realtotalSumReciptQty = BigDecimal.ZERO;
			BigDecimal realtotalSumOutStockQty = BigDecimal.ZERO;
			BigDecimal realtotalSumReFundQty = BigDecimal.ZERO;
			BigDecimal realtotalQty = BigDecimal.ZERO;
			DynamicObjectCollection entrys = orders[i].getDynamicObjectCollection("materialentry");
			DynamicObjectType entrysDynamicObjectType = entrys.getDynamicObjectType();
			for(DynamicObject row : entrys){
				boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);
				if(amountLineTypeControlCriterion){
					continue;
				}
				// These four fields are read without a property check, so the loaded entity must
				// contain them.
				realtotalQty = realtotalQty.add(row.getBigDecimal("qty"));
				realtotalSumInstockQty = realtotalSumInstockQty.add(row.getBigDecimal("suminstockqty"));// 采购入库数量
				realtotalSumReciptQty = realtotalSumReciptQty.add(row.getBigDecimal("sumreceiptqty"));// 收货数量
				realtotalSumOutStockQty = realtotalSumOutStockQty.add(row.getBigDecimal("sumoutstockqty"));// 出库数量
				if(entrysDynamicObjectType.getProperty("sumrefundqty") != null){
					realtotalSumReFundQty = realtotalSumReFundQty.add(row.getBigDecimal("sumrefundqty"));// 累计退货数量
				}
			}
			
			boolean isPartOutStock = false;
			boolean isAllOutStock = false;
			boolean isPartRecipt = false;
			boolean isAllRecipt = false;
			boolean isPartInstock = false;
			boolean isAllInstock = false;
			BigDecimal totalSumInstockQty = BigDecimal.ZERO;// 入库
			BigDecimal totalSumReciptQty = BigDecimal.ZERO;// 收货 
			BigDecimal totalSumOutStockQty = BigDecimal.ZERO;// 出库
			BigDecimal totalSumReFundQty = BigDecimal.ZERO;// 累计退货数量
			BigDecimal totalQty = BigDecimal.ZERO;
			for(DynamicObject entry : entrys){
				// 1、重新设置每一行的行物流状态
				String poentryid = entry.getString("poentryid");
				boolean isRowPartOutStock = false;
				boolean isRowAllOutStock = false;
				boolean isRowPartRecipt = false;
				boolean isRowAllRecipt = false;
				boolean isRowPartInstock = false;
				boolean isRowAllInstock = false;

				// 1.如果是金额控制行，直接跳过
				boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(entry);
				if(amountLineTypeControlCriterion){
					continue;
				}
				
				// Lines listed in poEntryPks take the first branch, which moves the running header
				// flags line by line. The other lines take the else branch, which can only raise
				// the header partial flags.
				if (!poentryid.isEmpty() && poEntryPks.contains(poentryid)) {
					BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));
					BigDecimal sumInstockQty = BigDecimal.ZERO;
					if(entrysDynamicObjectType.getProperty("suminstockqty") != null){
						sumInstockQty = CommonUtil.getBigDecimalPro(entry.get("suminstockqty"));//ignoreCheck 采购入库数量
					}
					BigDecimal sumReciptQty = BigDecimal.ZERO;
					if(entrysDynamicObjectType.getProperty("sumreceiptqty") != null){
						sumReciptQty = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));//ignoreCheck 收货数量
					}
					BigDecimal sumOutStockQty = BigDecimal.ZERO;
					if(entrysDynamicObjectType.getProperty("sumoutstockqty") != null){
						sumOutStockQty = CommonUtil.getBigDecimalPro(entry.get("sumoutstockqty"));//ignoreCheck 出库数量
					}
					BigDecimal sumReFundQty = BigDecimal.ZERO;
					if(entrysDynamicObjectType.getProperty("sumrefundqty") != null){
						sumReFundQty = CommonUtil.getBigDecimalPro(entry.get("sumrefundqty"));//ignoreCheck 累计退货数量
					}
					BigDecimal sumrecretqty = BigDecimal.ZERO;
					if(entrysDynamicObjectType.getProperty("sumrecretqty") != null){
						sumrecretqty = CommonUtil.getBigDecimalPro(entry.get("sumrecretqty"));//ignoreCheck 累计收货退货数量
					}
					BigDecimal suminstockretqty = BigDecimal.ZERO;
					if(entrysDynamicObjectType.getProperty("suminstockretqty") != null){
						suminstockretqty = CommonUtil.getBigDecimalPro(entry.get("suminstockretqty"));//ignoreCheck 累计入库退货数量
					}
					totalQty=totalQty.add(qty);
					//2、分别计算采购入库数量是否全部入库或部分入库
					// 根据累计退货数量矫正采购入库数量
					BigDecimal inStockStatusQty = BigDecimal.ZERO;
					// The instock quantity is corrected only when both the instock return and the
					// refund are positive. It becomes suminstockqty − (|refund| − |receipt
					// return|). For example, 10 − (5 − 2) = 7.
					if(suminstockretqty.compareTo(BigDecimal.ZERO) > 0 && sumReFundQty.compareTo(BigDecimal.ZERO) > 0){
						inStockStatusQty = sumInstockQty.subtract(sumReFundQty.abs().subtract(sumrecretqty.abs()));
					}else{
						inStockStatusQty = sumInstockQty;
					}
					// 当前行采购入库数量累计到总数量中，采购订单物流状态需要根据总数量做计算
					totalSumInstockQty = totalSumInstockQty.add(inStockStatusQty);
					// With qty 10: 7 is partial, 0 is none, 10 or more is full. A negative
					// corrected value matches no branch and leaves the line without an instock
					// status.
					if(inStockStatusQty.compareTo(BigDecimal.ZERO) > 0
							&& inStockStatusQty.compareTo(qty) < 0){
						isRowPartInstock = true;
						isRowAllInstock = false;
					}else if(inStockStatusQty.compareTo(BigDecimal.ZERO) == 0){
						isRowPartInstock = false;
						isRowAllInstock = false;
					}else if(inStockStatusQty.compareTo(qty) >= 0){
						isRowPartInstock = false;
						isRowAllInstock = true;
					}
					// Once the header is full, a later zero line flips it to partial. Partial then
					// sticks, because the other branches require it to be false. A zero line
					// before any non-zero line leaves both flags false, which the final header
					// block below resolves.
					if(isAllInstock && inStockStatusQty.compareTo(BigDecimal.ZERO) == 0){
						isPartInstock = true;
						isAllInstock = false;
					}else if(inStockStatusQty.compareTo(BigDecimal.ZERO) != 0 && !isPartInstock){
						if(qty.compareTo(inStockStatusQty) > 0){
							isPartInstock = true;
							isAllInstock = false;
						}else if( !isPartInstock && qty.compareTo(inStockStatusQty) <= 0){
							isPartInstock = false;
							isAllInstock = true;
						}
					}
					// 3、分别计算收货数量是否全部收货或部分收货
					// 根据累计退货数量矫正收货数量
					BigDecimal receiptStatusQty = BigDecimal.ZERO;
					// Receipt is corrected symmetrically when both the receipt return and the
					// refund are positive: sumreceiptqty − (|refund| − |instock return|). For
					// example, 10 − (5 − 3) = 8.
					if(sumrecretqty.compareTo(BigDecimal.ZERO) > 0 && sumReFundQty.compareTo(BigDecimal.ZERO) > 0){
						receiptStatusQty = sumReciptQty.subtract(sumReFundQty.abs().subtract(suminstockretqty.abs()));
					}else{
						receiptStatusQty = sumReciptQty;
					}
					// 当前行采购收货数量累计到总数量中，采购订单物流状态需要根据总数量做计算
					totalSumReciptQty = totalSumReciptQty.add(receiptStatusQty);

					if(receiptStatusQty.compareTo(BigDecimal.ZERO) > 0
							&& receiptStatusQty.compareTo(qty) < 0){
						isRowPartRecipt = true;
						isRowAllRecipt = false;
					}else if(receiptStatusQty.compareTo(BigDecimal.ZERO)== 0){
						isRowPartRecipt = false;
						isRowAllRecipt = false;
					}else if(receiptStatusQty.compareTo(qty)>= 0){
						isRowPartRecipt = false;
						isRowAllRecipt = true;
					}

					if(isAllRecipt && receiptStatusQty.compareTo(BigDecimal.ZERO) == 0){
						isPartRecipt = true;
						isAllRecipt = false;
					}else if(!isPartRecipt && receiptStatusQty.compareTo(BigDecimal.ZERO) != 0){
						if(qty.compareTo(receiptStatusQty) > 0){
							isPartRecipt = true;
							isAllRecipt = false;
						}else if( !isPartRecipt && qty.compareTo(receiptStatusQty) <= 0){
							isAllRecipt = true;
							isPartRecipt = false;
						}
					}

					//4、计算出库数量是否全部出库或部分出库
					totalSumOutStockQty = totalSumOutStockQty.add(sumOutStockQty);
					if(sumOutStockQty.compareTo(BigDecimal.ZERO) > 0
							&& sumOutStockQty.compareTo(qty) < 0){
						isRowPartOutStock = true;
						isRowAllOutStock = false;
					}else if(sumOutStockQty.compareTo(BigDecimal.ZERO)== 0){
						isRowPartOutStock = false;
						isRowAllOutStock = false;
					}else if(sumOutStockQty.compareTo(qty) >= 0){
						isRowPartOutStock = false;
						isRowAllOutStock = true;
					}
					
					if(isAllOutStock && sumOutStockQty.compareTo(BigDecimal.ZERO) == 0){
						isPartOutStock = true;
						isAllOutStock = false;
					}else if(sumOutStockQty.compareTo(BigDecimal.ZERO) != 0 && !isPartOutStock){
						if(qty.compareTo(sumOutStockQty) > 0){
							isPartOutStock = true;
							isAllOutStock = false;
						}else if( !isPartOutStock && qty.compareTo(sumOutStockQty) <= 0){
							isAllOutStock = true;
							isPartOutStock = false;
						}
					}
				} else {
					BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));//数量
					BigDecimal sumInstockQty = CommonUtil.getBigDecimalPro(entry.get("suminstockqty"));//累计入库数量
					BigDecimal sumReciptQty = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));//累计收货数量
					BigDecimal sumOutStockQty = CommonUtil.getBigDecimalPro(entry.get("sumoutstockqty"));//累计出库数量
					totalSumOutStockQty = totalSumOutStockQty.add(sumOutStockQty);
					if(entrysDynamicObjectType.getProperty("sumrefundqty") != null){
						totalSumReFundQty = totalSumReFundQty.add(CommonUtil.getBigDecimalPro(entry.get("sumrefundqty")));//ignoreCheck 累计退货数量
					}
					BigDecimal sumReFundQty = BigDecimal.ZERO;
					if(entrysDynamicObjectType.getProperty("sumrefundqty") != null){
						sumReFundQty = CommonUtil.getBigDecimalPro(entry.get("sumrefundqty"));//ignoreCheck 累计退货数量
					}
					BigDecimal sumrecretqty = BigDecimal.ZERO;
					if(entrysDynamicObjectType.getProperty("sumrecretqty") != null){
						sumrecretqty = CommonUtil.getBigDecimalPro(entry.get("sumrecretqty"));//ignoreCheck 累计收货退货数量
					}
					BigDecimal suminstockretqty = BigDecimal.ZERO;
					if(entrysDynamicObjectType.getProperty("suminstockretqty") != null){
						suminstockretqty = CommonUtil.getBigDecimalPro(entry.get("suminstockretqty"));//ignoreCheck 累计入库退货数量
					}
					BigDecimal inStockStatusQty = BigDecimal.ZERO;
					if(suminstockretqty.compareTo(BigDecimal.ZERO) > 0 && sumReFundQty.compareTo(BigDecimal.ZERO) > 0){
						inStockStatusQty = sumInstockQty.subtract(sumReFundQty.abs().subtract(sumrecretqty.abs()));
					}else{
						inStockStatusQty = sumInstockQty;
					}

					totalSumInstockQty = totalSumInstockQty.add(inStockStatusQty);
					if(inStockStatusQty.compareTo(BigDecimal.ZERO) > 0
							&& inStockStatusQty.compareTo(qty) < 0){
						isRowPartInstock = true;
						isRowAllInstock = false;
						isPartInstock = true;
					}else if(inStockStatusQty.compareTo(BigDecimal.ZERO) == 0){
						isRowPartInstock = false;
						isRowAllInstock = false;
					}else if(inStockStatusQty.compareTo(qty) >= 0){
						isRowPartInstock = false;
						isRowAllInstock = true;
					}

					BigDecimal receiptStatusQty = BigDecimal.ZERO;
					if(sumrecretqty.compareTo(BigDecimal.ZERO) > 0 && sumReFundQty.compareTo(BigDecimal.ZERO) > 0){
						receiptStatusQty = sumReciptQty.subtract(sumReFundQty.abs().subtract(suminstockretqty.abs()));
					}else{
						receiptStatusQty = sumReciptQty;
					}

					totalSumReciptQty = totalSumReciptQty.add(receiptStatusQty);
					if(receiptStatusQty.compareTo(BigDecimal.ZERO) > 0 && receiptStatusQty.compareTo(qty) < 0){
						isRowPartRecipt = true;
						isRowAllRecipt = false;
						isPartRecipt = true;
					}else if(receiptStatusQty.compareTo(BigDecimal.ZERO)== 0){
						isRowPartRecipt = false;
						isRowAllRecipt = false;
					}else if(receiptStatusQty.compareTo(qty)>= 0){
						isRowPartRecipt = false;
						isRowAllRecipt = true;
					}

					if(sumOutStockQty.compareTo(BigDecimal.ZERO) > 0 && sumOutStockQty.compareTo(qty) < 0){
						isRowPartOutStock = true;
						isRowAllOutStock = false;
						isPartOutStock = true;
					}else if(sumOutStockQty.compareTo(BigDecimal.ZERO)== 0){
						isRowPartOutStock = false;
						isRowAllOutStock = false;
					}else if(sumOutStockQty.compareTo(qty)>= 0){
						isRowPartOutStock = false;
						isRowAllOutStock = true;
					}
				}
				
				// Every quantity line gets its rowlogstatus rewritten, whichever branch computed
				// its flags.
				setRowLogisticsStatus(isRowPartOutStock, isRowAllOutStock, isRowPartRecipt, isRowAllRecipt, isRowPartInstock, isRowAllInstock, orders[i], entry);
			}
			
			// 根据累计值设置总体的物流状态
			if(totalSumOutStockQty.compareTo(BigDecimal.ZERO) == 0){
				isAllOutStock = false;
				isPartOutStock = false;
			}else if(realtotalQty.compareTo(realtotalSumOutStockQty) > 0){
				isAllOutStock = false;
				isPartOutStock = true;
			}else if(!isPartOutStock && realtotalQty.compareTo(realtotalSumOutStockQty) <= 0){
				isAllOutStock = true;
			}
			
			if(totalSumReciptQty.compareTo(BigDecimal.ZERO) == 0){
				isAllRecipt = false;
				isPartRecipt = false;
			}else if(realtotalQty.compareTo(realtotalSumReciptQty) > 0){
				isPartRecipt = true;
				isAllRecipt = false;
			}else if(!isPartRecipt && realtotalQty.compareTo(realtotalSumReciptQty) <= 0){
				isAllRecipt = true;
			}
			
			if(totalSumInstockQty.compareTo(BigDecimal.ZERO) == 0){
				isPartInstock = false;
				isAllInstock = false;
			}else if(realtotalQty.compareTo(realtotalSumInstockQty) > 0){
				isPartInstock = true;
				isAllInstock = false;
			}else if(!isPartInstock && realtotalQty.compareTo(realtotalSumInstockQty) <= 0){
				isAllInstock = true;
			}
			setLogisticsStatus(isPartOutStock, isAllOutStock, isPartRecipt, isAllRecipt, isPartInstock, isAllInstock,
					orders[i]);
		}
		
		//扩展处理全部是金额行的采购订单行状态和物流状态
		excuteOrderStatusByAmount(orders,poEntryPks);
	}

	@Deprecated
	public static DynamicObject[] getOrderInfo(Object[] pks,String entityKey){
		Map<String, Map<String, Object>> param = new HashMap<>(1);
		Map<String, Object> idMap = new HashMap<>(1);
		idMap.put("in", pks);
		param.put("id", idMap);
		StringBuilder selectSb = new StringBuilder();
		selectSb.append("id,billno,cfmstatus,billstatus,logstatus,org,srctype")
				.append(",materialentry.pobillid,materialentry.poentryid,materialentry.srcbillid")
				.append(",materialentry.id,materialentry.qty,materialentry.sumreceiveqty,materialentry.sumoutstockqty")
				.append(",materialentry.suminstockretqty,materialentry.sumrecretqty,materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.vmistockqty,materialentry.srcentryid,materialentry.entrystatus,materialentry.rowlogstatus")
				.append(",materialentry.sumrefundqty")
				// 可退数量涉及字段
				.append(",materialentry.basicunit,materialentry.material,materialentry.unit,materialentry.basicqty,materialentry.iscontrolqty,materialentry.saloutbaseqtyup")
				.append(",materialentry.relateoutstockbaseqty,materialentry.sumoutstockbaseqty,materialentry.schedulebaseqty,materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty")
				.append(",materialentry.sumrejqty,materialentry.sumrefundbaseqty,materialentry.reavailableqty,materialentry.basereavailableqty")
				 //行级支持金额
				.append(",materialentry.linetype,materialentry.taxamount,materialentry.sumaccepttaxamount,materialentry.sumapaccepttaxamount,materialentry.relateapaccepttaxamount");
		return ORMUtil.load(entityKey, selectSb.toString(), param);
	}

	/**
	 * 根据materialentry.pobillid查询scp_order
	 * @param fields
	 * @param poBillIdSet
	 * @return
	 */
	public static DynamicObject[] getOrdersByPoBillIdS(String fields, Set<String> poBillIdSet) {
		// Returns the scp_order records that have at least one line whose pobillid is in the set,
		// with the caller's field list.
		return BusinessDataServiceHelper.load("scp_order", fields, new QFilter[] { new QFilter("materialentry.pobillid", "in", poBillIdSet)});
	}

	/**
	 * 根据materialentry.poentryid查询scp_order
	 * @param fields
	 * @param poEntryIdSet
	 * @return
	 */
	public static DynamicObject[] getOrdersByPoEntryIdS(String fields, Set<String> poEntryIdSet) {
		// Same lookup as the pobillid variant, but by line poentryid.
		return BusinessDataServiceHelper.load("scp_order", fields, new QFilter[] { new QFilter("materialentry.poentryid", "in", poEntryIdSet) });
	}
	
	/**
	 * Maps the first line's pobillid to the header logstatus. Orders without lines are skipped, a
	 * later order with the same pobillid overwrites an earlier one, and a null pobillid or
	 * logstatus throws on toString.
	 */
	public static Map<String, String> getPKValueStr(DynamicObject[] objs) {
		Map<String, String> pobillidMap = new HashMap<String, String>();
		for (DynamicObject dynamicObject : objs) {
			DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("materialentry");
			if (dynamicObjects.size() > 0) {
				pobillidMap.put(dynamicObjects.get(0).get("pobillid").toString(),
						dynamicObject.get("logstatus").toString());
			}

		}
		return pobillidMap;
	}

	/**
	 * With isAllrecipt true, collects the source bill ids of orders in ALLOUTSTOCK. With false,
	 * collects those in PARTOUTSTOCK. Each order needs at least one line, because the id is taken
	 * from the first line and trimmed.
	 */
	public static Set<String> getPkValueSet(DynamicObject[] dynamicObjects, boolean isAllrecipt) {
		Set<String> orderIdSet = new HashSet<String>();
		DynamicObjectCollection entrys = null;
		for (DynamicObject dynamicObject : dynamicObjects) {
			String logStatus = dynamicObject.getString("logstatus");
			entrys = dynamicObject.getDynamicObjectCollection("materialentry");
			String poBillId = entrys.get(0).getString("pobillid").trim();
			if (LogisticsStatusEnum.ALLOUTSTOCK.getVal().equals(logStatus)) {
				if (isAllrecipt) {
					orderIdSet.add(poBillId);
				}
			} else if (!isAllrecipt && LogisticsStatusEnum.PARTOUTSTOCK.getVal().equals(logStatus)) {
				orderIdSet.add(poBillId);
			}
		}
		return orderIdSet;
	}

	/**
	 * 根据传入的单据数据更新订单的物流状态等状态
	 * @param billObj
	 * @param entry
	 */
	public static void updateCfmStatusByEntry(DynamicObject billObj, DynamicObject entry){
		// Wraps the bill in a one-element array and recalculates it, mall orders included. The
		// entry argument is not read, and nothing is saved here.
		DynamicObject[] orders = {billObj};
		updateOrderCfmStatus(orders);
	}
	
	/**
	 * 设置物流状态
	 * 
	 * @param isPartOutStock
	 * @param isAllOutStock
	 * @param isPartRecipt
	 * @param isAllRecipt
	 * @param isPartInstock
	 * @param isAllInstock
	 * @param billObj
	 * @return
	 */
	private static boolean setLogisticsStatus(boolean isPartOutStock,boolean isAllOutStock,
			boolean isPartRecipt, boolean isAllRecipt, boolean isPartInstock, boolean isAllInstock,
			DynamicObject billObj) {
		// The first true flag wins, in the order full instock, partial instock, full receipt,
		// partial receipt, full outstock, partial outstock. With no flag set, a confirmed order
		// gets CONFIRM and any other order gets an empty status. The return value is always false.
		boolean isContinue = false;
		if (isAllInstock) {
			billObj.set("logstatus", LogisticsStatusEnum.ALLINSTOCK.getVal());
		} else if (isPartInstock) {
			billObj.set("logstatus", LogisticsStatusEnum.PARTINSTOCK.getVal());
		} else if (isAllRecipt) {
			billObj.set("logstatus", LogisticsStatusEnum.ALLRECIPT.getVal());
		} else if (isPartRecipt) {
			billObj.set("logstatus", LogisticsStatusEnum.PARTRECIPT.getVal());
		} else if (isAllOutStock) {
			billObj.set("logstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
		} else if (isPartOutStock) {
			billObj.set("logstatus", LogisticsStatusEnum.PARTOUTSTOCK.getVal());
		} else {
			if (ConfirmStatusEnum.CONFIRM.getVal().equals(billObj.getString("cfmstatus"))) {
				billObj.set("logstatus", LogisticsStatusEnum.CONFIRM.getVal());
			} else {
				billObj.set("logstatus", "");
			}
		}
		return isContinue;
	}
	
	/**
	 * 设置行的物流状态
	 * 
	 * @param isPartOutStock
	 * @param isAllOutStock
	 * @param isPartRecipt
	 * @param isAllRecipt
	 * @param isPartInstock
	 * @param isAllInstock
	 * @param bill
	 * @param row
	 * @return
	 */
	private static boolean setRowLogisticsStatus(boolean isPartOutStock,boolean isAllOutStock,
			boolean isPartRecipt, boolean isAllRecipt, boolean isPartInstock, boolean isAllInstock,
			DynamicObject bill, DynamicObject row) {
		// Uses the same priority as the header setter. In the fallback, a confirmed line gets
		// CONFIRM, except that orders whose srctype matches the checked PurOrderSrcTypeEnum
		// constant, ignoring case, are shown as fully shipped. The return value is always false.
		boolean isContinue = false;
		if (isAllInstock) {
			row.set("rowlogstatus", LogisticsStatusEnum.ALLINSTOCK.getVal());
		} else if (isPartInstock) {
			row.set("rowlogstatus", LogisticsStatusEnum.PARTINSTOCK.getVal());
		} else if (isAllRecipt) {
			row.set("rowlogstatus", LogisticsStatusEnum.ALLRECIPT.getVal());
		} else if (isPartRecipt) {
			row.set("rowlogstatus", LogisticsStatusEnum.PARTRECIPT.getVal());
		} else if (isAllOutStock) {
			row.set("rowlogstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
		} else if (isPartOutStock) {
			row.set("rowlogstatus", LogisticsStatusEnum.PARTOUTSTOCK.getVal());
		} else {
			if (ConfirmStatusEnum.CONFIRM.getVal().equals(bill.getString("cfmstatus"))) {
				row.set("rowlogstatus", LogisticsStatusEnum.CONFIRM.getVal());
				if(PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal().equalsIgnoreCase(bill.getString("srctype"))){
					row.set("rowlogstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
				}
			} else {
				row.set("rowlogstatus", "");
			}
		}
		return isContinue;
	}
	
	/**
	 * 查询来源单据信息
	 * @deprecated
	 * @param poEntryIdList
	 * @return
	 */
	@Deprecated
	public static DynamicObjectCollection querySrcBillInfo(List<Object> poEntryIdList) {
		// The aliases (entryId, pobillid, poentryid, purtypeid and the others) are the names
		// callers read from the returned rows. Ids are converted to strings before the filter is
		// built.
		String selectFields = "id,taxtype,centersettle,settleorg,materialentry.id entryId,materialentry.pobillid pobillid,materialentry.poentryid poentryid,materialentry.purtype purtypeid,materialentry.price price,materialentry.taxprice taxprice,materialentry.dctrate dctrate,materialentry.taxrate taxrate,materialentry.material material,materialentry.goods goods";
		
		List<String> newPoEntryIdList = new ArrayList<String>(poEntryIdList.size());
		for (Object poEntryId : poEntryIdList) {
			newPoEntryIdList.add(String.valueOf(poEntryId));
		}
		Map<String, Map<String, Object>> paramMap = new HashMap<String, Map<String, Object>>();
		Map<String, Object> idMap = new HashMap<String, Object>();
		idMap.put("in", newPoEntryIdList);
		paramMap.put("materialentry.poentryid", idMap);
		return ORMUtil.queryDynamicObjectCollection("pur_order", selectFields, paramMap);
	}

	/**
	 * 按来源分录ID获取来源单据数据
	 * 
	 * @deprecated
	 * @param srcBillObjs
	 * @param srcBillEntryId
	 * @return
	 */
	@Deprecated
	public static DynamicObject getSrcBillEntry(DynamicObjectCollection srcBillObjs, Object srcBillEntryId) {
		// Scans linearly and returns the first row whose poentryid string equals the given id, or
		// null. A non-String id never equals the string, so nothing is found for it.
		for (DynamicObject srcBill : srcBillObjs) {
			String poEntryId = srcBill.getString("poentryid");
			if (srcBillEntryId.equals(poEntryId)) {
				return srcBill;
			}
		}
		return null;
	}

	/**
	 * Sets vmistockqty to received minus stocked, for example 10 − 6 = 4, without any return
	 * correction. The three variables are overwritten on every line.
	 */
	public static void updateVmiInstockQty(DynamicObject [] orders){
		BigDecimal vmiStockQty = BigDecimal.ZERO;
		BigDecimal sumReciptQty = BigDecimal.ZERO;
		BigDecimal sumInstockQty = BigDecimal.ZERO;
		for(DynamicObject order : orders){
			DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
			for(DynamicObject entry : entrys){
				sumInstockQty = CommonUtil.getBigDecimalPro(entry.get("suminstockqty"));//ignoreCheck
				sumReciptQty = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));//ignoreCheck
				vmiStockQty = sumReciptQty.subtract(sumInstockQty);
				entry.set("vmistockqty", vmiStockQty);
			}
		}
	}
	
	/**
	 * 下推同步ERP订单
	 * 
	 * @param dataList
	 * @return
	 */
	public static Object synCreateEasOrder(List<DynamicObject> dataList) {
		// Each synCreateEasOrder overload only forwards its arguments to the matching SynOrderUtil
		// method and returns its result unchanged.
		return SynOrderUtil.synCreateEasOrder(dataList);
	}

	/**
	 * 下推同步ERP订单 (支持检查特定用户)
	 * 
	 * @param dataList
	 * @param isSpecificUser 是否存在特定用户
	 * @return
	 */
	public static Object synCreateEasOrder(List<DynamicObject> dataList, Boolean isSpecificUser) {
		return SynOrderUtil.synCreateEasOrder(dataList, isSpecificUser);
	}


	/**
	 *  下推同步ERP订单(支持拓展字段)
	 * @param dataList
	 * @param orderExtEntryPro 采购订单拓展字段
	 * @param isSpecificUser 是否存在特定用户
	 * @return
	 */
	public static Object synCreateEasOrder(List<DynamicObject> dataList,Map<String,String> orderExtEntryPro,Boolean isSpecificUser){
		return SynOrderUtil.synCreateEasOrder(dataList, orderExtEntryPro, isSpecificUser);
	}
	
	/**
	 * 下推同步ERP订单 (支持检查特定用户)
	 * 
	 * @param ids
	 * @param entityName
	 * @param isSpecificUser 是否存在特定用户
	 * @return
	 */
	public static Object synCreateEasOrder(List<Object> ids, String entityName, Boolean isSpecificUser) {
		return SynOrderUtil.synCreateEasOrder(ids, entityName, isSpecificUser);
	}

	/**
	 * 下推同步ERP订单
	 * 
	 * @deprecated 
	 * @param ids
	 * @param entityName
	 * @return
	 */
	@Deprecated
	public static Object synCreateEasOrder(List<Object> ids,String entityName){
		// Forwards to the two-argument SynOrderUtil variant, which takes no special-user flag.
		return SynOrderUtil.synCreateEasOrder(ids, entityName);
	}


	/**
	 * 下推同步ERP订单(支持拓展字段)
	 * 
	 * @param ids
	 * @param entityName
	 * @param orderExtEntryPro 采购订单拓展字段
	 * @param isSpecificUser 是否存在特定用户
	 * @return
	 */
	public static Object synCreateEasOrder(List<Object> ids, String entityName, Map<String,String> orderExtEntryPro,Boolean isSpecificUser) {
		return SynOrderUtil.synCreateEasOrder(ids, entityName, orderExtEntryPro, isSpecificUser);
	}

	/**
	 * 下推同步ERP订单(支持拓展字段)
	 * 
	 * @param ids
	 * @param entityName
	 * @param orderExtEntryPro 采购订单拓展字段
	 * @return
	 */
	public static Object synCreateEasOrder(List<Object> ids, String entityName, Map<String, String> orderExtEntryPro) {
		return SynOrderUtil.synCreateEasOrder(ids, entityName, orderExtEntryPro);
	}

	/**
	 * 下推同步ERP请购单
	 * 
	 * @param ids
	 * @param entityName
	 * @return
	 */
	public static Object synCreateEasPurRequest(List<Object> ids, String entityName) {
		// Forwards to SynOrderUtil for purchase requests, using the same id-and-entity form.
		return SynOrderUtil.synCreateEasPurRequest(ids, entityName);
	}
	
	/**
	 * 如果分录的采购类型是空的，则使用来源订单的采购类型
	 * 
	 * @param objs 数据库返回的实体对象集合
	 * @param headDataMap 方向属性集合
	 * @param entryDataMap 实体属性集合
	 * @param entryKey 实体属性名称
	 */
	public static void setPurTypeByOrder(List<DynamicObject> objs, Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap, String entryKey) {
		// Fills an empty line purtype from the source purchase order line found by poentryid, and
		// copies material and goods with it. headDataMap is not read. Lines that already have a
		// purtype are left as they are.
		BizLog.log("@进入修改采购类型开始=======>");
		List<Object> poEntryIdList = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
			Object poEntryId = entry.getValue().get("poentryid");
			if (null != poEntryId && !poEntryId.toString().isEmpty()) {
				poEntryIdList.add(poEntryId);
			}
		}
		Map<Object,DynamicObject> orderEntryMap = new HashMap();
		if (poEntryIdList.size() > 0) {
			DynamicObjectCollection srcBillObjects = querySrcBillInfo(poEntryIdList);
			for (DynamicObject dynamicObject : srcBillObjects) {
				// Keys are strings from getString, so a line's raw poentryid finds a row only when
				// that value equals the string.
				orderEntryMap.put(dynamicObject.getString("poentryid"), dynamicObject);
			}
			
		}
		DynamicObject orderEntry = null;
		Object purTypeId = null;
		for (DynamicObject obj :objs) {
			DynamicObjectCollection entryCols = obj.getDynamicObjectCollection(entryKey);
			for (DynamicObject  entryCol : entryCols) {
				Object purType = entryCol.get("purtype");
				if (null != purType) {
					BizLog.log("@采购类型已经存在，不用修改=======>purType:"+purType.toString());
					continue;
				}
				Object poEntryId = entryCol.get("poentryid");
				BizLog.log("@修改采购类型开始=======>poEntryId:"+poEntryId);
				orderEntry = orderEntryMap.get(poEntryId);
				if(null != orderEntry){
					purTypeId = orderEntry.get("purtypeid");
					// A missing or "0" purchase type on the source row is replaced by the fixed id
					// used below.
					if (null == purTypeId || "0".equals(purTypeId.toString())) {
						purTypeId = 530841016689795072L;
					} 
					// Failures while setting are logged at info level and swallowed. purtype may
					// already be set when the material or goods assignment fails.
					try {
						entryCol.set("purtype", purTypeId);
						entryCol.set("material", orderEntry.get("material"));
						entryCol.set("goods", orderEntry.get("goods"));
					} catch (Exception e) {
						
						log.info("###orderUtil purType exception:" +  e.getMessage());
					}
				} else {
					// Without a source row, only purtype is set to the fixed id. Material and
					// goods are not touched.
					purTypeId = 530841016689795072L;
					entryCol.set("purtype", purTypeId);
				}
				BizLog.log("@修改采购类型结束=======>purTypeId:"+purTypeId);
			}
		}
	}

	
	/**
	 * 判断来源采购订单是否中心结算，若是，设置单据的iscentersettle
	 * 
	 * @param objs 数据库返回的实体对象集合
	 * @param entryDataMap 实体属性集合
	 * @param entryKey 实体属性名称
	 */
	public static void setIsCenterSettleByOrder(List<DynamicObject> objs, Map<String, Map<String, Object>> entryDataMap, String entryKey) {
		
		// Non-null poentryid values are collected, including empty ones. The source orders marked
		// centersettle give a set of bill ids, and a header is flagged "1" when any of its lines
		// points to one of them. The flag is never cleared here.
		List<Object> poEntryIdList = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
			Object poEntryId = entry.getValue().get("poentryid");
			if (null != poEntryId) {
				poEntryIdList.add(poEntryId);
			}
		}
		
		Set<String> isCenterSettleSet = new HashSet<>();
		if (poEntryIdList.size() > 0) {
			DynamicObjectCollection srcBillObjects = querySrcBillInfo(poEntryIdList);
			for(DynamicObject billObj : srcBillObjects) {
				boolean centerSettle = billObj.getBoolean("centersettle");
				if (centerSettle) {
					isCenterSettleSet.add(billObj.getString("pobillid"));
				}
			}
		}

		for (DynamicObject obj : objs) {
			DynamicObjectCollection entryCols = obj.getDynamicObjectCollection(entryKey);
			for (DynamicObject entryCol : entryCols) {
				Object poBillId = entryCol.get("pobillid");
				if (null != poBillId && isCenterSettleSet.contains(poBillId.toString())) {
					obj.set("iscentersettle", "1");
					break;
				}
			}
		}
	}
	
	/**
	 * 获取来源单据
	 * 
	 * @param objs
	 * @param entryKey
	 * @return
	 */
	@Deprecated
	public static DynamicObjectCollection getSrcOrderCols(List<DynamicObject> objs, String entryKey) {

		// Collects non-blank poentryid values from the given line collection of each object and
		// queries the matching purchase order rows. The query still runs when the list is empty.
		List<Object> poEntryIdList = new ArrayList<>();
		for (DynamicObject obj : objs) {
			DynamicObjectCollection entrys = obj.getDynamicObjectCollection(entryKey);
			entrys.forEach(entry -> {
				Object poEntryId = entry.get("poentryid");
				if (poEntryId != null && poEntryId.toString().trim().length() > 0) {
					poEntryIdList.add(entry.get("poentryid"));
				}
			});
		}
		return querySrcBillInfo(poEntryIdList);
	}
	
	/**
	 * 反写来源单据数据
	 * 
	 * @param objs
	 *            ERP 返回的对象
	 * @param proList
	 *            反写的属性字段
	 * @param entryKey
	 *            实体属性名称
	 * @param operation
	 *            操作标识
	 */
	public static void writeBackOrderReturnInfo(List<DynamicObject> objs, List<String> proList, String entryKey, String operation) {

		// Totals the absolute returned quantity per purchase order line id, for example −3 and −2
		// on the same line give 5. The id list can hold the same line more than once.
		DynamicObjectCollection srcBillObjects = getSrcOrderCols(objs, entryKey);
		Map<String, DynamicObject> poEntryIdOrderEntryMap = DynamicObjectUtil.colsToMap(srcBillObjects, "poentryid");
		BigDecimal qty = BigDecimal.ZERO;

		List<Long> srcEntryIdList = new ArrayList<>();
		Map<String, BigDecimal> srcEntryIdQtyMap = new HashMap<>();

		for (DynamicObject obj : objs) {
			DynamicObjectCollection entrys = obj.getDynamicObjectCollection(entryKey);
			for (DynamicObject entry : entrys) {
				Object srcPoEntryId = entry.get("poentryid");
				if (null == srcPoEntryId) {
					continue;
				}
				String srcEntryIdStr = String.valueOf(srcPoEntryId);
				if (srcEntryIdStr.isEmpty()) {
					continue;
				}
				
				DynamicObject poBillEntry = poEntryIdOrderEntryMap.get(srcPoEntryId);
				if (poBillEntry == null) {
					continue;
				}
				// entryId is the purchase order's own line id, aliased in querySrcBillInfo. It is
				// parsed as a Long below.
				String poEntryId = poBillEntry.getString("entryId");
				qty = CommonUtil.getBigDecimalPro(entry.get("qty")).abs();

				if (null != srcEntryIdQtyMap.get(poEntryId)) {
					srcEntryIdQtyMap.put(poEntryId, srcEntryIdQtyMap.get(poEntryId).add(qty));
				} else {
					srcEntryIdQtyMap.put(poEntryId, qty);
				}
				srcEntryIdList.add(Long.valueOf(poEntryId));
			}
		}

		Map<String, List<String>> proListMap = new HashMap<>(1);
		proListMap.put("materialentry", proList);
		// The first object's replenishtype selects the write-back routine for the whole batch, so
		// objs must be non-empty. With "1", writeBackBillByReturnAdd is used.
		String replenishtype = objs.get(0).getString("replenishtype");
		if("1".equals(replenishtype)){
			WriteBackUtil.writeBackBillByReturnAdd("pur_order", proListMap, srcEntryIdList, srcEntryIdQtyMap, operation);
		}else{
			WriteBackUtil.writeBackBillForPurOrder("pur_order", proListMap, srcEntryIdList, srcEntryIdQtyMap, operation);
		}
		
		
	}
	
	/**
	 * 反写订单累计退货数量/基本数量
	 * @param dyns
	 * @param isAdd 是否增加累计退货数量
	 * @param isReceiptReturn 是否采购收货退货
	 */
	public static void writeBackOrderRefundInfo(DynamicObject[] dyns, boolean isAdd, boolean isReceiptReturn) {
		// Only documents with replenishtype "1" contribute. For receipt returns the document must
		// also have isreturn set. Returned quantities are merged as absolute values per poentryid,
		// and only pur_order lines present in that map are changed.
		if (dyns != null && dyns.length > 0) {
			Set<String> poIdSet = new HashSet<>(16);
			Map<String, DynamicObject> poEntryIdReceiveEntryMap = new HashMap<>(16);
			Map<String, BigDecimal> poEntryIdReturnQtyMap = new HashMap<>(16);
			for (DynamicObject dyn : dyns) {
				boolean isreturn = true;
				if (isReceiptReturn) {
					isreturn = dyn.getBoolean("isreturn");
				}
				String replenishtype = dyn.getString("replenishtype");
				if (isreturn && ("1".equals(replenishtype))) {
					DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("materialentry");
					for (DynamicObject entry : entrys) {
						String poEntryId = entry.getString("poentryid");
						if (StringUtils.isNotBlank(poEntryId)) {
							poIdSet.add(entry.getString("pobillid"));
							poEntryIdReceiveEntryMap.put(poEntryId, entry);
							// merge adds to an existing total, so two return lines of 2 and 3
							// against one order line add up to 5.
							poEntryIdReturnQtyMap.merge(poEntryId, entry.getBigDecimal("qty").abs(), BigDecimal::add);
						}
					}
				}
			}
			StringBuilder selectSb = new StringBuilder();
			selectSb.append("materialentry.pobillid,materialentry.poentryid")
					.append(",materialentry.sumrefundqty,materialentry.sumrefundbaseqty")
					.append(",materialentry.material,materialentry.unit,materialentry.basicunit");
			DynamicObject[] poDyns = BusinessDataServiceHelper.load("pur_order", selectSb.toString(),
					new QFilter[] { new QFilter("materialentry.pobillid", "in", poIdSet) });
			for (DynamicObject dyn : poDyns) {
				for (DynamicObject entry : dyn.getDynamicObjectCollection("materialentry")) {
					DynamicObject receiveEntryDyn = poEntryIdReceiveEntryMap.get(entry.getString("poentryid"));
					if(receiveEntryDyn == null) {
						continue;
					}
					// The absolute return quantities of all rows on the line are added or removed, and
					// the base quantity is reconverted from the new total. For example, 3 plus a
					// return of -2 gives 5, and removing it gives 1.
					BigDecimal returnQty = poEntryIdReturnQtyMap.get(entry.getString("poentryid"));
					BigDecimal sumrefundqty = entry.getBigDecimal("sumrefundqty");
					//物料
					DynamicObject materialObj = entry.getDynamicObject("material");
					//计量单位
					DynamicObject unitObj = entry.getDynamicObject("unit");
					//基本单位
					DynamicObject basicUnitObj = entry.getDynamicObject("basicunit");
					BigDecimal sumrefundbaseqty;
					if (isAdd) {
						sumrefundqty = sumrefundqty.add(returnQty);
						// The base quantity is converted from the new unit total, from unit to
						// base unit, rather than adjusted by a converted difference.
						sumrefundbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrefundqty,basicUnitObj);
					} else {
						sumrefundqty = sumrefundqty.subtract(returnQty);
						sumrefundbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrefundqty,basicUnitObj);
					}
					
					entry.set("sumrefundqty", sumrefundqty);
					entry.set("sumrefundbaseqty", sumrefundbaseqty);
				}
			}
			// Saves the loaded purchase orders, whether or not any of their lines changed.
			SRMStoreDataTraceHelper.saveStoreData(poDyns);
		}
	}


	/**
	 * 按照方向属性，判断是否需要回写
	 * 
	 * @param dynamicObjects
	 * @param headDataMap
	 * @param entryKey
	 * @return
	 */
	public static List<DynamicObject> getWriteBackObjesByOrder(List<DynamicObject> dynamicObjects,
			Map<String, Map<String, Object>> headDataMap, String entryKey) {
		// Selects the objects whose results should be written back. When the header type is not
		// "1", an object is kept unless hasvirtual is "1". When it is "1", the object is kept only
		// if the source order's settlement org matches its own. A bill number missing from
		// headDataMap throws.
		log.info("###start getWriteBackObjesByOrder");
		DynamicObjectCollection srcBillObjects = getSrcOrderCols(dynamicObjects, entryKey);
		Map<String, DynamicObject> poBillIdOrderMap = DynamicObjectUtil.colsToMap(srcBillObjects, "pobillid");
		log.info("###poBillId_orderMap:" + poBillIdOrderMap);
		List<DynamicObject> writeBackDynamicObjects = new ArrayList<>();
		for (DynamicObject obj : dynamicObjects) {
			String billno = obj.getString("billno");
			if(!"1".equals(headDataMap.get(billno.toLowerCase()).get("type"))) {
				if(!"1".equals(headDataMap.get(billno.toLowerCase()).get("hasvirtual"))) {
					writeBackDynamicObjects.add(obj);
				}
				continue;
			}
			DynamicObjectCollection cols = obj.getDynamicObjectCollection(entryKey);
			if (cols.size() == 0) {
				continue;
			}
			// Only the first line's pobillid is used to find the source order.
			DynamicObject entry = cols.get(0);
			Object srcPoBillId = entry.get("pobillid");
			if (null == srcPoBillId) {
				continue;
			}

			String srcBillIdStr = String.valueOf(srcPoBillId);
			if (srcBillIdStr.isEmpty()) {
				continue;
			}
			DynamicObject order = poBillIdOrderMap.get(srcBillIdStr);
			if (null == order) {
				continue;
			}
			Object settleOrg = order.get("settleorg");
			Object srcSettleOrg = obj.get("settleorg");
			
			
			// The queried settleorg is a plain id value, compared as a string with the primary key
			// of the object's settleorg, which must be a DynamicObject.
			if (null != settleOrg && null != srcSettleOrg && settleOrg.toString().equals(((DynamicObject) srcSettleOrg).getPkValue().toString())) {
				writeBackDynamicObjects.add(obj);
			}
		}
		log.info("###writeBackDynamicObjects:" + writeBackDynamicObjects);
		return writeBackDynamicObjects;
	}

	/**
	 * 写入可退数量，基本单位可退数量，isSave为true时同时保存订单
	 * @param dynamicObjects 订单数据
	 * @param isSave 是否保存，动态表单传false
	 */
	public static void writeReavailableqty(DynamicObject[] dynamicObjects,Boolean isSave) {

		// 1. 获取基础数据
		Collection<Long> materialIds = new HashSet<>(1024);
		Collection<Long> unitIds = new HashSet<>(1024);
		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObjectCollection materialentrys = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : materialentrys) {
				Object material = entry.get("material");
				if (material instanceof DynamicObject) {
					DynamicObject materialdy = (DynamicObject) material;
					if (materialdy != null && materialdy.getPkValue() != null) {
						materialIds.add((Long)materialdy.getPkValue());
					}
				} else if (material != null) {
					materialIds.add((Long) material);
				}
				Object unit = entry.get("unit");
				if (unit instanceof DynamicObject) {
					DynamicObject unitdy = (DynamicObject) unit;
					if (unitdy != null && unitdy.getPkValue() != null) {
						unitIds.add((Long)unitdy.getPkValue() );
					}
				} else if (unit != null) {
					unitIds.add((Long) unit);
				}
				Object basicunit = entry.get("basicunit");
				if (basicunit instanceof DynamicObject) {
					DynamicObject basicunitdy = (DynamicObject) basicunit;
					if (basicunitdy != null && basicunitdy.getPkValue() != null) {
						unitIds.add((Long)basicunitdy.getPkValue());
					}
				} else if (basicunit != null) {
					unitIds.add((Long) basicunit);
				}
			}
		}
		// 物料缓存
		Map<Object, DynamicObject> materialCaches = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(),"bd_material");
		// 单位信息缓存
		Map<Object, DynamicObject> measureunitsCache = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(),"bd_measureunits");

		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObjectCollection materialentrys = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : materialentrys){
				
				// 取行上的各基本数量
				BigDecimal relateoutstockbaseqty = entry.getBigDecimal("relateoutstockbaseqty");
				BigDecimal sumoutstockbaseqty = entry.getBigDecimal("sumoutstockbaseqty");
				BigDecimal sumreceiptbaseqty = entry.getBigDecimal("sumreceiptbaseqty");
				BigDecimal suminstockbaseqty = entry.getBigDecimal("suminstockbaseqty");
				// maxUserdBasicQty 数量取关联出库基本，累计出库基本，累计收货基本，累计入库基本的最大值
				BigDecimal maxUserdBasicQty = relateoutstockbaseqty.max(sumoutstockbaseqty).max(sumreceiptbaseqty).max(suminstockbaseqty);

				// 采购数量
				boolean iscontrolqty = entry.getBoolean("iscontrolqty");
				BigDecimal basicqty = entry.getBigDecimal("basicqty");
				BigDecimal qty = entry.getBigDecimal("qty");
				// Quantity-controlled lines use saloutbaseqtyup as their ordered base quantity
				// instead of basicqty.
				if(iscontrolqty){
					// 如果是数量可控的话，取可控基本数量
					basicqty = entry.getBigDecimal("saloutbaseqtyup");
				}

				// 取累计拒绝数量、累计退货基本数量
				BigDecimal sumrefundbaseqty = entry.getBigDecimal("sumrefundbaseqty");
				BigDecimal sumrejqty = entry.getBigDecimal("sumrejqty");
				// orderAvailableBasicQty 总的可用数量：采购基本数量 + 累计退货基本数量 + 累计拒绝数量
				BigDecimal orderAvailableBasicQty =basicqty.add(sumrefundbaseqty).add(sumrejqty);
				BigDecimal reavailablebasicqty = orderAvailableBasicQty.subtract(maxUserdBasicQty);

				Object materialObj = entry.get("material");
				Object material = 0L;
				if (materialObj instanceof DynamicObject) {
					material = ((DynamicObject)materialObj).getLong("id");
				} else{
					material = materialObj;
				}
				Object unitObj = entry.get("unit");
				Object unit = 0L;
				if (unitObj instanceof DynamicObject) {
					unit = ((DynamicObject)unitObj).getLong("id");
				} else{
					unit =unitObj;
				}
				Object basicunitObj = entry.get("basicunit");
				Object basicunit = 0L;
				if (basicunitObj instanceof DynamicObject) {
					basicunit = ((DynamicObject)basicunitObj).getLong("id");
				} else{
					basicunit =basicunitObj;
				}
				BigDecimal reavailableqty = BigDecimal.ZERO;
				// No conversion is done when the material is missing or 0, when either unit is
				// missing, when both units are the same, or when the base quantity is zero. In
				// those cases the base quantity is copied.
				if (material == null || material.equals(0L)) {
					reavailableqty = reavailablebasicqty;
				}else if (unit == null || basicunit == null || unit.equals(basicunit)){
					reavailableqty = reavailablebasicqty;
				}else if (reavailablebasicqty.compareTo(BigDecimal.ZERO) != 0) {
					// Converts from the base unit to the order unit, the reverse direction of the
					// refund conversion in writeBackOrderRefundInfo.
					reavailableqty = CommonUtil.getDesQtyConv(materialCaches.get(material), measureunitsCache.get(basicunit), reavailablebasicqty, measureunitsCache.get(unit));
					if (reavailableqty == null || reavailableqty.compareTo(BigDecimal.ZERO) == 0) {
						// reavailablebasicqty!=0 但是 reavailableqty=0的两种情况
						// 1.基本数量=数量  ---不用做处理
						// 2.基本数量 !=数量 ----无法支持部分下推业务
						if (basicqty.compareTo(qty) == 0){
							reavailableqty =reavailablebasicqty;
						} else{
							log.error("由于当前转换的单据行中物料不存在计量单位换算关系，无法支持部分下推业务。");
						}
					}
				} else {
					reavailableqty = reavailablebasicqty;
				}

				boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(entry);
				// Amount-controlled lines always get zero in both fields, whatever was calculated
				// above.
				if(amountLineTypeControlCriterion){
					entry.set("reavailableqty", BigDecimal.ZERO);
					entry.set("basereavailableqty", BigDecimal.ZERO);
					continue;
				}
				entry.set("reavailableqty", reavailableqty);//可退数量
				entry.set("basereavailableqty", reavailablebasicqty);// 可退基本数量
			}
		}

		// The orders are saved only when isSave is true and the array is non-empty.
		if(dynamicObjects != null && dynamicObjects.length > 0 && isSave){
			SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
		}
	}

	/**
	 * 动态表单页面使用，表单计算完后调用更新可退数量
	 * @param view
	 * @param isSave
	 */
	public static void updateViewReavailableqty(IFormView view, Boolean isSave) {
		// getDataEntity(true) returns the form's full data entity, which is updated in place.
		// Refreshing materialentry then shows the new returnable quantities in the grid.
		DynamicObject dataEntity = view.getModel().getDataEntity(true);
		OrderUtil.writeReavailableqty(new DynamicObject[]{dataEntity},isSave);
		view.updateView("materialentry");
	}

}
