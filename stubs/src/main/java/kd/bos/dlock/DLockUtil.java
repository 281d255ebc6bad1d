/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dlock;

import kd.bos.instance.Instance;

/** Questions about the holders of distributed locks. */
public class DLockUtil {

    private DLockUtil() {
    }

    /** Whether the server instance with the id runs; here only this process's instance does. */
    public static boolean isInstanceAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }
}
