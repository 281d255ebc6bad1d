/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Transaction scopes of the current thread on the stand-in database. {@code required} joins the
 * open transaction or starts one, {@code requiresNew} always starts its own; close the handle
 * (try-with-resources) to end the scope.
 */
public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return required("required");
    }

    public static TXHandle required(String name) {
        Deque<TXHandle> scopes = SCOPES.get();
        TXHandle outer = scopes.peek();
        TXHandle h = outer == null ? new TXHandle(name, new TXHandle.Transaction(), true)
                : new TXHandle(name, outer.getTransaction(), false);
        scopes.push(h);
        return h;
    }

    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        TXHandle h = new TXHandle(name, new TXHandle.Transaction(), true);
        SCOPES.get().push(h);
        return h;
    }

    /**
     * Whether the current thread is inside a transaction scope.
     */
    public static boolean inTX() {
        return !SCOPES.get().isEmpty();
    }

    /**
     * Adds a listener to the current transaction, told when it ends; outside a transaction the
     * work is already done, so the listener is told at once that nothing rolled back.
     */
    public static void addCommitListener(CommitListener listener) {
        TXHandle h = SCOPES.get().peek();
        if (h == null) {
            listener.onEnded(false);
        } else {
            h.getTransaction().listeners.add(listener);
        }
    }

    /**
     * Stand-in internal: the connection of the current thread's transaction, or null outside one
     * (then each statement commits by itself).
     */
    public static Connection currentConnection() throws SQLException {
        TXHandle h = SCOPES.get().peek();
        return h == null ? null : h.getTransaction().connection();
    }

    /**
     * Stand-in internal: the current thread's transaction (an identity token), or null outside one.
     */
    public static Object currentTransaction() {
        TXHandle h = SCOPES.get().peek();
        return h == null ? null : h.getTransaction();
    }

    static void pop(TXHandle h) {
        Deque<TXHandle> scopes = SCOPES.get();
        scopes.remove(h);
    }
}
