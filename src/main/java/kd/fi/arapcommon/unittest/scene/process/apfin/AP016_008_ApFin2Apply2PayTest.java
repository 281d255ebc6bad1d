/*
 * Runs three JUnit scenarios that push a payable bill into a payment application and then into a
 * payment bill. Each scenario then runs a different reversing step: closing the application and
 * cancelling the payment, a manual unsettle, or an unsettle after the settle records are flagged
 * as vouchered. After every operation the test reloads the payable bill by id rather than reusing
 * the earlier object, then asserts its state through the checker classes. validateApFinLockAmt
 * holds the lock and settle figures for the first scenario's checkpoints and picks which of them
 * to assert with two flags.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

public class AP016_008_ApFin2Apply2PayTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        // 删除数据
        List<String> deleteApplys = Arrays.asList("AP016_008_payapply_1", "AP016_008_payapply_2", "AP016_008_payapply_3");
        // The tests push applications and payment bills with these fixed bill numbers, so any left
        // by an earlier run are deleted before the tests start.
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        List<String> deletePayBills = Arrays.asList("AP016_008_payBill_1", "AP016_008_payBill_2", "AP016_008_payBill_3");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
    }

    @TestMethod(1)
    @DisplayName("财务应付->付款申请->付款单（物料行,美元，操作校验）")
    @Test
    public void ApFinUnitTest_008_1() {
        // 创建财务应付单
        DynamicObject finBill = FinApBillTestDataProvider
                .createFinApBill(false, false, true, true, "AP016_008_apfin_1");
        // The id is kept because every later check reloads the payable bill by it.
        long finpk = finBill.getLong("id");
        DynamicObject[] applyBills = PayApplyBillTestHelper
                .pushPayApplyBill("ap_finapbill", Collections.singletonList(finpk), "AP016_008_payapply_1");
        // The push is given a single source id, and only the first returned application is used.
        DynamicObject applyBill = applyBills[0];
        // 校验应付的锁定金额
        finBill = BusinessDataServiceHelper.loadSingle(finpk, "ap_finapbill");
        // With isClose and isOperated both false, only the open-state lock figures are asserted
        // and the payment id is never read, so 0 is passed.
        validateApFinLockAmt(finBill, 0, false, false);
        // 下推付款单
        DynamicObject[] payBills = CasPayBillTestHelper
                .pushPayBill(BigDecimal.valueOf(999999), "ap_payapply", Collections.singletonList(applyBill.getLong("id")), "AP016_008_payBill_1");
        // 校验应付单锁定金额
        finBill = BusinessDataServiceHelper.loadSingle(finpk, "ap_finapbill");
        // Once the payment bill exists, isOperated true adds the settle assertions: status
        // partsettle, the settle amounts, and the settle-record check against this payment bill.
        validateApFinLockAmt(finBill, payBills[0].getLong("id"), false, true);
        // 执行付款申请单的关闭操作
        OperationServiceHelper.executeOperate("closepay", "ap_payapply",
                new Long[]{applyBill.getLong("id")}, OperateOption.create());
        // 校验应付单锁定金额
        finBill = BusinessDataServiceHelper.loadSingle(finpk, "ap_finapbill");
        // After closing, the closed lock figures apply, e.g. the first detail row goes from 30/30
        // to 15/45, while the settle figures asserted stay the same as before the close.
        validateApFinLockAmt(finBill, payBills[0].getLong("id"), true, true);
        // 执行付款单的撤销操作
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill",
                new Long[]{payBills[0].getLong("id")}, OperateOption.create());
        // 校验应付单锁定金额
        finBill = BusinessDataServiceHelper.loadSingle(finpk, "ap_finapbill");
        // With isClose true and isOperated false, neither the lock blocks nor the settle block
        // runs, so this call only needs the reloaded bill to still have two detail and two plan
        // rows.
        validateApFinLockAmt(finBill, payBills[0].getLong("id"), true, false);
    }

    @TestMethod(2)
    @DisplayName("财务应付->付款申请->付款单（物料行,美元,手工反结算）")
    @Test
    public void ApFinUnitTest_008_2() {
        // 创建财务应付单
        DynamicObject finBill = FinApBillTestDataProvider
                .createFinApBill(false, false, true, true, "AP016_008_apfin_2");
        long finpk = finBill.getLong("id");
        DynamicObject[] applyBills = PayApplyBillTestHelper
                .pushPayApplyBill("ap_finapbill", Collections.singletonList(finpk), "AP016_008_payapply_2");
        DynamicObject applyBill = applyBills[0];
        // 下推付款单
        DynamicObject[] payBills = CasPayBillTestHelper
                .pushPayBill(BigDecimal.valueOf(999999), "ap_payapply", Collections.singletonList(applyBill.getLong("id")), "AP016_008_payBill_2");
        DynamicObject payBill = payBills[0];
        // 定位结算记录，执行手工反结算操作
        DynamicObject[] records = SettleRecordTestHelper
                .loadData(new Long[]{finpk}, new Long[]{payBill.getLong("id")}, false);
        // The settle records are looked up by the payable and payment ids, and unsettle is run on
        // those loaded objects rather than on ids.
        OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", records, OperateOption.create());
        // 校验反结算结果
        finBill = BusinessDataServiceHelper.loadSingle(finpk, "ap_finapbill");
        // finBill still holds the object from creation, so it is reloaded before the unsettle
        // result is checked.
        FinApBillTestChecker.validateInitialApFin(finBill);
    }

    @TestMethod(3)
    @DisplayName("财务应付->付款申请->付款单（人民币，结算记录生成凭证反结算）")
    @Test
    public void ApFinUnitTest_008_3() {
        // 创建财务应付单
        DynamicObject finBill = FinApBillTestDataProvider
                .createFinApBill(true, false, false, true, "AP016_008_apfin_3");
        // This bill is created with other flags than the first two tests (first flag true, third
        // false), and the application is pushed with fullPushPayApply instead of pushPayApplyBill.
        long finpk = finBill.getLong("id");
        // 全量下推
        DynamicObject[] applyBills = PayApplyBillTestHelper
                .fullPushPayApply("ap_finapbill", Collections.singletonList(finpk), "AP016_008_payapply_3");
        // 下推付款单
        DynamicObject[] payBills = CasPayBillTestHelper
                .pushPayBill(BigDecimal.valueOf(999999), "ap_payapply", Collections.singletonList(applyBills[0].getLong("id")), "AP016_008_payBill_3");
        // 定位结算记录，标记为已生成凭证
        DynamicObject[] settleRecords = SettleRecordTestHelper
                .loadData(new Long[]{finpk}, new Long[]{payBills[0].getLong("id")}, false);
        // The records are flagged as vouchered before the unsettle, which the record count
        // asserted below depends on.
        SettleRecordTestHelper.setIsVoucherToTrue(settleRecords);
        // 执行手工反结算
        OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecords, OperateOption.create());
        // The array passed to unsettle was loaded before the operation, so the records are loaded
        // again to see its result.
        settleRecords = SettleRecordTestHelper
                .loadData(new Long[]{finpk}, new Long[]{payBills[0].getLong("id")}, false);
        // Four records are expected after the unsettle, two of them red reversals; the size test
        // is compared as a boolean against true.
        assertEquals("结算记录应为4条，包含2条红冲的结算记录", true, (settleRecords.length == 4));
        // 校验结算记录金额
        SettleRecordTestChecker.checkSettleAmtAndJournal(settleRecords);
    }


    /**
     * 校验锁定金额，结算金额
     *
     * @param finBill    财务应付单
     * @param payBillId  付款单标识
     * @param isClose    是否关闭
     * @param isOperated 是否已结算
     */
    private void validateApFinLockAmt(DynamicObject finBill, long payBillId, boolean isClose, boolean isOperated) {
        // 校验锁定金额
        DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("detailentry");
        // Rows are read by index, so the payable bill must have at least two detail rows and two
        // plan rows or get throws.
        DynamicObject detailOne = detailEntry.get(0);
        DynamicObject detailTwo = detailEntry.get(1);
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        DynamicObject planOne = planEntity.get(0);
        DynamicObject planTwo = planEntity.get(1);
        // In the open state the detail rows assert 30/30 and 20/20; 30 + 20 = 50 is plan one's
        // first figure, and plan two asserts 0 and 40.
        if (!isClose) {
            FinApBillTestChecker.validateApFinDetailLockAmt(detailOne, BigDecimal.valueOf(30), BigDecimal.valueOf(30));
            FinApBillTestChecker.validateApFinDetailLockAmt(detailTwo, BigDecimal.valueOf(20), BigDecimal.valueOf(20));
            FinApBillTestChecker.validateApFinPlanLockAmt(planOne, BigDecimal.valueOf(50), BigDecimal.valueOf(10));
            FinApBillTestChecker.validateApFinPlanLockAmt(planTwo, BigDecimal.ZERO, BigDecimal.valueOf(40));
        } else {
            // When closed, the figures shift to detail one 15/45, detail two 10/30 and plan one
            // 25/35, where 25 = 15 + 10; the closed but not operated case asserts nothing here.
            if (isOperated) {
                // 关闭后的锁定金额
                FinApBillTestChecker.validateApFinDetailLockAmt(detailOne, BigDecimal.valueOf(15), BigDecimal.valueOf(45));
                FinApBillTestChecker.validateApFinDetailLockAmt(detailTwo, BigDecimal.valueOf(10), BigDecimal.valueOf(30));
                FinApBillTestChecker.validateApFinPlanLockAmt(planOne, BigDecimal.valueOf(25), BigDecimal.valueOf(35));
                FinApBillTestChecker.validateApFinPlanLockAmt(planTwo, BigDecimal.ZERO, BigDecimal.valueOf(40));
            }
        }
        // 校验结算金额
        if (isOperated) {
            // This block runs whenever isOperated is true, whether or not the application is
            // closed, so the first test expects the same settle figures before and after the
            // close.
            assertEquals("应付单表头结算状态应为部分结算", "partsettle", finBill.getString("settlestatus"));
            // 应付单表头结算金额
            FinApBillTestChecker.validateApFinHeadSettleAmt(finBill, BigDecimal.valueOf(75.0), BigDecimal.valueOf(453.375), BigDecimal.valueOf(25.0), BigDecimal.valueOf(151.125));
            // 明细分录结算金额
            FinApBillTestChecker.validateApFinDetailSettleAmt(detailOne, BigDecimal.valueOf(15), BigDecimal.valueOf(90.675), BigDecimal.valueOf(45), BigDecimal.valueOf(272.025));
            // In every pair the second figure is the first times 6.045: 15 × 6.045 = 90.675, 10 ×
            // 6.045 = 60.45 and 45 × 6.045 = 272.025; the head's 25 and 75 are the detail sums 15
            // + 10 and 45 + 30.
            FinApBillTestChecker.validateApFinDetailSettleAmt(detailTwo, BigDecimal.valueOf(10), BigDecimal.valueOf(60.45), BigDecimal.valueOf(30), BigDecimal.valueOf(181.35));
            // 付款计划结算金额
            FinApBillTestChecker.validateApFinPlanSettleAmt(planOne, BigDecimal.valueOf(25), BigDecimal.valueOf(151.125), BigDecimal.valueOf(35), BigDecimal.valueOf(211.575));
            // Plan two asserts 0, 0 and 40, with 40 × 6.045 = 241.8; plan one's 25 + 35 plus plan
            // two's 40 make 100.
            FinApBillTestChecker.validateApFinPlanSettleAmt(planTwo, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(40), BigDecimal.valueOf(241.8));
            // The settle records between this payable bill and payBillId are checked last, so any
            // call that reaches this block must pass a real payment id.
            SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finBill.getLong("id")}, new Long[]{payBillId}, false);
        }
    }
}
