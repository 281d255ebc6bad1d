/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Functional permissions. A user without rows in the entity "standin_perm" has every permission
 * in every org. A user with rows has only what they grant: each row has user (user id), org (org
 * id; 0 = all orgs), app, entity and permitem (empty = any).
 */
public class PermissionServiceHelper {

    /** The entity of the permission rows. */
    public static final String ENTITY = "standin_perm";

    private PermissionServiceHelper() {
    }

    /** The user's permission rows; null when the user has none (all permissions). */
    private static List<DynamicObject> rowsOf(long userId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null, null)) {
            if (row.getLong("user") == userId) {
                rows.add(row);
            }
        }
        return rows.isEmpty() ? null : rows;
    }

    private static boolean fits(DynamicObject row, String field, String value) {
        String v = row.getString(field);
        return v == null || v.trim().isEmpty() || v.equalsIgnoreCase(value);
    }

    private static boolean grants(DynamicObject row, String appId, String entity, String permItem) {
        return fits(row, "app", appId) && fits(row, "entity", entity) && fits(row, "permitem", permItem);
    }

    /** 1 when the user has the permission item on the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        List<DynamicObject> rows = rowsOf(userId);
        if (rows == null) {
            return 1;
        }
        for (DynamicObject row : rows) {
            long org = row.getLong("org");
            if ((org == 0L || org == orgId) && grants(row, appId, entityNum, permItemId)) {
                return 1;
            }
        }
        return 0;
    }

    /** As {@link #checkPermission(long, long, String, String, String)}; the org view type is not used. */
    public static int checkPermission(long userId, long orgId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    /** The orgs in which the user has the permission item on the entity. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<DynamicObject> rows = rowsOf(userId == null ? 0L : userId);
        if (rows == null) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            if (grants(row, appId, entityNum, permItemId)) {
                long org = row.getLong("org");
                if (org == 0L) {
                    return new HasPermOrgResult(true, new ArrayList<>());
                }
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }
}
