/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

/**
 * A reference to an object of another entity (basedata, org, user, currency ...). The value is the referenced
 * object, or its bare id until it is read from the store.
 */
public class BasedataProp extends FieldProp {

    private String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, Object.class, null);
        this.baseEntityId = baseEntityId;
    }

    /** The key of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
