/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.designer.botp;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.MainEntityType;

/**
 * What a field tree of a bill is built for: the bill's type and the entities (bill head, entries)
 * whose fields the tree offers.
 */
public class BillTreeBuildParameter {

    private final MainEntityType mainType;
    private final Set<String> selectedEntity = new LinkedHashSet<>();

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    /** The keys of the entities whose fields the tree offers; callers add to it. */
    public Set<String> getSelectedEntity() {
        return selectedEntity;
    }
}
