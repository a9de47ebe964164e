// Stand-in for the host platform: the editor of a reference field; opening its F7 (lookup list)
// lets listeners add filters to the list's show parameter.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final String baseEntityId;
    private QFilter qFilter;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    /** The editor of field key, which refers to records of baseEntityId. */
    public BasedataEdit(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Nothing in this stub sets qFilter, so this always gives null and fireBeforeF7Select adds no
     * editor filter; the platform's BasedataEdit has setQFilter.
     */
    public QFilter getQFilter() {
        return qFilter;
    }

    /**
     * A user's opening of the F7 at a row: a lookup list of the referenced entity (form
     * "bos_listf7", with the editor's own filter), then beforeF7Select to the listeners. Returns the
     * show parameter with the listeners' filters, or null when a listener cancelled.
     */
    public ListShowParameter fireBeforeF7Select(int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(baseEntityId);
        parameter.setLookUp(true);
        if (qFilter != null) {
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter, row);
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return null;
            }
        }
        return parameter;
    }
}
