/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * Handles a business event it subscribes to; returns a result for the event centre.
 */
public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent event);
}
