/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Raised after the amounts are written back, before the source bills are saved.
 */
public class BeforeSaveSourceBillEventArgs {

    private final DynamicObject[] srcDataEntities;

    public BeforeSaveSourceBillEventArgs(DynamicObject[] srcDataEntities) {
        this.srcDataEntities = srcDataEntities;
    }

    /** The source bills of this write-back. */
    public DynamicObject[] getSrcDataEntities() {
        return srcDataEntities;
    }
}
