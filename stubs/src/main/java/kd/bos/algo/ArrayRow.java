// Stand-in for the host platform: a data set row over an Object[], plus the value rules shared by the data set operations, in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class ArrayRow implements Row {
    private final Object[] values;
    private final RowMeta meta;

    public ArrayRow(Object[] values, RowMeta meta) {
        this.values = values;
        this.meta = meta;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int index) {
        return toStr(get(index));
    }

    public String getString(String field) {
        return toStr(get(field));
    }

    public Long getLong(int index) {
        return toLong(get(index));
    }

    public Long getLong(String field) {
        return toLong(get(field));
    }

    public Integer getInteger(int index) {
        return toInteger(get(index));
    }

    public Integer getInteger(String field) {
        return toInteger(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(String field) {
        return toBigDecimal(get(field));
    }

    public Boolean getBoolean(int index) {
        return toBoolean(get(index));
    }

    public Boolean getBoolean(String field) {
        return toBoolean(get(field));
    }

    public Date getDate(int index) {
        return toDate(get(index));
    }

    public Date getDate(String field) {
        return toDate(get(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }

    static String toStr(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            return toBigDecimal(v).longValue();
        }
        throw new IllegalArgumentException("Cannot convert to Long: " + v);
    }

    static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            return toBigDecimal(v).intValue();
        }
        throw new IllegalArgumentException("Cannot convert to Integer: " + v);
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            return new BigDecimal(((String) v).trim());
        }
        throw new IllegalArgumentException("Cannot convert to BigDecimal: " + v);
    }

    static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = String.valueOf(v).trim();
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("Cannot convert to Boolean: " + v);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        throw new IllegalArgumentException("Not a date: " + v);
    }

    // Join match: null matches nothing; numbers by value; anything else by its string form.
    static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b)) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    // Key for grouping and distinct counts: numbers equal by value, dates by time.
    static Object key(Object v) {
        if (v instanceof Number) {
            return toBigDecimal(v).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    // Sort order: nulls first, numbers by value, dates by time, anything else by its string form.
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
