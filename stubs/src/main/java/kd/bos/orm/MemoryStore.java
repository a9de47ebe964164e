// Stand-in for the host platform: the in-memory store of records by entity, and the query engine
// behind the query, load, save and delete helpers.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.Expression;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    /**
     * Records live only in this process-wide map, keyed by table name and then by the primary key
     * as a string, and they are lost on clear or when the process ends, whereas the host keeps
     * them in its database.
     */
    private static final Map<String, Map<Object, DynamicObject>> BILLS = new ConcurrentHashMap<>();
    /** entity -> the entity whose table it shares */
    private static final Map<String, String> SHARED_TABLES = new ConcurrentHashMap<>();
    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+(\\w+(?:\\.\\w+)*)$");
    private static final Pattern SPACE_ALIAS = Pattern.compile("(?s)^(.*\\S)\\s+(\\w+(?:\\.\\w+)*)$");

    private MemoryStore() {
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return BILLS.computeIfAbsent(tableName(entity), k -> new LinkedHashMap<>());
    }

    /** Some forms are views of one bill kept in one table: scp_receipt (the supplier's) of pur_receipt. */
    public static void shareTable(String entity, String tableOfEntity) {
        SHARED_TABLES.put(entity.toLowerCase(), tableOfEntity.toLowerCase());
    }

    private static String tableName(String entity) {
        return SHARED_TABLES.getOrDefault(entity.toLowerCase(), entity.toLowerCase());
    }

    public static void clear() {
        BILLS.clear();
        SHARED_TABLES.clear();
    }

    /** Stores a copy of the record; new records and entry rows get ids first. */
    public static synchronized Object save(DynamicObject bill) {
        assignIds(bill);
        Map<Object, DynamicObject> table = table(bill.getDataEntityType().getName());
        table.put(key(bill.getPkValue()), copy(bill));
        return bill.getPkValue();
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk)) || "".equals(pk)) {
            obj.set("id", DB.genGlobalLongId());
        }
        // A stored record and each of its entry rows count as loaded from the database.
        obj.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static Object key(Object pk) {
        return String.valueOf(pk);
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> table = BILLS.get(tableName(entity));
        return table == null || pk == null ? null : table.get(key(pk));
    }

    public static synchronized boolean remove(String entity, Object pk) {
        Map<Object, DynamicObject> table = BILLS.get(tableName(entity));
        return table != null && table.remove(key(pk)) != null;
    }

    public static synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> table = BILLS.get(tableName(entity));
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    /** A deep copy: entries are copied, references point at the stored record where there is one. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject target = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty property : new ArrayList<>(src.getDataEntityType().getProperties())) {
            String name = property.getName();
            Object value = src.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
            } else if (value instanceof DynamicObject && property instanceof BasedataProp) {
                DynamicObject stored = find(((BasedataProp) property).getBaseEntityId(), ((DynamicObject) value).getPkValue());
                target.set(name, stored != null ? stored : value);
            } else {
                target.set(name, value);
            }
        }
        target.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return target;
    }

    /** Whole records (copies) that have a header or entry row passing every filter, in order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<Row> rows = rows(entity, filters, new ArrayList<>(), orderBy);
        Set<DynamicObject> bills = new LinkedHashSet<>();
        for (Row row : rows) {
            bills.add(row.bill);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : bills) {
            result.add(copy(bill));
        }
        return result;
    }

    /** Flat rows: one per entry row when the select or a filter names an entry (one per combination of rows when
     * several entries are named; one per sub-entry row when a sub-entry is named), else one per record. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy,
            int top, boolean distinct) {
        List<String[]> columns = parseSelect(select);
        List<String> paths = new ArrayList<>();
        List<Expression> expressions = new ArrayList<>();
        for (String[] column : columns) {
            expressions.add(Expression.parse(column[0]));
            paths.addAll(expressions.get(expressions.size() - 1).paths());
        }
        List<Row> rows = rows(entity, filters, paths, orderBy);
        // As in the host, an entry's own id column ("materialentry.id") reads 0 on the one row of a
        // record that has no rows in that entry (filters still see it as null).
        Set<String> entryIds = new LinkedHashSet<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (property instanceof EntryProp) {
                entryIds.add(property.getName().toLowerCase() + ".id");
            }
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] column : columns) {
            type.addProperty(new DynamicProperty(column[1]));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Row row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(type);
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                Object value = expressions.get(i).eval(row, null);
                if (value == null && entryIds.contains(columns.get(i)[0].toLowerCase())) {
                    value = 0L;
                }
                out.set(columns.get(i)[1], value);
                values.add(value);
            }
            if (!distinct || seen.add(values)) {
                result.add(out);
            }
        }
        return result;
    }

    /** Splits a select list into {expression, column name} pairs. */
    static List<String[]> parseSelect(String select) {
        List<String[]> columns = new ArrayList<>();
        if (select == null || select.trim().isEmpty()) {
            columns.add(new String[]{"id", "id"});
            return columns;
        }
        int depth = 0;
        StringBuilder item = new StringBuilder();
        for (char c : (select + ",").toCharArray()) {
            if (c == ',' && depth == 0) {
                String text = item.toString().trim();
                item.setLength(0);
                if (!text.isEmpty()) {
                    columns.add(column(text));
                }
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            item.append(c);
        }
        return columns;
    }

    private static String[] column(String text) {
        Matcher as = AS_ALIAS.matcher(text);
        if (as.matches()) {
            return new String[]{as.group(1).trim(), as.group(2)};
        }
        Matcher space = SPACE_ALIAS.matcher(text);
        if (space.matches() && !space.group(1).trim().matches(".*[-+*/(,=<>!]$")) {
            return new String[]{space.group(1).trim(), space.group(2)};
        }
        return new String[]{text, text};
    }

    private static List<Row> rows(String entity, QFilter[] filters, List<String> paths, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    all.addAll(filter.getPaths());
                }
            }
        }
        List<String[]> order = parseOrder(orderBy);
        for (String[] item : order) {
            all.add(item[0]);
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String path : all) {
            DynamicProperty property = type.getProperty(path.split("\\.")[0]);
            if (property instanceof EntryProp) {
                entries.add(property.getName().toLowerCase());
            }
        }
        // a path "entry.subentry.field" names a sub-entry of a named entry (kept as "entry.subentry")
        Set<String> subEntries = new LinkedHashSet<>();
        for (String path : all) {
            String[] segments = path.toLowerCase().split("\\.");
            if (segments.length > 2 && entries.contains(segments[0])) {
                DynamicProperty property = ((EntryProp) type.getProperty(segments[0])).getItemType().getProperty(segments[1]);
                if (property instanceof EntryProp) {
                    subEntries.add(segments[0] + "." + property.getName().toLowerCase());
                }
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject bill : all(entity)) {
            // one row per combination of the named entries' rows (an empty entry gives one null row)
            List<Map<String, DynamicObject>> combinations = new ArrayList<>();
            combinations.add(new LinkedHashMap<>());
            for (String entry : entries) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(entry);
                for (Map<String, DynamicObject> combination : combinations) {
                    for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                        Map<String, DynamicObject> rowsOfEntries = new LinkedHashMap<>(combination);
                        rowsOfEntries.put(entry, entryRow);
                        next.add(rowsOfEntries);
                    }
                }
                combinations = next;
            }
            for (String subEntry : subEntries) {
                String[] names = subEntry.split("\\.");
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> combination : combinations) {
                    DynamicObject parentRow = combination.get(names[0]);
                    List<DynamicObject> subRows = parentRow == null ? Collections.<DynamicObject>emptyList()
                            : parentRow.getDynamicObjectCollection(names[1]);
                    for (DynamicObject subRow : subRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : subRows) {
                        Map<String, DynamicObject> rowsOfEntries = new LinkedHashMap<>(combination);
                        rowsOfEntries.put(subEntry, subRow);
                        next.add(rowsOfEntries);
                    }
                }
                combinations = next;
            }
            for (Map<String, DynamicObject> combination : combinations) {
                rows.add(new Row(bill, combination));
            }
        }
        if (filters != null) {
            rows.removeIf(row -> {
                for (QFilter filter : filters) {
                    if (filter != null && !filter.test(row)) {
                        return true;
                    }
                }
                return false;
            });
        }
        Comparator<Row> comparator = null;
        for (String[] item : order) {
            Comparator<Row> next = Comparator.comparing(row -> row.apply(item[0]), MemoryStore::compareNullsFirst);
            next = "desc".equals(item[1]) ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator != null) {
            rows.sort(comparator);
        }
        return rows;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    order.add(new String[]{parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
                }
            }
        }
        return order;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** A record with one row of each named entry; resolves property paths, giving ids for references. */
    private static final class Row implements Function<String, Object> {
        private final DynamicObject bill;
        private final Map<String, DynamicObject> entryRows;

        Row(DynamicObject bill, Map<String, DynamicObject> entryRows) {
            this.bill = bill;
            this.entryRows = entryRows;
        }

        @Override
        public Object apply(String path) {
            String[] segments = path.split("\\.");
            Object current = bill;
            int start = 0;
            String subEntry = segments.length > 2 ? (segments[0] + "." + segments[1]).toLowerCase() : null;
            if (subEntry != null && entryRows.containsKey(subEntry)) {
                current = entryRows.get(subEntry);
                start = 2;
            } else if (entryRows.containsKey(segments[0].toLowerCase())) {
                current = entryRows.get(segments[0].toLowerCase());
                start = 1;
            }
            for (int i = start; i < segments.length && current != null; i++) {
                if (!(current instanceof DynamicObject)) {
                    return null;
                }
                DynamicObject obj = (DynamicObject) current;
                current = "id".equalsIgnoreCase(segments[i]) ? obj.getPkValue() : obj.get(segments[i]);
            }
            if (current instanceof DynamicObject) {
                return ((DynamicObject) current).getPkValue();
            }
            if (current instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) current).getDynamicObjectType().getProperty("fbasedataid") != null) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) current) {
                    ids.add(item.get("fbasedataid") instanceof DynamicObject ? item.getDynamicObject("fbasedataid").getPkValue() : null);
                }
                return ids;
            }
            return current;
        }
    }
}
