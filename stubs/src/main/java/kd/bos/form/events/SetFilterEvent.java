// Stand-in for the host platform: a list is loading; plug-ins add filters to its list.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    /** The list's filters themselves (filters added here are used). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /**
     * Always null here, since this stub lacks the platform's setOrderBy.
     */
    public String getOrderBy() {
        return orderBy;
    }

}
