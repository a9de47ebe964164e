// Stand-in for the host platform: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Removes records from the in-memory store, unlike the platform, which deletes them from the
 * database.
 */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject bill : MemoryStore.load(entity, filters, null)) {
            count += MemoryStore.remove(entity, bill.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += MemoryStore.remove(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
