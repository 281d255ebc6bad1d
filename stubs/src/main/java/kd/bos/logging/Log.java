/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.logging;

/**
 * A named logger. Messages may carry "%s" places (String.format) or "{}" places that the
 * arguments fill in order; arguments without a place are appended.
 */
public interface Log {

    boolean isInfoEnabled();

    void info(String message);

    void info(String message, Object... args);

    void warn(String message);

    void warn(String message, Object... args);

    void error(String message);

    void error(Throwable error);

    void error(String message, Throwable error);

    void error(String message, Object... args);
}
