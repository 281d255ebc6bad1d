/*
 * Pushes a purchase order with plan rows through purchase inbound, estimated payable, financial
 * payable and pay bill. It then checks the order's head amounts before and after the pay bill is
 * deleted. initData removes bills of each downstream type left under this case's numbers. Each
 * push takes the id of the first bill returned by the step before. After a five second wait the
 * order is reloaded by id, so each check reads its stored state rather than the object created at
 * the start.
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
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

/**
 * description: 采购订单->计划(采购入库->暂估应付->财务应付->付款单)
 */

public class AP025_023_PurOrder2PurIn2Bus2Fin2PayTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        // Each delete matches the one bill number that a push below assigns, so bills from a
        // previous run do not clash with the new ones.
        super.initData();
        // 删除采购入库单
        List<String> deletePurIns = Collections.singletonList("AP025_023_purIn_1");
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("billno", "in", deletePurIns)});
        // 删除暂估应付单
        List<String> deleteBusAps = Collections.singletonList("AP025_023_busApBill_1");
        DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "in", deleteBusAps)});

        // 删除财务应付单
        List<String> deleteFinAps = Collections.singletonList("AP025_023_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});

        // 删除付款单
        List<String> deletePayBills = Collections.singletonList("AP025_023_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});

    }

    @TestMethod(1)
    @DisplayName("采购订单->采购入库->暂估应付->财务应付->付款单(计划行)")
    @Test
    public void purOrderUnitTest_001() {
        // 创建采购订单
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_023_purOrder_1",
                true, true, true, true);
        long orderOneId = purOrderBillOne.getLong("id");
        // 推采购入库
        DynamicObject[] purInBills =
                PurInBillTestHelper.fullPushPruInBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_023_purIn_1");
        // 推暂估应付
        DynamicObject[] busApBills =
                BusBillTestHelper.fullPushBusApBill("im_purinbill", Collections.singletonList(purInBills[0].getLong("id")), "AP025_023_busApBill_1");
        // 推财务应付
        DynamicObject[] finApBills =
                FinApBillTestHelper.fullPushFinApBill("ap_busbill", Collections.singletonList(busApBills[0].getLong("id")), "AP025_023_finApBill_1");
        // 推付款单
        DynamicObject[] payBills =
                CasPayBillTestHelper.fullPushPayBill("ap_finapbill", Collections.singletonList(finApBills[0].getLong("id")), "AP025_023_payBill_1");
        // Waits five seconds after the pay bill push before the order is read; an interrupt ends
        // the wait early and the test carries on.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        // 校验采购订单付款金额
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // After the full chain the second head amount is expected to be 100 and the first zero.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.valueOf(100));
        // 删除付款单
        CasPayBillTestHelper.casPayBillToDelete(payBills, true);
        // Waits again so the amount written back to the order after the delete is in place before
        // the order is reloaded.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        // 再次校验采购订单付款金额
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // With the pay bill deleted, both head amounts are expected back at zero, so the 100
        // checked above depends on that pay bill.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.ZERO);
    }


}
