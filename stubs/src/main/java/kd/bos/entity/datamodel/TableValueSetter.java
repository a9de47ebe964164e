// Stand-in for the host platform: field values of new entry rows, by row index, for a batch insert.
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class TableValueSetter {
    private final TreeMap<Integer, Map<String, Object>> rows = new TreeMap<>();

    public TableValueSetter() {
    }

    public void set(String field, Object value, int rowIndex) {
        rows.computeIfAbsent(rowIndex, k -> new LinkedHashMap<>()).put(field, value);
    }

    /** The number of rows: one more than the highest row index set. */
    public int getCount() {
        return rows.isEmpty() ? 0 : rows.lastKey() + 1;
    }

    /** The values set for one row (empty if none). */
    public Map<String, Object> getRow(int rowIndex) {
        Map<String, Object> row = rows.get(rowIndex);
        return row == null ? new LinkedHashMap<>() : row;
    }
}
