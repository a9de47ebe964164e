/*
 * Every public entry point ends in invokeSync: the id-based ones first go through loadBills, and
 * the list-based one takes its entity from the first bill. invokeSync copies the extension map,
 * converts each bill with toMap and sends one payload per call. toMap walks the bill's declared
 * properties recursively, handling entries row by row and flattening references through toValue.
 * getExtFields adds the extension values to each entry row, falling back to the bill header.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 下推同步ERP订单、请购单。
 *
 * <p>The bills are turned into a payload here, and the outside ERP is reached through the
 * service {@code DispatchServiceHelper.invokeBizService(ERP_SYNC_CLOUD, ERP_SYNC_APP,
 * ERP_SYNC_SERVICE, method, payload)}:
 * <ul>
 * <li>cloud "scm", app "pur", service "ErpOrderSyncService";</li>
 * <li>method "createOrder" for purchase orders, "createPurRequest" for purchase requests;</li>
 * <li>one argument, the payload {@code Map<String, Object>}:
 * <ul>
 * <li>"entity": the bill entity number;</li>
 * <li>"bills": one map per bill. Its keys are the bill's properties: a plain value as it is, a
 * reference as {id, number, name}, a multiple reference as the list of ids, and an entry as the
 * list of its row maps (built the same way). Each entry row map also holds "extfields", the
 * extension field values of that row;</li>
 * <li>"extentrypro": the extension field map given by the caller, order property -> ERP field
 * name (a blank name keeps the property name). A property the entry row lacks is read from the
 * bill header;</li>
 * <li>"isspecificuser": whether a specific user is to be checked (false when not given);</li>
 * <li>"userid": the current user.</li>
 * </ul>
 * </li>
 * </ul>
 * Whatever the service returns is returned unchanged. With no bills to send (empty input, or
 * none of the ids found) the service is not called and null is returned.
 */
public class SynOrderUtil {

    private static final Log log = LogFactory.getLog(SynOrderUtil.class);

    /** ERP 同步服务 */
    public static final String ERP_SYNC_CLOUD = "scm";
    public static final String ERP_SYNC_APP = "pur";
    public static final String ERP_SYNC_SERVICE = "ErpOrderSyncService";
    public static final String METHOD_CREATE_ORDER = "createOrder";
    public static final String METHOD_CREATE_PURREQUEST = "createPurRequest";

    private static final String EXTFIELDS = "extfields";

    private SynOrderUtil() {
    }

    /**
     * 下推同步ERP订单
     */
    public static Object synCreateEasOrder(List<DynamicObject> dataList) {
        // A null extension map and FALSE are the defaults that every shorter overload passes on.
        return synCreateEasOrder(dataList, null, Boolean.FALSE);
    }

    /**
     * 下推同步ERP订单 (支持检查特定用户)
     */
    public static Object synCreateEasOrder(List<DynamicObject> dataList, Boolean isSpecificUser) {
        return synCreateEasOrder(dataList, null, isSpecificUser);
    }

    /**
     * 下推同步ERP订单(支持拓展字段)
     *
     * @param orderExtEntryPro 采购订单拓展字段：订单属性 -> ERP字段名
     * @param isSpecificUser   是否存在特定用户
     */
    public static Object synCreateEasOrder(List<DynamicObject> dataList, Map<String, String> orderExtEntryPro,
            Boolean isSpecificUser) {
        if (dataList == null || dataList.isEmpty()) {
            log.info("SynOrderUtil synCreateEasOrder: no order to sync");
            return null;
        }
        // All bills are sent under the first bill's entity name, so a mixed list is labelled by
        // its first element.
        String entityName = dataList.get(0).getDataEntityType().getName();
        return invokeSync(METHOD_CREATE_ORDER, entityName, dataList, orderExtEntryPro, isSpecificUser);
    }

    /**
     * 下推同步ERP订单 (支持检查特定用户)
     */
    public static Object synCreateEasOrder(List<Object> ids, String entityName, Boolean isSpecificUser) {
        return synCreateEasOrder(ids, entityName, null, isSpecificUser);
    }

