/*
 * Runs pre-push checks on financial payable bills given as a set of ids. checkPremiumBill looks at
 * audited bills with a positive premium amount and passes their detail and plan locked amount
 * totals, with a message, to AmountCompareHelper. FinApBillCheckHelper then checks lock and settle
 * fields. An AmountCheckExecption from either step becomes a KDBizException saying the push
 * failed; otherwise null is returned.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.helper.AmountCompareHelper;
import kd.fi.arapcommon.check.helper.FinApBillCheckHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.exception.AmountCheckExecption;

/**
 * 应付单下推前检查字段校验
 */
public class FinApLockAmtCtrlService implements IExecCtrlService<Object> {

	@Override
	public Object execute(Object... param) {
		// Exactly one argument is expected, and it is cast to a Set of ids, not a List.
		if (param == null || param.length != 1) {
			return null;
		}
		Set<Long> billIds = (Set<Long>) param[0];
		try {
			// 检查是否已审核有质保金的应付单，单据明细分录侧的锁定金额和不等于0、以及计划行上的锁定金额
			checkPremiumBill(billIds);
			FinApBillCheckHelper.checkLockAndSettleField(billIds);
		} catch (AmountCheckExecption e) {
			// 如果捕获到校验异常，抛出异常，提示下推失败
			String message = e.getMessage();
			// Only AmountCheckExecption is translated, with its message inserted into the push
			// failure text; other exceptions pass through unchanged.
			throw new KDBizException(
					ResManager.loadKDString("下推失败，应付单下推前检查字段存在异常，异常原因：%s",
							"FinApLockAmtCtrlService_0", "fi-arapcommon",
							new Object[] { message }));
		}

		return null;
	}

	private void checkPremiumBill(Set<Long> ids) {
		// The load selects only bill number, status, premium amount and the two locked amount
		// fields; the detail and plan rows are read through those fields.
		DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill",
				"billno,billstatus,premiumamt,lockedamt,planlockedamt",
				new QFilter[] { new QFilter("id", "in", ids) });
		for (DynamicObject bill : bills) {
			String billno = bill.getString("billno");
			String billStatus = bill.getString("billstatus");
			BigDecimal premiumAmt = bill.getBigDecimal("premiumamt");// 质保金金额字段
			// Both audit status and a premium amount above zero are required; an unaudited bill or
			// zero premium skips both checks.
			boolean isPremium = BillStatusEnum.AUDIT.getValue()
					.equals(billStatus)
					&& premiumAmt.compareTo(BigDecimal.ZERO) > 0;
			if (isPremium) {
				// 检查明细分录侧的锁定金额和是否等于0
				DynamicObjectCollection detailEntrys = bill
						.getDynamicObjectCollection("detailentry");
				// Locked amounts are summed from zero, e.g. rows of 100 and 0 give 100.
				BigDecimal lockedAmtSum = BigDecimal.ZERO;
				for (DynamicObject detailEntry : detailEntrys) {
					lockedAmtSum = lockedAmtSum
							.add(detailEntry.getBigDecimal("lockedamt"));
				}

				AmountCompareHelper.compare(billno, lockedAmtSum,
						ResManager.loadKDString(
								"已审核且有质保金，明细分录(已锁定金额)合计不能等于0。",
								"FinApLockAmtCtrlService_1", "fi-arapcommon"));

				DynamicObjectCollection planEntrys = bill
						.getDynamicObjectCollection("planentity");// 计划行
				BigDecimal planLockedAmtSum = BigDecimal.ZERO;
				for (DynamicObject planEntry : planEntrys) {
					planLockedAmtSum = planLockedAmtSum
							.add(planEntry.getBigDecimal("planlockedamt"));
				}

				// Plan rows are totaled the same way and checked only after the detail check
				// returns.
				AmountCompareHelper.compare(billno, planLockedAmtSum,
						ResManager.loadKDString(
								"已审核且有质保金，计划行分录上的“已锁定金额”的合计不应为0。",
								"FinApLockAmtCtrlService_2", "fi-arapcommon"));
			}

		}
	}
}
