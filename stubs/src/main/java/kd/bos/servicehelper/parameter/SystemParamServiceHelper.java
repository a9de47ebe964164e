// Stand-in for the host platform: bill parameters and application parameters per organization,
// kept in memory where whoever plays the host sets them.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parameters live in maps filled by the setters below, unlike the platform, which loads them from
 * its stored configuration.
 */
public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> BILL = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> APP = new ConcurrentHashMap<>();

    public static Object loadBillParameter(String entity, String key) {
        return BILL.getOrDefault(entity, new HashMap<>()).get(key);
    }

    public static Map<String, Object> loadAppParameters(String appId, long orgId) {
        return APP.getOrDefault(appId + "#" + orgId, new HashMap<>());
    }

    public static void setBillParameter(String entity, String key, Object value) {
        BILL.computeIfAbsent(entity, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void setAppParameter(String appId, long orgId, String key, Object value) {
        APP.computeIfAbsent(appId + "#" + orgId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void clear() {
        BILL.clear();
        APP.clear();
    }
}
