/*
 * Completes purchase receipt bills (entity pur_receipt) created through the BillCoreHelper
 * pipeline, then writes their quantities back to source bills and sends a message for each one.
 * Before saving, beforeAddEntity fills the replenishment type, currency and entry source fields,
 * lets OrderUtil set the purchase type, and has updateBillPriceInfo copy order prices into entries
 * whose tax amount is blank or zero and recalculate the bill. After saving, afterAddEntity splits
 * the bills into return and normal receipts. Each group goes to RecOrInvWriteBackUtil when its
 * update mode is on, or else to this class's own write-back paths. Several of these steps read
 * entryDataMap, whose values are per-entry field maps.
 */
package kd.scm.common.eip.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MessageSendUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.ParamBillUtils;
import kd.scm.common.util.RecOrInvWriteBackUtil;
import kd.scm.common.util.SaloutUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.CheckWriteDataEntity;

public class PurReceiptHelper extends BillCoreHelper {
    private static Log log = LogFactory.getLog(PurReceiptHelper.class);
    // 单据实体编码
    private static String ENTITY_KEY = "pur_receipt";

    /**
     * The same key is passed as the source entity key in write-back data and when creating check
     * relations.
     */
    protected String getEntityKey() {
        return ENTITY_KEY;
    }

    /**
     * Only delegates to the base class, so no receipt-specific work runs inside the transaction
     * step.
     */
    @Override
    protected void afterAddEntityTransaction(List<DynamicObject> dynamicObjects,
        Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
        super.afterAddEntityTransaction(dynamicObjects, headDataMap, entryDataMap);
    }

    /**
     * 业务类型为112时补货类型为1，否则为3
     */
    @Override
    protected DynamicObject setHeadSpecialProperties(DynamicObject obj) {

        // replenishtype is set before super.setHeadSpecialProperties runs, so the base step
        // receives the object with the value already filled.
        if (StringUtils.equals("112", obj.get("biztype").toString())) {
            obj.set("replenishtype", "1");
        } else {
            obj.set("replenishtype", "3");
        }

        return super.setHeadSpecialProperties(obj);
    }

    @Override
    protected DynamicObject setHeadDefaultProperties(DynamicObject obj) {
        // super runs first, so a cfmstatus value set by the base defaults is overwritten with
        // CONFIRM.
        obj = super.setHeadDefaultProperties(obj);
        obj.set("cfmstatus", ConfirmStatusEnum.CONFIRM.getVal());
        return obj;
    }

