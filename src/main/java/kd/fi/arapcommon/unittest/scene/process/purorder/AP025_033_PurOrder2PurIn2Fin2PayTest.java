/*
 * Pushes a purchase order with plan rows through purchase inbound, financial payable and pay bill.
 * It then deletes the pay bill and checks that both head amounts on the reloaded order are zero.
 * initData removes leftover inbound and financial payable bills by this case's numbers. Each push
 * takes the id of the first bill returned by the step before.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

/**
 * description: 采购订单->计划(采购入库->财务应付->付款单)
 */

public class AP025_033_PurOrder2PurIn2Fin2PayTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        // The two deletes match the bill numbers given to the inbound and financial payable pushes
        // below.
        super.initData();
        // 删除采购入库单
        List<String> deletePurIns = Collections.singletonList("AP025_033_purIn_1");
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("billno", "in", deletePurIns)});

        // 删除财务应付单
        List<String> deleteFinAps = Collections.singletonList("AP025_033_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
    }

    @TestMethod(1)
    @DisplayName("采购订单->采购入库->财务应付->付款单(计划行)")
    @Test
    public void purOrderUnitTest_001() {
        // 创建采购订单
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_033_purOrder_1",
                true, true, true, true);
        // Only the id is needed later; the object returned here is replaced by a fresh load before
        // the check.
        long orderOneId = purOrderBillOne.getLong("id");
        // 推采购入库
        DynamicObject[] purInBills =
                PurInBillTestHelper.fullPushPruInBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_033_purIn_1");
        // 推财务应付
        DynamicObject[] finApBills =
                FinApBillTestHelper.fullPushFinApBill("im_purinbill", Collections.singletonList(purInBills[0].getLong("id")), "AP025_033_finApBill_1");

        // 推付款单
        DynamicObject[] payBills =
                CasPayBillTestHelper.fullPushPayBill("ap_finapbill", Collections.singletonList(finApBills[0].getLong("id")), "AP025_033_payBill_1");
        // 删除付款单
        CasPayBillTestHelper.casPayBillToDelete(payBills, true);
        // 校验采购订单付款金额
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // Both head amounts are expected to be zero once the pay bill is gone. These are the same
        // figures the estimated payable chain expects after its delete.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.ZERO);
    }


}
