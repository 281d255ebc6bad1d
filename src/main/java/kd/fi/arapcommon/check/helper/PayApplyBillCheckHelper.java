/*
 * Validates ap_payapply bills. The set overload loads the bills for the given ids and passes each
 * to the single-bill overload, which checks amounts through AmountCompareHelper: the header first,
 * then each entry, then the entry totals against the header. The first failure throws, so later
 * bills go unchecked. The entry checks form a chain: paid stays within locked, locked within the
 * approved settlement amount, and approved within applied. Each link allows the 0.1 overshoot of
 * the two-field compare.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 付款申请单校验工具类
 */
public class PayApplyBillCheckHelper {
    /**
     * 校验金额字段
     * @param ids 付款申请单id集合
     */
    public static void checkAmountField(Set<Long> ids){
        // Null or empty ids, or no matching bills, return without checking.
        if(ObjectUtils.isEmpty(ids)){
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_payapply",
                "billno,applyamount,approvalamount,e_payamount,paycurrency,settlecurrency,e_applyamount,e_approvedamt,e_paidamt,lockedamt,e_approvedseleamt",
                new QFilter[]{new QFilter("id", "in", ids)});
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            // 校验单据金额字段
            checkAmountField(bill);
        }
    }

    /**
     * 校验金额字段
     * @param bill 付款申请单数据包
     */
    public static void checkAmountField(DynamicObject bill) {
        String billno = bill.getString("billno");
        Long payCurrencyId = bill.getDynamicObject("paycurrency").getLong("id");
        Long settleCurrencyId = bill.getDynamicObject("settlecurrency").getLong("id");
        // 是否同币种
        boolean isSameCurrency = payCurrencyId.equals(settleCurrencyId);

        // 核准金额绝对值不能大于申请金额绝对值
        AmountCompareHelper.compare(billno, bill,
                "applyamount", "approvalamount",
                ResManager.loadKDString( "单据头核准金额须同申请金额方向一致且不能大于申请金额。", "PayApplyBillCheckHelper_0", "fi-arapcommon"));

        // 统计明细累加的申请金额、核准金额
        BigDecimal entryApplyAmount = BigDecimal.ZERO;
        BigDecimal entryApprovedAmt = BigDecimal.ZERO;

        // 明细金额校验
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            // 明细核准金额绝对值不能大于明细申请金额绝对值
            AmountCompareHelper.compare(billno, entry,
                    "e_applyamount", "e_approvedamt",
                    ResManager.loadKDString( "明细分录核准金额须同申请金额方向一致且不能大于申请金额。", "PayApplyBillCheckHelper_2", "fi-arapcommon"));

            // 明细关联付款金额绝对值不能大于明细核准折算金额绝对值
            String message = isSameCurrency
                    ? ResManager.loadKDString( "明细分录关联付款金额须同核准金额方向一致且不能大于核准金额。", "PayApplyBillCheckHelper_7", "fi-arapcommon")
                    : ResManager.loadKDString( "明细分录关联付款金额须同核准金额折结算币方向一致且不能大于核准金额折结算币。", "PayApplyBillCheckHelper_3", "fi-arapcommon");
            // Field order matters: the second key is the one held to at most the first, so
            // lockedamt is bounded by e_approvedseleamt.
            AmountCompareHelper.compare(billno, entry,
                    "e_approvedseleamt", "lockedamt",
                    message);

            // 明细已付金额绝对值不能大于明细关联付款金额绝对值
            AmountCompareHelper.compare(billno, entry,
                    "lockedamt", "e_paidamt",
                    ResManager.loadKDString( "明细分录已付金额须同关联付款金额方向一致且不能大于关联付款金额。", "PayApplyBillCheckHelper_4", "fi-arapcommon"));


            // 累加求和
            entryApplyAmount = entryApplyAmount.add(entry.getBigDecimal("e_applyamount"));
            entryApprovedAmt = entryApprovedAmt.add(entry.getBigDecimal("e_approvedamt"));
        }

        // 明细申请金额合计与单据头申请金额一致
        AmountCompareHelper.compare(billno, entryApplyAmount, bill.getBigDecimal("applyamount"),
                ResManager.loadKDString( "明细申请金额合计与单据头申请金额不一致。", "PayApplyBillCheckHelper_5", "fi-arapcommon"));

        // 明细核准金额合计与单据头核准金额合计一致
        AmountCompareHelper.compare(billno, entryApprovedAmt, bill.getBigDecimal("approvalamount"),
                ResManager.loadKDString( "明细核准金额合计与单据头核准金额合计不一致。", "PayApplyBillCheckHelper_6", "fi-arapcommon"));
    }
}
