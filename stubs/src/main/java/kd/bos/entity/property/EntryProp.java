// Stand-in for the host platform: an entry (grid of rows) of a bill.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
