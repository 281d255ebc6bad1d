/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form;

/**
 * The button the user pressed on a confirmation.
 */
public enum MessageBoxResult {
    Yes, No, Cancel
}
