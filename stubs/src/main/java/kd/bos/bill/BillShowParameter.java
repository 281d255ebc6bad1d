/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Opens a bill form: a new bill, or the bill of the given primary key.
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    /** Sets the bill status and the matching form status. */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus == BillOperationStatus.ADDNEW) {
            setStatus(OperationStatus.ADDNEW);
        } else if (billStatus == BillOperationStatus.EDIT) {
            setStatus(OperationStatus.EDIT);
        } else {
            setStatus(OperationStatus.VIEW);
        }
    }
}
