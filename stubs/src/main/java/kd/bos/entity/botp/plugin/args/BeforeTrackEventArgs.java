/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Raised for each saved (target) bill before its links to the source bills are followed.
 */
public class BeforeTrackEventArgs {

    private final DynamicObject dataEntity;
    private boolean cancel;

    public BeforeTrackEventArgs(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public boolean isCancel() {
        return cancel;
    }

    /** Skips the write-back of this bill. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
