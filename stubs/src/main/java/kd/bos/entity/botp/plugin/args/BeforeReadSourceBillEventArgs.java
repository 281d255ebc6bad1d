/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Raised before the source bills of a write-back are read: plug-ins name the source fields they
 * need.
 */
public class BeforeReadSourceBillEventArgs {

    private final DynamicObjectType srcMainType;
    private final List<String> fieldKeys;

    public BeforeReadSourceBillEventArgs(DynamicObjectType srcMainType, List<String> fieldKeys) {
        this.srcMainType = srcMainType;
        this.fieldKeys = fieldKeys;
    }

    /** The type of the source bills. */
    public DynamicObjectType getSrcMainType() {
        return srcMainType;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
