/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.field.events;

/**
 * Hears the rows picked in a base data field's picker.
 */
public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
