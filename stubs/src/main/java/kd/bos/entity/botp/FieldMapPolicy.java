/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

/**
 * The field mappings of a convert rule, in the order the rule lists them.
 */
public class FieldMapPolicy {

    private final List<FieldMapItem> fieldMaps = new ArrayList<>();

    public List<FieldMapItem> getFieldMaps() {
        return fieldMaps;
    }

    /** The mapping of a target field, or null when the rule names none. */
    public FieldMapItem findByTarget(String targetFieldKey) {
        for (FieldMapItem item : fieldMaps) {
            if (item.getTargetFieldKey().equalsIgnoreCase(targetFieldKey)) {
                return item;
            }
        }
        return null;
    }
}
