/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.ai;

/**
 * What happened to the vouchers of bills, with its code: created, submitted, deleted, renumbered,
 * or (code "7") a voucher made elsewhere related to the bills.
 */
public enum VoucherOperation {
    Create("1"), Submit("2"), Delete("3"), AdjustBillno("4"), Relate("7");

    private final String value;

    VoucherOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
