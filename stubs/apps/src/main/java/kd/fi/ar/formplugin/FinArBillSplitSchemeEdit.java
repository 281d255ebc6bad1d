/*
 * Stand-in for the AR application (see README.md): its receivable form's handling of the plan split scheme, which
 * splits the plan rows through the extension point FI_AR_PLANENTRY_SPLIT with the project's PlanRowSplitService.
 */
package kd.fi.ar.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;

/** 拆分方案: choosing a split scheme on a receivable splits its plan rows by the scheme's dimensions. */
public class FinArBillSplitSchemeEdit extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("splitscheme".equals(e.getProperty().getName())) {
            BizExtendHelper.invokePlanRowSplitExt(PlanRowSplitService.getInstance(), getView());
        }
    }
}
