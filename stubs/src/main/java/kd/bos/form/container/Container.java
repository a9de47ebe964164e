// Stand-in for the host platform: a control holding other controls; controls may be added at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> addedControls = new ArrayList<>();

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    /** Adds a child control (also to the view, when the container is on a FormView). */
    public <T extends Control> T addItem(T control) {
        items.add(control);
        if (getView() instanceof FormView && ((FormView) getView()).getControl(control.getKey()) == null) {
            ((FormView) getView()).addControl(control);
        } else {
            control.setView(getView());
        }
        return control;
    }

    /** Adds controls described as metadata maps (ControlAp.createControl()); each with a "key" becomes a child. */
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> control : controls) {
            addedControls.add(control);
            Object key = control.get("key");
            if (key instanceof String) {
                addItem(createChild((String) key));
            }
        }
    }

    protected Control createChild(String key) {
        return new Container(key);
    }

    /** The metadata maps given to addControls, in order. */
    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }
}
