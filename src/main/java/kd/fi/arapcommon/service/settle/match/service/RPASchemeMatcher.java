/*
 * RPA scheme matcher with the same chain as the default one: the base checks plus amount
 * direction.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;

/**
 *
 * RPA结算方案匹配器
 */
public class RPASchemeMatcher extends AbstractSettleMatcher {
	@Override
	protected void addMatchHandlers() {
		matchHandlers.add(new AmtDirectionMatch());
	}
}
