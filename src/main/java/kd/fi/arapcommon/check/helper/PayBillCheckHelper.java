/*
 * Validates payment-bill detail rows against their payable amount. For each row, the unsettled,
 * settled and locked amounts are each compared to the payable amount. Unsettled plus settled, and
 * unlocked plus locked, must each match it. The set overload loads the bills by ID with just the
 * needed fields and passes each one to the single-bill overload. That overload runs five
 * AmountCompareHelper comparisons on every row, in a fixed order.
 */
package kd.fi.arapcommon.check.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 付款单校验工具类：明细行的结算、锁定金额须在应付金额之内，且两部分之和等于应付金额
 */
public class PayBillCheckHelper {

    /**
     * 校验付款单明细的锁定、结算金额
     *
     * @param ids 付款单id集合
     */
    public static void checkLockAndSettleField(Set<Long> ids) {
        // A null or empty set returns before any load.
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }
        // The selector holds only billno and the entry amount fields. A bill passed straight to
        // the single-bill overload must carry the same fields.
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_paybill",
                "billno,e_payableamt,e_settledamt,e_unsettledamt,e_lockamt,e_unlockamt",
                new QFilter[]{new QFilter("id", "in", ids)});
        // If no bill matches the IDs, nothing is checked.
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            // 校验明细金额字段
            checkLockAndSettleField(bill);
        }
    }

    /**
     * 逐行校验，第一处不符即抛出 AmountCheckExecption
     *
     * @param bill 付款单数据包
     */
    public static void checkLockAndSettleField(DynamicObject bill) {
        // The bill number goes into each comparison together with the row and the message for that
        // rule.
        String billno = bill.getString("billno");
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        // A bill with no detail rows runs no comparison at all.
        for (DynamicObject detailEntry : detailEntrys) {
            // 未结算金额须同应付金额方向一致且不能大于应付金额
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_payableamt", "e_unsettledamt",
                    ResManager.loadKDString("明细分录未结算金额须同应付金额方向一致且不能大于应付金额。", "PayBillCheckHelper_0", "fi-arapcommon"));
            // 已结算金额须同应付金额方向一致且不能大于应付金额
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_payableamt", "e_settledamt",
                    ResManager.loadKDString("明细分录已结算金额须同应付金额方向一致且不能大于应付金额。", "PayBillCheckHelper_1", "fi-arapcommon"));
            // 未结算金额与已结算金额之和应该等于应付金额
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_payableamt", "e_unsettledamt", "e_settledamt",
                    ResManager.loadKDString("明细分录(未结算金额+已结算金额)不等于应付金额。", "PayBillCheckHelper_2", "fi-arapcommon"));
            // 已锁定金额须同应付金额方向一致且不能大于应付金额
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_payableamt", "e_lockamt",
                    ResManager.loadKDString("明细分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "PayBillCheckHelper_3", "fi-arapcommon"));
            // 未锁定金额与已锁定金额之和应该等于应付金额
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_payableamt", "e_unlockamt", "e_lockamt",
                    ResManager.loadKDString("明细分录(未锁定金额+已锁定金额)不等于应付金额。", "PayBillCheckHelper_4", "fi-arapcommon"));
        }
    }
}
