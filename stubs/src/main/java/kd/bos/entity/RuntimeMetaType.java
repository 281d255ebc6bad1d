/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

/**
 * Names of the kinds of runtime metadata (used to build group names such as network-control groups).
 */
public class RuntimeMetaType {

    /** The kind of the network control of an operation. */
    public static final String NetCtrlOperate = "NetCtrlOperate";

    private RuntimeMetaType() {
    }
}
