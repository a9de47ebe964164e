// Stand-in for the host platform: calls to services of other modules, dispatched to registered handlers.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        Function<Object[], Object> handler = HANDLERS.get(key(cloudId, appId, serviceName, methodName));
        if (handler == null) {
            throw new KDBizException("no service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
        }
        return handler.apply(args == null ? new Object[0] : args);
    }

    /** Whoever plays the host registers what a service method returns for the arguments given. */
    public static void register(String cloudId, String appId, String serviceName, String methodName,
            Function<Object[], Object> handler) {
        HANDLERS.put(key(cloudId, appId, serviceName, methodName), handler);
    }

    public static void clear() {
        HANDLERS.clear();
    }

    private static String key(String cloudId, String appId, String serviceName, String methodName) {
        return cloudId + "/" + appId + "/" + serviceName + "/" + methodName;
    }
}
