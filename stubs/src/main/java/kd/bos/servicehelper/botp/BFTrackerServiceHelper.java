// Stand-in for the host platform: the conversion links (source row → target row) recorded by pushes,
// read back from either side. Links whose target bill is not in the store are not returned.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.MemoryStore;

public class BFTrackerServiceHelper {
    private static final List<Link> LINKS = new ArrayList<>();

    private record Link(String srcEntity, Long srcBillId, Long srcEntryId, String tgtEntity, Long tgtBillId, Long tgtEntryId) {
    }

    public static synchronized void addLink(String srcEntity, Long srcBillId, Long srcEntryId, String tgtEntity,
            Long tgtBillId, Long tgtEntryId) {
        LINKS.add(new Link(srcEntity, srcBillId, srcEntryId, tgtEntity, tgtBillId, tgtEntryId));
    }

    public static synchronized void clear() {
        LINKS.clear();
    }

    /** Links from these source entry rows. */
    public static List<BFRow> loadTargetRowIds(String srcEntity, String srcEntryKey, Long[] srcEntryIds) {
        // srcEntryKey is ignored here, as are the option and targetEntryKey below, so links match
        // on entity and id alone; the platform reads the links of the named entry.
        Set<Long> ids = ids(srcEntryIds);
        return find(l -> l.srcEntity.equalsIgnoreCase(srcEntity) && ids.contains(l.srcEntryId));
    }

    /** Links from these source bills. */
    public static List<BFRow> loadTargetRowIds(String srcEntity, Long[] srcBillIds, OperateOption option) {
        Set<Long> ids = ids(srcBillIds);
        return find(l -> l.srcEntity.equalsIgnoreCase(srcEntity) && ids.contains(l.srcBillId));
    }

    /** Links into these target entry rows. */
    public static List<BFRow> loadSourceRowIds(String targetEntity, String targetEntryKey, Long[] targetEntryIds) {
        Set<Long> ids = ids(targetEntryIds);
        return find(l -> l.tgtEntity.equalsIgnoreCase(targetEntity) && ids.contains(l.tgtEntryId));
    }

    private static synchronized List<BFRow> find(Predicate<Link> match) {
        List<BFRow> rows = new ArrayList<>();
        for (Link link : LINKS) {
            if (match.test(link) && MemoryStore.find(link.tgtEntity, link.tgtBillId) != null) {
                rows.add(new BFRow(new BFRowId(link.tgtBillId, link.tgtEntryId), new BFRowId(link.srcBillId, link.srcEntryId)));
            }
        }
        return rows;
    }

    private static Set<Long> ids(Long[] values) {
        Set<Long> ids = new HashSet<>();
        if (values != null) {
            for (Long value : values) {
                if (value != null) {
                    ids.add(value);
                }
            }
        }
        return ids;
    }
}
