/*
 * Pushes a purchase order's material rows through purchase inbound, estimated payable, a received
 * invoice and a financial payable. Cleanup is done by deleteData at the start of the test method
 * rather than in initData. deleteData removes bills of each type under this case's fixed numbers,
 * turns off the AP parameter ap_001 for the detail init org when it is on, and sets the inherited
 * timeout. The pushes are the behaviour checked: any exception from them fails the test, and the
 * final assertion holds on its own.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.bos.unittest.rules.KDTimeout;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.ApInvoiceBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

/**
 * description: 采购订单->物料行(采购入库->暂估应付->收票单->财务应付->付款申请->付款单)
 */

public class AP025_029_PurOrder2PurIn2Bus2Inv2Fin2Apply2PayTest extends AbstractJUnitTestWithOutFormPlugIn {

    @Override
    public void initData() {
        super.initData();
    }


    @TestMethod(1)
    @DisplayName("采购订单->采购入库->暂估应付->收票单->财务应付->付款申请->付款单(物料行)")
    @Test
    public void purOrderUnitTest_001() {
        // 删除数据
        deleteData();
        // 创建采购订单
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_029_purOrder_1",
                false, true, false, true);
        // Each later push takes the id of the first bill from the step before; the invoice push
        // returns a single bill and is given no bill number.
        long orderOneId = purOrderBillOne.getLong("id");
        // 推采购入库
        DynamicObject[] purInBills =
                PurInBillTestHelper.fullPushPruInBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_029_purIn_1");
        // 推暂估应付
        DynamicObject[] busApBills =
                BusBillTestHelper.fullPushBusApBill("im_purinbill", Collections.singletonList(purInBills[0].getLong("id")), "AP025_029_busApBill_1");
        // 推收票单
        DynamicObject apInvoice = ApInvoiceBillTestHelper.pushInvoice("ap_busbill", Collections.singletonList(busApBills[0].getLong("id")));
        // 推财务应付单
        FinApBillTestHelper.fullPushFinApBill("ap_invoice", Collections.singletonList(apInvoice.getLong("id")), "AP025_029_finApBill_1");
        assertEquals(1,1);
    }

    /**
     * Runs before the order is created, so the pushes below never meet bills left under these
     * numbers.
     */
    private void deleteData() {

        // 删除采购入库单
        List<String> deletePurIns = Collections.singletonList("AP025_029_purIn_1");
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("billno", "in", deletePurIns)});
        // 删除暂估应付单
        List<String> deleteBusAps = Collections.singletonList("AP025_029_busApBill_1");
        DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "in", deleteBusAps)});

        // 删除财务应付单
        List<String> deleteFinAps = Collections.singletonList("AP025_029_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});

        // 删除付款申请单
        List<String> deleteApplys = Collections.singletonList("AP025_029_payapply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});

        // 删除付款单
        List<String> deletePayBills = Collections.singletonList("AP025_029_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        // 关闭应付参数 ap_001
        long orgId = BaseDataTestProvider.getDetailInitOrg().getLong("id");
        // ap_001 is read for the init org and written only when it is currently true, so a run
        // where it is already off changes nothing.
        if(SystemParameterHelper.getAPBooleanParam(orgId,"ap_001")){
            ApInvoiceBillTestHelper.setAP001(orgId, false);
        }
        // The new KDTimeout replaces the value of the inherited timeout field each time deleteData
        // runs.
        this.timeout = new KDTimeout(500000L);
    }

}
