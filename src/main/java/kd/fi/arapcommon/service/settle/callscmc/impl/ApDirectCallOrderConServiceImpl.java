/*
 * Settle service that reads the detailentry collection and its settledamt field on every bill,
 * loads no associated bills, and accepts a main bill only when its istanspay flag is false.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.settle.callscmc.AbstractNoAsstParamService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class ApDirectCallOrderConServiceImpl extends AbstractNoAsstParamService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        entryName = "detailentry";
        eSettleAmtName = "settledamt";
    }

    /**
     * Left empty, so this service prepares nothing for associated bills.
     */
    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        // 无需准备关联单参数
    }

    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        //不冲付
        return !mainBill.getBoolean("istanspay");
    }
}
