/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.woff;

import java.util.Map;

/**
 * Extension point FI_BEFORE_WOFF_MATCH_EXT: more fields a write-off matches on.
 */
public interface IWoffMatchExt {

    /** Finance bill field to business bill field that must be equal. */
    Map<String, String> moreMatchField(String woffMode, String finEntityKey);
}
