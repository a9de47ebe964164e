/*
 * Keeps invoiced and checked quantities and tax amounts on referenced bills in step with invoice
 * and check lines: receipt and instock entries, claims, check bill entries and deduct entries, and
 * purchase order entries. It also validates claim amounts against their limits.
 * writeBackInvoiceAmtAndQty and writeBackCheckSumInvAmtAndQty shift stored totals by the amounts
 * in hand. The relate write-backs instead rebuild totals: per source type they map each source
 * entry id (or claim bill id) to quantity and amount, seed zeros for removed links, add other
 * stored bills' lines, and set the merged sums, saving through SRMStoreDataTraceHelper. The
 * getDeleteEntrySrcEntryIds methods read stored copies, so they must run before the edited bills
 * are saved.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CheckUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 回写工具类
 */
@SdkDeprecated
public class RelateInvoiceWriteBackUtil
{

    /** 增加标识 */
    public static final Boolean ADD_OP = Boolean.TRUE;
    /** 删除标识 */
    public static final Boolean DEL_OP = Boolean.FALSE;
    // 索赔单回写，来源于验收单操作
    public static final String FROM_CHECK_OP = "from_check_op";
    // 索赔单回写，来源于发票操作
    public static final String FROM_INVOICE_OP = "from_invoice_op";
    private static Log log = LogFactory.getLog(RelateInvoiceWriteBackUtil.class);

