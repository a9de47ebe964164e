// Stand-in for the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Each query here reads the in-memory store, unlike the platform, which runs it against the
 * database.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return MemoryStore.query(entity, select, filters, null, -1, false);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entity, select, filters, orderBy, -1, false);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.query(entity, select, filters, orderBy, top, false);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryStore.query(entity, select, filters, null, 1, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.query(entity, "id", filters, null, 1, false).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return ORM.create().queryDataSet(algoKey, entity, select, filters, orderBy);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy,
            Integer top) {
        return ORM.create().queryDataSet(algoKey, entity, select, filters, orderBy, top);
    }
}
