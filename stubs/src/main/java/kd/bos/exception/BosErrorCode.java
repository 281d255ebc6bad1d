/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.exception;

/** The platform's own error codes. */
public class BosErrorCode {

    /** Metadata not found; the argument names what is missing. */
    public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "%s");

    /** Any other system failure; the argument (if any) describes it. */
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");

    private BosErrorCode() {
    }
}
