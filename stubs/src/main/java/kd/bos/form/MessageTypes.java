/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form;

/**
 * The kind of a message box.
 */
public enum MessageTypes {
    Default
}
