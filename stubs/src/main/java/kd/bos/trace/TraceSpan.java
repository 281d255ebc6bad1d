/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.trace;

/** A span of a trace; it records nothing. */
public class TraceSpan implements AutoCloseable {

    private final String type;
    private final String name;

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        // No tracing system: nothing to end.
    }
}
