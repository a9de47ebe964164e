// Stand-in for the host platform: a plain value property of a dynamic type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private int ordinal;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(this);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
