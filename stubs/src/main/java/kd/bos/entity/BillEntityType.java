/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

/**
 * The type of a bill: a main entity with a bill number, a status and a bill type field.
 */
public class BillEntityType extends MainEntityType {

    private String billNo = "billno";
    private String billStatus = "billstatus";
    private String billType = "billtype";

    public BillEntityType(String name) {
        super(name);
    }

    /** The name of the bill number field. */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** The name of the bill status field. */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** The name of the bill type field. */
    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
