// Stand-in for the host platform: the id of a bill row in the conversion links (bill id, entry row id).
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public String toString() {
        return billId + "/" + entryId;
    }
}
