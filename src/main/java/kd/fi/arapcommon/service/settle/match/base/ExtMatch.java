/*
 * Hands the pair and scheme to BizExtendHelper's settle-match callback, which runs third in every
 * AbstractSettleMatcher chain, after the org and currency checks.
 */
package kd.fi.arapcommon.service.settle.match.base;

import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 扩展匹配，交由业务扩展回调判断
 */
public class ExtMatch implements ISettleMatch {

	@Override
	public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
		return BizExtendHelper.settleMatchCallbackExt(main,asst, scheme);
	}
}
