// Stand-in for the host platform: a mutable row handed to group reduce functions, in memory.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.ArrayRow;

public class RowX {
    private final Object[] values;
    private final ArrayRow reader;

    public RowX(Object[] values) {
        this.values = values;
        this.reader = new ArrayRow(values, null);
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        return reader.getString(index);
    }

    public Long getLong(int index) {
        return reader.getLong(index);
    }

    public BigDecimal getBigDecimal(int index) {
        return reader.getBigDecimal(index);
    }

    public Date getDate(int index) {
        return reader.getDate(index);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public Object[] values() {
        return values;
    }

    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
