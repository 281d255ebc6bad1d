/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.runtime;

/**
 * The table of an entity or of one of its entries, as the link records name it: a table id, the
 * bill's entity number and the key of the entity or entry the table holds.
 */
public class TableDefine {

    private Long tableId;
    private String entityNumber;
    private String entityKey;

    public TableDefine() {
    }

    public TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    public void setTableId(Long tableId) {
        this.tableId = tableId;
    }

    /** The bill (main entity) number. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The entity key: the bill number for the bill head, else the entry key. */
    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public String toString() {
        return entityNumber + "." + entityKey + "#" + tableId;
    }
}
