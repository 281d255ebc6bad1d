/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Raised before the target bills are made; a plug-in may cancel the conversion.
 */
public class BeforeCreateTargetEventArgs {

    private final List<DynamicObject> sourceRows;
    private boolean cancel;

    public BeforeCreateTargetEventArgs(List<DynamicObject> sourceRows) {
        this.sourceRows = sourceRows;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
