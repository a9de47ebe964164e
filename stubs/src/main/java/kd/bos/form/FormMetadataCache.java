// Stand-in for the host platform: form configurations and form metadata by form id: metadata that
// whoever plays the host registers, else the forms' shipped layouts.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.form.FormMetadata;

public class FormMetadataCache {
    private static final Map<String, FormMetadata> METADATA = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    /** The form's configuration: a form of its own entity, with no plug-ins of its own. */
    public static FormConfig getFormConfig(String formId) {
        return plain(formId);
    }

    /** The configuration of a bill's list: it lists the bill's entity, with no plug-ins of its own. */
    public static FormConfig getListFormConfig(String billFormId) {
        return plain(billFormId);
    }

    private static FormConfig plain(String entityId) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(entityId);
        return config;
    }

    /** The form's metadata (controls and fields): registered, else from the form's layout, else null. */
    public static FormMetadata getFormMetadata(String formId) {
        if (formId == null) {
            return null;
        }
        FormMetadata metadata = METADATA.get(formId.toLowerCase());
        return metadata != null ? metadata : FormLayout.metadata(formId);
    }

    /** Registers metadata under its key (the form id). */
    public static void putFormMetadata(FormMetadata metadata) {
        METADATA.put(metadata.getKey().toLowerCase(), metadata);
    }

    public static void clear() {
        METADATA.clear();
    }
}
