// Stand-in for the host platform: the data behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    /** A header field, or an entry field of the entry's current row. */
    Object getValue(String key);

    /** A field of the row at rowIndex of the entry that holds the field (header fields ignore the row). */
    Object getValue(String key, int rowIndex);

    /** Sets a header field (an entry field: of the entry's current row). */
    void setValue(String key, Object value);

    /** Sets a field of the row at rowIndex of the entry that holds the field. */
    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    /** Between beginInit and endInit no property-changed event is fired. */
    void beginInit();

    void endInit();

    void addDataModelChangeListener(IDataModelChangeListener listener);
}
