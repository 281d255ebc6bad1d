/*
 * Stand-in for the AP application (see README.md): its payment listener service (fi/ap/PayBillListener,
 * bound in metadata/fi.ap.PayBillListener.json), which the cash application calls when payments are paid.
 * paySuccess settles each paid payment (param "targetpk") against the finance payables it was pushed from,
 * matched by the link of its rows to theirs only, through the pay settle API.
 */
package kd.fi.ap.mservice;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class PayBillListener {

    public void paySuccess(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            DynamicObject pay = BusinessDataServiceHelper.loadSingle(param.get("targetpk"), "cas_paybill");
            Set<Long> finApBillIds = new HashSet<>();
            if ("ap_finapbill".equals(pay.getString("sourcebilltype"))) {
                for (DynamicObject row : pay.getDynamicObjectCollection("entry")) {
                    if (row.getLong("e_sourcebillid") != 0) {
                        finApBillIds.add(row.getLong("e_sourcebillid"));
                    }
                }
            }
            if (finApBillIds.isEmpty()) {
                continue;
            }
            NoAssignSettleParam settleParam = new NoAssignSettleParam(pay.getLong("org.id"), SettleTypeEnum.AUTO.getValue());
            settleParam.setMainBillIds(finApBillIds);
            settleParam.setAsstBillIds(Collections.singleton(pay.getLong("id")));
            settleParam.setOnlyByBotp(true);
            ArApServiceAPIFactory.getSettleService("appaysettle").settle(settleParam);
        }
    }
}
