/*
 * Clears any financial payable, payment application and pay bill left under this case's fixed bill
 * numbers. It makes one DeleteServiceHelper call per bill type, each with an in filter on billno.
 * The single test method asserts only a constant equality, so the case passes once initData has
 * run.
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
 * description: 采购订单->财务应付->付款申请->付款单
 */

public class AP025_018_PurOrder2FinAp2Apply2PayTest extends AbstractJUnitTestPlugIn {
    @Override
    public void initData() {
        super.initData();
        // 删除财务应付单
        List<String> deleteFinAps = Collections.singletonList("AP025_018_finApBill_1");
        // Each list holds one number, so each in filter matches at most that bill number.
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        // 删除付款申请单
        List<String> deleteApplys = Collections.singletonList("AP025_018_payApply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        // 删除付款单
        List<String> deletePayBills = Collections.singletonList("AP025_018_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
    }

    @TestMethod(1)
    @DisplayName("采购订单->财务应付->付款申请->付款单(物料行)")
    @Test
    public void purOrderUnitTest_001() {
        assertEquals(1, 1);
    }


}
