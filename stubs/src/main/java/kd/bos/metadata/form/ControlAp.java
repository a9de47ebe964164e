// Stand-in for the host platform: the design-time description of a control: id, key, name, parent.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private Style style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    /** The id of the container (or entry) holding this control. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The control as a metadata map for adding at run time: id, key, type, name and parentId. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("key", key);
        map.put("type", getClass().getSimpleName().replaceAll("Ap$", "").toLowerCase());
        map.put("name", name == null ? null : name.getLocaleValue());
        map.put("parentId", parentId);
        return map;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]";
    }
}
