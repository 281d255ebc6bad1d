/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.exception;

/**
 * The platform's unchecked exception: an error code, the arguments that fill its message, and an
 * optional cause.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final transient Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(messageOf(cause, errorCode, args), cause);
        this.errorCode = errorCode == null ? new ErrorCode("", null) : errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    private static String messageOf(Throwable cause, ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.format(args);
        if ((msg == null || "%s".equals(msg)) && cause != null) {
            return cause.getMessage();
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
