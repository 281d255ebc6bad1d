/*
 * Configures a settlement call with no assistant parameters, for bills that reference contracts or
 * orders directly. It points the parent at the "entry" collection and its settled-amount,
 * core-bill and contract-bill fields. Assistant preparation does nothing, and every main bill
 * passes the legality check.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.settle.callscmc.AbstractNoAsstParamService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 债权方多笔原单核销:核销处理(直接引用合同/订单)
 */
public class RecDirectCallOrderConServiceImpl extends AbstractNoAsstParamService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        // The parent setup runs first, so the field names assigned below replace any values it
        // gives them.
        super.initParam(callSCMCParam);
        this.entryName = "entry";
        this.eSettleAmtName = "e_settledamt";
        this.eCoreBillIdName = "e_corebillid";
        this.eConBillIdName = "conbillid";
    }

    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        // 无需准备特殊参数

    }

    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        // 不需要校验
        return true;
    }

}
