/*
 * Runs four end-to-end scenarios in which a payable bill is paid, part or all of the payment is
 * returned through a receipt bill, and the return is then cancelled. Each test builds the payable
 * bill and gets a payment bill in one of three ways: pushed from the payable, pushed from a
 * payment application, or built on its own and then manually settled against the payable. It then
 * creates the receipt bill and runs the return-money operation. After both the return and its
 * cancellation, the test polls until the receipt bill's transaction lock clears, then reloads
 * every bill from the database and asserts status and amounts. initData removes the bills the
 * tests create, matching them by their fixed bill numbers, so that reruns start from the same
 * state.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PayApplyBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.CasRecTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * 应付单->付款单->付款生成退款退票->退款退票生效/取消
 */
public class AP016_021_ApFinToPayAndReturnMoneyTest extends AbstractJUnitTestPlugIn {

    /**
     * Clears leftovers from earlier runs before the tests execute, so the fixed bill numbers used
     * below can be created again without clashing with existing bills.
     */
    @Override
    public void initData() {
        // Lets the base test plug-in do its own setup before the deletions run.
        super.initData();

        // 删除cas_paybill
        List<String> deletePayBills = Arrays.asList("ApToPayAndRefund_Pay_001", "ApToPayAndRefund_Pay_002", "ApToPayAndRefund_Pay_003", "ApToPayAndRefund_Pay_004");
        // Deletes the payment bills whose numbers the four tests assign, pay_001 through pay_004,
        // using an "in" filter on billno.
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{
                new QFilter("billno", "in", deletePayBills)});
        // 删除ap_payapply
        List<String> deleteApplyBills = Collections.singletonList("ApToPayAndRefund_Appy_003");
        // Only scenario 003 goes through a payment application, so this is the only application
        // number to remove.
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{
                new QFilter("billno", "in", deleteApplyBills)});
        // 删除cas_recbill
        List<String> deleteRecBills = Arrays.asList("ApToPayAndRefund_Rec_001", "ApToPayAndRefund_Rec_002","ApToPayAndRefund_Rec_003", "ApToPayAndRefund_Rec_004");
        // Deletes the four receipt bills used for the return-money step, one per scenario.
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{
                new QFilter("billno", "in", deleteRecBills)});
    }

    /**
     * 财务应付->付款单->退款退票->取消退款退票（单分录）-新逻辑
     */
    @DisplayName("财务应付->付款单->退款退票->取消退款退票（单分录）-新逻辑")
    @Test
    @TestMethod(1)
    public void testApToPayAndRefund_001() {
        // Scenario 001 has a single payable entry of 100 that is fully pushed to payment, with 40
        // of it returned. The confirm check expects 60/40 on the plan entry and partial
        // settlement. The cancel check expects 100/0 and full settlement.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 应付单信息录入
        List<FinApBillDataDetailVO> details = new ArrayList<FinApBillDataDetailVO>(2);
        // A price of 100 times a quantity of 1 gives a payable amount of 100 on entry seq 1.
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        // 应付单构建
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApToPayAndRefund_AP_001", org, details);
        // The generated id drives both the push and the later reload in the validators.
        long apBillId = apBill.getLong("id");
        // 全单下推
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill", Collections.singletonList(apBillId), "ApToPayAndRefund_Pay_001");
        // 收款单
        DynamicObject recBill = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("ApToPayAndRefund_Rec_001", BigDecimal.valueOf(40), true, false);
        long recBillId = recBill.getLong("id");
        long payBillId = payBills[0].getLong("id");
        // Links the payment bill to the receipt bill as a return of money. The test instance is
        // passed through to the helper.
        CasPayBillTestHelper.executeReturnMoney(this, payBillId, recBillId);
        // 等待收款单事务锁释放
        sleep(recBillId);
        validateTestApToPayAndRefund_001_Confirm(apBillId, payBillId, recBillId);
        // The cancellation locks the receipt bill again, which is why a second wait comes before
        // the cancel checks.
        CasRecTestHelper.cancelRenoteOrRefund(recBillId);
        sleep(recBillId);
        validateTestApToPayAndRefund_001_Cancel(apBillId, payBillId, recBillId);
    }

    /**
     * Scenario 002 uses two payable entries of 100 each, 200 in total, and returns the full 200.
     * Every plan entry is expected to fall back to unsettled after the return and to become
     * settled again after the cancellation.
     */
    @DisplayName("财务应付->付款单->退款退票->取消退款退票（多分录）-新逻辑")
    @Test
    @TestMethod(2)
    public void testApToPayAndRefund_002() {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 应付单信息录入
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        // Two identical entries, seq 1 and 2, each worth 100 (price 100 times quantity 1).
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        // 应付单构建
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApToPayAndRefund_AP_002", org, details);
        long apBillId = apBill.getLong("id");
        // 全单下推
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill", Collections.singletonList(apBillId), "ApToPayAndRefund_Pay_002");
        // 收款单
        DynamicObject recBill = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("ApToPayAndRefund_Rec_002", BigDecimal.valueOf(200), true, false);
        long recBillId = recBill.getLong("id");
        long payBillId = payBills[0].getLong("id");
        CasPayBillTestHelper.executeReturnMoney(this, payBillId, recBillId);
        // 等待收款单事务锁释放
        sleep(recBillId);
        validateTestApToPayAndRefund_002_Confirm(apBillId, payBillId, recBillId);
        CasRecTestHelper.cancelRenoteOrRefund(recBillId);
        sleep(recBillId);
        validateTestApToPayAndRefund_002_Cancel(apBillId, payBillId, recBillId);
    }

    /**
     * Scenario 003 routes payment through a payment application built from the two-entry payable
     * of 200, then returns 100. The validators also check the application's lock figures, which
     * drop to zero on return and come back to 50 per entry on cancellation.
     */
    @DisplayName("财务应付->付款申请->付款单->退款退票->取消退款退票（多分录）-新逻辑")
    @Test
    @TestMethod(3)
    public void testApToPayAndRefund_003() {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 应付单信息录入
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        // 应付单构建
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApToPayAndRefund_AP_003", org, details);
        long apBillId = apBill.getLong("id");
        // 付款申请
        DynamicObject[] applyBills = PayApplyBillTestHelper.pushPayApplyBill("ap_finapbill", Collections.singletonList(apBillId), "ApToPayAndRefund_Appy_003");
        long payApplyId = applyBills[0].getLong("id");
        // 付款单全单下推
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_payapply", Collections.singletonList(payApplyId), "ApToPayAndRefund_Pay_003");
        // 收款单
        DynamicObject recBill = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("ApToPayAndRefund_Rec_003", BigDecimal.valueOf(100), true, false);
        long recBillId = recBill.getLong("id");
        long payBillId = payBills[0].getLong("id");
        CasPayBillTestHelper.executeReturnMoney(this, payBillId, recBillId);
        // 等待收款单事务锁释放
        sleep(recBillId);
        validateTestApToPayAndRefund_003_Confirm(apBillId, payApplyId, payBillId, recBillId);
        CasRecTestHelper.cancelRenoteOrRefund(recBillId);
        sleep(recBillId);
        validateTestApToPayAndRefund_003_Cancel(apBillId, payApplyId, payBillId, recBillId);
    }

    /**
     * Scenario 004 does not push at all. It builds a standalone payment bill of 100, settles it by
     * hand against a payable of 100, and then returns all 100.
     */
    @DisplayName("财务应付和付款单手工结算->退款退票->取消退款退票-新逻辑")
    @Test
    @TestMethod(4)
    public void testApToPayAndRefund_004() {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 应付单信息录入
        List<FinApBillDataDetailVO> details = new ArrayList<>(1);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        // 应付单构建
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApToPayAndRefund_AP_004", org, details);
        long apBillId = apBill.getLong("id");
        // 付款单
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        // The payment bill has one entry whose price-tax total, 100, matches the payable amount so
        // that the manual settlement can cover it in full.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ApToPayAndRefund_Pay_004", org, entryInfoPayList);
        // 手工结算
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(100), false);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(100), false);
        // 手工结算参数
        IManualSettleService service = SettleServiceFactory.getManualService("appaysettle");
        ManualSettleParam param = new ManualSettleParam();
        // Settles by total rather than line by line. The org id and the org's AP settle parameters
        // are also supplied.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // The settlement must finish before the return, so that the return has an existing
        // payable-payment settlement to undo. The confirm check then expects the payable to be
        // unsettled.
        service.manualSettle(mainRows, asstRows, param);
        DynamicObject recBill = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("ApToPayAndRefund_Rec_004", BigDecimal.valueOf(100), true, false);
        long recBillId = recBill.getLong("id");
        long payBillId = payBill.getLong("id");
        CasPayBillTestHelper.executeReturnMoney(this, payBillId, recBillId);
        // 等待收款单事务锁释放
        sleep(recBillId);
        validateTestApToPayAndRefund_004_Confirm(apBillId, payBillId, recBillId);
        CasRecTestHelper.cancelRenoteOrRefund(recBillId);
        sleep(recBillId);
        validateTestApToPayAndRefund_004_Cancel(apBillId, payBillId, recBillId);
    }

    /**
     * Reloads the three bills after the 40 return and compares them with what scenario 001
     * expects.
     */
    private void validateTestApToPayAndRefund_001_Confirm(long finBillId, long payBillId, long casRecBillId) {
        // 应付单 部分结算
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        assertEquals("源单应为部分结算", "partsettle", finBill.getString("settlestatus"));
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        // Of the two plan-entry figures, the first drops from 100 by the returned 40 to 60, and
        // the second rises from 0 to 40. The cancel check restores 100 and 0.
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0), BigDecimal.valueOf(60), BigDecimal.valueOf(40));

        // 付款单 退款状态
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        // The status code is compared with equals inside a boolean assertion, so a failure reports
        // only true/false plus the message. In all four scenarios the confirm checks expect "I"
        // and the cancel checks expect "D".
        assertEquals("付款单表头状态应为退款状态", true, "I".equals(casPayBill.getString("billstatus")));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // 金额状态
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(40), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(casRecBillId, "cas_recbill");
        BigDecimal eSettledAmt = recBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        // compareTo is used instead of equals so that 40 and a stored 40.00 count as equal.
        // BigDecimal.equals would treat the different scales as unequal.
        assertEquals(String.format("收款单[%s]退款失败,分录结算金额与期待值不一致", recBill.getString("billno")), 0, BigDecimal.valueOf(40).compareTo(eSettledAmt));
    }

    /**
     * Checks the state after the scenario 001 cancellation, which should undo every effect of the
     * return.
     */
    private void validateTestApToPayAndRefund_001_Cancel(long finBillId, long payBillId, long casRecBillId) {
        // 应付单 已结算
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        assertEquals("源单应为全部结算", "settled", finBill.getString("settlestatus"));
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        // The plan entry goes back to 100 and 0, matching a fully settled payable.
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0), BigDecimal.valueOf(100), BigDecimal.valueOf(0));

        // 付款单 付款状态
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        assertEquals("付款单表头状态应为付款状态", true, "D".equals(casPayBill.getString("billstatus")));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // 金额状态
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(casRecBillId, "cas_recbill");
        BigDecimal eSettledAmt = recBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        // Once the return is cancelled, the receipt bill's settled amount must be back to zero.
        assertEquals(String.format("收款单[%s]取消退款退票失败,分录结算金额与期待值不一致", recBill.getString("billno")), 0, BigDecimal.valueOf(0).compareTo(eSettledAmt));
    }

    /**
     * After the full 200 return in scenario 002, both payable plan entries should be unsettled.
     */
    private void validateTestApToPayAndRefund_002_Confirm(long finBillId, long payBillId, long casRecBillId) {
        // 应付单 未结算
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        assertEquals("源单应为未结算", "unsettle", finBill.getString("settlestatus"));
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        // For both entries, the full 100 moves from the first figure to the second.
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100));
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(1), BigDecimal.valueOf(0), BigDecimal.valueOf(100));

        // 付款单 退款状态
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        assertEquals("付款单表头状态应为退款状态", true, "I".equals(casPayBill.getString("billstatus")));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // 金额状态
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(1), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(casRecBillId, "cas_recbill");
        // Only the first entry of the receipt bill is read. The whole 200 is expected on it.
        BigDecimal eSettledAmt = recBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        assertEquals(String.format("收款单[%s]退款失败,分录结算金额与期待值不一致，应该为全部结算状态", recBill.getString("billno")), 0, BigDecimal.valueOf(200).compareTo(eSettledAmt));
    }

    /**
     * Checks that cancelling the 200 return in scenario 002 restores full settlement.
     */
    private void validateTestApToPayAndRefund_002_Cancel(long finBillId, long payBillId, long casRecBillId) {
        // 应付单 已结算
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        assertEquals("源单应为全部结算", "settled", finBill.getString("settlestatus"));
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        // Both plan entries return to 100 and 0.
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0), BigDecimal.valueOf(100), BigDecimal.valueOf(0));
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(1), BigDecimal.valueOf(100), BigDecimal.valueOf(0));

        // 付款单 付款状态
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        assertEquals("付款单表头状态应为付款状态", true, "D".equals(casPayBill.getString("billstatus")));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // 金额状态
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(1), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(casRecBillId, "cas_recbill");
        BigDecimal eSettledAmt = recBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        // The receipt bill's settled amount is expected back at 0, matching the "unsettled"
        // wording of the message.
        assertEquals(String.format("收款单[%s]取消退款退票失败,分录结算金额与期待值不一致，应该为未结算状态", recBill.getString("billno")), 0, BigDecimal.valueOf(0).compareTo(eSettledAmt));
    }

    /**
     * Checks scenario 003 after its 100 return. Each of the two payable plan entries and each of
     * the two payment entries carries half, 50.
     */
    private void validateTestApToPayAndRefund_003_Confirm(long finBillId, long payApplyId, long payBillId, long casRecBillId) {
        // 应付单 未结算
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        assertEquals("源单应为未结算", "unsettle", finBill.getString("settlestatus"));
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        // The confirm and cancel checks for this scenario expect the same 50 and 50 on both plan
        // entries. Only the settle status differs between them.
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(1), BigDecimal.valueOf(50), BigDecimal.valueOf(50));

        // 付款申请 无锁定
        DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(payApplyId, "ap_payapply");
        DynamicObjectCollection applyEntry = applyBill.getDynamicObjectCollection("entry");
        // Both application lock amounts are expected at zero while the return is in effect.
        PayApplyBillTestChecker.validatePayApplyDetailLock(applyEntry.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        PayApplyBillTestChecker.validatePayApplyDetailLock(applyEntry.get(1), BigDecimal.ZERO, BigDecimal.ZERO);

        // 付款单 退款状态
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        assertEquals("付款单表头状态应为退款状态", true, "I".equals(casPayBill.getString("billstatus")));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // 金额状态
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.ZERO, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.ZERO, BigDecimal.ZERO);
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(1), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.ZERO, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(casRecBillId, "cas_recbill");
        BigDecimal eSettledAmt = recBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        // The receipt bill's settled amount should equal the full 100 returned.
        assertEquals(String.format("收款单[%s]退款失败,分录结算金额与期待值不一致，应该为全部结算状态", recBill.getString("billno")), 0, BigDecimal.valueOf(100).compareTo(eSettledAmt));
    }

    /**
     * Checks scenario 003 after cancellation. The application lock figures come back and the
     * payable is partly settled.
     */
    private void validateTestApToPayAndRefund_003_Cancel(long finBillId, long payApplyId, long payBillId, long casRecBillId) {
        // 应付单 部分结算
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        assertEquals("源单应为部分结算", "partsettle", finBill.getString("settlestatus"));
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(1), BigDecimal.valueOf(50), BigDecimal.valueOf(50));

        // 付款申请 锁定
        DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(payApplyId, "ap_payapply");
        DynamicObjectCollection applyEntry = applyBill.getDynamicObjectCollection("entry");
        // Both application entries are expected to show 50 and 50 again after the cancellation.
        PayApplyBillTestChecker.validatePayApplyDetailLock(applyEntry.get(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        PayApplyBillTestChecker.validatePayApplyDetailLock(applyEntry.get(1), BigDecimal.valueOf(50), BigDecimal.valueOf(50));

        // 付款单 付款状态
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        assertEquals("付款单表头状态应为付款状态", true, "D".equals(casPayBill.getString("billstatus")));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // 金额状态
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.ZERO, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.ZERO, BigDecimal.ZERO);
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(1), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.ZERO, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(casRecBillId, "cas_recbill");
        BigDecimal eSettledAmt = recBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        // As in the other cancel checks, the receipt bill's settled amount must be zero.
        assertEquals(String.format("收款单[%s]取消退款退票失败,分录结算金额与期待值不一致，应该为未结算状态", recBill.getString("billno")), 0, BigDecimal.valueOf(0).compareTo(eSettledAmt));
    }

    /**
     * Checks scenario 004 after the 100 return has undone the manual settlement.
     */
    private void validateTestApToPayAndRefund_004_Confirm(long finBillId, long payBillId, long casRecBillId) {
        // 应付单 未结算
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        assertEquals("源单应为未结算", "unsettle", finBill.getString("settlestatus"));
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        // The single plan entry moves its whole 100 into the second figure, so the payable reads
        // as unsettled.
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100));

        // 付款单 退款状态
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        assertEquals("付款单表头状态应为退款状态", true, "I".equals(casPayBill.getString("billstatus")));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // 金额状态
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(casRecBillId, "cas_recbill");
        BigDecimal eSettledAmt = recBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        // The receipt bill's settled amount must equal the 100 returned.
        assertEquals(String.format("收款单[%s]退款失败,分录结算金额与期待值不一致，应该为全部结算状态", recBill.getString("billno")), 0, BigDecimal.valueOf(100).compareTo(eSettledAmt));
    }

    /**
     * Checks scenario 004 after cancellation. The manual settlement's effect should show again as
     * full settlement.
     */
    private void validateTestApToPayAndRefund_004_Cancel(long finBillId, long payBillId, long casRecBillId) {
        // 应付单 已结算
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        assertEquals("源单应为全部结算", "settled", finBill.getString("settlestatus"));
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        // The plan entry is back at 100 and 0.
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0), BigDecimal.valueOf(100), BigDecimal.valueOf(0));

        // 付款单 付款状态
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        assertEquals("付款单表头状态应为付款状态", true, "D".equals(casPayBill.getString("billstatus")));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // 金额状态
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(casRecBillId, "cas_recbill");
        BigDecimal eSettledAmt = recBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        // The receipt bill's settled amount must be zero once the return is cancelled.
        assertEquals(String.format("收款单[%s]取消退款退票失败,分录结算金额与期待值不一致，应该为未结算状态", recBill.getString("billno")), 0, BigDecimal.valueOf(0).compareTo(eSettledAmt));
    }

    /**
     * Polls the transaction lock registry for the receipt bill every 3 seconds and returns once
     * the bill is no longer listed. There is an upper bound. Despite its name, this method does
     * not sleep for a fixed time.
     */
    private void sleep(long recBillId) {
        // The count starts at 1 and is incremented before each sleep, so the loop exits once it
        // reaches 31. That is at most 30 sleeps, about 90 seconds.
        int count = 1;
        // The lock check works on ids as strings, so the numeric id is converted both for the
        // query and for the membership test.
        List<String> locked = TxCheckUtil.getLocked(Collections.singletonList(String.valueOf(recBillId)));
        boolean isEC = locked.contains(String.valueOf(recBillId));
        while (isEC) {
            count++;
            try {
                // Any interruption is swallowed, and the loop keeps polling as if the full 3
                // seconds had passed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                //ignore
            }
            // The lock list is fetched again after each pause, so the loop can end as soon as the
            // transaction releases the bill.
            locked = TxCheckUtil.getLocked(Collections.singletonList(String.valueOf(recBillId)));
            isEC = locked.contains(String.valueOf(recBillId));
            // When the cap is reached the method returns even if the bill is still locked. The
            // caller's assertions then run against whatever state is stored at that moment.
            if (count > 30) {
                isEC = false;
            }
        }
    }
}
