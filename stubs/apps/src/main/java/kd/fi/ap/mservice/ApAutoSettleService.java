/*
 * Stand-in for the AP application (see README.md): its auto settle service, the concrete side of the project's
 * AbsAutoSettleService. autoSettle settles a paid payment against the finance payables its rows were pushed
 * from, by that link only, through the pay settle API; unAutoSettle (the project's) reverses the settle records
 * of the bills through the template of each record's relation.
 */
package kd.fi.ap.mservice;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;

public class ApAutoSettleService extends AbsAutoSettleService {

    @Override
    public void autoSettle(DynamicObject pay, boolean copyNo) {
        Set<Long> finApBillIds = new HashSet<>();
        if ("ap_finapbill".equals(pay.getString("sourcebilltype"))) {
            for (DynamicObject row : pay.getDynamicObjectCollection("entry")) {
                if (row.getLong("e_sourcebillid") != 0) {
                    finApBillIds.add(row.getLong("e_sourcebillid"));
                }
            }
        }
        if (finApBillIds.isEmpty()) {
            return;
        }
        NoAssignSettleParam settleParam = new NoAssignSettleParam(pay.getLong("org.id"), SettleTypeEnum.AUTO.getValue());
        settleParam.setMainBillIds(finApBillIds);
        settleParam.setAsstBillIds(Collections.singleton(pay.getLong("id")));
        settleParam.setOnlyByBotp(true);
        ArApServiceAPIFactory.getSettleService("appaysettle").settle(settleParam);
    }

    @Override
    public AbstractSettleTemplate getSettleService(String relation) {
        return SettleServiceFactory.getService(relation);
    }
}
