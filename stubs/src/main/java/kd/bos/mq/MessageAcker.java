/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mq;

/**
 * Lets a consumer confirm a message it has handled.
 */
public interface MessageAcker {

    void ack(String messageId);
}
