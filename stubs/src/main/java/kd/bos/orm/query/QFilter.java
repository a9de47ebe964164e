// Stand-in for the host platform: a filter condition (property, operator, value) with nested
// and/or conditions, evaluated in memory against a record and its entry row.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Conditions are checked here in memory by test() against a path resolver, whereas the platform's
 * QFilter is rendered into SQL and evaluated by the database.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final Object[] params;
    private final boolean expressionOnly;
    private transient Expression expression;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, false);
    }

    private QFilter(String property, String cp, Object value, Object[] params, boolean expressionOnly) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
        this.params = params;
        this.expressionOnly = expressionOnly;
    }

    /** A condition written as an expression ("abs(qty) > ? and billstatus = 'C'"). */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, null, null, params, true);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** The nested conditions; with deep, also those nested inside them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (deep) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    private Expression expression() {
        if (expression == null) {
            expression = Expression.parse(property);
        }
        return expression;
    }

    /** Every property path the condition reads, nested ones included. */
    public Set<String> getPaths() {
        Set<String> paths = new LinkedHashSet<>(expression().paths());
        for (QFilterNest nest : nests) {
            paths.addAll(nest.getFilter().getPaths());
        }
        return paths;
    }

    /** Evaluates the condition; paths resolves a property path to its value. Nests apply left to right. */
    public boolean test(Function<String, Object> paths) {
        boolean result = testOwn(paths);
        for (QFilterNest nest : nests) {
            result = "and".equals(nest.op) ? result && nest.getFilter().test(paths) : result || nest.getFilter().test(paths);
        }
        return result;
    }

    private boolean testOwn(Function<String, Object> paths) {
        if (expressionOnly) {
            return Expression.truthy(expression().eval(paths, params));
        }
        Object left = pk(expression().eval(paths, null));
        Object right = pk(value);
        switch (cp) {
            case "=":
                return left == null ? blank(right) : right != null && same(left, right);
            case "!=":
            case "<>":
                return left == null ? !blank(right) : right == null || !same(left, right);
            case ">":
                return left != null && right != null && compare(left, right) > 0;
            case ">=":
                return left != null && right != null && compare(left, right) >= 0;
            case "<":
                return left != null && right != null && compare(left, right) < 0;
            case "<=":
                return left != null && right != null && compare(left, right) <= 0;
            case "in":
                return left != null && contains(right, left);
            case "not in":
                return left == null || !contains(right, left);
            case "like":
                return left != null && right != null && like(String.valueOf(left), String.valueOf(right));
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    /** SQL "like": % matches any run of characters, _ any one character; the rest is literal. */
    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches("(?s)" + regex);
    }

    /** An unset field reads as the store's default: false, zero or empty text. */
    private static boolean blank(Object value) {
        BigDecimal number = number(value);
        return Boolean.FALSE.equals(value) || "".equals(value) || number != null && number.signum() == 0;
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean contains(Object values, Object item) {
        Collection<?> list;
        if (values instanceof Collection) {
            list = (Collection<?>) values;
        } else if (values != null && values.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(values); i++) {
                items.add(Array.get(values, i));
            }
            list = items;
        } else {
            list = Arrays.asList(values);
        }
        for (Object candidate : list) {
            candidate = pk(candidate);
            if (candidate != null && same(item, candidate)) {
                return true;
            }
        }
        return false;
    }

    static boolean same(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    static int compare(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(expressionOnly ? property : property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.op).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
