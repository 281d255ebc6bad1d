/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;

/**
 * Data entity helpers of the object layer.
 */
public class OrmUtils {

    private OrmUtils() {
    }

    /** A copy of the data entity (see CloneUtils). */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
    }
}
