/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A reference to several objects of another entity: a collection of rows whose "fbasedataid" holds each
 * referenced object.
 */
public class MulBasedataProp extends DynamicCollectionProperty {

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, new DynamicObjectType(name));
        this.baseEntityId = baseEntityId;
        DynamicObjectType rowType = getItemType();
        rowType.addProperty(new FieldProp("id", Long.class, 0L));
        rowType.addProperty(new FieldProp("pkid", Long.class, 0L));
        rowType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
