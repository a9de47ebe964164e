// Stand-in for the host platform: a form's design-time metadata: its key and all its controls
// (each with its parent's id).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The form id. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** Every control of the form, containers and fields alike, in design order. */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The control with that key, or null. */
    public ControlAp<?> getItem(String key) {
        for (ControlAp<?> item : items) {
            if (key.equalsIgnoreCase(item.getKey())) {
                return item;
            }
        }
        return null;
    }
}
