/*
 * Lets an IMatchService act as an ISettleMatcher: initParam keeps the scheme, and match forwards
 * each pair with it. setMatchService must be called before match, since no service is created
 * here.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.service.match.IMatchService;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * SettleMatcher匹配器与IMatchService适配
 */
public class SettleMatcherAdapter implements ISettleMatcher {
	private SettleSchemeVO schemeVO;
	private IMatchService matchService;

	public void setMatchService(IMatchService service){
		this.matchService = service;
	}



	@Override
	public void initParam(SettleMatcherParam param) {
		this.schemeVO = param.getScheme();
	}

	@Override
	public boolean match(BillSettleVO main, BillSettleVO asst) {
		return matchService.match(main, asst, schemeVO);
	}
}
