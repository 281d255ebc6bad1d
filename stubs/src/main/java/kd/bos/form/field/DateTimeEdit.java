/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.field;

/**
 * A date and time field editor.
 */
public class DateTimeEdit extends DateEdit {
}
