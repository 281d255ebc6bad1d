/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.schedule.api;

/**
 * Handles the messages a task sends while it runs; tasks return none here (no caller sends any).
 */
public interface MessageHandler {
}
