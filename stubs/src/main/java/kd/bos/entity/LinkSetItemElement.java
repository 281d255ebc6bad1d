/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

/**
 * The link table of one entry of an entity.
 */
public class LinkSetItemElement {

    private final String tableName;

    public LinkSetItemElement(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
