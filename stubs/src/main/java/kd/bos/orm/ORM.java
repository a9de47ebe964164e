// Stand-in for the host platform: queries over the in-memory store as rows or data sets.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return MemoryStore.query(entity, select, filters, null, -1, false);
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters) {
        return queryDataSet(algoKey, entity, select, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, null);
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy,
            Integer top) {
        return toDataSet(algoKey, MemoryStore.query(entity, select, filters, orderBy, top == null ? -1 : top, false));
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy,
            Integer top, WithDistinctable distinct) {
        return toDataSet(algoKey, MemoryStore.query(entity, select, filters, orderBy, top == null ? -1 : top, distinct != null));
    }

    private static DataSet toDataSet(String algoKey, DynamicObjectCollection rows) {
        List<IDataEntityProperty> properties = rows.getDynamicObjectType().getProperties();
        Field[] fields = new Field[properties.size()];
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(properties.get(i).getName());
            }
            data.add(values);
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(properties.get(i).getName(), typeOf(data, i));
        }
        return Algo.create(algoKey).createDataSet(data, new RowMeta(fields));
    }

    /**
     * Column types are inferred from the first value in the column that is a Long, Integer,
     * BigDecimal, String, Date or Boolean, so Integer columns become LongType and a column with no
     * rows, or with only null or other values, becomes AnyType; the platform ORM instead takes
     * column types from the entity's field metadata.
     */
    private static DataType typeOf(List<Object[]> data, int index) {
        for (Object[] values : data) {
            Object value = values[index];
            if (value instanceof Long || value instanceof Integer) {
                return DataType.LongType;
            } else if (value instanceof java.math.BigDecimal) {
                return DataType.BigDecimalType;
            } else if (value instanceof String) {
                return DataType.StringType;
            } else if (value instanceof Date) {
                return DataType.DateType;
            } else if (value instanceof Boolean) {
                return DataType.BooleanType;
            }
        }
        return DataType.AnyType;
    }

    /** Plain records keyed by the data set's column names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        RowMeta meta = dataSet.getRowMeta();
        DynamicObjectType type = new DynamicObjectType("plain");
        for (Field field : meta.getFields()) {
            type.addProperty(new DynamicProperty(field.getName()));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < meta.getFields().length; i++) {
                obj.set(meta.getFields()[i].getName(), row.get(i));
            }
            result.add(obj);
        }
        return result;
    }
}
