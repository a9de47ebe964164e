// Stand-in for the host platform: a multiple-choice combo box field.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
    public MulComboEdit(String key) {
        super(key);
    }
}
