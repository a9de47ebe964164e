// Stand-in for the host platform: the data behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    DynamicObject getDataEntity(boolean includeEntries);

    /** Sets a header field. */
    void setValue(String key, Object value);

    /** Sets a field of the row at rowIndex of the entry that holds the field. */
    void setValue(String key, Object value, int rowIndex);
}
