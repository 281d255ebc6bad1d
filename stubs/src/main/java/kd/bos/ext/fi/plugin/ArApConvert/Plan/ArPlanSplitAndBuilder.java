/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builds the plan entry of a receivable finance bill (ar_finarbill) by a split scheme (see PlanSplit).
 */
public class ArPlanSplitAndBuilder {

    /** Rebuilds the bill's plan rows from its own detail rows. */
    public static void splitAndBuild(DynamicObject finBill, DynamicObject matchScheme) {
        PlanSplit.build(finBill, new ArrayList<>(finBill.getDynamicObjectCollection(PlanSplit.detailKey(finBill))), matchScheme);
    }

    /**
     * Rebuilds the plan rows of a bill the push saves from the detail rows given (those the push
     * made); returns each detail row's index to its split dimension id.
     */
    public static Map<Integer, Integer> splitAndBuildByPushAndSave(DynamicObject finBill, List<DynamicObject> detailEntries,
            DynamicObject matchScheme) {
        List<DynamicObject> details = detailEntries == null
                ? new ArrayList<>(finBill.getDynamicObjectCollection(PlanSplit.detailKey(finBill))) : detailEntries;
        return PlanSplit.build(finBill, details, matchScheme);
    }
}
