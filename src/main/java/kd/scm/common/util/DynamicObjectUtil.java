/*
 * Reads and reshapes platform records. It takes ids out of multi-basedata values, indexes entry
 * rows by a property, flattens a record into a map, keeps bills none of whose rows were pushed on
 * through conversion tracking, and builds comma-separated select lists from entity metadata.
 * getSelectfields builds the header list and then calls getEntrySelectfields for each entry; that
 * method recurses through addEntryFields. A case-insensitive seen set inside one call keeps each
 * field only once. Metadata is read from EntityMetadataCache on every call.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 动态对象工具类
 */
public class DynamicObjectUtil {

    /**
     * The ids of the records held by a multi-basedata value; rows without a record are skipped.
     */
    public static Object[] getMulBaseDataOfId(DynamicObjectCollection mulBasedata) {
        if (mulBasedata == null) {
            return new Object[0];
        }
        // Each row of a multi-basedata collection holds the record it points to in "fbasedataid";
        // the array keeps the rows' order.
        return mulBasedata.stream().map(row -> row.getDynamicObject("fbasedataid"))
                .filter(obj -> obj != null).map(DynamicObject::getPkValue).toArray();
    }

    /**
     * Rows keyed by String.valueOf of the property; a later row with the same key wins, and rows
     * without a value are skipped. Null rows give an empty map.
     */
    public static Map<String, DynamicObject> colsToMap(DynamicObjectCollection rows, String keyProp) {
        Map<String, DynamicObject> map = new HashMap<>(rows == null ? 0 : rows.size());
        if (rows == null) {
            return map;
        }
        for (DynamicObject row : rows) {
            Object key = row.get(keyProp);
            if (key != null) {
                // String.valueOf makes a Long 101 and the text "101" share the key "101".
                map.put(String.valueOf(key), row);
            }
        }
        return map;
    }

