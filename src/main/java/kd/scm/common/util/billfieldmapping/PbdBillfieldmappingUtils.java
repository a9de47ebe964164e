/*
 * Copies data from a source bill into target bills according to an enabled field-mapping record
 * from pbd_billfieldmapping, which PbdBillColsMap wraps. updatePurOrderByOm refreshes existing
 * pur_order bills from pm_purorderbill. It then passes the manufacturing order entry ids on the
 * saved entries to queryAndPushMftStock, which builds or refreshes pur_modulelist bills from
 * om_mftstock. Last, it calls updatePurOrderByDeliveryEntryList, which rebuilds
 * pur_deliveryentry_list rows. pushTargetBill is the shared engine behind the first two: it
 * matches source rows to target headers and entries by concatenated candidate-key values.
 * Single-segment mapping keys identify headers and two-segment "entry.field" keys identify
 * entries.
 */
package kd.scm.common.util.billfieldmapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.OrderUtil;

/**
 * @Description 列项映射配置
 */
public class PbdBillfieldmappingUtils {

    private static Log  log  = LogFactory.getLog(PbdBillfieldmappingUtils.class);

    /**
     * Reads the id set under "orderEntryIds" and finds existing pur_modulelist bills whose
     * mftorderentryid is one of those ids. It pushes om_mftstock rows into them with isArrayAdd
     * true, so unmatched rows create new headers and entries. It renumbers entries and saves
     * through the "save" operation. An empty map, a missing or empty id set, or no enabled mapping
     * returns before any query.
     */
    public static void queryAndPushMftStock(Map<String, Set<Long>> orderEntryIdsMap) {

        if (CollectionUtils.isEmpty(orderEntryIdsMap)) {
            return;
        }
        log.info("PbdBillfieldmappingUtils queryAndPushMftStock请求参数" + SerializationUtils.toJsonString(orderEntryIdsMap));
        Set<Long> orderEntryIds = orderEntryIdsMap.get("orderEntryIds");
        if (CollectionUtils.isEmpty(orderEntryIds)) {
            return;
        }
        String tarentityentry = "materialentry";
        String sourceKey = "om_mftstock";
        // The mapping must be enabled, with sourcebill om_mftstock and targetobj pur_modulelist.
        // Without one nothing is pushed.
        PbdBillColsMap pbdBillObjs = getEnableBFMBillObjs(sourceKey, "pur_modulelist");
        if (pbdBillObjs == null) {
            log.info("PbdBillfieldmappingUtils pbdBillObjs 为空:" + sourceKey);
            return;
        }
        // The target entity key comes from the mapping record, so the lookup below queries
        // whatever bill the mapping names.
        String targetBill = pbdBillObjs.getTargetBill();

        // 转为String类型
        Set<String> stringSet = orderEntryIds.stream()
                .map(Object::toString)
                .collect(Collectors.toSet());

        StringBuilder srcSelectField = pbdBillObjs.getSrcSelectField();
        log.info("PbdBillfieldmappingUtils queryAndPushMftStock srcSelectField,{}", srcSelectField.toString());
        // The select list is the field list PbdBillColsMap built from the mapping. Its column
        // names are the tarColMap keys that pushTargetBill later reads. Source rows are filtered
        // by the Long ids as given.
        DynamicObjectCollection sourceQuerys = QueryServiceHelper.query(sourceKey,
                srcSelectField.toString(),
                new QFilter("orderentryid", "in", orderEntryIds).toArray());

        List<Long> purModuleListId = new ArrayList<>(8);

        // The target lookup filters mftorderentryid with the String forms of the ids (1001L
        // becomes "1001"). updatePurOrderByOm also reads this field with getString and parses it
        // with Long.parseLong.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(
                "kd.scm.common.util.billfieldmapping.PbdBillfieldmappingUtils.queryAndPushMftStock_2",
                targetBill, "id,mftorderentryid",
                new QFilter("mftorderentryid", "in", stringSet).toArray(), null)) {
            // 遍历查询结果，将 id 添加到列表
            for (Row row : dataset) {
                // Only ids are collected. pushTargetBill loads the full bills by these ids so it
                // can prune entries that no longer match any source row.
                purModuleListId.add(row.getLong("id"));
            }
        }
        // isArrayAdd is true here, so a source row with no matching header gets a new header, and
        // a row with entry key fields but no matching entry gets a new entry.
        List<DynamicObject> purBillList = pushTargetBill(
                tarentityentry, pbdBillObjs, targetBill, sourceQuerys, purModuleListId, true);
        if (!CollectionUtils.isEmpty(purBillList)) {
            for (DynamicObject dy : purBillList) {
                // The counter restarts for each bill. An entry with a non-blank subsrcbillentryseq
                // takes that number, and every other entry takes the next counter value. For
                // entries "3", blank, blank the seqs become 3, 1, 2. Non-numeric text makes
                // Integer.parseInt throw NumberFormatException.
                int i = 1;
                DynamicObjectCollection entrydys = dy.getDynamicObjectCollection(tarentityentry);
                for (DynamicObject entrydy : entrydys) {
                    if (entrydy.containsProperty("subsrcbillentryseq")) {
                        String subsrcbillentryseq = entrydy.getString("subsrcbillentryseq");
                        if (StringUtils.isNotBlank(subsrcbillentryseq)) {
                            entrydy.set("seq", Integer.parseInt(subsrcbillentryseq));
                        } else {
                            entrydy.set("seq", i++);
                        }
                    } else {
                        entrydy.set("seq", i++);
                    }
                }
            }

            // Headers without a billno are dropped before saving. A header created by getPurBillDy
            // has a billno only if the mapping filled it.
            purBillList.removeIf(bill -> StringUtils.isBlank(bill.getString("billno")));
            //保存
            OperateOption option = OperateOption.create();
            // The same pair of option variables, as strings, is used for the delete in
            // updatePurOrderByDeliveryEntryList.
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationServiceHelper.executeOperate("save", "pur_modulelist", purBillList.toArray(new DynamicObject[0]), option);
        }
    }

    /**
     * Takes the order numbers under "billnos" and only updates pur_order bills that already exist
     * with those numbers, because pushTargetBill runs with isArrayAdd false. A source row whose
     * header or entry key matches nothing is skipped. After sumqty is recomputed and the bills are
     * saved, it cascades into the module-list push and the delivery-list rebuild. Each early
     * return is logged.
     */
    public static void updatePurOrderByOm(Map<String, List<String>> purOrderMap) {

        if (CollectionUtils.isEmpty(purOrderMap)) {
            log.info("PbdBillfieldmappingUtils updatePurOrderByOm请求参数错误");
            return;
        }
        List<String> orderNos = purOrderMap.get("billnos");
        // This log line runs only after the map is known to be non-empty, so an empty map logs
        // just the error message.
        log.info("PbdBillfieldmappingUtils updatePurOrderByOm请求参数" + SerializationUtils.toJsonString(purOrderMap));

        if (CollectionUtils.isEmpty(orderNos)) {
            log.info("PbdBillfieldmappingUtils updatePurOrderByOm请求参数错误");
            return;
        }

        String sourceKey = "pm_purorderbill";
        String tarentityentry = "materialentry";
        PbdBillColsMap pbdBillObjs = getEnableBFMBillObjs(sourceKey, "pur_order");
        if (pbdBillObjs == null) {
            log.info("PbdBillfieldmappingUtils 未找到协同采购订单，不需要下推:" + sourceKey);
            return;
        }
        String targetBill = pbdBillObjs.getTargetBill();

        List<Long> purOrderListId = new ArrayList<>(8);
        try (DataSet dataset = QueryServiceHelper.queryDataSet(
                "kd.scm.common.util.billfieldmapping.PbdBillfieldmappingUtils.queryAndPushPurOrder_1",
                targetBill, "id,billno",
                new QFilter("billno", "in", orderNos).toArray(), null)) {
            // 遍历查询结果，将 id 添加到列表
            for (Row row : dataset) {
                purOrderListId.add(row.getLong("id"));
            }
        }
        // With no existing target orders there is nothing to update, since isArrayAdd false never
        // creates headers.
        if (CollectionUtils.isEmpty(purOrderListId)) {
            log.info("PbdBillfieldmappingUtils pbdBillObjs 为空:" + sourceKey);
            return;
        }
        StringBuilder srcSelectField = pbdBillObjs.getSrcSelectField();

        log.info("PbdBillfieldmappingUtils updatePurOrderByOm srcSelectField,{}", srcSelectField.toString());
        DynamicObjectCollection sourceQuerys = QueryServiceHelper.query(sourceKey,
                srcSelectField.toString(),
                new QFilter("billno", "in", orderNos).toArray());
        // Existing headers and their pruned entries come back, updated in place from matching
        // source rows.
        List<DynamicObject> purBillList = pushTargetBill(tarentityentry, pbdBillObjs, targetBill,
                sourceQuerys, purOrderListId, false);
        if (!CollectionUtils.isEmpty(purBillList)) {
            for (DynamicObject dy : purBillList) {
                // sumqty is rebuilt from the entries left after pruning. For example, entry
                // quantities 2 and 3.5 give 5.5.
                BigDecimal sumQty = BigDecimal.ZERO;
                DynamicObjectCollection entrydys = dy.getDynamicObjectCollection("materialentry");
                for (DynamicObject entrydy : entrydys) {
                    BigDecimal qty = entrydy.getBigDecimal("qty");
                    sumQty = sumQty.add(qty);
                }
                dy.set("sumqty", sumQty);
            }
            // The bills are saved first. The confirmation-status update then receives the same
            // in-memory objects.
            SRMStoreDataTraceHelper.saveStoreData(purBillList.toArray(new DynamicObject[0]));
            OrderUtil.updateOrderCfmStatusByOrders(purBillList.toArray(new DynamicObject[0]));

        }

        // 收集分录上的生产订单分录id，重新下推组件清单
        Set<Long> orderEntryIds = new HashSet<>(1024);
        // pushTargetBill always returns a list, so this loop runs zero times when nothing was
        // pushed. A non-numeric mftorderentryid makes Long.parseLong throw here, outside the try
        // below.
        for (DynamicObject dy : purBillList) {
            DynamicObjectCollection entrydys = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrydys) {
                String mftorderentryid = entry.getString("mftorderentryid");
                if (mftorderentryid != null && !mftorderentryid.isEmpty()) {
                    orderEntryIds.add(Long.parseLong(mftorderentryid));
                }
            }
        }
        if (!CollectionUtils.isEmpty(purBillList)) {
            Map<String, Set<Long>> orderEntryIdsParamMap = new HashMap<>(16);
            orderEntryIdsParamMap.put("orderEntryIds", orderEntryIds);
            // Exceptions from the module-list push are logged and swallowed, so the delivery-list
            // rebuild below still runs. An empty id set makes queryAndPushMftStock return at once.
            try {
                queryAndPushMftStock(orderEntryIdsParamMap);
            } catch (Exception e) {
                log.error(e);
            }
        }

        if (!CollectionUtils.isEmpty(purBillList)) {
            // The delivery list is rebuilt only when at least one order was updated. It reuses the
            // same "billnos" map.
            updatePurOrderByDeliveryEntryList(purOrderMap);
        }
    }

    /**
     * Rebuilds pur_deliveryentry_list from pm_purorderbill for the given order numbers. It first
     * deletes list rows whose pobillno matches and stops if that delete fails. Next it clears
     * every materialentry_deliver subentry on the matching pur_order bills and saves them. Finally
     * it queries source rows and creates new list rows keyed to pur_order entry ids. Callable
     * alone or from updatePurOrderByOm.
     */
    public static void updatePurOrderByDeliveryEntryList(Map<String, List<String>> purOrderMap) {
        if (CollectionUtils.isEmpty(purOrderMap)) {
            log.info("PbdBillfieldmappingUtils updatePurOrderByDeliveryEntryList请求参数错误");
            return;
        }
        List<String> orderNos = purOrderMap.get("billnos");
        log.info("PbdBillfieldmappingUtils updatePurOrderByDeliveryEntryList请求参数" + SerializationUtils.toJsonString(purOrderMap));

        if (CollectionUtils.isEmpty(orderNos)) {
            log.info("PbdBillfieldmappingUtils updatePurOrderByDeliveryEntryList请求参数错误");
            return;
        }

        String sourceKey = "pm_purorderbill";
        String tarentityentry = "entryentity";
        PbdBillColsMap pbdBillObjs = getEnableBFMBillObjs(sourceKey, "pur_deliveryentry_list");
        if (pbdBillObjs == null) {
            log.info("PbdBillfieldmappingUtils 未找到通用映射配置，不需要下推:" + sourceKey);
            return;
        }
        String targetBill = pbdBillObjs.getTargetBill();
        // 删除之前的数据
        QFilter pobillnoqFilter = new QFilter("pobillno", "in", orderNos);
        // Existing list rows are found by purchase order number, and only their ids are needed for
        // the delete operation.
        DynamicObjectCollection deliveryentrys = QueryServiceHelper.query("pur_deliveryentry_list", "id,pobillno", new QFilter[]{pobillnoqFilter});
        List<Object> oldpkid = new ArrayList<>(8);
        for (DynamicObject dy : deliveryentrys) {
            oldpkid.add(dy.getLong("id"));
        }

        // 删除
        if (!CollectionUtils.isEmpty(oldpkid)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            // When the delete fails, the old rows stay and nothing is cleared or recreated.
            OperationResult executeOperate = OperationServiceHelper.executeOperate(
                    "delete", "pur_deliveryentry_list", oldpkid.toArray(), option);
            log.info("PbdBillfieldmappingUtils updatePurOrderByDeliveryEntryList executeOperate delete,{}",
                    executeOperate.getMessage());
            if (!executeOperate.isSuccess()) {
                return;
            }
        }

        List<Long> ids = new ArrayList<>(8);
        DynamicObjectCollection purorderentrys = QueryServiceHelper.query("pur_order", "id,billno",
                new QFilter("billno", "in", orderNos).toArray());

        for (DynamicObject dy : purorderentrys) {
            ids.add(dy.getLong("id"));
        }
        // 清除之前的分录，重新生成
        if (!CollectionUtils.isEmpty(ids)) {
            // The full pur_order bills are loaded because the materialentry_deliver subentries
            // must be present to be cleared. They are saved before the new list rows are created.
            MainEntityType dt = EntityMetadataCache.getDataEntityType("pur_order");
            DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(), dt);
            for (DynamicObject dy : loads) {
                DynamicObjectCollection materialentrys = dy.getDynamicObjectCollection("materialentry");
                for (DynamicObject entrydy : materialentrys) {
                    DynamicObjectCollection dynamicObjectCollection = entrydy.getDynamicObjectCollection("materialentry_deliver");
                    dynamicObjectCollection.clear();
                }
            }
            SaveServiceHelper.save(loads);
        }

        StringBuilder srcSelectField = pbdBillObjs.getSrcSelectField();
        log.info("PbdBillfieldmappingUtils updatePurOrderByDeliveryEntryList srcSelectField,{}", srcSelectField.toString());
        DynamicObjectCollection sourceQuerys = QueryServiceHelper.query(sourceKey,
                srcSelectField.toString(),
                new QFilter("billno", "in", orderNos).toArray());

        // Maps each pur_order entry's poentryid to that entry's own id, using the aliases entryid
        // and poentryid. With a duplicate poentryid, the last row read wins.
        DynamicObjectCollection orderentrys = QueryServiceHelper.query("pur_order",
                "materialentry.id entryid,materialentry.poentryid poentryid",
                new QFilter("billno", "in", orderNos).toArray());
        Map<String, Long> orderEntryIdMap = new HashMap<>();
        for (DynamicObject dy : orderentrys) {
            orderEntryIdMap.put(dy.getString("poentryid"), dy.getLong("entryid"));
        }
        createDeliveryentryList(sourceQuerys, pbdBillObjs, targetBill, tarentityentry, orderEntryIdMap);
    }

    /**
     * Works in two passes over the source rows. The first builds one header per source entry id
     * (billentry.id) and copies mapped fields into it. The second groups the rows by the same id
     * and adds one entryentity row per source row to that header. The headers are stored through
     * SRMStoreDataTraceHelper.
     */
    private static void createDeliveryentryList(DynamicObjectCollection sourceQuerys,
                                                PbdBillColsMap pbdBillObjs, String targetBill, String tarentityentry,
                                                Map<String, Long> orderEntryIdMap) {
        Map<String, String> tarColMap = pbdBillObjs.getTarColMap();
        Map<String, DynamicObject> map = new HashMap<>(8);
        for (DynamicObject bill : sourceQuerys) {
            // Rows that share billentry.id reuse one header, so each later row overwrites the
            // header fields copied by earlier ones.
            String poentryId = bill.getString("billentry.id");
            DynamicObject targetDy = map.get(poentryId);
            if (targetDy == null) {
                targetDy = BusinessDataServiceHelper.newDynamicObject(targetBill);
                Long orderEntryId = orderEntryIdMap.get(poentryId);
                // The list row's id is set to the pur_order entry id found through poentryid. It
                // is null when that entry is missing from orderEntryIdMap.
                targetDy.set("id", orderEntryId);
            }
            for (Map.Entry<String, String> entry : tarColMap.entrySet()) {
                String sourceOrigin = entry.getKey();
                // Strips the entry prefix, so "entryentity.qty" becomes "qty" and header keys stay
                // as they are. When the source row has both the key column and the value column,
                // the value column is written second and wins. With mapping "qty" to "planqty",
                // the planqty value ends up in qty.
                String source = sourceOrigin.replace(tarentityentry + ".", "");
                String target = entry.getValue();
                DataEntityPropertyCollection properties = targetDy.getDynamicObjectType().getProperties();
                if (bill.containsProperty(sourceOrigin)) {
                    Object targetValue = bill.get(sourceOrigin);
                    setDynamicObject(targetDy, source, properties, targetValue);
                }
                if (bill.containsProperty(target)) {
                    Object targetValue = bill.get(target);
                    setDynamicObject(targetDy, source, properties, targetValue);
                }
            }
            // 单据编号
            targetDy.set("billno", targetDy.getString("pobillno") + "_" + targetDy.getString("poentryseq"));
            // 单据状态
            targetDy.set("billstatus", "A");
            // Puts the header, which now carries billno pobillno_poentryseq (PO001 and 2 give
            // PO001_2) and billstatus "A". Putting an existing header again changes nothing.
            map.put(poentryId, targetDy);
        }

        // Groups by the same billentry.id as the first pass. Collectors.groupingBy throws
        // NullPointerException if a row's id is null.
        Map<String, List<DynamicObject>> collect = sourceQuerys.stream()
                .collect(Collectors.groupingBy(source -> source.getString("billentry.id")));
        for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
            String poentryId = entry.getKey();
            DynamicObject targetDy = map.get(poentryId);
            if (targetDy == null) {
                continue;
            }
            // Each source row in the group adds a new entry. Nothing here clears the collection,
            // so the entries accumulate on the header built above.
            DynamicObjectCollection dynamicObjectCollection = targetDy.getDynamicObjectCollection(tarentityentry);
            List<DynamicObject> sourceEntryS = entry.getValue();
            for (DynamicObject bill : sourceEntryS) {
                DynamicObject addNew = dynamicObjectCollection.addNew();
                for (Map.Entry<String, String> colEntry : tarColMap.entrySet()) {
                    String sourceOrigin = colEntry.getKey();
                    String source = sourceOrigin.replace(tarentityentry + ".", "");
                    String target = colEntry.getValue();
                    DataEntityPropertyCollection properties = addNew.getDynamicObjectType().getProperties();
                    if (bill.containsProperty(sourceOrigin)) {
                        Object targetValue = bill.get(sourceOrigin);
                        setDynamicObject(addNew, source, properties, targetValue);
                    }
                    if (bill.containsProperty(target)) {
                        Object targetValue = bill.get(target);
                        setDynamicObject(addNew, source, properties, targetValue);
                    }
                }
                // The entry's seq is taken from its planentryseq after the mapped fields are
                // copied in.
                addNew.set("seq", addNew.getInt("planentryseq"));
            }
        }
        if (!map.isEmpty()) {
            // Headers are saved in one batch only when at least one was built.
            SRMStoreDataTraceHelper.saveStoreData(map.values().toArray(new DynamicObject[0]));
        }

    }

    /**
     * Sets the field only when the target has it. Text properties get String.valueOf, and a null
     * value is stored as an empty text.
     */
    private static void setDynamicObject(DynamicObject targetDy, String field,
                                         DataEntityPropertyCollection properties, Object value) {
        if (targetDy.containsProperty(field)) {
            IDataEntityProperty iDataEntityProperty = properties.get(field);
            // properties is the target's own property collection, so the field's type decides how
            // the value is stored. For example, a Long 42 going into a text field becomes "42".
            if (iDataEntityProperty instanceof TextProp) {
                targetDy.set(field, value == null ? "" : String.valueOf(value));
            } else {
                targetDy.set(field, value);
            }
        }
    }

    /**
     * Needs at least one candidate key, or it returns an empty list and touches nothing. When
     * purBillId is non-empty, it loads those targets, removes entries whose key matches no source
     * row, and keeps every loaded header. Then, for each source row, it finds or creates the
     * header, moves an existing header to the end of the list, finds or creates the entry, and
     * fills both. Nothing is saved here; callers save the returned list.
     */
    public static List<DynamicObject> pushTargetBill(String tarentityentry, PbdBillColsMap pbdBillColMap, String targetBill,
                                                     DynamicObjectCollection sourceQuerys,
                                                     List<Long> purBillId, Boolean isArrayAdd) {
        List<DynamicObject> purBillList = new ArrayList<>(8);
        Map<String, String> tarColMap = pbdBillColMap.getTarColMap();
        Map<String, String> tarColSelectValue = pbdBillColMap.getTarColSelectValue();
        List<String> tarColCandidatekey = pbdBillColMap.getTarColCandidatekey();
        log.info("PbdBillfieldmappingUtils pushTargetBill tarColCandidatekey" + SerializationUtils.toJsonString(tarColCandidatekey));
        if (CollectionUtils.isEmpty(tarColCandidatekey)) {
            log.info("PbdBillfieldmappingUtils pushTargetBill tarColCandidatekey 候选健为空");
            return purBillList;
        }

        if (!CollectionUtils.isEmpty(purBillId)) {
            // 先把之前错误的数据删掉
            List<String> billEntryCandidateValue = new ArrayList<>(8);
            // The field-name list is shared across all source rows. Once any row contributes a key
            // field, every later row's key string is recorded, including an empty one.
            List<String> billEntryCandidatekeyList = new ArrayList<>(8);
            for (DynamicObject srcRow : sourceQuerys) {
                StringBuilder billEntryCandidatekeySb = new StringBuilder();
                buildEntryCandidateKey(tarColCandidatekey, srcRow, tarColMap, billEntryCandidatekeySb, billEntryCandidatekeyList);
                if (!CollectionUtils.isEmpty(billEntryCandidatekeyList)) {
                    billEntryCandidateValue.add(billEntryCandidatekeySb.toString());
                }
            }
            MainEntityType dt = EntityMetadataCache.getDataEntityType(targetBill);
            DynamicObject[] purDys = BusinessDataServiceHelper.load(purBillId.toArray(), dt);

            for (DynamicObject dy : purDys) {
                List<DynamicObject> deleteEntryDys = new ArrayList<>(8);
                DynamicObjectCollection purEntryDys = dy.getDynamicObjectCollection(tarentityentry);
                for (DynamicObject entryDy : purEntryDys) {
                    StringBuilder curBillEntryCandidatekeySb = new StringBuilder();
                    // The entry's key is built in the order of the field-name list, which follows
                    // tarColMap iteration, so it lines up with the source keys. Fields the entry
                    // lacks are skipped. Base-data values contribute their primary key: material
                    // 100 and lot "L1" give "100L1".
                    for (String billCandidatekey : billEntryCandidatekeyList) {
                        String[] split = billCandidatekey.split("\\.");
                        if (split.length == 2) {
                            if (entryDy.containsProperty(split[1])) {
                                Object billCandidateValue = entryDy.get(split[1]);
                                if (billCandidateValue instanceof DynamicObject) {
                                    DynamicObject basedy = (DynamicObject) billCandidateValue;
                                    curBillEntryCandidatekeySb.append(String.valueOf(basedy.getPkValue()));

                                } else {
                                    curBillEntryCandidatekeySb.append(String.valueOf(billCandidateValue));
                                }
                            }
                        }
                    }
                    // 说明是错误的数据
                    if (!CollectionUtils.isEmpty(billEntryCandidateValue) && !billEntryCandidateValue.contains(curBillEntryCandidatekeySb.toString())) {
                        // 说明是错误的要删除
                        deleteEntryDys.add(entryDy);
                    }
                }
                // Entries to delete are collected first and removed after the scan, so the
                // collection is not changed while it is being iterated. If no source key was
                // recorded, nothing is deleted.
                if (!CollectionUtils.isEmpty(deleteEntryDys)) {
                    for (DynamicObject entryDy : deleteEntryDys) {
                        purEntryDys.remove(entryDy);
                    }
                }
                // Every loaded target is kept for the second phase, whether or not any of its
                // entries were removed.
                purBillList.add(dy);
            }
        }

        for (DynamicObject srcRow : sourceQuerys) {
            // The returned header is either one already in purBillList whose header key matches,
            // or, with isArrayAdd, a fresh object. Otherwise it is null and the row is skipped.
            Map<String, Object> result = getPurBillDy(targetBill, tarColCandidatekey, purBillList, srcRow, tarColMap, isArrayAdd);
            Object purBillDyObj = result.get("purModuleListDy");
            // 是否是表头新建的
            Object isNew = result.get("isNewDy");
            DynamicObject purBillDy = null;
            if (purBillDyObj == null) {
                continue;
            } else if (purBillDyObj != null) {
                purBillDy = (DynamicObject) purBillDyObj;
            }
            // 如果不是新的，表头之前有数据了，那么先移除
            if (isNew != null && false == (Boolean) isNew) {
                // An existing header is removed here and re-added below, so the list holds each
                // header once. A new header was never in the list, so it is only added.
                purBillList.remove(purBillDy);
            }
            // 获取明细
            DynamicObject purEntryEntryDy = getEntryDy(tarentityentry, tarColCandidatekey, tarColMap, srcRow, purBillDy, isArrayAdd);
            // purEntryEntryDy may be null. In that case setValue still writes header fields and
            // skips entry fields.
            buildDetailData(tarColSelectValue, srcRow, tarColMap, purBillDy, purEntryEntryDy);
            // 明细拿到了之后再将表头放进去
            purBillList.add(purBillDy);
        }
        // Holds the loaded targets, updated in place, plus any headers created for unmatched rows.
        return purBillList;
    }

    /**
     * Returns the last existing entry whose key equals the source row's key. A new entry is added
     * only when isArrayAdd is set and key fields exist; otherwise it returns null, and setValue
     * then skips entry fields.
     */
    private static DynamicObject getEntryDy(String tarentityentry, List<String> tarColCandidatekey, Map<String, String> tarColMap,
                                            DynamicObject srcRow, DynamicObject targetDy,
                                            Boolean isArrayAdd) {
        DynamicObject targetEntryDy = null;
        DynamicObjectCollection targetEntryDys = targetDy.getDynamicObjectCollection(tarentityentry);

        StringBuilder billEntryCandidatekeySb = new StringBuilder();
        List<String> billEntryCandidatekeyList = new ArrayList<>(8);
        // The source key uses only two-segment key fields that the row actually has. With none,
        // the key is empty and no existing entry can match.
        buildEntryCandidateKey(tarColCandidatekey, srcRow, tarColMap, billEntryCandidatekeySb, billEntryCandidatekeyList);

        // 说明之前可能有数据
        if (!CollectionUtils.isEmpty(targetEntryDys)) {
            for (DynamicObject dy : targetEntryDys) {
                StringBuilder curBillEntryCandidatekeySb = new StringBuilder();
                for (String billCandidatekey : billEntryCandidatekeyList) {
                    String[] split = billCandidatekey.split("\\.");
                    if (split.length == 2) {
                        Object billCandidateValue = dy.get(split[1]);
                        if (billCandidateValue instanceof DynamicObject) {
                            DynamicObject basedy = (DynamicObject) billCandidateValue;
                            curBillEntryCandidatekeySb.append(String.valueOf(basedy.getPkValue()));

                        } else {
                            curBillEntryCandidatekeySb.append(String.valueOf(billCandidateValue));
                        }
                    }
                }
                // The scan does not stop on a match, so a later entry with the same key replaces
                // an earlier one as the result.
                if (billEntryCandidatekeySb.length() > 0 && billEntryCandidatekeySb.toString().equals(curBillEntryCandidatekeySb.toString())) {
                    targetEntryDy = dy;
                }
            }
        }
        // The new entry is added straight into the header's collection, so later source rows with
        // the same key find and update it.
        if (targetEntryDy == null && !CollectionUtils.isEmpty(billEntryCandidatekeyList) && isArrayAdd) {
            targetEntryDy = targetEntryDys.addNew();
        }
        return targetEntryDy;
    }

    /**
     * For each mapped field, the mode in tarColSelectValue decides the write. With "0", the source
     * column named by the key is copied. With "1", the mapped value is a formula: with no
     * variables it is stored as literal text, and otherwise each variable is read from the source
     * row and the formula is evaluated. A blank or other mode writes nothing. The target field has
     * the same name as the key, minus the entry prefix.
     */
    private static void buildDetailData(Map<String, String> tarColSelectValue, DynamicObject srcRow, Map<String,
                                        String> tarColMap, DynamicObject targetDy, DynamicObject targetEntryDy) {
        for (Map.Entry<String, String> tarCol : tarColMap.entrySet()) {
            String key = tarCol.getKey();
            String val = tarCol.getValue();
            String[] split = key.split("\\.");
            // 0：直接取源单字段值；1：按公式计算，无变量时取常量
            String selectValue = tarColSelectValue.get(key);
            // 根据 key 获取对应的值 value
            Object value = null;
            // In mode "0" a key missing from the source row still writes null into the target
            // field.
            if (srcRow.containsProperty(key)) {
                value = srcRow.get(key);
            }
            if (StringUtils.isNotBlank(selectValue)) {
                if ("0".equals(selectValue)) {
                    setValue(targetDy, targetEntryDy, key, split, value);
                }
                if ("1".equals(selectValue)) {
                    Map<String, Object> variableMap = new HashMap<>(8);
                    String[] vars = FormulaEngine.extractVariables(val);
                    if (vars == null || vars.length == 0) {
                        setValue(targetDy, targetEntryDy, key, split, val);
                    } else {
                        for (String var : vars) {
                            variableMap.put(var, srcRow.get(var));
                        }
                        // For example, formula "price*qty" reads price and qty from the row. A
                        // null result leaves the target field unchanged.
                        Object curResult = FormulaEngine.execExcelFormula(val, variableMap);
                        if (curResult != null) {
                            setValue(targetDy, targetEntryDy, key, split, curResult);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "purModuleListDy", which is null when nothing matches and isArrayAdd is false, and
     * "isNewDy", which is true only for a header created here.
     */
    public static Map<String, Object> getPurBillDy(String targetBill, List<String> tarColCandidatekey, List<DynamicObject> purList,
                                                   DynamicObject srcRow, Map<String, String> tarColMap, Boolean isArrayAdd) {
        Boolean isNewDy = false;
        Map<String, Object> result = new HashMap<>(8);
        DynamicObject targetDy;
        StringBuilder billCandidatekeySb = new StringBuilder();
        List<String> billCandidatekeyList = new ArrayList<>(8);
        // The header key uses only single-segment key fields present in the source row. An
        // existing header is rebuilt from fields with the same names.
        buildCandidateKey(tarColCandidatekey, srcRow, tarColMap, billCandidatekeySb, billCandidatekeyList);

        targetDy = null;
        if (!CollectionUtils.isEmpty(purList)) {
            for (DynamicObject dy : purList) {
                StringBuilder curBillCandidatekeySb = new StringBuilder();
                for (String billCandidatekey : billCandidatekeyList) {
                    Object billCandidateValue = dy.get(billCandidatekey);
                    if (billCandidateValue instanceof DynamicObject) {
                        DynamicObject basedy = (DynamicObject) billCandidateValue;
                        curBillCandidatekeySb.append(String.valueOf(basedy.getPkValue()));

                    } else {
                        curBillCandidatekeySb.append(String.valueOf(billCandidateValue));
                    }
                }
                // An empty key never matches. With isArrayAdd, each source row lacking header key
                // fields therefore gets its own new header.
                if (billCandidatekeySb.length() > 0 && billCandidatekeySb.toString().equals(curBillCandidatekeySb.toString())) {
                    isNewDy = false;
                    targetDy = dy;
                }
            }
        }

        // With isArrayAdd false and no match, the header stays null and pushTargetBill skips the
        // row.
        if (targetDy == null && isArrayAdd) {
            isNewDy = true;
            targetDy = BusinessDataServiceHelper.newDynamicObject(targetBill);
        }

        result.put("isNewDy", isNewDy);
        result.put("purModuleListDy", targetDy);
        return result;
    }

    /**
     * Appends, with no separator, the value of each two-segment key field the source row has, and
     * records each field name once. For example, with keys "materialentry.material" = "100" and
     * "materialentry.lot" = "L1", the key is "100L1" and both names are recorded.
     */
    private static void buildEntryCandidateKey(List<String> tarColCandidatekey, DynamicObject srcRow,
                                               Map<String, String> tarColMap, StringBuilder billEntryCandidatekeySb,
                                               List<String> billEntryCandidatekeyList) {
        for (Map.Entry<String, String> tarCol : tarColMap.entrySet()) {
            String key = tarCol.getKey();
            String[] split = key.split("\\.");
            if (tarColCandidatekey.contains(key) && split.length == 2) {
                if (srcRow.containsProperty(key)) {
                    String billCandidatekey = srcRow.getString(key);
                    billEntryCandidatekeySb.append(billCandidatekey);
                    if (!billEntryCandidatekeyList.contains(key)) {
                        // 把左边的存到候选健中
                        billEntryCandidatekeyList.add(key);
                    }
                }
            }
        }
    }

    /**
     * Like buildEntryCandidateKey, but only single-segment keys qualify. tarColMap keys are
     * unique, so the list gets no duplicates even though it is not checked.
     */
    private static void buildCandidateKey(List<String> tarColCandidatekey, DynamicObject srcRow,
                                           Map<String, String> tarColMap,
                                           StringBuilder billCandidatekeySb, List<String> billCandidatekeyList) {
        for (Map.Entry<String, String> tarCol : tarColMap.entrySet()) {
            String key = tarCol.getKey();
            String[] split = key.split("\\.");
            if (tarColCandidatekey.contains(key) && srcRow.containsProperty(key) && split.length == 1) {
                String billCandidatekey = srcRow.getString(key);
                billCandidatekeySb.append(billCandidatekey);
                // 把左边的存到候选健中
                billCandidatekeyList.add(key);
            }
        }

    }

    /**
     * A one-segment key writes the header field of that name. A two-segment key writes the entry
     * field named by its second part. A null target, a missing property, or a key with more
     * segments writes nothing.
     */
    public static void setValue(DynamicObject targetDy, DynamicObject targetEntryDy, String key, String[] split, Object value) {
        if (split.length == 1 && targetDy != null) {
            if (targetDy.containsProperty(key)) {
                targetDy.set(key, value);
            }
        } else if (split.length == 2 && targetEntryDy != null) {
            if (targetEntryDy.containsProperty(split[1])) {
                targetEntryDy.set(split[1], value);
            }
        }
    }

    /**
     * Finds the enabled mapping for a source bill, narrowed by targetobj when targetKey is not
     * blank. Returns null when no record matches.
     */
    public static PbdBillColsMap getEnableBFMBillObjs(String billkey, String targetKey) {
        QFilter qf = new QFilter("sourcebill", "=", billkey)
                .and("isenable", "=", Boolean.TRUE);
        if (StringUtils.isNotBlank(targetKey)) {
            qf.and("targetobj", "=", targetKey);
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("pbd_billfieldmapping",
                new QFilter[]{qf});
        if (obj == null) {
            return null;
        }
        return new PbdBillColsMap(obj);
    }

    /**
     * Without a target filter, any enabled mapping whose sourcebill matches is loaded.
     */
    public static PbdBillColsMap getEnableBFMBillObjs(String billkey) {
        QFilter qf = new QFilter("sourcebill", "=", billkey)
                .and("isenable", "=", Boolean.TRUE);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("pbd_billfieldmapping",
                new QFilter[]{qf});
        if (obj == null) {
            return null;
        }
        return new PbdBillColsMap(obj);
    }

    /**
     * Returns null for a blank formula or null row, and returns the formula text itself when it
     * has no variables. Variables the row lacks are left out of the map and go unset into
     * FormulaEngine, unlike buildDetailData, which reads every variable.
     */
    public static Object execFieldFormula(String formula, DynamicObject srcRow) {
        if (StringUtils.isBlank(formula) || srcRow == null) {
            return null;
        }
        Map<String, Object> variableMap = new HashMap<>(8);
        String[] vars = FormulaEngine.extractVariables(formula);
        // 可简洁返回常量
        if (vars == null || vars.length == 0) {
            return formula;
        }
        for (String var : vars) {
            if (srcRow.containsProperty(var)) {
                variableMap.put(var, srcRow.get(var));
            }
        }
        return FormulaEngine.execExcelFormula(formula, variableMap);
    }

}
