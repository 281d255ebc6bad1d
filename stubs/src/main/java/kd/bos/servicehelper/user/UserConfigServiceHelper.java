/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Per-user settings (texts under keys), kept in the store as rows of the entity
 * "standin_userconfig": user (user id), settingkey, setting.
 */
public class UserConfigServiceHelper {

    /** The entity of the setting rows. */
    public static final String ENTITY = "standin_userconfig";

    private UserConfigServiceHelper() {
    }

    private static DynamicObject find(long userId, String key) {
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null,
                new QFilter[] {new QFilter("settingkey", "=", key)})) {
            if (row.getLong("user") == userId) {
                return row;
            }
        }
        return null;
    }

    /** The user's setting under the key; null when unset. */
    public static String getSetting(long userId, String key) {
        DynamicObject row = find(userId, key);
        return row == null ? null : row.getString("setting");
    }

    /** Saves the user's setting under the key; true once saved. */
    public static boolean setSetting(long userId, String key, String setting) {
        DynamicObject row = find(userId, key);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("user", userId);
            row.set("settingkey", key);
        }
        row.set("setting", setting);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return true;
    }
}
