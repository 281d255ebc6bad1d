/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.schedule.api;

/**
 * The kind of a job: a real-time job a user waits for, or a business (background) job.
 */
public enum JobType {
    REALTIME,
    BIZ
}
