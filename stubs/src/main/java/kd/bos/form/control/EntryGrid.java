// Stand-in for the host platform: the grid showing an entry's rows: its selection, row-click
// listeners and column properties.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectedRows = new int[0];
    private int focusRow = -1;
    /**
     * Nothing in this stub fires these listeners; the platform's grid calls entryRowClick when a
     * user clicks a row.
     */
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new LinkedHashMap<>();

    /** The grid of the entry with that key. */
    public EntryGrid(String key) {
        super(key);
    }

    public String getEntryKey() {
        return getKey();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectedRows = rows.clone();
        this.focusRow = focusRow;
    }

    public int[] getSelectRows() {
        return selectedRows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(selectedRows, focusRow);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

}
