/*
 * Tests that settle one payable bill against pay bills through the platform's operation services,
 * undo the settlement step by step, and assert the stored amounts after each step. Each test
 * builds a payable with two lines, 100 × 1 and 60 × ±1. It then links a pay bill in one of three
 * ways: by pushing from the payable, by giving both bills the same core bill number and entry seq,
 * or by calling the manual settle service. After each operation the test calls a private check
 * whose suffix (_001, _002 …) names the step it follows. The checks reload the bills by id, so
 * they see what was stored, and they read only the first bill in each id array. The steps depend
 * on their order: each undo expects the state the previous step left, and the last check expects
 * the payable back at its initial state.
 */
package kd.fi.arapcommon.unittest.scene.process.settle.news;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * 应付付款单结算新功能测试
 */
public class ApPaySettleNewUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * Detail-model org, two positive lines (100 + 60 = 160). The test pushes a partial pay bill
     * and then a full one from the same payable, then removes the first pay bill and the second in
     * turn. The partial push passes the amount 50. The checks after it expect pay entries of 50
     * and 30 and a payable head figure of 80 = 50 + 30, so the 50 argument and the settled 80 are
     * different quantities. Later checks compare against these figures.
     */
    @Test
    @TestMethod(value = 1)
    @DisplayName("应付付款->BOTP自动结算->物料行结算模型->正数分录行")
    public void testBOTPDetail_1() {
        //场景初始化
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Two detail rows are added, matching the initial capacity of the list.
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        // First line amount is price × quantity = 100 × 1 = 100. Its checks expect pairs such as
        // 50/50 or 100/0 that add up to this 100.
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        // Second line is 60 × 1 = 60, so the payable's lines total 160. Its checks expect pairs
        // that add up to 60, such as 30/30 or 60/0.
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2));
        // Builds and stores the payable under bill number ApPay_New_AP_001 for the detail-model
        // org. The returned object supplies the id that every later step in this test uses.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_001", org, details);
        // The payable id is kept as a Long because the checks and the push helper take boxed ids.
        Long apBillId = apBill.getLong("id");
        // First push from ap_finapbill with amount argument 50 and bill number ApPay_New_Pay_001.
        // Only the first element of the returned array is used afterwards, so the test takes that
        // element as the pushed pay bill.
        DynamicObject[] payBills = CasPayBillTestHelper.pushPayBill(BigDecimal.valueOf(50L), "ap_finapbill",
                Collections.singletonList(apBillId), "ApPay_New_Pay_001");
        // mainIds is the payable side and asstIds the pay-bill side. The check methods pass the
        // pair to SettleRecordTestChecker in that order.
        Long[] mainIds = {apBillId};
        // asstIds is reassigned later in this test, once to the second pay bill and once back to
        // this one. Each check therefore reads whichever pay bill the current step changed.
        Long[] asstIds = {payBills[0].getLong("id")};

        //校验
        this.checkForTestBOTPDetail_1_001(mainIds, asstIds);

        //保存第二张付款单
        DynamicObject[] twoPayBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill",
                Collections.singletonList(apBillId), "ApPay_New_Pay_002");

        //校验
        asstIds = new Long[]{twoPayBills[0].getLong("id")};
        // After the full push from the same payable, _002 expects the payable finished
        // (validateFinishApFin with true, false) and the second pay bill finished. It checks
        // settle records for the payable paired with the second pay bill only.
        this.checkForTestBOTPDetail_1_002(mainIds, asstIds);

        //撤销第一张付款单和付款单
        OperateOption option = OperateOption.create();
        // cancelpay is run on the first pay bill while the second stays paid. One OperateOption
        // serves every later operation in this test. The results of cancelpay, unaudit and delete
        // are not asserted, so if one of them fails, only the next check reports it.
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);

        //校验
        asstIds = new Long[]{payBills[0].getLong("id")};
        // asstIds now points back to the first pay bill, the one whose payment was just cancelled.
        // _003 then expects each payable line's first two figures to become the full line amount
        // and 0 (100/0, 60/0), while the other figures keep 50 and 30.
        this.checkForTestBOTPDetail_1_003(mainIds, asstIds);

        //设置为暂存，删除付款单
        OperationServiceHelper.executeOperate("unaudit", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);
        // Delete comes after unaudit, which returns the pay bill to the temporary status. _004
        // then expects the same payable figures that _001 saw, and it has no pay bill left to
        // read.
        OperationServiceHelper.executeOperate("delete", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);

        //校验
        this.checkForTestBOTPDetail_1_004(mainIds);

        //撤销第二张付款单和付款单
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);

        //设置为暂存，删除付款单
        OperationServiceHelper.executeOperate("unaudit", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);
        // The second pay bill goes through the same cancelpay, unaudit and delete sequence with no
        // check in between. validateInitialApFin then expects the payable back at its initial
        // state once both pay bills are removed.
        OperationServiceHelper.executeOperate("delete", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);

        //校验初始状态
        FinApBillTestChecker.validateInitialApFin(mainIds[0].longValue());
    }

    /**
     * Same flow as testBOTPDetail_1, but the second line has quantity −1, so the payable nets to
     * 100 − 60 = 40. The partial push passes the amount 20.
     */
    @Test
    @TestMethod(value = 2)
    @DisplayName("应付付款->BOTP自动结算->物料行结算模型->正负分录行")
    public void testBOTPDetail_2() {
        //场景初始化
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Same two-row setup as the positive case. Only the sign of the second row differs.
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(-1L)).setSeq(2));
        // Stored under ApPay_New_AP_002 in the detail-model org.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_002", org, details);
        Long apBillId = apBill.getLong("id");
        // Partial push with amount argument 20. The checks after it expect a payable head of 20
        // and pay entries of 50 and −30, which net to 20.
        DynamicObject[] payBills = CasPayBillTestHelper.pushPayBill(BigDecimal.valueOf(20L), "ap_finapbill",
                Collections.singletonList(apBillId), "ApPay_New_Pay_003");
        // Same main/asst pairing as in the positive test.
        Long[] mainIds = {apBillId};
        Long[] asstIds = {payBills[0].getLong("id")};

        //校验
        this.checkForTestBOTPDetail_2_001(mainIds, asstIds);

        //保存第二张付款单
        DynamicObject[] twoPayBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill",
                Collections.singletonList(apBillId), "ApPay_New_Pay_004");

        //校验
        asstIds = new Long[]{twoPayBills[0].getLong("id")};
        // After the full push, the checks expect the payable finished and the second pay bill
        // finished, as in the positive case, even though one line is negative.
        this.checkForTestBOTPDetail_2_002(mainIds, asstIds);

        //撤销第一张付款单和付款单
        OperateOption option = OperateOption.create();
        // Cancels payment on the first pay bill. The payable keeps 20 at head level in _003, while
        // its line figures move to the full amounts 100/0 and −60/0.
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);

        //校验
        asstIds = new Long[]{payBills[0].getLong("id")};
        // _003 reads the pay bill just cancelled. Its single plan row check expects 40/0, where 40
        // is the net 100 − 60.
        this.checkForTestBOTPDetail_2_003(mainIds, asstIds);

        //设置为暂存，删除付款单
        OperationServiceHelper.executeOperate("unaudit", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);
        // Removing the first pay bill restores the _001 payable figures, which _004 asserts.
        OperationServiceHelper.executeOperate("delete", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);

        //校验
        this.checkForTestBOTPDetail_2_004(mainIds);

        //撤销第二张付款单和付款单
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);

        //设置为暂存，删除付款单
        OperationServiceHelper.executeOperate("unaudit", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);
        // Removes the second pay bill. The final check expects the payable at its initial state.
        OperationServiceHelper.executeOperate("delete", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);

        //校验初始状态
        FinApBillTestChecker.validateInitialApFin(mainIds[0].longValue());
    }

    /**
     * Same data and steps as testBOTPDetail_1, but the org comes from getPlanInitOrg. The checks
     * show the difference: in _001 each plan row expects 50/50 and 30/30, following the detail
     * rows, instead of 80/20 and 0/60.
     */
    @Test
    @TestMethod(value = 3)
    @DisplayName("应付付款->BOTP自动结算->计划行结算模型->正数分录行")
    public void testBOTPPlan_1() {
        //场景初始化
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // Two positive rows, 100 and 60, as in the detail-model test.
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2));
        // Payable ApPay_New_AP_003 is stored under the plan-model org. That org selects which
        // settle parameters the pushes run under.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_003", org, details);
        Long apBillId = apBill.getLong("id");
        // Partial push with amount argument 50, giving pay entries of 50 and 30 in the checks.
        DynamicObject[] payBills = CasPayBillTestHelper.pushPayBill(BigDecimal.valueOf(50L), "ap_finapbill",
                Collections.singletonList(apBillId), "ApPay_New_Pay_004");
        // The payable id is the only main id; the checks load it with
        // FinApBillTestDataProvider.loadData.
        Long[] mainIds = {apBillId};
        Long[] asstIds = {payBills[0].getLong("id")};

        //校验
        this.checkForTestBOTPPlan_1_001(mainIds, asstIds);

        //保存第二张付款单
        DynamicObject[] twoPayBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill",
                Collections.singletonList(apBillId), "ApPay_New_Pay_006");

        //校验
        asstIds = new Long[]{twoPayBills[0].getLong("id")};
        // After the full push, _002 runs only head-level finish checks for the payable and the
        // second pay bill.
        this.checkForTestBOTPPlan_1_002(mainIds, asstIds);

        //撤销第一张付款单和付款单
        OperateOption option = OperateOption.create();
        // Cancels payment on the first pay bill. In _003 both detail and plan rows then expect
        // 100/0 and 60/0 as their first pair.
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);

        //校验
        asstIds = new Long[]{payBills[0].getLong("id")};
        // Switches asstIds to the cancelled pay bill for the _003 pay-entry checks.
        this.checkForTestBOTPPlan_1_003(mainIds, asstIds);

        //设置为暂存，删除付款单
        OperationServiceHelper.executeOperate("unaudit", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);
        // After unaudit and delete, _004 expects the same figures as _001, including the plan rows
        // at 50/50 and 30/30.
        OperationServiceHelper.executeOperate("delete", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);

        //校验
        this.checkForTestBOTPPlan_1_004(mainIds);

        //撤销第二张付款单和付款单
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);

        //设置为暂存，删除付款单
        OperationServiceHelper.executeOperate("unaudit", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);
        // Final removal of the second pay bill. The test ends by asserting the payable's initial
        // state.
        OperationServiceHelper.executeOperate("delete", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);

        //校验初始状态
        FinApBillTestChecker.validateInitialApFin(mainIds[0].longValue());
    }

    /**
     * Plan-model org with a −60 second line. The payable nets to 40, and the partial push passes
     * 20, as in testBOTPDetail_2.
     */
    @Test
    @TestMethod(value = 4)
    @DisplayName("应付付款->BOTP自动结算->计划行结算模型->正负分录行")
    public void testBOTPPlan_2() {
        //场景初始化
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // Row amounts are 100 × 1 and 60 × −1.
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(-1L)).setSeq(2));
        // Stored as ApPay_New_AP_004 under the plan-model org.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_004", org, details);
        Long apBillId = apBill.getLong("id");
        // Partial push with amount argument 20. The checks expect a head figure of 20 after it.
        DynamicObject[] payBills = CasPayBillTestHelper.pushPayBill(BigDecimal.valueOf(20L), "ap_finapbill",
                Collections.singletonList(apBillId), "ApPay_New_Pay_007");
        // Main side of the pair passed to the checks.
        Long[] mainIds = {apBillId};
        Long[] asstIds = {payBills[0].getLong("id")};

        //校验
        this.checkForTestBOTPPlan_2_001(mainIds, asstIds);

        //保存第二张付款单
        DynamicObject[] twoPayBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill",
                Collections.singletonList(apBillId), "ApPay_New_Pay_008");

        //校验
        asstIds = new Long[]{twoPayBills[0].getLong("id")};
        // The full push leaves the payable finished, checked at head level only.
        this.checkForTestBOTPPlan_2_002(mainIds, asstIds);

        //撤销第一张付款单和付款单
        OperateOption option = OperateOption.create();
        // Cancels the first pay bill's payment before its removal.
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);

        //校验
        asstIds = new Long[]{payBills[0].getLong("id")};
        // _003 expects the cancelled pay bill to carry a single entry of 20 here. The mixed-sign
        // detail-model test instead expects two entries, 50 and −30.
        this.checkForTestBOTPPlan_2_003(mainIds, asstIds);

        //设置为暂存，删除付款单
        OperationServiceHelper.executeOperate("unaudit", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);
        // Deleting the unaudited first pay bill brings back the _001 payable figures.
        OperationServiceHelper.executeOperate("delete", "cas_paybill", new Long[]{payBills[0].getLong("id")}, option);

        //校验
        this.checkForTestBOTPPlan_2_004(mainIds);

        //撤销第二张付款单和付款单
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);

        //设置为暂存，删除付款单
        OperationServiceHelper.executeOperate("unaudit", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);
        // Removes the second pay bill so the final check can expect the initial payable.
        OperationServiceHelper.executeOperate("delete", "cas_paybill", new Long[]{twoPayBills[0].getLong("id")}, option);

        //校验初始状态
        FinApBillTestChecker.validateInitialApFin(mainIds[0].longValue());
    }

    /**
     * The pay bill is built directly rather than pushed. It is linked to the payable only by the
     * core bill number and core entry seq that both bills carry. Paying it is expected to settle
     * against the payable. The payable is then unaudited, which the checks expect to clear the
     * settlement, and re-audited, which they expect to bring it back with the same figures.
     */
    @Test
    @TestMethod(value = 5)
    @DisplayName("应付付款->核心单据号自动结算->物料行结算模型->正数分录行")
    public void testCoreDetail_1() {
        //场景初始化
        String coreBillNo = "ApPay_New_AP_Core_1";
        // Detail-model org; the pay bill below is created under the same org object.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1)
                .setCorebillno(coreBillNo).setCorebillentryseq(1L));
        // Core entry seq 2 pairs this 60 line with the 30 pay entry. The checks expect 30/30 on it
        // after payment.
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2)
                .setCorebillno(coreBillNo).setCorebillentryseq(2L));
        // Stores the payable as ApPay_New_AP_005. Its id becomes mainIds once payment has run.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_005", org, details);

        // Pay bill header with bill number, org, status C, CNY currency and exchange rate 1. With
        // a rate of 1 the pay amounts and the payable amounts compare one to one in the checks.
        CasPayBillDataVO billInfo = CasPayBillDataVO.New().setBillNo("ApPay_New_Pay_009").setOrg(org).setStatus("C")
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE);
        // Two pay entries that mirror the two payable lines by core entry seq.
        List<CasPayBillDataDetailVO> payEntries = new ArrayList<>(2);
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)).setSeq(1)
                .setCorebillno(coreBillNo).setCorebillentryseq(1L));
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30L)).setSeq(2)
                .setCorebillno(coreBillNo).setCorebillentryseq(2L));
        // Builds and stores the pay bill from the header VO and the entries. Settlement is
        // expected only after pay runs.
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, payEntries);

        //付款单确认并执行付款
        OperateOption option = OperateOption.create();
        // The pay operation is the step the checks expect to settle the pay bill against the
        // payable through the matching core bill number and seq.
        OperationResult payResult = OperationServiceHelper.executeOperate("pay", "cas_paybill",
                new Long[]{payBill.getLong("id")}, option);
        // Both assertions stop the test if payment fails, because every later check depends on the
        // settlement that payment produces.
        OperationHelper.assertResult(payResult);
        KDAssert.assertEquals("付款单确认付款失败", true, payResult.isSuccess());

        //校验
        Long[] mainIds = {apBill.getLong("id")};
        // Pairs the pay bill with the payable for the settle-record check in _001.
        Long[] asstIds = {payBill.getLong("id")};
        // The expected figures are the same as those checkForTestBOTPDetail_1_001 uses: head 80,
        // detail 50/50 and 30/30, plan 80/20 and 0/60.
        this.checkForTestCoreDetail_1_001(mainIds, asstIds);

        //应付单反审核
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);

        //校验
        this.checkForTestCoreDetail_1_002(mainIds, asstIds);

        //应付单提交审核
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);
        // Submit and audit re-approve the payable. Running _001 again asserts that the figures
        // after re-audit equal those right after payment.
        OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);

        //校验
        this.checkForTestCoreDetail_1_001(mainIds, asstIds);
    }

    /**
     * Core-number matching with a −60 line and pay entries 50 and −30. The checks expect a net
     * settlement of 20 = 50 − 30 on a payable that nets 40.
     */
    @Test
    @TestMethod(value = 6)
    @DisplayName("应付付款->核心单据号自动结算->物料行结算模型->正负分录行")
    public void testCoreDetail_2() {
        //场景初始化
        String coreBillNo = "ApPay_New_AP_Core_2";
        // Detail-model org, as in testCoreDetail_1.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1)
                .setCorebillno(coreBillNo).setCorebillentryseq(1L));
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(-1L)).setSeq(2)
                .setCorebillno(coreBillNo).setCorebillentryseq(2L));
        // Stored as ApPay_New_AP_006.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_006", org, details);

        // Same header settings as testCoreDetail_1, with bill number ApPay_New_Pay_010.
        CasPayBillDataVO billInfo = CasPayBillDataVO.New().setBillNo("ApPay_New_Pay_010").setOrg(org).setStatus("C")
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE);
        List<CasPayBillDataDetailVO> payEntries = new ArrayList<>(2);
        // 50 against the 100 line, matched by core entry seq 1.
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)).setSeq(1)
                .setCorebillno(coreBillNo).setCorebillentryseq(1L));
        // A negative pay entry of −30 matches the negative payable line. The checks expect −30/−30
        // on that line afterwards.
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-30L)).setSeq(2)
                .setCorebillno(coreBillNo).setCorebillentryseq(2L));
        // Stores the pay bill before the pay operation runs.
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, payEntries);

        //付款单确认并执行付款
        OperateOption option = OperateOption.create();
        // Paying is expected to settle 50 and −30 against the two lines, giving 20 at head level.
        OperationResult payResult = OperationServiceHelper.executeOperate("pay", "cas_paybill",
                new Long[]{payBill.getLong("id")}, option);
        // Stops here if payment fails, so the later checks never run on an unpaid bill.
        OperationHelper.assertResult(payResult);
        KDAssert.assertEquals("付款单确认付款失败", true, payResult.isSuccess());

        //校验
        Long[] mainIds = {apBill.getLong("id")};
        // The pay bill is the asst side for the settle-record check.
        Long[] asstIds = {payBill.getLong("id")};
        // _001 expects partsettle with head 20 and a single plan row of 20/20.
        this.checkForTestCoreDetail_2_001(mainIds, asstIds);

        //应付单反审核
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);

        //校验
        this.checkForTestCoreDetail_2_002(mainIds, asstIds);

        //应付单提交审核
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);
        // After re-audit the same _001 figures must hold again.
        OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);

        //校验
        this.checkForTestCoreDetail_2_001(mainIds, asstIds);
    }

    /**
     * Core-number flow with two positive lines. The org comes from getDetailInitOrg and the data
     * equal testCoreDetail_1's, so the _1_001 checks expect the same figures as
     * checkForTestCoreDetail_1_001.
     */
    @Test
    @TestMethod(value = 7)
    @DisplayName("应付付款->核心单据号自动结算->计划行结算模型->正数分录行")
    public void testCorePlan_1() {
        //场景初始化
        String coreBillNo = "ApPay_New_AP_Core_3";
        // Same org source as the core detail tests.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        // Core entry seq 1 ties this 100 line to the 50 pay entry.
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1)
                .setCorebillno(coreBillNo).setCorebillentryseq(1L));
        // Core entry seq 2 ties this 60 line to the 30 pay entry.
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2)
                .setCorebillno(coreBillNo).setCorebillentryseq(2L));
        // Stored as ApPay_New_AP_007.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_007", org, details);

        // Pay bill header ApPay_New_Pay_011 with status C, CNY and rate 1.
        CasPayBillDataVO billInfo = CasPayBillDataVO.New().setBillNo("ApPay_New_Pay_011").setOrg(org).setStatus("C")
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE);
        List<CasPayBillDataDetailVO> payEntries = new ArrayList<>(2);
        // Pay entries 50 and 30, matching the lines by core entry seq.
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)).setSeq(1)
                .setCorebillno(coreBillNo).setCorebillentryseq(1L));
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30L)).setSeq(2)
                .setCorebillno(coreBillNo).setCorebillentryseq(2L));
        // Stores the pay bill; settlement is expected only after pay.
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, payEntries);

        //付款单确认并执行付款
        OperateOption option = OperateOption.create();
        // The pay operation triggers the matching that _001 then checks.
        OperationResult payResult = OperationServiceHelper.executeOperate("pay", "cas_paybill",
                new Long[]{payBill.getLong("id")}, option);
        // A failed payment ends the test here.
        OperationHelper.assertResult(payResult);
        KDAssert.assertEquals("付款单确认付款失败", true, payResult.isSuccess());

        //校验
        Long[] mainIds = {apBill.getLong("id")};
        // Same main/asst pair as in the core detail test.
        Long[] asstIds = {payBill.getLong("id")};
        // Expects head 80, detail rows 50/50 and 30/30, and plan rows 80/20 and 0/60.
        this.checkForTestCorePlan_1_001(mainIds, asstIds);

        //应付单反审核
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);

        //校验
        this.checkForTestCorePlan_1_002(mainIds, asstIds);

        //应付单提交审核
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);
        // Re-audit is expected to restore the _001 figures.
        OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);

        //校验
        this.checkForTestCorePlan_1_001(mainIds, asstIds);
    }

    @Test
    @TestMethod(value = 8)
    @DisplayName("应付付款->核心单据号自动结算->计划行结算模型->正负分录行")
    public void testCorePlan_2() {
        //场景初始化
        String coreBillNo = "ApPay_New_AP_Core_4";
        // Org from getDetailInitOrg, as in the other core tests.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1)
                .setCorebillno(coreBillNo).setCorebillentryseq(1L));
        // Negative 60 line with core entry seq 2.
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(-1L)).setSeq(2)
                .setCorebillno(coreBillNo).setCorebillentryseq(2L));
        // Stored as ApPay_New_AP_008.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_008", org, details);

        // Pay bill ApPay_New_Pay_012 with the same header settings as the other core tests.
        CasPayBillDataVO billInfo = CasPayBillDataVO.New().setBillNo("ApPay_New_Pay_012").setOrg(org).setStatus("C")
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE);
        List<CasPayBillDataDetailVO> payEntries = new ArrayList<>(2);
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)).setSeq(1)
                .setCorebillno(coreBillNo).setCorebillentryseq(1L));
        // −30 against the −60 line, paired by core entry seq 2.
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-30L)).setSeq(2)
                .setCorebillno(coreBillNo).setCorebillentryseq(2L));
        // Stores the pay bill before paying it.
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, payEntries);

        //付款单确认并执行付款
        OperateOption option = OperateOption.create();
        // Paying is expected to produce a net head settlement of 20.
        OperationResult payResult = OperationServiceHelper.executeOperate("pay", "cas_paybill",
                new Long[]{payBill.getLong("id")}, option);
        // Stops the test if the pay operation fails.
        OperationHelper.assertResult(payResult);
        KDAssert.assertEquals("付款单确认付款失败", true, payResult.isSuccess());

        //校验
        Long[] mainIds = {apBill.getLong("id")};
        // Pay bill on the asst side.
        Long[] asstIds = {payBill.getLong("id")};
        // Expects head 20, detail 50/50 and −30/−30, and one plan row of 20/20.
        this.checkForTestCorePlan_2_001(mainIds, asstIds);

        //应付单反审核
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);

        //校验
        this.checkForTestCorePlan_2_002(mainIds, asstIds);

        //应付单提交审核
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);
        // Re-audit is expected to bring back the _001 figures.
        OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{apBill.getLong("id")}, option);

        //校验
        this.checkForTestCorePlan_2_001(mainIds, asstIds);
    }

    @Test
    @TestMethod(value = 9)
    @DisplayName("应付付款->手工结算->物料行结算模型->正数分录行")
    public void testManualDetail_1() {
        //场景初始化
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Two positive rows totalling 160.
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2));
        // Stored as ApPay_New_AP_009 under the detail-model org.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_009", org, details);
        // Pay entries built here hold no core bill number. This pay bill is linked only by the
        // manual settle call below.
        List<CasPayBillDataDetailVO> payEntries = new ArrayList<>(2);
        // Pay entries 50 and 30 give 80 available on the asst side.
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)).setSeq(1));
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30L)).setSeq(2));
        // This overload takes the bill number and org directly instead of a header VO.
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ApPay_New_Pay_013", org, payEntries);

        //执行手工结算
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(70L), false);
        // Both row sets are built for a total of 70 with the flag false. On the pay side, 80 − 70
        // leaves 10 open, which _001 expects on the second pay entry as 20 settled and 10 left.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(70L), false);

        // Gets the manual settle service registered under the key appaysettle.
        IManualSettleService service = SettleServiceFactory.getManualService("appaysettle");
        ManualSettleParam param = new ManualSettleParam();
        // Total mode is set on every manual test in this class, matching the ByTotal row builders
        // above.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        // The org id passed here is the same one used to look up the settle entry parameters.
        param.setOrgPk(orgId);
        // The settle entry parameters depend on the org, so choosing getDetailInitOrg or
        // getPlanInitOrg at the top decides which parameters apply.
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // The return value is not used; the checks below read the stored bills instead.
        service.manualSettle(mainRows, asstRows, param);

        //校验
        Long[] mainIds = {apBill.getLong("id")};
        // Pay bill on the asst side of the pair.
        Long[] asstIds = {payBill.getLong("id")};
        this.checkForTestManualDetail_1_001(mainIds, asstIds);

        //执行反结算
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // Collects the settle record ids for this payable/pay bill pair (flag false) and reverses
        // them all in one unsettle call on ap_settlerecord.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // Stops the test if unsettling fails. The _002 check then expects both bills at their
        // initial states.
        OperationHelper.assertResult(unSettleResult);

        //校验
        this.checkForTestManualDetail_1_002(mainIds, asstIds);
    }

    /**
     * Manual settlement where the pay bill (10 + 30 = 40) equals the payable's net 100 − 60 = 40.
     * The checks therefore expect the payable to reach settled status with nothing open.
     */
    @Test
    @TestMethod(value = 10)
    @DisplayName("应付付款->手工结算->物料行结算模型->正负分录行")
    public void testManualDetail_2() {
        //场景初始化
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        // The −60 line brings the payable's net down to 40.
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(-1L)).setSeq(2));
        // Stored as ApPay_New_AP_010.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_010", org, details);

        List<CasPayBillDataDetailVO> payEntries = new ArrayList<>(2);
        // Pay entries 10 and 30 total 40, exactly the net payable.
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(10L)).setSeq(1));
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30L)).setSeq(2));
        // Stored as ApPay_New_Pay_014 under the same org.
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ApPay_New_Pay_014", org, payEntries);

        //执行手工结算
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(40L), false);
        // A total of 40 on both sides consumes the whole pay bill and the whole net payable.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(40L), false);

        // Same service key as the other manual tests.
        IManualSettleService service = SettleServiceFactory.getManualService("appaysettle");
        ManualSettleParam param = new ManualSettleParam();
        // Total mode, as in the other manual tests.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // Settle parameters for the detail-model org.
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // After this call _001 expects status settled and head open amounts of 0.
        service.manualSettle(mainRows, asstRows, param);

        //校验
        Long[] mainIds = {apBill.getLong("id")};
        // Pay bill on the asst side.
        Long[] asstIds = {payBill.getLong("id")};
        // Expects each line to be fully consumed: 100 with 0 left and −60 with 0 left.
        this.checkForTestManualDetail_2_001(mainIds, asstIds);

        //执行反结算
        QFilter filter = new QFilter("mainbillid", "in", mainIds);
        // Queries ap_settlerecord rows whose mainbillid is the payable and loads only the id
        // field. Any record for this payable is picked up, whichever pay bill it refers to.
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id", filter.toArray());
        // Maps the rows to their ids and removes duplicates before unsettling. toArray yields an
        // Object[] of boxed Long ids, the form executeOperate takes.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord",
                Arrays.stream(settleRecords).map(settleRecord -> settleRecord.getLong("id")).distinct().toArray(), OperateOption.create());
        // Stops the test if unsettling fails. _002 then expects both bills at their initial
        // states.
        OperationHelper.assertResult(unSettleResult);

        //校验
        this.checkForTestManualDetail_2_002(mainIds, asstIds);
    }

    /**
     * Manual settlement of 40 under the plan-model org against a payable of 160. The checks expect
     * the 40 to land wholly on the first plan row, while the detail rows share it in proportion to
     * their amounts.
     */
    @Test
    @TestMethod(value = 11)
    @DisplayName("应付付款->手工结算->计划行结算模型->正数分录行")
    public void testManualPlan_1() {
        //场景初始化
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // Two positive lines, 100 and 60.
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2));
        // Stored as ApPay_New_AP_011 under the plan-model org.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_011", org, details);

        List<CasPayBillDataDetailVO> payEntries = new ArrayList<>(2);
        // Pay entries 10 and 30 give 40 on the asst side.
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(10L)).setSeq(1));
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30L)).setSeq(2));
        // Stored as ApPay_New_Pay_015.
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ApPay_New_Pay_015", org, payEntries);

        //执行手工结算
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(40L), false);
        // Settles a total of 40, all of the pay bill.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(40L), false);

        // Same manual service as the detail-model tests. Only the org and its parameters differ.
        IManualSettleService service = SettleServiceFactory.getManualService("appaysettle");
        ManualSettleParam param = new ManualSettleParam();
        // Total mode, as in the other manual tests.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // Plan-model settle parameters, looked up from the plan org.
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // Runs the settlement that _001 inspects.
        service.manualSettle(mainRows, asstRows, param);

        //校验
        Long[] mainIds = {apBill.getLong("id")};
        // Pay bill on the asst side.
        Long[] asstIds = {payBill.getLong("id")};
        // Head open 160 − 40 = 120. Detail rows split the 40 as 100/160 × 40 = 25 and 60/160 × 40
        // = 15, while the plan rows expect 40 on row 0 and 0 on row 1.
        this.checkForTestManualPlan_1_001(mainIds, asstIds);

        //执行反结算
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // Gathers this pair's settle record ids through the helper and reverses them in one call.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // Stops the test if unsettling fails.
        OperationHelper.assertResult(unSettleResult);

        //校验
        this.checkForTestManualPlan_1_002(mainIds, asstIds);
    }

    @Test
    @TestMethod(value = 12)
    @DisplayName("应付付款->手工结算->计划行结算模型->正负分录行")
    public void testManualPlan_2() {
        //场景初始化
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<FinApBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        // The negative line makes the net payable 40.
        details.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60L)).setQuantity(BigDecimal.valueOf(-1L)).setSeq(2));
        // Stored as ApPay_New_AP_012 under the plan-model org.
        DynamicObject apBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPay_New_AP_012", org, details);

        List<CasPayBillDataDetailVO> payEntries = new ArrayList<>(2);
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(10L)).setSeq(1));
        // Pay entries total 40, matching the net payable.
        payEntries.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30L)).setSeq(2));
        // Stored as ApPay_New_Pay_016.
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ApPay_New_Pay_016", org, payEntries);

        //执行手工结算
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(40L), false);
        // Settles a total of 40 on both sides.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(40L), false);

        // Same service key as above.
        IManualSettleService service = SettleServiceFactory.getManualService("appaysettle");
        ManualSettleParam param = new ManualSettleParam();
        // Total mode, as elsewhere.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // Settle parameters for the plan-model org.
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // Runs the settlement inspected by _001.
        service.manualSettle(mainRows, asstRows, param);

        //校验
        Long[] mainIds = {apBill.getLong("id")};
        // Pay bill on the asst side.
        Long[] asstIds = {payBill.getLong("id")};
        // Expects status settled, head open 0, lines consumed at 100 and −60, and a single plan
        // row of 40.
        this.checkForTestManualPlan_2_001(mainIds, asstIds);

        //执行反结算
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // Reverses this pair's settle records in one unsettle call.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // Stops the test if unsettling fails. The check after it expects the initial states.
        OperationHelper.assertResult(unSettleResult);

        //校验
        this.checkForTestManualPlan_2_002(mainIds, asstIds);
    }

    /*------------------------------------------------以下为各场景用例的校验方法------------------------------------------------*/

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-物料行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPDetail_1_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Checks the payable and pay bill after the partial push. Head status is partsettle, and
        // all four head figures are 80 = 50 + 30. On each detail row the first two figures add up
        // to the line amount (50 + 50 = 100, 30 + 30 = 60). The plan rows expect 80/20 and 0/60,
        // so under this org the 80 sits wholly on the first plan row.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // partsettle because 80 of 160 is settled.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80L), BigDecimal.valueOf(80L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L));

        // detailentry is the line collection. Index 0 is the 100 line and index 1 the 60 line, as
        // the expected figures show.
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0 of 100: six figures of 50, half settled by the push.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1 of 60: six figures of 30.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30L), BigDecimal.valueOf(30L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));

        // planentity is read separately. With two positive lines the check reads two plan rows.
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0 of 100 expects 80 and 20. Together with row 1's 0, this accounts for the 80
        // head figure.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(80L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1 of 60 expects 0 on the first, third and fourth figures and 60 on the rest.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60L), BigDecimal.valueOf(60L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The pushed pay bill is expected fully used by the settlement.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-物料行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPDetail_1_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After the full push only summary checks run: payable finished with flags true and false,
        // the second pay bill finished, and its settle records with the payable.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Whole-bill finish check in place of row-by-row amounts.
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The second pay bill is expected finished just like the first one after its push.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-物料行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPDetail_1_003(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After cancelpay on the first pay bill, the head still expects 80 on all four figures and
        // partsettle. The detail and plan rows change only their first two figures, to the full
        // amount and 0.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80L), BigDecimal.valueOf(80L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0 expects 100/0 followed by four 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1 expects 60/0 followed by four 30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(60L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0 expects 100/0 while keeping 80/80/20/20.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1 expects 60/0 while keeping 0/0/60/60.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(60L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60L), BigDecimal.valueOf(60L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];

        // The pay bill's entry collection. It has two rows, of 50 and 30, in this test.
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // Entry 0 expects 50/0, then 0 and 0, then 50 and 50.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject entry1 = entries.get(1);
        // Entry 1 expects the same pattern with 30.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(30L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-物料行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     */
    private void checkForTestBOTPDetail_1_004(Long[] mainIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After the first pay bill is deleted, the payable figures are expected to match _001
        // exactly. Only mainIds is taken because that pay bill no longer exists to load.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80L), BigDecimal.valueOf(80L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0 is back to six 50s, as in _001.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1 is back to six 30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30L), BigDecimal.valueOf(30L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0 is back to 80/20.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(80L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1 is back to 0/60.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60L), BigDecimal.valueOf(60L));
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-物料行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPDetail_2_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Mixed-sign payable after the partial push: head 20 and partsettle. Detail rows expect
        // 50/50 (sum 100) and −30/−30 (sum −60). Only one plan row is read, 20/20, which sums to
        // the net 40.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // partsettle with 20 settled of a net 40.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0 of 100: six 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1 of −60: six −30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L),
                BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The single plan row expects 20/20, i.e. 40 = 100 − 60.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pushed pay bill expected finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-物料行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPDetail_2_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Full push on the mixed-sign payable: payable and second pay bill expected finished, plus
        // settle records.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Finish check with flags true and false.
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Second pay bill finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-物料行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPDetail_2_003(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After cancelpay, the head stays at 20. Detail rows expect 100/0 and −60/0 as their first
        // pair, and the plan row expects 40/0.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: 100/0 then four 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: −60/0 then four −30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-60L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 40/0 keeps 20 on its remaining figures.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(40L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];

        // Two pay entries in this test, 50 and −30.
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // Entry 0: 50/0/0/0/50/50.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject entry1 = entries.get(1);
        // Entry 1: −30/0/0/0/−30/−30.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(-30L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L));
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-物料行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     */
    private void checkForTestBOTPDetail_2_004(Long[] mainIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After the first pay bill is deleted, the figures of _001 for the mixed-sign payable are
        // expected again.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: six 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: six −30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L),
                BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Single plan row: six 20s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-计划行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPPlan_1_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Plan-model org after the partial push. Head 80 and detail rows as in the detail-model
        // test, but the plan rows expect 50/50 and 30/30, following the detail rows.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // partsettle with 80 of 160 settled.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80L), BigDecimal.valueOf(80L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: six 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: six 30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30L), BigDecimal.valueOf(30L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0 of 100: six 50s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1 of 60: six 30s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(30L), BigDecimal.valueOf(30L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pushed pay bill expected finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-计划行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPPlan_1_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Full push under the plan-model org: summary finish checks for the payable and the second
        // pay bill.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Same flags as the detail-model finish check.
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Second pay bill finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-计划行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPPlan_1_003(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After cancelpay under the plan-model org: head 80. Both detail and plan rows expect full
        // amount/0 as their first pair and keep the rest.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80L), BigDecimal.valueOf(80L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: 100/0 then 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: 60/0 then 30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(60L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0: 100/0 then 50s, unlike the detail-model plan row's 80/80/20/20.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1: 60/0 then 30s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(60L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];

        // Pay entries 50 and 30.
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // Entry 0: 50/0/0/0/50/50.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject entry1 = entries.get(1);
        // Entry 1: 30/0/0/0/30/30.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(30L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-计划行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     */
    private void checkForTestBOTPPlan_1_004(Long[] mainIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After the first pay bill is deleted under the plan-model org, the _001 figures are
        // expected again.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80L), BigDecimal.valueOf(80L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: six 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: six 30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30L), BigDecimal.valueOf(30L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0: six 50s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1: six 30s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(30L), BigDecimal.valueOf(30L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-计划行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPPlan_2_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Plan-model org with a −60 line after the partial push: head 20. Detail rows 50/50 and
        // −30/−30, and a single plan row of 20/20.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // partsettle with 20 of a net 40 settled.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: six 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: six −30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L),
                BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Single plan row: six 20s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pushed pay bill expected finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-计划行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPPlan_2_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Full push on the mixed-sign plan-model payable: summary finish checks.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Finish check with flags true and false.
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Second pay bill finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-计划行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestBOTPPlan_2_003(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After cancelpay: head 20, detail rows 100/0 and −60/0 as their first pair, plan row
        // 40/0. The pay bill is expected to hold a single entry here.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: 100/0 then 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: −60/0 then −30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-60L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row: 40/0 then 20s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(40L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];

        // Only entry 0 is read in this check.
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // Entry 0: 20/0/0/0/20/20, the full pushed amount.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(20L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));
    }

    /**
     * 作用：校验用例：应付付款单BOTP自动结算测试-计划行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     */
    private void checkForTestBOTPPlan_2_004(Long[] mainIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After the first pay bill is deleted, the _001 payable figures are expected again.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: six 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: six −30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L),
                BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Single plan row: six 20s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));
    }

    /**
     * 作用：校验用例：应付付款单核心单据号自动结算测试-物料行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestCoreDetail_1_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After payment by core number: partsettle, head 80, detail 50/50 and 30/30, plan rows
        // 80/20 and 0/60. The same figures are expected after the re-audit.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // partsettle because the 80 paid is half of neither line's total.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80L), BigDecimal.valueOf(80L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0 matched by core seq 1 to the 50 entry.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1 matched by core seq 2 to the 30 entry.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30L), BigDecimal.valueOf(30L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0 carries the full 80.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(80L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1 has 0 settled.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60L), BigDecimal.valueOf(60L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The paid pay bill is expected finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单核心单据号自动结算测试-物料行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestCoreDetail_1_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After the payable's unaudit, both the payable and the pay bill are expected back at
        // their initial states, meaning the settlement is cleared.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Initial check for the payable.
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Initial check for the pay bill.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
    }

    /**
     * 作用：校验用例：应付付款单核心单据号自动结算测试-物料行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestCoreDetail_2_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After the mixed-sign core payment: partsettle, head 20, detail 50/50 and −30/−30, single
        // plan row 20/20.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 20 of a net 40 is settled.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: six 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: six −30s, matched to the −30 entry.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L),
                BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Single plan row: six 20s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill finished after payment.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单核心单据号自动结算测试-物料行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestCoreDetail_2_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Unaudit is expected to clear the mixed-sign settlement on both bills.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Payable at its initial state.
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill at its initial state.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
    }

    /**
     * 作用：校验用例：应付付款单核心单据号自动结算测试-计划行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestCorePlan_1_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Same figures as checkForTestCoreDetail_1_001: head 80, detail 50/50 and 30/30, plan rows
        // 80/20 and 0/60.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // partsettle after payment.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80L), BigDecimal.valueOf(80L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: six 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: six 30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30L), BigDecimal.valueOf(30L),
                BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0: 80 and 20.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(80L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(80L), BigDecimal.valueOf(80L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1: 0 and 60.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60L), BigDecimal.valueOf(60L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单核心单据号自动结算测试-计划行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestCorePlan_1_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Unaudit is expected to return both bills to their initial states.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Payable initial.
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill initial.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
    }

    /**
     * 作用：校验用例：应付付款单核心单据号自动结算测试-计划行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestCorePlan_2_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Same figures as checkForTestCoreDetail_2_001: head 20, detail 50/50 and −30/−30, single
        // plan row 20/20.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // partsettle with a net 20 settled.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: six 50s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: six −30s.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L),
                BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L), BigDecimal.valueOf(-30L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Single plan row: six 20s.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(20L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单核心单据号自动结算测试-计划行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestCorePlan_2_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Unaudit is expected to clear the settlement on both bills.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Payable initial.
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill initial.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
    }

    /**
     * 作用：校验用例：应付付款单手工结算测试-物料行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestManualDetail_1_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // partsettle because 90 remains open.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(90L), BigDecimal.valueOf(90L),
                BigDecimal.valueOf(70L), BigDecimal.valueOf(70L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: 70/30, then 70, 70, 30, 30.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(70L), BigDecimal.valueOf(30L),
                BigDecimal.valueOf(70L), BigDecimal.valueOf(70L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: 0/60, then 0, 0, 60, 60.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(0L), BigDecimal.valueOf(60L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60L), BigDecimal.valueOf(60L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0 mirrors detail row 0: 70/30.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(70L), BigDecimal.valueOf(30L),
                BigDecimal.valueOf(70L), BigDecimal.valueOf(70L), BigDecimal.valueOf(30L), BigDecimal.valueOf(30L));
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1 mirrors detail row 1: 0/60.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0L), BigDecimal.valueOf(60L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60L), BigDecimal.valueOf(60L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];

        // Pay entries of 50 and 30, of which 70 was used.
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // Entry 0 fully used: 50/0/50/50/0/0.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(0), BigDecimal.valueOf(0L));
        DynamicObject entry1 = entries.get(1);
        // Entry 1 partly used: 20 settled, 10 left (30 − 20).
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(20L), BigDecimal.valueOf(10L),
                BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf(10L), BigDecimal.valueOf(10L));

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单手工结算测试-物料行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestManualDetail_1_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After unsettle, both bills are expected at their initial states.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Payable initial.
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill initial.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
    }

    /**
     * 作用：校验用例：应付付款单手工结算测试-物料行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestManualDetail_2_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After a manual settlement of 40 against a net 40 payable: status settled, head open 0/0,
        // settled 40/40.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // settled rather than partsettle, since the net amount is fully covered.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "settled");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(0L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(40L), BigDecimal.valueOf(40L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: 100 settled, 0 left.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: −60 settled, 0 left.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-60L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(-60L), BigDecimal.valueOf(-60L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Single plan row: 40 settled, 0 left.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(40L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(40L), BigDecimal.valueOf(40L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill fully used, expected finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单手工结算测试-物料行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestManualDetail_2_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After unsettle, both bills are expected back at their initial states.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Payable initial.
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill initial.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
    }

    /**
     * 作用：校验用例：应付付款单手工结算测试-计划行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestManualPlan_1_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After a manual settlement of 40 under the plan-model org: head 120/120/40/40. The detail
        // rows split 40 as 25 and 15 in proportion to 100 and 60. The plan rows expect 40 on row 0
        // and 0 on row 1.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // partsettle with 120 of 160 still open.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(120L), BigDecimal.valueOf(120L),
                BigDecimal.valueOf(40L), BigDecimal.valueOf(40L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: 25 settled and 75 left (100 − 25).
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(25L), BigDecimal.valueOf(75L),
                BigDecimal.valueOf(25L), BigDecimal.valueOf(25L), BigDecimal.valueOf(75L), BigDecimal.valueOf(75L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: 15 settled and 45 left (60 − 15).
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(15L), BigDecimal.valueOf(45L),
                BigDecimal.valueOf(15L), BigDecimal.valueOf(15L), BigDecimal.valueOf(45L), BigDecimal.valueOf(45L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0: 40 settled and 60 left (100 − 40).
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(40L), BigDecimal.valueOf(60L),
                BigDecimal.valueOf(40L), BigDecimal.valueOf(40L), BigDecimal.valueOf(60L), BigDecimal.valueOf(60L));
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1: nothing settled, 60 left.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0L), BigDecimal.valueOf(60L),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60L), BigDecimal.valueOf(60L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill of 40 fully used.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单手工结算测试-计划行结算模型-正数分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestManualPlan_1_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After unsettle, both bills are expected back at their initial states.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Payable initial.
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill initial.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
    }

    /**
     * 作用：校验用例：应付付款单手工结算测试-计划行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestManualPlan_2_001(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // settled, as the 40 covers the net payable.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "settled");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(0L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(40L), BigDecimal.valueOf(40L));

        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Row 0: 100 settled, 0 left.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Row 1: −60 settled, 0 left.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-60L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(-60L), BigDecimal.valueOf(-60L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // Single plan row: 40 settled, 0 left.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(40L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(40L), BigDecimal.valueOf(40L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        //结算明细校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 作用：校验用例：应付付款单手工结算测试-计划行结算模型-正负分录
     *
     * @param mainIds  主单Ids
     * @param asstIds  关联单据Ids
     */
    private void checkForTestManualPlan_2_002(Long[] mainIds, Long[] asstIds) {
        //应付单校验
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After unsettle, both bills are expected back at their initial states.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Payable initial.
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //付款单校验
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Pay bill initial.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
    }
}
