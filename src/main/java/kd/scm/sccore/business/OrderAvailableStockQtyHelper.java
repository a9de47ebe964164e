/*
 * Works out how much base-unit quantity is still available on purchase order entries.
 * queryOrderData reads pur_order rows flattened per material entry, with the entry id aliased as
 * orderentryid, and assmibleMustProperties lists the fields the calculations read. Each assemble
 * method builds a gross quantity per entry via assembleOrderBasicQty and a consumed quantity per
 * poentryid. The consumed quantity comes from an ERP manual scene through getErpStockBasicQty when
 * the availablestockqty parameter is on, or else from the order's own cumulative fields; the
 * consumed quantity is then subtracted from the gross. getTargetWriteBasicQtyProperty picks the
 * order field that records the quantity drawn by a given target entity.
 */
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * 采购订单可用量
 *
 */
public final class OrderAvailableStockQtyHelper {
	
	private static final Log log = LogFactory.getLog(OrderAvailableStockQtyHelper.class);

    /**
     * A HashSet is returned, so the field names come back in no fixed order.
     */
    public static Collection<String> assmibleMustProperties() {
    	Collection<String> properties = new HashSet<>(128);
        properties.add("material");
        properties.add("basicunit");
        properties.add("unit");
        properties.add("billno");
        properties.add("basicqty");
        properties.add("qty");
        properties.add("iscontrolqty");
        properties.add("saloutbaseqtyup");
        properties.add("relateoutstockbaseqty"); // 关联出库数量(基本单位)
        properties.add("sumoutstockbaseqty"); // 销售出库已出库数量(基本单位)
        properties.add("schedulebaseqty"); // 关联出货通知数量(基本单位)
        properties.add("sumreceiptbaseqty"); // 累计回收数量(基本单位)
        properties.add("suminstockbaseqty"); // 累计入库数量(基本单位)
        properties.add("sumrejqty"); // 累计质检不合格数量(基本单位)
        properties.add("sumrefundbaseqty"); // 已入库退料数量(基本单位)
        properties.add("jointdatachannelid");
        properties.add("poentryid");
        properties.add("businesstype");
        return properties;
    }

