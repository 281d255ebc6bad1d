/*
 * Deprecated link from a bill object to a source bill id and a list of row ids, with a flag for
 * the AR side.
 */
package kd.fi.arapcommon.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

@Deprecated
public class RelationShip {
    private static final long serialVersionUID = 4438743051926418315L;
    private DynamicObject bill;
    private long srcBillId;
    /**
     * Starts as an empty list with room for two; setBillRowIds replaces it, and a null list would
     * make isNotEmpty throw NullPointerException.
     */
    private List<Long> billRowIds = new ArrayList<>(2);
    private boolean isAr = false;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public List<Long> getBillRowIds() {
        return billRowIds;
    }

    public void setBillRowIds(List<Long> billRowIds) {
        this.billRowIds = billRowIds;
    }

    public boolean isAr() {
        return isAr;
    }

    public void setAr(boolean ar) {
        isAr = ar;
    }

    /**
     * True only when all three hold: bill is set, srcBillId is not 0, and there is at least one
     * row id; srcBillId 0 gives false even when rows exist.
     */
    public boolean isNotEmpty() {
        return (bill != null && srcBillId != 0 && !billRowIds.isEmpty());
    }
}
