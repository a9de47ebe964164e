/*
 * Recomputes running totals on purchase order lines, and on the outsourcing-issue and
 * acceptance-application lines tied to them, when receipt, in-stock or return documents are
 * processed. Each public entry point gathers the order line ids (poentryid) from the incoming
 * documents and locks them all through MutexUtil. If only some locks are granted, it releases them
 * all and reschedules itself on a thread pool after a delay, up to a fixed retry count. Under the
 * lock, totals are rebuilt from every audited document that references those order lines,
 * excluding the incoming ones on "unaudit" and narrowed by extension-plugin filters. The totals
 * are set on loaded entities, passed to SRMStoreDataTraceHelper.saveStoreData, and line close
 * states are refreshed.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.thread.ThreadPoolServiceFactory;
import kd.sdk.scm.common.extpoint.IPurRecOrInvWriteBackQfilterSupport;

/**
 * @description 收货单、入库单、采购退货单 审核、反审核 的 反写处理
 */
public class RecOrInvWriteBackUtil {

    /**
     * Shared logger for lock failures, retry progress and the message logged when retries are
     * given up.
     */
    private static Log log = LogFactory.getLog(RecOrInvWriteBackUtil.class);

    /** 异步重试最大次数 */
    private static final int ASYNC_RETRY_MAX = 5;
    /** 异步重试延迟(毫秒) */
    private static final long ASYNC_RETRY_DELAY = 3000L;
    /** 线程池任务类型 */
    private static final String THREAD_POOL_TASK_TYPE = "scm.pur.PUR_WORKER";

    /**
     * 批量尝试加锁，返回成功加锁的poentryid集合
     * 若全部加锁成功返回全部集合，否则返回空集合(部分成功时会释放已加的锁)
     *
     * @param poentryids 待加锁的poentryid集合
     * @return 成功加锁的poentryid集合，全部未成功则返回空
     */
    private static Set<String> tryBatchLock(Set<String> poentryids) {
        // Builds the lock set from MutexUtil.batchRequest results under the
        // "pur_order"/"writeback" pair; only keys mapped to Boolean.TRUE count as locked. The
        // outcome is all or nothing: for three ids where one lock is refused, the two acquired
        // keys are released and an empty set comes back, so callers read emptiness as "retry
        // later". A null result map leaves lockedKeys empty and lands in the same branch. Every
        // caller in this class passes a non-empty set, so an empty return never means there was
        // nothing to lock.
        Set<String> lockedKeys = new HashSet<>(poentryids.size());
        Map<String, Boolean> lockResult = MutexUtil.batchRequest(poentryids, "pur_order", "writeback");
        if (lockResult != null) {
            lockResult.forEach((k, v) -> {
                if (Boolean.TRUE.equals(v)) {
                    lockedKeys.add(k);
                }
            });
        }
        // Any shortfall against the request size counts as failure for the whole batch.
        if (lockedKeys.size() < poentryids.size()) {
            // 部分失败，整批释放已加锁的key
            if (!lockedKeys.isEmpty()) {
                MutexUtil.batchRelease(lockedKeys, "pur_order", "writeback");
            }
            // The set difference is built only for the warning text; it does not change what is
            // released or returned.
            Set<String> failedKeys = new HashSet<>(poentryids);
            failedKeys.removeAll(lockedKeys);
            log.warn("反写加锁部分失败，失败poentryid: " + failedKeys + "，整批释放并异步重试");
            return new HashSet<>();
        }
        return lockedKeys;
    }

    /**
     * 异步重试反写
     *
     * @param failedDyoList 加锁失败的单据列表
     * @param operator      操作标识
     * @param retryCount    当前重试次数
     * @param writeBackType 反写类型: receipt=收货, instock=入库, return=退货
     */
    private static void scheduleAsyncRetry(List<DynamicObject> failedDyoList, String operator, int retryCount, String writeBackType) {
        // retryCount is the number of retries already made: the first call arrives with 0, each
        // scheduled task re-enters with retryCount + 1, and a call arriving with 5 logs and stops.
        // A batch therefore gets its first attempt plus at most five delayed retries, with at
        // least 15 seconds of sleeping in total (5 × 3000 ms). An empty list returns quietly
        // without scheduling anything.
        if (CollectionUtils.isEmpty(failedDyoList) || retryCount >= ASYNC_RETRY_MAX) {
            if (retryCount >= ASYNC_RETRY_MAX) {
                log.error("反写异步重试已达最大次数(" + ASYNC_RETRY_MAX + ")，writeBackType=" + writeBackType + "，放弃重试");
            }
            return;
        }
        // The request context is captured on the calling thread and handed to the pool, so the
        // retry runs under the caller's context rather than whatever the worker thread holds.
        RequestContext ctx = RequestContext.get();
        // The whole task, delay included, runs on a pool thread under the task type constant, so
        // the caller returns at once and the write-back finishes later with no result reported
        // back to it.
        ThreadPoolServiceFactory.create().execute(() -> {
            try {
                // 延迟后重试
                Thread.sleep(ASYNC_RETRY_DELAY);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the task ends without scheduling further
                // retries, so that batch is not written back by this path.
                Thread.currentThread().interrupt();
                return;
            }
            log.info("反写异步重试第" + (retryCount + 1) + "次，writeBackType=" + writeBackType + "，单据数=" + failedDyoList.size());
            try {
                // Dispatches on the literal type passed by each do* method; the chosen method
                // re-collects ids, tries the locks again and may schedule the next retry itself.
                switch (writeBackType) {
                    case "receipt":
                        doWriteBackSumReceiveQtyOrAmount(failedDyoList, operator, retryCount + 1);
                        break;
                    case "instock":
                        doWriteBackSumInstockQty(failedDyoList, operator, retryCount + 1);
                        break;
                    case "return":
                        doWriteBackPurOrderSumRetQty(failedDyoList, operator, retryCount + 1);
                        break;
                    default:
                        log.error("未知的反写类型: " + writeBackType);
                        break;
                }
            } catch (Exception e) {
                // Exceptions from the retried write-back are logged and not rethrown, since
                // nothing waits on the pool task.
                log.error("反写异步重试异常，writeBackType=" + writeBackType, e);
            }
        }, THREAD_POOL_TASK_TYPE, ctx, null);
    }

    /**
     * @param dyoList 数据对象列表
     * @param operator 操作标识
     * @description 采购退货单反写--逻辑处理（线程池+分布式锁方式）
     */
    public static void writeBackPurOrderSumRetQty(List<DynamicObject> dyoList, String operator) {
        // Starts with retryCount 0; the same method body also serves the later asynchronous
        // retries.
        doWriteBackPurOrderSumRetQty(dyoList, operator, 0);
    }

    /**
     * 采购退货单反写--执行或异步重试
     */
    private static void doWriteBackPurOrderSumRetQty(List<DynamicObject> dyoList, String operator, int retryCount) {
        // 第一步：收集待加锁的 采购退货单明细行poentryid
        Set<String> poentryidSet = new HashSet<>(16);
        // pkValueIds holds the ids of the incoming documents so that, on "unaudit", each history
        // query can leave them out of the totals.
        List<Object> pkValueIds = new ArrayList<>(8);
        for (DynamicObject dy : dyoList) {
            Object pkValue = dy.getPkValue();
            pkValueIds.add(pkValue);

            DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
            // Blank poentryids are dropped, so documents whose lines reference no order line add
            // nothing to lock.
            dyentrys.stream()
                    .map(entry -> entry.getString("poentryid"))
                    .filter(StringUtils::isNotBlank)
                    .forEach(poentryidSet::add);
        }
        // With no order line referenced there is nothing to lock or recompute, so the method
        // returns without scheduling a retry.
        if (CollectionUtils.isEmpty(poentryidSet)) {
            return;
        }
        // 第二步：批量尝试加锁，全部成功才继续处理
        Set<String> lockedKeys = tryBatchLock(poentryidSet);
        if (lockedKeys.isEmpty()) {
            // The full original list is rescheduled, not just the failing lines, because
            // tryBatchLock has already released every lock it took.
            scheduleAsyncRetry(dyoList, operator, retryCount, "return");
            return;
        }
        // 第三步：在锁内复用原方法处理反写逻辑
        try {
            // lockedKeys equals the collected set here, since tryBatchLock returns either all ids
            // or none. The release in finally runs even when the recomputation throws, so a
            // failure does not leave these order lines locked against later batches.
            Set<String> writeBackSet = new HashSet<>(lockedKeys);
            writeBackPurOrder(pkValueIds, writeBackSet, operator);
        } finally {
            // 第四步：释放所有poentryid的锁
            MutexUtil.batchRelease(lockedKeys, "pur_order", "writeback");
        }
    }

