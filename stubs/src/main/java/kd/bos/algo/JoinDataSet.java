// Stand-in for the host platform: a pending join of two data sets, in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final RowMeta leftMeta;
    private final List<Object[]> left;
    private final RowMeta rightMeta;
    private final List<Object[]> right;
    private final JoinType type;
    private final List<int[]> keys = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(RowMeta leftMeta, List<Object[]> left, RowMeta rightMeta, List<Object[]> right, JoinType type) {
        this.leftMeta = leftMeta;
        this.left = left;
        this.rightMeta = rightMeta;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[] {leftMeta.getFieldIndex(leftField), rightMeta.getFieldIndex(rightField)});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Field> fields = new ArrayList<>();
        List<int[]> sources = new ArrayList<>(); // {0 = left / 1 = right, column index}
        addSelected(leftMeta, leftSelect, 0, fields, sources);
        addSelected(rightMeta, rightSelect, 1, fields, sources);
        boolean rightDriven = type == JoinType.RIGHT;
        List<Object[]> outer = rightDriven ? right : left;
        List<Object[]> inner = rightDriven ? left : right;
        boolean keepOuter = type != JoinType.INNER;
        boolean[] innerMatched = new boolean[inner.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] o : outer) {
            boolean matched = false;
            for (int j = 0; j < inner.size(); j++) {
                Object[] l = rightDriven ? inner.get(j) : o;
                Object[] r = rightDriven ? o : inner.get(j);
                if (matches(l, r)) {
                    matched = true;
                    innerMatched[j] = true;
                    out.add(combine(l, r, sources));
                }
            }
            if (!matched && keepOuter) {
                out.add(rightDriven ? combine(null, o, sources) : combine(o, null, sources));
            }
        }
        if (type == JoinType.FULL) {
            for (int j = 0; j < inner.size(); j++) {
                if (!innerMatched[j]) {
                    out.add(combine(null, inner.get(j), sources));
                }
            }
        }
        return new ListDataSet(out, new RowMeta(fields.toArray(new Field[0])));
    }

    private boolean matches(Object[] l, Object[] r) {
        for (int[] k : keys) {
            if (!ArrayRow.sameValue(l[k[0]], r[k[1]])) {
                return false;
            }
        }
        return true;
    }

    private static Object[] combine(Object[] l, Object[] r, List<int[]> sources) {
        Object[] v = new Object[sources.size()];
        for (int i = 0; i < v.length; i++) {
            Object[] src = sources.get(i)[0] == 0 ? l : r;
            v[i] = src == null ? null : src[sources.get(i)[1]];
        }
        return v;
    }

    // Items are "name", "name alias" or "name as alias"; no select means every column.
    private static void addSelected(RowMeta meta, String[] items, int side, List<Field> fields, List<int[]> sources) {
        if (items == null) {
            items = meta.getFieldNames();
        }
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            String alias;
            if (parts.length == 1) {
                alias = parts[0];
            } else if (parts.length == 2) {
                alias = parts[1];
            } else if (parts.length == 3 && "as".equalsIgnoreCase(parts[1])) {
                alias = parts[2];
            } else {
                throw new IllegalArgumentException("Bad select item: " + item);
            }
            int idx = meta.getFieldIndex(parts[0]);
            String name = parts.length == 1 ? meta.getField(idx).getName() : alias;
            fields.add(new Field(name, meta.getField(idx).getDataType()));
            sources.add(new int[] {side, idx});
        }
    }
}
