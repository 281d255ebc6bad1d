/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

/**
 * An amount field: a decimal whose currency another field of the entity holds.
 */
public class AmountProp extends DecimalProp {

    private String controlPropName = "currency";

    public AmountProp(String name) {
        super(name);
    }

    /** The name of the currency field that controls this amount's precision. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
