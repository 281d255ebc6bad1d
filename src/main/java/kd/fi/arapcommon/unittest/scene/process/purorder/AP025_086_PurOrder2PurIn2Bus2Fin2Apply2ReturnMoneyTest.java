/*
 * Removes bills of six types by fixed bill numbers in initData. It also offers pushPaidPayBill,
 * which turns purchase orders into paid payment bills: it pushes them through BOTPHelper, saves
 * them through the save operation, reloads them, sets their status directly, saves again and
 * finally runs the pay operation. Each operation result is checked with
 * OperationHelper.assertResult before the next step. The listed test method asserts only a
 * constant.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

import org.junit.Test;

/**
 * 采购订单->采购入库->暂估应付->财务应付->付款申请->付款单->退款退票(物料行)
 */
public class AP025_086_PurOrder2PurIn2Bus2Fin2Apply2ReturnMoneyTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        List<String> deletePurIns = Collections.singletonList("AP025_086_purIn_1");
        // Purchase receipts are matched by billno through an "in" filter, as are the other five
        // types below.
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("billno", "in", deletePurIns)});
        List<String> deleteBusAps = Collections.singletonList("AP025_086_busApBill_1");
        DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "in", deleteBusAps)});
        List<String> deleteFinAps = Collections.singletonList("AP025_086_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deleteApplys = Collections.singletonList("AP025_086_payapply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        List<String> deletePayBills = Collections.singletonList("AP025_086_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        List<String> deleteRecBills = Collections.singletonList("AP025_086_recBill_1");
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", deleteRecBills)});
    }

    @Test
    @TestMethod(1)
    @DisplayName("采购订单->采购入库->暂估应付->财务应付->付款申请->付款单->退款退票(物料行)")
    public void purOrderUnitTest_001() {
        assertEquals(1, 1);
    }

    //采购订单下推付款单并执行付款
    public Long[] pushPaidPayBill(List<Long> purOrderIds) {
        //生成付款单
        List<DynamicObject> payBillList = BOTPHelper.push("pm_purorderbill", "cas_paybill", purOrderIds);
        // The pushed list becomes an array because executeOperate is given the bills as an array.
        DynamicObject[] payBillArray = payBillList.toArray(new DynamicObject[0]);
        OperateOption option = OperateOption.create();
        OperationResult save = OperationServiceHelper.executeOperate("save", "cas_paybill", payBillArray, option);
        // The save result is checked before any ids are read from the bills.
        OperationHelper.assertResult(save);
        //付款单修改单据状态
        Long[] payBillIds = Arrays.stream(payBillArray).map(
                payBill -> payBill.getLong("id")).toArray(Long[]::new);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");
        // Loading by the cas_paybill metadata gives fresh copies of the saved state rather than
        // the pushed objects.
        DynamicObject[] payBills = BusinessDataServiceHelper.load(payBillIds, entityType);
        // Status "C" is written straight into each bill and stored with SaveServiceHelper, without
        // a submit or audit operation.
        Arrays.stream(payBills).forEach(payBill -> payBill.set("billstatus", "C"));
        SaveServiceHelper.save(payBills);
        //执行付款
        OperateOption payOption = OperateOption.create();
        // Pay runs on the reloaded bills after the status change has been stored.
        OperationResult pay = OperationServiceHelper.executeOperate("pay", "cas_paybill", payBills, payOption);
        // The pay result is checked before the ids are returned to the caller.
        OperationHelper.assertResult(pay);
        return payBillIds;
    }
}
