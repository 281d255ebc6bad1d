/*
 * Stand-in for the AP application (see README.md): its payment listener service (fi/ap/PayBillListener,
 * bound in metadata/fi.ap.PayBillListener.json), which the cash application calls when payments are paid.
 * paySuccess auto-settles each paid payment (param "targetpk") with the AP auto settle service: against the
 * finance payables it was pushed from, matched by the link of its rows to theirs only, through the pay settle API.
 */
package kd.fi.ap.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayBillListener {

    public void paySuccess(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            new ApAutoSettleService().autoSettle(BusinessDataServiceHelper.loadSingle(param.get("targetpk"), "cas_paybill"), false);
        }
    }
}
