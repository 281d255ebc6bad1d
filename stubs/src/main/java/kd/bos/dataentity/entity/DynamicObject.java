/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

/**
 * A data entity whose properties its type names. Values are kept by property name; a name the type lacks is
 * added to the type when it is set. A path such as "org.id" reads through referenced objects, where a
 * reference holds an object or a bare id; a bare id in a reference property whose metadata names the
 * referenced entity is read from the store when the object is asked for, and "org_id" reads or sets the id of
 * the reference "org". Typed getters give 0, ZERO or false
 * for a missing number or flag.
 */
public class DynamicObject extends DataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
                values.put(key(p.getName()), new DynamicObjectCollection(cp.getItemType(), this));
            } else if (p instanceof DynamicProperty) {
                values.put(key(p.getName()), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    /** The values by lower-case name, as stored (references unresolved); for copying in this package. */
    Map<String, Object> rawValues() {
        return values;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            Object v = values.get(k);
            if (v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                DynamicObject ref = Store.resolveReference(this, type.getProperty(name), v);
                if (ref != null) {
                    values.put(k, ref);
                    return ref;
                }
            }
            return v;
        }
        String ref = referenceOfIdName(k);
        if (ref != null) {
            return pkOf(values.get(ref));
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object head = get(k.substring(0, dot));
            String rest = k.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head != null && "id".equals(rest) ? head : null;
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        String k = key(name);
        String ref = referenceOfIdName(k);
        if (ref != null) {
            values.put(ref, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            return;
        }
        if (type.getProperty(name) == null) {
            type.registerProperty(name, value);
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(k, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = pkOf(get(name));
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        Object v = pkOf(get(name));
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0 : new BigDecimal(v.toString().trim()).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Long) {
            return new Date((Long) v);
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicProperty p = type.getProperty(name);
            if (p == null) {
                p = type.registerProperty(name, new DynamicObjectCollection(new DynamicObjectType(name), null));
            }
            DynamicObjectType itemType = p instanceof DynamicCollectionProperty
                    ? ((DynamicCollectionProperty) p).getItemType() : null;
            v = new DynamicObjectCollection(itemType == null ? new DynamicObjectType(name) : itemType, this);
            set(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /**
     * For "org_id", where the type has no such property but "org" is a reference, the reference's name:
     * such a name reads and sets the id of the referenced object.
     */
    private String referenceOfIdName(String k) {
        if (!k.endsWith("_id") || type.getProperty(k) != null) {
            return null;
        }
        String ref = k.substring(0, k.length() - 3);
        DynamicProperty p = type.getProperty(ref);
        return p != null && !(p instanceof DynamicCollectionProperty) && Store.isReference(p) ? ref : null;
    }

    private static Object pkOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        return (type.getName() == null ? "" : type.getName()) + values;
    }
}