    /**
     * Returns the receipt-side extension filter: a "1=1" base ANDed with the non-null
     * getExtPurReceiptQFilter result of each plugin registered under
     * "SCM_PUR_RECORINV_WRITEBACK_QFILTER_SUPPORT", with PurRecOrInvWriteBackServiceSupportDefault
     * given to PluginProxy as the default. The result of qf.and is not reassigned, so the
     * combination relies on and extending qf itself. With no plugins the base filter is returned,
     * so callers always receive a non-null filter.
     */
    private static QFilter getExtPurReceiptQFilter() {

        IPurRecOrInvWriteBackQfilterSupport defaultSupport = new PurRecOrInvWriteBackServiceSupportDefault();
        PluginProxy<IPurRecOrInvWriteBackQfilterSupport> pluginProxy = PluginProxy.create(defaultSupport,
                IPurRecOrInvWriteBackQfilterSupport.class, "SCM_PUR_RECORINV_WRITEBACK_QFILTER_SUPPORT", null);
        List<IPurRecOrInvWriteBackQfilterSupport> extendPlugin = pluginProxy.getPlugins();
        QFilter qf = QFilter.of("1=1");
        if (extendPlugin == null || extendPlugin.isEmpty()) {
            return qf;
        }
        extendPlugin.forEach(p -> {
            QFilter qfilter = p.getExtPurReceiptQFilter();
            if (qfilter != null) {
                qf.and(qfilter);
            }
        });

        return qf;
    }

    /**
     * Same construction as the receipt filter, but each plugin contributes through
     * getExtPurInstockQFilter; all in-stock queries use it, including the return-direction one.
     */
    private static QFilter getExtPurInstockQFilter() {

        IPurRecOrInvWriteBackQfilterSupport defaultSupport = new PurRecOrInvWriteBackServiceSupportDefault();
        PluginProxy<IPurRecOrInvWriteBackQfilterSupport> pluginProxy = PluginProxy.create(defaultSupport, IPurRecOrInvWriteBackQfilterSupport.class, "SCM_PUR_RECORINV_WRITEBACK_QFILTER_SUPPORT", null);
        List<IPurRecOrInvWriteBackQfilterSupport> extendPlugin = pluginProxy.getPlugins();
        QFilter qf = QFilter.of("1=1");
        if (extendPlugin == null || extendPlugin.isEmpty()) {
            return qf;
        }
        extendPlugin.forEach(p -> {
            QFilter qfilter = p.getExtPurInstockQFilter();
            if (qfilter != null) {
                qf.and(qfilter);
            }
        });
        return qf;
    }

    /**
     * Same construction again with getExtPurReturnQFilter; only getReturnBaseQty uses it, for the
     * pur_return query.
     */
    private static QFilter getExtPurReturnQFilter() {

        IPurRecOrInvWriteBackQfilterSupport defaultSupport = new PurRecOrInvWriteBackServiceSupportDefault();
        PluginProxy<IPurRecOrInvWriteBackQfilterSupport> pluginProxy = PluginProxy.create(defaultSupport, IPurRecOrInvWriteBackQfilterSupport.class, "SCM_PUR_RECORINV_WRITEBACK_QFILTER_SUPPORT", null);
        List<IPurRecOrInvWriteBackQfilterSupport> extendPlugin = pluginProxy.getPlugins();
        QFilter qf = QFilter.of("1=1");
        if (extendPlugin == null || extendPlugin.isEmpty()) {
            return qf;
        }
        extendPlugin.forEach(p -> {
            QFilter qfilter = p.getExtPurReturnQFilter();
            if (qfilter != null) {
                qf.and(qfilter);
            }
        });

        return qf;
    }

