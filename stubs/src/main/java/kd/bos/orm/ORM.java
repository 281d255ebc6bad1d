/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

/**
 * The object layer: ids for new objects of an entity.
 */
public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** A new id for an object of the type (from the one id sequence). */
    public long genLongId(IDataEntityType type) {
        return Store.newId();
    }
}
