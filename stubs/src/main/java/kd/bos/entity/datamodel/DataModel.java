// Stand-in for the host platform: the plain data model a form view is created with.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class DataModel extends AbstractFormDataModel {
    /** A new, empty record of the entity (declare its fields with EntityMetadataCache.declare). */
    public DataModel(String entityId) {
        super(entityId);
    }

    /** A model over an existing record (for example one loaded from the store). */
    public DataModel(DynamicObject dataEntity) {
        super(dataEntity);
    }
}
