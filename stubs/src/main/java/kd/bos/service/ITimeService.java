/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.service;

import java.util.Date;

/** The time service a view offers its plug-ins (filters that mean "today"). */
public interface ITimeService {

    /** The current time of the server. */
    Date getCurrentSystemTime();
}