    /**
     * Recomputes the return-related totals on each order line in poentryidSet from three history
     * sources; every figure is rebuilt from audited documents rather than adjusted by the incoming
     * ones. It must run while the caller holds the locks on those ids.
     */
    private static void writeBackPurOrder(List<Object> pkValueIds, Set<String> poentryidSet, String operator) {

        if (CollectionUtils.isEmpty(poentryidSet)) {
            return;
        }

        // Each helper fills two caller-owned maps keyed by poentryid: the base-quantity total over
        // all matching documents, and the total over only those whose replenishtype is "1".
        Map<String, BigDecimal> receiptPoentryBaseQty = new HashMap<>(8);
        Map<String, BigDecimal> receiptRefundBaseQty = new HashMap<>(8);
        getReceiptBaseQty(pkValueIds, poentryidSet, operator, receiptPoentryBaseQty, receiptRefundBaseQty);

        Map<String, BigDecimal> returnPoentryBaseQty = new HashMap<>(8);
        Map<String, BigDecimal> returnRefundBaseQty = new HashMap<>(8);
        getReturnBaseQty(pkValueIds, poentryidSet, operator, returnPoentryBaseQty, returnRefundBaseQty);

        Map<String, BigDecimal> instockPoentryBaseQty = new HashMap<>(8);
        Map<String, BigDecimal> instockRefundBaseQty = new HashMap<>(8);
        // Only in-stock documents with businessdirect "return" count here, which keeps ordinary
        // inbound quantities out of the return totals.
        getInstockBaseQty(pkValueIds, poentryidSet, operator, instockPoentryBaseQty, instockRefundBaseQty, "return");

        // 更新订单明细行字段
        DynamicObject[] purOrders = RecOrInvWriteBackUtil.queryPurOrderByPoentryids(new ArrayList<>(poentryidSet));
        List<Object> pkids = new ArrayList<>(8);
        for (DynamicObject obj : purOrders) {
            pkids.add(obj.getPkValue());

            DynamicObjectCollection entryDys = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryDys) {

                // Acceptance lines under amount control are left untouched; their totals come from
                // the tax-amount pass instead.
                if (RecOrInvWriteBackUtil.isAcceptanceWithAmountControl(entry)) {
                    continue;
                }

                String poentryid = entry.getString("poentryid");
                // Lines of the same order that are not in the locked set are skipped, so their
                // stored totals stay as they are.
                if (!poentryidSet.contains(poentryid)) {
                    continue;
                }

                DynamicObject material = entry.getDynamicObject("material");
                // A missing material passes 0 into the unit conversion; the cast assumes the
                // primary key is a Long.
                Long materialId = 0L;
                if (material != null) {
                    materialId = (Long) material.getPkValue();
                }
                DynamicObject basicunit = entry.getDynamicObject("basicunit");
                DynamicObject unit = entry.getDynamicObject("unit");
                // 1 sumrecretbaseqty: 退货数量
                BigDecimal baseQty = receiptPoentryBaseQty.get(poentryid) == null ? BigDecimal.ZERO : receiptPoentryBaseQty.get(poentryid).abs();
                entry.set("sumrecretbaseqty", baseQty);
                Long baseUnitId = null;
                if (basicunit != null) {
                    baseUnitId = (Long) basicunit.getPkValue();
                }
                // Converts the base total into the line's own unit; a null base unit id is passed
                // through when the line has no base unit.
                BigDecimal receiptqty = CommonUtil.getDesQtyConv(materialId, baseUnitId, baseQty, unit);
                entry.set("sumrecretqty", receiptqty.abs());

                // 2 sumrefundqty: 补货数=采购订单退货单补货数（当数量为负时取相反数）+采购订单补货采购收货单补货数（当数量为负时取相反数）+采购订单补货采购入库单补货数（当数量为负时取相反数）
                BigDecimal receiptRefBaseQty = receiptRefundBaseQty.get(poentryid) == null ? BigDecimal.ZERO : receiptRefundBaseQty.get(poentryid).abs();
                BigDecimal returnRefBaseQty = returnRefundBaseQty.get(poentryid) == null ? BigDecimal.ZERO : returnRefundBaseQty.get(poentryid).abs();
                BigDecimal instockRefBaseQty = instockRefundBaseQty.get(poentryid) == null ? BigDecimal.ZERO : instockRefundBaseQty.get(poentryid).abs();
                BigDecimal sumrefundbaseqty = receiptRefBaseQty.add(returnRefBaseQty).add(instockRefBaseQty);
                entry.set("sumrefundbaseqty", sumrefundbaseqty);
                BigDecimal sumrefundqty = CommonUtil.getDesQtyConv(materialId, baseUnitId, sumrefundbaseqty, unit);
                entry.set("sumrefundqty", sumrefundqty.abs());

                // 3 suminstockretbaseqty: 折本数量=采购退货单退货数量（当数量为负时取相反数）+采购订单折本采购入库单退料数量（当数量为负时取相反数）
                BigDecimal returnBaseQty = returnPoentryBaseQty.get(poentryid) == null ? BigDecimal.ZERO : returnPoentryBaseQty.get(poentryid).abs();
                BigDecimal instockBaseQty = instockPoentryBaseQty.get(poentryid) == null ? BigDecimal.ZERO : instockPoentryBaseQty.get(poentryid).abs();
                // Quantities from pur_return and from return-direction in-stock documents add up
                // here; totals of 2 and 3 give suminstockretbaseqty 5.
                BigDecimal suminstockretbaseqty = returnBaseQty.add(instockBaseQty);
                entry.set("suminstockretbaseqty", suminstockretbaseqty);
                BigDecimal suminstockretqty = CommonUtil.getDesQtyConv(materialId, baseUnitId, suminstockretbaseqty, unit);
                entry.set("suminstockretqty", suminstockretqty);

            }
        }
        // Saving and the confirm/close status update happen once per call for all loaded orders,
        // after every line has been set; the status update is keyed by the collected order ids.
        if (purOrders != null && purOrders.length > 0) {
            // 数据追踪
            SRMStoreDataTraceHelper.saveStoreData(purOrders);
            OrderUtil.updateOrderCfmStatusByPks(pkids.toArray(), "pur_order");
        }
    }

    /**
     * Fills the two receipt maps from audited pur_receipt documents flagged isreturn that
     * reference the locked order lines.
     */
    private static void getReceiptBaseQty(List<Object> pkValueIds, Set<String> poentryidSet, String operator,
                                          Map<String, BigDecimal> receiptPoentryBaseQty, Map<String, BigDecimal> receiptRefundBaseQty) {
        // 查询订单上所有的退货类采购收货单
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poentryidSet);
        qFilter.and("isreturn", "=", true);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // On "unaudit" the incoming documents are excluded by id, so the rebuilt totals drop their
        // quantities; for any other operator they are counted like every other audited document.
        if ("unaudit".equals(operator)) {
            qFilter.and("id", "not in", pkValueIds);
        }
        // The plugin filter is ANDed last, so extensions can only narrow the set of counted
        // documents.
        QFilter extQFilter = getExtPurReceiptQFilter();
        if (extQFilter != null) {
            qFilter.and(extQFilter);
        }

        // Rows come back one per material entry, so a document with several lines on the same
        // order line contributes each of those rows.
        DynamicObjectCollection allReceipts = QueryServiceHelper.query("pur_receipt",
                "id,replenishtype,materialentry.material material,materialentry.id entryId,materialentry.poentryid poentryid,materialentry.qty qty,materialentry.unit unit," +
                        "materialentry.basicqty basicqty,materialentry.basicunit basicunit",
                new QFilter[]{qFilter});

        // 采购订单明细ID累计（收货）基本单位数量
        Map<String, BigDecimal> poentryBaseQtyMap = getbaseQty(allReceipts, "poentryid");
        receiptPoentryBaseQty.putAll(poentryBaseQtyMap);

        List<DynamicObject> refundReceipts = new ArrayList<>(8);
        for (DynamicObject dy : allReceipts) {
            // replenishtype "1" marks the rows that also count toward the refund total; these rows
            // still count in the main total as well.
            if ("1".equals(dy.getString("replenishtype"))) {
                refundReceipts.add(dy);
            }
        }

        // 采购订单明细ID累计（收货）补货基本单位数量
        Map<String, BigDecimal> refundBaseQtyMap = getbaseQty(refundReceipts, "poentryid");
        receiptRefundBaseQty.putAll(refundBaseQtyMap);
    }

    /**
     * Same shape as getReceiptBaseQty over pur_return, without an isreturn condition and with the
     * return extension filter.
     */
    private static void getReturnBaseQty(List<Object> pkValueIds, Set<String> poentryidSet, String operator,
                                         Map<String, BigDecimal> returnPoentryBaseQty, Map<String, BigDecimal> returnRefundBaseQty) {
        // 查询订单上所有的采购退单
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poentryidSet);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if ("unaudit".equals(operator)) {
            qFilter.and("id", "not in", pkValueIds);
        }
        QFilter extQFilter = getExtPurReturnQFilter();
        if (extQFilter != null) {
            qFilter.and(extQFilter);
        }

        DynamicObjectCollection allReturns = QueryServiceHelper.query("pur_return",
                "id,replenishtype,materialentry.material material,materialentry.id entryId,materialentry.poentryid poentryid,materialentry.qty qty,materialentry.unit unit," +
                        "materialentry.basicqty basicqty,materialentry.basicunit basicunit",
                new QFilter[]{qFilter});

        // 采购订单明细ID累计（退货）基本单位数量
        Map<String, BigDecimal> poentryBaseQtyMap = getbaseQty(allReturns, "poentryid");
        returnPoentryBaseQty.putAll(poentryBaseQtyMap);

        List<DynamicObject> refundReturns = new ArrayList<>(8);
        for (DynamicObject dy : allReturns) {
            if ("1".equals(dy.getString("replenishtype"))) {
                refundReturns.add(dy);
            }
        }

        // 采购订单明细ID累计（退货）补货基本单位数量
        Map<String, BigDecimal> refundBaseQtyMap = getbaseQty(refundReturns, "poentryid");
        returnRefundBaseQty.putAll(refundBaseQtyMap);
    }

    /**
     * Same shape over pur_instock, with businessdirect fixed by the caller; the return write-back
     * passes "return".
     */
    private static void getInstockBaseQty(List<Object> pkValueIds, Set<String> poentryidSet, String operator,
                                          Map<String, BigDecimal> instockPoentryBaseQty, Map<String, BigDecimal> instockRefundBaseQty, String businessdirect) {

        // 查询订单上所有的采购入库单
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poentryidSet);
        qFilter.and("businessdirect", "=", businessdirect);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if ("unaudit".equals(operator)) {
            qFilter.and("id", "not in", pkValueIds);
        }
        QFilter extQFilter = getExtPurInstockQFilter();
        if (extQFilter != null) {
            qFilter.and(extQFilter);
        }

        DynamicObjectCollection allInstocks = QueryServiceHelper.query("pur_instock",
                "id,replenishtype,materialentry.material material,materialentry.id entryId,materialentry.poentryid poentryid,materialentry.qty qty,materialentry.unit unit," +
                        "materialentry.basicqty basicqty,materialentry.basicunit basicunit",
                new QFilter[]{qFilter});

        // 采购订单明细ID累计（入库）基本单位数量
        Map<String, BigDecimal> poentryBaseQtyMap = getbaseQty(allInstocks, "poentryid");
        instockPoentryBaseQty.putAll(poentryBaseQtyMap);

        List<DynamicObject> refundInstocks = new ArrayList<>(8);
        for (DynamicObject dy : allInstocks) {
            if ("1".equals(dy.getString("replenishtype"))) {
                refundInstocks.add(dy);
            }
        }

        // 采购订单明细ID累计（入库）补货基本单位数量
        Map<String, BigDecimal> refundBaseQtyMap = getbaseQty(refundInstocks, "poentryid");
        instockRefundBaseQty.putAll(refundBaseQtyMap);
    }

    /**
     * @param dyoList 数据对象列表
     * @param operator 操作标识
     * @description 采购收货单/采购委外发放反写--逻辑处理
     */
    public static void writeBackSumReceiveQtyOrAmount(List<DynamicObject> dyoList, String operator) {
        // Entry point for receipt documents; retries re-enter through
        // doWriteBackSumReceiveQtyOrAmount with a growing count.
        doWriteBackSumReceiveQtyOrAmount(dyoList, operator, 0);
    }

    /**
     * 采购收货单/采购委外发放反写--执行或异步重试
     */
    private static void doWriteBackSumReceiveQtyOrAmount(List<DynamicObject> dyoList, String operator, int retryCount) {
        // 第一步：收集待加锁的 采购收货单明细行poentryid
        Set<String> lockPoentryids = new HashSet<>(16);
        // Lock ids are taken from every line whatever its line type, so the quantity and amount
        // passes for one order line run under the same lock.
        for (DynamicObject dy : dyoList){
            DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject dyentry : dyentrys){
                String poentryid = dyentry.getString("poentryid");
                if (StringUtils.isNotBlank(poentryid)){
                    lockPoentryids.add(poentryid);
                }
            }
        }
        if (CollectionUtils.isEmpty(lockPoentryids)){
            return;
        }
        // 第二步：批量尝试加锁，全部成功才继续处理
        Set<String> lockedKeys = tryBatchLock(lockPoentryids);
        if (lockedKeys.isEmpty()) {
            scheduleAsyncRetry(dyoList, operator, retryCount, "receipt");
            return;
        }
        // 第三步：在锁内处理反写逻辑
        try {
            // These four lists are filled by queryHistoryReceipt as output parameters and are
            // shared by both passes below.
            List<String> poentryids = new ArrayList<>(8);
            List<Long> saloutentryids = new ArrayList<>(8);
            List<String> poentryidNoSaloutentryids = new ArrayList<>(8);
            List<Object> pkValueIds = new ArrayList<>(8);
            // 区分收货数量和验收金额反写对象,供后续判断使用
            List<DynamicObject> acceptanceWriteBackDy = new ArrayList<>(8);
            List<DynamicObject> qtyWriteBackDy = new ArrayList<>(8);
            // Sends each document to the amount list, the quantity list or both, according to its
            // lines.
            splitReceiveDy(dyoList, acceptanceWriteBackDy, qtyWriteBackDy);

            //数量类型反写（按照基本单位数量反写）
            if (!CollectionUtils.isEmpty(qtyWriteBackDy)) {
                // The false flag makes queryHistoryReceipt keep only lines not under acceptance
                // amount control, so order quantity totals are rebuilt only for those lines.
                DynamicObjectCollection allReceipts = queryHistoryReceipt(operator, poentryids, saloutentryids, poentryidNoSaloutentryids, pkValueIds, qtyWriteBackDy, false);
                // 采购订单明细ID累计（收货）基本单位数量
                Map<String, BigDecimal> poentryBaseQty = getbaseQty(allReceipts, "poentryid");
                // 更新采购订单明细行字段sumreceiptbaseqty基本单位累计收货数量、sumreceiptqty累计收货数量
                writeBackOrderSumRecOrInvQty(poentryBaseQty, poentryids, "sumreceiptbaseqty", "sumreceiptqty");
                // 更新采购订单关联的采购委外发放明细行字段sumreceiptbaseqty基本单位累计收货数量、sumreceiptqty累计收货数量
                writeBackSaloutstockSumRecOrInvQty(allReceipts, poentryids, saloutentryids, poentryidNoSaloutentryids, poentryBaseQty, operator, "sumreceiptbaseqty", "sumreceiptqty");
            }

            //金额类型反写（基于金额反写的逻辑处理）
            if (!CollectionUtils.isEmpty(acceptanceWriteBackDy)) {
                // The lists are cleared because queryHistoryReceipt appends to them; without this
                // the amount pass would inherit the quantity pass's ids and rows.
                poentryids.clear();
                saloutentryids.clear();
                poentryidNoSaloutentryids.clear();
                pkValueIds.clear();
                // 重查一份数据，包含行税额字段
                DynamicObjectCollection allReceipts = queryHistoryReceipt(operator, poentryids, saloutentryids, poentryidNoSaloutentryids, pkValueIds, acceptanceWriteBackDy, true);
                // 更新采购订单明细行字段sumaccepttaxamount累计验收含税金额
                writeBackOrderSumAcceptTaxAmount(poentryids, allReceipts);

                // 更新采购订单关联的采购验收申请明细行字段上验收含税金额字段sumaccepttaxamount（区分下推单据）
                writeBackAcceptApplySumAcceptTaxAmount(operator, poentryids, saloutentryids, poentryidNoSaloutentryids, allReceipts);
            }
        } finally {
            // 第四步：释放所有poentryid的锁
            MutexUtil.batchRelease(lockedKeys, "pur_order", "writeback");
        }
    }

    /**
     * Rebuilds sumaccepttaxamount on acceptance-application lines tied to the order lines in three
     * passes. First every matched line is zeroed, then lines named by a receipt row's
     * saloutentryid are set. Last, receipt amounts without a source are spread over the lines in
     * bill date and creation order. Close status is refreshed in amount mode after each change.
     */
    private static void writeBackAcceptApplySumAcceptTaxAmount(String operator, List<String> poentryids, List<Long> saloutentryids, List<String> poentryidNoSaloutentryids, DynamicObjectCollection allReceipts) {
        DynamicObject[] acceptApplys = queryPurAcceptApplyByPoentryids(poentryids, "materialentry.poentryid");
        // Without a linked acceptance application there is nothing to update or save.
        if (acceptApplys == null || acceptApplys.length == 0){
            return;
        }
        List<Object> pkids = new ArrayList<>(8);
        for (DynamicObject obj : acceptApplys) {
            pkids.add(obj.getPkValue());
            DynamicObjectCollection entryDys = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryDys) {
                String poentryid = entry.getString("poentryid");
                if (!poentryids.contains(poentryid)) {
                    continue;
                }
                // Zeroing first makes a line that no receipt points to end at 0 rather than keep
                // an old total.
                entry.set("sumaccepttaxamount", BigDecimal.ZERO);
                updateSaloutEntryStatus(entry, operator, true);
            }
        }
        // 按源单明细id反写验收含税金额
        if (!CollectionUtils.isEmpty(saloutentryids)) {
            // Sums receipt taxamount per saloutentryid; rows whose saloutentryid is 0 are left out
            // by getTaxAmount.
            Map<String, BigDecimal> saloutentryidTaxAmount = getTaxAmount(allReceipts, "saloutentryid");
            // When the sum map is empty the method returns here, before both the unsourced pass
            // and the save at the end.
            if (CollectionUtils.isEmpty(saloutentryidTaxAmount)) {
                return;
            }
            for (DynamicObject obj : acceptApplys) {
                pkids.add(obj.getPkValue());
                DynamicObjectCollection entryDys = obj.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryDys) {
                    // 采购验收申请明细id
                    Object pkValue = entry.getPkValue();
                    // The application line's primary key, as text, is compared with the
                    // saloutentryid keys built from the receipt rows.
                    String entryId = String.valueOf(pkValue);
                    if (saloutentryidTaxAmount.containsKey(entryId)) {
                        BigDecimal sumaccepttaxamount = saloutentryidTaxAmount.get(entryId) == null ? BigDecimal.ZERO : saloutentryidTaxAmount.get(entryId);
                        entry.set("sumaccepttaxamount", sumaccepttaxamount);
                    }
                    // Status is refreshed for every line in this pass, matched or not.
                    updateSaloutEntryStatus(entry, operator, true);
                }
            }
        }

        // When this parameter is true the unsourced amounts are not distributed, and only lines
        // named by a saloutentryid are set.
        Boolean ispassivewriteback = ParamBillUtils.ispassivewriteback();

        if (!CollectionUtils.isEmpty(poentryidNoSaloutentryids) && !ispassivewriteback) {
            // The pool per order line holds the tax amount of receipt rows without a
            // saloutentryid; a copy is drawn down as lines are filled.
            Map<String, BigDecimal> poentryidTaxAmount = getTaxAmountNoSource(allReceipts, "poentryid");
            Map<String, BigDecimal> writeBackpoentryidTaxAmount = new HashMap<>(8);
            writeBackpoentryidTaxAmount.putAll(poentryidTaxAmount);
            // 按单据顺序依次分配无源单据的含税金额
            for (DynamicObject obj : acceptApplys) {
                DynamicObjectCollection entryDys = obj.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryDys) {

                    BigDecimal oldSumacceptTaxAmount = entry.getBigDecimal("sumaccepttaxamount");
                    BigDecimal taxamount = entry.getBigDecimal("taxamount");
                    String poentryid = entry.getString("poentryid");
                    // Lines already at or above their taxamount are skipped and take nothing from
                    // the pool.
                    if (!poentryids.contains(poentryid) || oldSumacceptTaxAmount.compareTo(taxamount) >= 0) {
                        continue;
                    }

                    // 更新值为本单明细行上的验收含税金额+上游单据累计收货/入库含税金额
                    BigDecimal newTaxAmount = writeBackpoentryidTaxAmount.get(poentryid) == null ? BigDecimal.ZERO : writeBackpoentryidTaxAmount.get(poentryid);
                    // The line's current value is added to the pool before capping, and any excess
                    // over taxamount carries on to the next line. For a line at 30 with taxamount
                    // 100 and a pool of 100, the line becomes 100 and 30 carries on.
                    newTaxAmount = newTaxAmount.add(oldSumacceptTaxAmount);
                    BigDecimal newReceiptTaxAmount = BigDecimal.ZERO;
                    if (newTaxAmount.compareTo(taxamount) > 0) {
                        newReceiptTaxAmount = taxamount;
                        writeBackpoentryidTaxAmount.put(poentryid, newTaxAmount.subtract(newReceiptTaxAmount));
                    } else {
                        newReceiptTaxAmount = newTaxAmount;
                        writeBackpoentryidTaxAmount.put(poentryid, BigDecimal.ZERO);
                    }
                    if (newReceiptTaxAmount != null) {
                        entry.set("sumaccepttaxamount", newReceiptTaxAmount);
                    }
                    // 更新明细行关闭状态
                    updateSaloutEntryStatus(entry, operator, true);
                }
            }
        }

        // The save and the confirm status update cover every loaded application, keyed by the
        // collected ids.
        if (acceptApplys != null && acceptApplys.length > 0) {
            // 数据追踪
            SRMStoreDataTraceHelper.saveStoreData(acceptApplys);
            SaloutUtil.updateCfmStatusByPks(pkids.toArray(), "pur_accept_apply");
        }
    }

    /**
     * Sets sumaccepttaxamount on each order line in poentryids to the summed taxamount of the
     * queried receipt rows for that line, or to zero when no row remains.
     */
    private static void writeBackOrderSumAcceptTaxAmount(List<String> poentryids, DynamicObjectCollection allReceipts) {
        if (CollectionUtils.isEmpty(poentryids)) {
            return;
        }
        // 采购订单明细ID累计（收货/入库）含税金额
        Map<String, BigDecimal> poentryTaxAmount = getTaxAmount(allReceipts, "poentryid");

        // 更新采购订单明细行字段
        DynamicObject[] purOrders = queryPurOrderByPoentryids(poentryids);

        List<Object> pkids = new ArrayList<>(8);
        // Loaded lines outside poentryids keep their stored values.
        for (DynamicObject obj : purOrders) {
            pkids.add(obj.getPkValue());
            DynamicObjectCollection entryDys = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryDys) {

                String poentryid = entry.getString("poentryid");
                if (!poentryids.contains(poentryid)) {
                    continue;
                }

                BigDecimal sumaccepttaxamount = poentryTaxAmount.get(poentryid) == null ? BigDecimal.ZERO : poentryTaxAmount.get(poentryid);
                entry.set("sumaccepttaxamount", sumaccepttaxamount);

            }
        }
        if (purOrders != null && purOrders.length > 0) {
            // 数据追踪
            SRMStoreDataTraceHelper.saveStoreData(purOrders);
            // 更新采购订单关闭状态
            OrderUtil.updateOrderCfmStatusByPks(pkids.toArray(), "pur_order");
        }
    }

    /**
     * Splits documents by line type for the two receipt passes; both target lists are filled in
     * place.
     */
    private static void splitReceiveDy(List<DynamicObject> dyoList, List<DynamicObject> acceptanceWriteBackDy, List<DynamicObject> qtyWriteBackDy) {
        for (DynamicObject obj : dyoList) {
            handleDynamicObject(obj, acceptanceWriteBackDy, qtyWriteBackDy);
        }
    }

    /**
     * Each line adds its whole document, so a document with three lines is added three times and
     * one with mixed lines lands in both lists; queryHistoryReceipt then picks lines by the same
     * test. A document with no lines goes to neither list.
     */
    private static void handleDynamicObject(DynamicObject obj, List<DynamicObject> acceptanceWriteBackDy, List<DynamicObject> qtyWriteBackDy) {
        DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
        if (cols != null && !cols.isEmpty()) {
            for (DynamicObject entry : cols) {
                if (isAcceptanceWithAmountControl(entry)) {
                    acceptanceWriteBackDy.add(obj);
                } else {
                    qtyWriteBackDy.add(obj);
                }
            }
        }
    }

    /**
     * @param entry 收货单明细行
     * @description 判断明细行是否为验收行类型且受金额控制
     */
    private static boolean isAcceptanceWithAmountControl(DynamicObject entry) {
        // 验收
        boolean isLineTypeacceptance = LineTypeUtil.isLineTypeacceptance(entry);
        // Both checks come from LineTypeUtil: the line must be an acceptance line and its line
        // type must be amount-controlled; every other line is treated by quantity.
        if(!isLineTypeacceptance){
            return false;
        }
        // 验收是否金额控制
        return LineTypeUtil.isAmountLineTypeControlCriterion(entry);
    }

    /**
     * Sums taxamount per poentryid over rows whose saloutentryid is null or 0; rows with a source
     * are skipped because the sourced pass has already credited them. Example: rows (P1, source 0,
     * 40), (P1, source 0, 10) and (P1, source 7, 99) give {P1: 50}.
     */
    private static Map<String, BigDecimal> getTaxAmountNoSource(DynamicObjectCollection allReceipts, String mapKeyProp) {
        Map<String, BigDecimal> poentryTaxAmount = new HashMap<>(8);
        //存在没有下推委外的单据，以poentryid为key汇总无源单据
        for (DynamicObject obj : allReceipts) {
            String key = "";
            Long saloutentryid = obj.getLong("saloutentryid");
            if (saloutentryid == null || saloutentryid == 0) {
                //无源单据
                String poentryid = obj.getString(mapKeyProp);
                key = poentryid;
            }
            if (key.isEmpty() || key.equals("0")) {
                continue;
            }
            BigDecimal taxamount = obj.getBigDecimal("taxamount");
            BigDecimal tempTaxAmount = poentryTaxAmount.get(key) == null ? BigDecimal.ZERO : poentryTaxAmount.get(key);
            BigDecimal addTaxAmount = tempTaxAmount.add(taxamount);
            poentryTaxAmount.put(key, addTaxAmount);
        }
        return poentryTaxAmount;
    }

    /**
     * Sums taxamount per key, where the key is the row's saloutentryid or the named string field.
     * A key of "0", as unsourced rows have under saloutentryid, or an empty key is skipped.
     * Example by saloutentryid: (11, 30), (11, 20), (0, 5) give {"11": 50}.
     */
    private static Map<String, BigDecimal> getTaxAmount(DynamicObjectCollection allReceipts, String mapKeyProp) {

        Map<String, BigDecimal> poentryTaxAmount = new HashMap<>(8);
        for (DynamicObject obj : allReceipts) {
            String key = "";
            if ("saloutentryid".equals(mapKeyProp)) {
                Long saloutentryid = obj.getLong(mapKeyProp);
                key = String.valueOf(saloutentryid);
            } else {
                String poentryid = obj.getString(mapKeyProp);
                key = poentryid;
            }
            if (key.isEmpty() || key.equals("0")) {
                continue;
            }
            BigDecimal taxamount = obj.getBigDecimal("taxamount");
            BigDecimal tempTaxAmount = poentryTaxAmount.get(key) == null ? BigDecimal.ZERO : poentryTaxAmount.get(key);
            BigDecimal addTaxAmount = tempTaxAmount.add(taxamount);
            poentryTaxAmount.put(key, addTaxAmount);
        }
        return poentryTaxAmount;
    }

    /**
     * Gathers the given documents' ids and the ids of order lines whose amount-control test
     * matches the flag. It then loads every audited non-return receipt row on those order lines.
     * Each row is sorted into the sourced or the unsourced list. All four list parameters are
     * appended to, so callers must pass empty lists.
     */
    private static DynamicObjectCollection queryHistoryReceipt(String operator, List<String> poentryids, List<Long> saloutentryids, List<String> poentryidNoSaloutentryids, List<Object> pkValueIds, List<DynamicObject> writeBackDy, boolean acceptance) {
        // 1 收集当前单据id
        //2 收集采购订单明细id
        for (DynamicObject dy : writeBackDy){
            Object pkValue = dy.getPkValue();
            pkValueIds.add(pkValue);

            DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject dyentry : dyentrys){
                String poentryid = dyentry.getString("poentryid");
                // The flag comparison keeps quantity lines in the false pass and amount lines in
                // the true pass; blank ids are dropped.
                if (StringUtils.isNotBlank(poentryid) && isAcceptanceWithAmountControl(dyentry) == acceptance){
                    poentryids.add(poentryid);
                }
            }
        }

        // 3 查询采购订单上所有采购收货单/采购委外发放单
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poentryids);
        // Return receipts are kept out here; they feed the return totals in getReceiptBaseQty
        // instead.
        qFilter.and("isreturn", "=", false);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if ("unaudit".equals(operator)) {
            qFilter.and("id", "not in", pkValueIds);
        }
        QFilter extQFilter = getExtPurReceiptQFilter();
        if (extQFilter != null) {
            qFilter.and(extQFilter);
        }

        // taxamount and saloutentryid are selected so the same rows can serve both the quantity
        // and the amount pass.
        DynamicObjectCollection allReceipts = QueryServiceHelper.query("pur_receipt",
                "id,materialentry.material material,materialentry.id entryId,materialentry.poentryid poentryid,materialentry.qty qty,materialentry.unit unit," +
                        "materialentry.basicqty basicqty,materialentry.basicunit basicunit,materialentry.saloutentryid saloutentryid,materialentry.taxamount taxamount",
                new QFilter[]{qFilter});

        // saloutentryids gets each sourced row's id and poentryidNoSaloutentryids each unsourced
        // row's order line id, duplicates included; the callers in this class only test these
        // lists for emptiness.
        for (DynamicObject dyentry : allReceipts) {
            Long saloutentryid = dyentry.getLong("saloutentryid");
            if (saloutentryid == null || saloutentryid == 0) {
                String poentryid = dyentry.getString("poentryid");
                poentryidNoSaloutentryids.add(poentryid);
            } else {
                saloutentryids.add(saloutentryid);
            }
        }
        return allReceipts;
    }

    /**
     * @param dyoList 数据对象列表
     * @param operator 操作标识
     * @description 采购入库单/采购委外发放反写--逻辑处理
     */
    public static void writeBackSumInstockQty(List<DynamicObject> dyoList, String operator) {
        // Entry point for in-stock documents; later retries re-enter through
        // doWriteBackSumInstockQty.
        doWriteBackSumInstockQty(dyoList, operator, 0);
    }

    /**
     * 采购入库单/采购委外发放反写--执行或异步重试
     */
    private static void doWriteBackSumInstockQty(List<DynamicObject> dyoList, String operator, int retryCount) {
        // 第一步：收集待加锁的 采购入库单明细行poentryid
        Set<String> lockPoentryids = new HashSet<>(16);
        // Unlike the receipt path there is no split by line type: every non-blank order line id is
        // both locked and recomputed.
        for (DynamicObject dy : dyoList){
            DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject dyentry : dyentrys){
                String poentryid = dyentry.getString("poentryid");
                if (StringUtils.isNotBlank(poentryid)){
                    lockPoentryids.add(poentryid);
                }
            }
        }
        if (CollectionUtils.isEmpty(lockPoentryids)){
            return;
        }
        // 第二步：批量尝试加锁，全部成功才继续处理
        Set<String> lockedKeys = tryBatchLock(lockPoentryids);
        if (lockedKeys.isEmpty()) {
            scheduleAsyncRetry(dyoList, operator, retryCount, "instock");
            return;
        }
        // 第三步：在锁内处理反写逻辑
        try {
            List<String> poentryids = new ArrayList<>(8);
            List<Long> saloutentryids = new ArrayList<>(8);
            List<String> poentryidNoSaloutentryids = new ArrayList<>(8);
            List<Object> pkValueIds = new ArrayList<>(8);

            // 1 收集当前单据id
            //2 收集采购订单明细id
            for (DynamicObject dy : dyoList){
                // pkValueIds is filled here rather than inside queryHistoryInstock, so it must be
                // complete before that query runs.
                Object pkValue = dy.getPkValue();
                pkValueIds.add(pkValue);
                DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
                for (DynamicObject dyentry : dyentrys){
                    String poentryid = dyentry.getString("poentryid");
                    if (StringUtils.isNotBlank(poentryid)){
                        poentryids.add(poentryid);
                    }
                }
            }

            // Also fills saloutentryids and poentryidNoSaloutentryids, which the outsourcing-issue
            // update below relies on.
            DynamicObjectCollection allInstocks = queryHistoryInstock(operator, poentryids, saloutentryids, poentryidNoSaloutentryids, pkValueIds);

            // 采购订单明细ID累计（入库）基本单位数量
            Map<String, BigDecimal> poentryBaseQty = getbaseQty(allInstocks, "poentryid");
            // 更新采购订单明细行字段suminstockbaseqty累计入库基本单位数量、累计入库数量
            writeBackOrderSumRecOrInvQty(poentryBaseQty, poentryids, "suminstockbaseqty", "suminstockqty");
            // 更新采购订单关联的采购委外发放明细行字段suminstockbaseqty累计入库基本单位数量、累计入库数量
            writeBackSaloutstockSumRecOrInvQty(allInstocks, poentryids, saloutentryids, poentryidNoSaloutentryids, poentryBaseQty, operator, "suminstockbaseqty", "suminstockqty");
        } finally {
            // 第四步：释放所有poentryid的锁
            MutexUtil.batchRelease(lockedKeys, "pur_order", "writeback");
        }
    }

    /**
     * Loads every audited in-stock row on the given order lines whose businessdirect is not
     * "return", then sorts rows into sourced and unsourced lists as queryHistoryReceipt does. The
     * list parameters are appended to.
     */
    private static DynamicObjectCollection queryHistoryInstock(String operator, List<String> poentryids, List<Long> saloutentryids,
                                                               List<String> poentryidNoSaloutentryids, List<Object> pkValueIds) {

        // 3 查询采购订单上所有采购入库单/采购委外发放单
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poentryids);
        // Return-direction in-stock documents are excluded; they count only in the return totals
        // built by getInstockBaseQty.
        qFilter.and("businessdirect", "!=", "return");
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if ("unaudit".equals(operator)) {
            qFilter.and("id", "not in", pkValueIds);
        }
        QFilter extQFilter = getExtPurInstockQFilter();
        if (extQFilter != null) {
            qFilter.and(extQFilter);
        }

        DynamicObjectCollection allInstocks = QueryServiceHelper.query("pur_instock",
                "id,materialentry.material material,materialentry.id entryId,materialentry.poentryid poentryid,materialentry.qty qty,materialentry.unit unit," +
                        "materialentry.basicqty basicqty,materialentry.basicunit basicunit,materialentry.saloutentryid saloutentryid",
                new QFilter[]{qFilter});

        for (DynamicObject dyentry : allInstocks) {
            Long saloutentryid = dyentry.getLong("saloutentryid");
            if (saloutentryid == null || saloutentryid == 0) {
                String poentryid = dyentry.getString("poentryid");
                poentryidNoSaloutentryids.add(poentryid);
            } else {
                saloutentryids.add(saloutentryid);
            }
        }
        return allInstocks;
    }

    /**
     * @param recOrInvRows 数据对象列表
     * @param poentryids 采购订单明细id集合
     * @param saloutentryids 采购委外发放明细id集合
     * @param poentryidNoSaloutentryids 无委外发放源的采购订单明细id集合
     * @param poentryBaseQty 采购订单明细id及对应的累计收货/入库数量的集合
     * @param operator 操作标识
     * @param baseProp 基本单位累计数量的字段
     * @param prop 默认单位累计数量的字段
     * @description 更新采购委外发放明细行字段累计入库字段、累计收货字段、辅助单位数量字段
     */
    private static void writeBackSaloutstockSumRecOrInvQty(DynamicObjectCollection recOrInvRows, List<String> poentryids, List<Long> saloutentryids, List<String> poentryidNoSaloutentryids, Map<String, BigDecimal> poentryBaseQty, String operator, String baseProp, String prop) {
        // 查询采购订单关联的采购委外发放单
        DynamicObject[] purSalouts = queryPurSaloutByPoentryids(poentryids, "materialentry.poentryid");
        // Rebuilds one quantity total (baseProp in base units, prop in the line's unit) on
        // outsourcing-issue lines tied to the order lines, in three passes. Matched lines are
        // zeroed, then lines named by a row's saloutentryid are set. Last, unsourced quantity is
        // spread in bill date and creation order, capped at each line's basicqty. Status is
        // refreshed in quantity mode after each change.
        if (purSalouts == null || purSalouts.length == 0){
            return;
        }
        List<Object> pkids = new ArrayList<>(8);
        for (DynamicObject obj : purSalouts) {
            pkids.add(obj.getPkValue());
            DynamicObjectCollection entryDys = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryDys) {
                String poentryid = entry.getString("poentryid");
                if (!poentryids.contains(poentryid)) {
                    continue;
                }
                // Both totals are reset so that a line no longer referenced by any row ends at
                // zero.
                entry.set(baseProp, BigDecimal.ZERO);
                entry.set(prop, BigDecimal.ZERO);
                updateSaloutEntryStatus(entry, operator, false);
            }
        }

        // Sourced rows are summed by the issue line id they name and set on that line, converted
        // to its unit; lines not named keep the zero set above.
        if (!CollectionUtils.isEmpty(saloutentryids)) {
            // Here recOrInvRows is the queried receipt or instock rows, not the documents being
            // audited. Rows whose saloutentryid is 0 are skipped by getbaseQty.
            Map<String, BigDecimal> saloutentryidBaseQty = getbaseQty(recOrInvRows, "saloutentryid");
            for (DynamicObject obj : purSalouts) {
                DynamicObjectCollection entryDys = obj.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryDys) {
                    // 采购委外发放单明细id
                    Object pkValue = entry.getPkValue();
                    String entryId = String.valueOf(pkValue);
                    // The issue line's primary key, as text, is the same form getbaseQty produces
                    // for saloutentryid keys.
                    if (saloutentryidBaseQty.containsKey(entryId)) {
                        DynamicObject material = entry.getDynamicObject("material");
                        Long materialId = 0L;
                        if (material != null) {
                            materialId = (Long) material.getPkValue();
                        }
                        DynamicObject basicunit = entry.getDynamicObject("basicunit");
                        DynamicObject unit = entry.getDynamicObject("unit");
                        BigDecimal newBaseQty = saloutentryidBaseQty.get(entryId) == null ? BigDecimal.ZERO : saloutentryidBaseQty.get(entryId);
                        if(baseProp != null) {
                            entry.set(baseProp, newBaseQty);
                        }
                        if(prop != null) {
                            Long baseUnitId = null;
                            if (basicunit != null) {
                                baseUnitId = (Long) basicunit.getPkValue();
                            }
                            BigDecimal receiptqty = CommonUtil.getDesQtyConv(materialId, baseUnitId, newBaseQty, unit);
                            entry.set(prop, receiptqty);
                        }
                        updateSaloutEntryStatus(entry, operator, false);
                    }
                }
            }
        }

        // The same parameter as in the acceptance path decides whether the unsourced pass runs.
        Boolean ispassivewriteback = ParamBillUtils.ispassivewriteback();
        if (!CollectionUtils.isEmpty(poentryidNoSaloutentryids) && !ispassivewriteback) {
            //存在没有下推委外的单据，以poentryid为key汇总无源单据
            Map<String, BigDecimal> poentryidBaseQty = getbaseQtyByNoSource(recOrInvRows, "poentryid");
            Map<String, BigDecimal> writeBackpoentryidBaseQty = new HashMap<>(8);
            writeBackpoentryidBaseQty.putAll(poentryidBaseQty);
            // 按单据顺序依次分配无源单据的基本数量
            for (DynamicObject obj : purSalouts) {
                DynamicObjectCollection entryDys = obj.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryDys) {
                    BigDecimal basicqty = entry.getBigDecimal("basicqty");
                    DynamicObject material = entry.getDynamicObject("material");
                    Long materialId = 0L;
                    if (material != null) {
                        materialId = (Long) material.getPkValue();
                    }
                    DynamicObject basicunit = entry.getDynamicObject("basicunit");
                    DynamicObject unit = entry.getDynamicObject("unit");
                    String poentryid = entry.getString("poentryid");
                    if (!poentryids.contains(poentryid)) {
                        continue;
                    }
                    // The current value includes whatever the sourced pass set, and it is added to
                    // the pool before capping, so any excess over basicqty carries on to the next
                    // line.
                    BigDecimal oldBaseQty = entry.getBigDecimal(baseProp);
                    if (oldBaseQty.compareTo(basicqty) >= 0) {
                        continue;
                    }
                    // 更新值为本单明细行上的入库/收货基本数量
                    BigDecimal newBaseQty = writeBackpoentryidBaseQty.get(poentryid) == null ? BigDecimal.ZERO : writeBackpoentryidBaseQty.get(poentryid);
                    newBaseQty = newBaseQty.add(oldBaseQty);
                    BigDecimal newReceiptBaseQty = BigDecimal.ZERO;
                    if (newBaseQty.compareTo(basicqty) > 0) {
                        newReceiptBaseQty = basicqty;
                        BigDecimal subtract = newBaseQty.subtract(newReceiptBaseQty);
                        writeBackpoentryidBaseQty.put(poentryid, subtract);
                    } else {
                        newReceiptBaseQty = newBaseQty;
                        writeBackpoentryidBaseQty.put(poentryid, BigDecimal.ZERO);
                    }
                    if(baseProp != null) {
                        entry.set(baseProp, newReceiptBaseQty);
                    }
                    if(prop != null) {
                        Long baseUnitId = null;
                        if (basicunit != null) {
                            baseUnitId = (Long) basicunit.getPkValue();
                        }
                        BigDecimal receiptqty = CommonUtil.getDesQtyConv(materialId, baseUnitId, newReceiptBaseQty, unit);
                        entry.set(prop, receiptqty);
                    }
                    // 更新委外发放单是否关闭
                    updateSaloutEntryStatus(entry, operator, false);
                }
            }
        }

        // The save and the confirm status update cover every loaded issue, keyed by the collected
        // ids.
        if (purSalouts != null && purSalouts.length > 0) {
            // 数据追踪
            SRMStoreDataTraceHelper.saveStoreData(purSalouts);
            // 更新采购委外是否关闭
            SaloutUtil.updateCfmStatusByPks(pkids.toArray(), "pur_saloutstock");
        }
    }

    /**
     * @param poentryBaseQty 采购订单明细id及对应的累计收货/入库数量的集合
     * @param poentryids 采购订单明细id集合
     * @param baseProp 基本单位累计数量的字段
     * @param prop 默认单位累计数量的字段
     * @description 更新采购订单明细行字段累计入库字段、累计收货字段、辅助单位数量字段
     */
    private static void writeBackOrderSumRecOrInvQty(Map<String, BigDecimal> poentryBaseQty, List<String> poentryids, String baseProp, String prop) {
        // Sets baseProp to the summed base quantity for each order line in poentryids, or zero if
        // no row remains, and prop to that quantity converted to the line's unit. The same method
        // serves receipt and in-stock totals through the field names passed in.
        if (CollectionUtils.isEmpty(poentryids)) {
            return;
        }
        // 更新采购订单明细行字段
        DynamicObject[] purOrders = queryPurOrderByPoentryids(poentryids);

        List<Object> pkids = new ArrayList<>(8);
        for (DynamicObject obj : purOrders) {
            pkids.add(obj.getPkValue());
            DynamicObjectCollection entryDys = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryDys) {

                String poentryid = entry.getString("poentryid");
                if (!poentryids.contains(poentryid)) {
                    continue;
                }

                DynamicObject material = entry.getDynamicObject("material");
                Long materialId = 0L;
                if (material != null) {
                    materialId = (Long) material.getPkValue();
                }
                DynamicObject basicunit = entry.getDynamicObject("basicunit");
                DynamicObject unit = entry.getDynamicObject("unit");
                BigDecimal baseQty = poentryBaseQty.get(poentryid) == null ? BigDecimal.ZERO : poentryBaseQty.get(poentryid);
                if(baseProp != null) {
                    entry.set(baseProp, baseQty);
                }
                if(prop != null) {
                    Long baseUnitId = null;
                    if (basicunit != null) {
                        baseUnitId = (Long) basicunit.getPkValue();
                    }
                    BigDecimal receiptqty = CommonUtil.getDesQtyConv(materialId, baseUnitId, baseQty, unit);
                    entry.set(prop, receiptqty);
                }
            }
        }
        if (purOrders != null && purOrders.length > 0) {
            // 数据追踪
            SRMStoreDataTraceHelper.saveStoreData(purOrders);
            // 更新采购订单关闭状态
            OrderUtil.updateOrderCfmStatusByPks(pkids.toArray(), "pur_order");
        }
    }

    /**
     * Works like getbaseQty keyed by poentryid, but only rows whose saloutentryid is null or 0
     * count; it feeds the unsourced allocation pass.
     */
    private static Map<String, BigDecimal> getbaseQtyByNoSource(List<DynamicObject> dyoList, String mapKeyProp) {
        Map<String, BigDecimal> poentryBaseQty = new HashMap<>(8);
        //以poentryid为key汇总无源单据
        for (DynamicObject obj : dyoList) {
            String key = "";
            Long saloutentryid = obj.getLong("saloutentryid");
            if (saloutentryid == null || saloutentryid == 0) {
                //无源单据
                String poentryid = obj.getString(mapKeyProp);
                key = poentryid;
            }
            if (key.isEmpty() || key.equals("0")) {
                continue;
            }
            BigDecimal basicqty = obj.getBigDecimal("basicqty");
            BigDecimal tempBaseQty = poentryBaseQty.get(key) == null ? BigDecimal.ZERO : poentryBaseQty.get(key);
            if (BigDecimal.ZERO.compareTo(basicqty) == 0) {
                Long materialId = obj.getLong("material");
                BigDecimal qty = obj.getBigDecimal("qty");
                Long basicunitId = obj.getLong("basicunit");
                Long unitId = obj.getLong("unit");
                BigDecimal receiptbaseqty = BigDecimal.ZERO;
                if (basicunitId == 0 || basicunitId.equals(unitId)) {
                    receiptbaseqty = qty;
                } else {
                    DynamicObject basicunit = getUnitDynamicObject(basicunitId);
                    receiptbaseqty = CommonUtil.getDesQtyConv(materialId, unitId, qty, basicunit);
                }
                BigDecimal addBaseQty = tempBaseQty.add(receiptbaseqty);
                poentryBaseQty.put(key, addBaseQty);
            } else {
                BigDecimal addBaseQty = tempBaseQty.add(basicqty);
                poentryBaseQty.put(key, addBaseQty);
            }
        }
        return poentryBaseQty;
    }

    /**
     * Sums base quantity per key, either the row's saloutentryid or the named string field, and
     * skips keys "0" and empty. A row with non-zero basicqty adds it as is; a row with basicqty 0
     * derives a base quantity from qty. basicqty must not be null, since it is compared directly.
     */
    private static Map<String, BigDecimal> getbaseQty(List<DynamicObject> dyoList, String mapKeyProp) {
        Map<String, BigDecimal> poentryBaseQty = new HashMap<>(8);
        for (DynamicObject obj : dyoList) {
            String key = "";
            if ("saloutentryid".equals(mapKeyProp)) {
                Long saloutentryid = obj.getLong(mapKeyProp);
                key = String.valueOf(saloutentryid);
            } else {
                String poentryid = obj.getString(mapKeyProp);
                key = poentryid;
            }
            if (key.isEmpty() || key.equals("0")) {
                continue;
            }
            BigDecimal basicqty = obj.getBigDecimal("basicqty");
            BigDecimal tempBaseQty = poentryBaseQty.get(key) == null ? BigDecimal.ZERO : poentryBaseQty.get(key);
            // With basicqty 0, qty is used as is when there is no base unit (id 0) or the row unit
            // already is the base unit; otherwise qty is converted from the row unit into the base
            // unit object. Example: qty 4 in a unit equal to the base unit adds 4.
            if (BigDecimal.ZERO.compareTo(basicqty) == 0) {
                Long materialId = obj.getLong("material");
                BigDecimal qty = obj.getBigDecimal("qty");
                Long basicunitId = obj.getLong("basicunit");
                Long unitId = obj.getLong("unit");
                BigDecimal receiptbaseqty = BigDecimal.ZERO;
                if (basicunitId == 0 || basicunitId.equals(unitId)) {
                    receiptbaseqty = qty;
                } else {
                    DynamicObject basicunit = getUnitDynamicObject(basicunitId);
                    receiptbaseqty = CommonUtil.getDesQtyConv(materialId, unitId, qty, basicunit);
                }
                BigDecimal addBaseQty = tempBaseQty.add(receiptbaseqty);
                poentryBaseQty.put(key, addBaseQty);
            } else {
                BigDecimal addBaseQty = tempBaseQty.add(basicqty);
                poentryBaseQty.put(key, addBaseQty);
            }
        }
        return poentryBaseQty;
    }

    /**
     * Loads one measurement unit through the cache with the fields the conversion uses, and
     * returns null when no unit matches. The map lookup relies on the map being keyed by the same
     * Long id.
     */
    private static DynamicObject getUnitDynamicObject(Long unitId) {
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache("bd_measureunits",
                "number,name,precisionaccount,precision,group,conversiontype",
                new QFilter[]{new QFilter("id", "=", unitId)});
        if (CollectionUtils.isEmpty(unitMap)) {
            return null;
        }
        return unitMap.get(unitId);
    }

    /**
     * Loads full purchase order entities rather than query rows, so their lines can be changed and
     * saved; any order with at least one matching line comes back with all of its lines.
     */
    private static DynamicObject[] queryPurOrderByPoentryids(List<String> poEntryIdList) {
        String selectFields = "id,materialentry.id,materialentry.poentryid,materialentry.material,materialentry.unit,materialentry.basicunit,"
                + "materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,materialentry.sumrecretbaseqty,"
                + "materialentry.suminstockretbaseqty,materialentry.sumrecretqty,materialentry.sumrecretbaseqty,materialentry.sumrefundqty,materialentry.sumrefundbaseqty,"
                + "materialentry.suminstockretqty,materialentry.suminstockretbaseqty,materialentry.sumaccepttaxamount";
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poEntryIdList);
        return BusinessDataServiceHelper.load("pur_order", selectFields, new QFilter[] { qFilter });
    }

    /**
     * The "billdate asc, createtime asc" order is what makes the unsourced allocation fill older
     * issues first; queryStr names the field matched against the ids.
     */
    private static DynamicObject[] queryPurSaloutByPoentryids(List<String> poEntryIdList, String queryStr) {
        String selectFields = "id,materialentry.id,materialentry.poentryid,materialentry.material,materialentry.unit,materialentry.basicunit,"
                + "materialentry.qty,materialentry.basicqty,materialentry.entrystatus,materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.rejectqty,"
                + "materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,materialentry.taxamount";
        QFilter qFilter = new QFilter(queryStr, "in", poEntryIdList);
        return BusinessDataServiceHelper.load("pur_saloutstock", selectFields, new QFilter[] { qFilter }, "billdate asc,createtime asc");
    }

    /**
     * Same load for acceptance applications with the same ordering; taxamount and
     * sumaccepttaxamount are included for capping and status checks.
     */
    private static DynamicObject[] queryPurAcceptApplyByPoentryids(List<String> poEntryIdList, String queryStr) {
        String selectFields = "id,materialentry.id,materialentry.poentryid,materialentry.material,materialentry.taxamount,"
                + "materialentry.qty,materialentry.sumaccepttaxamount,materialentry.taxamount,materialentry.entrystatus,materialentry.sumreceiptqty,"
                + "materialentry.suminstockqty,materialentry.rejectqty";
        QFilter qFilter = new QFilter(queryStr, "in", poEntryIdList);
        return BusinessDataServiceHelper.load("pur_accept_apply", selectFields, new QFilter[] { qFilter }, "billdate asc,createtime asc");
    }

    /**
     * Reads the cached boolean parameter "isrecorinvwritebackupdate" through ParamConfigUtil.
     */
    public static Boolean isRecOrInvWriteBackUpdate() {
        return ParamConfigUtil.getCacheBooleanParamConfig("isrecorinvwritebackupdate");
    }

    /**
     * 更新分录行关闭状态
     *
     * @param col 分录行
     * @param operator 操作标识
     * @param amountLineTypeControlCriterion 是否按金额控制
     **/
    public static void updateSaloutEntryStatus(DynamicObject col, String operator, boolean amountLineTypeControlCriterion) {
        // A null line is ignored. In quantity mode a line closes ("B") when the larger of its
        // received and in-stock quantities, plus rejected quantity, reaches qty; in amount mode it
        // closes when sumaccepttaxamount reaches taxamount. Below the threshold a closed line is
        // reopened to "A" only when the operator is not "audit", so an audit never reopens a line.
        if (null == col) {
            return;
        }
        if (!amountLineTypeControlCriterion) {
            BigDecimal sumReceiptQty = col.getBigDecimal("sumreceiptqty");
            BigDecimal sumInstockQty = col.getBigDecimal("suminstockqty");
            BigDecimal rejectQty = col.getBigDecimal("rejectqty");
            BigDecimal qty = col.getBigDecimal("qty");
            // Example: received 8, in-stock 6, rejected 2, qty 10 gives 8 + 2 = 10, which reaches
            // 10 and closes the line; with received 7 the sum is 9, and a line already "B" reopens
            // on unaudit.
            BigDecimal maxQty = sumReceiptQty.compareTo(sumInstockQty) > 0 ? sumReceiptQty : sumInstockQty;
            maxQty = maxQty.add(rejectQty);
            if (maxQty.compareTo(qty) >= 0) {
                col.set("entrystatus", "B");
            } else if (!"audit".equals(operator)) {
                if ("B".equals(col.getString("entrystatus"))) {
                    col.set("entrystatus", "A");
                }
            }
        }
        if (amountLineTypeControlCriterion) {
            BigDecimal sumAcceptTaxAmount = col.getBigDecimal("sumaccepttaxamount");
            BigDecimal taxamount = col.getBigDecimal("taxamount");
            // Amount mode ignores the quantity fields; sumaccepttaxamount 100 against taxamount
            // 100 closes the line.
            if (sumAcceptTaxAmount.compareTo(taxamount) >= 0) {
                col.set("entrystatus", "B");
            } else if (!"audit".equals(operator)) {
                if ("B".equals(col.getString("entrystatus"))) {
                    col.set("entrystatus", "A");
                }
            }
        }
    }
}
