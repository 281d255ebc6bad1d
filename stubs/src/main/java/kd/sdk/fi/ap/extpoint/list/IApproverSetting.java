/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.list;

import java.util.List;
import java.util.Map;

/**
 * Extension point FI_ARAP_SHOWAPPROVER_EXTEND: which approver a list shows. Each method has a default that adds
 * nothing.
 */
public interface IApproverSetting {

    /** The caption of the approver column, or null to keep the standard one. */
    default String showApproverCaptionExt() {
        return null;
    }

    /** Field key to approver shown, or null. */
    default Map<String, String> showApproverExt() {
        return null;
    }

    /** Bill id to approver shown for the bills, or null. */
    default Map<String, String> showApproverExt(List<String> billIds) {
        return null;
    }
}
