/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.instance;

/** This server instance. */
public class Instance {

    private static final String INSTANCE_ID = "standin-" + ProcessHandle.current().pid();

    private Instance() {
    }

    /** The id of this running instance (the same for the life of the process). */
    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
