/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.fcm;

/**
 * A check item that period close runs for an org and period.
 */
public interface IClosePeriodCheckPlugin {

    CheckResult execute(CheckContext checkContext) throws Throwable;
}
