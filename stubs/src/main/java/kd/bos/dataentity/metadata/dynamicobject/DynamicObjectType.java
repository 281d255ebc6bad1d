/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The type of a dynamic object: a name and its properties. A type without metadata grows as its objects
 * get values under new names.
 */
public class DynamicObjectType implements IDataEntityType {

    private String name;
    private String alias;
    private String extendName;
    private LocaleString displayName;
    private final DynamicPropertyCollection properties = new DynamicPropertyCollection();
    private IDataEntityType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The key of the entity this type extends; the type's own name when it extends none. */
    public String getExtendName() {
        return extendName == null ? name : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
            if (itemType != null && itemType.getParent() == null) {
                itemType.setParent(this);
            }
        }
        properties.add(property);
    }

    /**
     * Stand-in internal: adds a property for a value set under a name this type lacks (schemaless growth).
     * A collection gives a collection property of the collection's item type; entity types override this to
     * make reference properties for referenced objects.
     */
    public DynamicProperty registerProperty(String name, Object value) {
        DynamicProperty p = value instanceof DynamicObjectCollection
                ? new DynamicCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType())
                : new DynamicProperty(name, value == null ? Object.class : value.getClass());
        addProperty(p);
        return p;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return name;
    }
}
