/*
 * Builds the list of fields to read from receivable bills for multi-dimension matching, and names
 * the entry entity that holds the amounts to match. Both choices depend on the inherited
 * settleModel. When it is 1, the entry lines are read, including their locked, unlocked and
 * settled amounts. Any other value reads the payment-plan rows instead. The field names pass
 * through a set, so the list has no duplicates but also no fixed order.
 */
package kd.fi.arapcommon.service.rpascheme.dataloader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.rpascheme.entity.RPABillDataParam;

public class FinArRPABillDataLoader extends AbstractRPABillDataLoader {
    /**
     * Only subclasses or classes in this package can create it, and the parameter goes straight to
     * the base class.
     */
    protected FinArRPABillDataLoader(RPABillDataParam param) {
        super(param);
    }

    @Override
    protected List<String> billSelector() {
        List<String> result = new ArrayList<>(64);
        // The set collapses repeated names, such as one also returned by the helper selector at
        // the end, before they are copied into the list.
        Set<String> selector = new HashSet<>(64);
        selector.add("id");
        selector.add("org");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("duedate");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("asstactname");
        selector.add("billtype");
        selector.add("unsettleamount");
        selector.add("quotation");
        selector.add("exchangerate");
        selector.add("recamount");
        selector.add("currency");
        selector.add("isperiod");
        selector.add("payproperty");
        selector.add("basecurrency");
        selector.add("settleamount");
        selector.add("settlelocalamt");
        selector.add("billstatus");
        if(settleModel == 1){
            selector.add("entry.id");
            selector.add("entry.e_recamount");
            selector.add("entry.e_material");
            selector.add("entry.e_expenseitem");
            selector.add("entry.e_unsettleamt");
            selector.add("entry.e_settledamt");
            selector.add("entry.e_corebillno");
            selector.add("entry.e_corebillentryseq");
            selector.add("entry.e_srcid");
            selector.add("entry.e_srcentryid");
            selector.add("entry.corebillid");
            selector.add("entry.corebillentryid");
            selector.add("entry.e_unlockamt");
            selector.add("entry.e_lockedamt");
        }else{
            // The entry id is selected even in plan mode, next to the plan row id.
            selector.add("entry.id");
            selector.add("planentity.id");

            selector.add("planentity.planduedate");
            selector.add("planentity.plansettletype");
            selector.add("planentity.planpricetax");
            selector.add("planentity.unplanlockamt");
            selector.add("planentity.planlockedamt");
            selector.add("planentity.unplansettleamt");
            selector.add("planentity.plansettledamt");
        }
        selector.addAll(FinArBillHandleHelper.getSelector());
        result.addAll(selector);
        return result;
    }

    @Override
    protected String orgEntityName() {
        return "org";
    }

    @Override
    protected String entityEntryName() {
        // Must use the same test as the selector, so that the entity named here is the one whose
        // fields were loaded.
        return (settleModel == 1)? "entry" : "planentity";
    }
}
