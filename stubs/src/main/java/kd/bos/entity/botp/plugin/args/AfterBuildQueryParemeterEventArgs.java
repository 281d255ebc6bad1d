/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.Set;

/**
 * Raised after the source fields to read are known: plug-ins add the source fields they need
 * (entry fields as "entry.field"), which afterFieldMapping then offers by name.
 */
public class AfterBuildQueryParemeterEventArgs {

    private final Set<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(Set<String> srcFields) {
        this.srcFields = srcFields;
    }

    /** Adds a source field to read. */
    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }

    public Set<String> getSrcFields() {
        return srcFields;
    }
}
