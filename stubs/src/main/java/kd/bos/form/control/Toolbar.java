// Stand-in for the host platform: a toolbar; its items report item clicks.
package kd.bos.form.control;

public class Toolbar extends Control {
    public Toolbar(String key) {
        super(key);
    }
}
