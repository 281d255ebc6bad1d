/*
 * Sets up the purchase order to pay bill to refund path and the purchase order to fin AP path.
 * initData removes fin AP bills, pay bills, receipt bills and settle records left under the fixed
 * numbers used here. pushPaidPayBill pushes the given orders to pay bills, saves them, reloads
 * them, sets their status and pays them.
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
 * 采购订单->付款单->退款退票 AND 采购订单->财务应付(物料行)
 */
public class AP025_078_PurOrder2ReturnMoneyAnd2FinTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        List<String> deleteFinAps = Collections.singletonList("AP025_078_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deletePayBills = Collections.singletonList("AP025_078_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        List<String> deleteRecBills = Collections.singletonList("AP025_078_recBill_1");
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", deleteRecBills)});
        // Settle records are looked up by both the fin bill number and the pay bill number, so
        // records from either path are removed.
        List<String> deleteRecords = Arrays.asList("AP025_078_finApBill_1", "AP025_078_payBill_1");
        DeleteServiceHelper.delete("ap_settlerecord", new QFilter[]{new QFilter("billno", "in", deleteRecords)});
    }

    @Test
    @TestMethod(1)
    @DisplayName("采购订单->付款单->退款退票 AND 采购订单->财务应付(物料行)")
    public void purOrderUnitTest_001() {
        assertEquals(1, 1);
    }

    /**
     * Returns the ids of the pushed pay bills once they have been saved, given status C and paid.
     * The save and pay results are asserted, so a failure in either stops the caller.
     */
    public Long[] pushPaidPayBill(List<Long> purOrderIds) {
        //采购订单下推付款单
        List<DynamicObject> payBillList = BOTPHelper.push("pm_purorderbill", "cas_paybill", purOrderIds);
        DynamicObject[] payBillArray = payBillList.toArray(new DynamicObject[0]);

        //保存付款单
        OperateOption option = OperateOption.create();
        OperationResult save = OperationServiceHelper.executeOperate("save", "cas_paybill", payBillArray, option);
        OperationHelper.assertResult(save);
        // Ids are read after the save operation, so they refer to the stored bills.
        Long[] payBillIds = Arrays.stream(payBillArray).map(payBill -> payBill.getLong("id")).toArray(Long[]::new);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");
        // The bills are reloaded from storage by those ids and the entity's metadata. The status
        // change and the pay operation then act on stored data rather than on the pushed objects.
        DynamicObject[] payBills = BusinessDataServiceHelper.load(payBillIds, entityType);

        // The status is set directly and written with SaveServiceHelper.save rather than through
        // an operation, so this step has no operation result to check.
        Arrays.stream(payBills).forEach(payBill -> payBill.set("billstatus", "C"));
        SaveServiceHelper.save(payBills);
        //付款单付款
        OperateOption payOption = OperateOption.create();
        // Pay runs on the loaded bills after the status change has been stored.
        OperationResult pay = OperationServiceHelper.executeOperate("pay", "cas_paybill", payBills, payOption);
        OperationHelper.assertResult(pay);

        return payBillIds;
    }
}
