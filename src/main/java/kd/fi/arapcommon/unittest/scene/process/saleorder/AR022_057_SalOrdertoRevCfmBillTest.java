/*
 * Drives a sales chain through to revenue confirmation as ordered test steps that share state in
 * instance fields, so each numbered step depends on the ones before it. Step 1 saves two sales
 * orders. Step 2 pushes them to a sale-out bill, then to a financial receivable bill, then to a
 * revenue confirmation bill, which it submits and audits. Step 3 repeats the chain from a return
 * bill pushed off that sale-out bill, and step 4 submits and audits its confirmation. Steps 4 and
 * 5 then reload the orders and check their accumulated quantities and amounts, before and after
 * unauditing the return confirmation.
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
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SaleOrderTestHelper;

import org.junit.Test;

/**
 * 销售订单到收入确认单
 */
public class AR022_057_SalOrdertoRevCfmBillTest extends AbstractJUnitTestPlugIn {
    /**
     * Order ids are filled by step 1 and reloaded by steps 4 and 5 to check the accumulated
     * figures.
     */
    private Long salOrderId1 = 0L;
    private Long salOrderId2 = 0L;
    /**
     * Source ids for the step 2 push, holding both orders in creation order.
     */
    private List<Long> salOrderIds = new ArrayList<>(2);
    /**
     * Step 2 leaves the id of the last sale-out bill it saved, which step 3 uses as the push
     * source and then overwrites with the return bill's id.
     */
    private Long salOutId = 0L;
    /**
     * Set by step 2, replaced by step 3 with the return chain's confirmation bill, then submitted
     * and audited in step 4 and unaudited in step 5.
     */
    private DynamicObject revCfmBill = null;

    @Override
    public void initData(){
        super.initData();
    }

    /**
     * Creates both orders with the tax rate loaded by id 2, sets the remaining return quantities
     * on each order's first two entries, and saves them together.
     */
    @Test
    @TestMethod(1)
    @DisplayName("准备销售订单")
    public void createBillInfo() {

        //税率
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(2L, "bd_taxrate");

        // 销售订单
        DynamicObject salOrder1 = SaleOrderTestHelper.createSaleOrder("AR022_057_SalOrder_01",
                "sm_SalesOrder_STD_BT_S",taxRate,
                BigDecimal.valueOf(10),BigDecimal.valueOf(10),
                BigDecimal.valueOf(20),BigDecimal.valueOf(20));
        salOrderId1 = salOrder1.getLong("id");
        // The order of adding fixes the source order for the step 2 push.
        salOrderIds.add(salOrderId1);

        DynamicObject saleOrder2 = SaleOrderTestHelper.createSaleOrder("AR022_057_SalOrder_02",
                "sm_SalesOrder_STD_BT_S",taxRate,
                BigDecimal.valueOf(30),BigDecimal.valueOf(30),
                BigDecimal.valueOf(40),BigDecimal.valueOf(40));
        salOrderId2 = saleOrder2.getLong("id");
        salOrderIds.add(salOrderId2);

        // Collects both orders so a single save call writes the quantities set below.
        DynamicObject[] salOrders = new DynamicObject[2];
        salOrders[0] = salOrder1;
        salOrders[1] = saleOrder2;

        //设置剩余退货数量
        //设置剩余退货基本数量
        salOrder1.getDynamicObjectCollection("billentry").get(0)
                .set("remainbackqty",BigDecimal.valueOf(10));
        // Base and ordinary remaining return quantities get the same value on each entry; the
        // values 10, 20, 30 and 40 match the first figure of each entry pair passed to
        // createSaleOrder.
        salOrder1.getDynamicObjectCollection("billentry").get(0)
                .set("remainbasebackqty",BigDecimal.valueOf(10));

        salOrder1.getDynamicObjectCollection("billentry").get(1)
                .set("remainbackqty",BigDecimal.valueOf(20));
        salOrder1.getDynamicObjectCollection("billentry").get(1)
                .set("remainbasebackqty",BigDecimal.valueOf(20));

        saleOrder2.getDynamicObjectCollection("billentry").get(0)
                .set("remainbackqty",BigDecimal.valueOf(30));
        saleOrder2.getDynamicObjectCollection("billentry").get(0)
                .set("remainbasebackqty",BigDecimal.valueOf(30));

        saleOrder2.getDynamicObjectCollection("billentry").get(1)
                .set("remainbackqty",BigDecimal.valueOf(40));
        saleOrder2.getDynamicObjectCollection("billentry").get(1)
                .set("remainbasebackqty",BigDecimal.valueOf(40));

        // Saves after the entry edits, so the remaining return quantities set above are stored.
        SaveServiceHelper.save(salOrders);
    }

