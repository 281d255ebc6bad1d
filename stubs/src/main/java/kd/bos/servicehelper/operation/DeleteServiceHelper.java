/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Deletes data entities from the store directly (no operation plug-ins run).
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the objects of the entity that the filters select; the number deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }

    /** Deletes the objects of the type with the ids. */
    public static void delete(IDataEntityType type, Object[] pks) {
        Store.delete(type.getName(), pks);
    }
}
