/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.BFRowId;

/**
 * Raised for each write-back item and link after the amount of a target row was committed to its
 * source row.
 */
public class AfterCommitAmountEventArgs {

    private final DynamicObjectType srcSubMainType;
    private final String srcFieldKey;
    private final DynamicObject srcActiveRow;
    private final BFRowId targetRowId;
    private final DynamicObject targetActiveRow;
    private final BigDecimal currVal;

    public AfterCommitAmountEventArgs(DynamicObjectType srcSubMainType, String srcFieldKey, DynamicObject srcActiveRow,
            BFRowId targetRowId, DynamicObject targetActiveRow, BigDecimal currVal) {
        this.srcSubMainType = srcSubMainType;
        this.srcFieldKey = srcFieldKey;
        this.srcActiveRow = srcActiveRow;
        this.targetRowId = targetRowId;
        this.targetActiveRow = targetActiveRow;
        this.currVal = currVal;
    }

    /** The type of the source bill. */
    public DynamicObjectType getSrcSubMainType() {
        return srcSubMainType;
    }

    /** The source field the amount is written to. */
    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    /** The source row (an entry row, whose parent is the bill, or the bill itself). */
    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public BFRowId getTargetRowId() {
        return targetRowId;
    }

    /** The target row (an entry row or the bill), null when it is no longer there. */
    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    /** The amount this write-back commits: the change of the target field since the link's last write-back. */
    public BigDecimal getCurrVal() {
        return currVal;
    }
}
