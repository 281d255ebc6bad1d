/*
 * Tests the payment-request to payment flow by pushing two payment requests into payment bills
 * twice, then asserting the requests' state after each pay, close, reopen, cancel-pay, unaudit and
 * delete step. Both requests are reloaded after every step so the checks read what the operation
 * just saved. Each check passes a pay state and four figures, and their rise and fall trace each
 * payment bill's effect until deleting both bills returns every figure to zero.
 */
package kd.fi.arapcommon.unittest.scene.process.payapply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PayApplyBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.PayApplyBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.ArApCommonTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;

import org.junit.Test;

/**
 * 付款申请--付款单
 */
public class AP015_001_PayApply2PayTest extends AbstractJUnitTestPlugIn {

    /**
     * Adds nothing to the parent's setup; the test builds its own bills.
     */
    @Override
    public void initData() {
        super.initData();
    }

    /**
     * 付款申请----》付款单流程测试
     */
    @TestMethod(1)
    @DisplayName("付款申请->付款单")
    @Test
    public void PayApplyUnitTest_001() {
        //构建付款申请单一
        DynamicObject applyOne = PayApplyBillTestDataProvider.createPayApplyBill(true,"AP015_payApply_001_1");
        //构建付款申请单二
        DynamicObject applyTwo = PayApplyBillTestDataProvider.createPayApplyBill(false,"AP015_payApply_001_2");

        // Ids of the two requests; both pushes and the close and reopen operations act on this
        // same pair.
        Long pkOne = applyOne.getLong("id");
        Long pkTwo = applyTwo.getLong("id");
        List<Long> pks = Arrays.asList(pkOne,pkTwo);

        //付款申请单下推付款单
        DynamicObject[] casPayBillArrayFirst = CasPayBillTestHelper.pushPayBill(BigDecimal.valueOf( 70L), "ap_payapply" , pks,  "C", null,null);

        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");

        //付款申请单--关联数据校验
        PayApplyBillTestChecker.validatorPayApply(applyOne,"Unpaid" ,BigDecimal.ZERO, BigDecimal.valueOf(15L), BigDecimal.ZERO,BigDecimal.ZERO);
        // After the first push both requests are Unpaid with zero in the first figure. The second
        // figure is 15 and 20, and only the second request has 30 in the fourth.
        PayApplyBillTestChecker.validatorPayApply(applyTwo,"Unpaid" ,BigDecimal.ZERO, BigDecimal.valueOf( 20L), BigDecimal.ZERO, BigDecimal.valueOf(30L));

        //付款单支付
        ArApCommonTestHelper.executeOperate("pay", "cas_paybill", casPayBillArrayFirst);
        // Only the first payment bill of the array is checked for journal data.
        DynamicObject casPayBillOne = BusinessDataServiceHelper.loadSingle(casPayBillArrayFirst[0].getLong("id"), "cas_paybill");
        CasPayBillTestChecker.validateCasPayBillJournalData(casPayBillOne);

        //关闭付款申请单
        ArApCommonTestHelper.executeOperate("closepay", "ap_payapply",new Object[]{pkOne,pkTwo});

        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");

        //付款申请单--关联数据校验
        PayApplyBillTestChecker.validatorPayApply(applyOne,"Inpayment" ,BigDecimal.valueOf(15L), BigDecimal.valueOf(15L), BigDecimal.ZERO,BigDecimal.ZERO);
        // After pay and closepay, the pay state is Inpayment, billstatus is D, and the first
        // figure has risen to equal the second (15).
        assertEquals("付款申请单单据状态应为已关闭", "D", applyOne.getString("billstatus"));

        // The second request's third figure also rises from 0 to 30 here, matching its fourth.
        PayApplyBillTestChecker.validatorPayApply(applyTwo,"Inpayment" ,BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), BigDecimal.valueOf( 30L), BigDecimal.valueOf( 30L));
        assertEquals("付款申请单单据状态应为已关闭", "D", applyTwo.getString("billstatus"));

        //付款申请单-反关闭
        ArApCommonTestHelper.executeOperate("unclosepay", "ap_payapply", new Object[]{pkOne,pkTwo});

        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");

        // Reopened requests are back at billstatus C before the second push.
        assertEquals("付款申请单单据状态应为审核态", "C", applyOne.getString("billstatus"));
        assertEquals("付款申请单单据状态应为审核态", "C", applyTwo.getString("billstatus"));

        //付款申请单再次下推付款单
        DynamicObject[] casPayBillArrayTwice = CasPayBillTestHelper.pushPayBill(null, "ap_payapply" , pks,  "C", null,null);

        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");

