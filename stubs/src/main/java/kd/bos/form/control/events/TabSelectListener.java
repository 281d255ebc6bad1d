/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.control.events;

/**
 * Hears tab selections.
 */
public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
