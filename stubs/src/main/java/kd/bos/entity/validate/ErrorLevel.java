/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.validate;

/**
 * Severity of an operation message. Error and FatalError stop the bill they name; Info and Warning
 * do not.
 */
public enum ErrorLevel {
    Info,
    Warning,
    Error,
    FatalError;

    /** True for the levels that drop a bill from the operation. */
    public boolean isError() {
        return this == Error || this == FatalError;
    }
}
