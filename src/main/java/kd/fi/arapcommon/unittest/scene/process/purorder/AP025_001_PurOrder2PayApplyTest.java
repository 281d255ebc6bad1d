/*
 * Drives two purchase orders through two rounds of payment applications and checks the payment
 * figures each order carries after every step. initData first removes any applications left under
 * this case's two bill numbers. The test then creates the orders, pushes one application for both,
 * changes its approved amount, and pushes a full application, which it closes. Finally it unaudits
 * and deletes the first application. Each check passes four amounts per order to
 * PurOrderBillTestChecker, and each one depends on every earlier step having run in this order.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;

import org.junit.Test;

/**
 * description: 采购订单多次推付款申请，校验采购订单付款金额
 */

public class AP025_001_PurOrder2PayApplyTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        // The bill-number filter matches the two numbers the pushes below assign, so a rerun
        // starts without applications from an earlier run.
        super.initData();
        // 删除付款申请单
        List<String> deleteApplys = Arrays.asList("AP025_001_payapply_1","AP025_001_payapply_2");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
    }

    @TestMethod(1)
    @DisplayName("采购订单->付款申请(物料行)")
    @Test
    public void purOrderUnitTest_001() {
        // 创建采购订单
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_001_purOrder_1",
                false, true,false);
        DynamicObject purOrderBillTwo = PurOrderBillTestDataProvider.createPurOrderBill("AP025_001_purOrder_2",
                false, false,false);
        // The ids are kept because every later push and checker call takes ids rather than the
        // loaded orders.
        long orderOneId = purOrderBillOne.getLong("id");
        long orderTwoId = purOrderBillTwo.getLong("id");
        // 推付款申请
        DynamicObject[] payApplyOne =
        PayApplyBillTestHelper.pushPayApplyBill("pm_purorderbill", Arrays.asList(orderOneId, orderTwoId), "B",
                "AP025_001_payapply_1");
        // 校验付款状态
        PurOrderBillTestChecker.validatePurOrderPayEntry(orderOneId, BigDecimal.valueOf(5), BigDecimal.ZERO, BigDecimal.valueOf(15), BigDecimal.ZERO);
        // Both orders expect the same figures after the first push: 5 in the first amount, 15 in
        // the third, zero in the others.
        PurOrderBillTestChecker.validatePurOrderPayEntry(orderTwoId, BigDecimal.valueOf(5), BigDecimal.ZERO, BigDecimal.valueOf(15), BigDecimal.ZERO);
        // 修改审批金额
        PayApplyBillTestHelper.changeApprovedAmt(payApplyOne);
        // 校验付款状态
        PurOrderBillTestChecker.validatePurOrderPayEntry(orderOneId, BigDecimal.valueOf(2.5), BigDecimal.ZERO, BigDecimal.valueOf(7.5), BigDecimal.ZERO);
        // After the approved amount change both nonzero figures are exactly half the earlier ones:
        // 5 becomes 2.5 and 15 becomes 7.5.
        PurOrderBillTestChecker.validatePurOrderPayEntry(orderTwoId, BigDecimal.valueOf(2.5), BigDecimal.ZERO, BigDecimal.valueOf(7.5), BigDecimal.ZERO);
        // 再次推全部付款申请
        DynamicObject[] payApplyTwo =
                PayApplyBillTestHelper.fullPushPayApply("pm_purorderbill", Arrays.asList(orderOneId, orderTwoId), "AP025_001_payapply_2");
        // Only the first bill of the full push is taken, and the close below acts on that single
        // id.
        long payApplyTwoId = payApplyTwo[0].getLong("id");
        // 校验付款状态
        PurOrderBillTestChecker.validatePurOrderPayEntry(orderOneId, BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.ZERO);
        // The full push raises the figures to 10 and 30 for each order.
        PurOrderBillTestChecker.validatePurOrderPayEntry(orderTwoId, BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.ZERO);
        // 关闭商务付款申请
        OperateOption option = OperateOption.create();
        // Closing the second application brings each order back to 2.5 and 7.5, the figures left
        // by the first application's changed approval. The check below therefore shows that the
        // closed application's share is no longer counted.
        OperationServiceHelper.executeOperate("closepay", "ap_payapply", new Long[] {payApplyTwoId},
                option);
        // 校验付款状态
        PurOrderBillTestChecker.validatePurOrderPayEntry(orderOneId, BigDecimal.valueOf(2.5), BigDecimal.ZERO, BigDecimal.valueOf(7.5), BigDecimal.ZERO);
        PurOrderBillTestChecker.validatePurOrderPayEntry(orderTwoId, BigDecimal.valueOf(2.5), BigDecimal.ZERO, BigDecimal.valueOf(7.5), BigDecimal.ZERO);
        // 反审核商务付款申请
        OperationServiceHelper.executeOperate("unaudit", "ap_payapply", payApplyOne, option);
        // 删除商务付款申请
        OperationServiceHelper.executeOperate("delete", "ap_payapply", payApplyOne, option);
        // 校验付款状态
        PurOrderBillTestChecker.validatePurOrderPayEntry(orderOneId, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);



    }


}
