/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mq;

/**
 * Sends messages to one queue.
 */
public interface MessagePublisher extends AutoCloseable {

    /** Sends the message now. */
    void publish(Object message);

    /** Sends the message when the current database transaction commits (dropped on rollback). */
    void publishInDbTranscation(Object message);

    @Override
    void close();
}
