/*
 * Settles against the entry collection and its e_settledamt field and loads no auxiliary bills. A
 * main bill counts as legal only when its istransfer flag is false.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.settle.callscmc.AbstractNoAsstParamService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class ArDirectCallOrderConServiceImpl extends AbstractNoAsstParamService {

	@Override
	public void initParam(CallSCMCParam callSCMCParam) {
		super.initParam(callSCMCParam);
		entryName = "entry";
		eSettleAmtName = "e_settledamt";
	}
	
	/**
	 * Left empty; nothing is read from auxiliary bills, so no bills are loaded for them here.
	 */
	@Override
	protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
		// 无需准备辅助单据参数
	}

	@Override
	protected boolean isMainBillLegal(DynamicObject mainBill) {
		return !mainBill.getBoolean("istransfer");
	}

}
