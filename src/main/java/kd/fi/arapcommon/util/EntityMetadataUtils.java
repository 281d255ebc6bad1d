/*
 * Reads field metadata by entity name or data package. The name-based lookups flatten the header
 * and every nested entry into one list by recursion. The package-based ones look only at the
 * package's own type.
 */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;

/**
 * 实体元数据工具：按实体标识或数据包查字段
 */
public class EntityMetadataUtils {

    private EntityMetadataUtils() {
    }

    /**
     * 数据包的类型上是否有该属性；数据包为 null 时为 false
     */
    public static boolean isExistProperty(DynamicObject obj, String propertyName) {
        // A null package or name gives false instead of throwing.
        return obj != null && containsProperty(obj.getDynamicObjectType(), propertyName);
    }

    /**
     * 类型上是否有该属性（只看这一层，不含分录里的字段）
     */
    public static boolean containsProperty(DynamicObjectType type, String propertyName) {
        return type != null && propertyName != null && type.getProperty(propertyName) != null;
    }

    /**
     * 实体的全部字段：单据头和各层分录的字段（不含分录属性本身）
     */
    public static List<IDataEntityProperty> getProperties(String entityName) {
        List<IDataEntityProperty> properties = new ArrayList<>(64);
        // `collectFields` walks the entity type recursively; each lookup by entity name below
        // rebuilds this whole list.
        collectFields(EntityMetadataCache.getDataEntityType(entityName), properties);
        return properties;
    }

    /**
     * 数据包类型上的属性名（只看这一层）
     */
    public static List<String> getProperties(DynamicObject obj) {
        List<String> names = new ArrayList<>(64);
        if (obj != null) {
            // Only this level is listed, so an entry's own property name appears here, unlike in
            // the flattened list.
            for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
                names.add(property.getName());
            }
        }
        return names;
    }

    /**
     * 按名称找实体的字段（单据头或分录），没有时为 null
     */
    public static DynamicProperty getProperty(String entityName, String propertyName) {
        for (IDataEntityProperty property : getProperties(entityName)) {
            // Matching ignores case, and the first match in walk order wins. An entry's fields sit
            // where the entry is declared, so a header field and an entry field with the same name
            // resolve by declaration order.
            if (property.getName().equalsIgnoreCase(propertyName)) {
                // The cast assumes every collected field is a `DynamicProperty`.
                return (DynamicProperty) property;
            }
        }
        return null;
    }

    /**
     * 实体的日期字段（单据头和分录）
     */
    public static List<DateTimeProp> getDateProps(String entityName) {
        List<DateTimeProp> dateProps = new ArrayList<>(16);
        for (IDataEntityProperty property : getProperties(entityName)) {
            if (property instanceof DateTimeProp) {
                dateProps.add((DateTimeProp) property);
            }
        }
        return dateProps;
    }

    private static void collectFields(DynamicObjectType type, List<IDataEntityProperty> properties) {
        if (type == null) {
            return;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            // Recursing into the entry's item type covers nested sub-entries to any depth, and the
            // entry property itself is left out.
            if (property instanceof EntryProp) {
                collectFields(((EntryProp) property).getDynamicCollectionItemPropertyType(), properties);
            } else {
                properties.add(property);
            }
        }
    }
}
