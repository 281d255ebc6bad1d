/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.core.transform.plan;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * How the wide-table rows group: by the key columns, summing the sum columns.
 */
public class GroupPlan {

    private final Set<String> keyCols = new LinkedHashSet<>();
    private final Set<String> sumCols = new LinkedHashSet<>();

    /** The key columns; handles add to them before the rows group. */
    public Set<String> getKeyCols() {
        return keyCols;
    }

    /** The summed columns. */
    public Set<String> getSumCols() {
        return sumCols;
    }
}
