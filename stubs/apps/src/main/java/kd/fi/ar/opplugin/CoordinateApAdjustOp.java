/*
 * Stand-in for the AR application (see README.md): its coordinate-adjust operation of AR finance bills
 * (coordinateapadjust), which CoordinateApAdjustTask runs. What the AR application then does for the AP side of
 * the internal trade is not in this project; this stand-in only records the ids of the bills it is handed.
 */
package kd.fi.ar.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** 协同调整: records the bills of the last run. */
public class CoordinateApAdjustOp extends AbstractOperationServicePlugIn {

    private static final List<Object> HANDED = new ArrayList<>();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        synchronized (HANDED) {
            HANDED.clear();
            for (DynamicObject bill : e.getDataEntities()) {
                HANDED.add(bill.getPkValue());
            }
        }
    }

    /** The ids of the bills the last run was handed, in order. */
    public static List<Object> handedIds() {
        synchronized (HANDED) {
            return new ArrayList<>(HANDED);
        }
    }
}
