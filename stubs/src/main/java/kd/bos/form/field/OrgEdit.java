/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.field;

/**
 * An organisation field editor.
 */
public class OrgEdit extends BasedataEdit {
}
