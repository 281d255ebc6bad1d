/*
 * Settle service whose isMain flag selects which entry collection and settled-amount field it
 * reads: detailentry and settledamt on the main side, entry and e_settledamt otherwise.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.settle.callscmc.AbstractHedgeSettleService;
import kd.fi.arapcommon.vo.CallSCMCParam;

public class ApArCallOrderConServiceImpl extends AbstractHedgeSettleService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        if (isMain) {
            entryName = "detailentry";
            eSettleAmtName = "settledamt";
        } else {
            entryName = "entry";
            eSettleAmtName = "e_settledamt";
        }
    }

    @Override
    protected boolean isMainBillLegal(DynamicObject bill) {
        //不冲付
        return !bill.getBoolean(isMain ? "istanspay" : "istransfer");
    }

}