    /**
     * Runs the forward chain; each push names a conversion rule by id and is fed the ids of the
     * bills saved just before it.
     */
    @Test
    @TestMethod(2)
    @DisplayName("销售订单->销售出库单->暂估应收单->财务应收单->收入确认单")
    public void salOrdertoRevCfmBill() throws InterruptedException {

        // 构建销售出库单
        List<DynamicObject> salOutBills = BOTPHelper.push("sm_salorder",
                "im_saloutbill", "610056021305574400", salOrderIds);

        // 保存销售出库单
        OperationResult salOutSaveResult = OperationServiceHelper.executeOperate("save",
                "im_saloutbill", salOutBills.toArray(new DynamicObject[0]), OperateOption.create());

        // 断言销售出库单操作成功
        OperationHelper.assertResult(salOutSaveResult);

        //手动修改下销售出库单的状态
        for (DynamicObject salOutBill : salOutBills){
            // The loop overwrites salOutId, so if the push yields more than one bill, only the
            // last one's id is pushed onward and passed to step 3.
            salOutId = salOutBill.getLong("id");
            // Status C is written with a plain update instead of the submit and audit operations,
            // so no operation logic runs on the sale-out bill.
            salOutBill.set("billstatus","C");
        }
        SaveServiceHelper.update(salOutBills.toArray(new DynamicObject[0]));

        // 构建财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("im_saloutbill",
                "ar_finarbill", "645358541351198720", Collections.singletonList(salOutId));

        // 保存财务应收单
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save",
                "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());
        // 断言财务应收单操作成功
        OperationHelper.assertResult(finBillSaveResult);

        // The capacity of 1 is only a starting size; every pushed receivable id is added.
        List<Long> finBillIds = new ArrayList<>(1);
        for (DynamicObject finBill : finArBills){
            finBillIds.add((Long) finBill.getLong("id"));
        }

        // 将应收管理参数AR005改为否
        FinArBillTestHelper.setAR005(finArBills.get(0).getLong("org.id"), false);

        // 等待20s
        Thread.sleep(20000);

        //提交审核财务应收单
        OperationServiceHelper.executeOperate("submit",
                "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());

        // Neither the submit nor this audit result is checked; the later push and save assertion
        // is the first point where a failure here would show.
        OperationServiceHelper.executeOperate("audit",
                "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());

        // 构建收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill",
                "ar_revcfmbill", "732548615414756352", finBillIds);

        //保存收入确认单
        OperationResult revCfmBillSaveResult = OperationServiceHelper.executeOperate("save",
                "ar_revcfmbill", revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        //断言收入确认单操作成功
        OperationHelper.assertResult(revCfmBillSaveResult);

        // Only the first confirmation bill is kept; a confirm rate of 100 is set in memory and
        // reaches the submit through this same object.
        revCfmBill = revCfmBills.get(0);
        revCfmBill.set("confirmrate",BigDecimal.valueOf(100));

        //提交收入确认单
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit","ar_revcfmbill",
                new DynamicObject[]{ revCfmBill }, OperateOption.create());
        // The operation's message is part of the assertion text, so a failure reports why the
        // submit was rejected.
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());

