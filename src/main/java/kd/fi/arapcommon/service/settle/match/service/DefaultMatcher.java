/*
 * Default matcher that adds only the amount-direction rule to the base org, currency and extension
 * chain.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;

/**
 * 默认匹配器
 */
public class DefaultMatcher extends AbstractSettleMatcher {
	@Override
	protected void addMatchHandlers() {
		matchHandlers.add(new AmtDirectionMatch());
	}
}
