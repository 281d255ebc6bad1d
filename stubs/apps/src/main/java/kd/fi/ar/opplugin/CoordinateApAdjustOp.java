/*
 * Stand-in for the AR application (see README.md): its coordinate-adjust operation of AR finance bills
 * (coordinateapadjust), which CoordinateApAdjustTask runs. What the AR application then does for the AP side of
 * the internal trade is not in this project; this stand-in only records the ids of the bills it is handed.
 */
package kd.fi.ar.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** 协同调整: records the bills of the request (a task run is one, so a run that finds no bill records none). */
public class CoordinateApAdjustOp extends AbstractOperationServicePlugIn {

    private static final String HANDED = "coordinateapadjust.handed";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            ids.add(bill.getPkValue());
        }
        ThreadCache.put(HANDED, ids);
    }

    /** The ids of the bills the last run was handed, in order. */
    @SuppressWarnings("unchecked")
    public static List<Object> handedIds() {
        Object ids = ThreadCache.get(HANDED);
        return ids == null ? new ArrayList<>() : new ArrayList<>((List<Object>) ids);
    }
}
