/*
 * Passes only when both rows have the same organization ID; it is the first rule in every
 * AbstractSettleMatcher chain.
 */
package kd.fi.arapcommon.service.settle.match.base;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 *
 * 财务组织匹配
 */
public class OrgMatch implements ISettleMatch {
	@Override
	public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
		return main.getOrgId() == asst.getOrgId();
	}
}
