// Stand-in for the host platform: a combo box field; its options can be set at run time.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /** The options last set. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
