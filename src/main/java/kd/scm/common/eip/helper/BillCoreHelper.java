/*
 * Turns an interface request into saved bills of the subclass's entity, creating or updating them
 * by bill number. addEntity parses the JSON into header and line maps and loads stored bills with
 * select lists built from the request's keys. It then copies values onto each object by property
 * name and runs the hooks around a save in a new transaction. Subclasses give the entity key and
 * may change the entry key, bill number field, select lists and hooks. Each addEntity call
 * overwrites the request kept in param.
 */
package kd.scm.common.eip.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 外部接口新增单据的公共流程，由接口框架调用 {@link #addEntity(Map)}。
 *
 * <p>The request parameter "data" is an array of bills. A bill holds its header fields (billno is
 * required; type, hasvirtual and id are interface fields: id is the bill's id in the outside
 * system, not its key here) and its lines under "entryentity" (seq defaults to the line number).
 * headDataMap maps the lower-cased bill number to the header data, entryDataMap maps
 * "billno_seq" (lower-cased, e.g. "po001_2") to the line data.
 *
 * <p>The flow: bills already stored under the bill number are loaded with the select lists and
 * updated, the others are new. The request values of fields the bill's entity has are set (lines
 * are matched by seq); new bills get {@link #setHeadDefaultProperties}, every bill
 * {@link #setHeadSpecialProperties}. Then {@link #beforeAddEntity}, the save with
 * {@link #afterAddEntityTransaction} in one transaction, and {@link #afterAddEntity} after it.
 */
public abstract class BillCoreHelper {

    /** 请求中的单据数组 */
    protected static final String DATA = "data";

    /** 请求中单据的分录数组 */
    protected static final String ENTRY_DATA = "entryentity";

    /** 请求参数 */
    protected Map<String, Object> param;

    /**
     * The logger is named after the runtime subclass, so entries show which helper wrote them.
     */
    protected Log logger = LogFactory.getLog(getClass());

    /** 单据实体编码 */
    protected abstract String getEntityKey();

    /** 分录标识 */
    protected String getEntryKey() {
        // The request still sends lines under entryentity; addEntity writes them into the entry
        // named here.
        return "materialentry";
    }

    /** 单据编号字段 */
    protected String getBillNumber() {
        return "billno";
    }

    /**
     * Adds (or updates) the request's bills and returns {"success": true, "data": [{billno, id}]}.
     * A bill without a bill number fails the whole request before anything is saved.
     */
    public Map<String, Object> addEntity(Map<String, Object> param) {
        // Stored first so that hooks and overridden getters can read the whole request.
        this.param = param;
        Map<String, Map<String, Object>> headDataMap = new LinkedHashMap<>();
        Map<String, Map<String, Object>> entryDataMap = new LinkedHashMap<>();
        Map<String, List<Map<String, Object>>> linesOfBill = new LinkedHashMap<>();
        Set<String> headKeys = new LinkedHashSet<>();
        Set<String> entryKeys = new LinkedHashSet<>();
        List<String> billNos = new ArrayList<>();
        // json-lib accepts the data value as a JSON string or a list; each element becomes one
        // bill.
        for (Object bill : JSONArray.fromObject(param.get(DATA))) {
            Map<String, Object> head = plainMap(bill);
            Object billNo = head.get(getBillNumber());
            // Checked while parsing, so a blank number anywhere fails the request before any load
            // or save.
            if (billNo == null || billNo.toString().trim().isEmpty()) {
                throw new KDBizException("单据编号不能为空。");
            }
            // Lower-casing merges bills whose numbers differ only in case: for PO001 and po001,
            // headDataMap and linesOfBill keep the later bill, while billNos lists both spellings.
            String number = billNo.toString().toLowerCase();
            // Lines are taken out of the header map so that setValues on the header never sees
            // them.
            Object lines = head.remove(ENTRY_DATA);
            List<Map<String, Object>> lineList = new ArrayList<>();
            if (lines != null) {
                for (Object line : JSONArray.fromObject(lines)) {
                    Map<String, Object> entry = plainMap(line);
                    // A missing seq becomes the line's 1-based position. Example: lines
                    // [{qty:1},{seq:5,qty:2},{qty:3}] get seqs 1, 5 and 3.
                    entry.putIfAbsent("seq", lineList.size() + 1);
                    lineList.add(entry);
                    entryKeys.addAll(entry.keySet());
                    // Two lines of one bill with the same seq keep only the later one here. Both
                    // stay in lineList and are written to the same row, so the later values win.
                    entryDataMap.put(number + "_" + entry.get("seq"), entry);
                }
            }
            // The keys of all bills are pooled into one set, so every field that any bill sends is
            // loaded for every stored bill.
            headKeys.addAll(head.keySet());
            headDataMap.put(number, head);
            linesOfBill.put(number, lineList);
            billNos.add(billNo.toString());
        }

        Map<String, DynamicObject> storedBills = loadStoredBills(billNos, headKeys, entryKeys);
        List<DynamicObject> dynamicObjects = new ArrayList<>(headDataMap.size());
        for (Map.Entry<String, Map<String, Object>> head : headDataMap.entrySet()) {
            // No stored bill under the lower-cased number means the bill is created.
            DynamicObject obj = storedBills.get(head.getKey());
            boolean isNew = obj == null;
            if (isNew) {
                obj = BusinessDataServiceHelper.newDynamicObject(getEntityKey());
            }
            // Request values are set before the defaults, so setHeadDefaultProperties fills only
            // what the request left empty.
            setValues(obj, head.getValue());
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(getEntryKey());
            for (Map<String, Object> line : linesOfBill.get(head.getKey())) {
                // Lines are matched to stored rows by seq compared as text, so 2 and "2" match.
                // Unmatched lines append new rows, and stored rows the request does not name stay
                // untouched.
                DynamicObject row = findRow(rows, line.get("seq"));
                if (row == null) {
                    row = rows.addNew();
                }
                setValues(row, line);
                // seq is set explicitly, so a new row carries the request's seq even where
                // setValues did not write it; later lines can then match that row.
                row.set("seq", line.get("seq"));
            }
            if (isNew) {
                // Defaults apply only to new bills; an updated bill keeps its stored status and
                // date unless the request sent them.
                obj = setHeadDefaultProperties(obj);
            }
            // The object returned by setHeadSpecialProperties is the one saved, and this hook runs
            // for every bill.
            dynamicObjects.add(setHeadSpecialProperties(obj));
        }

        // Runs before the transaction opens, so an exception here stops the request with nothing
        // saved.
        beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);
        // TX.requiresNew opens a transaction of its own, so the save and afterAddEntityTransaction
        // commit or roll back together, apart from any transaction the caller holds.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                afterAddEntityTransaction(dynamicObjects, headDataMap, entryDataMap);
            } catch (RuntimeException e) {
                // Marking rollback before rethrowing undoes the save when the hook after it fails;
                // closing the handle then ends the transaction.
                tx.markRollback();
                throw e;
            }
        }
        // Runs only once the transaction has closed without an exception, so a failure here leaves
        // the save in place.
        afterAddEntity(dynamicObjects, headDataMap, entryDataMap);

        List<Map<String, Object>> data = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject obj : dynamicObjects) {
            Map<String, Object> saved = new HashMap<>(2);
            saved.put(getBillNumber(), obj.getString(getBillNumber()));
            // The id returned is this system's key, read after the save, not the outside id the
            // request sent.
            saved.put("id", obj.getPkValue());
            data.add(saved);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put(DATA, data);
        logger.info(getEntityKey() + " addEntity: " + data);
        return result;
    }

    /**
     * Header select list: id, the bill number and the request's header keys that are header fields
     * of the entity. Subclasses append ",field".
     */
    protected String getSelectfields(Set<String> keySet) {
        // Example: header keys {billno, remark, foo}, where only remark is a header field, give
        // id,billno,remark. Entry properties, id and the bill number are skipped so they are not
        // listed twice.
        StringBuilder selectFields = new StringBuilder("id,").append(getBillNumber());
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityKey());
        for (String key : keySet) {
            // The property's own name is appended, so the select uses the entity's spelling of the
            // field.
            DynamicProperty property = type.getProperty(key);
            if (property != null && !(property instanceof EntryProp) && !"id".equalsIgnoreCase(key)
                    && !getBillNumber().equalsIgnoreCase(key)) {
                selectFields.append(',').append(property.getName());
            }
        }
        return selectFields.toString();
    }

    /**
     * Entry select list, without the entry prefix: id, seq and the request's line keys that are
     * fields of the entry ("id,seq,qty"). Subclasses append ",field"; each item is then read as
     * "entryKey.item".
     */
    protected String getEntrySelectfields(Set<String> keySet, String entryKey) {
        StringBuilder selectFields = new StringBuilder("id,seq");
        DynamicObjectType entryType = getEntryType(entryKey);
        for (String key : keySet) {
            // When the entry key is not an entry of the entity, only id,seq are selected.
            DynamicProperty property = entryType == null ? null : entryType.getProperty(key);
            if (property != null && !"id".equalsIgnoreCase(key) && !"seq".equalsIgnoreCase(key)) {
                selectFields.append(',').append(property.getName());
            }
        }
        return selectFields.toString();
    }

    /**
     * 新单据的表头默认值：单据状态为已审核（接口单据在外部系统已生效），单据日期为当天。Only empty values are
     * filled.
     */
    protected DynamicObject setHeadDefaultProperties(DynamicObject obj) {
        String billStatus = obj.getString("billstatus");
        if (billStatus == null || billStatus.trim().isEmpty()) {
            // Example: a new bill sent without billstatus or billdate is stored audited and dated
            // now, while one sent with a billstatus keeps it.
            obj.set("billstatus", BillStatusEnum.AUDIT.getVal());
        }
        if (obj.get("billdate") == null) {
            obj.set("billdate", new Date());
        }
        return obj;
    }

    /**
     * 单据的特殊表头值，在请求值写入之后对每张单据执行；默认不处理。
     */
    protected DynamicObject setHeadSpecialProperties(DynamicObject obj) {
        return obj;
    }

    /**
     * 保存前；默认不处理。
     */
    protected void beforeAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
    }

    /**
     * 保存后、与保存同一事务；默认不处理。
     */
    protected void afterAddEntityTransaction(List<DynamicObject> dynamicObjects,
            Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
    }

    /**
     * 保存事务之后（反写、发消息）；默认不处理。
     */
    protected void afterAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
    }

    /**
     * Stored bills by lower-cased bill number, loaded with the header and entry select lists.
     */
    private Map<String, DynamicObject> loadStoredBills(List<String> billNos, Set<String> headKeys,
            Set<String> entryKeys) {
        // Entry items get the entry key as prefix: id,seq,qty becomes
        // materialentry.id,materialentry.seq,materialentry.qty after the header list.
        StringBuilder selectFields = new StringBuilder(getSelectfields(headKeys));
        for (String field : getEntrySelectfields(entryKeys, getEntryKey()).split(",")) {
            if (!field.trim().isEmpty()) {
                selectFields.append(',').append(getEntryKey()).append('.').append(field.trim());
            }
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(getEntityKey(), selectFields.toString(),
                new QFilter[] {new QFilter(getBillNumber(), "in", billNos)});
        Map<String, DynamicObject> storedBills = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            // Two stored bills whose numbers differ only in case leave the one loaded last in the
            // map.
            storedBills.put(bill.getString(getBillNumber()).toLowerCase(), bill);
        }
        return storedBills;
    }

    private DynamicObjectType getEntryType(String entryKey) {
        DynamicProperty entry = EntityMetadataCache.getDataEntityType(getEntityKey()).getProperty(entryKey);
        // Null when the key is not an entry of the entity; getEntrySelectfields then adds no entry
        // fields.
        return entry instanceof EntryProp ? ((EntryProp) entry).getItemType() : null;
    }

    /**
     * Sets the values of the fields the object's type has; the request id is never the key here,
     * and entries are set line by line by the caller.
     */
    private static void setValues(DynamicObject obj, Map<String, Object> values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // Keys the object's type lacks are ignored rather than failing the request.
            DynamicProperty property = obj.getDynamicObjectType().getProperty(value.getKey());
            if (property != null && !(property instanceof EntryProp) && !"id".equalsIgnoreCase(value.getKey())) {
                obj.set(property.getName(), value.getValue());
            }
        }
    }

    private static DynamicObject findRow(DynamicObjectCollection rows, Object seq) {
        for (DynamicObject row : rows) {
            // Rows without a seq never match, and the text comparison lets Integer and String seqs
            // meet.
            if (row.get("seq") != null && String.valueOf(row.get("seq")).equals(String.valueOf(seq))) {
                return row;
            }
        }
        return null;
    }

    /** A JSON object as a plain map; JSON nulls become null. */
    private static Map<String, Object> plainMap(Object json) {
        Map<String, Object> map = new LinkedHashMap<>();
        JSONObject object = JSONObject.fromObject(json);
        for (Object key : object.keySet()) {
            Object value = object.get(key);
            // JSONNull is turned into null, so setValues sets a plain null rather than the
            // JSONNull object.
            map.put(String.valueOf(key), value instanceof JSONNull ? null : value);
        }
        return map;
    }
}
