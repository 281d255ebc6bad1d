/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.woff;

import java.util.List;
import java.util.Set;

/**
 * Extension point FI_AFTER_WOFF_EXTEND: after business bills were written off (or the write-off undone).
 */
public interface IAfterWoffProcess {

    void afterProcess(boolean isWoff, String woffMode, Set<Long> finBillIds, Set<Long> srcBusBillIds, List<Object> woffBillIds);
}
