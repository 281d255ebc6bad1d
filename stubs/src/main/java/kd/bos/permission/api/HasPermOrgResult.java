/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** The orgs a user has a permission in: all orgs, or the listed ones. */
public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The permitted org ids (empty when the permission holds in all orgs). */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
