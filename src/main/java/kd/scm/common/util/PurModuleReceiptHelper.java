/*
 * Fills the receiving warehouse and location on module receipt bills from a multi-system scene
 * call, and keeps the sub-quantity totals on pur_modulelist rows in step with audits and unaudits.
 * It also deletes the downstream inventory bills of pur_modulereceipt and sets or clears its links
 * to them. The warehouse path runs from setwarehousebysupplierid to analysisResult, which picks a
 * parser by request type and then loads bd_warehouse and bd_location records. The write-back path
 * sums row quantities per source entry id with addQty and passes the totals to
 * updateWriteBacksubqty. The downstream path builds call arguments in buildParams and deletes
 * bills in deleteScmDownInvBill, whose isSuccess/message result is what
 * moduleReceiptUnConfirmCallback reads; updatePurModuleReceipt stamps new links. All methods are
 * static and share no state beyond the logger and the two operator constants.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 组件收货单辅助工具
 *
 */
public final class PurModuleReceiptHelper {

    /**
     * Used only for failures caught while parsing warehouse results and while clearing downstream
     * links; those failures are logged instead of thrown.
     */
    private static Log log = LogFactory.getLog(PurModuleReceiptHelper.class);

    /**
     * Only this value counts as an audit in the write-back methods; any other operator string, not
     * just OPERATOR_UNAUDIT, makes them subtract.
     */
    public static final String OPERATOR_AUDIT = "audit";
    public static final String OPERATOR_UNAUDIT = "unaudit";

    /**
     * 根据供应商设置收货仓库及仓位
     *
     * @param dys
     */
    public static void setwarehousebysupplierid(List<DynamicObject> dys) {
        // The scene takes no extra arguments, so an empty map is passed.
        Map<String,String> param = new HashMap<>(1);
        // Nothing is returned; analysisResult writes warehouse and location straight onto the
        // materialentry rows of the given bills, so callers see the change on the same objects.
        MultiDataHandleResult executeManualSceneHandle = ScMultiDataHandleServiceHelper
                .executeManualSceneHandle("manualgetwarehousebysupplierid", dys, param);
        // 解析结果
        analysisResult(dys, executeManualSceneHandle);

    }

