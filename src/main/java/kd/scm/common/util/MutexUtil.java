/*
 * Wraps the platform data mutex so that lock calls report failure as a value instead of throwing.
 * request and batchRequest give false for a key that is held or whose request failed, and the
 * release methods only log errors. Each call gets its own DataMutex through DataMutex.create(),
 * and the class keeps no state. A lock taken with a key, entity key and operation is freed only by
 * a release with the same three values.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;

/**
 * 数据互斥锁工具类：按 (单据实体, 锁key, 操作标识) 加锁、解锁。
 * A lock is held across calls until it is released with the same key, entity key and operation,
 * so callers release in a finally block. A failure of the lock service counts as "not locked",
 * which the callers turn into a later retry.
 */
public class MutexUtil {

    private static final Log log = LogFactory.getLog(MutexUtil.class);

    private MutexUtil() {
    }

    /**
     * 请求数据锁
     *
     * @param key       锁key，如单据id、订单分录id
     * @param entityKey 单据实体编码
     * @param op        操作标识
     * @return true 加锁成功；false 已被占用或加锁异常
     */
    public static boolean request(String key, String entityKey, String op) {
        try {
            // A false result here means another holder has the lock; callers cannot tell that
            // apart from a failed request, which also gives false.
            return DataMutex.create().request(key, entityKey, op);
        } catch (Exception e) {
            log.error("MutexUtil request failed, key=" + key + ", entityKey=" + entityKey + ", op=" + op, e);
            return false;
        }
    }

    /**
     * 释放数据锁
     */
    public static void release(String key, String entityKey, String op) {
        try {
            DataMutex.create().release(key, entityKey, op);
        } catch (Exception e) {
            // Logged only, so a release in a finally block does not hide the caller's own error.
            log.error("MutexUtil release failed, key=" + key + ", entityKey=" + entityKey + ", op=" + op, e);
        }
    }

    /**
     * 批量请求数据锁
     *
     * @return 锁key -> 是否加锁成功；keys 为空时返回空Map。每个key单独加锁，部分成功时已加的锁不会自动释放。
     */
    public static Map<String, Boolean> batchRequest(Set<String> keys, String entityKey, String op) {
        Map<String, Boolean> result = new HashMap<>(keys == null ? 0 : keys.size());
        if (keys == null || keys.isEmpty()) {
            return result;
        }
        try {
            // The whole set goes to the service in one call; if it throws, no key is marked, and
            // the loop below marks them all false.
            Map<String, Boolean> locked = DataMutex.create().batchRequest(keys, entityKey, op);
            if (locked != null) {
                result.putAll(locked);
            }
        } catch (Exception e) {
            log.error("MutexUtil batchRequest failed, keys=" + keys + ", entityKey=" + entityKey + ", op=" + op, e);
        }
        // Keys the lock service did not answer for count as not locked.
        for (String key : keys) {
            result.putIfAbsent(key, Boolean.FALSE);
        }
        return result;
    }

    /**
     * 批量释放数据锁
     */
    public static void batchRelease(Set<String> keys, String entityKey, String op) {
        // Null or empty keys return before the lock service is reached.
        if (keys == null || keys.isEmpty()) {
            return;
        }
        try {
            DataMutex.create().batchRelease(keys, entityKey, op);
        } catch (Exception e) {
            log.error("MutexUtil batchRelease failed, keys=" + keys + ", entityKey=" + entityKey + ", op=" + op, e);
        }
    }
}
