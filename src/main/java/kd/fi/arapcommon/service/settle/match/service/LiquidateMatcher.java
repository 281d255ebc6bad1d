/*
 * Liquidation matcher: after the amount-direction rule, it also requires the assistant row to be
 * sourced from the main bill.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;
import kd.fi.arapcommon.service.settle.match.base.SourceIdMatch;

/**
 *
 * 核销匹配器
 */
public class LiquidateMatcher extends AbstractSettleMatcher {
	@Override
	protected void addMatchHandlers() {
		matchHandlers.add(new AmtDirectionMatch());
		matchHandlers.add(new SourceIdMatch());
	}
}
