/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

/**
 * Localized texts. The stand-in has one language: the text the code gives is the text shown; arguments fill
 * its placeholders (%s, %1$s, %d ...) as String.format does.
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
