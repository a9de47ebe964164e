// Stand-in for the host platform: one conversion link, read from the target row's side.
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    /** The (target) row itself. */
    public BFRowId getId() {
        return id;
    }

    /** The source row it was converted from. */
    public BFRowId getSId() {
        return sId;
    }

    @Override
    public String toString() {
        return "BFRow[" + sId + " -> " + id + "]";
    }
}
