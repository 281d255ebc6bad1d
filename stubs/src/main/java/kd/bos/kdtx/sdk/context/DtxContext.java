/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.sdk.context;

import kd.bos.kdtx.sdk.session.ec.ECSession;

/**
 * The global (distributed-transaction) session the current thread is in.
 */
public final class DtxContext {

    private static final ThreadLocal<ECSession> CURRENT = new ThreadLocal<>();

    private DtxContext() {
    }

    /** The current session, or null outside one. */
    public static ECSession getDtxSession() {
        return CURRENT.get();
    }

    /** The transaction id (xid) of the current session, or null outside one. */
    public static String getXid() {
        ECSession s = CURRENT.get();
        return s == null ? null : s.getXid();
    }

    /** Sets the current session (null clears it); used by {@code ECGlobalSession}. */
    public static void setDtxSession(ECSession session) {
        if (session == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(session);
        }
    }
}
