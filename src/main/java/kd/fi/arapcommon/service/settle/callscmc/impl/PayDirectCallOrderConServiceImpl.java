/*
 * Sets the property names for direct payment settlement, adding the core bill id and contract bill
 * id names to the entry and settled-amount names. It loads no counterpart bills and accepts every
 * main bill.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.settle.callscmc.AbstractNoAsstParamService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 应付直接付款-订单
 *
 */
public class PayDirectCallOrderConServiceImpl extends AbstractNoAsstParamService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        // Runs the parent setup first, so these four assignments take effect after it.
        super.initParam(callSCMCParam);
        // 指定动态表单属性名称
        this.entryName = "entry";
        this.eSettleAmtName = "e_settledamt";
        this.eCoreBillIdName = "e_corebillid";
        this.eConBillIdName = "conbillid";
    }

    /**
     * 应付直接付款不存在采购单单体，采购订单分录都是源单
     *
     * @param settleRecords 结算信息
     */
    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {

    }

    /**
     * 应付直接付款不存在采购单单体，采购订单分录都是源单
     *
     * @param mainBill 主单
     * @return 返回执行结果
     */
    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        return true;
    }
}