    @Override
    protected void beforeAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
        Map<String, Map<String, Object>> entryDataMap) {
        // The base preparation runs before any receipt-specific field is touched.
        super.beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The bill number is lowercased below to find this bill's head data; for a new bill
            // without the XK config, headDataMap must hold that key.
            String billno = dynamicObject.getString(getBillNumber());
            // 补货类型为空时默认传3
            if (null == dynamicObject.get("replenishtype") || "".equals(dynamicObject.getString("replenishtype"))) {
                dynamicObject.set("replenishtype", "3");
            }
            // 币别 若接口未获取，则带出默认币别
            Object currency = dynamicObject.get("curr");
            // A currency of "0" counts as missing, the same as null; when no order is found, curr
            // is left as it was.
            if (currency == null || currency.toString().equals("0")) {
                DynamicObject obj = null;
                // 退货的，带出对应的采购订单的币别
                if (dynamicObject.getBoolean("isreturn")) {
                    // Return bills look up the order through the pobillid of their first entry. Other bills
                    // use the pobillno on their own entries.
                    obj = getPurOrderInfoByPoBillId(dynamicObject, entryDataMap);
                } else {
                    // 非退货的，带出关联采购订单的币别
                    obj = getPurOrderInfo(dynamicObject);
                }
                if (obj != null) {
                    currency = obj.get("curr");
                    dynamicObject.set("curr", currency);
                }
            }

            // 源单类型 分录字段
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("materialentry");
            // Every bill gets srcbilltype on its entries, including bills that already have a
            // primary key and skip the steps below.
            for (DynamicObject entry : entryCol) {
                entry.set("srcbilltype", dynamicObject.getDataEntityType().getName());
            }
            // A non-null, non-zero primary key marks an existing bill, so the new-bill relinking
            // below is skipped; the cast assumes the key is a Long.
            if (null != dynamicObject.getPkValue() && 0L != (Long)dynamicObject.getPkValue()) {
                continue;
            }
            // 表头供应商
            Object supplier = dynamicObject.get("supplier");
            // The XK configuration is checked per entry; when it is present, srcbillid is left as
            // it came in.
            for (DynamicObject entry : entryCol) {
                if (!ApiConfigUtil.hasXKScmConfig()) {
                    // 新增单据 分录信息重建关联源单信息
                    entry.set("srcbillid", headDataMap.get(billno.toLowerCase()).get("id"));
                }
                // 分录业务供应商
                if (null != supplier) {
                    // The header supplier is copied as each entry's settlement supplier only when
                    // it is present.
                    entry.set("settlesup", supplier);
                }
                // 源单类型 分录字段
                entry.set("srcbilltype", dynamicObject.getDataEntityType().getName());
            }
        }
        // 采购类型依赖订单
        OrderUtil.setPurTypeByOrder(dynamicObjects, headDataMap, entryDataMap, getEntryKey());
        // 根据订单重算金额
        updateBillPriceInfo(dynamicObjects, headDataMap, entryDataMap);
    }

    /**
     * 回写发货单已收货数量
     * 
     * @param objs
     * @param entryDataMap
     */
    private void writeBackSrcBill(List<DynamicObject> objs, Map<String, Map<String, Object>> entryDataMap) {
        // Collects the ids used by the shipping-note and order write-backs. srcEntryIdList holds
        // one shipping-note entry id per incoming entry, so it can repeat. srcEntryId_qtyMap sums
        // basicqty per shipping-note entry. poEntryIdList holds every order entry id, and
        // poEntryIdListByNoSrcEntryId holds only those whose entry has no usable shipping-note
        // link.
        List<Long> srcEntryIdList = new ArrayList<>(8);
        List<Object> poEntryIdList = new ArrayList<>(8);
        Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<>(8);// 汇总
        Map<String, String> entryId_srcEntryIdMap = new HashMap<>(8);
        Map<String, Map<String, Object>> srcEntryId_entryMap = new HashMap<>(8);
        List<Object> poEntryIdListByNoSrcEntryId = new ArrayList<>(8);// 单独回写订单

        // An entry whose saloutentryid is null, empty or 0 has no shipping-note link. Its
        // poentryid goes to the separate order write-back, and the entry is skipped for
        // shipping-note processing.
        for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
            Object poEntryId = entry.getValue().get("poentryid");
            if (null != poEntryId) {
                poEntryIdList.add(poEntryId);
            }
            Object saloutentryid = entry.getValue().get("saloutentryid");
            if (null == saloutentryid) {
                if (null != poEntryId) {
                    poEntryIdListByNoSrcEntryId.add(poEntryId);
                }
                continue;
            }
            String srcEntryIdStr = String.valueOf(saloutentryid);

            // saloutentryid must be numeric here; Long.valueOf turns "0" into 0L, and that case
            // counts as unlinked.
            if (srcEntryIdStr.isEmpty() || Long.valueOf(srcEntryIdStr).equals(0L)) {
                if (null != poEntryId) {
                    poEntryIdListByNoSrcEntryId.add(poEntryId);
                }
                continue;
            }
            // 发货单分录Id与入库单分录Id映射
            Object instockEntryId = entry.getValue().get("srcentryid");
            // putIfAbsent keeps the first mapping, so when two receipt entries share a
            // shipping-note entry, the first entry's srcentryid and field map are kept.
            if (null != instockEntryId) {
                String instockEntryIdStr = instockEntryId.toString();
                entryId_srcEntryIdMap.putIfAbsent(srcEntryIdStr, instockEntryIdStr);
                srcEntryId_entryMap.putIfAbsent(instockEntryIdStr, entry.getValue());
            }
            // Example: two receipt entries pointing at shipping entry 1001 with basicqty 3 and 5
            // give 1001 -> 8 in the map, while srcEntryIdList holds 1001 twice.
            BigDecimal qty = CommonUtil.getBigDecimalPro(entry.getValue().get("basicqty"));
            if (null != srcEntryId_qtyMap.get(srcEntryIdStr)) {
                srcEntryId_qtyMap.put(srcEntryIdStr, srcEntryId_qtyMap.get(srcEntryIdStr).add(qty));
            } else {
                srcEntryId_qtyMap.put(srcEntryIdStr, qty);
            }
            srcEntryIdList.add(Long.valueOf(srcEntryIdStr));
        }
        log.info("PurReceiptHelper#writeBackSrcBill#srcEntryId_qtyMap" + srcEntryId_qtyMap);
        log.info("PurReceiptHelper#writeBackSrcBill#srcEntryIdList" + srcEntryIdList);
        log.info("PurReceiptHelper#writeBackSrcBill#entryId_srcEntryIdMap" + entryId_srcEntryIdMap);
        log.info("PurReceiptHelper#writeBackSrcBill#srcEntryId_entryMap" + srcEntryId_entryMap);
        // 发货单
        if (srcEntryIdList.size() > 0) {
            // 回写发货单实收基本
            Map<String, List<String>> proListMap = new HashMap<>(1);
            ArrayList<String> proList = new ArrayList<>();
            proList.add("sumreceiptbaseqty");
            proListMap.put("materialentry", proList);
            // Writes the summed quantities into sumreceiptbaseqty of the scp_saloutstock material
            // entries under the audit operation.
            WriteBackUtil.writeBackBill("scp_saloutstock", proListMap, srcEntryIdList, srcEntryId_qtyMap, "audit");
            // 更新入库单到收货单的关联关系
            SaloutUtil.updateSrcEntryIdBySaloutEntryId(srcEntryIdList, entryId_srcEntryIdMap);

            CheckRelationUtil.createCheckRelation(objs, srcEntryId_entryMap, this.getEntityKey(), getEntryKey());
        }
        // 回写订单
        Boolean ispassivewriteback = ParamBillUtils.ispassivewriteback();// 是否是被动接收订单协同关联的发货单,true:是
        // The separate order write-back is skipped when the passive write-back parameter is true,
        // even if unlinked entries exist.
        if (poEntryIdListByNoSrcEntryId.size() > 0 && !ispassivewriteback) {
            writeBackOrderByReceiptByNoSrcEntryId(objs, entryDataMap, poEntryIdListByNoSrcEntryId, ENTITY_KEY, "audit");
        }
        // Runs for every collected poentryid, including those already handled by the unlinked path
        // above.
        if (poEntryIdList.size() > 0) {
            writeBackOrderByReceipt(objs, poEntryIdList);
        }
    }

    /**
     * 回写订单实收基本
     * 
     * @param objs
     * @param entryDataMap
     * @param poEntryIdList 快照单分录Id
     * @param entityKey
     * @param operation
     */
    private static void writeBackOrderByReceiptByNoSrcEntryId(List<DynamicObject> objs,
        Map<String, Map<String, Object>> entryDataMap, List<Object> poEntryIdList, String entityKey,
        String operation) {
        // Reads the saved bills' material entries rather than entryDataMap. It keeps entries that
        // have a poentryid and no non-zero saloutentryid, the same selection writeBackSrcBill uses
        // for its unlinked list.
        CheckWriteDataEntity writeData = new CheckWriteDataEntity();

        for (DynamicObject obj : objs) {
            DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : cols) {
                Object srcPoEntryId = entry.get("poentryid");
                if (null == srcPoEntryId) {
                    continue;
                }
                String srcPoEntryIdStr = String.valueOf(srcPoEntryId);
                if (srcPoEntryIdStr.isEmpty()) {
                    continue;
                }
                Object saloutentryid = entry.get("saloutentryid");
                if (null != saloutentryid) {
                    String saloutentryidStr = String.valueOf(saloutentryid);
                    // A non-empty, non-zero saloutentryid means the shipping-note path already
                    // covers this entry.
                    if (!saloutentryidStr.isEmpty() && !Long.valueOf(saloutentryidStr).equals(0L)) {
                        continue;
                    }
                }

                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("basicqty"));
                // The entry and bill primary keys are turned into strings, so both must be set on
                // the saved objects.
                writeData.setWriteData(srcPoEntryIdStr, entry.getPkValue().toString(), qty);
                writeData.setEntryIdBillIdMap(entry.getPkValue().toString(), obj.getPkValue().toString());
                writeData.setSrcEntityKey(entityKey);
                writeData.setTarEntityKey("pur_saloutstock");
            }
        }
        // The collected data updates sumreceiptbaseqty with the given operation; pur_saloutstock
        // is set as the target key.
        SaloutUtil.updateReciptQtyOrInstockQty(writeData, "sumreceiptbaseqty", operation);
    }

    /**
     * 更新订单实收基本
     * 
     * @param objs
     * @param poEntryIdList
     */
    private void writeBackOrderByReceipt(List<DynamicObject> objs, List<Object> poEntryIdList) {
        // Maps each receipt entry's poentryid to an order entry through the snapshot lookup and
        // sums basicqty per order entry id for the pur_order write-back.
        List<Long> srcEntryIdList = new ArrayList<>();
        Map<String, BigDecimal> srcEntryId_qtyMap = new HashMap<>();// 汇总
        CheckWriteDataEntity writeData = new CheckWriteDataEntity();
        // 获取快照单对应订单分录Id
        DynamicObjectCollection srcBillObjects = OrderUtil.querySrcBillInfo(poEntryIdList);
        // Rows are keyed by their poentryid string, which is the same form as srcPoEntryIdStr
        // below.
        Map<String, DynamicObject> poEntryId_orderEntryMap = DynamicObjectUtil.colsToMap(srcBillObjects, "poentryid");
        for (DynamicObject obj : objs) {

            DynamicObjectCollection entrys = obj.getDynamicObjectCollection(getEntryKey());
            for (DynamicObject entry : entrys) {
                Object srcPoEntryId = entry.get("poentryid");
                if (null == srcPoEntryId) {
                    continue;
                }
                String srcPoEntryIdStr = String.valueOf(srcPoEntryId);
                if (srcPoEntryIdStr.isEmpty()) {
                    continue;
                }
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("basicqty"));
                writeData.setWriteData(srcPoEntryIdStr, entry.getPkValue().toString(), qty);
                writeData.setEntryIdBillIdMap(entry.getPkValue().toString(), obj.getPkValue().toString());
                writeData.setSrcEntityKey(getEntityKey());
                writeData.setTarEntityKey("pur_saloutstock");
                // Entries whose poentryid has no snapshot row add nothing to the order quantities.
                DynamicObject poBillEntry = poEntryId_orderEntryMap.get(srcPoEntryIdStr);
                String poEntryId = null;
                if (poBillEntry != null) {
                    poEntryId = poBillEntry.getString("entryId");
                    // Example: receipt entries with basicqty 2 and 4 that map to order entry 500
                    // give 500 -> 6, and 500 appears twice in srcEntryIdList.
                    if (null != srcEntryId_qtyMap.get(poEntryId)) {
                        srcEntryId_qtyMap.put(poEntryId, srcEntryId_qtyMap.get(poEntryId).add(qty));
                    } else {
                        srcEntryId_qtyMap.put(poEntryId, qty);
                    }
                    // entryId from the snapshot row must be numeric for Long.valueOf.
                    srcEntryIdList.add(Long.valueOf(poEntryId));
                }

            }
        }
        if (!srcEntryIdList.isEmpty()) {
            // 回写订单实收基本
            Map<String, List<String>> proListMap = new HashMap<>(1);
            ArrayList<String> proList = new ArrayList<>();
            proList.add("sumreceiptbaseqty");
            proListMap.put("materialentry", proList);
            // Nothing is written when no receipt entry matched an order entry.
            WriteBackUtil.writeBackBillForPurOrder("pur_order", proListMap, srcEntryIdList, srcEntryId_qtyMap,
                "audit");
        }

    }

    private DynamicObject getPurOrderInfo(DynamicObject dynamicObject) {
        // Uses the first entry whose pobillno is non-null. If none has one, the filter compares
        // billno with null, and the caller only uses the result when it is non-null.
        String poBillNo = null;
        DynamicObjectCollection entryRows = dynamicObject.getDynamicObjectCollection("materialentry");
        for (DynamicObject row : entryRows) {
            poBillNo = row.getString("pobillno");
            if (poBillNo != null) {
                break;
            }
        }
        return QueryServiceHelper.queryOne("pur_order", "billno, curr",
            new QFilter[] {new QFilter("billno", "=", poBillNo)});
    }

    private DynamicObject getPurOrderInfoByPoBillId(DynamicObject dynamicObject,
        Map<String, Map<String, Object>> entryDataMap) {
        Object sourceBillId = null;
        // entryDataMap is only checked for being non-empty. When it is empty, or the bill has no
        // entries, sourceBillId stays null and the query filters on null.
        if (null != getEntryKey() && entryDataMap.size() > 0) {
            boolean flag = false;
            // Only the bill's first entry is used.
            for (DynamicObject row : dynamicObject.getDynamicObjectCollection(getEntryKey())) {
                if (flag) {
                    break;
                }
                sourceBillId = row.get("pobillid");
                flag = true;
            }
        }
        // Only curr is selected, because the caller copies nothing else from the result.
        return QueryServiceHelper.queryOne("pur_order", "curr",
            new QFilter[] {new QFilter("materialentry.pobillid", "=", sourceBillId)});
    }

    @Override
    protected String getSelectfields(Set<String> keySet) {
        // Each added field begins with a comma, so the base method must return a non-empty field
        // list.
        StringBuilder selectFields = new StringBuilder();
        selectFields.append(super.getSelectfields(keySet));
        selectFields.append(',').append("taxtype");
        selectFields.append(',').append("replenishtype");
        selectFields.append(',').append("sumtax");
        selectFields.append(',').append("sumtaxamount");
        selectFields.append(',').append("sumamount");
        selectFields.append(',').append("materialentry.srcbilltype");
        selectFields.append(',').append("materialentry.dctamount");
        selectFields.append(',').append("materialentry.dctrate");
        return selectFields.toString();
    }

    @Override
    protected String getEntrySelectfields(Set<String> keySet, String entryKey) {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append(super.getEntrySelectfields(keySet, entryKey));
        // Selects the purchase type's id as "purtype.id" next to srcbilltype.
        selectFields.append(',').append("purtype").append('.').append("id");
        selectFields.append(',').append("srcbilltype");
        return selectFields.toString();
    }

    @Override
    protected void afterAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
        Map<String, Map<String, Object>> entryDataMap) {
        // The base after-save work runs first. The bills are then split on isreturn so that
        // returns and normal receipts take separate write-back paths.
        super.afterAddEntity(dynamicObjects, headDataMap, entryDataMap);
        log.info("###purReceipt afterAddEntity");
        List<DynamicObject> returnObjs = new ArrayList<DynamicObject>();
        List<DynamicObject> normalDyArray = new ArrayList<DynamicObject>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.getBoolean("isreturn")) {
                returnObjs.add(dynamicObject);
            } else {
                normalDyArray.add(dynamicObject);
            }
        }
        if (normalDyArray.size() > 0) {
            log.info("###purReceipt afterAddEntity writeBackSrcBill");
            // Normal receipts use RecOrInvWriteBackUtil when its update mode is on; otherwise
            // writeBackSrcBill updates shipping notes and orders from entryDataMap.
            if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
                RecOrInvWriteBackUtil.writeBackSumReceiveQtyOrAmount(normalDyArray, "audit");
            } else {
                writeBackSrcBill(normalDyArray, entryDataMap);
            }
        }
        log.info("###purReceipt returnObjs size:" + returnObjs.size());
        if (returnObjs.size() > 0) {
            // Returns follow the same switch: RecOrInvWriteBackUtil writes back the order return
            // quantities when its update mode is on; otherwise writeByReturnObjs pushes them to
            // sales return bills.
            if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
                RecOrInvWriteBackUtil.writeBackPurOrderSumRetQty(returnObjs, "audit");
            } else {
                writeByReturnObjs(returnObjs);
            }
        }

        // extraMap is shared by all bills in the loop, and each bill overwrites the keys it sets
        // before sending; a normal bill drops the entityName that a return bill set.
        Map<String, String> extraMap = new HashMap<>();
        // orgScopeType is the only key that stays the same for every message sent below.
        extraMap.put("orgScopeType", "rcvorgscope");
        StringBuilder content;
        // 添加发送消息
        Map<String, Set<String>> inStockOfSal = MessageSendUtil.getAllSalOutStockBill(dynamicObjects);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Set<String> salOutBillNos = inStockOfSal.get(dynamicObject.getString("id"));
            Iterator<String> stringIterator = salOutBillNos.iterator();
            content = new StringBuilder();
            StringBuilder salBillNo = new StringBuilder();
            while (stringIterator.hasNext()) {
                // Bill numbers are joined with '、' and the trailing separator is cut off by
                // subSequence: "A、B、" becomes "A、B".
                salBillNo.append(stringIterator.next()).append('、');
            }
            if (dynamicObject.getBoolean("isreturn")) {
                extraMap.put("title", ResManager.loadKDString("退货已经生效请查询。", "PurReceiptHelper_0", "scm-common", new Object[0]));
                extraMap.put("entityName", new LocaleString(
                    ResManager.loadKDString("收货退货", "PurReceiptHelper_1", "scm-common", new Object[0])).getLocaleValue());
                extraMap.put("tplScene", "purreceiptreturnquery");
                content.append(ResManager.loadKDString("已经生成，请登录系统进行下一步处理。", "PurReceiptHelper_2", "scm-common", new Object[0]));
                // With no related shipping notes, the label is formatted with an empty string, so
                // the content ends at the label.
                if (salBillNo.length() > 0) {
                    extraMap.put("content",
                        content.append(MessageFormat.format(
                            ResManager.loadKDString("关联发货单：{0}", "PurReceiptHelper_3", "scm-common", new Object[0]),
                            salBillNo.subSequence(0, salBillNo.length() - 1))).toString());
                } else {
                    extraMap.put("content",
                        content
                            .append(MessageFormat.format(
                                ResManager.loadKDString("关联发货单：{0}", "PurReceiptHelper_3", "scm-common", new Object[0]), ""))
                            .toString());
                }
                MessageSendUtil.send(dynamicObject, extraMap);
            } else {
                // A normal receipt uses its own title and scene and removes entityName so it does
                // not carry the return wording.
                extraMap.put("title", ResManager.loadKDString("已经生效请查询。", "PurReceiptHelper_4", "scm-common", new Object[0]));
                extraMap.remove("entityName");
                extraMap.put("tplScene", "purreceiptquery");
                content.append(
                    ResManager.loadKDString("已经生效，请登录系统进行收货查询。", "PurReceiptHelper_5", "scm-common", new Object[0]));
                if (salBillNo.length() > 0) {
                    extraMap.put("content",
                        content
                            .append(MessageFormat.format(
                                ResManager.loadKDString("本次处理的发货单如下：{0}", "PurReceiptHelper_6", "scm-common", new Object[0]),
                                salBillNo.subSequence(0, salBillNo.length() - 1))).toString());
                } else {
                    extraMap.put("content",
                        content
                            .append(MessageFormat.format(
                                ResManager.loadKDString("本次处理的发货单如下：{0}", "PurReceiptHelper_6", "scm-common", new Object[0]),
                                ""))
                            .toString());
                }
                MessageSendUtil.send(dynamicObject, extraMap);
            }
        }

    }

    /**
     * 生成销售退货
     * 
     * @param returnObjs
     */
    private void writeByReturnObjs(List<DynamicObject> returnObjs) {
        // 无目标单的退货单
        List<DynamicObject> newReturnObjs = DynamicObjectUtil.getUnPushBillObjs(returnObjs, "scp_receipt", getEntryKey());
        // Only return bills not yet pushed are processed. They are split by replenishtype "1"
        // versus any other value, and each batch goes through push, order write-back and relation
        // creation on its own.
        log.info("###purReceiptHelper noTarObjs size:" + newReturnObjs.size());
        if (newReturnObjs.size() > 0) {
            List<DynamicObject> returnNotAddObjs = new ArrayList<DynamicObject>();
            List<DynamicObject> returnAddObjs = new ArrayList<DynamicObject>();
            for (DynamicObject dyn : newReturnObjs) {
                if ("1".equals(dyn.getString("replenishtype"))) {
                    returnAddObjs.add(dyn);
                } else {
                    returnNotAddObjs.add(dyn);
                }
            }
            if (returnNotAddObjs.size() > 0) {
                // 收货退货
                List<DynamicObject> tarDataList =
                    BillPushAssistUtil.pushToTargetAuditBill(returnNotAddObjs, "scp_receipt", "materialentry", "scp_salreturn");
                // 首先回写源单退货数量
                ArrayList<String> proList = new ArrayList<>();
                proList.add("sumrecretqty");
                // Writes back sumrecretqty to the source orders with the audit operation.
                OrderUtil.writeBackOrderReturnInfo(returnNotAddObjs, proList, getEntryKey(), "audit");
                // 然后建立关联关系
                CheckRelationUtil.createCheckRelation(returnNotAddObjs, tarDataList, getEntityKey());
            }
            if (returnAddObjs.size() > 0) {
                // 收货退货
                List<DynamicObject> tarDataList =
                    BillPushAssistUtil.pushToTargetAuditBill(returnAddObjs, "scp_receipt", "materialentry", "scp_salreturn");
                // 首先回写源单退货数量
                ArrayList<String> proList = new ArrayList<>();
                proList.add("sumrecretqty");
                OrderUtil.writeBackOrderReturnInfo(returnAddObjs, proList, getEntryKey(), "audit");
                // 然后建立关联关系
                CheckRelationUtil.createCheckRelation(returnAddObjs, tarDataList, getEntityKey());
            }
        }
    }

    /**
     * 根据订单更新金额
     * 
     * @param objs
     * @param headDataMap
     * @param entryDataMap
     */
    private void updateBillPriceInfo(List<DynamicObject> objs, Map<String, Map<String, Object>> headDataMap,
        Map<String, Map<String, Object>> entryDataMap) {
        // An empty bill list returns before any query is made.
        if (objs.isEmpty()) {
            return;
        }
        List<Object> poEntryIdList = new ArrayList<>();
        // Entries with a non-zero taxamount keep their own pricing. Null, blank or zero amounts
        // are re-priced: "0.00" compares equal to zero and is collected, while "12.5" is skipped.
        // The value must parse as a BigDecimal.
        for (Map.Entry<String, Map<String, Object>> entry : entryDataMap.entrySet()) {
            Object taxAmount = entry.getValue().get("taxamount");
            if (null != taxAmount && taxAmount.toString().trim().length() > 0) {
                BigDecimal taxAmountValue = new BigDecimal(String.valueOf(taxAmount));
                if (BigDecimal.ZERO.compareTo(taxAmountValue) != 0) {
                    continue;
                }
            }
            Object poEntryId = entry.getValue().get("poentryid");
            if (null != poEntryId) {
                poEntryIdList.add(poEntryId);
            }
        }

        DynamicObjectCollection cols = OrderUtil.querySrcBillInfo(poEntryIdList);
        Map<String, DynamicObject> poEntryId_orderEntryMap = new HashMap<>();

        for (DynamicObject col : cols) {
            String poentryId = col.getString("poentryid");
            // Rows with an empty poentryid are ignored; for a repeated poentryid, the later row
            // replaces the earlier one.
            if (null != poentryId && !poentryId.isEmpty()) {
                poEntryId_orderEntryMap.put(poentryId, col);
            }
        }
        // 获取重算单据接口
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (DynamicObject obj : objs) {
            boolean isUpdate = false;
            DynamicObjectCollection receiptCols = obj.getDynamicObjectCollection(getEntryKey());
            // The head tax type defaults to tax-included pricing and is replaced by the taxtype of
            // the last matched order entry.
            String taxType = TaxTypeEnum.TAXSEXPRICE_INTAX.getVal();
            for (DynamicObject col : receiptCols) {
                String poentryId = col.getString("poentryid");
                // Matching uses only poentryid, so any receipt entry whose poentryid was collected
                // from a zero-tax entry is re-priced.
                DynamicObject orderEntry = poEntryId_orderEntryMap.get(poentryId);
                if (null == orderEntry) {
                    continue;
                }
                isUpdate = true;

                taxType = orderEntry.getString("taxtype");
                // Price, tax price, discount rate and tax rate come from the order entry; amounts
                // are left to the recalculation below.
                col.set("price", orderEntry.get("price"));
                col.set("taxprice", orderEntry.get("taxprice"));
                col.set("dctrate", orderEntry.get("dctrate"));
                col.set("taxrate", orderEntry.get("taxrate"));
            }
            // Only bills with at least one re-priced entry get the new tax type and a full
            // recalculation of their entry collection.
            if (isUpdate) {
                obj.set("taxtype", taxType);
                // 计算
                iCalDynamic.reCalBill(obj, getEntryKey());
            }
        }
    }
}
