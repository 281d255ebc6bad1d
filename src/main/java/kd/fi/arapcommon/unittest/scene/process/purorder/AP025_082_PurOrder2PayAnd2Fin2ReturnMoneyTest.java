/*
 * Creates one purchase order, pushes it straight to a payment bill and also through a financial
 * payable to a second payment bill, then refunds against the second payment bill and checks the
 * order's head amounts before and after. initData first deletes bills carrying the fixed bill
 * numbers the test assigns later, so a rerun can create them again under the same numbers. The
 * order is reloaded by id after each stage because the pushes and the refund change it in storage,
 * not the object held in memory.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;

import org.junit.Test;

/**
 * 采购订单->付款单 AND 采购订单->财务应付->付款单->退款退票(物料行)
 * 不经过申请单
 */
public class AP025_082_PurOrder2PayAnd2Fin2ReturnMoneyTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        List<String> deleteFinAps = Collections.singletonList("AP025_082_finApBill_1");
        // The financial payable, both payment bills and the refund receipt are matched by bill
        // number only, through an "in" filter on billno.
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deletePayBills = Arrays.asList("AP025_082_payBill_1", "AP025_082_payBill_2");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        List<String> deleteRecBills = Collections.singletonList("AP025_082_recBill_1");
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", deleteRecBills)});
    }

    @Test
    @TestMethod(1)
    @DisplayName("采购订单->付款单 AND 采购订单->财务应付->付款单->退款退票(物料行)")
    public void purOrderUnitTest_001() {
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_082_purOrder_1", false, true, false);
        long orderOneId = purOrderBillOne.getLong("id");
        //采购订单->付款单
        DynamicObject[] payBillArrAy = CasPayBillTestHelper.fullPushPayBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_082_payBill_1");
        //赋值
        DynamicObject paymenttype = payBillArrAy[0].getDynamicObject("paymenttype");
        // Every entry of the first payment bill gets a 1-based sequence in e_corebillentryseq and
        // the header payment type in e_paymenttype; with three entries the sequences become 1, 2
        // and 3.
        DynamicObjectCollection entryColl = payBillArrAy[0].getDynamicObjectCollection("entry");
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject entry = entryColl.get(i);
            entry.set("e_corebillentryseq", i + 1);
            entry.set("e_paymenttype", paymenttype);
        }
        // Saving here stores those entry values before the financial payable is pushed from the
        // same order.
        SaveServiceHelper.save(payBillArrAy);
        //采购订单->财务应付
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_082_finApBill_1");
        //财务应付->付款单
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill", Collections.singletonList(finApBills[0].getLong("id")), "AP025_082_payBill_2");
        // Reloaded so the head amounts checked next are the ones written back by the pushes.
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        //采购订单走完后，暂估应付剩余为40,付款剩余为100
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.valueOf(40), BigDecimal.valueOf(100));
        //退款退票 退款单（收款单）
        DynamicObject recBill = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("AP025_082_recBill_1", BigDecimal.valueOf(100), false, false);
        //执行退款退票
        CasPayBillTestHelper.executeReturnMoney(this, payBills[0].getLong("id"), recBill.getLong("id"));
        // If the wait is interrupted, the exception is dropped and the check below runs at once.
        try {
            //sleep阻塞5秒，等退款退票执行完毕
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        // Reloaded again so the check reads amounts stored after the refund, not the ones loaded
        // before it.
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        //退款退票后，暂估应付剩余为40,付款剩余为40
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.valueOf(40), BigDecimal.valueOf(40));
    }
}
