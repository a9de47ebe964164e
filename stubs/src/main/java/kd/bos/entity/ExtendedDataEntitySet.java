// Stand-in for the host platform: the bills of a batch, found by entity key (the bill entity, or an
// entry name giving one item per entry row).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;

public class ExtendedDataEntitySet {
    private final String mainEntityKey;
    private final List<DynamicObject> bills;

    public ExtendedDataEntitySet(String mainEntityKey, List<DynamicObject> bills) {
        this.mainEntityKey = mainEntityKey;
        this.bills = bills;
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            DynamicObject bill = bills.get(i);
            if (entityKey == null) {
                continue;
            }
            if (entityKey.equalsIgnoreCase(mainEntityKey) || entityKey.equalsIgnoreCase(bill.getDataEntityType().getName())) {
                found.add(new ExtendedDataEntity(bill, i, 0));
            } else if (bill.getDataEntityType().getProperty(entityKey) instanceof EntryProp) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(entityKey);
                for (int r = 0; r < rows.size(); r++) {
                    found.add(new ExtendedDataEntity(rows.get(r), i, r));
                }
            }
        }
        return found.toArray(new ExtendedDataEntity[0]);
    }
}
