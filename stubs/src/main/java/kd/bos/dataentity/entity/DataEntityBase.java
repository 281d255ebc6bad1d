/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.entity;

/**
 * Base of the data entities: their state (new or loaded from the store).
 */
public abstract class DataEntityBase {

    private final DataEntityState dataEntityState = new DataEntityState();

    /** The primary key value of the entity. */
    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