        //审核收入确认单
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit","ar_revcfmbill",
                new DynamicObject[]{ revCfmBill }, OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());
    }


    /**
     * Runs the same chain from a return bill pushed off step 2's sale-out bill with a different
     * rule, so it needs step 2 to have set salOutId.
     */
    @Test
    @TestMethod(3)
    @DisplayName("销售出库->销售退库->暂估应收单->财务应收单->收入确认单")
    public void salOutBilltoRevCfmBill() throws InterruptedException {

        // 构建销售退库单
        List<DynamicObject> salOutRedBills = BOTPHelper.push("im_saloutbill",
                "im_saloutbill", "705622291240812544", Collections.singletonList(salOutId));

        // 保存销售出库单
        OperationResult salOutSaveResult = OperationServiceHelper.executeOperate("save",
                "im_saloutbill", salOutRedBills.toArray(new DynamicObject[0]), OperateOption.create());

        // 断言销售出库单操作成功
        OperationHelper.assertResult(salOutSaveResult);

        //手动修改下销售出库单的状态
        for (DynamicObject salOutRedBill : salOutRedBills){
            // From here salOutId refers to the return bill, which is what the receivable push
            // below uses.
            salOutId = salOutRedBill.getLong("id");
            salOutRedBill.set("billstatus","C");
        }
        SaveServiceHelper.update(salOutRedBills.toArray(new DynamicObject[0]));

        // 构建财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("im_saloutbill",
                "ar_finarbill", "645358541351198720", Collections.singletonList(salOutId));

        // 保存财务应收单
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save",
                "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());
        // 断言财务应收单操作成功
        OperationHelper.assertResult(finBillSaveResult);

        // Unlike step 2, each receivable bill also gets a receipt property before submit.
        List<Long> finBillIds = new ArrayList<>(1);
        for (DynamicObject finBill : finArBills){
            //设置收款性质
            DynamicObject recProperty = BaseDataTestProvider.getRecProperty();
            // The property is set after the save, on the objects that the submit and audit below
            // are given.
            finBill.set("payproperty", recProperty);
            finBillIds.add((Long) finBill.getLong("id"));
        }

        // 将应收管理参数AR005改为否
        FinArBillTestHelper.setAR005(finArBills.get(0).getLong("org.id"), false);

        // 等待20s
        Thread.sleep(20000);

        //提交审核财务应收单
        OperationServiceHelper.executeOperate("submit",
                "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());

        // As in step 2, the submit and audit outcomes are not asserted.
        OperationServiceHelper.executeOperate("audit",
                "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());

        // 构建收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill",
                "ar_revcfmbill", "732548615414756352", finBillIds);

        //保存收入确认单
        OperationResult revCfmBillSaveResult = OperationServiceHelper.executeOperate("save",
                "ar_revcfmbill", revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        //断言收入确认单操作成功
        OperationHelper.assertResult(revCfmBillSaveResult);

        // The confirmation bill is kept with its confirm rate set but is not submitted here; step
        // 4 submits and audits it.
        revCfmBill = revCfmBills.get(0);
        revCfmBill.set("confirmrate",BigDecimal.valueOf(100));

    }

    /**
     * Submits and audits the return chain's confirmation bill from step 3, then checks that every
     * checked entry of both orders shows zero accumulated and confirmed figures.
     */
    @Test
    @TestMethod(4)
    @DisplayName("收入确认单提交审核")
    public void RevCfmBillSubmmitandAudit() {

        //提交收入确认单
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit","ar_revcfmbill",
                new DynamicObject[]{ revCfmBill }, OperateOption.create());
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());

        //审核收入确认单
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit","ar_revcfmbill",
                new DynamicObject[]{ revCfmBill }, OperateOption.create());
        // The audit must succeed before the order entries are read, since the checks below read
        // the state it leaves.
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());

        // 校验销售订单累计数量和金额
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1, "sm_salorder");
        // Reloads the order from storage so the checks see the values after the audit.
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
        // Confirmed quantity, base quantity and amount are all expected to be zero once both
        // chains are confirmed.
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

        // The second order is checked the same way on its first two entries.
        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2, "sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

    }

    /**
     * Waits, unaudits step 3's confirmation bill, and then expects the orders to show only the
     * forward chain's confirmed figures.
     */
    @Test
    @TestMethod(5)
    @DisplayName("收入确认单反审核")
    public void RevCfmBillUnaudit() throws InterruptedException {

        // 等待20s
        Thread.sleep(20000);

        //反审核收入确认单
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit","ar_revcfmbill",
                new Object[]{ revCfmBill.getPkValue()  }, OperateOption.create());

        // The unaudit gets the primary key instead of the loaded object and must succeed before
        // the orders are reloaded.
        assertEquals("收入确认单反审核失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());


        // 校验销售订单累计确认数量和金额
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1, "sm_salorder");
        // Entries are read in the same order as in step 1, so index 0 and 1 match the first and
        // second figure pairs given to createSaleOrder.
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // The third expected value is the product of the first two: 10 × 10 = 100 here and 20 × 20
        // = 400 for the next entry.
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0),
                BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(100));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1),
                BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(400));

        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2, "sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        // Same rule for the second order: 30 × 30 = 900 and 40 × 40 = 1600.
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0),
                BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(900));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1),
                BigDecimal.valueOf(40), BigDecimal.valueOf(40), BigDecimal.valueOf(1600));

    }




}
