/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algox;

/**
 * Starts jobs over data sets.
 */
public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }

    public static JobSession createSession(String name, String description) {
        return new JobSession(name);
    }
}
