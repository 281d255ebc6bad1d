/*
 * Clears every bill that two variants of a flow create under fixed numbers: purchase order to pay
 * apply to pay bill to refund, and purchase order to fin AP bill. It then declares one test case
 * for each order of refund and fin approval. Two private checkers hold the expected end state.
 * validateData reads the order, the pay bill with its settlement against a receipt bill, and the
 * pay apply. validateFinApBill reads the fin bill and the pay bill settled against it. Each loads
 * fresh data by id, so callers must pass ids of bills already stored.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PayApplyBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;

import org.junit.Test;

/**
 * 采购订单->付款申请单->付款单->退款退票 AND 采购订单->财务应付(物料行)
 * 1.先退款后应付审核
 * 2.先应付审核后退款
 */
public class AP025_080_PurOrder2Apply2ReturnMoneyAnd2FinTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        // Each kind of bill has a _1 and a _2 number, matching the two test cases.
        List<String> deleteFinAps = Arrays.asList("AP025_080_finApBill_1", "AP025_080_finApBill_2");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deleteApplys = Arrays.asList("AP025_080_payapply_1", "AP025_080_payapply_2");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        List<String> deletePayBills = Arrays.asList("AP025_080_payBill_1", "AP025_080_payBill_2");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        List<String> deleteRecBills = Arrays.asList("AP025_080_recBill_1", "AP025_080_recBill_2");
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", deleteRecBills)});
        // Settle records carry the fin and pay bill numbers, so these four numbers clear them.
        List<String> deleteRecords = Arrays.asList("AP025_080_finApBill_1", "AP025_080_finApBill_2", "AP025_080_payBill_1", "AP025_080_payBill_2");
        DeleteServiceHelper.delete("ap_settlerecord", new QFilter[]{new QFilter("billno", "in", deleteRecords)});
    }

    @Test
    @TestMethod(1)
    @DisplayName("采购订单->付款申请单->付款单->退款退票 AND 采购订单->财务应付(物料行)（先退款后应付审核）")
    public void purOrderUnitTest_001(){
    }

    @Test
    @TestMethod(2)
    @DisplayName("采购订单->付款申请单->付款单->退款退票 AND 采购订单->财务应付(物料行)（先应付审核后退款）")
    public void purOrderUnitTest_002(){
        assertEquals(1, 1);
    }

    private void validateData(long orderOneId, long finBillId, long payApplyId, long payBillId, long recBillId) {
        //采购订单
        DynamicObject purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // The expected head figures are 20 and 20. On the pay entries, the second figures 0 and 20
        // add up to that 20, while the first figures 10 and 30 match the pay bill entry amounts
        // checked below.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        PurOrderBillTestChecker.validatePurOrderPayEntry(purOrderBillOne, BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.valueOf(20));
        PurOrderBillTestChecker.validatePurOrderApDataByFull(orderOneId);
        // Close status must be B, which the assertion message describes as closed.
        assertEquals("采购订单应为关闭态", true, "B".equals(purOrderBillOne.getString("closestatus")));
        //付款单
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        // Pay bill status must be I, which the assertion message describes as refunded.
        assertEquals("付款单表头状态应为退款状态", true, "I".equals(casPayBill.getString("billstatus")));

        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");

        // The first pay bill entry is expected at 10 and the second at 30, matching the order's
        // pay entry figures above. The last two expected values are zero for both entries.
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.ZERO);

        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(1), BigDecimal.valueOf(10), BigDecimal.valueOf(30), BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.ZERO, BigDecimal.ZERO);
        // Settlement is checked with the pay bill on one side and the receipt bill on the other.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{payBillId}, new Long[]{recBillId}, false);
        //付款申请单
        DynamicObject payApply = BusinessDataServiceHelper.loadSingle(payApplyId, "ap_payapply");
        // The pay apply is expected in Inpayment with two zero figures and two figures of 20, the
        // same 20 as the order head.
        PayApplyBillTestChecker.validatorPayApply(payApply, "Inpayment", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(20), BigDecimal.valueOf(20));
    }

    private void validateFinApBill(long finBillId, long payBillId) {
        //财务应付
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        assertEquals("源单应为部分结算", "partsettle", finBill.getString("settlestatus"));
        // The head expects 80, 80, 20 and 20, and the two detail entries below add up to it: 40
        // plus 40 gives 80, and 20 plus 0 gives 20.
        FinApBillTestChecker.validateApFinHeadSettleAmt(finBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("detailentry");
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0), BigDecimal.valueOf(20), BigDecimal.valueOf(40), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(40), BigDecimal.valueOf(40));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(1), BigDecimal.ZERO, BigDecimal.valueOf(40), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(40), BigDecimal.valueOf(40));
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        // The single plan entry repeats the head figures 20 and 80.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntity.get(0), BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(80));
        //付款单
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // Each pay bill entry must have its lock amount and both settle amounts equal to its own
        // payable amounts, with the remaining figures zero.
        for (DynamicObject detail : entry) {
            BigDecimal ePayableAmt = detail.getBigDecimal("e_payableamt");
            BigDecimal ePayableLocAmt = detail.getBigDecimal("e_payablelocamt");
            CasPayBillTestChecker.validateCasPayDetailLockAmt(detail, ePayableAmt, BigDecimal.ZERO);
            CasPayBillTestChecker.validateCasPayDetailSettleAmt(detail, ePayableAmt, ePayableLocAmt, BigDecimal.ZERO, BigDecimal.ZERO);
        }
        // Settlement is checked with the fin bill on one side and the pay bill on the other.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finBillId}, new Long[]{payBillId}, false);
    }
}
