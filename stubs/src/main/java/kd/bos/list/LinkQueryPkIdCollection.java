/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

/**
 * The primary keys a list opened by a link shows.
 */
public class LinkQueryPkIdCollection {

    private final List<Object> pkIds = new ArrayList<>();

    public void addLinkQueryPkId(Object pkId) {
        pkIds.add(pkId);
    }

    public List<Object> getLinkQueryPkIds() {
        return pkIds;
    }
}
