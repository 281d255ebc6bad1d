/*
 * Push-down matcher whose only rule beyond the base chain is the amount-direction check.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;

/**
 *
 * 下推匹配器
 */
public class BotpMatcher extends AbstractSettleMatcher {
	@Override
	protected void addMatchHandlers() {
		matchHandlers.add(new AmtDirectionMatch());
	}
}
