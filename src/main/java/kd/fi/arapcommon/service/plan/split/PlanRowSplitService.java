/*
 * Exposes plan-row splitting through the IPlanRowSplit extension point as a lazily created
 * singleton that passes the form view straight to PlanSplitAndFiller.splitAndFill.
 */
package kd.fi.arapcommon.service.plan.split;

import kd.bos.form.IFormView;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

/**
 * 回款计划行拆分服务
 */
public class PlanRowSplitService implements IPlanRowSplit {

    public static PlanRowSplitService getInstance(){
        return PlanRowSplitServiceHolder.instance;
    }

    private static class PlanRowSplitServiceHolder{
        private static final PlanRowSplitService instance = new PlanRowSplitService();
    }

    private PlanRowSplitService(){

    }

    @Override
    public void splitPlanEntry(IFormView view) {
        PlanSplitAndFiller.splitAndFill(view);
    }
}
