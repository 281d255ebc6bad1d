/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Which business ids are held by unfinished global sessions (open ones, or ones with a failed
 * service), see {@link ECGlobalSession}, and by the unfinished transactions left from before the run:
 * rows of the entity "standin_ectx" (businesstype, billid), as a scenario's data gives them.
 */
public final class TxCheckUtil {

    /** The entity of the unfinished transactions a scenario's data gives. */
    public static final String ENTITY = "standin_ectx";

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
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null, null)) {
            if (businessType != null && businessType.equals(row.getString("businesstype"))) {
                addHeld(result, Set.of(row.getString("billid")), businessIds);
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
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null, null)) {
            addHeld(result, Set.of(row.getString("billid")), ids);
        }
        return result;
    }

    /** Business type to the ids among ids that its unfinished sessions hold. */
    public static Map<String, List<String>> loadUnfinishedTxBusinessInfo(List<String> ids) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (ECSession s : ECGlobalSession.getSessions()) {
            if (s.isUnfinished()) {
                String type = s.getBusinessType() == null ? s.getScenesCode() : s.getBusinessType();
                addHeld(result.computeIfAbsent(type, k -> new ArrayList<>()), s.getBusinessIds(), ids);
            }
        }
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null, null)) {
            addHeld(result.computeIfAbsent(row.getString("businesstype"), k -> new ArrayList<>()),
                    Set.of(row.getString("billid")), ids);
        }
        result.values().removeIf(List::isEmpty);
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