    /**
     * The entry rows of all the bills keyed by String.valueOf of the row property; a later row with
     * the same key wins, and rows without a value are skipped.
     */
    public static Map<String, DynamicObject> arraysToMap(List<DynamicObject> objs, String entryKey, String keyProp) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject obj : objs) {
            // A key that appears in a later bill replaces the row stored for it by an earlier
            // bill.
            map.putAll(colsToMap(obj.getDynamicObjectCollection(entryKey), keyProp));
        }
        return map;
    }

    /**
     * The object's own values by property name: a reference gives its id, entries are left out.
     */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new HashMap<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            // Entry collections are left out; every other property, including references, goes
            // into the map.
            if (!(value instanceof DynamicObjectCollection)) {
                map.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        // "id" is written last, so the primary key replaces any value read for a property named
        // id.
        map.put("id", obj.getPkValue());
        return map;
    }

    /**
     * The bills none of whose entry rows has been pushed on (no conversion link from srcEntity).
     */
    public static List<DynamicObject> getUnPushBillObjs(List<DynamicObject> objs, String srcEntity, String entryKey) {
        List<DynamicObject> unPushed = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            List<Long> entryIds = new ArrayList<>();
            for (DynamicObject row : obj.getDynamicObjectCollection(entryKey)) {
                // The primary key goes through its text form, so it must be numeric text or a
                // number.
                entryIds.add(Long.valueOf(String.valueOf(row.getPkValue())));
            }
            // An empty result means no entry row of this bill has a target row from srcEntity, so
            // the whole bill counts as not pushed.
            if (BFTrackerServiceHelper.loadTargetRowIds(srcEntity, entryKey, entryIds.toArray(new Long[0])).isEmpty()) {
                unPushed.add(obj);
            }
        }
        return unPushed;
    }

    /**
     * The property values of the objects as text, in order; null and blank values are skipped.
     */
    public static List<String> getProVal2List(DynamicObject[] objs, String prop) {
        List<String> values = new ArrayList<>(objs == null ? 0 : objs.length);
        if (objs == null) {
            return values;
        }
        for (DynamicObject obj : objs) {
            Object value = obj.get(prop);
            if (value instanceof DynamicObject) {
                // A reference value is reported as its id, not as the record.
                value = ((DynamicObject) value).getPkValue();
            }
            // Values that are blank after trimming, such as " ", are skipped; kept values are
            // added untrimmed.
            if (value != null && !String.valueOf(value).trim().isEmpty()) {
                values.add(String.valueOf(value));
            }
        }
        return values;
    }

    /**
     * Select list of the entity's header fields from its metadata: "id" and every header field,
     * comma-separated ("id,billno,supplier"). With includeEntries the fields of every entry follow,
     * as {@link #getEntrySelectfields} gives them (sub-entries included).
     */
    public static String getSelectfields(String entity, boolean includeEntries) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // The LinkedHashSet keeps metadata order and drops duplicates, and "id" always comes
        // first.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.add(property.getName());
            }
        }
        // The header list is joined first so that entry fields are appended after it.
        String select = String.join(",", fields);
        if (includeEntries) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof EntryProp) {
                    // Each call parses select again, so fields already in the list are not added
                    // twice.
                    select = getEntrySelectfields(select, entity, property.getName(), true);
                }
            }
        }
        return select;
    }

    /**
     * Appends the fields of one entry of the entity to the select list: "entryKey.id" and
     * "entryKey.field" for each of the entry's fields ("id,billno" gives
     * "id,billno,invoiceentry.id,invoiceentry.invoiceid2"). With includeSubEntries the fields of
     * the entry's sub-entries follow as "subEntryKey.id" and "subEntryKey.field". Fields already in
     * the list are not repeated; an entry the entity does not have leaves the list unchanged.
     */
    public static String getEntrySelectfields(String select, String entity, String entryKey,
            boolean includeSubEntries) {
        Set<String> fields = new LinkedHashSet<>();
        // seen holds lower-case names, so "BillNo" and "billno" count as one field, while fields
        // keeps the first spelling met.
        Set<String> seen = new LinkedHashSet<>();
        if (select != null) {
            // Items are trimmed and blanks dropped, so "id, billno,," is rewritten as "id,billno";
            // this only happens when the entry is found, because the early return below gives back
            // select untouched.
            for (String item : select.split(",")) {
                String field = item.trim();
                if (!field.isEmpty() && seen.add(field.toLowerCase())) {
                    fields.add(field);
                }
            }
        }
        IDataEntityProperty entry = entryKey == null ? null
                : EntityMetadataCache.getDataEntityType(entity).getProperties().get(entryKey);
        // A null key, a key the entity lacks, or a key naming a non-entry property all return the
        // list as given.
        if (!(entry instanceof EntryProp)) {
            return select;
        }
        addEntryFields(fields, seen, entry.getName(), ((EntryProp) entry).getItemType(), includeSubEntries);
        return String.join(",", fields);
    }

    private static void addEntryFields(Set<String> fields, Set<String> seen, String entryKey,
            DynamicObjectType entryType, boolean includeSubEntries) {
        // The entry's id goes first; the loop below skips the id property so it is not listed
        // twice.
        addField(fields, seen, entryKey + ".id");
        for (IDataEntityProperty property : entryType.getProperties()) {
            // Sub-entries are skipped in this pass, so all of the entry's own fields come before
            // any sub-entry field.
            if (property instanceof EntryProp) {
                continue;
            }
            if (!"id".equalsIgnoreCase(property.getName())) {
                addField(fields, seen, entryKey + "." + property.getName());
            }
        }
        if (!includeSubEntries) {
            return;
        }
        for (IDataEntityProperty property : entryType.getProperties()) {
            if (property instanceof EntryProp) {
                // Sub-entry fields are prefixed with the sub-entry key alone, not with the path
                // through the entry. The recursion goes depth-first and always includes deeper
                // sub-entries.
                addEntryFields(fields, seen, property.getName(), ((EntryProp) property).getItemType(), true);
            }
        }
    }

    private static void addField(Set<String> fields, Set<String> seen, String field) {
        // Set.add returns false for a name already seen in any letter case, so the field is not
        // added again.
        if (seen.add(field.toLowerCase())) {
            fields.add(field);
        }
    }

    /**
     * The names of the fields of an entry (its declared properties, sub-entries left out).
     */
    public static List<String> getEntryentityProperties(DynamicObjectType entryType) {
        List<String> properties = new ArrayList<>(16);
        if (entryType == null) {
            return properties;
        }
        for (IDataEntityProperty property : entryType.getProperties()) {
            if (!(property instanceof EntryProp)) {
                properties.add(property.getName());
            }
        }
        return properties;
    }

    /**
     * The properties a record has, each name mapped to itself, so callers can ask whether a record
     * carries a column. A null record gives an empty map.
     */
    public static Map<String, String> getDynamicObjectKeyMap(DynamicObject obj) {
        Map<String, String> keyMap = new HashMap<>(16);
        if (obj == null) {
            return keyMap;
        }
        // Every property of the record's type is listed, entry properties included.
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            keyMap.put(property.getName(), property.getName());
        }
        return keyMap;
    }
}
