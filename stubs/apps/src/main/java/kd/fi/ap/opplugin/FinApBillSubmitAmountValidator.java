/*
 * Stand-in for the AP application (see README.md): its submit amount validator of finance bills (the base
 * class's message key names it), the concrete side of AbstractBillSubmitAmountValidator: only the settings.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

/**
 * Submit checks of a saved AP finance bill: on each detail row the discount does not exceed the amount;
 * the head's price-tax total is corrected to the rows' sum; a premium does not exceed that total.
 */
public class FinApBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator {

    private static final String DETAIL = "detailentry";

    @Override
    protected List<String> entryKeys() {
        return List.of(DETAIL);
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        List<ValidateAndCorrectParam> params = new ArrayList<>(1);
        params.add(new ValidateAndCorrectParam("discountamount", new String[]{"e_amount"},
                AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS.instance(), "折扣额不能大于金额。"));
        Map<String, List<ValidateAndCorrectParam>> map = new HashMap<>(2);
        map.put(DETAIL, params);
        return map;
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
        List<ValidateAndCorrectParam> params = new ArrayList<>(1);
        params.add(new ValidateAndCorrectParam("pricetaxtotal", new String[]{"e_pricetaxtotal"},
                AmountValidator.AMOUNT_EQUALS.instance(), "应付金额不等于明细应付金额之和。", true));
        Map<String, List<ValidateAndCorrectParam>> map = new HashMap<>(2);
        map.put(DETAIL, params);
        return map;
    }

    @Override
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        List<ValidateAndCorrectParam> params = new ArrayList<>(1);
        params.add(new ValidateAndCorrectParam("premiumamt", new String[]{"pricetaxtotal"},
                AmountValidator.NOT_NULL_AND_AMOUNT_LESS_THAN_EQUALS.instance(), "质保金金额不能大于应付金额。"));
        return params;
    }
}
