/*
 * Pushes one purchase order in full to a pay bill and to a fin AP bill, then pushes that fin bill
 * in full to a second pay bill. The order's head figures are checked as the second pay bill is
 * cancelled, paid again and unsettled. The order is reloaded by id before each check, so every
 * check reads the latest stored state. initData clears the fin bill and both pay bills by their
 * fixed numbers.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

/**
 * 采购订单->付款单 AND 采购订单->财务应付(计划行)->付款单
 */
public class AP025_081_PurOrder2PayAnd2Fin2PayTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        List<String> deleteFinAps = Collections.singletonList("AP025_081_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deletePayBills = Arrays.asList("AP025_081_payBill_1", "AP025_081_payBill_2");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
    }

    @Test
    @TestMethod(1)
    @DisplayName("采购订单->付款单 AND 采购订单->财务应付->付款单(计划行)")
    public void purOrderUnitTest_001() {
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_081_purOrder_1", true, true, true);
        long orderOneId = purOrderBillOne.getLong("id");
        CasPayBillTestHelper.fullPushPayBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_081_payBill_1");

        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_081_finApBill_1");

        // The second pay bill is pushed from the fin bill rather than the order. Only its id is
        // used from here on.
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill", Collections.singletonList(finApBills[0].getLong("id")), "AP025_081_payBill_2");
        Long[] payBillIds = {payBills[0].getLong("id")};

        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // With both pay bills in place, the second head figure is 100. After cancelpay on the
        // second pay bill it is expected back at 40, a drop of 60.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.valueOf(40), BigDecimal.valueOf(100));
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", payBillIds, OperateOption.create());
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.valueOf(40), BigDecimal.valueOf(40));

        // Paying again and then unsettling the fin bill against this pay bill must also leave the
        // head at 40 and 40.
        OperationServiceHelper.executeOperate("pay", "cas_paybill", payBillIds, OperateOption.create());
        // Settle records are loaded for the fin bill and the re-paid pay bill, then flagged with
        // setIsVoucherToTrue before unsettle runs on them.
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[]{finApBills[0].getLong("id")}, payBillIds, false);
        SettleRecordTestHelper.setIsVoucherToTrue(settleRecords);
        OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecords, OperateOption.create());
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.valueOf(40), BigDecimal.valueOf(40));
    }
}
