/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

/**
 * A yes/no field (default false).
 */
public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name, Boolean.class, Boolean.FALSE);
    }
}
