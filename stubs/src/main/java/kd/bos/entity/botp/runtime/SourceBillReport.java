/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.runtime;

/**
 * The outcome of a push for one source bill: converted, or left out with the reason.
 */
public class SourceBillReport {

    private Object billId;
    private String billNo;
    private boolean success = true;
    private String message = "";

    public SourceBillReport() {
    }

    public SourceBillReport(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** Marks the bill as failed and keeps the reason. */
    public void fail(String message) {
        this.success = false;
        this.message = message;
    }

    @Override
    public String toString() {
        return (billNo == null ? String.valueOf(billId) : billNo) + (success ? ": OK" : ": " + message);
    }
}
