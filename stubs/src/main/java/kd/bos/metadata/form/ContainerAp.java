// Stand-in for the host platform: the design-time description of a container and its items.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public class ContainerAp<T extends Container> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** As ControlAp's, with the items' maps under "items" when there are any. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (!items.isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>();
            for (ControlAp<?> item : items) {
                children.add(item.createControl());
            }
            map.put("items", children);
        }
        return map;
    }
}
