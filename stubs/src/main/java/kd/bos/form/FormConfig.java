// Stand-in for the host platform: a form's run-time configuration: its entity and its plug-ins.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private String entityTypeId;
    private List<Plugin> plugins = new ArrayList<>();

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

}
