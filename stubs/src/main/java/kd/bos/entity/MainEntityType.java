/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

import kd.bos.entity.property.FieldProp;

/**
 * The type of a main entity (a bill, basedata or other stored entity): the head with its id, its fields and
 * entries, the application it belongs to. Its alias (table name) is "t_" + key unless the metadata names one.
 */
public class MainEntityType extends EntityType {

    private String appId;
    private String dbRouteKey;

    public MainEntityType(String name) {
        super(name);
        setAlias("t_" + name);
        addProperty(new FieldProp("id", Long.class, 0L));
    }

    /** The application of the entity (from the metadata, else the prefix of its key such as "ap"). */
    public String getAppId() {
        if (appId != null) {
            return appId;
        }
        String name = getName();
        int us = name == null ? -1 : name.indexOf('_');
        return us > 0 ? name.substring(0, us) : name;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The database route of the entity; the stand-in has one database, the route is a name only. */
    public String getDBRouteKey() {
        return dbRouteKey == null ? getAppId() : dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