    /**
     * 下推同步ERP订单
     */
    public static Object synCreateEasOrder(List<Object> ids, String entityName) {
        return synCreateEasOrder(ids, entityName, null, Boolean.FALSE);
    }

    /**
     * 下推同步ERP订单(支持拓展字段)
     */
    public static Object synCreateEasOrder(List<Object> ids, String entityName, Map<String, String> orderExtEntryPro) {
        return synCreateEasOrder(ids, entityName, orderExtEntryPro, Boolean.FALSE);
    }

    /**
     * 下推同步ERP订单(支持拓展字段)
     *
     * @param ids              订单id
     * @param entityName       订单实体编码
     * @param orderExtEntryPro 采购订单拓展字段：订单属性 -> ERP字段名
     * @param isSpecificUser   是否存在特定用户
     */
    public static Object synCreateEasOrder(List<Object> ids, String entityName, Map<String, String> orderExtEntryPro,
            Boolean isSpecificUser) {
        // Ids that are not found are dropped by loadBills, so the payload can hold fewer bills
        // than ids; only when none is found is the service skipped.
        List<DynamicObject> bills = loadBills(ids, entityName);
        if (bills.isEmpty()) {
            log.info("SynOrderUtil synCreateEasOrder: no " + entityName + " found for ids " + ids);
            return null;
        }
        return invokeSync(METHOD_CREATE_ORDER, entityName, bills, orderExtEntryPro, isSpecificUser);
    }

    /**
     * 下推同步ERP请购单
     */
    public static Object synCreateEasPurRequest(List<Object> ids, String entityName) {
        List<DynamicObject> bills = loadBills(ids, entityName);
        if (bills.isEmpty()) {
            log.info("SynOrderUtil synCreateEasPurRequest: no " + entityName + " found for ids " + ids);
            return null;
        }
        // Purchase requests are sent without extension fields and without the specific-user check.
        return invokeSync(METHOD_CREATE_PURREQUEST, entityName, bills, null, Boolean.FALSE);
    }

    /**
     * 按id加载整张单据，保持id的顺序；找不到的id记录日志后跳过
     */
    private static List<DynamicObject> loadBills(List<Object> ids, String entityName) {
        List<DynamicObject> bills = new ArrayList<>();
        // A null or blank entity name gives an empty list before any load, which the callers turn
        // into a null result.
        if (ids == null || ids.isEmpty() || entityName == null || entityName.trim().isEmpty()) {
            return bills;
        }
        // One load brings all bills; its order is not relied on, because the loop below rebuilds
        // the caller's id order.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        Map<String, DynamicObject> billMap = new HashMap<>(loaded.length);
        for (DynamicObject bill : loaded) {
            // Keys are primary keys as text, so ids given as Long, String or another type still
            // match.
            billMap.put(String.valueOf(bill.getPkValue()), bill);
        }
        for (Object id : ids) {
            // remove rather than get makes a repeated id find nothing the second time, so each
            // bill is sent once and the repeat is logged. Example: ids [5, 7, 5], both found, give
            // bills 5 and 7 in that order and a warning for the second 5.
            DynamicObject bill = billMap.remove(String.valueOf(id));
            if (bill != null) {
                bills.add(bill);
            } else if (id != null) {
                log.warn("SynOrderUtil: " + entityName + " " + id + " not found or listed twice, skipped");
            }
        }
        return bills;
    }

    private static Object invokeSync(String method, String entityName, List<DynamicObject> bills,
            Map<String, String> extEntryPro, Boolean isSpecificUser) {
        // Copying into a LinkedHashMap keeps the caller's key order in the payload, and the
        // caller's map is not the object sent.
        Map<String, String> extPro = extEntryPro == null ? new LinkedHashMap<>() : new LinkedHashMap<>(extEntryPro);
        List<Map<String, Object>> billMaps = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // Each bill is passed as its own header, so extension properties missing from its
            // entry rows are read from it.
            billMaps.add(toMap(bill, bill, extPro, false));
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("entity", entityName);
        payload.put("bills", billMaps);
        payload.put("extentrypro", extPro);
        // Boolean.TRUE.equals turns a null flag into false instead of failing on unboxing.
        payload.put("isspecificuser", Boolean.TRUE.equals(isSpecificUser));
        // The user sent is the one of the current request, not a field of the bills.
        payload.put("userid", RequestContext.get().getCurrUserId());
        log.info("SynOrderUtil " + method + ": " + entityName + ", bills " + billMaps.size());
        // The service result is neither inspected nor logged here.
        return DispatchServiceHelper.invokeBizService(ERP_SYNC_CLOUD, ERP_SYNC_APP, ERP_SYNC_SERVICE, method, payload);
    }

