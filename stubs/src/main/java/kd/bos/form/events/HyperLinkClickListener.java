/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.events;

/**
 * Hears clicks on hyperlink cells.
 */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
