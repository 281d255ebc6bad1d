/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Raised last in a write-back, once every source bill is saved.
 */
public class FinishWriteBackEventArgs {

    private final DynamicObject[] targetDataEntities;
    private final DynamicObject[] srcDataEntities;

    public FinishWriteBackEventArgs(DynamicObject[] targetDataEntities, DynamicObject[] srcDataEntities) {
        this.targetDataEntities = targetDataEntities;
        this.srcDataEntities = srcDataEntities;
    }

    /** The saved (target) bills that caused the write-back. */
    public DynamicObject[] getTargetDataEntities() {
        return targetDataEntities;
    }

    public DynamicObject[] getSrcDataEntities() {
        return srcDataEntities;
    }
}
