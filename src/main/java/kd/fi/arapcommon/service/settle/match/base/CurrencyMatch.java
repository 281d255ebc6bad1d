/*
 * Passes only when both rows carry the same currency ID; it runs second in every
 * AbstractSettleMatcher chain.
 */
package kd.fi.arapcommon.service.settle.match.base;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 *
 * 币别匹配
 */
public class CurrencyMatch implements ISettleMatch {

	@Override
	public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
		return main.getCurrencyId() == asst.getCurrencyId();
	}
}
