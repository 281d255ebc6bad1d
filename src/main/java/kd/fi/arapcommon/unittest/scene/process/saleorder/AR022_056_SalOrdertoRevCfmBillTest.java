/*
 * Runs an ordered chain of scenario steps for the sales-to-receivables flow. Two sales orders are
 * created and saved, then pushed into sales out bills, estimated receivable bills and revenue
 * confirmation bills, and finally the order entries are checked after audit and again after
 * unaudit. The numbered test methods share state through instance fields, so each later method
 * relies on ids or the bill object that an earlier one stored. Step 3 leaves its revenue
 * confirmation bill unsubmitted in the revCfmBill field, and step 4 submits and audits that
 * object, so steps 3 and 4 must run in that order. Step 5 then reverses the audit on that same
 * bill.
 */
package kd.fi.arapcommon.unittest.scene.process.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.SaleOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.SaleOrderTestHelper;

import org.junit.Test;

/**
 * 测试用例
 * 销售订单->销售出库单->暂估应收单->收入确认单
 */
public class AR022_056_SalOrdertoRevCfmBillTest extends AbstractJUnitTestPlugIn {

    /**
     * Set by createBillInfo and read back in steps 4 and 5 to reload the orders; it stays 0L until
     * step 1 has run.
     */
    private Long salOrderId1 = 0L;
    private Long salOrderId2 = 0L;
    /**
     * Holds both order ids in creation order and is the source list for the first push.
     */
    private List<Long> salOrderIds= new ArrayList<>(2);

    /**
     * Overwritten on each pass over the pushed out bills, so it ends up holding the id of the last
     * bill handled; step 3 replaces the out bill id with the return bill id.
     */
    private Long salOutId = 0L;
    /**
     * Null until step 2 or step 3 assigns the first pushed revenue bill; steps 4 and 5 use it
     * directly, and step 5 calls getPkValue on it.
     */
    private DynamicObject revCfmBill = null;

    @Override
    public void initData() {
        super.initData();
    }

