/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

/**
 * Saves data entities to the store directly (no operation plug-ins or validators run): new objects and entry
 * rows get ids. See Store.save.
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves the objects and returns them (with their ids). */
    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return Store.save(toObjects(dataEntities));
    }

    /** Writes the objects' values to the store. */
    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(new DynamicObject[] {dataEntity});
    }

    private static DynamicObject[] toObjects(Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities == null ? 0 : dataEntities.length];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = (DynamicObject) dataEntities[i];
        }
        return objects;
    }
}
