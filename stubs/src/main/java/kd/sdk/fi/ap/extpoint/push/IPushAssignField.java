/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.push;

import java.util.List;
import java.util.Map;

/**
 * Extension point FI_PUSH_ASSIGN_FIELD_EXTEND: more fields that a push of invoices assigns.
 */
public interface IPushAssignField {

    /** Entity to the fields assigned after the push. */
    Map<String, List<String>> getAfterPushAssignField();
}
