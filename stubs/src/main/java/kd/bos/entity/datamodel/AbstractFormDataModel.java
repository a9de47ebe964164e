// Stand-in for the host platform: a form's data model over one DynamicObject of the form's entity
// type; fires property-changed events to its listeners except in init mode.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public abstract class AbstractFormDataModel implements IDataModel {
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    /** A new, empty record of the entity (declared with EntityMetadataCache.declare, or learned). */
    protected AbstractFormDataModel(String entityId) {
        this(new DynamicObject(EntityMetadataCache.getDataEntityType(entityId)));
    }

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** Starts over with a new, empty record of the same type. */
    public Object createNewData() {
        dataEntity = new DynamicObject(dataEntity.getDynamicObjectType());
        currentRows.clear();
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntries is ignored in this stub, which returns the whole record, entry rows included,
     * either way. The platform's model uses the flag to decide whether the entry rows are
     * included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        EntryProp entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        int row = getEntryCurrentRowIndex(entry.getName());
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        EntryProp entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        return getEntryEntity(entry.getName()).get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntryProp entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        EntryProp entry = entryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryEntity(entry.getName()).get(rowIndex);
        DynamicProperty property = target.getDynamicObjectType().getProperty(key);
        Object oldValue = target.get(key);
        if (property instanceof MulBasedataProp) {
            value = toMulBasedata((MulBasedataProp) property, target, value);
        }
        target.set(key, value);
        Object newValue = target.get(key);
        if (initDepth > 0 || same(oldValue, newValue)) {
            return;
        }
        if (property == null) {
            property = target.getDynamicObjectType().getProperty(key);
        }
        ChangeData change = new ChangeData(target, entry == null ? 0 : rowIndex, oldValue, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(this, property, new ChangeData[]{change});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    /** Ids (or records) given for a multiple reference become its rows; null clears it. */
    private static Object toMulBasedata(MulBasedataProp property, DynamicObject owner, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), owner);
        List<Object> items = new ArrayList<>();
        if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                items.add(item);
            }
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null) {
            items.add(value);
        }
        for (Object item : items) {
            rows.addNew().set("fbasedataid", item);
        }
        return rows;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(String.valueOf(((DynamicObject) a).getPkValue()), String.valueOf(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** The entry whose rows hold the field; null for a header field (or an unknown one). */
    private EntryProp entryOf(String key) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(key) != null) {
                return (EntryProp) property;
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(), 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(), rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        if (row.containsProperty("seq")) {
            row.set("seq", rows.size());
        }
        int index = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    /** Adds one row per row index of the setter, with its values; returns the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[setter.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            if (row.containsProperty("seq")) {
                row.set("seq", rows.size());
            }
            for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
                row.set(value.getKey(), value.getValue());
            }
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        setEntryCurrentRowIndex(entryKey, 0);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

}
