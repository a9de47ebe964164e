// Stand-in for the host platform: in-memory data locks keyed by (entity, key, operation).
package kd.bos.mutex;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataMutex {
    /** Held locks of the whole process, as "entity|operation|key". */
    private static final Set<String> LOCKS = new HashSet<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes the lock; false when it is already held (by anyone: locks are not re-entrant). */
    public boolean request(String key, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.add(lockKey(key, entityKey, operationKey));
        }
    }

    public void release(String key, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            LOCKS.remove(lockKey(key, entityKey, operationKey));
        }
    }

    /** Tries each key under the same entity and operation; gives key -> taken. */
    public Map<String, Boolean> batchRequest(Collection<String> keys, String entityKey, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (LOCKS) {
            for (String key : keys) {
                result.put(key, LOCKS.add(lockKey(key, entityKey, operationKey)));
            }
        }
        return result;
    }

    public void batchRelease(Collection<String> keys, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            for (String key : keys) {
                LOCKS.remove(lockKey(key, entityKey, operationKey));
            }
        }
    }

    public static void clear() {
        synchronized (LOCKS) {
            LOCKS.clear();
        }
    }

    private static String lockKey(String key, String entityKey, String operationKey) {
        return entityKey + "|" + operationKey + "|" + key;
    }
}
