/*
 * Loads payable bills whose entry collection depends on settleModel: 1 means detailentry rows, and
 * any other value means planentity rows. The org filter uses the header org. No bill is treated as
 * unfinished, because the empty default check is kept.
 */
package kd.fi.arapcommon.service.rpascheme.dataloader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.rpascheme.entity.RPABillDataParam;

public class FinApRPABillDataLoader extends AbstractRPABillDataLoader {

    protected FinApRPABillDataLoader(RPABillDataParam param) {
        super(param);
    }

    @Override
    protected List<String> billSelector() {
        List<String> result = new ArrayList<>(64);
        // A set is used so fields repeated by FinApBillHandleHelper count once; copying it into
        // the list loses the order in which fields were added.
        Set<String> selector = new HashSet<>(64);
        selector.add("id");
        selector.add("org");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("duedate");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("asstactname");
        selector.add("billtypeid");
        selector.add("unsettleamount");
        selector.add("amount");
        selector.add("quotation");
        selector.add("exchangerate");
        selector.add("payproperty");
        selector.add("pricetaxtotal");
        selector.add("currency");
        selector.add("basecurrency");
        selector.add("settleamount");
        selector.add("settleamountbase");
        selector.add("sourcebilltype");
        selector.add("billstatus");

        // Detail mode loads amounts, lock amounts, core bill and source bill links from each
        // detail row.
        if (settleModel == 1) {
            selector.add("detailentry.e_pricetaxtotal");
            selector.add("detailentry.e_pricetaxtotalbase");
            selector.add("detailentry.material");
            selector.add("detailentry.expenseitem");
            selector.add("detailentry.e_prepayrate");
            selector.add("detailentry.unsettleamt");
            selector.add("detailentry.settledamt");
            selector.add("detailentry.corebillno");
            selector.add("detailentry.corebillentryseq");
            selector.add("detailentry.e_sourcebillid");
            selector.add("detailentry.e_sourcebillentryid");
            selector.add("detailentry.corebillid");
            selector.add("detailentry.corebillentryid");
            selector.add("detailentry.unlockamt");
            selector.add("detailentry.lockedamt");
            selector.add("detailentry.e_conbillnumber");
            selector.add("detailentry.e_conbillrownum");
        } else {
            // Plan mode loads the plan rows, plus the detail row id.
            selector.add("detailentry.id");
            selector.add("planentity.planduedate");
            selector.add("planentity.plansettletype");
            selector.add("planentity.planpricetax");
            selector.add("planentity.unplanlockamt");
            selector.add("planentity.planlockedamt");
            selector.add("planentity.unplansettleamt");
            selector.add("planentity.plansettledamt");
            selector.add("planentity.plancontract");

        }

        selector.addAll(FinApBillHandleHelper.getSelector());
        result.addAll(selector);
        return result;
    }

    @Override
    protected String orgEntityName() {
        return "org";
    }

    @Override
    protected String entityEntryName() {
        // Follows settleModel, so it sets which rows the dimension query returns and which
        // collection loadBillsByIdAndEntryId trims.
        return settleModel == 1 ? "detailentry" : "planentity";
    }
}
