/*
 * Picks fields by side. When isMain, it uses entry with e_settledamt; otherwise detailentry with
 * settledamt. It rejects bills whose istransfer flag (main side) or istanspay flag (other side) is
 * set.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.settle.callscmc.AbstractHedgeSettleService;
import kd.fi.arapcommon.vo.CallSCMCParam;

/**
 * 应收应付结算
 */
public class ArApCallOrderConServiceImpl extends AbstractHedgeSettleService {

	@Override
	public void initParam(CallSCMCParam callSCMCParam) {
		super.initParam(callSCMCParam);
		if (isMain) {
			entryName = "entry";
			eSettleAmtName = "e_settledamt";
		} else {
			entryName = "detailentry";
			eSettleAmtName = "settledamt";
		}
	}

	@Override
	protected boolean isMainBillLegal(DynamicObject bill) {
		return !bill.getBoolean(isMain ? "istransfer" : "istanspay");
	}
}
