/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.service;

/** The user service a view offers its plug-ins (filters that mean "the current user"). */
public interface IUserService {

    /** The id of the current user. */
    long getCurrentUserId();
}
