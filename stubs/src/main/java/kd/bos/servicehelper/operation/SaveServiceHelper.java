// Stand-in for the host platform: saves records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

/**
 * Writes records into the in-memory store, unlike the platform, which saves them to the database.
 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = MemoryStore.save(objs[i]);
        }
        return pks;
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objs, option);
    }
}
