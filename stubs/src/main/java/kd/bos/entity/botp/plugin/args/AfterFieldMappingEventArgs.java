/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

/**
 * Raised after the fields of the target bills are filled from the source rows, before links are
 * written. Every target bill and entry row carries the source rows it came from as "ConvertSource".
 */
public class AfterFieldMappingEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    /** The target bills (key: target entity number) and their entry rows (key: entry key). */
    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    /** The source fields by full key ("billno", "entry.field"); getValue reads them from a source row. */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
