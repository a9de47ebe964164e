// Stand-in for the host platform: a read-once data set backed by a list of rows, in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

class ListDataSet implements DataSet {
    private final List<Object[]> rows;
    private final RowMeta meta;
    private int cursor;
    private boolean closed;

    ListDataSet(List<Object[]> rows, RowMeta meta) {
        this.rows = rows;
        this.meta = meta;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        checkOpen();
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rows.get(cursor++), meta);
    }

    public Iterator<Row> iterator() {
        checkOpen();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    public void close() {
        closed = true;
    }

    public DataSet copy() {
        checkOpen();
        return new ListDataSet(rows, meta);
    }

    public DataSet union(DataSet other) {
        List<Object[]> out = drain();
        RowMeta otherMeta = other.getRowMeta();
        int[] map = new int[meta.getFieldCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = otherMeta.getFieldIndex(meta.getField(i).getName(), false);
        }
        while (other.hasNext()) {
            Row r = other.next();
            Object[] v = new Object[map.length];
            for (int i = 0; i < map.length; i++) {
                v[i] = map[i] < 0 ? null : r.get(map[i]);
            }
            out.add(v);
        }
        return new ListDataSet(out, meta);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        List<Object[]> left = drain();
        return new JoinDataSet(meta, left, right.getRowMeta(), right == this ? left : readAll(right), type);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(meta, drain(), fields);
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = false;
            if (parts.length == 2 && "desc".equalsIgnoreCase(parts[1])) {
                desc = true;
            } else if (parts.length != 1 && !(parts.length == 2 && "asc".equalsIgnoreCase(parts[1]))) {
                throw new IllegalArgumentException("Bad order item: " + item);
            }
            int idx = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> one = (a, b) -> ArrayRow.compareValues(a[idx], b[idx]);
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        List<Object[]> out = drain();
        out.sort(cmp);
        return new ListDataSet(out, meta);
    }

    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] v : drain()) {
            if (f.test(new ArrayRow(v, meta))) {
                out.add(v);
            }
        }
        return new ListDataSet(out, meta);
    }

    public int count(String field, boolean distinct) {
        int idx = meta.getFieldIndex(field);
        List<Object[]> all = drain();
        if (!distinct) {
            return all.size();
        }
        Set<Object> seen = new HashSet<>();
        for (Object[] v : all) {
            if (v[idx] != null) {
                seen.add(ArrayRow.key(v[idx]));
            }
        }
        return seen.size();
    }

    // Takes the remaining rows and leaves this data set at its end, as the host's operations consume their input.
    private List<Object[]> drain() {
        checkOpen();
        List<Object[]> out = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return out;
    }

    private static List<Object[]> readAll(DataSet ds) {
        if (ds instanceof ListDataSet) {
            return ((ListDataSet) ds).drain();
        }
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
    }
}
