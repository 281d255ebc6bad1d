/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;

/**
 * Which business ids are held by unfinished global sessions (open ones, or ones with a failed
 * service), see {@link ECGlobalSession}.
 */
public final class TxCheckUtil {

    private TxCheckUtil() {
    }

    /** The ids among businessIds held by unfinished sessions of that business type. */
    public static List<String> loadUnfinishedTx(String businessType, List<String> businessIds) {
        List<String> result = new ArrayList<>();
        for (ECSession s : ECGlobalSession.getSessions()) {
            if (s.isUnfinished() && businessType != null && businessType.equals(s.getBusinessType())) {
                addHeld(result, s.getBusinessIds(), businessIds);
            }
        }
        return result;
    }

    /** The ids among ids held by any unfinished session. */
    public static List<String> getLocked(List<String> ids) {
        List<String> result = new ArrayList<>();
        for (ECSession s : ECGlobalSession.getSessions()) {
            if (s.isUnfinished()) {
                addHeld(result, s.getBusinessIds(), ids);
            }
        }
        return result;
    }

    /** Transaction id (xid) to the ids among ids that the unfinished session holds. */
    public static Map<String, List<String>> loadUnfinishedTxBusinessInfo(List<String> ids) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (ECSession s : ECGlobalSession.getSessions()) {
            if (s.isUnfinished()) {
                List<String> held = new ArrayList<>();
                addHeld(held, s.getBusinessIds(), ids);
                if (!held.isEmpty()) {
                    result.put(s.getXid(), held);
                }
            }
        }
        return result;
    }

    private static void addHeld(List<String> result, Set<String> held, List<String> ids) {
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            if (held.contains(id) && !result.contains(id)) {
                result.add(id);
            }
        }
    }
}
