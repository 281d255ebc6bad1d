/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.context;

/**
 * The distributed-transaction part of a request: the id (xid) of the global transaction the
 * thread takes part in, empty outside one. The transaction service sets and clears it.
 */
public class KdtxRequestContext {

    private static final ThreadLocal<KdtxRequestContext> CURRENT =
            ThreadLocal.withInitial(KdtxRequestContext::new);

    private String xid;

    /** The current thread's transaction context (never null). */
    public static KdtxRequestContext get() {
        return CURRENT.get();
    }

    /** Drops the current thread's transaction context. */
    public static void clear() {
        CURRENT.remove();
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }
}
