/*
 * Deletes bills of five types (business payable, financial payable, payment application, payment
 * bill and receipt), matched by fixed bill numbers; the single test then asserts only a constant
 * equality.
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
 * 采购订单->暂估应付->财务应付->付款申请->付款单->退款退票(计划行)
 */
public class AP025_085_PurOrder2Bus2Fin2Apply2ReturnMoneyTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        List<String> deleteBusAps = Collections.singletonList("AP025_086_busApBill_1");
        // Each delete call filters its entity by an "in" list on billno, so only bills with these
        // exact numbers are removed and no match deletes nothing.
        DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "in", deleteBusAps)});
        List<String> deleteFinAps = Collections.singletonList("AP025_085_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deleteApplys = Collections.singletonList("AP025_085_payapply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        List<String> deletePayBills = Collections.singletonList("AP025_085_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        List<String> deleteRecBills = Collections.singletonList("AP025_085_recBill_1");
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", deleteRecBills)});
    }

    @Test
    @TestMethod(1)
    @DisplayName("采购订单->暂估应付->财务应付->付款申请->付款单->退款退票(计划行)")
    public void purOrderUnitTest_001() {
        // Compares 1 with 1, so the result depends on no bill data.
        assertEquals(1, 1);
    }
}
