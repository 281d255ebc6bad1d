/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

/**
 * A text field (default "").
 */
public class TextProp extends FieldProp {

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public TextProp(String name) {
        super(name, String.class, "");
    }
}
