// Stand-in for the host platform: one page of a tab control.
package kd.bos.form.container;

public class TabPage extends Container {
    public TabPage(String key) {
        super(key);
    }
}
