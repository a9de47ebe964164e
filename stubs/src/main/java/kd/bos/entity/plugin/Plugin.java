// Stand-in for the host platform: a plug-in entry of a form's configuration (its class name).
package kd.bos.entity.plugin;

public class Plugin {
    private String className;
    private boolean enabled = true;

    public Plugin() {
    }

    public String getClassName() {
        return className;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
