/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.exception;

/**
 * An error code and its message; the message may hold "%s" / "%1$s" places that the exception's
 * arguments fill.
 */
public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message with the arguments put into its "%s" places; the plain message when there are no
     * arguments or they do not fit.
     */
    public String format(Object... args) {
        if (message == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    @Override
    public String toString() {
        return code;
    }
}
