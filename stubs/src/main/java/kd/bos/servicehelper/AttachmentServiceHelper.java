// Stand-in for the host platform: attachments of a record's attachment panel, kept in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> PANELS = new HashMap<>();

    private static String key(String entity, Object pk, String panel) {
        return entity + "#" + pk + "#" + panel;
    }

    /** Copies of the attachments; each holds uid, name, size and relativeUrl. */
    public static synchronized List<Map<String, Object>> getAttachments(String entity, Object pk, String panel) {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> attachment : PANELS.getOrDefault(key(entity, pk, panel), new ArrayList<>())) {
            copies.add(new HashMap<>(attachment));
        }
        return copies;
    }

    /** Adds the attachments (uid, name, size, url) to the panel. */
    public static synchronized void upload(String entity, Object pk, String panel, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> stored = PANELS.computeIfAbsent(key(entity, pk, panel), k -> new ArrayList<>());
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> copy = new HashMap<>(attachment);
            copy.putIfAbsent("relativeUrl", attachment.get("url"));
            if (copy.get("size") instanceof Integer) {
                copy.put("size", ((Integer) copy.get("size")).longValue());
            }
            stored.add(copy);
        }
    }

    public static synchronized void clear() {
        PANELS.clear();
    }
}
