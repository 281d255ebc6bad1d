/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.devportal.common.util;

/** Facts about the deployment's development side. */
public class AppUtils {

    private static final String DEVELOPER = "standin";

    private AppUtils() {
    }

    /** The developer (ISV) this deployment belongs to: the stand-in, not the product's maker. */
    public static String getDeveloperInfo() {
        return DEVELOPER;
    }
}
