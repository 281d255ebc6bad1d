/*
 * Checks month-end liquidation of financial payable bills (ap_finapbill to ap_liquidation). Each
 * test builds a payable bill, full-pushes a liquidation bill from it and checks settlement status,
 * settle records and the liquidation bill's header. The tests then unaudit and invalidate that
 * bill and check how the payable recovers. initData clears leftover pay bills first, because tests
 * 3 and 4 push pay bills under fixed bill numbers before liquidating. The two private helpers
 * reload bills from the database, so they see the state each operation committed.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.LiquidateBillTestHelper;

import org.junit.Test;

/**
 * Test order is fixed by the TestMethod numbers, but each test builds its own payable bill under a
 * distinct bill number, so no test reads another's data.
 */
public class AP016_012_ApFin2LiquidateTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        // The base setup runs before the cleanup, so the delete works on whatever state the
        // framework prepares.
        super.initData();
        // These numbers include AP016_012_payBill_3 and AP016_012_payBill_4, which
        // ApFinUnitTest_003 and ApFinUnitTest_004 pass to pushPayBill.
        List<String> deletePayBills = Arrays.asList("AP016_012_payBill_1","AP016_012_payBill_2","AP016_012_payBill_3","AP016_012_payBill_4");
        // The delete selects cas_paybill rows by billno with an "in" filter over the list, so pay
        // bills under other numbers stay untouched.
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
    }

    /**
     * 场景1: 财务应付->月末清理单（按物料行,人民币）
     * 预期结果: 清理单审核后应付单结算完成并生成结算记录；
     * 清理单反审核后结算记录删除；清理单作废后应付单恢复初始状态
     */
    @TestMethod(1)
    @DisplayName("财务应付->月末清理单（按物料行,人民币）")
    @Test
    public void ApFinUnitTest_001() {
        //1.创建应付单
        DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(false, true, false, true, "AP016_012_apfin_1");
        // The payable's primary key is the link used by every later push, checker and
        // settle-record lookup in this test.
        long finPk = finBill.getLong("id");

        //2.下推月末清理单
        DynamicObject[] liquidateBills = LiquidateBillTestHelper.fullPushLiquidateBill("ap_finapbill", Collections.singletonList(finPk), "C", false);
        // Only the first pushed bill is used, which relies on one source payable giving one
        // liquidation bill.
        long liquidateBillId = liquidateBills[0].getLong("id");
        //3.校验期望结算状态（OK）
        FinApBillTestChecker.validateFinishApFin(finPk, true,false);

        //4.校验月末清理结算信息（Assert）
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finPk},new Long[]{liquidateBillId},false);

        //5.校验月末清理单关联信息(Assert)
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId,true,"C");

        //6.执行月末清理反审核
        OperateOption option = OperateOption.create();
        // The unaudit result is not checked here. The checks that follow on lock data, status "B"
        // and missing settle records show whether it took effect. The same option object is reused
        // for the invalid call below.
        OperationServiceHelper.executeOperate("unaudit", "ap_liquidation"
                , new Long[]{liquidateBillId}, option);

        //7.校验应付单数据（Assert）
        FinApBillTestChecker.validateFinApFullLockData(finPk);

        //8.校验下推得月末清理单数据（Assert）
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId,false,"B");

        //9.校验结算记录（Assert）
        SettleRecordTestChecker.checkNotExist(new Long[]{finPk},new Long[]{liquidateBillId},false);


        //10.执行作废操作
        OperationServiceHelper.executeOperate("invalid", "ap_liquidation"
                , new Long[]{liquidateBillId}, option);

        //11.校验应付单数据（Assert）
        FinApBillTestChecker.validateInitialApFin(finPk);

        //12.校验月末清理单数据（Assert）
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId,false,"D");


    }

    /**
     * 场景2: 财务应付->月末清理单（按计划行,美元）
     * 预期结果: 清理单审核后应付单结算完成并生成结算记录；
     * 清理单反审核后结算记录删除；清理单作废后应付单恢复初始状态
     */
    @TestMethod(2)
    @DisplayName("财务应付->月末清理单（按计划行,美元）")
    @Test
    public void ApFinUnitTest_002() {
        //1.创建应付单
        DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(true, true, true, true, "AP016_012_apfin_2");
        // This test runs the same steps as ApFinUnitTest_001. The only difference is the flags
        // passed to createFinApBill, which by the display name give plan-row lines in US dollars.
        long finPk = finBill.getLong("id");

        //2.下推月末清理单
        DynamicObject[] liquidateBills = LiquidateBillTestHelper.fullPushLiquidateBill("ap_finapbill", Collections.singletonList(finPk), "C", false);
        // As in test 1, one payable yields one liquidation bill, so index 0 is the bill under
        // test.
        long liquidateBillId = liquidateBills[0].getLong("id");
        //3.校验期望结算状态（OK）
        FinApBillTestChecker.validateFinishApFin(finPk, true,false);

        //4.校验月末清理结算信息（Assert）
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finPk},new Long[]{liquidateBillId},false);

        //5.校验月末清理单关联信息(Assert)
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId,true,"C");

        //6.执行月末清理反审核
        OperateOption option = OperateOption.create();
        // The settle records are expected to be gone after unaudit. Invalidating afterwards should
        // then return the payable to its initial state, which validateInitialApFin checks.
        OperationServiceHelper.executeOperate("unaudit", "ap_liquidation"
                , new Long[]{liquidateBillId}, option);

        //7.校验应付单数据（Assert）
        FinApBillTestChecker.validateFinApFullLockData(finPk);

        //8.校验下推得月末清理单数据（Assert）
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId,false,"B");

        //9.校验结算记录（Assert）
        SettleRecordTestChecker.checkNotExist(new Long[]{finPk},new Long[]{liquidateBillId},false);


        //10.执行作废操作
        OperationServiceHelper.executeOperate("invalid", "ap_liquidation"
                , new Long[]{liquidateBillId}, option);

        //11.校验应付单数据（Assert）
        FinApBillTestChecker.validateInitialApFin(finPk);

        //12.校验月末清理单数据（Assert）
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId,false,"D");


    }

    /**
     * 场景3: 财务应付->付款单 then 财务应付->月末清理单（部分下推,不付款）
     * 1.创建应付单
     * 2.下推付款金额为50的付款单，不付款
     * 3.下推月末清理单并审核
     *
     * 预期结果: 清理单审核失败，不生成结算记录
     */
    @TestMethod(3)
    @DisplayName("财务应付->付款单 then 财务应付->月末清理单（部分下推,不付款）")
    @Test
    public void ApFinUnitTest_003() {
        //1.创建应付单
        DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(false, true, false, true, "AP016_012_apfin_3");
        // The 50 pay bill below is pushed against this key before the liquidation bill is pushed.
        long finPk = finBill.getLong("id");

        //2.下推付款单(付款金额为50，不付款)
         CasPayBillTestHelper.pushPayBill(BigDecimal.valueOf(50),"ap_finapbill",
                 Collections.singletonList(finPk),"A","AP016_012_payBill_3",null);

        //2.下推月末清理单
        DynamicObject[] liquidateBill = LiquidateBillTestHelper.fullPushLiquidateBill("ap_finapbill", Collections.singletonList(finPk), "B", false);
        // Unlike the other tests, the push here passes "B" and audits in a separate step. That
        // lets the test capture the OperationResult and assert that the audit failed.
        long liquidateBillId = liquidateBill[0].getLong("id");
        //3.审核下推的月末清理单
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "ap_liquidation", new Object[]{liquidateBillId}, OperateOption.create());

        //4.校验期望结算审核失败
        assertEquals("审核操作自动失败", false, audit.isSuccess());

        //5.校验月末清理单关联信息(Assert)
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId,false,"B");

        //6.校验期望结算状态（Assert）
        FinApBillTestChecker.validateFinishApFin(finPk, false,false);

        //7.校验结算记录表（Assert）
        SettleRecordTestChecker.checkNotExist(new Long[]{finPk},new Long[]{liquidateBillId},false);
    }

    /**
     * 场景4: 财务应付->付款单 then 财务应付->月末清理单（部分下推,确认付款）
     *
     * 1.创建应付单
     * 2.下推付款金额为50的付款单，确认付款
     * 3.下推月末清理单
     * 4.执行月末清理反审核，校验结算记录已删除
     * 5.执行月末清理单作废
     *
     * 预期结果: 作废后【财务应付】结算状态为部分结算，结算金额为50
     */
    @TestMethod(4)
    @DisplayName("财务应付->付款单 then 财务应付->月末清理单（部分下推,确认付款）" )
    @Test
    public void ApFinUnitTest_004() {
        //1.创建应付单
        DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(true, true, false, true, "AP016_012_apfin_4");
        // The flags here differ from tests 1 and 3. The bill's totals must match what
        // validateHalfSettleApFin expects: head verify amount 100, detail rows 70 and 30.
        long finPk = finBill.getLong("id");

        //2.下推付款单(付款金额为50，确认付款)
        CasPayBillTestHelper.pushPayBill(BigDecimal.valueOf(50),"ap_finapbill",
                Collections.singletonList(finPk),"D","AP016_012_payBill_4",null);

        //2.下推月末清理单
        DynamicObject[] liquidateBill = LiquidateBillTestHelper.fullPushLiquidateBill("ap_finapbill", Collections.singletonList(finPk), "C", false);
        // Liquidation runs after the 50 pay bill was pushed with status "D". The checks below
        // still expect full settlement and a settled liquidation bill with status "C".
        long liquidateBillId = liquidateBill[0].getLong("id");
        //3.校验期望结算状态（OK）
        FinApBillTestChecker.validateFinishApFin(finPk, true,false);

        //4.校验月末清理结算信息（Assert）
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finPk},new Long[]{liquidateBillId},false);

        //5.校验月末清理单关联信息(Assert)
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId,true,"C");

        //6.执行月末清理反审核
        OperateOption option = OperateOption.create();
        // After unaudit, the liquidation settle records must be gone. The checks that follow show
        // the payable back in its fully locked state.
        OperationServiceHelper.executeOperate("unaudit", "ap_liquidation"
                , new Long[]{liquidateBillId}, option);

        //7.校验应付单数据（Assert）
        FinApBillTestChecker.validateFinApFullLockData(finPk);

        //8.校验下推得月末清理单数据（Assert）
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId,false,"B");

        //9.校验结算记录表（Assert）
        SettleRecordTestChecker.checkNotExist(new Long[]{finPk},new Long[]{liquidateBillId},false);


        //10.执行作废操作
        OperationServiceHelper.executeOperate("invalid", "ap_liquidation"
                , new Long[]{liquidateBillId}, option);

        //11.校验应付单数据（Assert）
        validateHalfSettleApFin(finPk);

        //12.校验月末清理单数据（Assert）
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId,false,"D");


    }
    //校验月末清理单字段值
    private void validateLiquidateBillIssettledAndBillstatus(long liquidateBillId,boolean isSettled,String billstatus){
        // The bill is reloaded by id rather than taken from the pushed array, so header values
        // reflect the latest saved state.
        DynamicObject liquidateBill = BusinessDataServiceHelper.loadSingle(liquidateBillId, "ap_liquidation");
        // The two branches differ only in the expected value and the message, so the failure text
        // says which value was wanted.
        if (isSettled){
            // Boolean.TRUE is compared with the raw field object, so the field must hold a Boolean
            // for the assertion to pass.
            assertEquals("清理单表头<是否已结算>应为TRUE", Boolean.TRUE, liquidateBill.get("issettled"));
        }else {
            assertEquals("清理单表头<是否已结算>应为FALSE", Boolean.FALSE, liquidateBill.get("issettled"));
        }
        // billstatus is compared as a string against the code the caller expects after each step:
        // "C", "B" or "D".
        assertEquals("清理单单据状态异常", billstatus, liquidateBill.getString("billstatus"));
    }

    //校验应付部分清理后结算状态
    private void validateHalfSettleApFin(long finBillId){
        // Called after the liquidation bill is invalidated, so only the 50 pay bill's settlement
        // should remain on the payable.
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        // The expected header status is "partsettle", because 50 of the 100 verify amount checked
        // below is settled.
        KDAssert.assertEquals("应付单表头结算状态应为部分结算", "partsettle", finBill.getString("settlestatus"));
        // The four header settle amounts are all 50, matching the pay bill amount pushed in
        // ApFinUnitTest_004.
        FinApBillTestChecker.validateApFinHeadSettleAmt(finBill,
                BigDecimal.valueOf(50),BigDecimal.valueOf(50),BigDecimal.valueOf(50),BigDecimal.valueOf(50));
        // The header verify data expects "10" and an amount of 100. Detail rows below carry 70 and
        // 30, which sum to 100.
        FinApBillTestChecker.validateApFinHeadVerifyData(finBill,"10", BigDecimal.valueOf(100));
        DynamicObjectCollection detailEntry =
                finBill.getDynamicObjectCollection("detailentry");
        DynamicObjectCollection planEntity =
                finBill.getDynamicObjectCollection("planentity");
        // Detail rows are read by index, so the checks depend on the order in which the data
        // provider creates the entries.
        DynamicObject entry = detailEntry.get(0);
        // First detail row: 35 settled out of its 70 verify amount. With the second row's 15 out
        // of 30, the rows total 50, matching the header.
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry,
                BigDecimal.valueOf(35),BigDecimal.valueOf(35),BigDecimal.valueOf(35),BigDecimal.valueOf(35));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry,BigDecimal.ZERO,BigDecimal.ONE,BigDecimal.ZERO,BigDecimal.valueOf(70));
        // Lock amounts equal the settle amounts on each row, 35 here and 15 on the second row.
        FinApBillTestChecker.validateApFinDetailLockAmt(entry,BigDecimal.valueOf(35),BigDecimal.valueOf(35));
        // Second detail row: 15 settled out of 30, which together with the first row's 35 gives
        // the header's 50.
        entry = detailEntry.get(1);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry,
                BigDecimal.valueOf(15),BigDecimal.valueOf(15),BigDecimal.valueOf(15),BigDecimal.valueOf(15));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry,BigDecimal.ZERO,BigDecimal.ONE,BigDecimal.ZERO,BigDecimal.valueOf(30));
        FinApBillTestChecker.validateApFinDetailLockAmt(entry,BigDecimal.valueOf(15),BigDecimal.valueOf(15));
        // Plan rows mirror the detail rows, with 35 on the first and 15 on the second, so the plan
        // totals also reach 50.
        FinApBillTestChecker.validateApFinPlanSettleAmt(planEntity.get(0),
                BigDecimal.valueOf(35),BigDecimal.valueOf(35),BigDecimal.valueOf(35),BigDecimal.valueOf(35));
        FinApBillTestChecker.validateApFinPlanSettleAmt(planEntity.get(1),
                BigDecimal.valueOf(15),BigDecimal.valueOf(15),BigDecimal.valueOf(15),BigDecimal.valueOf(15));
        // Plan lock amounts match the plan settle amounts row by row, 35 and 15.
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0),BigDecimal.valueOf(35),BigDecimal.valueOf(35));
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(1),BigDecimal.valueOf(15),BigDecimal.valueOf(15));


    }
}
