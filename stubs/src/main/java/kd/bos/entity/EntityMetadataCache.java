// Stand-in for the host platform: the registry of entity types. Whoever puts data in may declare a
// type; a form's entity starts from its shipped layout; any other entity gets an empty type that
// learns its fields from the values set.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormLayout;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** An entity not yet known starts from its form's shipped layout, when it has one. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(), k -> {
            BillEntityType type = new BillEntityType(entityNumber);
            String fields = FormLayout.fields(entityNumber);
            if (fields != null) {
                addFields(type, fields);
            }
            return type;
        });
    }

    /**
     * Declares an entity's fields: "billno,supplier=bd_supplier,warehouses[]=bd_warehouse,
     * materialentry(material=bd_material,qty)" gives a text field, a reference, a multiple
     * reference and an entry with its fields.
     */
    public static MainEntityType declare(String entityNumber, String fields) {
        MainEntityType type = getDataEntityType(entityNumber);
        addFields(type, fields);
        return type;
    }

    public static void clear() {
        TYPES.clear();
    }

    private static void addFields(DynamicObjectType type, String fields) {
        for (String item : splitTop(fields)) {
            int paren = item.indexOf('(');
            if (paren > 0) {
                String entryName = item.substring(0, paren).trim();
                EntityType itemType = new EntityType(entryName);
                addFields(itemType, item.substring(paren + 1, item.lastIndexOf(')')));
                type.addProperty(new EntryProp(entryName, itemType));
            } else if (item.contains("[]=")) {
                String[] parts = item.split("\\[]=");
                type.addProperty(new MulBasedataProp(parts[0].trim(), parts[1].trim()));
            } else if (item.contains("=")) {
                String[] parts = item.split("=");
                type.addProperty(new BasedataProp(parts[0].trim(), parts[1].trim()));
            } else {
                type.addProperty(new DynamicProperty(item));
            }
        }
    }

    private static List<String> splitTop(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == ',' && depth == 0) {
                items.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            current.append(c);
        }
        items.add(current.toString().trim());
        items.removeIf(String::isEmpty);
        return items;
    }
}
