/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

/**
 * A reference whose entity another field of the object names (such as a partner whose type field holds
 * "bd_customer" or "bd_supplier").
 */
public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    /** The name of the field that holds the referenced entity's key. */
    public String getTypePropName() {
        return typePropName;
    }
}
