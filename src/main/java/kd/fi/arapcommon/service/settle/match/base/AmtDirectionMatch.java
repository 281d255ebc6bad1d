/*
 * Decides whether two settle rows have compatible amount signs, based on the scheme type and on
 * whether both rows share a bill entity. A main row with no bill entity never matches.
 */
package kd.fi.arapcommon.service.settle.match.base;

import java.math.BigDecimal;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 金额方向匹配
 */
public class AmtDirectionMatch implements ISettleMatch {
	@Override
	public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
		boolean matchResult = false;
		if(main.getBillEntity() != null) {
			if (scheme.isTransferPay() || scheme.isLiquidateSettle() || scheme.isAdjust() || scheme.isPremAutoSettle()) {
				matchResult = true;
			} else if (scheme.isSettleSelf() || main.getBillEntity().equals(asst.getBillEntity())) {
				matchResult = main.getEntryUnSettleAmt().signum() != asst.getEntryUnSettleAmt().signum();
			} else {
				matchResult = main.getEntryUnSettleAmt().signum() == asst.getEntryUnSettleAmt().signum();
			}
			// These two bill pairs override the result above: main must be negative and assistant
			// positive, so -50 with 30 matches but 50 with -30 does not.
			if ("ar_finarbill".equals(main.getBillEntity()) && "cas_paybill".equals(asst.getBillEntity())
					|| "ap_finapbill".equals(main.getBillEntity()) && "cas_recbill".equals(asst.getBillEntity())) {
				matchResult = main.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) < 0 && asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) > 0;
			}
		}
		return matchResult;
	}
}
