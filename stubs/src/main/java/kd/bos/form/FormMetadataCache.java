// Stand-in for the host platform: form configurations and form metadata by form id, from a registry
// that whoever plays the host fills, and from the forms' shipped layouts.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.form.FormMetadata;

public class FormMetadataCache {
    private static final Map<String, FormConfig> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, FormConfig> LISTS = new ConcurrentHashMap<>();
    private static final Map<String, FormMetadata> METADATA = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    /** The form's configuration; an unregistered form is a bill form of its own entity, with no plug-ins. */
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = FORMS.get(formId.toLowerCase());
        return config != null ? config : plain(formId);
    }

    /** The configuration of a bill's list; an unregistered one lists the bill's entity, with no plug-ins. */
    public static FormConfig getListFormConfig(String billFormId) {
        FormConfig config = LISTS.get(billFormId.toLowerCase());
        return config != null ? config : plain(billFormId);
    }

    private static FormConfig plain(String entityId) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(entityId);
        return config;
    }

    public static void putFormConfig(String formId, FormConfig config) {
        FORMS.put(formId.toLowerCase(), config);
    }

    public static void putListFormConfig(String billFormId, FormConfig config) {
        LISTS.put(billFormId.toLowerCase(), config);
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
        FORMS.clear();
        LISTS.clear();
        METADATA.clear();
    }
}