    /**
     * The rows come back as plain DynamicObjects, one per material entry, each with its entry id
     * under "orderentryid" and the caller's fields after it.
     */
    public static List<DynamicObject> queryOrderData(QFilter qFilter, String entityFields,
                                                      String orderBysParam,
                                                      Map<String, String> customParamMap) {
        ORM orm = ORM.create();
        // A null or blank sort spec falls back to sorting by id.
        if (orderBysParam == null || orderBysParam.trim().isEmpty()) {
            orderBysParam = "id";
        }

        List<DynamicObject> jointBills = new ArrayList<>(1024);
        // entityFields is appended after a comma to the entry id alias, so it must name at least
        // one field.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(OrderAvailableStockQtyHelper.class.getName(),
                "pur_order",
                "materialentry.id orderentryid," + entityFields,
                new QFilter[]{qFilter}, orderBysParam)) {
            // Rows are copied into plain objects before try-with-resources closes the DataSet, so
            // the returned list stays usable after the query ends.
            jointBills.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        }
        return jointBills;
    }


    /**
     * Returns available quantity per order entry id: the gross quantity minus the larger of the
     * valueProperty field and the consumed quantity. The result is not floored at zero; for
     * example gross 100, valueProperty 120 and consumed 40 gives -20.
     */
    public static Map<Long, BigDecimal> assembleOrderAvailableBasicCustomQty(List<DynamicObject> orders, Map<String, String> customParamMap) {
        Map<Long, BigDecimal> orderAvailableBasicQtyMap = new HashMap<>(1024);
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);

        // When this parameter is on, the consumed quantities come from the ERP scene instead of
        // the order's own fields.
        Boolean callErpStockQty = ParamUtil.getBooleanParam("eae607fb000143ac","availablestockqty");
        if(callErpStockQty){
            //执行ERP取数据
           erpOrderQtyMap.putAll(assembleErpStockBasicQty(orders,customParamMap));
        }else{
            for (DynamicObject order : orders) {
                //因为包含了所有的PURORDER 1>=2 pur orderentry 1:n rel 1:= erp order
                BigDecimal relateoutstockbaseqty = order.getBigDecimal("relateoutstockbaseqty"); // 关联出库数量(基本单位)
                BigDecimal sumoutstockbaseqty = order.getBigDecimal("sumoutstockbaseqty"); // 销售出库已出库数量(基本单位)
                BigDecimal sumreceiptbaseqty = order.getBigDecimal("sumreceiptbaseqty"); // 累计回收数量(基本单位)
                BigDecimal suminstockbaseqty = order.getBigDecimal("suminstockbaseqty"); // 累计入库数量(基本单位)
                // The consumed quantity is the largest of the four cumulative fields; for example
                // 5, 3, 7 and 4 give 7.
                BigDecimal consumedBasicQty = relateoutstockbaseqty.max(sumoutstockbaseqty).max(sumreceiptbaseqty)
                        .max(suminstockbaseqty);
                String poEntryId = order.getString("poentryid");
                // The map is keyed by poentryid, so when several rows share a poentryid the last
                // row's value wins.
                erpOrderQtyMap.put(poEntryId, consumedBasicQty);
            }
        }

        // Without a "valueproperty" entry, the related outbound quantity is the field compared
        // against the consumed quantity.
        String valueProperty = customParamMap.getOrDefault("valueproperty", "relateoutstockbaseqty");
        Map<Long, BigDecimal> orderBasicQtyMap = assembleOrderBasicQty(orders,customParamMap);
        for (DynamicObject order : orders) {
            Long entryId = order.getLong("orderentryid");
            BigDecimal orderBasicQty = orderBasicQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
            String poentryid = order.getString("poentryid");

            // A poentryid with no consumed entry counts as zero consumed.
            BigDecimal erpBasicQty = erpOrderQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);

            BigDecimal takenBasicQty = BigDecimal.ZERO;
            BigDecimal valuePropertyBasicQty = order.getBigDecimal(valueProperty);

            // The larger of the two values is taken; for example valueProperty 30 and consumed 40
            // give 40.
            takenBasicQty = valuePropertyBasicQty .compareTo(erpBasicQty) >= 0 ? valuePropertyBasicQty
                    : erpBasicQty;


            // With gross 100 and taken 40, the entry's available quantity is 60.
            orderAvailableBasicQtyMap.put(entryId,orderBasicQty.subtract(takenBasicQty));
        }
        return orderAvailableBasicQtyMap;
    }

    /**
     * Returns available quantity keyed by poentryid. The consumed quantity here is only the larger
     * of received and stocked-in, and the result is floored at zero; for example gross 100 and
     * consumed 120 gives 0.
     */
    public static Map<String, BigDecimal> assembleOrderAvailableBasicQty(List<DynamicObject> orders, Map<String, String> customParamMap) {
        Map<String, BigDecimal> orderAvailableBasicQtyMap = new HashMap<>(1024);
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);

        Boolean callErpStockQty = ParamUtil.getBooleanParam("eae607fb000143ac","availablestockqty");
        if(callErpStockQty){
            //执行ERP取数据
            erpOrderQtyMap.putAll(assembleErpStockBasicQty(orders,customParamMap));
        }else{
            for (DynamicObject order : orders) {
                //因为包含了所有的PURORDER 1>=2 pur orderentry 1:n rel 1:= erp order
                BigDecimal sumreceiptbaseqty = order.getBigDecimal("sumreceiptbaseqty"); // 累计回收数量(基本单位)
                BigDecimal suminstockbaseqty = order.getBigDecimal("suminstockbaseqty"); // 累计入库数量(基本单位)
                BigDecimal consumedBasicQty = sumreceiptbaseqty.max(suminstockbaseqty);
                String poEntryId = order.getString("poentryid");
                erpOrderQtyMap.put(poEntryId, consumedBasicQty);
            }
        }

        Map<Long, BigDecimal> orderBasicQtyMap = assembleOrderBasicQty(orders,customParamMap);
        for (DynamicObject order : orders) {
            Long entryId = order.getLong("orderentryid");
            BigDecimal orderBasicQty = orderBasicQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
            String poentryid = order.getString("poentryid");

            BigDecimal erpBasicQty = erpOrderQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);
            BigDecimal availableBasicQty = orderBasicQty.compareTo(erpBasicQty)>=0?
                    orderBasicQty.subtract(erpBasicQty):BigDecimal.ZERO;
            // Rows sharing a poentryid overwrite each other, so the last such row decides the
            // value.
            orderAvailableBasicQtyMap.put(poentryid,availableBasicQty);
        }
        return orderAvailableBasicQtyMap;
    }

    /**
     * Same calculation as the two-argument overload, but with an empty parameter map. The ERP call
     * therefore uses the default key and channel fields, and the gross quantity never switches to
     * saloutbaseqtyup.
     */
    public static Map<String, BigDecimal> assembleOrderAvailableBasicQty(List<DynamicObject> orders) {
        Map<String, BigDecimal> orderAvailableBasicQtyMap = new HashMap<>(1024);
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);
        Map<String, String> customParamMap = new HashMap<>(16);

        Boolean callErpStockQty = ParamUtil.getBooleanParam("eae607fb000143ac","availablestockqty");
        if(callErpStockQty){
            //执行ERP取数据
            erpOrderQtyMap.putAll(assembleErpStockBasicQty(orders,customParamMap));
        }else{
            for (DynamicObject order : orders) {
                //因为包含了所有的PURORDER 1>=2 pur orderentry 1:n rel 1:= erp order
                BigDecimal sumreceiptbaseqty = order.getBigDecimal("sumreceiptbaseqty"); // 累计回收数量(基本单位)
                BigDecimal suminstockbaseqty = order.getBigDecimal("suminstockbaseqty"); // 累计入库数量(基本单位)
                BigDecimal consumedBasicQty = sumreceiptbaseqty.max(suminstockbaseqty);
                String poEntryId = order.getString("poentryid");
                erpOrderQtyMap.put(poEntryId, consumedBasicQty);
            }
        }

        Map<Long, BigDecimal> orderBasicQtyMap = assembleOrderBasicQty(orders,customParamMap);
        for (DynamicObject order : orders) {
            Long entryId = order.getLong("orderentryid");
            BigDecimal orderBasicQty = orderBasicQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
            String poentryid = order.getString("poentryid");

            BigDecimal erpBasicQty = erpOrderQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);
            BigDecimal availableBasicQty = orderBasicQty.compareTo(erpBasicQty)>=0?
                    orderBasicQty.subtract(erpBasicQty):BigDecimal.ZERO;
            orderAvailableBasicQtyMap.put(poentryid,availableBasicQty);
        }
        return orderAvailableBasicQtyMap;
    }
    /**
     * Gross quantity per order entry id is basicqty plus the refunded quantity plus the rejected
     * quantity; for example 100 + 5 + 2 gives 107. customParamMap must not be null because it is
     * read before the loop.
     */
    public static Map<Long, BigDecimal> assembleOrderBasicQty(List<DynamicObject> orders, Map<String, String> customParamMap) {
        Map<Long, BigDecimal> orderBasicQtyMap = new HashMap<>(1024);
        String valueScene = customParamMap.get("getvaluescene");
        for (DynamicObject order : orders) {
            //是否控制数量
            boolean iscontrolqty = order.getBoolean("iscontrolqty");
            BigDecimal basicqty = order.getBigDecimal("basicqty");
            // Only in the "validator" scene, and only for rows with quantity control on, does the
            // outbound upper limit replace basicqty as the base.
            if(iscontrolqty && "validator".equals(valueScene)){
                basicqty = order.getBigDecimal("saloutbaseqtyup");
            }
            BigDecimal sumrefundbaseqty = order.getBigDecimal("sumrefundbaseqty"); // 已入库退料数量(基本单位)
            BigDecimal sumrejqty = order.getBigDecimal("sumrejqty"); //累计质检不合格数量(基本单位)

            BigDecimal orderBasicQty = basicqty.add(sumrefundbaseqty).add(sumrejqty);
            Long entryId = order.getLong("orderentryid");
            orderBasicQtyMap.put(entryId, orderBasicQty);
        }
        return orderBasicQtyMap;
    }



    /**
     * Reduces the ERP reply to one consumed quantity per key, the larger of the inbound and
     * received sums. Both sums are always present because getErpStockBasicQty fills a missing sum
     * with zero.
     */
    private static Map<String, BigDecimal> assembleErpStockBasicQty(List<DynamicObject> orders, Map<String, String> customParamMap) {
        Map<String, Map<String, BigDecimal>> messageMap =getErpStockBasicQty("manualqueryorderavailableqty",orders,customParamMap);
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);
        if(!messageMap.isEmpty()){
            for (Map.Entry<String, Map<String, BigDecimal>> entry : messageMap.entrySet()) {
                String entryKey = entry.getKey();
                Map<String, BigDecimal> entryValue = entry.getValue();
                BigDecimal inBaseQtySum = entryValue.get("inBaseQtySum");
                BigDecimal receiveBaseQtySum = entryValue.get("receiveBaseQtySum");
                BigDecimal maxErpStockBasicQty = inBaseQtySum.compareTo(receiveBaseQtySum) >= 0 ? inBaseQtySum : receiveBaseQtySum;
                erpOrderQtyMap.put(entryKey,maxErpStockBasicQty);
            }
        }
        return erpOrderQtyMap;

    }
    /**
     * 通过ERP场景查询单据的累计收货、入库数量(基本单位)
     * @param executeSceneNumber
     * @param executeBills
     * @param customParamMap
     * @return
     */
    public static Map<String, Map<String, BigDecimal>> getErpStockBasicQty(String executeSceneNumber,
                                                                           List<DynamicObject> executeBills,
                                                                           Map<String, String> customParamMap){
        Map<String, Map<String, BigDecimal>> stockQtyMap = new HashMap<>(1024);
        Map<String, Map<String, String>> messageMap = new HashMap<>(1024);
        // The defaults key the call by "id" and read the channel from "jointdatachannelid";
        // callers can override either through customParamMap.
        String keyField = customParamMap.getOrDefault("keyField","id");
        String jointChannelField = customParamMap.getOrDefault("jointChannelField","jointdatachannelid");
        try {
            MultiDataHandleResult dataHandleResult = ScMultiDataHandleServiceHelper.executeManualSceneHandle(executeSceneNumber,
                    executeBills,keyField,jointChannelField, customParamMap);
            String messageJsonString = dataHandleResult.getMessage();
            // The reply message is expected to map each key to an object holding
            // "receiveBaseQtySum" and "inBaseQtySum", which are read below as strings.
            messageMap.putAll(SerializationUtils.fromJsonString(messageJsonString, Map.class));
            if(log.isInfoEnabled()) {
                log.info("PurAvailableStockBasicQtyHelper#getErpStockBasicQty#messageMap:{}",SerializationUtils.toJsonString(messageMap));
            }
        } catch (RuntimeException runtimeException) {
            if(log.isWarnEnabled()){
                log.warn(String.valueOf(runtimeException.getMessage()));
            }
            throw runtimeException;
        }

        if(!messageMap.isEmpty()){
            //HashMap<key,value->BasicQty>
            Map<String, BigDecimal> stepBasicQty = null;
            for (Map.Entry<String,Map<String,String>> entry:messageMap.entrySet()){
                String entryKey = entry.getKey();
                Map<String,String> entryValue = entry.getValue();
                String receiveBaseQtySumString = entryValue.get("receiveBaseQtySum");
                String inBaseQtySumString = entryValue.get("inBaseQtySum");
                BigDecimal receiveBaseQtySum = BigDecimal.ZERO;
                BigDecimal inBaseQtySum = BigDecimal.ZERO;
                // A sum missing from the reply counts as zero; a non-numeric string throws
                // NumberFormatException from the BigDecimal constructor.
                if(receiveBaseQtySumString !=null){
                    receiveBaseQtySum = new BigDecimal(receiveBaseQtySumString);
                }
                if(inBaseQtySumString !=null){
                    inBaseQtySum = new BigDecimal(inBaseQtySumString);
                }
                // A new two-entry map is made for each key, so no key shares its sums with
                // another.
                stepBasicQty = new HashMap<>(2);
                stepBasicQty.put("receiveBaseQtySum",receiveBaseQtySum);
                stepBasicQty.put("inBaseQtySum",inBaseQtySum);
                stockQtyMap.put(entryKey,stepBasicQty);
            }
        }
        if(log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyHelper#getErpStockBasicQty#stockQtyMap:{}",SerializationUtils.toJsonString(stockQtyMap));
        }
        return stockQtyMap;

    }

    /**
     * Returns "schedulebaseqty" for the two shipping-notice entities and "relateoutstockbaseqty"
     * for every other entity. A null targetEntity throws NullPointerException at the switch.
     */
    public static String getTargetWriteBasicQtyProperty(String targetEntity){
        String targetATPProperty =  "relateoutstockbaseqty";
        switch (targetEntity) {
            case "pur_deliveryschedule": // 采购出货通知
            case "scp_scheduledelivery":// 供应链中心 出货通知
                targetATPProperty =  "schedulebaseqty"; // 关联出货通知数量(基本单位)
            break;
            case "scp_saloutstock":// 供应链中心销售出库单
			case "pur_saloutstock":// 采购出库单
            default:
                targetATPProperty = "relateoutstockbaseqty"; // 关联出库数量(基本单位)
                break;
        }
        return targetATPProperty;

    }
}
