// Stand-in for the host platform: the resource manager for translatable strings.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {
    private ResManager() {
    }

    /**
     * The stub ignores resId and project; the platform looks the translated text up by resId.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0 || !text.contains("{")) return text;
        return MessageFormat.format(text, args);
    }
}
