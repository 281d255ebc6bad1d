/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Copies data entities: entry rows (collections), texts in several languages and dates are copied; objects
 * that a field references (basedata) are shared, as they are not part of the copied entity. With
 * clearPrimaryKeyValue the copy and its entry rows lose their ids (0), so saving stores them as new.
 */
public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** Whether only stored properties are copied; every property of the stand-in is stored. */
    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    /** A copy of the given data entity (a DynamicObject) of the same type. */
    public Object clone(Object dataEntity) {
        if (!(dataEntity instanceof DynamicObject)) {
            throw new IllegalArgumentException("not a data entity: " + dataEntity);
        }
        DynamicObject src = (DynamicObject) dataEntity;
        return copy(src, src.getDynamicObjectType(), clearPrimaryKeyValue);
    }

    /** A copy of the given data entity as an object of the given type (values copied by property name). */
    public Object clone(DynamicObjectType type, Object dataEntity) {
        return copy((DynamicObject) dataEntity, type, clearPrimaryKeyValue);
    }

    static DynamicObject copy(DynamicObject src, DynamicObjectType type, boolean clearPk) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicProperty p = type.getProperty(name);
                DynamicObjectType itemType = p instanceof DynamicCollectionProperty
                        && ((DynamicCollectionProperty) p).getItemType() != null
                        ? ((DynamicCollectionProperty) p).getItemType() : rows.getDynamicObjectType();
                DynamicObjectCollection target = new DynamicObjectCollection(itemType, copy);
                for (DynamicObject row : rows) {
                    DynamicObject rowCopy = copy(row, itemType, clearPk);
                    rowCopy.setParent(copy);
                    target.add(rowCopy);
                }
                copy.set(name, target);
            } else {
                copy.set(name, copyValue(v));
            }
        }
        if (clearPk && copy.rawValues().containsKey("id")) {
            copy.rawValues().put("id", 0L);
        }
        copy.getDataEntityState().setFromDatabase(!clearPk && src.getDataEntityState().getFromDatabase());
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof LocaleString) {
            return new LocaleString().withAll((LocaleString) v);
        }
        if (v instanceof Date) {
            return v instanceof java.sql.Timestamp ? new java.sql.Timestamp(((Date) v).getTime())
                    : new Date(((Date) v).getTime());
        }
        if (v instanceof HashMap && !(v instanceof LocaleString)) {
            return new HashMap<>((HashMap<?, ?>) v);
        }
        return v;
    }
}
