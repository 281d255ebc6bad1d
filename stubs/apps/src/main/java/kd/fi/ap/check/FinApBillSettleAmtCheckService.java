/*
 * Stand-in for the AP application (see README.md): its data check of the finance payables' settled amounts,
 * the concrete side of AbstractBillSettleAmtCheckService, which leaves the bill's fields to the application.
 * Only the field list: the detail rows and their settled amounts.
 */
package kd.fi.ap.check;

import java.util.Arrays;
import java.util.List;

import kd.fi.arapcommon.check.interf.AbstractBillSettleAmtCheckService;

/** AbstractBillSettleAmtCheckService on ap_finapbill's detail rows. */
public class FinApBillSettleAmtCheckService extends AbstractBillSettleAmtCheckService {

    @Override
    public List<String> getSelector() {
        return Arrays.asList("id", "billno", "detailentry.id entryid", "detailentry.settledamt entrysettleamt");
    }
}
