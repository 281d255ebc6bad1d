/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form;

/**
 * Where a shown form opens.
 */
public enum ShowType {
    Modal, MainNewTabPage, NewTabPage
}