    /**
     * 单据（或分录行）转为Map
     *
     * @param obj     单据或分录行
     * @param header  所属单据，取分录行没有的拓展字段
     * @param extPro  拓展字段
     * @param isEntry 是否分录行
     */
    private static Map<String, Object> toMap(DynamicObject obj, DynamicObject header, Map<String, String> extPro,
            boolean isEntry) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The properties are copied into a new list before the walk, so the loop does not iterate
        // the metadata's own collection.
        for (IDataEntityProperty property : new ArrayList<>(obj.getDataEntityType().getProperties())) {
            String name = property.getName();
            Object value = obj.get(name);
            // A property counts as an entry when its metadata says so, or when its value is a row
            // collection that is not a multiple reference. The MulBasedataProp check keeps
            // multiple references out of this branch, since their value is a
            // DynamicObjectCollection too.
            if (property instanceof EntryProp || (value instanceof DynamicObjectCollection && !(property instanceof MulBasedataProp))) {
                List<Map<String, Object>> rows = new ArrayList<>();
                // An entry whose value is not a collection still gets an empty list, so the key is
                // always present.
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        // Rows pass the bill header down unchanged, so nested entries read missing
                        // extension properties from the bill, not from their parent row.
                        rows.add(toMap(row, header, extPro, true));
                    }
                }
                map.put(name, rows);
            } else if (property instanceof MulBasedataProp) {
                List<Object> refIds = new ArrayList<>();
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject item : (DynamicObjectCollection) value) {
                        // Each item of a multiple reference holds the referenced data in
                        // fbasedataid; a loaded reference gives its primary key, and a bare id is
                        // kept as it is.
                        Object ref = item.get("fbasedataid");
                        refIds.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
                    }
                }
                map.put(name, refIds);
            } else {
                map.put(name, toValue(value));
            }
        }
        if (isEntry) {
            // Only rows get extfields; the bill map itself never carries them.
            map.put(EXTFIELDS, getExtFields(obj, header, extPro));
        }
        return map;
    }

    /**
     * 分录行的拓展字段值：ERP字段名 -> 值
     */
    private static Map<String, Object> getExtFields(DynamicObject row, DynamicObject header, Map<String, String> extPro) {
        Map<String, Object> extFields = new LinkedHashMap<>();
        for (Map.Entry<String, String> pro : extPro.entrySet()) {
            String prop = pro.getKey();
            if (prop == null || prop.trim().isEmpty()) {
                continue;
            }
            // Example: {"remark": ""} writes the value under "remark", while {"remark":
            // "erpremark"} writes it under "erpremark".
            String target = pro.getValue() == null || pro.getValue().trim().isEmpty() ? prop : pro.getValue();
            Object value;
            // The row is checked first, so a property present on both the row and the header takes
            // the row's value.
            if (row.containsProperty(prop)) {
                value = row.get(prop);
            } else if (header.containsProperty(prop)) {
                value = header.get(prop);
            } else {
                value = row.get(prop);
            }
            extFields.put(target, toValue(value));
        }
        return extFields;
    }

    private static Object toValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Map<String, Object> refMap = new LinkedHashMap<>();
            // Only id, number and name are sent for a reference, so the payload does not follow
            // the reference's other fields or its own references.
            refMap.put("id", ref.getPkValue());
            if (ref.containsProperty("number")) {
                // number and name go through toValue again, so a multilingual name is sent as its
                // locale text rather than as the ILocaleString object.
                refMap.put("number", toValue(ref.get("number")));
            }
            if (ref.containsProperty("name")) {
                refMap.put("name", toValue(ref.get("name")));
            }
            return refMap;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }
}
