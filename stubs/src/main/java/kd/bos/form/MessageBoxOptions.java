/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form;

/**
 * The buttons of a confirmation.
 */
public enum MessageBoxOptions {
    OKCancel
}
