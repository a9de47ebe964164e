/*
 * Turns nested filter maps into QFilter arrays and runs the platform load and query helpers with
 * them, so callers can build conditions as plain maps. Every public query method converts its map
 * through map2QFilter, which walks each field and its conditions and lets toQFilter turn each
 * operator into one QFilter or none.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * ORM 查询工具类。
 * A filter map has the form {fieldPath: {operator: value}}, e.g. {"materialentry.poentryid": {"in": ids}};
 * every field/operator pair becomes one condition and all conditions are and-ed. Besides the
 * QFilter operators ("=", "!=", ">", ">=", "<", "<=", "in", ...) it takes "like" (the value is
 * matched anywhere unless it already holds a %), "match" (equal to the value) and "qfilter", whose
 * value is a ready QFilter and whose field key is only a label.
 */
public class ORMUtil {

    /**
     * Operator names are matched ignoring case and surrounding spaces, so " LIKE " and "Qfilter"
     * are recognised too.
     */
    private static final String OP_QFILTER = "qfilter";

    private static final String OP_LIKE = "like";

    private static final String OP_MATCH = "match";

    /**
     * Only static helpers; the private constructor prevents instances.
     */
    private ORMUtil() {
    }

    /**
     * 加载满足条件的完整单据
     */
    public static DynamicObject[] load(String entity, String selectFields, Map<String, Map<String, Object>> filterMap) {
        return BusinessDataServiceHelper.load(entity, selectFields, map2QFilter(filterMap));
    }

    /**
     * 加载满足条件的完整单据，按 orderBy 排序
     */
    public static DynamicObject[] load(String entity, String selectFields, Map<String, Map<String, Object>> filterMap,
            String orderBy) {
        return BusinessDataServiceHelper.load(entity, selectFields, map2QFilter(filterMap), orderBy);
    }

    /**
     * 查询平铺数据
     */
    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String fields,
            Map<String, Map<String, Object>> filterMap) {
        return QueryServiceHelper.query(entity, fields, map2QFilter(filterMap));
    }

    /**
     * 查询平铺数据，按 orderBy 排序
     */
    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String fields,
            Map<String, Map<String, Object>> filterMap, String orderBy) {
        return QueryServiceHelper.query(entity, fields, map2QFilter(filterMap), orderBy);
    }

    /**
     * 新建空的单据对象
     */
    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * 查询 DataSet；调用方负责关闭
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        // The order-by argument is null, so rows come back in whatever order the query yields.
        return QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, null);
    }

    /**
     * 过滤条件 Map 转 QFilter 数组。A null or empty map gives an empty array; a null "qfilter"
     * value adds no condition.
     */
    public static QFilter[] map2QFilter(Map<String, Map<String, Object>> filterMap) {
        List<QFilter> filters = new ArrayList<>();
        // A null map returns at once; an empty map runs no loop and ends with the same empty
        // array.
        if (filterMap == null) {
            return new QFilter[0];
        }
        for (Map.Entry<String, Map<String, Object>> field : filterMap.entrySet()) {
            // A field whose condition map is null adds nothing and does not fail.
            if (field.getValue() == null) {
                continue;
            }
            for (Map.Entry<String, Object> condition : field.getValue().entrySet()) {
                QFilter filter = toQFilter(field.getKey(), condition.getKey(), condition.getValue());
                // toQFilter returns null only for a qfilter entry whose value is not a QFilter, so
                // such entries are dropped silently.
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    private static QFilter toQFilter(String field, String operator, Object value) {
        // A null operator means equality; any other operator is trimmed, so " in " becomes "in".
        String op = operator == null ? "=" : operator.trim();
        if (OP_QFILTER.equalsIgnoreCase(op)) {
            // The field key is not used here; any value that is not a QFilter, null included,
            // gives no condition.
            return value instanceof QFilter ? (QFilter) value : null;
        }
        if (OP_MATCH.equalsIgnoreCase(op)) {
            // match is rewritten as equality, so {name: {match: "A"}} filters on name = "A".
            return new QFilter(field, "=", value);
        }
        // Only a non-null value without % gets wrapped: "abc" becomes "%abc%". "ab%" and a null
        // value fall through to the plain filter below.
        if (OP_LIKE.equalsIgnoreCase(op) && value != null && !String.valueOf(value).contains("%")) {
            return new QFilter(field, OP_LIKE, "%" + value + "%");
        }
        // Every other operator, including a like that was not wrapped, goes to QFilter in its
        // trimmed form and original case.
        return new QFilter(field, op, value);
    }
}
