/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The settlement plan of a finance bill by its condition ("paycond"): business bills, and bills
 * without a condition, get one row of the whole amount at the due date.
 */
public class FinPlanRowService {

    /** The plan counted from the bill's terms date. */
    public List<PlanRow> calculatePlanRows(DynamicObject bill) {
        return calculatePlanRows(bill, getTermsDate(bill));
    }

    /** The plan counted from a terms date. */
    public List<PlanRow> calculatePlanRows(DynamicObject bill, Date termsDate) {
        String entity = bill.getDataEntityType().getName();
        DynamicObject condition = bill.getDynamicObject("paycond");
        if (condition == null || entity.endsWith("_busbill")) {
            return Collections.singletonList(new PlanRow(bill.getDate("duedate"), PlanSplit.amount(bill),
                    BigDecimal.valueOf(100)));
        }
        return ConditionServiceHelper.planRows(condition, termsDate, PlanSplit.amount(bill), PlanSplit.precision(bill));
    }

    /** The date the bill's terms count from. */
    public Date getTermsDate(DynamicObject bill) {
        return ConditionServiceHelper.getBasicDate(bill);
    }
}
