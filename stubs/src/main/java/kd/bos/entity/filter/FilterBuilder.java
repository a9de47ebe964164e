// Stand-in for the host platform: turns a saved FilterCondition into a QFilter on an entity.
// Rows are joined left to right by their logic ("0"/"and", "1"/"or"), brackets group rows.
// compareType may be an operator ("=", "!=", ">", ">=", "<", "<=", "in", "not in", "is null",
// "is not null"), an operator name (EQUAL, NOTEQUAL, GREATER, GREATEROREQUAL, LESS, LESSOREQUAL,
// IN, NOTIN, ISNULL, ISNOTNULL) or one of the host's codes "67" (equal) and "83" (not equal);
// anything else fails plainly. A value given as [{"value": v}, ...] is one value or a list.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private static final Map<String, String> OPERATORS = new HashMap<>();

    static {
        for (String op : new String[]{"=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "is null", "is not null"}) {
            OPERATORS.put(op, op);
        }
        OPERATORS.put("equal", "=");
        OPERATORS.put("notequal", "!=");
        OPERATORS.put("greater", ">");
        OPERATORS.put("greaterorequal", ">=");
        OPERATORS.put("less", "<");
        OPERATORS.put("lessorequal", "<=");
        OPERATORS.put("notin", "not in");
        OPERATORS.put("isnull", "is null");
        OPERATORS.put("isnotnull", "is not null");
        OPERATORS.put("67", "=");
        OPERATORS.put("83", "!=");
    }

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private int position;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (condition != null && condition.getFilterRow() != null) {
            for (Map<String, Object> row : condition.getFilterRow()) {
                rows.add(new HashMap<>(row));
            }
        }
        position = 0;
        qFilter = rows.isEmpty() ? null : group(rows);
    }

    /** null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    private QFilter group(List<Map<String, Object>> rows) {
        QFilter result = null;
        String logic = "and";
        while (position < rows.size()) {
            Map<String, Object> row = rows.get(position);
            QFilter item;
            int open = brackets(row.get("leftBracket"), '(');
            if (open > 0) {
                row.put("leftBracket", repeat('(', open - 1));
                item = group(rows);
            } else {
                item = condition(row);
                position++;
            }
            result = result == null ? item : "or".equals(logic) ? result.or(item) : result.and(item);
            Map<String, Object> last = rows.get(position - 1);
            logic = logicOf(last.get("logic"));
            int close = brackets(last.get("rightBracket"), ')');
            if (close > 0) {
                last.put("rightBracket", repeat(')', close - 1));
                return result;
            }
        }
        return result;
    }

    private static QFilter condition(Map<String, Object> row) {
        String field = String.valueOf(row.get("fieldName"));
        String code = String.valueOf(row.get("compareType")).trim().toLowerCase(Locale.ROOT);
        String op = OPERATORS.get(code);
        if (op == null) {
            throw new IllegalArgumentException("compare type not supported: " + row.get("compareType"));
        }
        return new QFilter(field, op, value(row.get("value"), op));
    }

    private static Object value(Object raw, String op) {
        List<Object> values = new ArrayList<>();
        if (raw instanceof Collection) {
            for (Object item : (Collection<?>) raw) {
                values.add(item instanceof Map ? ((Map<?, ?>) item).get("value") : item);
            }
        } else if (raw instanceof Map) {
            values.add(((Map<?, ?>) raw).get("value"));
        } else if (raw != null) {
            values.add(raw);
        }
        if (op.endsWith("in")) {
            return values;
        }
        return values.isEmpty() ? null : values.get(0);
    }

    private static String logicOf(Object logic) {
        String text = logic == null ? "" : String.valueOf(logic).trim().toLowerCase(Locale.ROOT);
        return "1".equals(text) || "or".equals(text) ? "or" : "and";
    }

    private static int brackets(Object text, char c) {
        int n = 0;
        if (text != null) {
            for (char ch : String.valueOf(text).toCharArray()) {
                n += ch == c ? 1 : 0;
            }
        }
        return n;
    }

    private static String repeat(char c, int n) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < n; i++) {
            text.append(c);
        }
        return text.toString();
    }
}
