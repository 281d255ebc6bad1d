/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.field;

/**
 * A large text field editor: the full text is kept in its tag field (the field key with "_tag").
 */
public class LargeTextEdit extends TextEdit {

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