    @TestMethod(1)
    @DisplayName(value = "准备销售订单")
    @Test
    public void createBillInfo() {
        // Loads one tax-rate record by a fixed id and passes it to both orders.
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(2L, "bd_taxrate");
        // The four decimals for this order are 10, 10, 20 and 20; step 5 expects the entries'
        // confirm checks to come back as 10, 10, 100 and 20, 20, 400.
        DynamicObject salOrder1 = SaleOrderTestHelper.createSaleOrder("AR022_056_SalOrder_01", "sm_SalesOrder_STD_BT_S", taxRate, BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        salOrderId1 = salOrder1.getLong("id");
        salOrderIds.add(salOrderId1);

        DynamicObject saleOrder2 = SaleOrderTestHelper.createSaleOrder("AR022_056_SalOrder_02", "sm_SalesOrder_STD_BT_S", taxRate, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(40), BigDecimal.valueOf(40));
        salOrderId2 = saleOrder2.getLong("id");
        salOrderIds.add(salOrderId2);
        // Collected into an array so both orders are written in the single save call below.
        DynamicObject[] salOrders = new DynamicObject[2];
        salOrders[0] = salOrder1;
        salOrders[1] = saleOrder2;

        // Sets the remaining back quantity and its base-unit counterpart on each entry to the same
        // values given to createSaleOrder (10 and 20 here, 30 and 40 for the second order); these
        // edits exist only in memory until the save at the end.
        salOrder1.getDynamicObjectCollection("billentry").get(0).set("remainbackqty", BigDecimal.TEN);
        salOrder1.getDynamicObjectCollection("billentry").get(0).set("remainbasebackqty", BigDecimal.TEN);
        salOrder1.getDynamicObjectCollection("billentry").get(1).set("remainbackqty", BigDecimal.valueOf(20));
        salOrder1.getDynamicObjectCollection("billentry").get(1).set("remainbasebackqty", BigDecimal.valueOf(20));

        saleOrder2.getDynamicObjectCollection("billentry").get(0).set("remainbackqty", BigDecimal.valueOf(30));
        saleOrder2.getDynamicObjectCollection("billentry").get(0).set("remainbasebackqty", BigDecimal.valueOf(30));
        saleOrder2.getDynamicObjectCollection("billentry").get(1).set("remainbackqty", BigDecimal.valueOf(40));
        saleOrder2.getDynamicObjectCollection("billentry").get(1).set("remainbasebackqty", BigDecimal.valueOf(40));

        // Persists both orders, with the entry edits above, in one call.
        SaveServiceHelper.save(salOrders);
    }

    @TestMethod(2)
    @DisplayName(value = "销售订单->销售出库单->暂估应收单->收入确认单")
    @Test
    public void salOrdertoRevCfmBill() throws InterruptedException {
        //销售订单下推销售出库单
        List<DynamicObject> salOutBills = BOTPHelper.push("sm_salorder", "im_saloutbill", "610056021305574400", salOrderIds);
        // 保存
        OperationResult salOutSaveResult = OperationServiceHelper.executeOperate("save", "im_saloutbill", salOutBills.toArray(new DynamicObject[0]), OperateOption.create());
        // Stops the step if saving the pushed out bills failed, before their ids are read.
        OperationHelper.assertResult(salOutSaveResult);
        // 出库单置为已审核
        for (DynamicObject salOutBill : salOutBills) {
            // Only the last bill's id survives the loop, and it feeds the next push as a
            // single-element list.
            salOutId = salOutBill.getLong("id");
            // The status is written directly and stored with update, not through the submit and
            // audit operations used for the receivable bills.
            salOutBill.set("billstatus", "C");
        }
        SaveServiceHelper.update(salOutBills.toArray(new DynamicObject[0]));

        //销售出库单下推暂估应收单
        List<DynamicObject> busBills = BOTPHelper.push("im_saloutbill", "ar_busbill", "727376405603593216", Collections.singletonList(salOutId));
        // 保存暂估应收单
        OperationResult busBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_busbill", busBills.toArray(new DynamicObject[0]), OperateOption.create());
        // Asserts the save before the first bill is taken from the list for submit and audit.
        OperationHelper.assertResult(busBillSaveResult);
        // 提交、审核暂估应收单
        DynamicObject busBill = busBills.get(0);
        long busBillId = busBill.getLong("id");
        // Reloads the saved bill by id so the field change and update below apply to the stored
        // record rather than to the pushed object.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        DynamicObject recProperty = BaseDataTestProvider.getRecProperty();
        // The receivable property is set and written before submit so the submit and audit below
        // see it.
        busBill.set("payproperty", recProperty);
        //保存数据
        SaveServiceHelper.update(new DynamicObject[]{busBill});
        // Submit runs before audit; both take the id, and their results are not asserted here.
        OperationServiceHelper.executeOperate("submit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());

        //暂估应收单下推收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_busbill", "ar_revcfmbill", "743297688115646464", Collections.singletonList(busBillId));
        //保存收入确认单
        OperationResult revCfmBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill", revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(revCfmBillSaveResult);
        // Only the first pushed revenue bill is kept; it is the object later submitted, audited
        // and unaudited.
        revCfmBill = revCfmBills.get(0);
        //设置收入确认比例
        revCfmBill.set("confirmrate", BigDecimal.valueOf(100));
        //提交
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new DynamicObject[]{(revCfmBill)}, OperateOption.create());
        // Compares against true so the failure text carries the operation's own message.
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());
        //审核
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new DynamicObject[]{(revCfmBill)}, OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());
    }

    @TestMethod(3)
    @DisplayName(value = "销售出库->销售退库->暂估应收单->财务应收单->收入确认单")
    @Test
    public void salOutBilltoRevCfmBill() throws InterruptedException {
        // Pushes the out bill saved in step 2 into a new im_saloutbill, the return bill named in
        // this step's display name; it uses salOutId, so step 2 must have run first.
        List<DynamicObject> salOutRedBills = BOTPHelper.push("im_saloutbill", "im_saloutbill", "705622291240812544", Collections.singletonList(salOutId));
        // 保存
        OperationResult salOutSaveResult = OperationServiceHelper.executeOperate("save", "im_saloutbill", salOutRedBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(salOutSaveResult);
        // 退库单置为已审核
        for (DynamicObject salOutRedBill : salOutRedBills) {
            // salOutId now points at the return bill, so the estimated receivable push below
            // starts from the return and not from the original out bill.
            salOutId = salOutRedBill.getLong("id");
            salOutRedBill.set("billstatus", "C");
        }
        SaveServiceHelper.update(salOutRedBills.toArray(new DynamicObject[0]));

        // Same push, save and receivable handling as step 2, but sourced from the return bill.
        List<DynamicObject> busBills = BOTPHelper.push("im_saloutbill", "ar_busbill", "727376405603593216", Collections.singletonList(salOutId));
        // 保存暂估应收单
        OperationResult busBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_busbill", busBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(busBillSaveResult);
        // 提交、审核暂估应收单
        DynamicObject busBill = busBills.get(0);
        long busBillId = busBill.getLong("id");
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        DynamicObject recProperty = BaseDataTestProvider.getRecProperty();
        busBill.set("payproperty", recProperty);
        //保存数据
        SaveServiceHelper.update(new DynamicObject[]{busBill});
        OperationServiceHelper.executeOperate("submit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());

        //暂估应收单下推收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_busbill", "ar_revcfmbill", "743297688115646464", Collections.singletonList(busBillId));
        //保存收入确认单
        OperationResult revCfmBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill", revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(revCfmBillSaveResult);
        // The bill is saved and given a 100 rate in memory but not submitted; step 4 submits this
        // object, which carries the rate with it.
        revCfmBill = revCfmBills.get(0);
        //设置收入确认比例
        revCfmBill.set("confirmrate", BigDecimal.valueOf(100));
    }

    @TestMethod(4)
    @DisplayName(value = "收入确认单提交审核")
    @Test
    public void RevCfmBillSubmmitandAudit() {
        // Submits the bill object that step 3 left in the field, including its in-memory confirm
        // rate.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new DynamicObject[]{(revCfmBill)}, OperateOption.create());
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());
        //审核
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new DynamicObject[]{(revCfmBill)}, OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());
        // 校验销售订单
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1, "sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // After the return and the audit, both orders expect zero on every entry for the added and
        // confirmed quantity and amount checks.
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
        // 校验销售订单收入确认
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

        // 校验销售订单
        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2, "sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
        // 校验销售订单收入确认
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

    }

    @TestMethod(5)
    @DisplayName(value = "收入确认单反审核")
    @Test
    public void RevCfmBillUnaudit() throws InterruptedException {
        // Pauses 20000 ms, that is 20 seconds, before the unaudit; the checks below follow the
        // unaudit with no further wait.
        Thread.sleep(20000);
        //反审核
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Object[]{revCfmBill.getPkValue()}, OperateOption.create());
        assertEquals("收入确认单反审核失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());
        // 校验销售订单
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1, "sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // Each expected third value is the product of the first two: 10×10=100 and 20×20=400 here,
        // and 30×30=900 and 40×40=1600 for the second order, matching the values both orders were
        // created with.
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(100));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(400));

        // 校验销售订单
        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2, "sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(900));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1), BigDecimal.valueOf(40), BigDecimal.valueOf(40), BigDecimal.valueOf(1600));
    }
}
