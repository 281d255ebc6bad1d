/*
 * Base for matchers that run an ordered chain of pair rules. initParam stores the scheme and
 * builds the chain: org, currency and extension checks first, then the subclass's own rules. match
 * walks the chain in that order. initParam must run before match, since both fields are set only
 * there.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.service.settle.match.base.CurrencyMatch;
import kd.fi.arapcommon.service.settle.match.base.ExtMatch;
import kd.fi.arapcommon.service.settle.match.base.ISettleMatch;
import kd.fi.arapcommon.service.settle.match.base.OrgMatch;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 抽象结算匹配器
 */
public abstract class AbstractSettleMatcher implements ISettleMatcher {

	private static final Log logger = LogFactory.getLog(AbstractSettleMatcher.class);
	protected SettleSchemeVO scheme;
	protected List<ISettleMatch> matchHandlers;

	@Override
	public void initParam(SettleMatcherParam param) {
		logger.info("SettleMatcher use:" + this.getClass().getSimpleName());
		this.scheme = param.getScheme();
		// A second initParam call rebuilds the chain from scratch, so handlers never pile up
		// across calls.
		this.matchHandlers = new ArrayList<>(3);
		this.matchHandlers.add(new OrgMatch());
		this.matchHandlers.add(new CurrencyMatch());
		this.matchHandlers.add(new ExtMatch());
		this.addMatchHandlers();
	}

	@Override
	public boolean match(BillSettleVO main, BillSettleVO asst) {
		boolean match = true;
		// Stops at the first rejecting rule, so cheap ID checks run before the extension callback
		// and the subclass rules.
		for (ISettleMatch matchHandler : matchHandlers) {
			match = matchHandler.match(main, asst, scheme);
			if (!match) {
				break;
			}
		}
		return match;
	}

	/**
	 * 由子类添加各自的匹配处理器
	 */
	protected abstract void addMatchHandlers();
}
