/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;

/**
 * A write-back plug-in: when a target bill of a write-back rule is saved, submitted, audited,
 * unaudited or deleted (kd.bos.standin.WriteBack), these events run in this order:
 * preparePropertys, beforeTrack (per bill), beforeReadSourceBill, afterReadSourceBill,
 * afterCommitAmount (per item and link), beforeSaveSourceBill, afterSaveSourceBill,
 * finishWriteBack.
 */
public abstract class AbstractWriteBackPlugIn {

    private String opType;

    /** Gives the plug-in the operation that runs the write-back (called by the runner). */
    public void setOpType(String opType) {
        this.opType = opType;
    }

    /** The operation on the target bill: Save, Submit, Audit, UnAudit, Delete, ... */
    public String getOpType() {
        return opType;
    }

    public void preparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeTrack(BeforeTrackEventArgs e) {
    }

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }

    public void finishWriteBack(FinishWriteBackEventArgs e) {
    }
}
