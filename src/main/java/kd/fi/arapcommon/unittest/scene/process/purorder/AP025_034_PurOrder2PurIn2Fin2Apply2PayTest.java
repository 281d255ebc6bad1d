/*
 * Clears leftover purchase inbound, financial payable, payment application and pay bill records
 * under this case's fixed numbers. It makes one DeleteServiceHelper call per bill type, each with
 * an in filter on billno. The single test method asserts only a constant equality, so the case
 * passes once initData has run.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.util.Collections;
import java.util.List;

import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

import org.junit.Test;

/**
 * description: 采购订单->物料行(采购入库->财务应付->付款申请->付款单)
 */

public class AP025_034_PurOrder2PurIn2Fin2Apply2PayTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        // The deletes run after super.initData, and each list holds one bill number, so each
        // filter matches only that number.
        super.initData();
        // 删除采购入库单
        List<String> deletePurIns = Collections.singletonList("AP025_034_purIn_1");
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("billno", "in", deletePurIns)});

        // 删除财务应付单
        List<String> deleteFinAps = Collections.singletonList("AP025_034_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});

        // 删除付款申请单
        List<String> deleteApplys = Collections.singletonList("AP025_034_payapply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});

        // 删除付款单
        List<String> deletePayBills = Collections.singletonList("AP025_034_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
    }

    @TestMethod(1)
    @DisplayName("采购订单->采购入库->财务应付->付款申请->付款单(物料行)")
    @Test
    public void purOrderUnitTest_001() {
        assertEquals(1, 1);
    }


}