        //付款申请单--关联数据校验
        PayApplyBillTestChecker.validatorPayApply(applyOne,"Inpayment" ,BigDecimal.valueOf(15L), BigDecimal.valueOf(30L), BigDecimal.ZERO,BigDecimal.valueOf(70L));
        // The second push adds 15 and 20 to the second figure (30, 40) and 70 and 30 to the fourth
        // (70, 60), while the paid figures stay as they were.
        PayApplyBillTestChecker.validatorPayApply(applyTwo,"Inpayment" ,BigDecimal.valueOf(20L), BigDecimal.valueOf(40L), BigDecimal.valueOf(30L),BigDecimal.valueOf(60L));

        //付款单2支付
        ArApCommonTestHelper.executeOperate("pay", "cas_paybill", casPayBillArrayTwice);
        DynamicObject casPayBillTwo = BusinessDataServiceHelper.loadSingle(casPayBillArrayTwice[0].getLong("id"), "cas_paybill");
        CasPayBillTestChecker.validateCasPayBillJournalData(casPayBillTwo);

        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");

        //先后支付两张付款单后校验付款申请单
        PayApplyBillTestChecker.validatorPayApply(applyOne,"Alreadypay" ,BigDecimal.valueOf(30L), BigDecimal.valueOf(30L), BigDecimal.valueOf(70L),BigDecimal.valueOf(70L));
        // Both bills are paid, so the state is Alreadypay and each paid figure equals its pushed
        // figure, e.g. 30/30 and 70/70 for the first request.
        PayApplyBillTestChecker.validatorPayApply(applyTwo,"Alreadypay" ,BigDecimal.valueOf(40L), BigDecimal.valueOf(40L), BigDecimal.valueOf(60L),BigDecimal.valueOf(60L));


        //付款单1 取消支付
        ArApCommonTestHelper.executeOperate("cancelpay", "cas_paybill",casPayBillArrayFirst);

        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");

        //付款申请单--关联数据校验
        PayApplyBillTestChecker.validatorPayApply(applyOne,"Inpayment" ,BigDecimal.valueOf(15L), BigDecimal.valueOf(30L), BigDecimal.valueOf(70L),BigDecimal.valueOf(70L));
        // Cancelling the first bill's payment takes 15 and 20 off the first figure and 30 off the
        // second request's third. The first request keeps the 70 paid by the second bill.
        PayApplyBillTestChecker.validatorPayApply(applyTwo,"Inpayment" ,BigDecimal.valueOf(20L), BigDecimal.valueOf(40L), BigDecimal.valueOf(30L),BigDecimal.valueOf(60L));

        //付款单1 反审核
        ArApCommonTestHelper.executeOperate("unaudit", "cas_paybill", casPayBillArrayFirst);

        //付款单2 取消支付
        ArApCommonTestHelper.executeOperate("cancelpay", "cas_paybill", casPayBillArrayTwice);

        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");

        //付款申请单--关联数据校验
        PayApplyBillTestChecker.validatorPayApply(applyOne, "Unpaid", BigDecimal.ZERO, BigDecimal.valueOf(30L), BigDecimal.ZERO, BigDecimal.valueOf(70L));
        // With both payments cancelled, the paid figures are zero and the state is Unpaid, while
        // the pushed figures stay at 30/70 and 40/60.
        PayApplyBillTestChecker.validatorPayApply(applyTwo, "Unpaid", BigDecimal.ZERO, BigDecimal.valueOf(40L), BigDecimal.ZERO, BigDecimal.valueOf(60L));

        //付款单2 反审核
        ArApCommonTestHelper.executeOperate("unaudit", "cas_paybill", casPayBillArrayTwice);

        //付款单1 删除
        ArApCommonTestHelper.executeOperate("delete", "cas_paybill", casPayBillArrayFirst);

        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");

        //付款申请单--关联数据校验
        PayApplyBillTestChecker.validatorPayApply(applyOne, "Unpaid", BigDecimal.ZERO, BigDecimal.valueOf(15L), BigDecimal.ZERO,BigDecimal.valueOf(70L));
        // Deleting the first bill takes 15 and 20 off the second figure and 30 off the second
        // request's fourth. The first request's 70 came only from the second bill, so it stays.
        PayApplyBillTestChecker.validatorPayApply(applyTwo, "Unpaid", BigDecimal.ZERO, BigDecimal.valueOf(20L), BigDecimal.ZERO,BigDecimal.valueOf(30L));


        //付款单2 删除
        ArApCommonTestHelper.executeOperate("delete", "cas_paybill", casPayBillArrayTwice);

        applyOne = BusinessDataServiceHelper.loadSingle(pkOne, "ap_payapply");
        applyTwo = BusinessDataServiceHelper.loadSingle(pkTwo, "ap_payapply");

        //付款申请单--关联数据校验
        PayApplyBillTestChecker.validatorPayApply(applyOne, "Unpaid", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO);
        // Deleting the second bill returns every figure to zero, as before any push.
        PayApplyBillTestChecker.validatorPayApply(applyTwo, "Unpaid", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO);

    }



}
