// Stand-in for the host platform: the editor of a field; its key is the field's.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(String key) {
        super(key);
    }
}
