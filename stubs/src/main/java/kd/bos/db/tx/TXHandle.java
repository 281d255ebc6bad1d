/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Db;

/**
 * One opened transaction scope. A scope that started the transaction owns it: closing it commits,
 * or rolls back when any scope of the transaction was marked for rollback, then tells the commit
 * listeners. A scope that joined an outer transaction ({@link TX#required}) only leaves it.
 */
public class TXHandle implements AutoCloseable {

    /** The shared state of one database transaction. */
    static final class Transaction {
        Connection connection;
        boolean rollbackOnly;
        final List<CommitListener> listeners = new ArrayList<>();

        Connection connection() throws SQLException {
            if (connection == null) {
                connection = Db.connect();
                connection.setAutoCommit(false);
            }
            return connection;
        }
    }

    private final String name;
    private final Transaction transaction;
    private final boolean owner;
    private boolean closed;

    TXHandle(String name, Transaction transaction, boolean owner) {
        this.name = name;
        this.transaction = transaction;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    Transaction getTransaction() {
        return transaction;
    }

    /**
     * Marks the whole transaction for rollback: it rolls back when its owner closes.
     */
    public void markRollback() {
        transaction.rollbackOnly = true;
    }

    public boolean isRollback() {
        return transaction.rollbackOnly;
    }

    /**
     * Leaves the scope; the owner commits or rolls back and tells the listeners.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!owner) {
            return;
        }
        boolean rolledBack = transaction.rollbackOnly;
        Connection c = transaction.connection;
        if (c != null) {
            try {
                if (rolledBack) {
                    c.rollback();
                } else {
                    c.commit();
                }
            } catch (SQLException e) {
                rolledBack = true;
                try {
                    c.rollback();
                } catch (SQLException ignored) {
                    // the connection is closed below
                }
                throw new IllegalStateException("transaction " + name + " failed to commit: " + e.getMessage(), e);
            } finally {
                try {
                    c.close();
                } catch (SQLException ignored) {
                    // nothing more to undo
                }
                notifyListeners(rolledBack);
            }
        } else {
            notifyListeners(rolledBack);
        }
    }

    private void notifyListeners(boolean rolledBack) {
        for (CommitListener l : new ArrayList<>(transaction.listeners)) {
            l.onEnded(rolledBack);
        }
    }
}
