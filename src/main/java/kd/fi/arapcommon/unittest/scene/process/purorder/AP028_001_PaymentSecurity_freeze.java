/*
 * These tests check the freeze state of a financial payable that comes from a purchase order as
 * payment bills pushed from that order are paid, cancelled and paid again. Each test builds the
 * chain purchase order, then purchase inbound bill, then estimated payable, then financial
 * payable, pushing each bill in full from the one before. It then reads freezestate back from the
 * database. testCase1 checks the header moving from allfreeze to unfreeze, back to allfreeze and
 * to unfreeze again. testCase2 merges two orders into one payable and checks the state of each
 * plan row. Both tests rely on pushPaidPayBill, and fixed sleeps come before each re-read.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurOrderBillTestHelper;

import org.junit.Test;

/**
 *
 * 付款安全冻结场景
 * 采购订单->采购入库单->暂估应付单->财务应付单（冻结），采购订单下推付款单付款后解冻，取消付款后重新冻结
 *
 */
public class AP028_001_PaymentSecurity_freeze extends AbstractJUnitTestPlugIn {


    @TestMethod (1)
    @DisplayName("物料行结算")
    @Test
    public void testCase1()  throws Exception {
        // Two lines, quantity 10 at price 10 and quantity 20 at price 20, give an order that goes
        // through the whole chain as one bill.
        BigDecimal[] qtys = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        DynamicObject purOrderBill = PurOrderBillTestHelper.getAuditStatusPurOrderBill(qtys, prices, false, true);
        long purOrderBillId = purOrderBill.getLong("id");

        // Each pushed bill number gets a newly generated global id, so numbers differ between
        // runs.
        DynamicObject[] purInBills = PurInBillTestHelper.fullPushPruInBill(
                "pm_purorderbill", java.util.Collections.singletonList(purOrderBillId),
                "CGRK-" + DBServiceHelper.genGlobalLongId());
        // Only the first pushed inbound bill is carried forward, and the next push takes just its
        // id.
        DynamicObject purInBill = purInBills[0];
        long purInBillId = purInBill.getLong("id");

        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill(
                "im_purinbill", java.util.Collections.singletonList(purInBillId),
                "APUB-" + DBServiceHelper.genGlobalLongId());
        DynamicObject busApBill = busApBills[0];
        long busApBillId = busApBill.getLong("id");

        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill(
                "ap_busbill", java.util.Collections.singletonList(busApBillId),
                "AP-" + DBServiceHelper.genGlobalLongId());

        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");

        // freezestate is queried again rather than read from the pushed object, so the value is
        // the stored state at the time of the query.
        DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill",
                "id,freezestate", new QFilter[]{new QFilter("id", "=",  finApBillId)});
        String freezeState = apBills.get(0).getString("freezestate");


        //断言是否全部冻结
        KDAssert.assertEquals("冻结状态有误", "allfreeze", freezeState);


        // The list holds only the one order id, so the payment bill is pushed from this order
        // alone.
        List<Long> orderBillIds = new ArrayList<>(2);
        orderBillIds.add(purOrderBillId);

        //一次生单，金额和数量都全部付款单
        Long[] payBillIds = pushPaidPayBill(orderBillIds);
        // The 15-second wait runs before the re-query, so the unfreeze assertion depends on the
        // state changing within that time.
        Thread.sleep(15000L);

        apBills = QueryServiceHelper.query("ap_finapbill",
                "id,freezestate", new QFilter[]{new QFilter("id", "=",  finApBillId)});
        freezeState = apBills.get(0).getString("freezestate");


        //断言是否全部解冻
        KDAssert.assertEquals("冻结状态有误", "unfreeze", freezeState);

        //付款单撤销
        OperateOption CancelPayOption = OperateOption.create();
        // Cancelling payment on the same ids returned by pushPaidPayBill is expected to put the
        // payable back to allfreeze.
        OperationResult CancelPay = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", payBillIds, CancelPayOption);
        OperationHelper.assertResult(CancelPay);
        // The wait after cancelling is 5 seconds, shorter than the wait after paying.
        Thread.sleep(5000L);

        apBills = QueryServiceHelper.query("ap_finapbill",
                "id,freezestate", new QFilter[]{new QFilter("id", "=",  finApBillId)});
        freezeState = apBills.get(0).getString("freezestate");


        //断言是否全部冻结
        KDAssert.assertEquals("冻结状态有误", "allfreeze", freezeState);


        //付款单重新付款
        OperationResult pay = OperationServiceHelper.executeOperate("pay", "cas_paybill", payBillIds, CancelPayOption);
        // The re-pay call reuses the option object created for the cancellation.
        OperationHelper.assertResult(pay);

        // After this wait, pushing a payment application from the payable must succeed; it is the
        // only check made after paying again.
        Thread.sleep(15000L);

        //引用付款申请单下推验证状态
        PayApplyBillTestHelper.pushPayApplyBill("ap_finapbill", Collections.singletonList(finApBillId),
                "AP028_001_payapply_1");

