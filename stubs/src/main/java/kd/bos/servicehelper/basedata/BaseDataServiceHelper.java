// Stand-in for the host platform: which base data records the given organisations may use.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /**
     * "id in (...)" over the stored records of the entity that one of the orgs may use: a record
     * whose useorg or createorg is one of them, or one with neither set (shared by all). An empty
     * org list allows every record. includeSub is not modelled (there is no org tree here).
     */
    public static QFilter getBaseDataFilter(String entityId, List<Long> orgIds, boolean includeSub) {
        Set<String> orgs = new HashSet<>();
        if (orgIds != null) {
            for (Long org : orgIds) {
                orgs.add(String.valueOf(org));
            }
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject record : MemoryStore.all(entityId)) {
            Object useOrg = orgOf(record, "useorg");
            Object createOrg = orgOf(record, "createorg");
            boolean shared = useOrg == null && createOrg == null;
            if (orgs.isEmpty() || shared || orgs.contains(String.valueOf(useOrg)) || orgs.contains(String.valueOf(createOrg))) {
                ids.add(record.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }

    private static Object orgOf(DynamicObject record, String field) {
        if (!record.containsProperty(field)) {
            return null;
        }
        Object value = record.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "0".equals(String.valueOf(value)) ? null : value;
    }
}