    /**
     * 解析结果
     *
     * @param dys
     * @param executeManualSceneHandle
     */
    public static void analysisResult(List<DynamicObject> dys,
                                      MultiDataHandleResult executeManualSceneHandle) {
        // 获取结果
        String message = executeManualSceneHandle.getMessage();
        // An empty message means there is nothing to apply, so the bills stay as they are.
        if (StringUtils.isEmpty(message)) {
            return;
        }
        try {
            // The message is JSON whose shape depends on which kind of service answered, which is
            // why the request type is checked next.
            Map<String, Object> map =
                    SerializationUtils.fromJsonString(message, Map.class);
            if (map == null || map.isEmpty()){
                return;
            }
            ScMultiParamArgs reqParams = executeManualSceneHandle.getReqParams();
            // ISC responses key results by supplier number and org number and give the location as
            // raw text, while the other response keys by supplier id and org id and yields
            // location records.
            if (reqParams instanceof ScMultiCosmicIscParamArgs) {
                // 如果云型供应链的服务，要重新解析
                Map<String, DynamicObject> supplierwarehouses = new HashMap<>(8);
                Map<String, String> supplierlocations = new HashMap<>(8);
                getWarehouseNumber(map, supplierwarehouses, supplierlocations);

                for (DynamicObject dataEntity : dys) {
                    String supplierNumber = getSupplierNumber(dataEntity);
                    String orgNumber = getOrgNumber(dataEntity);
                    // Must match the key built in getWarehouseNumber, e.g. supplier "S01" and org
                    // "O01" give "S01-O01"; a bill whose supplier or org number is empty never
                    // matches, since such rows are dropped while parsing.
                    String key = supplierNumber + "-" + orgNumber;
                    DynamicObjectCollection materialentrys =
                            dataEntity.getDynamicObjectCollection("materialentry");
                    // The key depends only on the bill header, so every material row of one bill
                    // gets the same warehouse and location.
                    for (DynamicObject dy : materialentrys) {
                        DynamicObject recwarehouse = supplierwarehouses.get(key);
                        String reclocation = supplierlocations.get(key);
                        if (recwarehouse != null) {
                            dy.set("recwarehouse", recwarehouse);
                        }
                        if (reclocation != null) {
                            // In this branch the location is stored as the text from the response
                            // in a separate field, not as a location record.
                            dy.set("recwarehouselocid", reclocation);
                        }
                    }
                }

            } else {
                Map<String, DynamicObject> supplierwarehouses = new HashMap<>(8);
                Map<String, DynamicObject> supplierlocations = new HashMap<>(8);
                getWarehouseId(map, supplierwarehouses, supplierlocations);
                for (DynamicObject dataEntity : dys) {
                    Long supplierId = getSupplierId(dataEntity);
                    Long orgId = getOrgId(dataEntity);
                    // Must match the keys of the response map, e.g. supplier 5 and org 9 give
                    // "5-9"; a missing supplier or org yields 0, as in "0-9".
                    String key = supplierId + "-" + orgId;
                    DynamicObjectCollection materialentrys =
                            dataEntity.getDynamicObjectCollection("materialentry");
                    for (DynamicObject dy : materialentrys) {
                        DynamicObject recwarehouse = supplierwarehouses.get(key);
                        DynamicObject reclocation = supplierlocations.get(key);
                        if (recwarehouse != null) {
                            dy.set("recwarehouse", recwarehouse);
                        }
                        if (reclocation != null) {
                            dy.set("reclocation", reclocation);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or lookup error, such as a non-numeric id, is only logged; when it happens
            // before rows are written, the bills keep their old values.
            log.warn(e);
        }

    }

    private static void getWarehouseNumber(Map<String, Object> map, Map<String, DynamicObject> supplierwarehouses, Map<String, String> supplierlocations) {
        // Expects output.stockIdFNumber to be a list of row maps; any other shape leaves both
        // result maps empty, so nothing is set.
        Object output = map.get("output");
        // 供应商-供应链组织 vs 仓库编码
        Map<String, String> supplierWarehouse = new HashMap<>(8);
        if (output instanceof Map) {
            Map<String, Object> outputMap = (Map<String, Object>) output;
            Object stockIdFNumber = outputMap.get("stockIdFNumber");
            if (stockIdFNumber instanceof List) {
                List<Map<String, String>> stockIdFNumberList = (List<Map<String, String>>) stockIdFNumber;
                for (Map<String, String> stockIdFNumberMap : stockIdFNumberList) {
                    // 根据key解析出供应商和组织编码
                    String supplierNumber = stockIdFNumberMap.get("FSUPPLIERNO");
                    String orgNumber = stockIdFNumberMap.get("FSUBORGID.FNUMBER");
                    // Rows without both numbers cannot form a key and are dropped.
                    if (StringUtils.isEmpty(supplierNumber) || StringUtils.isEmpty(orgNumber)) {
                        continue;
                    }
                    // 将解析出来的供应商-供应链组织，作为key
                    String key = supplierNumber + "-" + orgNumber;
                    supplierWarehouse.put(key, stockIdFNumberMap.get("FStockId.FNUMBER"));
                    // The location is kept as text, or null when absent, and is not looked up;
                    // only the warehouse number is resolved to a record below.
                    supplierlocations.put(key, Objects.toString(stockIdFNumberMap.get("FStockLocId"), null));
                }
            }
        }
        // 调用bos的相关的仓库
        loadAndPopulateData("bd_warehouse", supplierWarehouse, supplierwarehouses);
    }

    /**
     * Resolves the warehouse numbers collected per supplier-org key into loaded records with one
     * in-filter query, then matches each key back by number. Two keys naming the same number both
     * get the same record; a number with no record leaves its key out of resultMap.
     */
    private static void loadAndPopulateData(String billKey, Map<String, String> supplierWarehouse,
                                            Map<String, DynamicObject> resultMap) {
        if (!CollectionUtils.isEmpty(supplierWarehouse)) {
            // 根据仓库编码，查询上面的map
            QFilter qfilter = new QFilter("number", "in",
                    supplierWarehouse.values());
            Map<Object, DynamicObject> data =
                    BusinessDataServiceHelper.loadFromCache(billKey, new QFilter[]{qfilter});
            // No records for any number means no key can be filled.
            if (CollectionUtils.isEmpty(data)) {
                return;
            }
            // All loaded records are scanned for each key, so the cost grows with keys times
            // records.
            supplierWarehouse.forEach((supplierOrgKey, number) -> {
                // 按编码查找已加载的数据
                Optional<DynamicObject> optionalDynamicObject =
                        data.values().stream().filter(d -> d.getString("number").equals(number))
                                .findFirst();
                // 找到则按供应商-组织放入结果
                if (optionalDynamicObject.isPresent()) {
                    resultMap.put(supplierOrgKey, optionalDynamicObject.get());
                }
            });
        }
    }

    /**
     * Parses a flat map whose keys are "supplierId-orgId" and whose values are
     * "warehouseId-locationId", e.g. "5-9" to "1001-2002". Ids are gathered in lists for one load
     * per entity and kept per key for matching afterwards.
     */
    private static void getWarehouseId(Map<String, Object> map, Map<String, DynamicObject> supplierwarehouses,
                                       Map<String, DynamicObject> supplierlocations) {
        List<Long> warehouseIds = new ArrayList<>(8);
        List<Long> locationIds = new ArrayList<>(8);
        Map<String, Long> supplierWarehouse = new HashMap<>(8);
        Map<String, Long> supplierLocation = new HashMap<>(8);

        // 解析 供应商id-组织id vs 仓库id-仓位id
        for (Map.Entry<String, Object> entrySet : map.entrySet()) {
            if (entrySet == null) {
                continue;
            }

            // 获取供应商-组织主键
            String supplierIdOrgId = entrySet.getKey();
            // 获取 仓库id-仓位id
            Object warehouseStr = entrySet.getValue();
            // Keys with no value carry no warehouse and are skipped.
            if (StringUtils.isEmpty(warehouseStr)) {
                continue;
            }
            String[] split = warehouseStr.toString().split("-");
            // Only a value with exactly one dash is accepted; "1001" or "1001-2-3" is skipped.
            if (split == null || split.length != 2) {
                continue;
            }
            String warehouseIdStr = split[0];
            String locationIdStr = split[1];

            // A location id of "0" means no location: "1001-0" sets only the warehouse, so an
            // existing location on the rows stays unchanged.
            if (!"0".equals(locationIdStr)) {
                // 仓位id添加到仓位idlist集合中
                locationIds.add(Long.parseLong(locationIdStr));
                supplierLocation.put(supplierIdOrgId, Long.parseLong(locationIdStr));
            }
            // 仓库的id添加到仓库id集合中
            warehouseIds.add(Long.parseLong(warehouseIdStr));
            // Long.parseLong throws on non-numeric text; the exception reaches the catch in
            // analysisResult before any row is written.
            supplierWarehouse.put(supplierIdOrgId, Long.parseLong(warehouseIdStr));
        }
        // 调用bos的仓库id
        loadAndPopulateData("bd_warehouse", warehouseIds, supplierWarehouse, supplierwarehouses);
        // 调用bos的仓位id

        loadAndPopulateData("bd_location", locationIds, supplierLocation, supplierlocations);
    }

    /**
     * Loads all ids in one cache call and maps each supplier-org key to its record; ids with no
     * record are left out of resultMap, so those rows keep their current value. An empty id list
     * skips the load.
     */
    private static void loadAndPopulateData(String billKey, List<Long> ids, Map<String, Long> supplierOrgIds,
                                            Map<String, DynamicObject> resultMap) {
        if (!CollectionUtils.isEmpty(ids)) {
            Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache(ids.toArray(), billKey);
            // 按id查找已加载的数据
            supplierOrgIds.forEach((supplierOrgKey, id) -> {
                DynamicObject dynamicObject = data.get(id);
                if (dynamicObject != null) {
                    resultMap.put(supplierOrgKey, data.get(id));
                }
            });
        }
    }

    /**
     * Accepts either a loaded org record or a bare id; anything else, including null, returns 0,
     * which then appears in the lookup key.
     */
    public static Long getOrgId(DynamicObject dataEntity) {
        Object org = dataEntity.get("org");
        Long orgId = 0L;
        if (org instanceof DynamicObject) {
            orgId = ((DynamicObject) org).getLong("id");
        } else if (org instanceof Long) {
            orgId = (Long) org;
        }
        return orgId;
    }

    /**
     * Same rule as getOrgId for the supplier field: record or id, else 0.
     */
    public static Long getSupplierId(DynamicObject dataEntity) {
        Object supplier = dataEntity.get("supplier");
        Long supplierId = 0L;
        if (supplier instanceof DynamicObject) {
            supplierId = ((DynamicObject) supplier).getLong("id");
        } else if (supplier instanceof Long) {
            supplierId = (Long) supplier;
        }
        return supplierId;
    }

    /**
     * A bare id is resolved through bd_supplier; a missing supplier or unknown id returns "",
     * which never matches a parsed key.
     */
    public static String getSupplierNumber(DynamicObject dataEntity) {
        Object supplier = dataEntity.get("supplier");
        String supplierNumber = "";
        if (supplier instanceof DynamicObject) {
            supplierNumber = ((DynamicObject) supplier).getString("number");
        } else if (supplier instanceof Long) {
            DynamicObject loadSingleFromCache =
                    BusinessDataServiceHelper.loadSingleFromCache(supplier, "bd_supplier");
            if (loadSingleFromCache != null) {
                supplierNumber = loadSingleFromCache.getString("number");
            }
        }
        return supplierNumber;
    }

    /**
     * Same as getSupplierNumber, resolving a bare org id through bos_org.
     */
    public static String getOrgNumber(DynamicObject dataEntity) {
        Object org = dataEntity.get("org");
        String orgNumber = "";
        if (org instanceof DynamicObject) {
            orgNumber = ((DynamicObject) org).getString("number");
        } else if (org instanceof Long) {
            DynamicObject loadSingleFromCache = BusinessDataServiceHelper.loadSingleFromCache(org, "bos_org");
            if (loadSingleFromCache != null) {
                orgNumber = loadSingleFromCache.getString("number");
            }
        }
        return orgNumber;
    }

    /**
     * Sums qty and basicqty per mainbillentryid across all bills, e.g. two rows on entry "E1" with
     * qty 3 and 2 give outstockqty 5. The empty receipt type sends the totals to neither the
     * receipt nor the return branch, so only the outstock fields of pur_modulelist change.
     */
    public static void writeBackModuleDeliverySubQty(String operator, DynamicObject[] objs){
        // 按mainbillentryid汇总出库数量，回写组件清单
        Map<String, Map<String, BigDecimal>> outstockqty = new HashMap<>(8);
        for(DynamicObject obj :objs){
            DynamicObjectCollection dys = obj.getDynamicObjectCollection("materialentry");
            for( DynamicObject dy:dys) {
                String mainbillentryid = dy.getString("mainbillentryid");
                // A fresh map per row is needed because merge keeps the first map as the running
                // sum and addQty mutates it.
                Map<String, BigDecimal> map = new HashMap<>(8);
                BigDecimal receiptqty = dy.getBigDecimal("qty");
                BigDecimal receiptbasicqty = dy.getBigDecimal("basicqty");
                map.put("outstockqty", receiptqty);
                map.put("outstockbaseqty", receiptbasicqty);
                outstockqty.merge(mainbillentryid, map, PurModuleReceiptHelper::addQty);
            }
        }
        // No material rows at all means no load or save.
        if (CollectionUtils.isEmpty(outstockqty)) {
            return;
        }
        updateWriteBacksubqty(operator,"", outstockqty);
    }

    /**
     * writeBackModulereceiptSubQty
     *
     * @param operator     审核/反审核
     * @param objs         cosmic实体
     */
    public static void writeBackModulereceiptSubQty(String operator, DynamicObject[] objs) {
        // Splits rows by the bill header's receipttype: "0" sums into the receipt totals and every
        // other value into the return totals, which are always sent as "1". Both maps use the
        // receiptqty/receiptbasicqty keys; updateWriteBacksubqty decides by type which fields they
        // go to.
        Map<String, Map<String, BigDecimal>> receiptqtyMap = new HashMap<>(8);
        Map<String, Map<String, BigDecimal>> returnqtyMap = new HashMap<>(8);

        for (DynamicObject obj : objs) {
            String receipttype = obj.getString("receipttype");
            DynamicObjectCollection dys = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject dy : dys) {
                String mainbillentryid = dy.getString("mainbillentryid");
                Map<String, BigDecimal> map = new HashMap<>(8);
                BigDecimal receiptqty = dy.getBigDecimal("receiptqty");
                BigDecimal receiptbasicqty = dy.getBigDecimal("receiptbasicqty");
                map.put("receiptqty", receiptqty);
                map.put("receiptbasicqty", receiptbasicqty);
                // The type is read from the bill, so all rows of one bill go to the same map.
                if ("0".equals(receipttype)) {
                    receiptqtyMap.merge(mainbillentryid, map, PurModuleReceiptHelper::addQty);
                } else {
                    returnqtyMap.merge(mainbillentryid, map, PurModuleReceiptHelper::addQty);
                }
            }
        }
        // Each map is written separately, so a batch mixing receipts and returns loads
        // pur_modulelist twice.
        if (!CollectionUtils.isEmpty(receiptqtyMap)) {
            updateWriteBacksubqty(operator, "0", receiptqtyMap);
        }

        if (!CollectionUtils.isEmpty(returnqtyMap)) {
            updateWriteBacksubqty(operator, "1", returnqtyMap);
        }
    }

    /**
     * Adds each quantity of add into sum under the same key and returns sum, e.g. {receiptqty:3}
     * plus {receiptqty:2} gives {receiptqty:5}; keys missing from sum are copied in.
     */
    private static Map<String, BigDecimal> addQty(Map<String, BigDecimal> sum, Map<String, BigDecimal> add) {
        add.forEach((key, qty) -> sum.merge(key, qty, BigDecimal::add));
        return sum;
    }

    /**
     * 回写pur_modulelist的入库、退货及出库数量
     *
     * @param operator        audit、unaudit
     * @param receipttype     0 入库单   1、3 退货单
     * @param receiptqtyMap
     */
    public static void updateWriteBacksubqty(String operator, String receipttype,
                                             Map<String, Map<String, BigDecimal>> receiptqtyMap) {
        if (CollectionUtils.isEmpty(receiptqtyMap)) {
            return;
        }
        Set<String> keySet = receiptqtyMap.keySet();
        // Matches module list rows whose subsrcbillentryid is one of the source entry ids the
        // totals were keyed by.
        QFilter qf = new QFilter("materialentry.subsrcbillentryid", "in", keySet);
        DynamicObject[] loads = BusinessDataServiceHelper.load("pur_modulelist",
                "id,materialentry.id,materialentry.subsrcbillentryid,materialentry.outstocksubqty,materialentry.outstocksubbaseqty,materialentry.receiptsubqty,materialentry.receiptsubbaseqty,materialentry.returnsubqty,materialentry.returnsubbaseqty",
                new QFilter[]{qf});
        // Rows of a loaded bill that are not in the map are left untouched, but every loaded bill
        // is saved.
        for (DynamicObject load : loads) {
            DynamicObjectCollection dys = load.getDynamicObjectCollection("materialentry");
            for (DynamicObject dy : dys) {
                String subsrcbillentryid = dy.getString("subsrcbillentryid");
                // 获得入库数量和入库基本数量
                Map<String, BigDecimal> map = receiptqtyMap.get(subsrcbillentryid);
                if (CollectionUtils.isEmpty(map)) {
                    continue;
                }
                // Type "0" updates the receipt fields and "1" or "3" the return fields; any other
                // type, such as the "" from the delivery path, updates neither.
                if ("0".equals(receipttype)) {
                    // 入库单回写
                    writebackReceiptQty(operator, dy, map);
                } else if ("1".equals(receipttype) || "3".equals(
                        receipttype)) {
                    //退货单回写
                    writebackReturnSubQty(operator, dy, map);
                }
                // Runs for every type, but only maps built by writeBackModuleDeliverySubQty carry
                // outstock keys, so for receipt and return totals it changes nothing.
                writebackoutstockqty(operator, dy, map);
            }
        }
        if (loads.length > 0) {
            // Saved once for all loaded bills after every row is updated.
            SRMStoreDataTraceHelper.saveStoreData(loads);
        }

    }

    /**
     * 入库单回写
     *
     * @param operator 操作
     * @param dy       dy
     * @param map      map
     */
    private static void writebackReceiptQty(String operator, DynamicObject dy, Map<String, BigDecimal> map) {

        // Audit adds the total and any other operator subtracts it, so an audit followed by an
        // unaudit restores the old value: 10 + 4 = 14, then 14 - 4 = 10. A null total leaves that
        // field as it is.
        BigDecimal receiptqty = map.get("receiptqty");
        BigDecimal receiptbasicqty = map.get("receiptbasicqty");

        // 基础数量
        BigDecimal receiptsubqty = dy.getBigDecimal("receiptsubqty");
        BigDecimal receiptsubbaseqty = dy.getBigDecimal("receiptsubbaseqty");
        if (receiptqty != null) {
            if (OPERATOR_AUDIT.equals(operator)) {
                receiptsubqty = receiptsubqty.add(receiptqty);
            } else {
                receiptsubqty = receiptsubqty.subtract(receiptqty);
            }
            dy.set("receiptsubqty", receiptsubqty);
        }

        if (receiptbasicqty != null) {
            if (OPERATOR_AUDIT.equals(operator)) {
                receiptsubbaseqty = receiptsubbaseqty.add(receiptbasicqty);
            } else {
                receiptsubbaseqty = receiptsubbaseqty.subtract(receiptbasicqty);
            }
            dy.set("receiptsubbaseqty", receiptsubbaseqty);
        }
    }

    /**
     * 退货单回写
     *
     * @param operator 操作
     * @param dy       dy
     * @param map      map
     */
    private static void writebackReturnSubQty(String operator, DynamicObject dy, Map<String, BigDecimal> map) {
        // Reads the same receiptqty/receiptbasicqty keys as the receipt path, since return totals
        // are built with those keys, and applies them to the return fields with the same
        // add-or-subtract rule.
        BigDecimal receiptqty = map.get("receiptqty");
        BigDecimal receiptbasicqty = map.get("receiptbasicqty");
        // 基础数量
        BigDecimal returnsubqty = dy.getBigDecimal("returnsubqty");
        BigDecimal returnsubbaseqty = dy.getBigDecimal("returnsubbaseqty");
        if (receiptqty != null) {
            if (OPERATOR_AUDIT.equals(operator)) {
                returnsubqty = returnsubqty.add(receiptqty);
            } else {
                returnsubqty = returnsubqty.subtract(receiptqty);
            }
            dy.set("returnsubqty", returnsubqty);
        }

        if (receiptbasicqty != null) {
            if (OPERATOR_AUDIT.equals(operator)) {
                returnsubbaseqty = returnsubbaseqty.add(receiptbasicqty);
            } else {
                returnsubbaseqty = returnsubbaseqty.subtract(receiptbasicqty);
            }
            dy.set("returnsubbaseqty", returnsubbaseqty);
        }
    }

    /**
     * 回写出库数量
     *
     * @param operator 操作
     * @param dy       dy
     * @param map      map
     */
    private static void writebackoutstockqty(String operator, DynamicObject dy, Map<String, BigDecimal> map) {
        // Reads the outstock keys, which only the delivery path sets; for other maps both are null
        // and nothing changes.
        BigDecimal outstockqty = map.get("outstockqty");
        BigDecimal outstockbaseqty = map.get("outstockbaseqty");

        // 基础数量
        BigDecimal outstocksubqty = dy.getBigDecimal("outstocksubqty");
        BigDecimal outstocksubbaseqty = dy.getBigDecimal("outstocksubbaseqty");
        if (outstockqty != null) {
            if (OPERATOR_AUDIT.equals(operator)) {
                outstocksubqty = outstocksubqty.add(outstockqty);
            } else {
                outstocksubqty = outstocksubqty.subtract(outstockqty);
            }
            dy.set("outstocksubqty", outstocksubqty);
        }

        if (outstockbaseqty != null) {
            if (OPERATOR_AUDIT.equals(operator)) {
                outstocksubbaseqty = outstocksubbaseqty.add(outstockbaseqty);
            } else {
                outstocksubbaseqty = outstocksubbaseqty.subtract(outstockbaseqty);
            }
            dy.set("outstocksubbaseqty", outstocksubbaseqty);
        }
    }

    /**
     * 入库单反确认回调，用于清空下游单据信息
     *
     * @param scDataHandleResult 云型回调之后的参数
     */
    public static void moduleReceiptUnConfirmCallback(MultiDataHandleResult scDataHandleResult) {
        // 获取回调的数据
        Object resultMessage =  scDataHandleResult.getMessage();
        // A missing message is treated as a failed remote delete and stops the operation with the
        // generic error.
        if (resultMessage==null) {
            throw new KDBizException(ResManager.loadKDString("删除下游单据出现异常，请稍后再试或联系系统管理员。", "PurModuleReceiptHelper_0", "scm-sccore-common", new Object[]{}));
        }
        Map<String, Object> messageMap = new HashMap<>();
        // The message is expected to be the JSON form of the map deleteScmDownInvBill returns,
        // with isSuccess and, on failure, message.
        Map messageResultMap = SerializationUtils.fromJsonString(resultMessage.toString(), Map.class);
        messageMap.putAll(messageResultMap);
        if (CollectionUtils.isEmpty(messageMap)) {
            throw new KDBizException(ResManager.loadKDString("删除下游单据出现异常，请稍后再试或联系系统管理员。", "PurModuleReceiptHelper_0", "scm-sccore-common", new Object[]{}));
        }
        Object isSuccess = messageMap.get("isSuccess");
        if (isSuccess==null) {
            throw new KDBizException(ResManager.loadKDString("删除下游单据出现异常，请稍后再试或联系系统管理员。", "PurModuleReceiptHelper_0", "scm-sccore-common", new Object[]{}));
        }
        // The flag must be a Boolean; another type throws ClassCastException outside the try
        // below, so it reaches the caller.
        Boolean successResult = (Boolean)isSuccess;
        if (!successResult){
            Object errorMap = messageMap.get("message");
            // When message is a map it holds one text per failed bill id; the texts are joined
            // with commas, e.g. "msg1,msg2", and thrown as one error.
            if (errorMap instanceof Map) {
                Map errorMsg = (Map)errorMap;
                StringJoiner joiner = new StringJoiner(",");
                for (Object errormsg  : errorMsg.values()) {
                    if (errormsg == null){
                        continue;
                    }
                    joiner.add(String.valueOf(errormsg.toString()));
                }
                // A map holding only null texts falls back to the generic error.
                if (joiner.length() == 0 ){
                    throw new KDBizException(ResManager.loadKDString("删除下游单据出现异常，请稍后再试或联系系统管理员。", "PurModuleReceiptHelper_0", "scm-sccore-common", new Object[]{}));
                }
                throw new KDBizException(joiner.toString());
            }else if (errorMap!=null&&!StringUtils.isEmpty(errorMap.toString())) {
                throw new KDBizException(errorMap.toString());
            }else {
                throw new KDBizException(ResManager.loadKDString("删除下游单据出现异常，请稍后再试或联系系统管理员。", "PurModuleReceiptHelper_0", "scm-sccore-common", new Object[]{}));
            }
        }

        // From here the remote delete succeeded, so any failure while clearing links is only
        // logged and does not undo it.
        try {
            if (isSuccess ==null || !(Boolean) isSuccess) {
                return;
            }

            // 如果成功了,获取参数
            ScMultiParamArgs multiParamArgs = scDataHandleResult.getReqParams();
            // The cast expects the standard argument type built by the assemble methods; another
            // type fails here and is logged.
            ScMultiCosmicStdParamArgs multiCosmicStdParamArgs = (ScMultiCosmicStdParamArgs)multiParamArgs;
            Map<String, Object> paramMap = multiCosmicStdParamArgs.getParamMap();
            if (CollectionUtils.isEmpty(paramMap)){
                return;
            }

            // The set stored by buildParams under this key lists the receipts whose downstream
            // bills were removed.
            Object moduleReceiptIdsObj = paramMap.get("moduleReceiptIds");
            if (moduleReceiptIdsObj!=null){
                Set<Long> moduleReceiptIdSet = (Set<Long>)moduleReceiptIdsObj;
                // 清空收货单分录上的下游单据信息
                QFilter qf = new QFilter("id", "in", moduleReceiptIdSet);
                String selectProperties =
                    "id,materialentry.id,materialentry.downstreambilltype,materialentry.downstreambillno,"
                        + "materialentry.downstreambillid,materialentry.downstreambillentryid";
                DynamicObject[] loads = BusinessDataServiceHelper.load("pur_modulereceipt", selectProperties,
                    new QFilter[]{qf});
                if (loads != null && loads.length > 0) {
                    for (DynamicObject dy : loads) {
                        DynamicObjectCollection materialentrys = dy.getDynamicObjectCollection("materialentry");
                        for (DynamicObject materialentry : materialentrys) {
                            // A single space is written into all four fields, and every material
                            // row of the listed bills is cleared, not only the rows that named a
                            // deleted bill.
                            materialentry.set("downstreambilltype", " ");
                            materialentry.set("downstreambillno", " ");
                            materialentry.set("downstreambillid", " ");
                            materialentry.set("downstreambillentryid", " ");
                        }
                    }
                    SRMStoreDataTraceHelper.saveStoreData(loads);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 组合反确认的参数
     *
     * @param dynamicObjects
     */
    public static ScMultiCosmicStdParamArgs assembleUnConfirmDeleteDownStreamParam(
        List<DynamicObject> dynamicObjects) {
        // Returns null when no object has a downstream bill id, so callers must check before
        // calling the service.
        Map<String, Object> map = buildParams(dynamicObjects);
        if (CollectionUtils.isEmpty(map)) {
            return null;
        }
        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        // 获取云+应用
        scMultiParamArgs.setCloudId("scmc");
        scMultiParamArgs.setAppId("im");
        scMultiParamArgs.setServiceName("InvDeleteByScmCancelService");
        // 获取要调用的方法
        scMultiParamArgs.setMethodName("deleteScmDownInvBill");
        // 设置参数
        scMultiParamArgs.setParamMap(map);
        scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
        return scMultiParamArgs;
    }

    /**
     * 组合反确认的参数
     *
     * @param dynamicObjects dynamicObjects
     * @return ScMultiParamArgs ScMultiParamArgs
     */
    public static ScMultiCosmicStdParamArgs assembleDeleteDownStreamParam(List<DynamicObject> dynamicObjects) {
        // Carries the same argument map as assembleUnConfirmDeleteDownStreamParam but is sent to
        // IBillGenericService in scm/pur; it is also null when nothing qualifies.
        ScMultiCosmicStdParamArgs  scMultiParamArgs = new ScMultiCosmicStdParamArgs();

        Map<String, Object> map = buildParams(dynamicObjects);
        if (CollectionUtils.isEmpty(map)) {
            return null;
        }
        // 设置参数
        scMultiParamArgs.setParamMap(map);
        scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);

        // 获取云+应用
        scMultiParamArgs.setCloudId("scm");
        scMultiParamArgs.setAppId("pur");
        scMultiParamArgs.setServiceName("IBillGenericService");
        // 获取要调用的方法
        scMultiParamArgs.setMethodName("deleteScmDownInvBill");
        return scMultiParamArgs;
    }

    /**
     * 构造参数，将数据转换为map
     *
     * @param dynamicObjects
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private static Map<String, Object> buildParams(List<DynamicObject> dynamicObjects) {
        // Collects the downstream bill ids to delete, plus the ids of the objects that point at
        // them so the callback can clear their links.
        Set<Long> idSet = new HashSet<>();
        String downstreambilltype = "";
        Set<Long> moduleReceiptIdSet = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String downstreambillid = dynamicObject.getString("downstreambillid");
            // Objects without a downstream bill id are skipped; a non-numeric id throws
            // NumberFormatException to the caller.
            if (!StringUtils.isEmpty(downstreambillid)) {
                idSet.add(Long.parseLong(downstreambillid));
                moduleReceiptIdSet.add(dynamicObject.getLong("id"));
                // Only the last downstream bill's type is kept, so the list is expected to share
                // one downstream type.
                downstreambilltype = dynamicObject.getString("downstreambilltype");
            }
        }
        // Nothing to delete, or no type to delete from, yields null.
        if (CollectionUtils.isEmpty(idSet) || StringUtils.isEmpty(downstreambilltype)) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(2);
        List<Long> ids = new ArrayList<>(idSet);
        map.put("ids", ids);
        map.put("entityName", downstreambilltype);
        // Passed along so moduleReceiptUnConfirmCallback can read it back from the request
        // parameters.
        map.put("moduleReceiptIds", moduleReceiptIdSet);
        return map;
    }

    /**
     * deleteScmDownInvBill
     *
     * @param param
     * @return java.util.Map<java.lang.String , java.lang.Object>
     */
    public static Map<String, Object> deleteScmDownInvBill(Map<String, Object> param) {
        // Expects entityName and ids as buildParams builds them; the status of all ids is loaded
        // in one cache query.
        String entityName = (String)param.get("entityName");
        List<Long> billIds = (List<Long>)param.get("ids");
        Map<Object, DynamicObject> billMap = BusinessDataServiceHelper.loadFromCache(entityName,
            "billstatus", new QFilter("id", "in", billIds).toArray());
        // Starts as success and flips to false on the first failed bill; later bills are still
        // processed.
        Map<String, Object> resultMap = new HashMap<>(16);
        Map<String, String> errorMap = new HashMap<>(16);
        resultMap.put("isSuccess", true);
        for (Long billId : billIds) {
            try {
                DynamicObject bill = billMap.get(billId);
                // An id with no loaded bill, e.g. one already deleted, is neither deleted nor
                // reported as an error.
                if (bill == null) {
                    continue;
                }
                String billStatus = bill.getString("billstatus");
                // Status A bills are deleted directly, B bills are unsubmitted and then deleted,
                // and C bills are unaudited and then deleted; any other status is left alone
                // without an error.
                switch (billStatus) {
                    // 单据暂存态：A
                    case "A":
                        deleteSaveBill(billId, entityName);
                        break;
                    // 单据提交态：B
                    case "B":
                        deleteSubmitBill(billId, entityName);
                        break;
                    // 单据审核态：C
                    case "C":
                        deleteAuditBill(billId, entityName);
                        break;
                    default:
                }
            } catch (Exception e) {
                // The error is keyed by the bill id as text so the callback can report one message
                // per bill; the message entry is the same map each time and holds all errors
                // collected so far.
                errorMap.put(String.valueOf(billId), e.getMessage());
                resultMap.put("isSuccess", false);
                resultMap.put("message", errorMap);
            }
        }
        return resultMap;
    }

    /**
     * 构建错误的信息
     *
     * @param result result
     * @return java.lang.String
     */
    private static String buildErrorMessage(OperationResult result) {
        // Joins every error or validation message, each followed by a newline; if there are none,
        // the result's own message is used instead.
        StringBuilder stringBuilder = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            String message = info.getMessage();
            stringBuilder.append(message);
            stringBuilder.append('\n');
        }
        if (stringBuilder.length() == 0) {
            stringBuilder.append(result.getMessage());
            stringBuilder.append('\n');
        }
        return stringBuilder.toString();
    }

    /**
     * 构建校验参数
     *
     * @return kd.bos.dataentity.OperateOption
     */
    private static OperateOption buildOperation() {
        // Sets the ishasright and ignoreValidation variables to "true" on a fresh option, which is
        // built anew for each operation call.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("ignoreValidation", "true");
        return operateOption;
    }

    /**
     * deleteSaveBill 删除暂存
     *
     * @param billId     billId
     */
    private static void deleteSaveBill(Long billId, String entityName) {
        // A failed delete throws, and deleteScmDownInvBill records the message against this bill.
        OperationResult result =
            OperationServiceHelper.executeOperate("delete", entityName, new Long[] {billId}, buildOperation());
        if (!result.isSuccess()) {
            throw new KDBizException(buildErrorMessage(result));
        }
    }

    /**
     * deleteSubmitBill
     *
     * @param billId     billId
     */
    private static void deleteSubmitBill(Long billId, String entityName) {
        // Delete is attempted only after unsubmit succeeds; if delete then fails, the bill remains
        // unsubmitted.
        OperationResult result =
            OperationServiceHelper.executeOperate("unsubmit", entityName, new Long[] {billId}, buildOperation());
        if (!result.isSuccess()) {
            throw new KDBizException(buildErrorMessage(result));
        }
        result = OperationServiceHelper.executeOperate("delete", entityName, new Long[] {billId}, buildOperation());
        if (!result.isSuccess()) {
            throw new KDBizException(buildErrorMessage(result));
        }
    }

    /**
     * deleteAuditBill
     *
     * @param billId     billId
     */
    private static void deleteAuditBill(Long billId, String entityName) {
        // Same two-step order as deleteSubmitBill with unaudit first; a failed delete leaves the
        // bill unaudited.
        OperationResult result =
            OperationServiceHelper.executeOperate("unaudit", entityName, new Long[] {billId}, buildOperation());
        if (!result.isSuccess()) {
            throw new KDBizException(buildErrorMessage(result));
        }
        result = OperationServiceHelper.executeOperate("delete", entityName, new Long[] {billId}, buildOperation());
        if (!result.isSuccess()) {
            throw new KDBizException(buildErrorMessage(result));
        }
    }

    /**
     * 将下游单据信息更新到组件收货单
     *
     * @param successIds  下游单据id
     * @param saloutentryidList  收集的来源行id
     * @param targetKey 下游单据实体
     */
    public static void updatePurModuleReceipt(List<Object> successIds, List<Long> saloutentryidList, String targetKey) {
        // Queries one flat row per downstream entry, so the bill id and number repeat for each
        // entry of the same bill.
        QFilter qf = new QFilter("id", "in", successIds);
        DynamicObjectCollection imPurInBill = QueryServiceHelper.query(targetKey, "id,billno,billentry.id entryid,billentry.srcsysbillentryid srcsysbillentryid", new QFilter[] {qf});
        Map<String, Map<String, Object>> imPurMap = new HashMap<>(8);
        for (DynamicObject dy : imPurInBill) {
            Map<String, Object> map = new HashMap<>(8);
            Long billId = dy.getLong("id");
            Long billEntryId = dy.getLong("entryid");
            String billNo = dy.getString("billno");
            String srcsysbillentryid = dy.getString("srcsysbillentryid");
            map.put("billId", billId);
            map.put("billEntryId", billEntryId);
            map.put("billNo", billNo);
            // Entries without a source entry id cannot be matched and are dropped; when two
            // entries name the same source id, the later one wins.
            if (!StringUtils.isEmpty(srcsysbillentryid)) {
                imPurMap.put(srcsysbillentryid, map);
                // The caller's list is appended to, so after the call it also holds every source
                // entry id found here; parseLong fails on non-numeric text.
                saloutentryidList.add(Long.parseLong(srcsysbillentryid));
            }
        }
        QFilter qfmodulereciept =
            new QFilter("materialentry.saloutentryid", "in", saloutentryidList);
        DynamicObject[] dys = BusinessDataServiceHelper.load("pur_modulereceipt",
            "id,materialentry.id,materialentry.saloutentryid,materialentry.downstreambilltype,materialentry.downstreambillno,materialentry.downstreambillentryid,materialentry.downstreambillid",
            new QFilter[] {qfmodulereciept});
        for (DynamicObject dy : dys) {
            DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject dyentry : dyentrys) {
                // Rows without a sales-out entry id cannot point at a downstream entry.
                if (dyentry.get("saloutentryid") == null) {
                    continue;
                }
                Long saloutentryid = dyentry.getLong("saloutentryid");
                // The map is keyed by text, so the id is turned back into a string to match, e.g.
                // 3001 becomes "3001".
                Map<String, Object> billMap = imPurMap.get(String.valueOf(saloutentryid));
                if (billMap == null) {
                    continue;
                }
                String billNo =
                    billMap.get("billNo") == null ? "" : billMap.get("billNo").toString();
                String billId =
                    billMap.get("billId") == null ? "" : billMap.get("billId").toString();
                String billEntryId =
                    billMap.get("billEntryId") == null ? "" : billMap.get("billEntryId").toString();
                // The target entity key is stored as the downstream bill type, and the ids are
                // stored as text, with "" when absent.
                dyentry.set("downstreambilltype", targetKey);
                dyentry.set("downstreambillno", billNo);
                dyentry.set("downstreambillentryid", billEntryId);
                dyentry.set("downstreambillid", billId);
            }
        }
        if (dys != null && dys.length > 0) {
            // Saved once for all loaded receipts; rows with no match are saved unchanged.
            SRMStoreDataTraceHelper.saveStoreData(dys);
        }
    }
}
