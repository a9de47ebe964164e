/*
 * Adds or removes received, stocked-in or accepted quantities and tax amounts on the entry rows of
 * scp_saloutstock and scp_accept_apply bills, capped at each row's quantity or amount. It then
 * closes or reopens those rows and derives row and header logistics status from the totals. Each
 * write-back loads bills oldest first by billdate and lets one remaining-quantity map flow across
 * their rows. It calls updateCfmStatus on the changed bills, saves them through
 * SRMStoreDataTraceHelper, and then saves any relation records. Other helpers refresh status under
 * per-bill locks with retries, adjust purchase order outbound totals from returns, and fill source
 * entry ids.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.thread.ThreadPoolServiceFactory;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.CheckWriteDataEntity;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 销售出库单工具类，提供封装好的方法
 */
@SdkDeprecated
public class SaloutUtil {

    private static Log log = LogFactory.getLog(SaloutUtil.class);

    /**
     * 状态补偿异步重试最大次数（初始执行不算，重试3次）
     */
    private static final int CFM_STATUS_RETRY_MAX = 3;

    /**
     * Holds only static helpers, so the constructor is private and the class is never
     * instantiated.
     */
    private SaloutUtil() {
    }

    /**
     * 回写上游单物流状态
     *
     * @param pks       发货单Id
     * @param entityKey 发货单编码
     */
    @Deprecated
    public static void updateCfmStatusByPks(Object[] pks, String entityKey) {
        // 加锁失败的单据异步重试
        doUpdateCfmStatusByPks(pks, entityKey, 0);
    }

    /**
     * Refreshes logistics status under a per-bill mutex whose key is the pk string, the entity key
     * and "updateCfmStatus". Bills whose lock is won now are loaded, recomputed and saved. The
     * rest are retried on a pool thread after one to two seconds. retryCount is the number of
     * retries already made. With CFM_STATUS_RETRY_MAX at 3, a pk is tried at most four times
     * (counts 0, 1, 2, 3) before it is logged and dropped.
     */
    private static void doUpdateCfmStatusByPks(Object[] pks, String entityKey, int retryCount) {
        // Null or empty input does nothing, so a retry is only scheduled when at least one pk
        // missed its lock.
        if (pks == null || pks.length == 0) {
            return;
        }
        // Each pk lands in exactly one of the two lists, so both are presized to the input length.
        List<Object> failedPks = new ArrayList<>(pks.length);
        List<Object> successPks = new ArrayList<>(pks.length);
        // 加锁成功的单据立即更新，加锁失败的单据稍后重试
        for (Object pk : pks) {
            String lockKey = String.valueOf(pk);
            boolean locked = MutexUtil.request(lockKey, entityKey, "updateCfmStatus");
            if (locked) {
                successPks.add(pk);
            } else {
                failedPks.add(pk);
            }
        }
        if (!successPks.isEmpty()) {
            try {
                // Only pks whose lock was acquired are loaded, so a bill that another caller holds
                // is not recomputed and saved here at the same time.
                DynamicObject[] bills = SaloutUtil.getBillInfo(successPks.toArray(), entityKey);
                if (bills.length > 0) {
                    // updateCfmStatus only changes the objects in memory. The saveStoreData call
                    // after it is what persists the new status, so the two must stay in this
                    // order.
                    SaloutUtil.updateCfmStatus(bills);
                    SRMStoreDataTraceHelper.saveStoreData(bills);
                }
            } finally {
                for (Object pk : successPks) {
                    MutexUtil.release(String.valueOf(pk), entityKey, "updateCfmStatus");
                }
            }
        }
        if (!failedPks.isEmpty()) {
            // 达到最大重试次数则放弃
            if (retryCount >= CFM_STATUS_RETRY_MAX) {
                log.error("反写发货单物流状态重试已达最大次数(" + CFM_STATUS_RETRY_MAX + ")，entityKey=" + entityKey
                        + "，放弃pks=" + failedPks);
                return;
            }
            // The request context is captured on the calling thread and handed to the pool. The
            // retried work then runs with the caller's context and not with whatever the worker
            // thread carries.
            RequestContext ctx = RequestContext.get();
            // The retry runs asynchronously on the "scm.pur.PUR_WORKER" pool. The caller returns
            // at once, and any result of the retry is only visible in the log.
            ThreadPoolServiceFactory.create().execute(() -> {
                try {
                    // Waits 1000 ms plus a random 0 to 999 ms, so 1000 to 1999 ms. This spreads
                    // out retries from callers that collided on the same locks.
                    Thread.sleep(1000L + new Random().nextInt(1000));
                } catch (InterruptedException e) {
                    // On interrupt, the interrupt flag is restored and the retry is abandoned
                    // without logging or scheduling further attempts.
                    Thread.currentThread().interrupt();
                    return;
                }
                try {
                    // Only the pks that missed their lock are passed on, with the count raised by
                    // one. Exceptions are caught and logged because no caller is waiting on this
                    // thread to receive them.
                    doUpdateCfmStatusByPks(failedPks.toArray(), entityKey, retryCount + 1);
                } catch (Exception e) {
                    log.error("反写发货单物流状态异步重试异常，entityKey=" + entityKey, e);
                }
            }, "scm.pur.PUR_WORKER", ctx, null);
        }
    }

    /**
     * 反写订单已出库数量
     *
     * @param targetIdList 销售退货单ID集合
     */
    @Deprecated
    public static void writeOrderSumoutstockqty(List<Object> targetIdList) {
        // Loads the sales return bills named in targetIdList with only the header and entry fields
        // this method reads.
        QFilter prodfilter = new QFilter("id", "in", targetIdList);
        String selectors = "id,number,replenishtype,materialentry.qty,materialentry.pobillid,materialentry.poentryid";
        DynamicObject[] objs = BusinessDataServiceHelper.load("scp_salreturn", selectors,
                new QFilter[]{prodfilter});
        DynamicObjectCollection entryCols = null;
        DynamicObject entry = null;
        Set<String> orderIdSet = new HashSet<>();
        Map<String, BigDecimal> orderentryid_qtyMap = new HashMap<>();
        // 获取所有的订单ID
        for (DynamicObject dyn : objs) {
            // 仅处理补货类型（1）的单据
            if (null == dyn.get("replenishtype") || !"1".equals(dyn.getString("replenishtype"))) {
                continue;
            }
            // Return quantities are summed per purchase order entry id, and the order ids are
            // gathered for the next query.
            entryCols = dyn.getDynamicObjectCollection("materialentry");
            // 获取所有的订单ID
            for (int i = 0; i < entryCols.size(); i++) {
                entry = entryCols.get(i);
                String orderId = entry.getString("pobillid");
                String orderEntryId = entry.getString("poentryid");
                orderIdSet.add(orderId);
                BigDecimal qty = entry.getBigDecimal("qty");
                // Several return rows against one order entry add up. For example, rows of 2 and 3
                // against entry E give E mapped to 5.
                if (null == orderentryid_qtyMap.get(orderEntryId)) {
                    orderentryid_qtyMap.put(orderEntryId, qty);
                } else {
                    BigDecimal oldQty = orderentryid_qtyMap.get(orderEntryId);
                    orderentryid_qtyMap.put(orderEntryId, oldQty.add(qty));
                }
            }
        }
        // Loads the purchase orders whose material entries carry one of the collected pobillid
        // values, with the outbound total and quantity of each entry.
        prodfilter = new QFilter("materialentry.pobillid", "in", orderIdSet);
        selectors = "id,number,materialentry.sumoutstockqty,materialentry.qty,materialentry.pobillid,"
                + "materialentry.poentryid";
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", selectors, new QFilter[]{prodfilter});

        // The three sets are presized to 1024. They collect the loaded order ids, the bill ids
        // found by tracking, and the order entry ids those bills reference.
        HashSet<Long> loadedOrderIds = new HashSet<>(1024);
        HashSet<Long> saloutIdSet = new HashSet<>(1024);
        HashSet<String> saloutPoEntryIdSet = new HashSet<>(1024);
        for (DynamicObject order : orders) {
            loadedOrderIds.add(order.getLong("id"));
        }
        // Asks BFTrackerServiceHelper for target rows of the loaded order ids under the
        // "scp_order" entity key. The bill id of each returned BFRow is kept as a candidate
        // outbound bill.
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds("scp_order", loadedOrderIds.toArray(new Long[0]),
                OperateOption.create());
        bfRowList.forEach(bfRow -> {
            saloutIdSet.add(bfRow.getId().getBillId());
        });
        // 查询所有订单ID对应的出库单分录ID
        DynamicObjectCollection saloutCollection = QueryServiceHelper.query("scp_saloutstock",
                "id,materialentry.pobillid,materialentry.poentryid poentryid",
                new QFilter[]{new QFilter("id", "in", saloutIdSet)});
        // Gathers the order entry ids that appear on those outbound bills, read through the
        // "poentryid" alias given in the query. Only entries in this set are adjusted below.
        for (DynamicObject saloutRow : saloutCollection) {
            saloutPoEntryIdSet.add(saloutRow.getString("poentryid"));
        }
        // 更新订单已出库数量
        BigDecimal sumoutstockqty = BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO;
        String orderentryID = null;
        for (DynamicObject dyn : orders) {
            entryCols = dyn.getDynamicObjectCollection("materialentry");
            // 累加已退数量
            for (int i = 0; i < entryCols.size(); i++) {
                entry = entryCols.get(i);
                sumoutstockqty = entry.getBigDecimal("sumoutstockqty");
                qty = entry.getBigDecimal("qty");
                orderentryID = entry.getString("poentryid");
                // 仅处理已有出库单的订单分录
                if (saloutPoEntryIdSet.contains(orderentryID)
                        && null != orderentryID
                        && null != orderentryid_qtyMap.get(orderentryID)) {
                    // An order entry changes only when it appears on an outbound bill, its id is
                    // not null and some return quantity was summed for it. That quantity is added
                    // to sumoutstockqty. The sum is stored only if it stays between 0 and the
                    // entry qty. For example, 5 plus 3 with qty 10 stores 8, while 8 plus 3 gives
                    // 11, so the entry keeps 8.
                    sumoutstockqty = sumoutstockqty.add(orderentryid_qtyMap.get(orderentryID));
                    // 确保本次操作数据在正确范围内
                    if (sumoutstockqty.compareTo(BigDecimal.ZERO) >= 0 && sumoutstockqty.compareTo(qty) <= 0) {
                        entry.set("sumoutstockqty", sumoutstockqty);
                    }
                }

            }
        }
        // All loaded orders are saved when any were found, including those whose entries were left
        // unchanged by the range check.
        if (orders.length > 0) {
            // 保存订单的出库数量
            SRMStoreDataTraceHelper.saveStoreData(orders);
        }
    }

