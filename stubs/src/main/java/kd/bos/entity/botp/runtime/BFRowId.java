/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.runtime;

import java.util.Objects;

/**
 * Identifies one row that takes part in a link: the table of its entry (or bill head), the table of
 * its bill, the bill id and the entry row id (the bill id again for a bill-head link).
 */
public class BFRowId {

    private Long tableId;
    private Long mainTableId;
    private Long billId;
    private Long entryId;

    public BFRowId() {
    }

    public BFRowId(Long tableId, Long billId, Long entryId) {
        this(tableId, tableId, billId, entryId);
    }

    public BFRowId(Long tableId, Long mainTableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    public void setTableId(Long tableId) {
        this.tableId = tableId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public void setMainTableId(Long mainTableId) {
        this.mainTableId = mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) o;
        return Objects.equals(tableId, other.tableId) && Objects.equals(billId, other.billId)
                && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, billId, entryId);
    }

    @Override
    public String toString() {
        return "BFRowId[table=" + tableId + ", main=" + mainTableId + ", bill=" + billId + ", entry=" + entryId + "]";
    }
}
