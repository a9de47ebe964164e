// Stand-in for the host platform: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The bills' primary keys, each once, in selection order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> keys = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (row.getPrimaryKeyValue() != null) {
                keys.add(row.getPrimaryKeyValue());
            }
        }
        return keys.toArray();
    }

    /** The entry rows' primary keys, in selection order (rows without one are left out). */
    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> keys = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (row.getEntryPrimaryKeyValue() != null) {
                keys.add(row.getEntryPrimaryKeyValue());
            }
        }
        return keys.toArray();
    }
}
