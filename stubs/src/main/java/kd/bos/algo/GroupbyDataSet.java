// Stand-in for the host platform: a pending group-by over a data set, in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class GroupbyDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final int[] groupIdx;
    private final List<Integer> sumIdx = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] fields) {
        this.meta = meta;
        this.rows = rows;
        this.groupIdx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            groupIdx[i] = meta.getFieldIndex(fields[i].trim());
        }
    }

    public GroupbyDataSet sum(String field) {
        sumIdx.add(meta.getFieldIndex(field.trim()));
        return this;
    }

    // Group columns, then one BigDecimal column per sum (null when the group has no non-null value).
    public DataSet finish() {
        List<Field> fields = new ArrayList<>();
        for (int idx : groupIdx) {
            fields.add(meta.getField(idx));
        }
        for (int idx : sumIdx) {
            fields.add(new Field(meta.getField(idx).getName(), DataType.BigDecimalType));
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] v = new Object[fields.size()];
            for (int i = 0; i < groupIdx.length; i++) {
                v[i] = group.get(0)[groupIdx[i]];
            }
            for (int s = 0; s < sumIdx.size(); s++) {
                BigDecimal total = null;
                for (Object[] r : group) {
                    BigDecimal d = ArrayRow.toBigDecimal(r[sumIdx.get(s)]);
                    if (d != null) {
                        total = total == null ? d : total.add(d);
                    }
                }
                v[groupIdx.length + s] = total;
            }
            out.add(v);
        }
        return new ListDataSet(out, new RowMeta(fields.toArray(new Field[0])));
    }

    public DataSet reduceGroup(GroupReduceFunction f) {
        RowMeta resultMeta = f.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        Collector collector = row -> out.add(row.values().clone());
        for (List<Object[]> group : groups().values()) {
            List<RowX> input = new ArrayList<>(group.size());
            for (Object[] r : group) {
                input.add(new RowX(r.clone()));
            }
            f.reduce(input, collector);
        }
        return new ListDataSet(out, resultMeta);
    }

    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>(groupIdx.length);
            for (int idx : groupIdx) {
                key.add(ArrayRow.key(r[idx]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        return groups;
    }
}
