// Stand-in for the host platform: cloning of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class OrmUtils {
    private OrmUtils() {
    }

    /**
     * A copy of the record of the same type: entry rows are copied, references are shared.
     * onlyDbProperty is not modelled (every property is stored); clearPrimaryKeyValue drops the ids.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if (clearPrimaryKeyValue && "id".equalsIgnoreCase(name)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else {
                target.set(name, value);
            }
        }
        return target;
    }
}
