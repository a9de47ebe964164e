// Stand-in for the host platform: whom to tell, under which action id, when a shown form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private String className;
    private String actionId;
    private IFormPlugin plugin;

    public CloseCallBack() {
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
        this.plugin = plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    /** The plug-in given, or null when only a class name was. */
    public IFormPlugin getPlugin() {
        return plugin;
    }
}