    /**
     * 获取订单ID
     */
    public static Set<String> getPoBillIds(DynamicObject[] dynamicObjects) {
        // Collects the distinct pobillid values across every bill's material entries. Null values
        // and values that are blank after trimming are skipped, and an empty input array yields an
        // empty set.
        Set<String> poBillIdSet = new HashSet<>();

        // 遍历 DynamicObject 数组
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 查询 materialentry 集合
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");

            // 遍历 materialentry 集合，提取 poBillId 字段值
            for (DynamicObject entryRow : dynamicObjectCollection) {
                String poBillId = entryRow.getString("pobillid");
                // 添加 poBillId 字段值到列表中
                if (poBillId != null && !poBillId.trim().isEmpty()) {
                    poBillIdSet.add(poBillId);
                }
            }
        }

        return poBillIdSet;
    }

    /**
     * 获取订单分录ID
     */
    public static Set<String> getPoEntryIds(DynamicObject[] dynamicObjects) {

        // Same collection as getPoBillIds but for poentryid. Null and blank values are skipped,
        // and duplicates across bills collapse in the set.
        Set<String> poEntryIdSet = new HashSet<>();

        // 遍历 DynamicObject 数组
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 查询 materialentry 集合
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");

            // 遍历 materialentry 集合，提取 poEntryId 字段值
            for (DynamicObject entryRow : dynamicObjectCollection) {
                String poEntryId = entryRow.getString("poentryid");
                // 添加 poEntryId 字段值到列表中
                if (poEntryId != null && !poEntryId.trim().isEmpty()) {
                    poEntryIdSet.add(poEntryId);
                }
            }
        }

        return poEntryIdSet;
    }

    /**
     * 获取订单分录ID与数量的Map集合
     *
     * @param dynamicObjects 提交的单据信息
     * @return 集合
     */
    public static Map<String, Object> getPoEntryIdQtyMap(DynamicObject[] dynamicObjects) {
        // Sums row qty per poentryid across all bills. For example, rows of 2 and 3.5 against
        // entry E give E mapped to 5.5. Null or empty ids are skipped, but a whitespace-only id is
        // kept, unlike getPoEntryIds, which trims. Values are stored as BigDecimal, and an
        // existing value is rebuilt from its string form before it is added.
        Map<String, Object> poEntryId_QtyMap = new HashMap<>();
        // 遍历 DynamicObject 数组
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 查询 materialentry 集合
            DynamicObjectCollection materialEntry = dynamicObject.getDynamicObjectCollection("materialentry");
            if (materialEntry.size() != 0) {
                // 遍历 materialentry 集合，提取 poEntryId 字段值
                for (DynamicObject entryRow : materialEntry) {
                    String poEntryId = entryRow.getString("poentryid");
                    BigDecimal qty = entryRow.getBigDecimal("qty");

                    if (null != poEntryId && poEntryId.length() > 0) {
                        // Map中存在，则数量累加，反之直接置入

                        if (null != poEntryId_QtyMap.get(poEntryId)) {
                            BigDecimal qty1 = new BigDecimal(String.valueOf(poEntryId_QtyMap.get(poEntryId)));
                            poEntryId_QtyMap.put(poEntryId, qty.add(qty1));
                        } else {
                            poEntryId_QtyMap.put(poEntryId, qty);
                        }
                    }
                }
            }
        }
        return poEntryId_QtyMap;
    }

    /**
     * 包装订单分录ID与数量的Map
     *
     * @param dynamicObjects 提交的单据中分录
     * @return 集合
     */
    public static Map<String, BigDecimal> getPoEntryIdQtyMap(List<DynamicObject> dynamicObjects) {
        // Takes entry rows directly, not bills, and sums qty per non-empty poentryid with
        // Map.merge. The first row of an id is stored as is, and later rows are added to it.
        Map<String, BigDecimal> poEntryId_QtyMap = new HashMap<>();
        for (DynamicObject bill : dynamicObjects) {
            String poEntryId = bill.getString("poentryid");
            BigDecimal qty = bill.getBigDecimal("qty");
            if (null == poEntryId || poEntryId.isEmpty()) {
                continue;
            }
            // 同一订单分录的数量累加
            poEntryId_QtyMap.merge(poEntryId, qty, (a, b) -> {
                return b.add(a);
            });
        }
        return poEntryId_QtyMap;
    }

    /**
     * @param bills 销售出库单
     */
    public static void updateCfmStatus(DynamicObject[] bills) {
        // Flags and totals are declared inside the bill loop, so each bill's header status depends
        // only on its own rows.
        for (int i = 0; i < bills.length; i++) {
            boolean isPartRecipt = false;
            boolean isAllRecipt = false;
            boolean isPartInstock = false;
            boolean isAllInstock = false;
            BigDecimal total_sumInstockQty = BigDecimal.ZERO;
            BigDecimal total_sumReciptQty = BigDecimal.ZERO;
            BigDecimal total_qty = BigDecimal.ZERO;
            DynamicObjectCollection entrys = bills[i].getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrys) {
                // Rows that LineTypeUtil reports as amount-controlled are left out of the quantity
                // totals and row status here. excuteOrderStatusByAmount handles them after this
                // loop by comparing tax amounts.
                boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(entry);
                if (amountLineTypeControlCriterion) {
                    continue;
                }
                // 数量
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));
                // 已入库数量
                BigDecimal sumInstockQty = CommonUtil.getBigDecimalPro(entry.get("suminstockqty"));
                BigDecimal sumReciptQty = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));
                total_qty = total_qty.add(qty);
                boolean isRowPartRecipt = false;
                boolean isRowAllRecipt = false;
                boolean isRowPartInstock = false;
                boolean isRowAllInstock = false;
                total_sumReciptQty = total_sumReciptQty.add(sumReciptQty);
                // Sets the row's own receipt state. Zero received means none, more than zero but
                // below qty means partial, and received at or above qty means all. A negative
                // received quantity against a positive qty matches no branch and leaves both row
                // flags false.
                if (sumReciptQty.compareTo(BigDecimal.ZERO) > 0 && sumReciptQty.compareTo(qty) < 0) {
                    // 部分收货
                    isRowPartRecipt = true;
                    isRowAllRecipt = false;
                } else if (sumReciptQty.compareTo(BigDecimal.ZERO) == 0) {
                    // 未收货
                    isRowPartRecipt = false;
                    isRowAllRecipt = false;
                } else if (sumReciptQty.compareTo(qty) >= 0) {
                    // 全部收货
                    isRowPartRecipt = false;
                    isRowAllRecipt = true;
                }

                // Keeps a running header receipt state across rows. A header marked all becomes
                // partial when a later row has nothing received, and once partial it stays
                // partial. For example, row 10 of 10 received and then row 0 of 5 ends as partial.
                // Rows with nothing received before any fully received row leave the flags
                // unchanged.
                if (isAllRecipt && sumReciptQty.compareTo(BigDecimal.ZERO) == 0) {
                    // 单据一部分行为全部接收时为部分收货
                    isPartRecipt = true;
                    isAllRecipt = false;
                } else if (sumReciptQty.compareTo(BigDecimal.ZERO) == 0 || isPartRecipt) {

                } else if (qty.compareTo(sumReciptQty) > 0) {
                    isPartRecipt = true;
                    isAllRecipt = false;
                } else if (!isPartRecipt && qty.compareTo(sumReciptQty) <= 0) {
                    isAllRecipt = true;
                    isPartRecipt = false;
                }

                total_sumInstockQty = total_sumInstockQty.add(sumInstockQty);

                // 如果行已入库数量 大于 0 且 已入库数量 小于 行数量
                // 则物流状态为部分入库
                if (sumInstockQty.compareTo(BigDecimal.ZERO) > 0 && sumInstockQty.compareTo(qty) < 0) {
                    isRowPartInstock = true;
                    isRowAllInstock = false;
                } else if (sumInstockQty.compareTo(BigDecimal.ZERO) == 0) {
                    // 已入库数量为0
                    isRowPartInstock = false;
                    isRowAllInstock = false;
                } else if (sumInstockQty.compareTo(qty) >= 0) {
                    isRowPartInstock = false;
                    isRowAllInstock = true;
                }

                // Keeps the same running rule for stock-in: all turns to partial on a later empty
                // row, and partial stays partial.
                if (isAllInstock && sumInstockQty.compareTo(BigDecimal.ZERO) == 0) {
                    // 单据一部分行为全部入库时为部分入库
                    isPartInstock = true;
                    isAllInstock = false;
                } else if (sumInstockQty.compareTo(BigDecimal.ZERO) == 0 || isPartInstock) {

                } else if (qty.compareTo(sumInstockQty) > 0) {
                    // 数量大于已入库数量，即部分入库
                    isPartInstock = true;
                    isAllInstock = false;
                } else if (qty.compareTo(sumInstockQty) <= 0) {
                    // 数量小于或等于已入库数量，即全部入库
                    isPartInstock = false;
                    isAllInstock = true;
                }
                // Each quantity-controlled row gets its own rowlogstatus at once. Stock-in state
                // takes precedence over receipt state in setRowLogisticsStatus.
                setRowLogisticsStatus(isRowPartRecipt, isRowAllRecipt, isRowPartInstock, isRowAllInstock, bills[i],
                        entry);
            }
            // The totals then correct the running flags, which depend on row order. For example,
            // rows with 0 of 5 and then 10 of 10 received end the loop as all received, but total
            // qty 15 exceeds total received 10, so the header becomes partial. When the received
            // total reaches the quantity total, the running flags stand.
            if (total_sumReciptQty.compareTo(BigDecimal.ZERO) == 0) {
                // 未收货
                isAllRecipt = false;
                isPartRecipt = false;
            } else if (total_qty.compareTo(total_sumReciptQty) > 0) {
                // 但是订数大于已收，即有了已收
                isPartRecipt = true;
                isAllRecipt = false;
            }
            // Applies the same total-based correction to stock-in: nothing stocked clears both
            // flags, and a quantity total above the stocked total forces partial.
            if (total_sumInstockQty.compareTo(BigDecimal.ZERO) == 0) {
                // 未入库
                isPartInstock = false;
                isAllInstock = false;
            } else if (total_qty.compareTo(total_sumInstockQty) > 0) {
                // 数量大于已入库数量，即部分入库
                isPartInstock = true;
                isAllInstock = false;
            }
            // setLogisticsStatus ranks the header flags: full stock-in, partial stock-in, full
            // receipt, partial receipt, then a fallback based on confirmation.
            setLogisticsStatus(isPartRecipt, isAllRecipt, isPartInstock, isAllInstock, bills[i]);
        }

        // The amount pass runs after the quantity pass on the same bills. For a bill whose rows
        // are all amount-controlled, the quantity totals are zero, and this pass then replaces the
        // fallback logstatus set above.
        excuteOrderStatusByAmount(bills);
    }

    /**
     * 按照金额更新销售发货单行状态
     *
     * @param orders 单据
     */
    private static void excuteOrderStatusByAmount(DynamicObject[] orders) {
        // Walks only the amount-controlled rows of each bill and sets their row status from
        // accepted tax amount against row tax amount. The header is recomputed from amounts only
        // when no quantity-controlled row exists.
        for (int i = 0; i < orders.length; i++) {

            DynamicObject order = orders[i];
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
            // The entry type is read once per bill so the code can test whether the
            // sumaccepttaxamount field exists. If it does not exist, the accepted amount stays
            // zero and the row counts as not received.
            DynamicObjectType entrysDynamicObjectType = entrys.getDynamicObjectType();
            // Starts true and turns false on the first quantity-controlled row. A bill with no
            // entry rows keeps it true, so its header is set from zero amounts.
            Boolean isAllAmountControlCriterion = true;
            boolean isPartRecipt = false;

            for (DynamicObject row : entrys) {
                boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);
                if (!amountLineTypeControlCriterion) {
                    isAllAmountControlCriterion = false;
                    continue;
                }

                String poentryid = row.getString("poentryid");
                log.info("currenyentry={},{}", row, poentryid);
                boolean isRowPartRecipt = false;
                boolean isRowAllRecipt = false;
                BigDecimal taxAmount = CommonUtil.getBigDecimalPro(row.get("taxamount"));

                BigDecimal sumAcceptTaxAmount = BigDecimal.ZERO;
                // 存在累计验收含税金额字段时取其值
                if (entrysDynamicObjectType.getProperty("sumaccepttaxamount") != null) {
                    sumAcceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumaccepttaxamount"));
                }
                // The three-way split matches the quantity rule: zero accepted means none, an
                // amount between zero and the tax amount means partial, and an amount at or above
                // it means all. Example: tax amount 100 with 40 accepted is partial, and with 100
                // accepted it is all.
                if (sumAcceptTaxAmount.compareTo(BigDecimal.ZERO) > 0 && sumAcceptTaxAmount.compareTo(taxAmount) < 0) {
                    // 部分接收
                    isRowPartRecipt = true;
                    isRowAllRecipt = false;

                    // Any partially accepted row marks the bill partial. setAmountLogisticsStatus
                    // keeps that even if the totals would otherwise say all.
                    isPartRecipt = true;
                } else if (sumAcceptTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                    // 未接收
                    isRowPartRecipt = false;
                    isRowAllRecipt = false;
                } else if (sumAcceptTaxAmount.compareTo(taxAmount) >= 0) {
                    // 全部接收
                    isRowPartRecipt = false;
                    isRowAllRecipt = true;
                }

                // Stock-in flags are always false for amount rows, so their rowlogstatus reflects
                // only receipt state or the confirmation fallback.
                setRowLogisticsStatus(isRowPartRecipt, isRowAllRecipt, false, false, orders[i], row);
            }

            // Mixed bills keep the header status the quantity pass gave them. Only bills made
            // entirely of amount rows get a header status from amounts.
            if (isAllAmountControlCriterion) {
                setAmountLogisticsStatus(order, isPartRecipt);
            }
        }
    }

    /**
     * 按照金额设置物流状态
     *
     * @param order        单据
     * @param isPartRecipt 是否有行部分接收
     */
    private static void setAmountLogisticsStatus(DynamicObject order, boolean isPartRecipt) {
        // Sums tax amount and accepted tax amount over the amount-controlled rows, then picks the
        // header state and writes it with both stock-in flags false.
        boolean isAllRecipt = false;
        DynamicObjectCollection entrys = order.getDynamicObjectCollection("materialentry");
        DynamicObjectType entrysDynamicObjectType = entrys.getDynamicObjectType();

        BigDecimal total_taxAmount = BigDecimal.ZERO;
        BigDecimal total_sumApacceptTaxAmount = BigDecimal.ZERO;
        BigDecimal total_sumAcceptTaxAmount = BigDecimal.ZERO;
        for (DynamicObject row : entrys) {
            boolean amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);
            if (!amountLineTypeControlCriterion) {
                continue;
            }

            // Each total is only added to when its field exists on the entry type, so entities
            // loaded without one of these fields contribute zero for it.
            if (entrysDynamicObjectType.getProperty("taxamount") != null) {
                total_taxAmount = total_taxAmount.add(row.getBigDecimal("taxamount"));
            }

            if (entrysDynamicObjectType.getProperty("sumapaccepttaxamount") != null) {
                BigDecimal sumApacceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumapaccepttaxamount"));
                total_sumApacceptTaxAmount = total_sumApacceptTaxAmount.add(sumApacceptTaxAmount);
            }

            if (entrysDynamicObjectType.getProperty("sumaccepttaxamount") != null) {
                BigDecimal sumAcceptTaxAmount = CommonUtil.getBigDecimalPro(row.get("sumaccepttaxamount"));
                total_sumAcceptTaxAmount = total_sumAcceptTaxAmount.add(sumAcceptTaxAmount);
            }
        }
        // Zero accepted clears both flags. If any row was partial, or the tax total exceeds the
        // accepted total, the header is partial; otherwise it is all. Example: tax 100 and 50 with
        // 100 and 0 accepted gives 150 above 100, so partial. With 100 and 50 accepted, it is all.
        if (total_sumAcceptTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
            // 未接收
            isAllRecipt = false;
            isPartRecipt = false;
        } else if (isPartRecipt || total_taxAmount.compareTo(total_sumAcceptTaxAmount) > 0) {
            // 金额大于已接收金额，即部分接收
            isAllRecipt = false;
            isPartRecipt = true;
        } else if (!isPartRecipt && total_taxAmount.compareTo(total_sumAcceptTaxAmount) <= 0) {
            isAllRecipt = true;
            isPartRecipt = false;
        }
        setLogisticsStatus(isPartRecipt, isAllRecipt, false, false, order);
    }


    /**
     * Loads bills by primary key through ORMUtil with the filter map {"id": {"in": pks}}. It
     * selects the header status fields and the entry quantities and statuses that updateCfmStatus
     * reads and writes. The caller persists any changes.
     */
    public static DynamicObject[] getBillInfo(Object[] pks, String entityKey) {
        Map<String, Map<String, Object>> param = new HashMap<>(1);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", pks);
        param.put("id", idMap);
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("id,billno,cfmstatus,billstatus,logstatus")
                .append(",materialentry.id,materialentry.qty")
                .append(",materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.rowlogstatus");
        return ORMUtil.load(entityKey, selectSb.toString(), param);
    }

    /**
     * 根据发货单分录信息反写物流状态
     *
     * @param billObj 发货单
     * @param entry   发货单分录
     */
    public static void updateCfmStatusByEntry(DynamicObject billObj, DynamicObject entry) {
        // Recomputes status for every row and the header of billObj through updateCfmStatus and
        // does not save. The result depends only on billObj.
        updateCfmStatus(new DynamicObject[]{billObj});
    }

    /**
     * 根据规则设置物流状态
     *
     * @param isPartRecipt  是否部分收货
     * @param isAllRecipt   是否全部收货
     * @param isPartInstock 是否部分入库
     * @param isAllInstock  是否全部入库
     * @param billObj       单据
     * @return 是否继续
     */
    private static boolean setLogisticsStatus(boolean isPartRecipt, boolean isAllRecipt, boolean isPartInstock,
                                              boolean isAllInstock, DynamicObject billObj) {
        // Writes the header logstatus by precedence: all stocked, part stocked, all received, part
        // received. With none of these, a confirmed bill gets the CONFIRM value. Otherwise
        // scp_saloutstock and pur_saloutstock get "C" and any other entity gets an empty string.
        // The method returns false in every case.
        boolean isContinue = false;
        if (isAllInstock) {
            // 全部入库
            billObj.set("logstatus", LogisticsStatusEnum.ALLINSTOCK.getVal());
        } else if (isPartInstock) {
            // 部分入库
            billObj.set("logstatus", LogisticsStatusEnum.PARTINSTOCK.getVal());
        } else if (isAllRecipt) {
            // 全部接收
            billObj.set("logstatus", LogisticsStatusEnum.ALLRECIPT.getVal());
        } else if (isPartRecipt) {
            // 部分接收
            billObj.set("logstatus", LogisticsStatusEnum.PARTRECIPT.getVal());
        } else {
            // The comparison is called on the enum value, so a null cfmstatus simply fails it and
            // falls through to the entity-name check.
            if (ConfirmStatusEnum.CONFIRM.getVal().equals(billObj.getString("cfmstatus"))) {
                // 已确认
                billObj.set("logstatus", LogisticsStatusEnum.CONFIRM.getVal());
            } else {
                // The fallback is chosen from the bill's entity type name, so the same helper
                // serves outbound bills and other entities such as acceptance applications.
                if (billObj.getDataEntityType().getName().equals("scp_saloutstock")
                        || billObj.getDataEntityType().getName().equals("pur_saloutstock")) {
                    billObj.set("logstatus", "C");
                } else {
                    billObj.set("logstatus", "");
                }
            }
        }
        return isContinue;
    }

    /**
     * 根据规则设置分录物流状态
     *
     * @param isPartRecipt  是否部分收货
     * @param isAllRecipt   是否全部收货
     * @param isPartInstock 是否部分入库
     * @param isAllInstock  是否全部入库
     * @param bill         单据
     * @param row          交货明细行
     * @return 是否继续
     */
    private static boolean setRowLogisticsStatus(boolean isPartRecipt, boolean isAllRecipt, boolean isPartInstock,
                                                 boolean isAllInstock, DynamicObject bill, DynamicObject row) {
        // Uses the same precedence as setLogisticsStatus but writes the row's rowlogstatus. A
        // confirmed bill with no receipt or stock-in gives its rows ALLOUTSTOCK rather than
        // CONFIRM. Returns false in every case.
        boolean isContinue = false;
        if (isAllInstock) {
            // 全部入库
            row.set("rowlogstatus", LogisticsStatusEnum.ALLINSTOCK.getVal());
        } else if (isPartInstock) {
            // 部分入库
            row.set("rowlogstatus", LogisticsStatusEnum.PARTINSTOCK.getVal());
        } else if (isAllRecipt) {
            // 全部接收
            row.set("rowlogstatus", LogisticsStatusEnum.ALLRECIPT.getVal());
        } else if (isPartRecipt) {
            // 部分接收
            row.set("rowlogstatus", LogisticsStatusEnum.PARTRECIPT.getVal());
        } else {
            if (bill.getString("cfmstatus").equals(ConfirmStatusEnum.CONFIRM.getVal())) {
                // 已确认
                row.set("rowlogstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
            } else {
                if (bill.getDataEntityType().getName().equals("scp_saloutstock")
                        || bill.getDataEntityType().getName().equals("pur_saloutstock")) {
                    row.set("rowlogstatus", "C");
                } else {
                    row.set("rowlogstatus", "");
                }
            }
        }
        return isContinue;
    }

    /**
     * 根据采购订单分录ID查询采购订单信息
     *
     * @param poEntryIdList 采购订单分录ID
     * @return 采购订单信息
     */
    @Deprecated
    public static DynamicObjectCollection querySrcBillInfo(List<Object> poEntryIdList) {
        // The aliases entryId, pobillid and poentryid name the flat result columns, so
        // getSrcBillEntry can read each row with getString("poentryid").
        String selectFields = "id,materialentry.id entryId,materialentry.pobillid pobillid,"
                + "materialentry.poentryid poentryid";
        Map<String, Map<String, Object>> paramMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("in", poEntryIdList);
        paramMap.put("materialentry.poentryid", idMap);
        // 查询所有的订单信息
        return ORMUtil.queryDynamicObjectCollection("pur_order", selectFields, paramMap);
    }

    /**
     * 根据采购订单分录ID在源单信息中获取对应记录
     *
     * @param srcBillObjs    采购订单源单
     * @param srcBillEntryId 采购订单分录ID
     * @return 对应记录
     */
    @Deprecated
    public static DynamicObject getSrcBillEntry(DynamicObjectCollection srcBillObjs, Object srcBillEntryId) {
        // Scans linearly and returns the first row whose poentryid equals srcBillEntryId under
        // Object.equals, or null if none matches. A match therefore needs srcBillEntryId to be a
        // String with the same text; a Long id does not equal its string form.
        for (DynamicObject srcBill : srcBillObjs) {
            // 采购订单分录ID一致则返回
            String poEntryId = srcBill.getString("poentryid");
            if (srcBillEntryId.equals(poEntryId)) {
                return srcBill;
            }
        }
        return null;
    }

    /**
     * 销售出库单的src_EntryId赋值
     *
     * @param entryIdList           发货单分录ID
     * @param entryId_srcEntryIdMap key=发货单分录ID，value=源单分录ID
     * @return 是否成功
     */
    public static boolean updateSrcEntryIdBySaloutEntryId(List<Long> entryIdList,
                                                          Map<String, String> entryId_srcEntryIdMap) {
        // Loads every outbound bill that holds one of the entry ids. Every entry of those bills is
        // then checked against the map, including entries that were not in entryIdList.
        QFilter filter = new QFilter("materialentry.id", "in", entryIdList);
        String selectFields = "id,billno,materialentry.id,materialentry.srcentryid";
        DynamicObject[] salOuts = BusinessDataServiceHelper.load("scp_saloutstock", selectFields,
                new QFilter[]{filter});
        List<DynamicObject> updateDataList = new ArrayList<>();
        for (DynamicObject salOut : salOuts) {
            boolean isUpdate = false;
            DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
            for (DynamicObject col : cols) {
                // Map keys must be the decimal string of each entry's primary key. Entries without
                // a key are left untouched, and only bills with at least one changed entry are
                // saved.
                String srcEntryId = entryId_srcEntryIdMap.get(col.getPkValue().toString());
                if (null != srcEntryId) {
                    col.set("srcentryid", srcEntryId);
                    isUpdate = true;
                }
            }
            if (isUpdate) {
                updateDataList.add(salOut);
            }
        }
        // 数据批量保存
        Object[] objs = SRMStoreDataTraceHelper
                .saveStoreData(updateDataList.toArray(new DynamicObject[0]));
        // Returns true whenever the save completes. An exception from loading or saving propagates
        // to the caller instead.
        log.info("SaloutUtil updateBillSrcEntryId finished!" + Arrays.toString(objs));
        return true;
    }

    /**
     * @param poEntryIdList           采购订单分录ID
     * @param poEntryId_srcEntryIdMap key=采购订单分录ID，value=源单分录ID
     * @return 是否成功
     */
    public static boolean updateSrcEntryIdByPoentryId(List<Object> poEntryIdList,
                                                      Map<String, String> poEntryId_srcEntryIdMap) {
        // 根据采购订单分录ID查询销售出库单
        QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIdList);
        // Loads outbound bills by order entry id. Every outbound entry linked to the same order
        // entry receives the same srcentryid from the map.
        String selectFields = "id,billno,materialentry.id,materialentry.poentryid,materialentry.srcentryid";
        DynamicObject[] datas = BusinessDataServiceHelper.load("scp_saloutstock", selectFields,
                new QFilter[]{filter});
        List<DynamicObject> updateDataList = new ArrayList<>();
        for (DynamicObject salOut : datas) {
            boolean isUpdate = false;
            DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
            for (DynamicObject col : cols) {
                String srcEntryId = poEntryId_srcEntryIdMap.get(col.getString("poentryid"));
                if (null != srcEntryId) {
                    col.set("srcentryid", srcEntryId);
                    isUpdate = true;
                }
            }
            if (isUpdate) {
                updateDataList.add(salOut);
            }
        }
        // 数据批量保存
        Object[] objs = SRMStoreDataTraceHelper
                .saveStoreData(updateDataList.toArray(new DynamicObject[0]));
        log.info("SaloutUtil updateSrcEntryIdByPoentryId finished!" + Arrays.toString(objs));
        return true;
    }

    /**
     * 更新发货单分录上的累计接收数量，接收基本单位数量或入库数量、入库基本单位数量
     *
     * @param poEntryIdList    采购订单分录id
     * @param poEntryId_qtyMap 采购订单分录id，以及对应数量
     * @param pro              累计字段名
     * @param operation        操作名称，audit、delete
     */
    public static void updateReciptQtyOrInstockQty(List<Object> poEntryIdList, Map<String, BigDecimal> poEntryId_qtyMap,
                                                   String pro, String operation) {
        // The map carries a mode key as well as quantities. A "saloutentryid" key means the other
        // keys are outbound entry ids. A "poentryid" key means they are order entry ids, and then
        // only when passive write-back is off. The mode key is removed from the caller's map
        // before filtering.
        QFilter filter = null;
        // 存在saloutentryid标记时，按发货单分录ID过滤
        if (poEntryId_qtyMap.isEmpty() == false && poEntryId_qtyMap.get("saloutentryid") != null) {
            poEntryId_qtyMap.remove("saloutentryid");
            List<Long> poEntryIds = new ArrayList<>(poEntryId_qtyMap.size());
            for (String poEntryId : poEntryId_qtyMap.keySet()) {
                if (StringUtils.isNotEmpty(poEntryId)) {
                    // Keys are parsed with Long.valueOf. Empty keys are skipped, and a non-numeric
                    // key throws NumberFormatException before any bill is loaded.
                    poEntryIds.add(Long.valueOf(poEntryId));
                }
            }
            filter = new QFilter("materialentry.id", "in", poEntryIds);
        } else if (poEntryId_qtyMap.get("poentryid") != null) {
            // 参数：是否被动反写
            Boolean ispassivewriteback = ParamBillUtils.ispassivewriteback();
            // With passive write-back on, or with neither mode key present, the filter stays null
            // and the method returns without loading or saving anything.
            if (ispassivewriteback == false) {
                poEntryId_qtyMap.remove("poentryid");
                filter = new QFilter("materialentry.poentryid", "in", poEntryId_qtyMap.keySet());
            }
        }
        if (filter == null) {
            return;
        }
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("id,billno,cfmstatus,billstatus,logstatus")
                .append(",materialentry.id,materialentry.poentryid,materialentry.srcentryid,materialentry.qty,materialentry.basicqty")
                .append(",materialentry.material,materialentry.unit,materialentry.basicunit")
                .append(
                        ",materialentry.sumreceiptqty,materialentry.sumreceiptbaseqty,materialentry.suminstockqty,materialentry.suminstockbaseqty,materialentry.rejectqty, materialentry.entrystatus,materialentry.rowlogstatus");
        // Bills are loaded oldest first by billdate. A quantity that exceeds one row's room
        // therefore carries over to rows of later bills.
        String orderBy = "billdate asc";
        DynamicObject[] datas = BusinessDataServiceHelper.load("scp_saloutstock", selectSb.toString(),
                new QFilter[]{filter}, orderBy);

        Map<String, BigDecimal> newPoEntryId_qtyMap = new HashMap<>();
        // Remaining quantities are tracked in this copy, so the caller's map keeps its values
        // apart from the removed mode key.
        newPoEntryId_qtyMap.putAll(poEntryId_qtyMap);
        List<DynamicObject> updateDataList = new ArrayList<>();
        for (int i = 0; i < datas.length; i++) {
            boolean isUpdate = false;

            DynamicObject salOut = datas[i];
            DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
            for (DynamicObject col : cols) {
                DynamicObject materialObj = col.getDynamicObject("material");
                DynamicObject unitObj = col.getDynamicObject("unit");
                DynamicObject basicUnitObj = col.getDynamicObject("basicunit");
                String poEntryId = col.getString("poentryid");
                String entryId = col.getString("id");
                // 获取要累计的数量
                BigDecimal writeQty = newPoEntryId_qtyMap.get(entryId);
                if (writeQty == null) {
                    writeQty = newPoEntryId_qtyMap.get(poEntryId);
                }
                BigDecimal sumQty = CommonUtil.getBigDecimalPro(col.get(pro));
                // The cap is basicqty when pro is a base-unit field and qty otherwise, so both
                // sides of each comparison use the same unit.
                BigDecimal qty = CommonUtil.getBigDecimalPro(col.get("sumreceiptbaseqty".equals(pro)
                        || "suminstockbaseqty".equals(pro) ? "basicqty" : "qty"));
                if (writeQty != null && writeQty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal restWriteQty = BigDecimal.ZERO;
                    // 是否关闭
                    boolean isAutoClose = false;
                    // 审核
                    if ("audit".equals(operation)) {
                        // On audit with qty 10 and sum 4: writing 3 stores 7. Writing 8 stores 10
                        // and leaves 2 for the next row. If the sum is already 10, the row is
                        // skipped, and the map and row status stay as they were.
                        if (sumQty.compareTo(qty) < 0 && sumQty.add(writeQty).compareTo(qty) < 0) {
                            // 累计数量+要累计的数量 < 行数量，直接累加
                            col.set(pro, sumQty.add(writeQty));
                            // 再回写
                            setBaseQty(pro, col, materialObj, unitObj, basicUnitObj);
                        } else if (sumQty.compareTo(qty) < 0 && sumQty.add(writeQty).compareTo(qty) >= 0) {
                            // 累计数量+要累计的数量 >= 行数量，以行数量为上限

                            // 剩余数量 = 累计字段+要累计的数量-行数量
                            col.set(pro, qty);
                            // 再回写
                            setBaseQty(pro, col, materialObj, unitObj, basicUnitObj);
                            restWriteQty = sumQty.add(writeQty).subtract(qty);
                        } else {
                            // 已累计满，跳过
                            continue;
                        }
                    } else if ("delete".equals(operation)) {
                        // On delete, whether the row was auto-closed is decided from its received,
                        // stocked and rejected quantities before the decrement.
                        // updateSaloutEntryStatus needs that to decide whether to reopen the row.
                        BigDecimal sumReceiptQty = col.getBigDecimal("sumreceiptqty");
                        BigDecimal sumInstockQty = col.getBigDecimal("suminstockqty");
                        BigDecimal rejectQty = col.getBigDecimal("rejectqty");
                        BigDecimal sendQty = col.getBigDecimal("qty");
                        // 取接收数量与入库数量中的较大值
                        BigDecimal maxQty = sumReceiptQty.compareTo(sumInstockQty) > 0 ? sumReceiptQty : sumInstockQty;
                        // 再加上驳回数量
                        maxQty = maxQty.add(rejectQty);
                        // 如果最大值比行的数量还大，就自动关闭
                        if (maxQty.compareTo(sendQty) >= 0) {
                            isAutoClose = true;
                        }
                        // Subtracts and floors the result at zero, carrying the shortfall forward.
                        // Example: sum 3 minus 5 stores 0 and leaves 2 to deduct from the next row
                        // of the same order entry.
                        if (sumQty.subtract(writeQty).compareTo(BigDecimal.ZERO) > 0) {
                            // 累计数量字段 = 累计数量字段 - 要累计的数量
                            col.set(pro, sumQty.subtract(writeQty));
                            // 同步换算对应单位的累计数量
                            setBaseQty(pro, col, materialObj, unitObj, basicUnitObj);
                        } else {
                            col.set(pro, BigDecimal.ZERO);
                            // 同步换算对应单位的累计数量
                            setBaseQty(pro, col, materialObj, unitObj, basicUnitObj);
                            // 剩余数量 = （累计字段-要扣减的数量）的绝对值
                            restWriteQty = sumQty.subtract(writeQty).abs();
                        }
                    }
                    // 剩余数量
                    newPoEntryId_qtyMap.put(poEntryId, restWriteQty);
                    isUpdate = true;
                    // 更新发货单行的状态
                    updateSaloutEntryStatus(col, operation, isAutoClose, false);
                }
            }
            if (isUpdate) {
                updateDataList.add(salOut);
            }
        }
        // 更新物流状态
        updateCfmStatus(updateDataList.toArray(new DynamicObject[0]));
        // 数据批量保存
        Object[] objs = SRMStoreDataTraceHelper
                .saveStoreData(updateDataList.toArray(new DynamicObject[0]));
        log.info("SaloutUtil updateReciptQtyOrInstockQty finished!" + Arrays.toString(objs));
    }

    /**
     * 更新发货单行的状态
     *
     * @param col                            发货单行
     * @param operation                      操作类型："audit" 审核，"delete" 删除
     * @param isAutoClose                    是否能关闭
     * @param amountLineTypeControlCriterion 是否根据金额来控制物流状态
     */
    private static void updateSaloutEntryStatus(DynamicObject col, String operation, boolean isAutoClose,
                                                boolean amountLineTypeControlCriterion) {
        // A null row is ignored. Otherwise the row's closing status is set from its current
        // quantities, and for amount-controlled callers also from its amounts.
        if (null == col) {
            return;
        }
        // 更新发货单表体行的状态
        BigDecimal sumReceiptQty = col.getBigDecimal("sumreceiptqty");
        BigDecimal sumInstockQty = col.getBigDecimal("suminstockqty");
        BigDecimal rejectQty = col.getBigDecimal("rejectqty");
        BigDecimal qty = col.getBigDecimal("qty");
        // 取接收数量与入库数量中的较大值
        BigDecimal maxQty = sumReceiptQty.compareTo(sumInstockQty) > 0 ? sumReceiptQty : sumInstockQty;
        // 再加上驳回数量
        maxQty = maxQty.add(rejectQty);
        // 如果最大值比行的数量还大，就自动关闭
        if (maxQty.compareTo(qty) >= 0 && "audit".equals(operation)) {
            // 设置分录行状态为关闭
            col.set("entrystatus", "B");
            log.info("SaloutUtil updateSaloutEntryStatus set RowStatus close!" + col.getPkValue());
        }
        // Amount-controlled callers pass true here, so on audit a row also closes once its
        // accepted tax amount reaches its tax amount.
        if (amountLineTypeControlCriterion) {
            BigDecimal sumAcceptTaxAmount = col.getBigDecimal("sumaccepttaxamount");
            BigDecimal taxamount = col.getBigDecimal("taxamount");
            // 累计验收含税金额大于等于行的金额，就自动关闭
            if (sumAcceptTaxAmount.compareTo(taxamount) >= 0 && "audit".equals(operation)) {
                // 设置分录行状态为关闭
                col.set("entrystatus", "B");
                log.info("SaloutUtil updateSaloutEntryStatus set RowStatus close!" + col.getPkValue());
            }
        }

        // 如果是自动关闭的行，删除时要恢复行状态
        if (isAutoClose && "B".equals(col.getString("entrystatus")) && "delete".equals(operation)) {
            // 设置分录行状态为正常
            col.set("entrystatus", "A");
            log.info("SaloutUtil updateSaloutEntryStatus set RowStatus normal!" + col.getPkValue());
        }
    }

    /**
     * Writes base-unit quantities from a CheckWriteDataEntity onto audited outbound rows, picks a
     * source entry for each row, and on audit records a relation object for each applied quantity.
     */
    public static void updateReciptQtyOrInstockQtyEx(CheckWriteDataEntity writeData, String pro, String operation) {
        Map<String, Map<String, BigDecimal>> writeDataMap = writeData.getWriteDataMap();
        if (writeDataMap.isEmpty()) {
            log.info("###writeDataMap isEmpty!");
            return;
        }
        boolean dirPushFlag = false;

        List<Long> saloutBillEntryIdList = null;
        // Outbound entry ids arrive as strings and are parsed with Long.parseLong. A non-numeric
        // id throws before any query runs.
        if (writeData.getSaloutBillEntryIdList() != null && writeData.getSaloutBillEntryIdList().isEmpty() == false) {
            saloutBillEntryIdList = writeData.getSaloutBillEntryIdList().stream().map(Long::parseLong)
                    .collect(Collectors.toList());
        }

        QFilter filter = null;

        // With explicit outbound entry ids, rows are filtered by them and each row's quantity
        // comes from its own write-back value. Without them, dirPushFlag is set and rows are
        // matched by order entry id, unless passive write-back is on, in which case nothing is
        // done.
        if (saloutBillEntryIdList != null && !saloutBillEntryIdList.isEmpty()) {
            filter = new QFilter("materialentry.id", "in", saloutBillEntryIdList);
        } else {
            // 参数：是否被动反写
            dirPushFlag = true;
            Boolean ispassivewriteback = ParamBillUtils.ispassivewriteback();
            log.info("###writeDataMap ispassivewriteback={}", ispassivewriteback);
            if (ispassivewriteback == false) {
                filter = new QFilter("materialentry.poentryid", "in", writeData.getPoEntryIdList());
            }
        }

        if (filter == null) {
            return;
        }
        // Only bills in audited status are loaded, so unaudited outbound bills never receive
        // write-back quantities here.
        QFilter filterstatus = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("id,billno,cfmstatus,billstatus,logstatus")
                .append(",materialentry.id,materialentry.material,materialentry.unit,materialentry.basicunit,materialentry.poentryid,materialentry.srcentryid,materialentry.qty,materialentry.basicqty")
                .append(",materialentry.sumreceiptqty,materialentry.sumreceiptbaseqty,materialentry.suminstockqty,materialentry.suminstockbaseqty,materialentry.rejectqty, materialentry.entrystatus,materialentry.rowlogstatus,materialentry.warehouse");
        String orderBy = "billdate asc";
        DynamicObject[] datas = BusinessDataServiceHelper.load("scp_saloutstock", selectSb.toString(),
                new QFilter[]{filter, filterstatus}, orderBy);

        List<DynamicObject> checkRelationList = new ArrayList<>();
        List<DynamicObject> updateDataList = new ArrayList<>();
        // Target field names come from writeData's property map for "pur_saloutstock". They are
        // resolved per bill into DynamicProperty objects so the values can be written with
        // setValue.
        Map<String, String> writePropertyMap = writeData.getWritePropertyMap("pur_saloutstock");
        final String writeQtyProperty = writePropertyMap.get("qty");
        final String writeBasicQtyProperty = writePropertyMap.get("basicqty");

        DynamicProperty qtyProperty = null;
        DynamicProperty basicQtyProperty = null;
        DynamicObjectType rowDynamicObjectType = null;
        DynamicObject material = null;
        DynamicObject unit = null;
        DynamicObject basicUnit = null;
        for (int i = 0; i < datas.length; i++) {
            List<String> srcEntryIdList = new ArrayList<>(1);
            DynamicObject salOut = datas[i];
            DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
            rowDynamicObjectType = cols.getDynamicObjectType();
            qtyProperty = rowDynamicObjectType.getProperty(writeQtyProperty);
            basicQtyProperty = rowDynamicObjectType.getProperty(writeBasicQtyProperty);
            for (DynamicObject col : cols) {
                String poEntryId = col.getString("poentryid");
                // 物料及单位，用于数量换算
                material = col.getDynamicObject("material");
                unit = col.getDynamicObject("unit");
                basicUnit = col.getDynamicObject("basicunit");
                // 获取当前订单行的可写入数量Map
                Map<String, BigDecimal> srcEntryId_qtyMap = writeData.getWriteDataMap(poEntryId);
                if (!verifyStockQty(srcEntryId_qtyMap)) {
                    // 当前订单行无可写入数量时尝试其他可用的Map集合
                    for (Map.Entry<String, Map<String, BigDecimal>> entry : writeDataMap.entrySet()) {
                        if (entry.getKey().contains(poEntryId)) {
                            Map<String, BigDecimal> stepAvailableMap = entry.getValue();
                            if (verifyStockQty(stepAvailableMap)) {
                                srcEntryId_qtyMap = stepAvailableMap;
                                break;
                            }
                        }
                    }
                }
                // Rows with no usable map are skipped entirely. Their accumulated fields, status
                // and relation records stay as they were.
                if (srcEntryId_qtyMap == null || srcEntryId_qtyMap.isEmpty()) {
                    // 可写入Map不存在的情况 排除
                    continue;
                }
                String srcEntryId = null;
                BigDecimal writeBasicQty = null;
                // The row's base quantity is the cap, and all comparisons below are made in base
                // units.
                BigDecimal basicQty = CommonUtil.getBigDecimalPro(col.get("basicqty"));
                // In the direct mode without an exact match, the last positive entry visited is
                // used. In the passive mode, the loop ends on the last key visited, with the
                // quantity read from the row's own write-back value.
                for (Map.Entry<String, BigDecimal> qtyMapEntry : srcEntryId_qtyMap.entrySet()) {
                    // Prefers the source entry whose quantity equals the row base qty, compared
                    // with compareTo so 5 and 5.00 match. srcEntryId is taken together with the
                    // quantity it is cached from. Example: {A: 3, B: 5} with base qty 5 takes B.
                    if (dirPushFlag) {
                        BigDecimal tryStockQty = qtyMapEntry.getValue();
                        if (tryStockQty != null && tryStockQty.compareTo(BigDecimal.ZERO) > 0) {
                            srcEntryId = qtyMapEntry.getKey();
                            if (tryStockQty.compareTo(basicQty) == 0) {
                                // 可写入数量跟行上的基本数量一致
                                writeBasicQty = qtyMapEntry.getValue();
                                break;
                            } else {
                                // 缓存可写入数量，继续查找与基本数量一致的记录
                                writeBasicQty = qtyMapEntry.getValue();
                            }
                        }
                    } else {
                        srcEntryId = qtyMapEntry.getKey();
                        // 被动反写从关系中获取的写入数量
                        writeBasicQty = writeData.getSaloutWriteBackMapOneVal(col.getString("id"));
                    }
                    if (null != writeBasicQty && writeBasicQty.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                }
                // The accumulated value is stored in the row unit. It is converted to the base
                // unit through the material and both units before it is compared with basicQty.
                BigDecimal sumQty = CommonUtil.getBigDecimalPro(col.get(writeQtyProperty));
                BigDecimal sumBasicQty = CommonUtil.getDesQtyConv(material, unit, sumQty, basicUnit);
                // Reduces to writeBasicQty being non-null and positive. A row whose chosen
                // quantity is zero or missing is left unchanged.
                if (null != writeBasicQty && (null == writeBasicQty || writeBasicQty.compareTo(BigDecimal.ZERO) > 0)) {
                    BigDecimal restWriteQty = BigDecimal.ZERO;
                    // 是否关闭
                    boolean isAutoClose = false;
                    if ("audit".equals(operation)) {
                        boolean isBuildRelation = true;
                        BigDecimal realWriteQty = BigDecimal.ZERO;
                        // On audit with base qty 10 and base sum 6: writing 3 stores 9 and
                        // converts it back into the row unit. Writing 7 stores 10, leaves 3 and
                        // applies 4. With the sum already at 10, the row is skipped.
                        if (sumBasicQty.compareTo(basicQty) < 0 && sumBasicQty.add(writeBasicQty).compareTo(basicQty) < 0) {
                            // 不存在超收，直接累加入库数量即可
                            BigDecimal stepBasicQty = sumBasicQty.add(writeBasicQty);
                            basicQtyProperty.setValue(col, stepBasicQty);
                            qtyProperty.setValue(col, CommonUtil.getDesQtyConv(material, basicUnit, stepBasicQty, unit));
                            realWriteQty = writeBasicQty;
                        } else if (sumBasicQty.compareTo(basicQty) < 0
                                && sumBasicQty.add(writeBasicQty).compareTo(basicQty) >= 0) {
                            // 可能存在超收，以原始行数量为最大可写入数量
                            basicQtyProperty.setValue(col, basicQty);
                            qtyProperty.setValue(col, CommonUtil.getDesQtyConv(material, basicUnit, basicQty, unit));
                            restWriteQty = sumBasicQty.add(writeBasicQty).subtract(basicQty);
                            // realWriteQty is the part actually applied. Only that part goes into
                            // the relation record, while the rest stays in the map for later rows.
                            realWriteQty = writeBasicQty.subtract(restWriteQty);
                        } else {
                            // 累计字段已达行数量，超收情况，跳过当前行
                            isBuildRelation = false;
                            continue;
                        }
                        // 写入关系记录
                        if (isBuildRelation) {
                            // The relation ties the order entry, the chosen source entry, this
                            // row's primary key and the applied quantity. setRelationData fills it
                            // from the bill and writeData, and it is saved after the bills.
                            DynamicObject writeRelation = CheckRelationUtil.createRelationObj(poEntryId, srcEntryId,
                                    col.getPkValue().toString(), realWriteQty);
                            CheckRelationUtil.setRelationData(salOut, writeRelation, writeData);
                            checkRelationList.add(writeRelation);
                        }
                    } else if ("delete".equals(operation)) {
                        BigDecimal sumReceiptQty = col.getBigDecimal("sumreceiptqty");
                        BigDecimal sumInstockQty = col.getBigDecimal("suminstockqty");
                        BigDecimal rejectQty = col.getBigDecimal("rejectqty");
                        BigDecimal sendQty = col.getBigDecimal("qty");
                        // 取接收数量与入库数量中的较大值
                        BigDecimal maxQty = sumReceiptQty.compareTo(sumInstockQty) > 0 ? sumReceiptQty : sumInstockQty;
                        // 再加上驳回数量
                        maxQty = maxQty.add(rejectQty);
                        // 如果最大值比行的数量还大，就自动关闭
                        if (maxQty.compareTo(sendQty) >= 0) {
                            isAutoClose = true;
                        }
                        // On delete, the base value is decreased and converted back into the row
                        // unit. If the result would be zero or less, both fields are set to zero
                        // and the shortfall carries over.
                        if (sumBasicQty.subtract(writeBasicQty).compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal stepBasicQty = sumBasicQty.subtract(writeBasicQty);
                            basicQtyProperty.setValue(col, stepBasicQty);
                            qtyProperty.setValue(col, CommonUtil.getDesQtyConv(material, basicUnit, stepBasicQty, unit));
                        } else {
                            basicQtyProperty.setValue(col, BigDecimal.ZERO);
                            qtyProperty.setValue(col, BigDecimal.ZERO);
                            restWriteQty = sumBasicQty.subtract(writeBasicQty).abs();
                        }
                    }
                    // 剩余数量
                    srcEntryId_qtyMap.put(srcEntryId, restWriteQty);
                    srcEntryIdList.add(srcEntryId);
                    // 更新发货单行的状态
                    updateSaloutEntryStatus(col, operation, isAutoClose, false);
                }
            }
            // A bill is saved only when at least one of its rows applied a source entry.
            if (!srcEntryIdList.isEmpty()) {
                updateDataList.add(salOut);
            }
        }
        // 更新物流状态
        updateCfmStatus(updateDataList.toArray(new DynamicObject[0]));
        // 数据批量保存
        Object[] objs = SRMStoreDataTraceHelper.saveStoreData(updateDataList.toArray(new DynamicObject[0]));
        log.info("###SaloutUtil updateReciptQtyOrInstockQty finished!" + Arrays.toString(objs));
        // Relations are saved only after the bill save returns. An exception from that save stops
        // the method before any relation is written.
        if (!checkRelationList.isEmpty()) {
            Object[] relationObjs = SRMStoreDataTraceHelper
                    .saveStoreData(checkRelationList.toArray(new DynamicObject[0]));
            log.info("###SaloutUtil updateReciptQtyOrInstockQty saveRelations!" + Arrays.toString(relationObjs));
        }
    }

    /**
     * Returns true only when the map is non-null, non-empty and holds at least one value above
     * zero. The caller uses this to decide whether a row's own map can still supply a quantity.
     */
    private static boolean verifyStockQty(Map<String, BigDecimal> srcEntryId_qtyMap) {
        boolean verifyFlag = Boolean.FALSE;
        if (srcEntryId_qtyMap == null || srcEntryId_qtyMap.isEmpty()) {
            return verifyFlag;
        }
        boolean anyAvailableMap = srcEntryId_qtyMap.entrySet().stream()
                .anyMatch(row -> row.getValue().compareTo(BigDecimal.ZERO) > 0);
        if (anyAvailableMap) {
            verifyFlag = Boolean.TRUE;
        }
        return verifyFlag;
    }

    /**
     * 更新验收申请单分录上的累计验收含税金额
     *
     * @param writeData 回写数据
     * @param pro       累计字段名
     * @param operation 操作名称，audit、delete
     */
    public static void updateReceiptTaxAmount(CheckWriteDataEntity writeData, String pro, String operation) {
        // Follows the same flow as updateReciptQtyOrInstockQtyEx but on audited acceptance
        // application rows. pro accumulates accepted tax amount, capped at each row's taxamount,
        // with no unit conversion and no fallback search across maps.
        Map<String, Map<String, BigDecimal>> writeDataMap = writeData.getWriteDataMap();
        if (writeDataMap.size() == 0) {
            log.info("###writeDataMap isEmpty!");
            return;
        }
        boolean dirPushFlag = false;

        List<Long> saloutBillEntryIdList = null;
        if (writeData.getSaloutBillEntryIdList() != null && writeData.getSaloutBillEntryIdList().isEmpty() == false) {
            saloutBillEntryIdList = writeData.getSaloutBillEntryIdList().stream().map(Long::parseLong)
                    .collect(Collectors.toList());
        }

        QFilter filter = null;

        if (saloutBillEntryIdList != null && !saloutBillEntryIdList.isEmpty()) {
            filter = new QFilter("materialentry.id", "in", saloutBillEntryIdList);
        } else {
            // 参数：是否被动反写
            dirPushFlag = true;
            Boolean ispassivewriteback = ParamBillUtils.ispassivewriteback();
            log.info("###writeDataMap ispassivewriteback={}", ispassivewriteback);
            if (ispassivewriteback == false) {
                // In the direct mode, rows are matched by the keys of writeDataMap themselves,
                // which are treated as order entry ids.
                filter = new QFilter("materialentry.poentryid", "in", writeDataMap.keySet());
            }
        }

        if (filter == null) {
            return;
        }
        QFilter filterstatus = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("id,billno,cfmstatus,billstatus,logstatus")
                .append(",materialentry.id,materialentry.poentryid,materialentry.srcentryid,materialentry.qty")
                .append(",materialentry.taxamount,materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.rejectqty")
                .append(",materialentry.sumaccepttaxamount, materialentry.entrystatus,materialentry.rowlogstatus,materialentry.linetype");
        String orderBy = "billdate asc";
        // Acceptance applications are loaded oldest first by billdate, so remaining amounts flow
        // to later bills.
        DynamicObject[] datas = BusinessDataServiceHelper.load("scp_accept_apply", selectSb.toString(),
                new QFilter[]{filter, filterstatus}, orderBy);
        log.info("###SaloutUtil updateReceiptTaxAmount starter!");
        List<DynamicObject> checkRelationList = new ArrayList<>();
        List<DynamicObject> updateDataList = new ArrayList<>();

        for (int i = 0; i < datas.length; i++) {
            List<String> srcEntryIdList = new ArrayList<>(1);
            DynamicObject acceptApply = datas[i];
            DynamicObjectCollection cols = acceptApply.getDynamicObjectCollection("materialentry");
            for (DynamicObject col : cols) {
                String poEntryId = col.getString("poentryid");
                // 获取当前订单行的可写入金额Map
                Map<String, BigDecimal> srcEntryId_qtyMap = writeData.getWriteDataMap(poEntryId);
                if (null == srcEntryId_qtyMap) {
                    // 可写入Map不存在的情况 排除
                    continue;
                }
                String srcEntryId = null;
                BigDecimal writeAmount = null;
                // Stops at the first entry whose amount is null or positive. If every amount is
                // zero or negative, the loop ends on the last entry and the row is skipped by the
                // positive check below.
                for (Map.Entry<String, BigDecimal> qtyMapEntry : srcEntryId_qtyMap.entrySet()) {
                    srcEntryId = qtyMapEntry.getKey();
                    // 缓存，如果小于零则不需要累计
                    if (dirPushFlag) {
                        writeAmount = qtyMapEntry.getValue();
                    } else {
                        // 被动反写从关系中获取的写入金额
                        writeAmount = writeData.getSaloutWriteBackMapOneVal(col.getString("id"));
                    }
                    if (null != writeAmount && writeAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    break;
                }
                // 已累计金额
                BigDecimal sumAcceptTaxAmount = CommonUtil.getBigDecimalPro(col.get(pro));
                // 行含税金额
                BigDecimal taxamount = col.getBigDecimal("taxamount");
                // Reduces to writeAmount being non-null and positive.
                if (null != writeAmount && (null == writeAmount || writeAmount.compareTo(BigDecimal.ZERO) > 0)) {
                    BigDecimal restWriteAmount = BigDecimal.ZERO;
                    // 是否关闭
                    boolean isAutoClose = false;
                    if ("audit".equals(operation)) {
                        boolean isBuildRelation = true;
                        BigDecimal realWriteQty = BigDecimal.ZERO;
                        // On audit with tax amount 100 and 70 accepted: writing 20 stores 90.
                        // Writing 50 stores 100, leaves 20 and records 30 as applied. With 100
                        // already accepted, the row is skipped.
                        if (sumAcceptTaxAmount.compareTo(taxamount) < 0
                                && sumAcceptTaxAmount.add(writeAmount).compareTo(taxamount) < 0) {
                            // 不存在超收，直接累加金额即可
                            col.set(pro, sumAcceptTaxAmount.add(writeAmount));
                            realWriteQty = writeAmount;
                        } else if (sumAcceptTaxAmount.compareTo(taxamount) < 0
                                && sumAcceptTaxAmount.add(writeAmount).compareTo(taxamount) >= 0) {

                            // 以原始行金额为最大可写入金额
                            col.set(pro, taxamount);
                            restWriteAmount = sumAcceptTaxAmount.add(writeAmount).subtract(taxamount);
                            realWriteQty = writeAmount.subtract(restWriteAmount);
                        } else {
                            // 累计字段已达行金额，超收情况
                            isBuildRelation = false;
                            continue;
                        }
                        // 写入关系记录
                        if (isBuildRelation) {
                            DynamicObject writeRelation = CheckRelationUtil.createRelationObj(poEntryId, srcEntryId,
                                    col.getPkValue().toString(), realWriteQty);
                            CheckRelationUtil.setRelationData(acceptApply, writeRelation, writeData);
                            checkRelationList.add(writeRelation);
                        }

                    } else if ("delete".equals(operation)) {
                        // 已累计的金额大于等于行的金额
                        if (sumAcceptTaxAmount.compareTo(taxamount) >= 0) {
                            isAutoClose = true;
                        }
                        // Subtracts and floors at zero. Example: 30 accepted minus 50 stores 0 and
                        // carries 20 to the next row of the same order entry.
                        if (sumAcceptTaxAmount.subtract(writeAmount).compareTo(BigDecimal.ZERO) > 0) {
                            col.set(pro, sumAcceptTaxAmount.subtract(writeAmount));
                        } else {
                            col.set(pro, BigDecimal.ZERO);
                            // 剩余金额 = （累计字段-要扣减的金额）的绝对值
                            restWriteAmount = sumAcceptTaxAmount.subtract(writeAmount).abs();
                        }
                    }
                    // 剩余金额
                    srcEntryId_qtyMap.put(srcEntryId, restWriteAmount);
                    srcEntryIdList.add(srcEntryId);
                    // 更新发货单行的状态
                    updateSaloutEntryStatus(col, operation, isAutoClose, true);
                }
            }
            if (!srcEntryIdList.isEmpty()) {
                updateDataList.add(acceptApply);
            }
        }
        // 更新物流状态
        updateCfmStatus(updateDataList.toArray(new DynamicObject[0]));
        // 数据批量保存
        Object[] objs = SRMStoreDataTraceHelper.saveStoreData(updateDataList.toArray(new DynamicObject[0]));
        log.info("###SaloutUtil updateReceiptTaxAmount finished!" + Arrays.toString(objs));
        if (checkRelationList.size() > 0) {
            Object[] relationObjs = SRMStoreDataTraceHelper
                    .saveStoreData(checkRelationList.toArray(new DynamicObject[0]));
            log.info("###SaloutUtil updateReceiptTaxAmount saveRelations!" + Arrays.toString(relationObjs));
        }

    }

    /**
     * Acts only when pro is "suminstockqty": it adds qty to sumreceiptqty when addFlag is true and
     * subtracts it otherwise. Any other pro leaves the row unchanged.
     */
    private static void setSumreceiptqty(String pro, DynamicObject col, BigDecimal qty, boolean addFlag) {

        // 如果是对入库单的累计字段进行操作
        if ("suminstockqty".equals(pro)) {
            // 获取实际累计字段数量
            BigDecimal sumreceiptqty = CommonUtil.getBigDecimalPro(col.get("sumreceiptqty"));

            if (addFlag) {
                // 累加时执行
                sumreceiptqty = sumreceiptqty.add(qty);
            } else {
                sumreceiptqty = sumreceiptqty.subtract(qty);
            }
            col.set("sumreceiptqty", sumreceiptqty);
        }

    }

    /**
     * 更新发货单分录上的累计接收数量，接收基本单位数量或入库数量、入库基本单位数量
     *
     * @param writeData 回写数据
     * @param pro       累计字段名
     * @param operation 操作名称，audit、delete
     */
    public static void updateReciptQtyOrInstockQty(CheckWriteDataEntity writeData, String pro, String operation) {
        // Writes quantities from a CheckWriteDataEntity onto audited outbound rows. Rows are
        // always matched by the order entry ids that key writeDataMap, without the passive
        // write-back check or the outbound entry mode.
        Map<String, Map<String, BigDecimal>> writeDataMap = writeData.getWriteDataMap();
        if (writeDataMap.size() == 0) {
            log.info("###writeDataMap isEmpty!");
            return;
        }
        QFilter filter = null;

        // The filter is built directly from the map keys, so every call with a non-empty map loads
        // bills.
        filter = new QFilter("materialentry.poentryid", "in", writeDataMap.keySet());

        QFilter filterstatus = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("id,billno,cfmstatus,billstatus,logstatus")
                .append(",materialentry.id,materialentry.poentryid,materialentry.srcentryid,materialentry.qty,materialentry.basicqty")
                .append(",materialentry.material,materialentry.unit,materialentry.basicunit")
                .append(
                        ",materialentry.sumreceiptqty,materialentry.sumreceiptbaseqty,materialentry.suminstockqty,materialentry.suminstockbaseqty,materialentry.rejectqty, materialentry.entrystatus,materialentry.rowlogstatus");
        String orderBy = "billdate asc";
        DynamicObject[] datas = BusinessDataServiceHelper.load("scp_saloutstock", selectSb.toString(),
                new QFilter[]{filter, filterstatus}, orderBy);
        List<DynamicObject> checkRelationList = new ArrayList<>();
        List<DynamicObject> updateDataList = new ArrayList<>();
        for (int i = 0; i < datas.length; i++) {
            boolean isUpdate = false;
            DynamicObject salOut = datas[i];
            DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");
            for (DynamicObject col : cols) {
                DynamicObject materialObj = col.getDynamicObject("material");
                DynamicObject unitObj = col.getDynamicObject("unit");
                DynamicObject basicUnitObj = col.getDynamicObject("basicunit");
                String poEntryId = col.getString("poentryid");
                // 获取当前订单行的可写入数量Map
                Map<String, BigDecimal> srcEntryId_qtyMap = writeData.getWriteDataMap(poEntryId);
                if (null == srcEntryId_qtyMap) {
                    // 可写入Map不存在的情况 排除
                    continue;
                }
                String srcEntryId = null;
                BigDecimal writeQty = null;
                // Takes the first source entry with a positive quantity. If none is positive,
                // writeQty ends on the last value and the row is skipped below.
                for (Map.Entry<String, BigDecimal> qtyMapEntry : srcEntryId_qtyMap.entrySet()) {
                    srcEntryId = qtyMapEntry.getKey();
                    // 缓存，如果小于零则不需要累计
                    writeQty = qtyMapEntry.getValue();
                    if (writeQty.compareTo(BigDecimal.ZERO) > 0) {
                        break;
                    } else {
                        continue;
                    }
                }
                // 已累计数量
                BigDecimal sumQty = CommonUtil.getBigDecimalPro(col.get(pro));
                // 行数量
                BigDecimal qty = BigDecimal.ZERO;
                // Base-unit fields are capped by basicqty and the other fields by qty, matching
                // the unit of pro.
                if ("sumreceiptbaseqty".equals(pro) || "suminstockbaseqty".equals(pro)) {
                    qty = CommonUtil.getBigDecimalPro(col.get("basicqty"));
                } else {
                    qty = CommonUtil.getBigDecimalPro(col.get("qty"));
                }
                if (null != writeQty && (null == writeQty || writeQty.compareTo(BigDecimal.ZERO) > 0)) {
                    BigDecimal restWriteQty = BigDecimal.ZERO;
                    // 是否关闭
                    boolean isAutoClose = false;
                    if ("audit".equals(operation)) {
                        boolean isBuildRelation = true;
                        BigDecimal realWriteQty = BigDecimal.ZERO;
                        // On audit with qty 10 and sum 4: writing 3 stores 7. Writing 8 stores 10,
                        // leaves 2 and applies 6. With the sum at 10, the row is skipped, and no
                        // relation or map update is made.
                        if (sumQty.compareTo(qty) < 0 && sumQty.add(writeQty).compareTo(qty) < 0) {
                            // 不存在超收，直接累加数量即可
                            col.set(pro, sumQty.add(writeQty));
                            // 再回写
                            setBaseQty(pro, col, materialObj, unitObj, basicUnitObj);
                            realWriteQty = writeQty;
                        } else if (sumQty.compareTo(qty) < 0 && sumQty.add(writeQty).compareTo(qty) >= 0) {
                            // 以原始行数量为最大可写入数量
                            col.set(pro, qty);
                            // 再回写
                            setBaseQty(pro, col, materialObj, unitObj, basicUnitObj);
                            restWriteQty = sumQty.add(writeQty).subtract(qty);
                            realWriteQty = writeQty.subtract(restWriteQty);
                        } else {
                            // 累计字段已达行数量，超收情况
                            isBuildRelation = false;
                            continue;
                        }
                        // 写入关系记录
                        if (isBuildRelation) {
                            DynamicObject writeRelation = CheckRelationUtil.createRelationObj(poEntryId, srcEntryId,
                                    col.getPkValue().toString(), realWriteQty);
                            CheckRelationUtil.setRelationData(salOut, writeRelation, writeData);
                            checkRelationList.add(writeRelation);
                        }

                    } else if ("delete".equals(operation)) {
                        // Computes whether the row was auto-closed from its quantities before the
                        // decrement, as the other write-back methods do.
                        BigDecimal sumReceiptQty = col.getBigDecimal("sumreceiptqty");
                        BigDecimal sumInstockQty = col.getBigDecimal("suminstockqty");
                        BigDecimal rejectQty = col.getBigDecimal("rejectqty");
                        BigDecimal sendQty = col.getBigDecimal("qty");
                        // 取接收数量与入库数量中的较大值
                        BigDecimal maxQty = sumReceiptQty.compareTo(sumInstockQty) > 0 ? sumReceiptQty : sumInstockQty;
                        // 再加上驳回数量
                        maxQty = maxQty.add(rejectQty);
                        // 如果最大值比行的数量还大，就自动关闭
                        if (maxQty.compareTo(sendQty) >= 0) {
                            isAutoClose = true;
                        }
                        // Subtracts and floors at zero, carrying the shortfall. Example: sum 3
                        // minus 5 stores 0 and leaves 2. setBaseQty then keeps the paired unit
                        // field in step.
                        if (sumQty.subtract(writeQty).compareTo(BigDecimal.ZERO) > 0) {
                            // 同步换算对应单位的累计数量
                            col.set(pro, sumQty.subtract(writeQty));
                            setBaseQty(pro, col, materialObj, unitObj, basicUnitObj);
                        } else {
                            col.set(pro, BigDecimal.ZERO);
                            // 同步换算对应单位的累计数量
                            setBaseQty(pro, col, materialObj, unitObj, basicUnitObj);
                            // 剩余数量 = （累计字段-要扣减的数量）的绝对值
                            restWriteQty = sumQty.subtract(writeQty).abs();
                        }
                    }
                    // 剩余数量
                    srcEntryId_qtyMap.put(srcEntryId, restWriteQty);
                    isUpdate = true;
                    // 更新发货单行的状态
                    updateSaloutEntryStatus(col, operation, isAutoClose, false);
                }
            }
            if (isUpdate) {
                updateDataList.add(salOut);
            }
        }
        // 更新物流状态
        updateCfmStatus(updateDataList.toArray(new DynamicObject[0]));
        // 数据批量保存
        Object[] objs = SRMStoreDataTraceHelper
                .saveStoreData(updateDataList.toArray(new DynamicObject[0]));
        log.info("###SaloutUtil updateReciptQtyOrInstockQty finished!" + Arrays.toString(objs));
        if (checkRelationList.size() > 0) {
            Object[] relationObjs = SRMStoreDataTraceHelper
                    .saveStoreData(checkRelationList.toArray(new DynamicObject[0]));
            log.info("###SaloutUtil updateReciptQtyOrInstockQty saveRelations!" + Arrays.toString(relationObjs));
        }
    }

    /**
     * After pro is written, mirrors it into its paired field. A base-unit field is converted into
     * the row unit, and a row-unit field into the base unit, using the row's material. Any other
     * pro leaves the paired fields untouched.
     */
    private static void setBaseQty(String pro, DynamicObject col, DynamicObject materialObj, DynamicObject unitObj,
                                   DynamicObject basicUnitObj) {
        if ("sumreceiptbaseqty".equals(pro)) {
            BigDecimal sumreceiptbaseqty = col.getBigDecimal(pro);
            BigDecimal sumreceiptqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumreceiptbaseqty, unitObj);
            col.set("sumreceiptqty", sumreceiptqty);
        } else if ("sumreceiptqty".equals(pro)) {
            BigDecimal sumreceiptqty = col.getBigDecimal(pro);
            BigDecimal sumreceiptbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumreceiptqty, basicUnitObj);
            col.set("sumreceiptbaseqty", sumreceiptbaseqty);
        } else if ("suminstockbaseqty".equals(pro)) {
            BigDecimal suminstockbaseqty = col.getBigDecimal(pro);
            BigDecimal suminstockqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, suminstockbaseqty, unitObj);
            col.set("suminstockqty", suminstockqty);
        } else if ("suminstockqty".equals(pro)) {
            BigDecimal suminstockqty = col.getBigDecimal(pro);
            BigDecimal suminstockbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, suminstockqty, basicUnitObj);
            col.set("suminstockbaseqty", suminstockbaseqty);
        }
    }

}
