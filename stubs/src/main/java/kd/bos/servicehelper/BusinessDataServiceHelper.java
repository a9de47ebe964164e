// Stand-in for the host platform: loads whole records (fresh copies) from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        // The select list is ignored here and in the select overloads below: whole records come
        // back with every property, whereas the platform's load fills only the listed properties.
        return MemoryStore.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> bills = MemoryStore.load(entity, filters, null);
        return bills.isEmpty() ? null : bills.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject bill = MemoryStore.find(entity, pk);
        return bill == null ? null : MemoryStore.copy(bill);
    }

    /**
     * No cache is kept in this stub: each call reads the store again and returns fresh copies,
     * while the platform serves these calls from its cache of loaded records.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject bill = loadSingle(pk, entity);
            if (bill != null) {
                bills.put(bill.getPkValue(), bill);
            }
        }
        return bills;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject bill : MemoryStore.load(entity, filters, null)) {
            bills.put(bill.getPkValue(), bill);
        }
        return bills;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /** References already point at the stored records here, so there is nothing left to load. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
    }
}
