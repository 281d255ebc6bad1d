/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

import java.util.List;

/**
 * The link tables of an entity: the conversion tracker table, the write-back snapshot table and one link
 * table per entry.
 */
public class LinkSetElement {

    private final String trackerTable;
    private final String wbSnapTable;
    private final List<LinkSetItemElement> items;

    public LinkSetElement(String trackerTable, String wbSnapTable, List<LinkSetItemElement> items) {
        this.trackerTable = trackerTable;
        this.wbSnapTable = wbSnapTable;
        this.items = items;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public String getWbSnapTable() {
        return wbSnapTable;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
