/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.sdk.ext.consumer;

/**
 * The global switch of eventual-consistency services: on unless the system property
 * {@code kdtx.ec.enable} is "false", or it is turned off with {@link #setOpened}.
 */
public final class ECServiceSwitch {

    private static volatile Boolean opened;

    private ECServiceSwitch() {
    }

    public static boolean isOpened() {
        Boolean o = opened;
        return o != null ? o : !"false".equalsIgnoreCase(System.getProperty("kdtx.ec.enable"));
    }

    public static void setOpened(boolean value) {
        opened = value;
    }
}
