/*
 * Drives one purchase order down two paths and checks the order's figures after each step. The
 * order is pushed in full to a pay bill, reloaded after a pause and checked for pay amounts. It is
 * then pushed in full to a fin AP bill and checked for full AP data. That fin bill is unaudited
 * and deleted, and the order's AP data must then be back to zero.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;

import org.junit.Test;

/**
 * 采购订单->付款单 AND 采购订单->财务应付(计划行)，财务应付反审核并删除
 */
public class AP025_077_PurOrder2PayAnd2FinTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        List<String> deleteFinAps = Collections.singletonList("AP025_077_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deletePayBills = Collections.singletonList("AP025_077_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        // Settle records are matched on the same number given to the fin bill. With the two
        // deletes above, this clears every record the test creates under fixed numbers, so a rerun
        // meets no leftovers.
        List<String> deleteRecords = Collections.singletonList("AP025_077_finApBill_1");
        DeleteServiceHelper.delete("ap_settlerecord", new QFilter[]{new QFilter("billno", "in", deleteRecords)});
    }

    @Test
    @TestMethod(1)
    @DisplayName("采购订单->付款单 AND 采购订单->财务应付(计划行)")
    public void purOrderUnitTest_001() throws InterruptedException {
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_077_purOrder_1", true, true, true);
        long orderOneId = purOrderBillOne.getLong("id");
        CasPayBillTestHelper.fullPushPayBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_077_payBill_1");
        //等待任务执行
        Thread.sleep(20000);
        // The reload is needed because purOrderBillOne still holds the state read before the push.
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // The expected per-entry figures 10 and 30 add up to the head figure 40 that is checked
        // next.
        PurOrderBillTestChecker.validatePurOrderPayEntry(purOrderBillOne, BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.valueOf(40), BigDecimal.valueOf(40));
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_077_finApBill_1");

        PurOrderBillTestChecker.validatePurOrderApDataByFull(orderOneId);

        //等待任务执行
        Thread.sleep(5000);
        // Only the first returned fin bill is unaudited and deleted.
        Long[] finApIds = {finApBills[0].getLong("id")};
        // Unaudit runs before delete and each result is asserted, so a failed unaudit stops the
        // test before the delete is tried.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", finApIds, OperateOption.create());
        OperationHelper.assertResult(result);
        result = OperationServiceHelper.executeOperate("delete", "ap_finapbill", finApIds, OperateOption.create());
        OperationHelper.assertResult(result);

        // After the delete, the order's AP data is checked against zero. This is the reverse of
        // the full check made after the push.
        PurOrderBillTestChecker.validatePurOrderApDataByZero(orderOneId);
    }
}
