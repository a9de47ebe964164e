// Stand-in for the host platform: the conversion report of one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(Object billId, String billNo, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