        // The application is found by its fixed bill number and deleted, so the next run can
        // create the same number again.
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{
                new QFilter("billno", "=","AP028_001_payapply_1")});

    }

    @TestMethod (2)
    @DisplayName("计划行结算")
    @Test
    public void testCase2()  throws Exception {
        // Both orders are created by the data provider with fixed bill numbers and the same flags,
        // so they differ only in number and id.
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill(
                "AP028_001_purOrder_1", true, true, false, true);
        long orderOneId = purOrderBillOne.getLong("id");

        DynamicObject purOrderBill2 = PurOrderBillTestDataProvider.createPurOrderBill(
                "AP028_001_purOrder_2", true, true, false, true);
        long order2Id = purOrderBill2.getLong("id");

        // Only the first order is paid, and this happens before any inbound bill exists. Its plan
        // row is therefore expected to start unfrozen while the second order's row stays frozen.
        pushPaidPayBill(Collections.singletonList(orderOneId));

        List<Long> purBillIds = new ArrayList<>(16);
        purBillIds.add(orderOneId);
        purBillIds.add(order2Id);
        // Both order ids go into one push, and only the first resulting inbound bill is used. The
        // payable then holds plan rows that trace back to both orders.
        DynamicObject[] purInBills = PurInBillTestHelper.fullPushPruInBill(
                "pm_purorderbill", purBillIds,
                "CGRK-" + DBServiceHelper.genGlobalLongId());
        DynamicObject purInBill = purInBills[0];
        long purInBillId = purInBill.getLong("id");

        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill(
                "im_purinbill",  java.util.Collections.singletonList(purInBillId),
                "APUB-" + DBServiceHelper.genGlobalLongId());
        DynamicObject busApBill = busApBills[0];
        final long busApBillId = busApBill.getLong("id");

        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill(
                "ap_busbill", java.util.Collections.singletonList(busApBillId), "AP-" + DBServiceHelper.genGlobalLongId());
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");

        // Asking for plan entry fields gives one result row per plan entry, and each row repeats
        // the header freezestate.
        DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill",
                "id,freezestate,planentity.e_freezestate,planentity.plancorebillid",
                new QFilter[]{new QFilter("id", "=", finApBillId)});
        for (DynamicObject bill : apBills) {
            String freezeState = bill.getString("freezestate");

            // With one source order paid and one unpaid, the header must be partfreeze.
            KDAssert.assertEquals("冻结状态有误", "partfreeze", freezeState);

            long coreBillId = bill.getLong("planentity.plancorebillid");
            String entryFreezeState = bill.getString("planentity.e_freezestate");

            // plancorebillid ties each plan row to its source order. The row for the paid order
            // must be unfreeze and any other row allfreeze.
            if (orderOneId == coreBillId) {
                KDAssert.assertEquals("冻结状态有误", "unfreeze", entryFreezeState);
            } else {
                KDAssert.assertEquals("冻结状态有误", "allfreeze", entryFreezeState);
            }
        }

        // Paying the second order leaves no unpaid source, so after the wait the header and every
        // plan row must be unfreeze.
        pushPaidPayBill(Collections.singletonList(order2Id));
        Thread.sleep(15000L);

        apBills = QueryServiceHelper.query("ap_finapbill",
                "id,freezestate,planentity.e_freezestate,planentity.plancorebillid",
                new QFilter[]{new QFilter("id", "=", finApBillId)});

        for (DynamicObject bill : apBills) {
            String freezeState = bill.getString("freezestate");

            KDAssert.assertEquals("冻结状态有误", "unfreeze", freezeState);

            String entryFreezeState = bill.getString("planentity.e_freezestate");

            KDAssert.assertEquals("冻结状态有误", "unfreeze", entryFreezeState);

        }
    }

    /**
     * Pushes payment bills from the given purchase orders, saves them and sets billstatus to C. It
     * then runs the pay operation and returns the bill ids for later cancelpay or pay calls. A
     * failed save or pay stops the test through assertResult.
     */
    public Long[] pushPaidPayBill(List<Long> purOrderIds) {
        List<DynamicObject> payBillList = BOTPHelper.push(
                "pm_purorderbill", "cas_paybill", purOrderIds);

        DynamicObject[] payBillArray = payBillList.toArray(new DynamicObject[0]);
        OperateOption option = OperateOption.create();
        OperationResult save = OperationServiceHelper.executeOperate(
                "save", "cas_paybill", payBillArray, option);
        OperationHelper.assertResult(save);


        // The ids are read from the same array that was passed to save.
        Long[] payBillIds = Arrays.stream(payBillArray).map(payBill -> payBill.getLong("id")).toArray(Long[]::new);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");

        // The bills are loaded again by id before the status is changed, so the edit is made on
        // the saved data.
        DynamicObject[] payBills = BusinessDataServiceHelper.load(payBillIds, entityType);
        // Status C is written with a plain save instead of submit and audit operations, and this
        // comes before pay.
        Arrays.stream(payBills).forEach(payBill -> payBill.set("billstatus", "C"));
        SaveServiceHelper.save(payBills);

        OperateOption payOption = OperateOption.create();
        OperationResult pay = OperationServiceHelper.executeOperate("pay", "cas_paybill", payBillIds, payOption);
        OperationHelper.assertResult(pay);

        return payBillIds;
    }
}
