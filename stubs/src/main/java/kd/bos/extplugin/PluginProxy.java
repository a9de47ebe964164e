// Stand-in for the host platform: the extension-point plug-in proxy, with a registry the host fills.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();

    private final T defaultPlugin;
    private final Class<T> type;
    private final String extPointName;

    private PluginProxy(T defaultPlugin, Class<T> type, String extPointName) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.extPointName = extPointName;
    }

    /**
     * The filter argument is ignored in this stub, so getPlugins returns every plug-in registered
     * under the extension point, whereas the platform uses the filter to choose which plug-ins
     * apply.
     */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultPlugin, type, extPointName);
    }

    @SuppressWarnings("unchecked")
    public List<T> getPlugins() {
        List<Object> registered = extPointName == null ? null : REGISTRY.get(extPointName);
        List<T> result = new ArrayList<>();
        if (registered != null) {
            for (Object p : registered) result.add(type == null ? (T) p : type.cast(p));
        }
        if (result.isEmpty() && defaultPlugin != null) result.add(defaultPlugin);
        return result;
    }

    public static <T> void register(String extPointName, T plugin) {
        REGISTRY.computeIfAbsent(extPointName, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static void clear(String extPointName) {
        REGISTRY.remove(extPointName);
    }
}
