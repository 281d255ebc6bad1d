/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.unittest.rules;

/**
 * How long a test method of a test plug-in may take, in milliseconds. The test runner checks it
 * when the method ends, so a test may raise its own limit while it runs.
 */
public class KDTimeout {

    private final long millis;

    public KDTimeout(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
