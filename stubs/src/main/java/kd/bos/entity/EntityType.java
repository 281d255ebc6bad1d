/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * The type of an entity or of an entry: its fields and its entries (entry properties whose item type is an
 * EntryType). Without metadata the type grows: a value set under a new name adds a field of the value's kind
 * (a reference for an object of a main entity, an entry for a collection).
 */
public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this level (every property but the entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** This entity and all its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                collectEntities((EntityType) ((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** The fields of this entity and of all its entries, by name (a field of an outer level wins). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : type.getFields().entrySet()) {
                all.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return all;
    }

    /**
     * The property of the given name on this level or in an entry (field keys are unique in an entity), or of
     * a path "entry.field"; null when there is none.
     */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = getProperty(name.substring(0, dot));
            if (head instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) head).getItemType() instanceof EntityType) {
                return ((EntityType) ((DynamicCollectionProperty) head).getItemType()).findProperty(name.substring(dot + 1));
            }
            return null;
        }
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (EntityType type : getAllEntities().values()) {
            if (type != this && type.getProperty(name) != null) {
                return type.getProperty(name);
            }
        }
        return null;
    }

    /** Schemaless growth: a field of the value's kind (see the class comment). */
    @Override
    public DynamicProperty registerProperty(String name, Object value) {
        DynamicProperty p;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            if (itemType instanceof EntryType) {
                p = new EntryProp(name, (EntryType) itemType);
            } else if (itemType == null || itemType.getProperties().isEmpty()) {
                p = new EntryProp(name, new EntryType(name));
            } else {
                p = new DynamicCollectionProperty(name, itemType);
            }
        } else if (value instanceof DynamicObject
                && ((DynamicObject) value).getDynamicObjectType() instanceof MainEntityType) {
            p = new BasedataProp(name, ((DynamicObject) value).getDynamicObjectType().getName());
        } else if (value instanceof LocaleString) {
            p = new MuliLangTextProp(name);
        } else if (value instanceof String) {
            p = new TextProp(name);
        } else if (value instanceof BigDecimal) {
            p = new DecimalProp(name);
        } else if (value instanceof Boolean) {
            p = new BooleanProp(name);
        } else if (value instanceof Date) {
            p = new DateTimeProp(name);
        } else if (value instanceof Long || value instanceof Integer) {
            p = new FieldProp(name, value.getClass(), FieldProp.typedDefault(value.getClass()));
        } else {
            p = new DynamicProperty(name, value == null ? Object.class : value.getClass());
        }
        addProperty(p);
        return p;
    }
}
