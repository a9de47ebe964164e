/*
 * Saves a batch of bills through the platform save service and logs the entity name and count
 * before and after, so a trace shows whether the save returned.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据保存留痕工具类
 */
public class SRMStoreDataTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class);

    private SRMStoreDataTraceHelper() {
    }

    /**
     * 保存单据并记录保存的实体与数量。
     *
     * @return what SaveServiceHelper.save returns (the saved pks); a null or empty array saves
     *         nothing and gives an empty array
     */
    public static Object[] saveStoreData(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return new Object[0];
        }
        // The log names only the first element's entity.
        String entity = objs[0].getDataEntityType().getName();
        log.info("###SRMStoreDataTraceHelper saveStoreData entity=" + entity + ", count=" + objs.length);
        Object[] result = SaveServiceHelper.save(objs);
        // This line is not reached when save throws, so a lone first log line marks a failed save.
        log.info("###SRMStoreDataTraceHelper saveStoreData finished, entity=" + entity + ", count=" + objs.length);
        return result;
    }
}
