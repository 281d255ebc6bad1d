/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.db.tx;

/**
 * Told when the transaction it was added to ends, committed or rolled back.
 */
public interface CommitListener {

    void onEnded(boolean rollbacked);
}
