// Stand-in for the host platform: a record whose values are kept by property name (ignoring case).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.MemoryStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** A name may be a path through references ("supplier.number", "org.id"). */
    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key) || type.getProperty(name) != null) {
            Object value = values.get(key);
            if (value == null) {
                DynamicProperty property = type.getProperty(name);
                if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                    return getDynamicObjectCollection(name);
                }
            }
            return value;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) head;
                return "id".equals(rest) ? ref.getPkValue() : ref.get(rest);
            }
        }
        return null;
    }

    public Object get(DynamicProperty property) {
        return get(property.getName());
    }

    /**
     * An unknown name adds a new property here, typed from the value set; the platform's types
     * have their properties fixed by metadata.
     */
    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            property = type.addProperty(learn(name, value));
        }
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = reference(((BasedataProp) property).getBaseEntityId(), value);
        }
        if (value instanceof DynamicObjectCollection && property instanceof EntryProp) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(name.toLowerCase(), value);
    }

    private static DynamicProperty learn(String name, Object value) {
        if (value instanceof DynamicObject) {
            return new BasedataProp(name, ((DynamicObject) value).getDynamicObjectType().getName());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            return new EntryProp(name, itemType instanceof EntityType ? (EntityType) itemType : new EntityType(name));
        }
        return new DynamicProperty(name);
    }

    /** An id set on a reference field becomes the stored record, or a bare record with that id. */
    private static DynamicObject reference(String entity, Object id) {
        DynamicObject stored = MemoryStore.find(entity, id);
        if (stored != null) {
            return stored;
        }
        DynamicObject bare = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        bare.values.put("id", id);
        return bare;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        if (id == null && type.getProperty("id") == null && !(type instanceof EntityType)) {
            return null;
        }
        return id == null ? Long.valueOf(0L) : id;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(toNumber(value)));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    /** An entry or multiple-reference field never reads as null: an empty collection is made. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name.toLowerCase());
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicProperty property = type.getProperty(name);
        DynamicObjectType itemType;
        if (property instanceof EntryProp) {
            itemType = ((EntryProp) property).getItemType();
        } else if (property instanceof MulBasedataProp) {
            itemType = ((MulBasedataProp) property).getItemType();
        } else {
            itemType = new EntityType(name);
            type.addProperty(new EntryProp(name, (EntityType) itemType));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(name.toLowerCase(), rows);
        return rows;
    }

    private static Number toNumber(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
