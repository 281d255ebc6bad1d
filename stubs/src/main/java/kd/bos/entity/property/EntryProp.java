/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

/**
 * An entry of an entity: a collection of rows of the entry's type.
 */
public class EntryProp extends DynamicCollectionProperty {

    /** The type of the entry's rows (the host's field name, which callers read). */
    public EntryType _collectionItemPropertyType;

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
        this._collectionItemPropertyType = itemType;
    }
}
