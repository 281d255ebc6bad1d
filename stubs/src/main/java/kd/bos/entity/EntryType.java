/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

import kd.bos.entity.property.FieldProp;

/**
 * The type of the rows of an entry; each row has an id and a sequence number (seq).
 */
public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
        addProperty(new FieldProp("id", Long.class, 0L));
        addProperty(new FieldProp("seq", Integer.class, 0));
    }
}