    /**
     * 回写收货、入库单的已开票数量
     *
     * @param dyoList
     * @param addOrRemove
     * @param srcOp
     *            例如：FROM_CHECK_OP
     */
    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> dyoList, Boolean addOrRemove, String srcOp)
    {
        // Handles check bills, which use materialentry and unsuffixed fields, and invoice bills,
        // which use entryentity1 and fields suffixed "1". Receipt and instock sources are written
        // back once per bill and source type, claim amounts once for all bills at the end.
        if (null == dyoList || 0 == dyoList.size())
        {
            // An empty or null list returns here, so no claim write-back runs either.
            log.info("method:RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty dyoList is null");
            return;
        }
        // Shared by all bills in the list: claim amounts are gathered keyed by source bill id,
        // then source entry id, and written in one pass after the loop, whereas the receipt and
        // instock map is rebuilt for each bill.
        Map<String, Map<String, BigDecimal>> claimMap = new HashMap<>(8);
        for (DynamicObject dyo : dyoList)
        {
            // k:srcBillType,v:map(srcEntryId,invoiceQty)
            HashMap<String, HashMap<String, BigDecimal>> inOrRevMap = new HashMap<>(1024);
            String entityKey = dyo.getDataEntityType().getName();
            String entryEntityName = "entryentity1";
            boolean isPurCheckFlag = false;
            if (null != entityKey && "pur_check".equals(entityKey))
            {
                entryEntityName = "materialentry";
                isPurCheckFlag = true;
            }
            DynamicObjectCollection dyoCol = dyo.getDynamicObjectCollection(entryEntityName);
            if (null == dyoCol || dyoCol.size() == 0)
            {
                continue;
            }
            // 提交/删除时的关联源单entryId
            List<String> srcEntryIds = new ArrayList<>(1024);
            // Stays empty unless srcOp is FROM_INVOICE_OP, so in the check-bill path every
            // collected receipt and instock source entry is written back.
            List<String> existCheckEntryIds = new ArrayList<>(1024);
            // Suffix appended to each field name, so an invoice line reads "qty1" and
            // "srcentryid1" while a check line reads "qty" and "srcentryid".
            String proIndex = (isPurCheckFlag ? "" : "1");
            for (DynamicObject temp : dyoCol)
            {
                String srcBillType = temp.getString("srcbilltype" + proIndex);
                if (StringUtils.isEmpty(srcBillType))
                {
                    continue;
                }
                String srcEntryId = temp.getString("srcentryid" + proIndex);
                // Lines of one source type and entry id are summed before writing: two lines for
                // entry "501" with qty 3 and 2 give 5 under that type. Lines whose type is neither
                // receipt, instock nor claim are ignored.
                if (CheckUtils.isPurInstock(srcBillType) || CheckUtils.isPurReciept(srcBillType))
                { // 收货、入库单
                    BigDecimal invoiceQty = temp.getBigDecimal("qty" + proIndex);
                    srcEntryIds.add(srcEntryId);
                    // 把对应的EntryId对应的Qty赋值给map
                    HashMap<String, BigDecimal> inOrRevEntryMap = inOrRevMap.get(srcBillType);
                    if (null == inOrRevEntryMap)
                    {
                        inOrRevEntryMap = new HashMap<>(1024);
                    }
                    BigDecimal oldInvoiceEntryQty = inOrRevEntryMap.get(srcEntryId);
                    oldInvoiceEntryQty =
                        null == oldInvoiceEntryQty ? invoiceQty : oldInvoiceEntryQty.add(invoiceQty);
                    inOrRevEntryMap.put(srcEntryId, oldInvoiceEntryQty);
                    inOrRevMap.put(srcBillType, inOrRevEntryMap);
                }
                else if ("pur_claim".equals(srcBillType) || "scp_claim".equals(srcBillType))
                { // 索赔单处理
                    // Claim lines read the bill id as "srcBillId" plus the suffix but the amount
                    // as unsuffixed "actchecktaxamount" in both layouts; the absolute value is
                    // used, so -30 and 20 for one entry add to 50.
                    String srcbillid = temp.getString("srcBillId" + proIndex);
                    BigDecimal actchecktaxamount = temp.getBigDecimal("actchecktaxamount").abs();
                    // 把对应的BillId对应的taxAmount赋值给map
                    Map<String, BigDecimal> claimEntryMap = claimMap.get(srcbillid);
                    if (null == claimEntryMap)
                    {
                        claimEntryMap = new HashMap<>(8);
                    }
                    BigDecimal oldInvoiceEntryTaxAmount = claimEntryMap.get(srcEntryId);
                    oldInvoiceEntryTaxAmount = null == oldInvoiceEntryTaxAmount ? actchecktaxamount
                        : oldInvoiceEntryTaxAmount.add(actchecktaxamount);
                    claimEntryMap.put(srcEntryId, oldInvoiceEntryTaxAmount);
                    claimMap.put(srcbillid, claimEntryMap);
                }
            }
            // 来源于发票时，已被验收单引用的源单分录不回写
            if (StringUtils.isNotBlank(srcOp) && FROM_INVOICE_OP.equals(srcOp))
            {
                // For invoices, source entries that some check bill's materialentry already
                // references are found here and excluded from this bill's receipt and instock
                // write-back; claim amounts do not use this list. The query covers only the
                // receipt and instock entry ids of the current bill.
                DynamicObjectCollection cols = QueryServiceHelper.query("pur_check",
                    "materialentry.srcentryid srcentryid",
                    new QFilter[] {new QFilter("materialentry.srcentryid", "in", srcEntryIds)});
                if (null != cols && cols.size() > 0)
                {
                    for (DynamicObject temp : cols)
                    {
                        Object srcEntryId = temp.get("srcentryid");
                        if (null != srcEntryId)
                        {
                            existCheckEntryIds.add(srcEntryId.toString());
                        }
                    }
                }
            }
            // One writeBack call per source type of this bill, each loading and saving its own
            // source bills.
            for (Map.Entry<String, HashMap<String, BigDecimal>> tempMap : inOrRevMap.entrySet())
            {
                writeBack(tempMap.getKey(), tempMap.getValue(), existCheckEntryIds, addOrRemove);
            }
        }
        // srcOp decides which claim totals change; with a value other than the two constants the
        // claims are loaded and saved without changes.
        writeBackPurClaim(claimMap, addOrRemove, srcOp);
    }

    /**
     * 回写收货或入库单单据数量
     *
     * @param entityKey
     * @param writeBackMap
     * @param unWriteList
     * @param addOrRemove
     */
    private static void writeBack(String entityKey, HashMap<String, BigDecimal> writeBackMap, List<String> unWriteList,
        Boolean addOrRemove)
    {
        // An empty type or map returns before any query, so nothing is saved.
        if (StringUtils.isEmpty(entityKey))
        {
            log.info("RelateInvoiceWriteBackUtil.writeBack method failed to execute, cause by empty entityKey");
            return;
        }
        if (null == writeBackMap || writeBackMap.size() == 0)
        {
            log.info("RelateInvoiceWriteBackUtil.writeBack method failed to execute, cause by empty writeBackMap");
            return;
        }
        // ids is the map's live key set, so removeAll also deletes the excluded entries from
        // writeBackMap; their lookups later return null and those entries are skipped.
        Set<String> ids = writeBackMap.keySet();
        if (null != unWriteList && unWriteList.size() > 0)
        {
            ids.removeAll(unWriteList);
        }
        // Blank ids are dropped; any other non-numeric id makes Long.parseLong throw
        // NumberFormatException before anything is loaded.
        Set<Long> idList =
            ids.stream().filter(s -> s != null && !s.isEmpty()).map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toSet());
        QFilter filter = new QFilter("materialentry.id", "in", idList);
        String queryStr = "billno,billstatus,materialentry.id, materialentry.qty,materialentry.suminvoiceqty";
        // Whole source bills are loaded for entries matching these ids; entries of the same bill
        // that are not in the map are passed over by the null check further down.
        DynamicObject[] dyoList = BusinessDataServiceHelper.load(entityKey, queryStr, new QFilter[] {filter});
        if (null == dyoList || dyoList.length == 0)
        {
            log.info("RelateInvoiceWriteBackUtil.writeBack method failed to execute, cause by empty db query result");
            return;
        }
        // 更新已开票数量字段
        for (DynamicObject temp : dyoList)
        {
            DynamicObjectCollection cols = temp.getDynamicObjectCollection("materialentry");
            if (null == cols || cols.size() == 0)
            {
                continue;
            }
            for (DynamicObject col : cols)
            {
                BigDecimal oldQty = col.getBigDecimal("suminvoiceqty"); // 原已开票数量
                BigDecimal totalQty = col.getBigDecimal("qty").abs(); // 总数量取绝对值
                String entryId = col.getString("id");
                // 原操作数量
                BigDecimal originalQty = writeBackMap.get(entryId);
                // Missing or zero quantities leave the entry untouched.
                if (null == originalQty || originalQty.compareTo(BigDecimal.ZERO) == 0)
                {
                    continue;
                }
                BigDecimal qty = BigDecimal.ZERO;
                // The sign of the operated quantity is dropped: -4 and 4 both move the total by 4.
                qty = originalQty.abs();
                // 加
                if (ADD_OP.equals(addOrRemove))
                {
                    if (null != qty)
                    {
                        // Adding raises the stored total; with addOrRemove null neither branch
                        // runs and the stored value is set back unchanged.
                        oldQty = oldQty.add(qty);
                    }
                }
                // 删
                else if (DEL_OP.equals(addOrRemove))
                {
                    if (null != qty)
                    {
                        // Removal subtracts and floors at zero: stored 3 minus 5 gives 0 rather
                        // than -2.
                        oldQty = oldQty.subtract(qty);
                    }
                    // 如果小于0补齐为0
                    if (oldQty.compareTo(BigDecimal.ZERO) < 0)
                    {
                        oldQty = BigDecimal.ZERO;
                    }
                }
                // A result above the absolute entry quantity is not written and no message is
                // produced: qty 10, stored 8, add 4 gives 12 > 10, so the entry keeps 8. An equal
                // result, such as 10 of 10, is written.
                if (totalQty.compareTo(oldQty) < 0)
                {
                    // 如果总数量小于已开票数量，则不回写
                    continue;
                }
                col.set("suminvoiceqty", oldQty);
            }
        }
        // 保存时不需进行校验直接更新
        SRMStoreDataTraceHelper.saveStoreData(dyoList);
    }

    /**
     * 回写索赔单
     *
     * @param claimMap
     * @param addOrRemove
     */
    private static void writeBackPurClaim(Map<String, Map<String, BigDecimal>> claimMap, Boolean addOrRemove,
        String srcOp)
    {
        // No claim lines were collected, so nothing is loaded or saved.
        if (CollectionUtils.isEmpty(claimMap))
        {
            log.info("RelateInvoiceWriteBackUtil.writeBack method failed to execute, cause by empty claimMap");
            return;
        }
        // Keys are claim bill ids; blank ones are dropped and non-numeric ones throw during
        // parsing.
        Set<Long> ids =
            claimMap.keySet().stream().filter(s -> s != null && !s.isEmpty()).map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", ids);
        String queryStr =
            "id,billno,billstatus,sumtaxamount,checksumtaxamount,invsumtaxamount,materialentry.id,materialentry.claimtaxamount,materialentry.checktaxamount,materialentry.invoicetaxamount";
        // Bills are always loaded as "pur_claim", also when the collected lines named "scp_claim"
        // as their source type.
        DynamicObject[] dyoList = BusinessDataServiceHelper.load("pur_claim", queryStr,
            new QFilter[] {filter});
        // 更新索赔单金额字段
        for (DynamicObject temp : dyoList)
        {
            String idStr = temp.getString("id");
            // The map is found by the bill's id as a string, matching the string keys read from
            // the lines.
            Map<String, BigDecimal> writeBackMap = claimMap.get(idStr);
            DynamicObjectCollection cols = temp.getDynamicObjectCollection("materialentry");
            // The header change is the sum of all entry amounts collected for this claim, e.g. 30
            // for entry A and 20 for entry B give 50; a zero sum skips the whole claim, entries
            // included.
            BigDecimal originalAmount = BigDecimal.ZERO;
            Collection<BigDecimal> values = writeBackMap.values();
            for (BigDecimal decimal : values)
            {
                originalAmount = originalAmount.add(decimal);
            }
            if (null == originalAmount || originalAmount.compareTo(BigDecimal.ZERO) == 0)
            {
                continue;
            }
            // 来源于验收单，回写对账抵扣金额
            if (StringUtils.isNotBlank(srcOp) && FROM_CHECK_OP.equals(srcOp))
            {
                // Check-bill path: the header checksumtaxamount moves by the summed amount, capped
                // at sumtaxamount or floored at zero by calTaxAmount, then each listed entry's
                // checktaxamount moves by its own amount, capped at its claimtaxamount.
                BigDecimal oldCheckSumTaxAmount = temp.getBigDecimal("checksumtaxamount"); // 原对账抵扣总额
                BigDecimal sumtaxamount = temp.getBigDecimal("sumtaxamount"); // 价税合计
                oldCheckSumTaxAmount = calTaxAmount(addOrRemove, originalAmount, oldCheckSumTaxAmount, sumtaxamount);
                temp.set("checksumtaxamount", oldCheckSumTaxAmount);
                for (DynamicObject col : cols)
                {
                    String entryId = col.getString("id");
                    BigDecimal originalEntryAmount = writeBackMap.get(entryId);
                    if (null == originalEntryAmount || originalEntryAmount.compareTo(BigDecimal.ZERO) == 0)
                    {
                        continue;
                    }
                    BigDecimal oldChecktaxamount = col.getBigDecimal("checktaxamount"); // 对账抵扣总额明细
                    BigDecimal claimtaxamount = col.getBigDecimal("claimtaxamount"); // 明细索赔价税合计
                    oldChecktaxamount = calTaxAmount(addOrRemove, originalEntryAmount, oldChecktaxamount,
                        claimtaxamount);
                    col.set("checktaxamount", oldChecktaxamount);
                }
            }
            // 回写发票总额和抵扣总额明细
            else if (StringUtils.isNotBlank(srcOp) && FROM_INVOICE_OP.equals(srcOp))
            {
                // Invoice path does the same on invsumtaxamount and each entry's invoicetaxamount.
                // Entries are matched by their id string, so amounts collected under a blank
                // source entry id match no entry and only move the header.
                BigDecimal oldInvSumTaxAmount = temp.getBigDecimal("invsumtaxamount"); // 原发票抵扣总额
                BigDecimal sumtaxamount = temp.getBigDecimal("sumtaxamount"); // 价税合计
                oldInvSumTaxAmount = calTaxAmount(addOrRemove, originalAmount, oldInvSumTaxAmount, sumtaxamount);
                temp.set("invsumtaxamount", oldInvSumTaxAmount);
                for (DynamicObject col : cols)
                {
                    String entryId = col.getString("id");
                    BigDecimal originalEntryAmount = writeBackMap.get(entryId);
                    if (null == originalEntryAmount || originalEntryAmount.compareTo(BigDecimal.ZERO) == 0)
                    {
                        continue;
                    }
                    BigDecimal oldInvoiceTaxAmount = col.getBigDecimal("invoicetaxamount"); // 发票抵扣总额明细
                    BigDecimal claimtaxamount = col.getBigDecimal("claimtaxamount"); // 明细索赔价税合计
                    oldInvoiceTaxAmount =
                        calTaxAmount(addOrRemove, originalEntryAmount, oldInvoiceTaxAmount, claimtaxamount);
                    col.set("invoicetaxamount", oldInvoiceTaxAmount);
                }
            }
        }
        // Every loaded claim is saved, including claims skipped for a zero sum.
        SRMStoreDataTraceHelper.saveStoreData(dyoList);
    }

    /**
     * 计算金额
     * 
     * @param addOrRemove true增加 false 减少
     * @param originalAmount
     * @param oldAmount
     * @param sumtaxamount
     * @return
     */
    private static BigDecimal calTaxAmount(Boolean addOrRemove, BigDecimal originalAmount, BigDecimal oldAmount,
        BigDecimal sumtaxamount)
    {
        // A null stored amount stays null in both branches and is returned as null.
        BigDecimal oldCheckSumTaxAmount = oldAmount;
        // 加
        if (ADD_OP.equals(addOrRemove))
        {
            if (null != oldCheckSumTaxAmount)
            {
                // Adding caps the result at the limit: stored 80 plus 30 is 110, above a limit of
                // 100, so 100 is returned.
                oldCheckSumTaxAmount = oldCheckSumTaxAmount.add(originalAmount);
            }
            // 如果累计金额不小于价税合计，则以价税合计作为金额
            if (null != oldCheckSumTaxAmount && sumtaxamount.compareTo(oldCheckSumTaxAmount) <= 0)
            {
                oldCheckSumTaxAmount = sumtaxamount;
            }
        }
        // 删
        else if (DEL_OP.equals(addOrRemove))
        {
            if (null != oldCheckSumTaxAmount)
            {
                // Removal floors at zero: 20 minus 30 gives 0. Any other flag value, null
                // included, returns the stored amount unchanged.
                oldCheckSumTaxAmount = oldCheckSumTaxAmount.subtract(originalAmount);
            }
            // 如果金额小于0补齐为0
            if (null != oldCheckSumTaxAmount && oldCheckSumTaxAmount.compareTo(BigDecimal.ZERO) < 0)
            {
                oldCheckSumTaxAmount = BigDecimal.ZERO;
            }
        }
        return oldCheckSumTaxAmount;
    }

    /**
     * 发票关联数量、金额回写
     *
     * @param dyoList
     */
    public static void writeBackInvoiceRelateAmtAndQty(List<DynamicObject> dyoList,
        Map<String, Set<String>> tobeDelSrcEntryIdMap, Map<String, Set<String>> tobeDelDeductEntryIdMap,
        Map<String, Set<String>> tobeDelDeductBillIdMap, Boolean addflag)
    {
        // 当前k:srcBillType,v:srcentryid
        Map<String, Set<String>> relateEntryMap = new HashMap<>(8);
        // 当前k:srcBillType,v:srcbillid
        Map<String, Set<String>> relateBillIdMap = new HashMap<>(8);
        // 需要回写的qty和actchecktaxamount ,k:srcBillType,v:map(entry,qty/actchecktaxamount)
        Map<String, Map<String, BigDecimal>> entryQtyMap = new HashMap<>(8);
        // Unlike writeBackInvoiceAmtAndQty, this rebuilds totals instead of applying deltas: for
        // each source type, maps from source entry id (or claim bill id) to quantity and to tax
        // amount are filled from removed links, the lines in hand and other stored invoices, then
        // summed and set as the new related totals.
        Map<String, Map<String, BigDecimal>> entryActCheckTaxAmountMap = new HashMap<>(8);
        // 本次操作的发票分录id，查询历史发票时排除
        Set<Long> entryIds = new HashSet<>(8);

        // 将待删除的来源作为本次发票回写的操作数据(收货/入库和索赔单)
        for (Map.Entry<String, Set<String>> entry : tobeDelSrcEntryIdMap.entrySet())
        {
            // Removed links are copied into the relate maps so their source entries are still
            // reloaded and rewritten even when no current line points at them; the copies leave
            // the callers' sets unchanged.
            if (!CollectionUtils.isEmpty(entry.getValue()))
            {
                relateEntryMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
            }
        }
        for (Map.Entry<String, Set<String>> entry : tobeDelDeductBillIdMap.entrySet())
        {
            if (!CollectionUtils.isEmpty(entry.getValue()))
            {
                relateBillIdMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
            }
        }
        // 构建入参map和id集合。map:业务类型- 当前操作需要回写明细ID
        buildToDelSrcEntryIdMap(tobeDelSrcEntryIdMap, entryQtyMap, entryActCheckTaxAmountMap);
        // Order matters: removed ids first get a zero through putIfAbsent, and
        // buildRelateEntityMap then adds current lines on top, so an id both removed and still
        // referenced ends with the current quantity. With addflag false current lines add zero but
        // still register their ids, so those sources end up carrying only other invoices' sums.
        // entryIds collects this operation's line ids for exclusion below.
        buildRelateEntityMap(dyoList, entryIds, relateEntryMap, relateBillIdMap, entryQtyMap, entryActCheckTaxAmountMap,
            addflag);
        // 查询其他发票中：与当前发票引用相同来源明细ID的分录
        Map<String, Set<String>> historyRelateEntryMap = new HashMap<>(8);
        Map<String, Map<String, BigDecimal>> historyEntryQtyMap = new HashMap<>(8);
        Map<String, Map<String, BigDecimal>> historyEntryActCheckTaxAmountMap = new HashMap<>(8);
        Set<Long> historyEntryIds = new HashSet<>(8);
        // With no referenced source there is nothing to match, so the stored-invoice query is
        // skipped.
        if (!CollectionUtils.isEmpty(relateEntryMap))
        {
            Set<String> srcentryids = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> entry : relateEntryMap.entrySet())
            {
                srcentryids.addAll(entry.getValue());
            }
            Set<String> srcbillids = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> entry : relateBillIdMap.entrySet())
            {
                srcbillids.addAll(entry.getValue());
            }

            // Stored invoice lines count when they name one of these source entry ids or claim
            // bill ids, excluding this operation's own lines, already counted from memory, and
            // lines whose status is "E".
            QFilter qFilter = new QFilter("entryentity1.srcentryid1", "in", srcentryids);
            qFilter.or("entryentity1.srcbillid1", "in", srcbillids);
            qFilter.and("entryentity1.id", "not in", entryIds);
            qFilter.and("entryentity1.entrystatus1", "!=", "E");

            DynamicObjectCollection historyInvoiceAmtAndQty = QueryServiceHelper.query("pur_invoice",
                "id,billno,entryentity1.entrystatus1 entrystatus1,entryentity1.id entryid1,entryentity1.srcbilltype1 srcbilltype1,entryentity1.srcbillid1 srcbillid1,entryentity1.srcentryid1 srcentryid1,entryentity1.qty1 qty1,entryentity1.actchecktaxamount actchecktaxamount",
                new QFilter[] {qFilter});
            // Other invoices are counted as additions (addflag true), and the claim bill ids they
            // name are added to the shared relateBillIdMap.
            buildRelateEntityMapByEntryEntity(historyEntryIds, historyRelateEntryMap, relateBillIdMap,
                historyEntryQtyMap, historyEntryActCheckTaxAmountMap, historyInvoiceAmtAndQty, "1", "actchecktaxamount",
                true);
        }
        // 关联抵扣分录
        Map<String, Set<String>> deductrelateEntryMap = new HashMap<>(8); // 当前k:srcBillType,v:srcentryid
        // Deduct-line ids of this operation, excluded from the stored deduct query below.
        Set<Long> deductentryIds = new HashSet<>(8);
        for (Map.Entry<String, Set<String>> entry : tobeDelDeductEntryIdMap.entrySet())
        {
            if (!CollectionUtils.isEmpty(entry.getValue()))
            {
                deductrelateEntryMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
            }
        }
        // 排除逻辑
        buildToDelSrcEntryIdMap(tobeDelDeductEntryIdMap, entryQtyMap, entryActCheckTaxAmountMap);
        // Deduct lines use the "de" suffix and deducttaxamount and add into the same quantity and
        // amount maps as invoice lines, so a source entry referenced by both an invoice line and a
        // deduct line gets both sums. The claim bill ids they name go into relateBillIdMap too.
        buildRefDeductentryMap(dyoList, deductentryIds, deductrelateEntryMap, relateBillIdMap, entryQtyMap,
            entryActCheckTaxAmountMap, addflag);
        // 查询其他发票中：与当前发票引用相同来源明细ID的抵扣分录
        if (!CollectionUtils.isEmpty(deductrelateEntryMap))
        {
            Set<String> deductsrcentryids = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> entry : deductrelateEntryMap.entrySet())
            {
                deductsrcentryids.addAll(entry.getValue());
            }
            Set<String> srcbillids = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> entry : relateBillIdMap.entrySet())
            {
                srcbillids.addAll(entry.getValue());
            }

            // Same search for stored deduct lines, using the claim bill ids now in
            // relateBillIdMap, which by this point include those found by the invoice-line search.
            QFilter deductqFilter = new QFilter("deductentry.srcentryidde", "in", deductsrcentryids);
            deductqFilter.or("deductentry.srcbillidde", "in", srcbillids);
            deductqFilter.and("deductentry.id", "not in", deductentryIds);
            deductqFilter.and("deductentry.entrystatusde", "!=", "E");

            DynamicObjectCollection deductHistoryInvoiceAmtAndQty = QueryServiceHelper.query("pur_invoice",
                "id,deductentry.entrystatusde entrystatusde,deductentry.id entryidde,deductentry.srcbilltypede srcbilltypede,deductentry.srcbillidde srcbillidde,deductentry.srcentryidde srcentryidde,deductentry.qtyde qtyde,deductentry.deducttaxamount deducttaxamount",
                new QFilter[] {deductqFilter});
            buildRelateEntityMapByEntryEntity(historyEntryIds, historyRelateEntryMap, relateBillIdMap,
                historyEntryQtyMap, historyEntryActCheckTaxAmountMap, deductHistoryInvoiceAmtAndQty, "de",
                "deducttaxamount", true);
            // Deduct sources are merged into relateEntryMap only here, so they are written back
            // only when at least one deduct link exists.
            deductrelateEntryMap.forEach((k, v) -> relateEntryMap.computeIfAbsent(k, key -> new HashSet<>(8)).addAll(v));
        }
        // Current and stored sums are added per source type and id; both merged maps feed the
        // source write-back and then the check bill status update.
        Map<String, Map<String, BigDecimal>> mergedQtyMap = mergeNestedMaps(entryQtyMap, historyEntryQtyMap);
        Map<String, Map<String, BigDecimal>> mergedActCheckTaxAmountMap =
            mergeNestedMaps(entryActCheckTaxAmountMap, historyEntryActCheckTaxAmountMap);
        // 回写关联字段
        writeBackRelateData(relateEntryMap, relateBillIdMap, mergedQtyMap, mergedActCheckTaxAmountMap);
        // 回写验收单开票申请状态
        writebackPurCheck(dyoList, mergedQtyMap, mergedActCheckTaxAmountMap);
    }

    /**
     * 构建入参map和id集合。map:业务类型- 当前操作需要回写明细ID
     * 
     * @param tobeDelSrcEntryIdMap
     * @param entryQtyMap
     * @param entryActCheckTaxAmountMap
     */
    public static void buildToDelSrcEntryIdMap(Map<String, Set<String>> tobeDelSrcEntryIdMap,
        Map<String, Map<String, BigDecimal>> entryQtyMap,
        Map<String, Map<String, BigDecimal>> entryActCheckTaxAmountMap)
    {
        // For each source type with removed entries, this adds those entry ids with zero, for both
        // quantity and amount, to the inner maps already stored for that type, keeping any value
        // already there. Types with an empty set are left as they are.
        for (Map.Entry<String, Set<String>> entry : tobeDelSrcEntryIdMap.entrySet())
        {
            String srcbillType = entry.getKey();
            if (!CollectionUtils.isEmpty(entry.getValue()))
            {
                Set<String> toDelEntryIds = new HashSet<>(entry.getValue());
                // computeIfAbsent leaves the inner maps stored in entryQtyMap and
                // entryActCheckTaxAmountMap, so the builders called later add onto the same maps.
                Map<String, BigDecimal> toDelEntryQtyMap = entryQtyMap.computeIfAbsent(srcbillType, k -> new HashMap<>(8));
                Map<String, BigDecimal> toDelActCheckTaxAmountMap =
                    entryActCheckTaxAmountMap.computeIfAbsent(srcbillType, k -> new HashMap<>(8));
                for (String entryId : toDelEntryIds)
                {
                    toDelEntryQtyMap.putIfAbsent(entryId, BigDecimal.ZERO);
                    toDelActCheckTaxAmountMap.putIfAbsent(entryId, BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Updates check bills named in the invoices' checkbillno1 field: each check entry whose source
     * entry id or source bill id is a key in the merged quantity map gets relateinvoiceqty and
     * relateinvoiceamt from the merged maps, and the header invreqstatus is then set from how each
     * entry's related quantity compares with its unmatchqty.
     */
    private static void writebackPurCheck(List<DynamicObject> dyoList, Map<String, Map<String, BigDecimal>> mergedQtyMap,
        Map<String, Map<String, BigDecimal>> mergedActCheckTaxAmountMap)
    {

        // A list, so a billno named on several lines appears more than once in the filter values.
        List<String> checkBillnos = new ArrayList<>(8);
        for (DynamicObject dyo : dyoList)
        {
            // 来源于发票，按照发票分录关联的验收单回写关联字段
            String entryEntityName = "entryentity1";
            DynamicObjectCollection entityCol = dyo.getDynamicObjectCollection(entryEntityName);
            if (null == entityCol || entityCol.size() == 0)
            {
                continue;
            }
            for (DynamicObject entity : entityCol)
            {
                String checkBillno = entity.getString("checkbillno1");
                if (StringUtils.isNotEmpty(checkBillno))
                    checkBillnos.add(checkBillno);
            }
        }

        // Without any check bill number nothing is loaded or saved.
        if (!CollectionUtils.isEmpty(checkBillnos))
        {
            QFilter srcEntryQFilter = new QFilter("billno", "in", checkBillnos);
            srcEntryQFilter.and("materialentry.entrystatus", "!=", "E");
            String selectProperties =
                "invreqstatus,materialentry.id,materialentry.unmatchqty,materialentry.qty,materialentry.srcbilltype,"
                    + "materialentry.srcentryid,materialentry.srcbillid,materialentry.relateinvoiceqty,materialentry.relateinvoiceamt";
            DynamicObject[] loads =
                BusinessDataServiceHelper.load("pur_check", selectProperties, new QFilter[] {srcEntryQFilter});
            for (DynamicObject load : loads)
            {
                DynamicObjectCollection entrydys = load.getDynamicObjectCollection("materialentry");
                boolean hasUnrelateinvoiceqty = false;
                boolean hasPatchrelateinvoiceqty = false;
                int count = 0;
                for (DynamicObject entryDy : entrydys)
                {
                    String srcBillType = entryDy.getString("srcbilltype");
                    // Maps are keyed by "pur_" type names, so an "scp_" source type is mapped
                    // before lookup, e.g. "scp_claim" becomes "pur_claim".
                    String srcEntryKey = srcBillType.replace("scp_", "pur_");
                    Map<String, BigDecimal> actCheckTaxAmountMap = mergedActCheckTaxAmountMap.get(srcEntryKey);
                    Map<String, BigDecimal> qtyMap = mergedQtyMap.get(srcEntryKey);
                    String srcentryid = entryDy.getString("srcentryid");
                    // A match on source entry id sets both figures; a missing value becomes zero.
                    if (qtyMap != null && qtyMap.containsKey(srcentryid))
                    {
                        BigDecimal relateinvoiceamt =
                            actCheckTaxAmountMap.get(srcentryid) == null ? BigDecimal.ZERO : actCheckTaxAmountMap.get(srcentryid);
                        BigDecimal relateinvoiceqty =
                            qtyMap.get(srcentryid) == null ? BigDecimal.ZERO : qtyMap.get(srcentryid);
                        entryDy.set("relateinvoiceamt", relateinvoiceamt);
                        entryDy.set("relateinvoiceqty", relateinvoiceqty);
                    }
                    String srcbillid = entryDy.getString("srcbillid");
                    // A match on source bill id covers claim links keyed by bill id; when both ids
                    // match, this second assignment wins.
                    if (qtyMap != null && qtyMap.containsKey(srcbillid))
                    {
                        BigDecimal relateinvoiceamt =
                            actCheckTaxAmountMap.get(srcbillid) == null ? BigDecimal.ZERO : actCheckTaxAmountMap.get(srcbillid);
                        BigDecimal relateinvoiceqty =
                            qtyMap.get(srcbillid) == null ? BigDecimal.ZERO : qtyMap.get(srcbillid);
                        entryDy.set("relateinvoiceamt", relateinvoiceamt);
                        entryDy.set("relateinvoiceqty", relateinvoiceqty);
                    }
                    // 已关联数量为零且未匹配数量不为零：该行未关联发票
                    if (entryDy.getBigDecimal("relateinvoiceqty").compareTo(BigDecimal.ZERO) == 0
                        && entryDy.getBigDecimal("unmatchqty").compareTo(BigDecimal.ZERO) != 0)
                    {
                        hasUnrelateinvoiceqty = true;
                        count++;
                    }
                    // 已关联数量小于未匹配数量：该行部分关联
                    else if (entryDy.getBigDecimal("relateinvoiceqty").abs()
                        .compareTo(entryDy.getBigDecimal("unmatchqty").abs()) < 0)
                    {
                        hasPatchrelateinvoiceqty = true;
                    }
                }
                // Status choice: no unrelated and no partial entry gives "3"; any partial entry
                // gives "2"; only unrelated entries give "2" if some entry is outside that class
                // (1 unrelated of 3 entries), else "1".
                if (!hasUnrelateinvoiceqty && !hasPatchrelateinvoiceqty)
                {// 所有行均已全部关联
                    load.set("invreqstatus", "3");
                }
                else if (hasPatchrelateinvoiceqty)
                {// 存在部分关联的行
                    load.set("invreqstatus", "2");
                }
                else if (hasUnrelateinvoiceqty && !hasPatchrelateinvoiceqty)
                {// 存在未关联的行且没有部分关联的行
                    if (count < entrydys.size())
                    {
                        load.set("invreqstatus", "2");
                    }
                    else
                    {
                        load.set("invreqstatus", "1");
                    }
                }
                else
                {
                    load.set("invreqstatus", "1");
                }
            }
            // Saves the loaded check bills whether or not any figure changed.
            SRMStoreDataTraceHelper.saveStoreData(loads);
        }
    }

    /**
     * Sets the related invoice totals on receipt, instock and claim sources listed in
     * relateEntryMap; other types are skipped. For each type it loads the bills holding the listed
     * entry ids, claims also by header id since entry-less claim links are keyed by bill id,
     * writes the merged figures and saves that type's bills before the next type. Claim amounts
     * are stored as absolute values; receipt and instock amounts keep their sign.
     */
    private static void writeBackRelateData(Map<String, Set<String>> relateEntryMap,
        Map<String, Set<String>> relateBillMap, Map<String, Map<String, BigDecimal>> mergedQtyMap,
        Map<String, Map<String, BigDecimal>> mergedActCheckTaxAmountMap)
    {
        for (Map.Entry<String, Set<String>> relateEntry : relateEntryMap.entrySet())
        {
            String srcEntryKey = relateEntry.getKey();
            if (!(CheckUtils.isPurReciept(srcEntryKey) || CheckUtils.isPurInstock(srcEntryKey)
                || CheckUtils.isPurClaim(srcEntryKey)))
            {
                continue;
            }
            Map<String, BigDecimal> actCheckTaxAmountMap = mergedActCheckTaxAmountMap.get(srcEntryKey);
            Map<String, BigDecimal> qtyMap = mergedQtyMap.get(srcEntryKey);
            Set<String> srcEntryIdStr = relateEntry.getValue();
            // srcEntryId数据库存储字符串，比较需要处理，转为long
            Set<Long> srcEntryId =
                srcEntryIdStr.stream().filter(s -> s != null && !s.isEmpty()).map(Long::parseLong)
                    .collect(Collectors.toSet());
            QFilter srcEntryQFilter = new QFilter("materialentry.id", "in", srcEntryId);
            String selectProperties =
                "materialentry.id,materialentry.sumcheckqty,materialentry.relateinvoiceqty,materialentry.relateinvoiceamt,materialentry.ischeckorinvoice";
            if ("pur_claim".equals(srcEntryKey))
            {
                selectProperties =
                    "id,billno,relateinvsumtaxamount,materialentry.id,materialentry.seq,materialentry.relateinvoiceqty,materialentry.relateinvoicetaxamount,sumtaxamount,materialentry.claimtaxamount,materialentry.invoicetaxamount,invsumtaxamount,checksumtaxamount,settlementtype";
                // 索赔单可能按单据关联，同时按单据id查询
                srcEntryQFilter.or("id", "in", srcEntryId);
            }
            DynamicObject[] loads =
                BusinessDataServiceHelper.load(srcEntryKey, selectProperties, new QFilter[] {srcEntryQFilter});
            for (DynamicObject load : loads)
            {
                DynamicObjectCollection entrydys = load.getDynamicObjectCollection("materialentry");
                // 索赔单
                if ("pur_claim".equals(srcEntryKey))
                {
                    // 无明细的索赔单按单据回写
                    if (CollectionUtils.isEmpty(entrydys))
                    {
                        // A claim without entries takes its header totals from the amount keyed by
                        // its own id, e.g. 40 for id "90", written to both relateinvsumtaxamount
                        // and invsumtaxamount; with no amount map for the type the header is left
                        // as loaded.
                        String id = String.valueOf(load.getPkValue());
                        // 回写主单数据
                        if (actCheckTaxAmountMap != null)
                        {
                            BigDecimal relateinvsumtaxamount =
                                actCheckTaxAmountMap.get(id) == null ? BigDecimal.ZERO : actCheckTaxAmountMap.get(id).abs();
                            load.set("relateinvsumtaxamount", relateinvsumtaxamount);
                            load.set("invsumtaxamount", relateinvsumtaxamount);
                            // 按关联金额回写主表结算方式
                            writebackSettlementTypeByInvoice(load, relateinvsumtaxamount);
                        }
                    }
                    else
                    {
                        // 回写明细数据
                        BigDecimal total = BigDecimal.ZERO;
                        for (DynamicObject entryDy : entrydys)
                        {
                            String id = String.valueOf(entryDy.getPkValue());
                            // Only the entries listed for this type are updated. The header total
                            // sums every entry, updated or not.
                            if (actCheckTaxAmountMap != null && srcEntryIdStr.contains(id))
                            {
                                BigDecimal relateinvsumtaxamount =
                                    actCheckTaxAmountMap.get(id) == null ? BigDecimal.ZERO : actCheckTaxAmountMap.get(id)
                                        .abs();
                                entryDy.set("relateinvoicetaxamount", relateinvsumtaxamount);
                                entryDy.set("invoicetaxamount", relateinvsumtaxamount);
                            }
                            // e.g. entry A set to 40 and unlisted entry B holding 25 give a header
                            // total of 65, written to both header fields before settlementtype is
                            // recomputed.
                            total = total.add(entryDy.getBigDecimal("relateinvoicetaxamount"));
                        }
                        load.set("relateinvsumtaxamount", total);
                        load.set("invsumtaxamount", total);
                        // 按关联金额回写主表结算方式
                        writebackSettlementTypeByInvoice(load, total);
                    }
                }
                else
                {
                    // 收货 入库
                    for (DynamicObject entryDy : entrydys)
                    {
                        String id = String.valueOf(entryDy.getPkValue());
                        // Only listed entries change; other entries in the same bill keep their
                        // values.
                        if (srcEntryIdStr.contains(id))
                        {
                            BigDecimal relateinvoiceamt =
                                actCheckTaxAmountMap.get(id) == null ? BigDecimal.ZERO : actCheckTaxAmountMap.get(id);
                            BigDecimal relateinvoiceqty = qtyMap.get(id) == null ? BigDecimal.ZERO : qtyMap.get(id);
                            BigDecimal sumcheckqty = entryDy.getBigDecimal("sumcheckqty");
                            // The flag is set only when the loaded entry has the property: false
                            // when both the related quantity and sumcheckqty are zero, true
                            // otherwise, so an entry that is still checked stays flagged after its
                            // invoices are removed.
                            if (entryDy.containsProperty("ischeckorinvoice"))
                            {
                                if (BigDecimal.ZERO.compareTo(relateinvoiceqty) == 0
                                    && BigDecimal.ZERO.compareTo(sumcheckqty) == 0)
                                {
                                    entryDy.set("ischeckorinvoice", Boolean.FALSE);
                                }
                                else
                                {
                                    entryDy.set("ischeckorinvoice", Boolean.TRUE);
                                }
                            }
                            entryDy.set("relateinvoiceamt", relateinvoiceamt);
                            entryDy.set("relateinvoiceqty", relateinvoiceqty);
                        }
                    }
                }
            }
            // 回写后保存
            SRMStoreDataTraceHelper.saveStoreData(loads);
        }
    }

    /**
     * Adjusts a claim's settlementtype after invoice write-back: a zero related amount clears a
     * value of "2" to a single space and keeps any other value; a non-zero amount sets "2" unless
     * the value is "1", which is kept. So "1" is never replaced here.
     */
    private static void writebackSettlementTypeByInvoice(DynamicObject load, BigDecimal invsumtaxamount)
    {
        String settlementtype = load.getString("settlementtype");
        if (BigDecimal.ZERO.compareTo(invsumtaxamount) == 0)
        {
            // 关联金额为0且结算方式为"2"时清空
            if ("2".equals(settlementtype))
            {
                load.set("settlementtype", " ");
            }
        }
        // 关联金额不为0
        else
        {
            // 结算方式不为"1"时置为"2"
            if (!"1".equals(settlementtype))
            {
                load.set("settlementtype", "2");
            }
        }
    }

    /**
     * 校验金额
     * 
     * @param dyoList
     * @return
     */
    public static StringBuilder checkRelateTaxAmount(List<DynamicObject> dyoList, String entityKey, String entryKey,
        String suffix)
    {
        // k:srcEntryId,v:actchecktaxamount
        Map<String, BigDecimal> actCheckTaxAmountMap = new HashMap<>(8);
        // Collects one message line per claim or claim entry whose related amount, after adding
        // this operation's lines and other stored bills' lines, exceeds its limit; an empty
        // builder means every checked claim is within its limit. The message text depends on
        // whether entityKey is an invoice entity.
        StringBuilder sb = new StringBuilder();
        // 待校验srcEntryId(库中存为字符串)
        Set<String> srcEntryIdStr = new HashSet<>(8);
        // 本次操作的分录id，查询历史时排除
        Set<Long> entryIds = new HashSet<>(8);
        // Deduct-line ids of this operation, excluded from the stored deduct query.
        Set<Long> deductentryIds = new HashSet<>(8);
        // Main lines use entryKey with the given suffix and actchecktaxamount; deduct lines use
        // "deductentry", suffix "de" and deducttaxamount, all summed into one map keyed by claim
        // entry or bill id.
        for (DynamicObject dyo : dyoList)
        {
            // 获取发票表体
            DynamicObjectCollection entityCol = dyo.getDynamicObjectCollection(entryKey);
            // 汇总分录
            buildSumInvoiceClaimTaxAmount(actCheckTaxAmountMap, srcEntryIdStr, entryIds, entityCol,
                "actchecktaxamount", suffix);
            // 汇总关联抵扣分录
            DynamicObjectCollection deductentryCol = dyo.getDynamicObjectCollection("deductentry");
            buildSumInvoiceClaimTaxAmount(actCheckTaxAmountMap, srcEntryIdStr, deductentryIds, deductentryCol,
                "deducttaxamount", "de");
        }
        // Long ids for loading claims; the string set is used for the invoice queries. Non-numeric
        // ids throw here.
        Set<Long> srcEntryIds =
            srcEntryIdStr.stream().filter(s -> s != null && !s.isEmpty()).map(Long::parseLong)
                .collect(Collectors.toSet());
        // Stored lines of entityKey that name any collected id as source entry or source bill
        // count too; the query fields follow the entryentity1 layout. This operation's lines are
        // excluded since they were summed from memory, and "E" rows are skipped by the summing
        // helper.
        QFilter qFilter = new QFilter("entryentity1.srcentryid1", "in", srcEntryIdStr);
        qFilter.or("entryentity1.srcbillid1", "in", srcEntryIdStr);
        qFilter.and("entryentity1.id", "not in", entryIds);

        // 查询其他单据中：与当前单据引用相同索赔单明细ID的分录
        DynamicObjectCollection historyInvoiceAmtAndQty = QueryServiceHelper.query(entityKey,
                "id,billno,entryentity1.entrystatus1 entrystatus1,entryentity1.id entryid1,entryentity1.srcbilltype1 srcbilltype1,entryentity1.srcbillid1 srcbillid1,entryentity1.srcentryid1 srcentryid1,entryentity1.qty1 qty1,entryentity1.actchecktaxamount actchecktaxamount",
                new QFilter[] {qFilter});
        // 汇总关联分录金额
        buildSumInvoiceClaimTaxAmount(actCheckTaxAmountMap, srcEntryIdStr, entryIds, historyInvoiceAmtAndQty,
                "actchecktaxamount", "1");
        // 关联抵扣分录按行处理
        QFilter deductqFilter = new QFilter("deductentry.srcentryidde", "in", srcEntryIdStr);
        // Stored deduct lines are matched the same way, excluding this operation's deduct lines.
        deductqFilter.or("deductentry.srcbillidde", "in", srcEntryIdStr);
        deductqFilter.and("deductentry.id", "not in", deductentryIds);

        // 查询其他单据中：与当前单据引用相同索赔单明细ID的抵扣分录
        DynamicObjectCollection deductHistoryInvoiceAmtAndQty = QueryServiceHelper.query(entityKey,
                "id,deductentry.entrystatusde entrystatusde,deductentry.id entryidde,deductentry.srcbilltypede srcbilltypede,deductentry.srcbillidde srcbillidde,deductentry.srcentryidde srcentryidde,deductentry.qtyde qtyde,deductentry.deducttaxamount deducttaxamount",
                new QFilter[] {deductqFilter});
        // 汇总抵扣分录金额
        buildSumInvoiceClaimTaxAmount(actCheckTaxAmountMap, srcEntryIdStr, entryIds, deductHistoryInvoiceAmtAndQty,
                "deducttaxamount", "de");

        // Claims are loaded by entry id or by header id, because entry-less links were summed
        // under the bill id.
        QFilter srcEntryQFilter = new QFilter("materialentry.id", "in", srcEntryIds);
        String selectProperties =
                "materialentry.id,materialentry.relateinvoiceamt,materialentry.ischeckorinvoiceid,billno,relateinvsumtaxamount,materialentry.id,materialentry.seq,materialentry.relateinvoiceqty,materialentry.relateinvoicetaxamount,sumtaxamount,materialentry.claimtaxamount,materialentry.invoicetaxamount,invsumtaxamount";
        srcEntryQFilter.or("id", "in", srcEntryIds);
        DynamicObject[] loads =
            BusinessDataServiceHelper.load("pur_claim", selectProperties, new QFilter[] {srcEntryQFilter});
        for (DynamicObject load : loads)
        {
            DynamicObjectCollection entrydys = load.getDynamicObjectCollection("materialentry");
            String billno = load.getString("billno");
            // An entry-less claim compares the absolute summed amount with its sumtaxamount; 120
            // against 100 adds one message with the bill number.
            if (CollectionUtils.isEmpty(entrydys))
            {
                String id = String.valueOf(load.getPkValue());
                BigDecimal relateinvsumtaxamount =
                    actCheckTaxAmountMap.get(id) == null ? BigDecimal.ZERO : actCheckTaxAmountMap.get(id).abs();
                // 无明细时按主表价税合计校验
                BigDecimal sumtaxamount = load.getBigDecimal("sumtaxamount");
                if (relateinvsumtaxamount.compareTo(sumtaxamount) > 0)
                {
                    if ("pur_invoice".equals(entityKey) || "scp_invoice".equals(entityKey))
                    {
                        sb.append(
                                ResManager.loadKDString("索赔单的“关联开票价税合计”需要小于或等于“索赔价税合计”，请修改扣款价税合计 。（索赔单号：{0}）",
                                        "RelateInvoiceWriteBackUtil_0", "scm-sccore-common", new Object[] {billno}))
                            .append(System.lineSeparator());
                    }
                    else
                    {
                        sb.append(
                            ResManager.loadKDString("索赔单的“对账抵扣金额”需要小于或等于“索赔价税合计”，请修改扣款价税合计 。（索赔单号：{0}）",
                                "RelateInvoiceWriteBackUtil_2", "scm-sccore-common", new Object[] {billno}))
                            .append(System.lineSeparator());
                    }
                }
            }
            else
            {
                for (DynamicObject entryDy : entrydys)
                {
                    String id = String.valueOf(entryDy.getPkValue());
                    int seq = entryDy.getInt("seq");
                    // Only entries with a collected id are checked, each against its
                    // claimtaxamount; e.g. a summed -120 becomes 120 and exceeds 100, adding a
                    // message with the bill number and the entry seq.
                    if (actCheckTaxAmountMap != null && srcEntryIdStr.contains(id))
                    {
                        BigDecimal relateinvsumtaxamount =
                            actCheckTaxAmountMap.get(id) == null ? BigDecimal.ZERO : actCheckTaxAmountMap.get(id).abs();
                        BigDecimal claimtaxamount = entryDy.getBigDecimal("claimtaxamount");
                        if (relateinvsumtaxamount.compareTo(claimtaxamount) > 0)
                        {
                            if ("pur_invoice".equals(entityKey) || "scp_invoice".equals(entityKey))
                            {
                                sb.append(
                                    ResManager.loadKDString(
                                        "索赔单的“关联开票价税合计”需要小于或等于“索赔价税合计”，请修改扣款价税合计 。（索赔单号：{0}，第{1}行）",
                                        "RelateInvoiceWriteBackUtil_1", "scm-sccore-common", new Object[] {billno, seq}))
                                    .append(System.lineSeparator());
                            }
                            else
                            {
                                sb.append(
                                    ResManager.loadKDString(
                                        "索赔单的“对账抵扣金额”需要小于或等于“索赔价税合计”，请修改扣款价税合计 。（索赔单号：{0}，第{1}行）",
                                        "RelateInvoiceWriteBackUtil_3", "scm-sccore-common", new Object[] {billno, seq}))
                                    .append(System.lineSeparator());
                            }
                        }
                    }
                }
            }
        }
        // Each message ends with the platform line separator.
        return sb;
    }

    /**
     * 校验金额
     * 
     * @param dyoList
     * @return
     */
    @Deprecated
    public static StringBuilder checkRelateTaxAmount(List<DynamicObject> dyoList)
    {
        // Defaults to the pur_invoice entity with entryentity1 lines and suffix "1".
        return checkRelateTaxAmount(dyoList, "pur_invoice", "entryentity1", "1");
    }

    /**
     * 汇总关联索赔单的分录金额
     */
    private static void buildSumInvoiceClaimTaxAmount(Map<String, BigDecimal> actCheckTaxAmountMap,
        Set<String> srcEntryIdStr, Set<Long> entryIds, DynamicObjectCollection entityCol, String actchecktaxamountField, String proIndex)
    {
        // Sums amounts of claim-sourced lines into actCheckTaxAmountMap under the source entry id,
        // or under the source bill id when the entry id is blank or "0", and records those ids in
        // srcEntryIdStr. Amounts keep their sign here; the caller takes the absolute value when
        // comparing. A null or empty collection adds nothing.
        if (null == entityCol || entityCol.size() == 0)
        {
            return;
        }
        for (DynamicObject entity : entityCol)
        {
            // The row id is recorded before any filter, so non-claim rows of this operation are
            // excluded from the stored-line queries as well.
            entryIds.add(entity.getLong("id"));
            String srcBillType = entity.getString("srcbilltype" + proIndex);
            // 只处理来源为索赔单的分录
            if (StringUtils.isEmpty(srcBillType)
                || !("pur_claim".equals(srcBillType) || "scp_claim".equals(srcBillType)))
            {
                continue;
            }
            String srcEntryId = entity.getString("srcentryid" + proIndex);
            String srcbillid = entity.getString("srcbillid" + proIndex);
            // 来源分录id和来源单据id均为空时跳过
            if (StringUtils.isBlank(srcEntryId) || "0".equals(srcEntryId))
            {
                if (StringUtils.isBlank(srcbillid) || "0".equals(srcbillid))
                {
                    continue;
                }
            }
            // 跳过状态为E的分录
            String entrystatus = entity.getString("entrystatus" + proIndex);
            if ("E".equals(entrystatus))
            {
                continue;
            }
            // Falls back to the bill id, e.g. entry id "0" and bill id "90" sum under "90".
            if (StringUtils.isBlank(srcEntryId) || "0".equals(srcEntryId))
            {
                srcEntryId = entity.getString("srcbillid" + proIndex);
            }
            srcEntryIdStr.add(srcEntryId);
            BigDecimal actchecktaxamount = entity.getBigDecimal(actchecktaxamountField);
            // 把对应的EntryId对应的actchecktaxamount赋值给map
            BigDecimal invoiceAmountEntryTotal =
                actCheckTaxAmountMap.get(srcEntryId) == null ? BigDecimal.ZERO : actCheckTaxAmountMap.get(srcEntryId);
            // Rows with the same key add up: 30 and 45 under "501" give 75.
            invoiceAmountEntryTotal = invoiceAmountEntryTotal.add(actchecktaxamount);
            actCheckTaxAmountMap.put(srcEntryId, invoiceAmountEntryTotal);
        }
    }

    /**
     * 合并 嵌套map主键相同，子对象的value相加
     * 
     * @param entryActCheckTaxAmountMap
     * @param historyEntryActCheckTaxAmountMap
     * @return
     */
    public static Map<String, Map<String, BigDecimal>> mergeNestedMaps(
        Map<String, Map<String, BigDecimal>> entryActCheckTaxAmountMap,
        Map<String, Map<String, BigDecimal>> historyEntryActCheckTaxAmountMap)
    {
        // History sums are copied first into fresh inner maps, then current sums are added with
        // merge, so neither input map is changed. Example: current {pur_receipt: {11: 3}} and
        // history {pur_receipt: {11: 5, 12: 2}} give {pur_receipt: {11: 8, 12: 2}}. A null value
        // in the current maps makes HashMap.merge throw NullPointerException.
        Map<String, Map<String, BigDecimal>> result = new HashMap<>(8);
        for (Map.Entry<String, Map<String, BigDecimal>> entry : historyEntryActCheckTaxAmountMap.entrySet())
        {
            result.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        for (Map.Entry<String, Map<String, BigDecimal>> entry : entryActCheckTaxAmountMap.entrySet())
        {
            String key = entry.getKey();
            Map<String, BigDecimal> nestedMap = entry.getValue();
            Map<String, BigDecimal> entrymap = result.get(key);
            if (entrymap == null)
            {
                entrymap = new HashMap<>(8);
            }
            for (Map.Entry<String, BigDecimal> nestedEntry : nestedMap.entrySet())
            {
                String nestedKey = nestedEntry.getKey();
                BigDecimal nestedValue = nestedEntry.getValue();
                // 使用 merge() 方法合并数值
                entrymap.merge(nestedKey, nestedValue, BigDecimal::add);
            }
            result.put(key, entrymap);
        }
        return result;
    }

    /**
     * 以抵扣明细构建关联分录map
     * 
     * @param dyoList
     * @param entryIds
     * @param relateEntryMap
     * @param relateBillMap
     * @param entryQtyMap
     * @param entryActCheckTaxAmountMap
     * @param addflag
     */
    private static void buildRefDeductentryMap(List<DynamicObject> dyoList, Set<Long> entryIds,
        Map<String, Set<String>> relateEntryMap, Map<String, Set<String>> relateBillMap,
        Map<String, Map<String, BigDecimal>> entryQtyMap, Map<String, Map<String, BigDecimal>> entryActCheckTaxAmountMap,
        Boolean addflag)
    {
        // Feeds each bill's deductentry rows to buildRelateEntityMapByEntryEntity with suffix "de"
        // and deducttaxamount; bills without deduct rows are skipped.
        for (DynamicObject dyo : dyoList)
        {
            String entryEntityName = "deductentry";
            DynamicObjectCollection entityCol = dyo.getDynamicObjectCollection(entryEntityName);
            if (null == entityCol || entityCol.size() == 0)
            {
                continue;
            }
            buildRelateEntityMapByEntryEntity(entryIds, relateEntryMap, relateBillMap, entryQtyMap,
                entryActCheckTaxAmountMap, entityCol, "de", "deducttaxamount", addflag);
        }
    }

    /**
     * 以发票分录构建关联分录map
     * 
     * @param dyoList
     * @param entryIds
     * @param relateEntryMap
     * @param relateBillMap
     * @param entryQtyMap
     * @param entryActCheckTaxAmountMap
     * @param addflag
     */
    private static void buildRelateEntityMap(List<DynamicObject> dyoList, Set<Long> entryIds,
        Map<String, Set<String>> relateEntryMap, Map<String, Set<String>> relateBillMap,
        Map<String, Map<String, BigDecimal>> entryQtyMap, Map<String, Map<String, BigDecimal>> entryActCheckTaxAmountMap,
        Boolean addflag)
    {
        // Feeds each bill's entryentity1 rows with suffix "1" and actchecktaxamount; bills without
        // such rows are skipped.
        for (DynamicObject dyo : dyoList)
        {
            String entryEntityName = "entryentity1";
            DynamicObjectCollection entityCol = dyo.getDynamicObjectCollection(entryEntityName);
            if (null == entityCol || entityCol.size() == 0)
            {
                continue;
            }
            buildRelateEntityMapByEntryEntity(entryIds, relateEntryMap, relateBillMap, entryQtyMap,
                entryActCheckTaxAmountMap, entityCol, "1", "actchecktaxamount", addflag);
        }
    }

    /**
     * 构建发票明细关联来源明细 map
     * 
     * @param entryIds
     * @param relateEntryMap
     * @param relateBillMap
     * @param entryQtyMap
     * @param entryActCheckTaxAmountMap
     * @param entityCol
     * @param proIndex
     * @param taxamountKey
     * @param addflag
     */
    private static void buildRelateEntityMapByEntryEntity(Set<Long> entryIds,
        Map<String, Set<String>> relateEntryMap, Map<String, Set<String>> relateBillMap,
        Map<String, Map<String, BigDecimal>> entryQtyMap, Map<String, Map<String, BigDecimal>> entryActCheckTaxAmountMap,
        DynamicObjectCollection entityCol, final String proIndex, final String taxamountKey, final Boolean addflag)
    {
        // Collector shared by the relate write-backs. For each row with a source type and a source
        // entry or bill id that is neither blank nor "0", it records the source id under its type,
        // with "scp_" mapped to "pur_", records claim bill ids, and adds the row's quantity and
        // tax amount to the per-type maps. Rows count as zero when addflag is false or their
        // status is "E", but their ids are still registered so the source gets rewritten.
        for (DynamicObject entity : entityCol)
        {
            // 记录本次处理的分录id
            Long entryId = entity.getLong("id");
            // Every row id is recorded, rows skipped below included, so callers can exclude them
            // from stored-line queries.
            entryIds.add(entryId);
            String srcBillType = entity.getString("srcbilltype" + proIndex);
            if (StringUtils.isEmpty(srcBillType))
            {
                continue;
            }
            String srcEntryId = entity.getString("srcentryid" + proIndex);
            String srcBillid = entity.getString("srcbillid" + proIndex);
            if (!(StringUtils.isBlank(srcEntryId) || "0".equals(srcEntryId)) || !(StringUtils.isBlank(srcBillid) || "0".equals(srcBillid)))
            {
                String srcEntryKey = srcBillType.replace("scp_", "pur_");
                // 当前k:srcBillType,v:srcbillid
                if ("pur_claim".equals(srcEntryKey))
                {
                    // Claim bill ids go to relateBillMap for every claim row, including rows that
                    // do carry an entry id.
                    Set<String> srcBillids = relateBillMap.get(srcEntryKey);
                    if (srcBillids == null)
                    {
                        srcBillids = new HashSet<>(8);
                    }
                    srcBillids.add(srcBillid);
                    relateBillMap.put(srcEntryKey, srcBillids);
                }
                // 当前k:srcBillType,v:srcentryid
                if ("pur_claim".equals(srcEntryKey)
                    && (StringUtils.isBlank(srcEntryId) || "0".equals(srcEntryId)))
                {
                    // Claim rows without an entry id are keyed by bill id, matching how the claim
                    // write-backs look up entry-less claims. Other types keep a blank entry id as
                    // their key.
                    srcEntryId = entity.getString("srcbillid" + proIndex);
                }
                Set<String> srcEntryIds = relateEntryMap.get(srcEntryKey);
                if (srcEntryIds == null)
                {
                    srcEntryIds = new HashSet<>(8);
                }
                srcEntryIds.add(srcEntryId);
                relateEntryMap.put(srcEntryKey, srcEntryIds);
                // 需要回写的qty和actchecktaxamount ,k:srcBillType,v:map(entry,qty/actchecktaxamount)
                BigDecimal invoiceQty = BigDecimal.ZERO;
                String entrystatus = entity.getString("entrystatus" + proIndex);
                if (addflag && !"E".equals(entrystatus))
                {
                    invoiceQty = entity.getBigDecimal("qty" + proIndex);
                }

                // Quantities add per type and key: a seeded zero plus rows of 4 and 6 gives 10.
                Map<String, BigDecimal> srcBillTypeQtyMap = entryQtyMap.get(srcEntryKey);
                if (srcBillTypeQtyMap == null)
                {
                    srcBillTypeQtyMap = new HashMap<>(8);
                    srcBillTypeQtyMap.put(srcEntryId, invoiceQty);
                }
                else
                {
                    BigDecimal invoiceQtyEntryTotal = srcBillTypeQtyMap.get(srcEntryId);
                    if (invoiceQtyEntryTotal == null)
                    {
                        invoiceQtyEntryTotal = invoiceQty;
                    }
                    else
                    {
                        invoiceQtyEntryTotal = invoiceQtyEntryTotal.add(invoiceQty);
                    }
                    srcBillTypeQtyMap.put(srcEntryId, invoiceQtyEntryTotal);
                }
                entryQtyMap.put(srcEntryKey, srcBillTypeQtyMap);

                // Amounts follow the same rule, read from taxamountKey, so invoice lines and
                // deduct lines can share the maps.
                BigDecimal actchecktaxamount = BigDecimal.ZERO;
                if (addflag && !"E".equals(entrystatus))
                {
                    actchecktaxamount = entity.getBigDecimal(taxamountKey);
                }
                Map<String, BigDecimal> srcBillTypeAmountMap = entryActCheckTaxAmountMap.get(srcEntryKey);
                if (srcBillTypeAmountMap == null)
                {
                    srcBillTypeAmountMap = new HashMap<>(8);
                    srcBillTypeAmountMap.put(srcEntryId, actchecktaxamount);
                }
                else
                {
                    BigDecimal invoiceAmountEntryTotal = srcBillTypeAmountMap.get(srcEntryId);
                    if (invoiceAmountEntryTotal == null)
                    {
                        invoiceAmountEntryTotal = actchecktaxamount;
                    }
                    else
                    {
                        invoiceAmountEntryTotal = invoiceAmountEntryTotal.add(actchecktaxamount);
                    }
                    srcBillTypeAmountMap.put(srcEntryId, invoiceAmountEntryTotal);
                }
                entryActCheckTaxAmountMap.put(srcEntryKey, srcBillTypeAmountMap);
            }
        }
    }

    /**
     * 获取本次保存之后将被删除的源单分录id <br/>
     * 对比库中原数据与当前数据，找出当前已删除的关联
     *
     * @param invoiceObjects 当前操作发票数据
     * @param tobeDelSrcEntryIdMap 记录被删除分录的上游分录
     * @param tobeDelDeductEntryIdMap 记录被删除抵扣分录的上游分录
     * @param tobeDelClaimSrcBillIdMap 记录被删除分录的上游索赔单据
     * @param entryentity 分录标识
     * @param suffix 字段后缀
     */
    public static void getDeleteEntrySrcEntryIds(DynamicObject[] invoiceObjects, Map<String, Set<String>> tobeDelSrcEntryIdMap, 
        Map<String, Set<String>> tobeDelDeductEntryIdMap, Map<String, Set<String>> tobeDelClaimSrcBillIdMap, 
        String entryentity, String suffix) {
        // Loads the stored versions of the given bills by primary key, using the first bill's type
        // for all, and compares them with the in-memory bills. This must run before the edited
        // bills are saved; afterwards stored and current match and no removed link is found. A
        // null or empty array leaves the maps untouched.
        List<Object> pkValues = new ArrayList(8);
        DynamicObject[] oldinvoiceObjects = null;
        if (invoiceObjects != null && invoiceObjects.length > 0) {
            DynamicObject invoiceDy = invoiceObjects[0];
            for (DynamicObject dy : invoiceObjects){
                Object pkValue = dy.getPkValue();
                pkValues.add(pkValue);
            }
            oldinvoiceObjects = BusinessDataServiceHelper.load(pkValues.toArray(), invoiceDy.getDynamicObjectType());
            getDeleteEntrySrcEntryIds(oldinvoiceObjects, invoiceObjects, tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, entryentity, suffix);
        }
    }

    /**
     * Adds to the output maps each source link present on a stored bill but absent from the
     * current bills. Main lines come from entryentity plus suffix, e.g. "entryentity" and "1",
     * deduct lines from "deductentry" with suffix "de". Removed main links go to
     * tobeDelSrcEntryIdMap, removed deduct links to tobeDelDeductEntryIdMap, and removed claim
     * bills from both to tobeDelClaimSrcBillIdMap. Current ids are gathered across all current
     * bills, so a link moved between bills in one batch is not counted as removed.
     */
    public static void getDeleteEntrySrcEntryIds(DynamicObject[] oldinvoiceObjects, DynamicObject[] invoiceObjects, 
        Map<String, Set<String>> tobeDelSrcEntryIdMap, Map<String, Set<String>> tobeDelDeductEntryIdMap, 
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap, String entryentity, String suffix) {
        Set<String> curEntryentitySrcEntryId = new HashSet(8);
        Set<String> curEntryentitySrcBillId = new HashSet(8);
        Set<String> curDeductentitySrcEntryId = new HashSet(8);
        Set<String> curDeductentitySrcBillId = new HashSet(8);
        // Stored bills are scanned only when current bills were given.
        if (invoiceObjects != null && invoiceObjects.length > 0) {
            for (DynamicObject dy : invoiceObjects){
                DynamicObjectCollection entryentitydys = dy.getDynamicObjectCollection(entryentity + suffix);
                for (DynamicObject entrydy : entryentitydys) {
                    String srcentryid1 = entrydy.getString("srcentryid" + suffix);
                    String srcbillid1 = entrydy.getString("srcbillid" + suffix);
                    curEntryentitySrcEntryId.add(srcentryid1);
                    curEntryentitySrcBillId.add(srcbillid1);
                }
                if (dy.containsProperty("deductentry")) {
                    DynamicObjectCollection deductentrydys = dy.getDynamicObjectCollection("deductentry");
                    for (DynamicObject entrydy : deductentrydys){
                        String srcentryid1 = entrydy.getString("srcentryidde");
                        String srcbillid1 = entrydy.getString("srcbillidde");
                        curDeductentitySrcEntryId.add(srcentryid1);
                        curDeductentitySrcBillId.add(srcbillid1);
                    }
                }
            }
            for (DynamicObject load : oldinvoiceObjects) {
                DynamicObjectCollection entryentitydys = load.getDynamicObjectCollection(entryentity + suffix);
                for (DynamicObject entrydy : entryentitydys) {
                    String srcentryid = entrydy.getString("srcentryid" + suffix);
                    String srcbillid = entrydy.getString("srcbillid" + suffix);
                    String srcbilltype = entrydy.getString("srcbilltype" + suffix);
                    // Keys use "pur_" type names so they match the builders' maps.
                    String srcEntryKey = srcbilltype.replace("scp_", "pur_");
                    putPreDelSrcEntryId(curEntryentitySrcEntryId, curEntryentitySrcBillId, tobeDelSrcEntryIdMap, 
                        tobeDelClaimSrcBillIdMap, srcentryid, srcbillid, srcEntryKey);
                }
                if (load.containsProperty("deductentry")) {
                    DynamicObjectCollection deductentrydys = load.getDynamicObjectCollection("deductentry");
                    for (DynamicObject entrydy : deductentrydys){
                        String srcentryid = entrydy.getString("srcentryidde");
                        String srcbillid = entrydy.getString("srcbillidde");
                        String srcbilltype = entrydy.getString("srcbilltypede");
                        String srcEntryKey = srcbilltype.replace("scp_", "pur_");
                        putPreDelSrcEntryId(curDeductentitySrcEntryId, curDeductentitySrcBillId, 
                            tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, srcentryid, srcbillid, srcEntryKey);
                    }
                }
            }
        }
    }

    /**
     * 验收分录金额、数量回写
     * @param entryEntity
     * @param dyoList
     * @param tobeDelSrcEntryIdMap
     * @param tobeDelSrcBillIdMap
     * @param addflag true加 false删
     */
    @Deprecated
    public static void writeBackCheckRelateAmtAndQty(String entryEntity, List<DynamicObject> dyoList, 
        Map<String, Set<String>> tobeDelSrcEntryIdMap, Map<String, Set<String>> tobeDelSrcBillIdMap, 
        Boolean addflag) {
        // Delegates with an empty deduct map, so no deduct link is treated as removed.
        writeBackCheckRelateAmtAndQty(entryEntity, dyoList, tobeDelSrcEntryIdMap, tobeDelSrcBillIdMap, new HashMap<>(1), addflag);
    }

    /**
     * 验收分录金额、数量回写
     * @param entryEntity
     * @param dyoList
     * @param tobeDelSrcEntryIdMap
     * @param tobeDelSrcBillIdMap
     * @param addflag true加 false删
     */
    public static void writeBackCheckRelateAmtAndQty(String entryEntity, List<DynamicObject> dyoList, 
        Map<String, Set<String>> tobeDelSrcEntryIdMap, Map<String, Set<String>> tobeDelSrcBillIdMap, 
        Map<String, Set<String>> tobeDelDeductEntryIdMap, Boolean addflag) {
        // 当前k:srcBillType,v:srcentryid
        Map<String, Set<String>> relateEntryMap = new HashMap<>(8);
        // 当前k:srcBillType,v:srcbillid
        Map<String, Set<String>> relateBillIdMap = new HashMap<>(8);
        // 需要回写的qty和actchecktaxamount ,k:srcBillType,v:map(entry,qty/actchecktaxamount)
        Map<String, Map<String, BigDecimal>> entryQtyMap = new HashMap<>(8);
        // Check-bill counterpart of writeBackInvoiceRelateAmtAndQty: it rebuilds the checked
        // quantity and amount of receipt, instock and claim sources from removed links, the check
        // lines in hand and other stored check bills, then writes them through
        // writeBackCheckRelateData, which also updates purchase orders.
        Map<String, Map<String, BigDecimal>> entryActCheckTaxAmountMap = new HashMap<>(8);
        // 本次操作的验收单分录id，查询历史时排除
        Set<Long> entryIds = new HashSet<>(8);
        // 将待删除的来源作为本次回写的操作数据(收货/入库和索赔单)
        for (Map.Entry<String, Set<String>> entry : tobeDelSrcEntryIdMap.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue())){
                relateEntryMap.put(entry.getKey(), new HashSet(entry.getValue()));
            }
        }
        for (Map.Entry<String, Set<String>> entry : tobeDelSrcBillIdMap.entrySet()){
            if (!CollectionUtils.isEmpty(entry.getValue())){
                relateBillIdMap.put(entry.getKey(), new HashSet(entry.getValue()));
            }
        }
        // 构建入参map和id集合。map:业务类型- 当前操作需要回写明细ID
        buildToDelSrcEntryIdMap(tobeDelSrcEntryIdMap, entryQtyMap, entryActCheckTaxAmountMap);
        // Lines of entryEntity are read unsuffixed unless the name is "entryentity1".
        buildRelateCheckEntityMap(entryEntity, dyoList, entryIds, relateEntryMap, relateBillIdMap, entryQtyMap, entryActCheckTaxAmountMap, addflag);
        // 查询其他验收单中：与当前单据引用相同来源明细ID的分录
        Map<String, Set<String>> historyRelateEntryMap = new HashMap<>(8);
        Map<String, Map<String, BigDecimal>> historyEntryQtyMap = new HashMap<>(8);
        Map<String, Map<String, BigDecimal>> historyEntryActCheckTaxAmountMap = new HashMap<>(8);
        Set<Long> historyEntryIds = new HashSet<>(8);
        if (!CollectionUtils.isEmpty(relateEntryMap)) {
            Set<String> srcentryids = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> entry : relateEntryMap.entrySet()){
                srcentryids.addAll(entry.getValue());
            }
            Set<String> srcbillids = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> entry : relateBillIdMap.entrySet()){
                srcbillids.addAll(entry.getValue());
            }
            // Stored check lines naming the same source entry or claim bill count, excluding this
            // operation's lines. Rows with status "E" are not filtered here, but the builder
            // counts them as zero.
            QFilter qFilter = new QFilter("materialentry.srcentryid", "in", srcentryids);
            qFilter.or("materialentry.srcbillid", "in", srcbillids);
            qFilter.and("materialentry.id", "not in", entryIds);
            DynamicObjectCollection historyInvoiceAmtAndQty = QueryServiceHelper.query("pur_check", "id,materialentry.id entryid,materialentry.entrystatus entrystatus,"
                +"materialentry.srcbilltype srcbilltype,materialentry.srcentryid srcentryid,materialentry.srcbillid srcbillid,materialentry.qty qty,"
                +"materialentry.actchecktaxamount actchecktaxamount", new QFilter[]{qFilter});
            buildRelateEntityMapByEntryEntity(historyEntryIds, historyRelateEntryMap, relateBillIdMap, 
                historyEntryQtyMap, historyEntryActCheckTaxAmountMap, historyInvoiceAmtAndQty, "", "actchecktaxamount", true);
        }
        // 关联抵扣分录
        Map<String, Set<String>> deductrelateEntryMap = new HashMap<>(8); // 当前k:srcBillType,v:srcentryid
        Set<Long> deductentryIds = new HashSet<>(8); // 本次操作的抵扣分录id，查询历史时排除
        for (Map.Entry<String, Set<String>> entry : tobeDelDeductEntryIdMap.entrySet()){
            if (!CollectionUtils.isEmpty(entry.getValue())){
                deductrelateEntryMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
            }
        }
        // 排除逻辑
        buildToDelSrcEntryIdMap(tobeDelDeductEntryIdMap, entryQtyMap, entryActCheckTaxAmountMap);
        // Deduct lines add into the same maps, as in the invoice variant.
        buildRefDeductentryMap(dyoList, deductentryIds, deductrelateEntryMap, relateBillIdMap, entryQtyMap, entryActCheckTaxAmountMap, addflag);
        // 查询其他验收单中：与当前单据引用相同来源明细ID的抵扣分录
        if (!CollectionUtils.isEmpty(deductrelateEntryMap)) {
            Set<String> deductsrcentryids = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> entry : deductrelateEntryMap.entrySet()){
                deductsrcentryids.addAll(entry.getValue());
            }
            Set<String> srcbillids = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> entry : relateBillIdMap.entrySet()){
                srcbillids.addAll(entry.getValue());
            }
            QFilter deductqFilter = new QFilter("deductentry.srcentryidde", "in", deductsrcentryids);
            deductqFilter.or("deductentry.srcbillidde", "in", srcbillids);
            deductqFilter.and("deductentry.id", "not in", deductentryIds);
            DynamicObjectCollection deductHistoryInvoiceAmtAndQty = QueryServiceHelper.query("pur_check", 
                "id,deductentry.entrystatusde entrystatusde,deductentry.id entryidde,deductentry.srcbilltypede srcbilltypede,deductentry.srcbillidde srcbillidde,deductentry.srcentryidde srcentryidde," +
                "deductentry.qtyde qtyde,deductentry.deducttaxamount deducttaxamount", new QFilter[]{deductqFilter});
            buildRelateEntityMapByEntryEntity(historyEntryIds, historyRelateEntryMap, relateBillIdMap, 
                historyEntryQtyMap, historyEntryActCheckTaxAmountMap, deductHistoryInvoiceAmtAndQty, "de", "deducttaxamount", true);
            // Deduct sources join relateEntryMap only when deduct links exist.
            deductrelateEntryMap.forEach((k, v) -> relateEntryMap.computeIfAbsent(k, key -> new HashSet<>(8)).addAll(v));
        }
        Map<String, Map<String, BigDecimal>> mergedQtyMap = mergeNestedMaps(entryQtyMap, historyEntryQtyMap);
        Map<String, Map<String, BigDecimal>> mergedActCheckTaxAmountMap = mergeNestedMaps(entryActCheckTaxAmountMap, historyEntryActCheckTaxAmountMap);
        // 回写关联字段
        writeBackCheckRelateData(relateEntryMap, relateBillIdMap, mergedQtyMap, mergedActCheckTaxAmountMap);
    }


    /**
     * 以验收单分录构建关联分录map
     * @param entryEntity
     * @param dyoList
     * @param entryIds
     * @param relateEntryMap
     * @param relateBillMap
     * @param entryQtyMap
     * @param entryActCheckTaxAmountMap
     * @param addflag
     */
    private static void buildRelateCheckEntityMap(String entryEntity, List<DynamicObject> dyoList, Set<Long> entryIds, 
        Map<String, Set<String>> relateEntryMap, Map<String, Set<String>> relateBillMap, 
        Map<String, Map<String, BigDecimal>> entryQtyMap, Map<String, Map<String, BigDecimal>> entryActCheckTaxAmountMap, Boolean addflag) {
        // The suffix is "1" for "entryentity1" and empty for any other name; each bill's lines are
        // then collected with actchecktaxamount as the amount field.
        for (DynamicObject dyo : dyoList) {
            DynamicObjectCollection entityCol = dyo.getDynamicObjectCollection(entryEntity);
            if (null == entityCol || entityCol.size() == 0)
                continue;
            String suffix = "";
            if ("entryentity1".equals(entryEntity)) {
                suffix = "1";
            }
            buildRelateEntityMapByEntryEntity(entryIds, relateEntryMap, relateBillMap, entryQtyMap,
                entryActCheckTaxAmountMap, entityCol, suffix, "actchecktaxamount", addflag);
        }
    }

    /**
     * Writes checked totals per source type: claims by bill through writeBackCheckByClaimData,
     * receipt and instock entries through writeBackCheckRecOrInRelateData, which also collects the
     * purchase order entry ids those entries point to; other types are skipped. The purchase order
     * pass runs once after all types.
     */
    private static void writeBackCheckRelateData(Map<String, Set<String>> relateEntryMap, 
        Map<String, Set<String>> relateBillIdMap, Map<String, Map<String, BigDecimal>> mergedQtyMap, 
        Map<String, Map<String, BigDecimal>> mergedActCheckTaxAmountMap) {
        Map<String, Set<String>> poentryIdMaps = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> relateEntry : relateEntryMap.entrySet()){
            String srcEntryKey = relateEntry.getKey();
            Map<String, BigDecimal> actCheckTaxAmountMap = mergedActCheckTaxAmountMap.get(srcEntryKey);
            Map<String, BigDecimal> qtyMap = mergedQtyMap.get(srcEntryKey);
            if (!(CheckUtils.isPurReciept(srcEntryKey) || CheckUtils.isPurInstock(srcEntryKey) || CheckUtils.isPurClaim(srcEntryKey))){
                continue;
            }
            if ("pur_claim".equals(srcEntryKey)){
                // 索赔按照单据处理
                writeBackCheckByClaimData(relateBillIdMap, relateEntry, srcEntryKey, actCheckTaxAmountMap);
            }
            else {
                Set<String> poentryIds = new HashSet<>(8);
                writeBackCheckRecOrInRelateData(relateEntry, srcEntryKey, actCheckTaxAmountMap, qtyMap, poentryIds);
                poentryIdMaps.put(srcEntryKey, poentryIds);
            }
        }
        // 回写采购订单的应付数量和金额
        writeBackCheckToOrderRelateData(poentryIdMaps);
    }

    /**
     * Loads claims by the bill ids gathered for the type and sets checksumtaxamount: an entry-less
     * claim takes the absolute amount keyed by its own id, and a claim with entries gets
     * checktaxamount on listed entries and a header equal to the sum over all entries.
     * settlementtype is then recomputed from that amount, and the claims are saved if any were
     * loaded.
     */
    private static void writeBackCheckByClaimData(Map<String, Set<String>> relateBillIdMap, 
        Map.Entry<String, Set<String>> relateEntry, String srcEntryKey, Map<String, BigDecimal> actCheckTaxAmountMap) {
        Set<String> srcEntryIdStr = relateEntry.getValue();
        Set<String> billIdsStr = relateBillIdMap.get(srcEntryKey);
        Set<Long> billIds = billIdsStr.stream().filter(s -> s != null && !s.isEmpty()).map(Long::parseLong)
            .collect(Collectors.toSet());
        String selectProperties =
            "id,billno,billstatus,sumtaxamount,settlementtype,checksumtaxamount,invsumtaxamount,materialentry.id,"
                + "materialentry.claimtaxamount,materialentry.checktaxamount,materialentry.invoicetaxamount";
        QFilter srcEntryQFilter = new QFilter("id", "in", billIds);
        DynamicObject[] loads =
            BusinessDataServiceHelper.load(srcEntryKey, selectProperties, new QFilter[] {srcEntryQFilter});
        for (DynamicObject load : loads){
            // 索赔单
            DynamicObjectCollection entrydys = load.getDynamicObjectCollection("materialentry");
            if (CollectionUtils.isEmpty(entrydys)){
                String id = String.valueOf(load.getPkValue());
                // 回写主单数据
                if (actCheckTaxAmountMap != null){
                    BigDecimal relateinvsumtaxamount =
                        actCheckTaxAmountMap.get(id) == null ? BigDecimal.ZERO : actCheckTaxAmountMap.get(id).abs();
                    load.set("checksumtaxamount", relateinvsumtaxamount);
                    writebackSettlementTypeByCheck(load, relateinvsumtaxamount);
                }
            }
            else {
                // 回写明细数据
                BigDecimal total = BigDecimal.ZERO;
                for (DynamicObject entryDy : entrydys)
                {
                    String id = String.valueOf(entryDy.getPkValue());
                    if (actCheckTaxAmountMap != null && srcEntryIdStr.contains(id))
                    {
                        BigDecimal relateinvsumtaxamount = actCheckTaxAmountMap.get(id) == null ? BigDecimal.ZERO : 
                        actCheckTaxAmountMap.get(id).abs();
                        entryDy.set("checktaxamount", relateinvsumtaxamount);
                    }
                    // Sums each entry's checktaxamount, updated or stored: 30 updated plus 15
                    // stored gives 45.
                    BigDecimal claimtaxamount = entryDy.getBigDecimal("checktaxamount");
                    total = total.add(claimtaxamount);
                }
                load.set("checksumtaxamount", total);
                writebackSettlementTypeByCheck(load, total);
            }
        }

        if (loads != null && loads.length > 0){
            SRMStoreDataTraceHelper.saveStoreData(loads);
        }
    }

    /**
     * 按对账抵扣金额重新计算主表结算方式：金额为0且原为"1"时清空，否则置为"1"
     * @param load
     * @param checksumtaxamount
     */
    private static void writebackSettlementTypeByCheck(DynamicObject load, BigDecimal checksumtaxamount)
    {
        String settlementtype = load.getString("settlementtype");
        // Zero clears "1" to a single space and leaves other values; a non-zero amount sets "1"
        // whatever was there, e.g. "2" becomes "1". The invoice variant instead keeps "1" and sets
        // "2".
        if (BigDecimal.ZERO.compareTo(checksumtaxamount) == 0)
        {
            // 对账抵扣金额为0且原为"1"时清空，否则不处理
            if ("1".equals(settlementtype))
            {
                load.set("settlementtype", " ");
            }
        }
        else
        {
            load.set("settlementtype", "1");
        }
    }

    /**
     * Loads the source bills holding the listed entry ids, sets sumcheckamt and sumcheckqty on
     * those entries to the merged totals (missing values become zero), sets ischeckorinvoice from
     * whether the quantity is non-zero, and collects each updated entry's poentryid for the
     * purchase order pass.
     */
    private static void writeBackCheckRecOrInRelateData(Map.Entry<String, Set<String>> relateEntry, String srcEntryKey, 
        Map<String, BigDecimal> actCheckTaxAmountMap, Map<String, BigDecimal> qtyMap, Set<String> poentryIds) {
        Set<String> srcEntryIdStr = relateEntry.getValue();
        // srcEntryId数据库存储字符串，比较需要处理，转为long
        Set<Long> srcEntryId =
            srcEntryIdStr.stream().filter(s -> s != null && !s.isEmpty()).map(Long::parseLong)
                .collect(Collectors.toSet());
        QFilter srcEntryQFilter = new QFilter("materialentry.id", "in", srcEntryId);
        String selectProperties =
            "id,billno,billstatus,materialentry.id, materialentry.pobillno,materialentry.poentryid,materialentry.sumcheckqty,"
                + "materialentry.qty,materialentry.sumcheckamt,materialentry.taxamount,materialentry.entrystatus,materialentry.ischeckorinvoice";
        DynamicObject[] loads =
            BusinessDataServiceHelper.load(srcEntryKey, selectProperties, new QFilter[] {srcEntryQFilter});
        for (DynamicObject load : loads){
            // 收货/入库单
            DynamicObjectCollection entrydys = load.getDynamicObjectCollection("materialentry");
            for (DynamicObject entryDy : entrydys){
                // The primary key is compared as a Long against the parsed id set.
                Long id = (Long)entryDy.getPkValue();
                if (srcEntryId.contains(id)){
                    String entryIdStr = String.valueOf(id);
                    BigDecimal relateinvoiceamt =
                        actCheckTaxAmountMap.get(entryIdStr) == null ? BigDecimal.ZERO : actCheckTaxAmountMap.get(entryIdStr);
                    BigDecimal relateinvoiceqty =
                        qtyMap.get(entryIdStr) == null ? BigDecimal.ZERO : qtyMap.get(entryIdStr);
                    if (BigDecimal.ZERO.compareTo(relateinvoiceqty) == 0){
                        entryDy.set("ischeckorinvoice", Boolean.FALSE);
                    }
                    else {
                        entryDy.set("ischeckorinvoice", Boolean.TRUE);
                    }
                    entryDy.set("sumcheckamt", relateinvoiceamt);
                    entryDy.set("sumcheckqty", relateinvoiceqty);
                    String poentryid = entryDy.getString("poentryid");
                    poentryIds.add(poentryid);
                }
            }
        }

        if (loads != null && loads.length > 0){
            SRMStoreDataTraceHelper.saveStoreData(loads);
        }
    }

    /**
     * Recomputes payableqty and payableamt on purchase order entries as the sums of sumcheckqty
     * and sumcheckamt over the source entries pointing at the same poentryid. The sources are read
     * from the database, so the receipt and instock bills must already be saved, as
     * writeBackCheckRelateData does.
     */
    private static void writeBackCheckToOrderRelateData(Map<String, Set<String>> poentryIdMaps) {
        Map<String, BigDecimal> poEntryQtyMap = new HashMap<>(8);
        Map<String, BigDecimal> poEntryTaxAmountMap = new HashMap<>(8);
        Set<String> poentryIdSet = new HashSet<>(8);
        Set<String> srcEntryList = new HashSet<>(8);
        // 入库和退货同时处理
        for (Map.Entry<String, Set<String>> entry : poentryIdMaps.entrySet()){
            String srcEntryKey = entry.getKey();
            if (!(CheckUtils.isPurReciept(srcEntryKey) || CheckUtils.isPurInstock(srcEntryKey))){
                continue;
            }
            Set<String> poentryIds = entry.getValue();
            poentryIdSet.addAll(poentryIds);
            srcEntryList.add(srcEntryKey);
            // Instock and return share order entries, so touching one also queries the other; e.g.
            // an instock source queries "pur_instock" and "pur_return".
            if ("pur_instock".equals(srcEntryKey)){
                srcEntryList.add("pur_return");
            }
            else if ("pur_return".equals(srcEntryKey)){
                srcEntryList.add("pur_instock");
            }
        }
        // Each type is queried for the union of order entry ids from all types, and rows of all
        // types add into one total per order entry.
        for (String srcEntryKey : srcEntryList) {
            QFilter qFilter = new QFilter("materialentry.poentryid", "in", poentryIdSet);
            // Receipt queries are split on isreturn: plain receipt names take only rows with
            // isreturn false, return names only rows with isreturn true.
            if ("pur_receipt".equals(srcEntryKey) || "scp_receipt".equals(srcEntryKey)) {
                qFilter.and("isreturn", "=", false);
            } 
            else if ("pur_receipt_return".equals(srcEntryKey) || "scp_receipt_return".equals(srcEntryKey)) {
                qFilter.and("isreturn", "=", true);
            }
            DynamicObjectCollection historyCheckAmtAndQty = QueryServiceHelper.query(srcEntryKey,
                "id,billno,billstatus,materialentry.id, materialentry.pobillno pobillno,materialentry.poentryid poentryid,materialentry.sumcheckqty sumcheckqty,materialentry.sumcheckamt sumcheckamt",
                new QFilter[] {qFilter});
            // Totals add across bills: 10 from one entry and 4 from another give 14 for that order
            // entry.
            for (DynamicObject dy : historyCheckAmtAndQty){
                String poentryid = dy.getString("poentryid");
                BigDecimal sumcheckqty = dy.getBigDecimal("sumcheckqty");
                BigDecimal sumcheckamt = dy.getBigDecimal("sumcheckamt");
                BigDecimal qty =
                    poEntryQtyMap.get(poentryid) == null ? BigDecimal.ZERO : poEntryQtyMap.get(poentryid);
                BigDecimal taxAmount =
                    poEntryTaxAmountMap.get(poentryid) == null ? BigDecimal.ZERO : poEntryTaxAmountMap.get(poentryid);
                BigDecimal addqty = qty.add(sumcheckqty);
                poEntryQtyMap.put(poentryid, addqty);
                BigDecimal addtaxAmount = taxAmount.add(sumcheckamt);
                poEntryTaxAmountMap.put(poentryid, addtaxAmount);
            }
        }

        //回写订单
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poentryIdSet);
        // Order entries are matched by their own poentryid field; entries with no total keep their
        // values, and orders are saved only if any were loaded.
        DynamicObject[] orderList = BusinessDataServiceHelper.load("pur_order", 
            "id,billno,materialentry.id,materialentry.poentryid,materialentry.payableqty,materialentry.payableamt",
            new QFilter[] {qFilter});
        for (DynamicObject dy : orderList){
            DynamicObjectCollection entryOrderList = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject entrydy : entryOrderList){
                String poentryid = entrydy.getString("poentryid");
                BigDecimal qty = poEntryQtyMap.get(poentryid);
                if (qty != null){
                    entrydy.set("payableqty", qty);
                }
                BigDecimal actchecktaxamount = poEntryTaxAmountMap.get(poentryid);
                if (actchecktaxamount != null){
                    entrydy.set("payableamt", actchecktaxamount);
                }
            }
        }

        if (orderList != null && orderList.length > 0){
            SRMStoreDataTraceHelper.saveStoreData(orderList);
        }
    }

    /**
     * Records one stored link in the removal maps when the current bills no longer carry it. A
     * claim whose bill id is absent from the current bills is recorded by bill id; a link without
     * an entry id (blank or "0") whose bill is gone is recorded by bill id in the entry map; a
     * link whose entry id is gone is recorded by entry id. Example: stored entry "501" on bill
     * "90", current lines naming entry "502" on bill "90": only "501" is recorded.
     */
    private static void putPreDelSrcEntryId(Set<String> curSrcEntryIds,
        Set<String> curSrcBillIds, Map<String, Set<String>> tobeDelSrcEntryIdMap, 
        Map<String, Set<String>> tobeDelSrcBillIdMap, String srcentryid, String srcbillid, String srcEntryKey)
    {
        // 索赔单按整单记录
        if(("pur_claim".equals(srcEntryKey) || "scp_claim".equals(srcEntryKey)) 
            && !curSrcBillIds.contains(srcbillid)){
            Set<String> srcBillids = tobeDelSrcBillIdMap.get(srcEntryKey);
            if (srcBillids == null){
                srcBillids = new HashSet<>(8);
            }
            srcBillids.add(srcbillid);
            tobeDelSrcBillIdMap.put(srcEntryKey, srcBillids);
        }
        // 无来源分录id时按来源单据id记录
        if (!curSrcBillIds.contains(srcbillid)){
            if (StringUtils.isBlank(srcentryid) || "0".equals(srcentryid)){
                Set<String> srcEntryIds = tobeDelSrcEntryIdMap.get(srcEntryKey);
                if (srcEntryIds == null){
                    srcEntryIds = new HashSet<>(8);
                    srcEntryIds.add(srcbillid);
                }
                else {
                    srcEntryIds.add(srcbillid);
                }
                tobeDelSrcEntryIdMap.put(srcEntryKey, srcEntryIds);
            }
        }
        // 有来源分录id时按分录记录
        if (!curSrcEntryIds.contains(srcentryid)){
            if (StringUtils.isNotBlank(srcentryid) && !"0".equals(srcentryid)){
                Set<String> srcEntryIds = tobeDelSrcEntryIdMap.get(srcEntryKey);
                if (srcEntryIds == null){
                    srcEntryIds = new HashSet<>(8);
                }
                srcEntryIds.add(srcentryid);
                tobeDelSrcEntryIdMap.put(srcEntryKey, srcEntryIds);
            }
        }
    }

    /**
     * 回写验收单抵扣分录的关联发票数量、金额
     * @param invoiceObjects
     * @param tobeDelDeductEntryIds
     * @param addflag
     */
    public static void writeBackCheckDeductentry(DynamicObject[] invoiceObjects, 
        Set<Long> tobeDelDeductEntryIds, Boolean addflag){
        // Recomputes related invoice quantity and amount on check bill deduct entries linked by
        // upstreamentryidde. Current invoice deduct rows add their figures, or zero them when
        // addflag is false, removed links are forced to zero, and stored deduct rows of other
        // invoices are added on top before the totals are set on the loaded check entries.
        Set<Long> curDeductentitySrcEntryId = new HashSet<>(8);
        Set<Long> curDeductentityid = new HashSet<>(8);
        // 需要回写的数量和金额 ,k:上游抵扣分录id,v:qty/deducttaxamount
        Map<Long, BigDecimal> upstreamTaxAmountMap = new HashMap<>(8);
        Map<Long, BigDecimal> upstreamQtyMap = new HashMap<>(8);
        for (DynamicObject load : invoiceObjects) {
            DynamicObjectCollection deductentrydys = load.getDynamicObjectCollection("deductentry");
            for (DynamicObject entrydy : deductentrydys) {
                Long entityId = entrydy.getLong("id");
                curDeductentityid.add(entityId);
                Long srcentryid = entrydy.getLong("upstreamentryidde");
                // Rows whose upstream id is 0 link to no check entry and are neither counted nor
                // looked up.
                if (entityId != null && 0 != srcentryid){
                    curDeductentitySrcEntryId.add(srcentryid);
                    assembleWriteParams(entrydy, upstreamTaxAmountMap, upstreamQtyMap, addflag);
                }
            }
        }
        // 已被删除的抵扣分录回写为0
        for (Object srcentryid : tobeDelDeductEntryIds) {
            // Runs after the current rows, so a removed link overwrites any current sum with zero
            // before other invoices' rows are added.
            if (srcentryid!= null && !"0".equals(srcentryid.toString())) {
                upstreamTaxAmountMap.put(Long.valueOf(srcentryid.toString()), BigDecimal.ZERO);
                upstreamQtyMap.put(Long.valueOf(srcentryid.toString()), BigDecimal.ZERO);
            }
        }
        // Removed links join the lookup so their check entries are reloaded and can drop to zero
        // or to other invoices' totals.
        curDeductentitySrcEntryId.addAll(tobeDelDeductEntryIds);
        QFilter qFilter = new QFilter("deductentry.upstreamentryidde", "in", curDeductentitySrcEntryId);
        // This operation's rows are excluded because they were counted from memory; rows of other
        // invoices with status "E" count as zero in assembleWriteParams.
        qFilter.and("deductentry.id", "not in", curDeductentityid);
        DynamicObjectCollection historyInvoiceAmtAndQty = QueryServiceHelper.query("pur_invoice", "id,deductentry.entrystatusde entrystatusde,"
                + "deductentry.id entryid,deductentry.upstreamentryidde upstreamentryidde,"
                + "deductentry.qtyde qtyde,deductentry.deducttaxamount deducttaxamount", new QFilter[]{qFilter});
        for (DynamicObject entrydy : historyInvoiceAmtAndQty) {
            // 其他发票的抵扣分录均累加
            assembleWriteParams(entrydy, upstreamTaxAmountMap, upstreamQtyMap, true);
        }
        // 回写明细数据
        QFilter checkqFilter = new QFilter("deductentry.id", "in", curDeductentitySrcEntryId);
        // Check entries are loaded by deduct entry id; only ids in the lookup set are written, and
        // only where a total exists.
        DynamicObject[] checkDys = BusinessDataServiceHelper.load("pur_check", 
            "id,deductentry.entrystatusde entrystatusde,deductentry.id,deductentry.relateinvoiceqtyde,deductentry.relateinvoiceamtde", 
            new QFilter[]{checkqFilter});
        for(DynamicObject check : checkDys){
            DynamicObjectCollection deductentrydys = check.getDynamicObjectCollection("deductentry");
            for (DynamicObject entrydy : deductentrydys) {
                Long entityId = entrydy.getLong("id");
                if (curDeductentitySrcEntryId.contains(entityId)) {
                    BigDecimal deducttaxamount = upstreamTaxAmountMap.get(entityId);
                    if (deducttaxamount != null){
                        entrydy.set("relateinvoiceamtde", deducttaxamount);
                    }
                    BigDecimal qtyDe = upstreamQtyMap.get(entityId);
                    if (qtyDe != null){
                        entrydy.set("relateinvoiceqtyde", qtyDe);
                    }
                }
            }
        }
        if (checkDys != null && checkDys.length > 0) {
            SRMStoreDataTraceHelper.saveStoreData(checkDys);
        }
    }

    /**
     * 获取本次保存之后将被删除的抵扣分录id <br/>
     * 对比库中原数据与当前数据，找出当前已删除的抵扣分录
     *
     * @param invoiceObjects
     * 当前操作发票数据
     * @param tobeDelCheckDeductEntryIds
     * 返回当前操作删除的验收单抵扣行
     */
    public static void getDeleteEntrySrcEntryIds(DynamicObject[] invoiceObjects, Set<Long> tobeDelCheckDeductEntryIds) {
        // Lists upstream check deduct ids present on the stored invoices but on no current deduct
        // row. The stored rows are queried from "pur_invoice", one row per deduct entry, so this
        // must run before the edited invoices are saved.
        List<Object> pkValues = new ArrayList(8);
        DynamicObjectCollection oldinvoiceObjects = null;
        if (invoiceObjects != null && invoiceObjects.length > 0) {
            for (DynamicObject dy : invoiceObjects){
                Object pkValue = dy.getPkValue();
                pkValues.add(pkValue);
            }
            QFilter qFilter = new QFilter("id", "in", pkValues);
            oldinvoiceObjects = QueryServiceHelper.query("pur_invoice", "id,deductentry.id entryid,"
                + "deductentry.upstreamentryidde upstreamentryidde,"
                + "deductentry.qtyde qtyde,deductentry.deducttaxamount deducttaxamount", new QFilter[]{qFilter});
        }
        // 当前数据中仍存在的上游抵扣分录
        Set<Long> tobeNewDelCheckDeductEntryIds = new HashSet<>(8);
        if (invoiceObjects != null && invoiceObjects.length > 0) {
            for (DynamicObject dy : invoiceObjects){
                if (dy.containsProperty("deductentry")) {
                    DynamicObjectCollection deductentrydys = dy.getDynamicObjectCollection("deductentry");
                    for (DynamicObject entrydy : deductentrydys) {
                        Long srcentryid = entrydy.getLong("upstreamentryidde");
                        tobeNewDelCheckDeductEntryIds.add(srcentryid);
                    }
                }
            }
        }

        if (oldinvoiceObjects != null && oldinvoiceObjects.size() > 0) {
            for (DynamicObject load : oldinvoiceObjects) {
                Long srcentryid = load.getLong("upstreamentryidde");
                // Ids are compared as Longs: stored 701 and 702 with current 702 adds 701.
                if (!tobeNewDelCheckDeductEntryIds.contains(srcentryid)) {
                    tobeDelCheckDeductEntryIds.add(srcentryid);
                }
            }
        }
    }

    /**
     * 构建抵扣分录需要合并的赋值数据
     * @param entrydy
     * @param upstreamTaxAmountMap
     * @param upstreamQtyMap
     * @param addflag 加：true 删：false 
     */
    private static void assembleWriteParams(DynamicObject entrydy, Map<Long, BigDecimal> upstreamTaxAmountMap, 
        Map<Long, BigDecimal> upstreamQtyMap, Boolean addflag)
    {
        // With addflag true the row's amount and quantity add to the running totals for its
        // upstream id, as zero for status "E"; with false both totals are reset to zero,
        // discarding earlier sums for that id.
        Long srcentryid = entrydy.getLong("upstreamentryidde");
        if (addflag) {
            BigDecimal deducttaxamount = entrydy.getBigDecimal("deducttaxamount");
            BigDecimal invoiceQty = entrydy.getBigDecimal("qtyde");
            String entrystatusde = entrydy.getString("entrystatusde");
            if ("E".equals(entrystatusde)){
                deducttaxamount = BigDecimal.ZERO;
                invoiceQty = BigDecimal.ZERO;
            }
            BigDecimal deducttaxamountOrigin = upstreamTaxAmountMap.get(srcentryid) == null ? BigDecimal.ZERO :
                upstreamTaxAmountMap.get(srcentryid);
            upstreamTaxAmountMap.put(srcentryid, deducttaxamountOrigin.add(deducttaxamount));
            BigDecimal deductQtyOrigin = upstreamQtyMap.get(srcentryid) == null ? BigDecimal.ZERO :
                upstreamQtyMap.get(srcentryid);
            upstreamQtyMap.put(srcentryid, deductQtyOrigin.add(invoiceQty));
        }else {
            upstreamTaxAmountMap.put(srcentryid, BigDecimal.ZERO);
            upstreamQtyMap.put(srcentryid, BigDecimal.ZERO);
        }
    }

    /**
     * 扣减验收单累计开票数量、金额
     * @param invoiceObjects 发票单据
     * @param entryPrimaryKeyValues 需要扣减的发票分录id
     * @param entryentity 发票分录标识
     * @param preindex 字段后缀
     */
    public static void writeBackCheckSumInvAmtAndQty(DynamicObject[] invoiceObjects, Set<Long> entryPrimaryKeyValues, String preindex, String entryentity) {
        // k:srcentryid
        Map<String, BigDecimal> srcEntryIdTaxAmountMap = new HashMap<>(8);
        // Reverses invoicing on check bills: amounts, tax amounts and quantities of the listed
        // invoice lines are summed per source entry id, subtracted from the matching check
        // entries' suminvamount1, suminvamt and suminvqty, and floored at zero. Each loaded check
        // bill then gets invstatus "A" and each of its entries entrystatus "A", changed or not.
        Map<String, BigDecimal> srcEntryIdAmountMap = new HashMap<>(8);
        Map<String, BigDecimal> srcEntryIdQtyMap = new HashMap<>(8);
        Set<String> checkBillnos = new HashSet<>(8);
        for (DynamicObject dyo : invoiceObjects) {
            DynamicObjectCollection dyoCol = dyo.getDynamicObjectCollection(entryentity);
            if (null == dyoCol || dyoCol.size() == 0) {
                continue;
            }
            for (DynamicObject temp : dyoCol) {
                long entryId = temp.getLong("id");
                // 按验收单号查询验收单
                String checkBillno = temp.getString("checkbillno" + preindex);
                // Bill numbers are taken from every row, listed or not, so each check bill these
                // invoices name is loaded and reset.
                checkBillnos.add(checkBillno);
                if (entryPrimaryKeyValues.contains(entryId)) {
                    String srcentryid = temp.getString("srcentryid" + preindex);
                    // Tax amount and amount fields are read unsuffixed, quantity with the suffix;
                    // rows sharing a source entry id add up.
                    srcEntryIdTaxAmountMap.merge(srcentryid, temp.getBigDecimal("actchecktaxamount"), BigDecimal::add);
                    srcEntryIdAmountMap.merge(srcentryid, temp.getBigDecimal("actcheckamount"), BigDecimal::add);
                    srcEntryIdQtyMap.merge(srcentryid, temp.getBigDecimal("qty" + preindex), BigDecimal::add);
                }
            }
        }
        QFilter srcEntryQFilter = new QFilter("billno", "in", checkBillnos);
        String selectProperties =
            "invreqstatus,invstatus,materialentry.entrystatus,materialentry.id,materialentry.qty,materialentry.srcbilltype,materialentry.srcentryid,"
                + "materialentry.srcbillid,materialentry.suminvqty,materialentry.suminvamt,materialentry.suminvamount1";
        DynamicObject[] loads =
            BusinessDataServiceHelper.load("pur_check", selectProperties, new QFilter[] {srcEntryQFilter});
        for (DynamicObject load : loads){
            DynamicObjectCollection dyoCol = load.getDynamicObjectCollection("materialentry");
            for (DynamicObject temp : dyoCol){
                // Check entries are matched to invoice lines by source entry id; unmatched entries
                // subtract zero.
                String srcentryid = temp.getString("srcentryid");
                BigDecimal suminvqty = temp.getBigDecimal("suminvqty");
                BigDecimal suminvamt = temp.getBigDecimal("suminvamt");
                BigDecimal suminvamount1 = temp.getBigDecimal("suminvamount1");
                BigDecimal actchecktaxamount = srcEntryIdTaxAmountMap.get(srcentryid) == null ?
                    BigDecimal.ZERO : srcEntryIdTaxAmountMap.get(srcentryid);
                BigDecimal actcheckamount = srcEntryIdAmountMap.get(srcentryid) == null ?
                    BigDecimal.ZERO : srcEntryIdAmountMap.get(srcentryid);
                BigDecimal qty = srcEntryIdQtyMap.get(srcentryid) == null ?
                    BigDecimal.ZERO : srcEntryIdQtyMap.get(srcentryid);
                BigDecimal newsuminvqty = suminvqty.subtract(qty);
                BigDecimal newsuminvamt = suminvamt.subtract(actchecktaxamount);
                BigDecimal newsuminvamount1 = suminvamount1.subtract(actcheckamount);
                // Results at or below zero are stored as zero: 10 minus 4 gives 6, 3 minus 5 gives
                // 0.
                temp.set("suminvqty",
                    newsuminvqty.compareTo(BigDecimal.ZERO) > 0 ? newsuminvqty : BigDecimal.ZERO);
                temp.set("suminvamt",
                    newsuminvamt.compareTo(BigDecimal.ZERO) > 0 ? newsuminvamt : BigDecimal.ZERO);
                temp.set("suminvamount1", newsuminvamount1.compareTo(BigDecimal.ZERO) > 0 ? newsuminvamount1 : BigDecimal.ZERO);
                temp.set("entrystatus", "A");
            }
            load.set("invstatus", "A");
        }

        if (loads != null && loads.length > 0){
            SRMStoreDataTraceHelper.saveStoreData(loads);
        }
    }
}
