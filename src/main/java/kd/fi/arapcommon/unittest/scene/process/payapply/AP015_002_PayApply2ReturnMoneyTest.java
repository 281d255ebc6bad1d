/*
 * Integration tests that create pay-apply bills, push them into cash pay bills, and then reverse
 * the payments, either by chargeback or by refund through a receipt bill. Each test then checks
 * the amounts and statuses written back to the pay-apply bills, pay bills, receipt bills and
 * settle records. initData deletes pay and receipt bills carrying the bill numbers these tests
 * assign, and the TestMethod numbers set the order of the three tests. Each test builds its data,
 * runs one business operation through a helper, reloads the bills and asserts on the stored
 * values.
 */
package kd.fi.arapcommon.unittest.scene.process.payapply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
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
import kd.fi.arapcommon.unittest.framework.check.PayApplyBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PayApplyBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.PayApplyBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PayApplyBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

public class AP015_002_PayApply2ReturnMoneyTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        // Each list holds the bill numbers that the tests below give to the pay bills and receipt
        // bills they create, so the deletes remove bills with those numbers before new ones are
        // made.
        List<String> DeletePayBills = Arrays.asList("AP015_payBill_002_1", "AP015_payBill_002_2", "AP015_payBill_002_3",
                "AP015_payBill_002_4", "AP015_payBill_002_5");
        // One delete per entity type, matching rows through an in-clause on billno.
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", DeletePayBills)});
        List<String> RecBillNos = Arrays.asList("AP015_recBill_002_1", "AP015_recBill_002_2", "AP015_recBill_002_5");
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", RecBillNos)});
    }

    /**
     * 付款申请单推付款单退单流程更新结算金额
     */
    @TestMethod(1)
    @DisplayName(value = "付款申请->付款单->退单")
    @Test
    public void PayApplyUnitTest_002_1() {

        // 创建出款 付款申请单
        DynamicObject applyOne = PayApplyBillTestDataProvider.createPayApplyBill(true, "AP015_payApply_002_1");
        // The two applications differ in the boolean passed to the provider and in their bill
        // numbers.
        DynamicObject applyTwo = PayApplyBillTestDataProvider.createPayApplyBill(false, "AP015_payApply_002_2");
        Long pkOne = applyOne.getLong("id");
        Long pkTwo = applyTwo.getLong("id");
        // Both ids go into one list, so each push below draws from both applications together, in
        // the order applyOne then applyTwo.
        List<Long> pks = Arrays.asList(pkOne, pkTwo);

        // 下推创建付款单
        DynamicObject[] casPayBillArrayFirst = CasPayBillTestHelper.pushPayBill(BigDecimal.valueOf(70), "ap_payapply", pks, "A", "AP015_payBill_002_1", null);
        // 第二次全额下推
        DynamicObject[] casPayBillArrayTwice = CasPayBillTestHelper.pushPayBill(null, "ap_payapply", pks, "A", "AP015_payBill_002_2", null);

        // 执行退单流程
        CasPayBillTestHelper.executeChargeback(casPayBillArrayFirst);

        // Reload both applications, because the objects held here were read before the pushes and
        // the chargeback and lack the amounts written back since.
        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");
        // After only the first push of 70 is charged back, applyTwo is expected at Unpaid with 20
        // and 30 in the second and fourth amount positions, and applyOne with 15 and 70.
        PayApplyBillTestChecker.validatorPayApply(applyTwo, "Unpaid",
                BigDecimal.ZERO, BigDecimal.valueOf(20), BigDecimal.ZERO, BigDecimal.valueOf(30));
        PayApplyBillTestChecker.validatorPayApply(applyOne, "Unpaid",
                BigDecimal.ZERO, BigDecimal.valueOf(15), BigDecimal.ZERO, BigDecimal.valueOf(70));

        // 执行退单流程
        CasPayBillTestHelper.executeChargeback(casPayBillArrayTwice);
        // 检验退单流程后付款申请单结算金额
        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");
        // Once both pushes are charged back, every checked amount on both applications returns to
        // zero and the status stays Unpaid.
        PayApplyBillTestChecker.validatorPayApply(applyTwo, "Unpaid", BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        PayApplyBillTestChecker.validatorPayApply(applyOne, "Unpaid", BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * 付款申请单退款退票流程更新结算金额
     */
    @TestMethod(2)
    @DisplayName(value = "付款申请->付款单->退款退票")
    @Test
    public void PayApplyUnitTest_002_2() {

        // 创建出款 付款申请单
        DynamicObject applyOne = PayApplyBillTestDataProvider.createPayApplyBill(true, "AP015_payApply_002_3");
        DynamicObject applyTwo = PayApplyBillTestDataProvider.createPayApplyBill(false, "AP015_payApply_002_4");
        // Same pattern as the first test: the first push takes 70 and the second takes the
        // remainder.
        List<Long> pks = Arrays.asList(applyOne.getLong("id"), applyTwo.getLong("id"));

        // 下推创建付款单
        CasPayBillTestHelper.pushPayBill(BigDecimal.valueOf(70), "ap_payapply", pks, "AP015_payBill_002_3");
        // 第二次全额下推
        DynamicObject[] casPayBillArrayTwice = CasPayBillTestHelper.fullPushPayBill("ap_payapply", pks, "AP015_payBill_002_4");
        // Only the first pay bill from the full push is refunded; its id and the receipt id are
        // the two ends linked by executeReturnMoney.
        long payBillId = casPayBillArrayTwice[0].getLong("id");

        // 创建出退款退票收款单
        DynamicObject recBillOne = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("AP015_recBill_002_1",
                BigDecimal.valueOf(100), false, false);
        // The receipt is created for 100 with both flags false; the third test passes true as the
        // last flag.
        long recBillId = recBillOne.getLong("id");

        // 付款单下推退款单
        CasPayBillTestHelper.executeReturnMoney(this, payBillId, recBillId);

        // Reload the receipt, the pay bill and both applications so the assertions see the state
        // after the refund.
        recBillOne = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill");
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        applyOne = BusinessDataServiceHelper.loadSingle(applyOne.getLong("id"), "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(applyTwo.getLong("id"), "ap_payapply");

        // 校验收款单分录结算金额
        BigDecimal eSettledAmt = recBillOne.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        // compareTo is used rather than equals, because BigDecimal equals also compares scale, so
        // 100 and 100.00 would not match.
        assertEquals(String.format("收款单[%s]退款失败,分录结算金额不等于100", recBillOne.getString("billno")), 0,
                BigDecimal.valueOf(100).compareTo(eSettledAmt));

        // 校验退款退票流程付款单状态更新正确
        assertEquals("付款单表头状态应为退款状态", true, "I".equals(casPayBill.getString("billstatus")));

        // 退款退票后付款单校验
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // The first pay bill entry is expected to carry 15, 15, 0, 15, 15, 0 and 0 across the
        // checker's refund, lock and settle positions.
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(15),
                BigDecimal.valueOf(15), BigDecimal.ZERO, BigDecimal.valueOf(15), BigDecimal.valueOf(15),
                BigDecimal.ZERO, BigDecimal.ZERO);

        // 校验现金流水与结算产生
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{payBillId}, new Long[]{recBillId}, false);

        // 退款退票后付款申请单单校验
        PayApplyBillTestChecker.validatePayApplyPayStatus(applyOne, "Inpayment");
        // Unlike the chargeback test, a refund leaves both applications at Inpayment rather than
        // Unpaid.
        PayApplyBillTestChecker.validatePayApplyPayStatus(applyTwo, "Inpayment");
    }

    /**
     * 付款申请单退款退票流程更新结算金额
     */
    @TestMethod(3)
    @DisplayName(value = "付款申请->付款单->退款退票（正负分录异币别数据)")
    @Test
    public void PayApplyUnitTest_004() {

        // 创建出款 付款申请单
        DynamicObject applyOne = fillFieldValues(false, "AP015_payApply_002_5");
        // A single application is pushed, with 6.0450 passed as the rate, matching the rate set in
        // fillFieldValues.
        List<Long> pks = Collections.singletonList(applyOne.getLong("id"));

        // 下推创建付款单
        DynamicObject[] casPayBillArraySingle = CasPayBillTestHelper.pushPayBill(BigDecimal.valueOf(70), "ap_payapply",
                pks, "AP015_payBill_002_5", BigDecimal.valueOf(6.0450));

        // 创建出退款退票收款单
        DynamicObject casPayBill = casPayBillArraySingle[0];
        // A receipt for 10 with the last flag true, refunding part of the pushed amount.
        DynamicObject recBillOne = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("AP015_recBill_002_5",
                BigDecimal.valueOf(10), false, true);

        // 付款单下推退款单
        CasPayBillTestHelper.executeReturnMoney(this, casPayBill.getLong("id"), recBillOne.getLong("id"));

        // Reload the receipt, the pay bill and the application after the refund for the checks
        // below.
        recBillOne = BusinessDataServiceHelper.loadSingle(recBillOne.getLong("id"), "cas_recbill");
        casPayBill = BusinessDataServiceHelper.loadSingle(casPayBill.getLong("id"), "cas_paybill");
        applyOne = BusinessDataServiceHelper.loadSingle(applyOne.getLong("id"), "ap_payapply");

        // 校验收款单分录结算金额及折本币金额
        BigDecimal eSettledAmt = recBillOne.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        // The expected local amount is 10 × 6.0450 = 60.45, the settled amount converted at the
        // rate used for the bill.
        BigDecimal eSettledLocalAmt = recBillOne.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledlocalamt");
        assertEquals(String.format("收款单[%s]退款失败,分录结算金额不等于10", recBillOne.getString("billno")), 0,
                BigDecimal.valueOf(10).compareTo(eSettledAmt));
        // compareTo ignores scale, so a stored 60.4500 equals the expected 60.45.
        assertEquals(String.format("收款单[%s]退款失败,分录结算金额折本币不等于60.4500", recBillOne.getString("billno")), 0,
                BigDecimal.valueOf(60.45).compareTo(eSettledLocalAmt));

        // 校验退款退票流程付款单状态更新正确
        DynamicObjectCollection payEntry = casPayBill.getDynamicObjectCollection("entry");
        // The pay bill header must read "I", the status the message calls refund.
        assertEquals(String.format("付款单[%s]状态与期待值[退款]不一致", casPayBill.getString("billno")), "I",
                casPayBill.getString("billstatus"));

        // 校验结算记录
        QFilter filter = new QFilter("mainbillentryid", "=", payEntry.get(1).getLong("id"));
        // This selects settle records whose main entry is the pay bill's second entry and whose
        // total equals the refunded 10; get(1) needs the pay bill to have at least two entries, as
        // built from the two-entry application.
        filter.and(new QFilter("totalsettleamt", "=", BigDecimal.valueOf(10)));
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new QFilter[]{filter}, false);
        // The application is then expected back at Unpaid with every checked amount at zero.
        SettleRecordTestChecker.checkSettleAmt(settleRecords);

        // 退款退票后付款申请单校验
        PayApplyBillTestChecker.validatorPayApply(applyOne, "Unpaid", BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * Builds a USD pay-apply bill with rate 6.0450 and two entries, which the provider turns into
     * one bill. isSameData true gives entries of 30 and 70; false gives a negative entry of -40
     * and a positive one of 60.
     */
    private DynamicObject fillFieldValues(boolean isSameData, String billNo) {
        // 构造表头
        PayApplyBillDataVO headVO = PayApplyBillDataVO.New();
        // 单据编号
        headVO.setBillNo(billNo);
        // 币别
        headVO.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"));
        // 汇率
        headVO.setExchangerate(BigDecimal.valueOf(6.0450));
        // The header total of 100 is set independently of the entries: 30 + 70 = 100 when
        // isSameData is true, but -40 + 60 = 20 when it is false.
        headVO.setPricetaxTotal(BigDecimal.valueOf(100));
        PayApplyBillDataDetailVO newOne = PayApplyBillDataDetailVO.New();
        PayApplyBillDataDetailVO newTwo = PayApplyBillDataDetailVO.New();

        // The third test passes false, so its bill mixes a negative and a positive entry.
        if (isSameData) {
            // 原币价税合计
            newOne.setPriceTaxTotal(BigDecimal.valueOf(30));
            newTwo.setPriceTaxTotal(BigDecimal.valueOf(70));
        } else {
            // 原币价税合计
            newOne.setPriceTaxTotal(BigDecimal.valueOf(40).negate());
            newTwo.setPriceTaxTotal(BigDecimal.valueOf(60));
        }

        // 结算类型
        DynamicObject settlementType = BusinessDataServiceHelper
                .loadSingleFromCache(900001L, "bd_settlementtype");
        // Both entries share one settlement type loaded from cache, and the seq values 1 and 2 fix
        // the entry order.
        newOne.setSettlementType(settlementType).setSeq(1);
        newTwo.setSettlementType(settlementType).setSeq(2);
        // Entries are passed in list order, newOne first, so the seq values and the list order
        // agree.
        return PayApplyBillTestDataProvider.buildByEntryAmount(headVO, Arrays.asList(newOne, newTwo));
    }
}
