/*
 * Runs one sales flow end to end in four ordered steps: two sales orders are created, pushed to
 * sales outbound bills, then to an estimated receivable, a financial receivable and a revenue
 * confirmation bill, whose submit, audit and unaudit are checked against figures read back from
 * the orders' rows. The steps share state through instance fields: step 1 fills the order ids and
 * step 2 sets revCfmBill, which steps 3 and 4 use. The steps must therefore run in their
 * @TestMethod order on one instance; otherwise step 2 pushes from an empty id list and steps 3 and
 * 4 use a null revCfmBill.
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
 * @description: 销售订单 + 销售出库单 + 暂估应收单 + 财务应收单 + 收入确认单
 */
public class AR022_020_SalOrdertoRevCfmBillTest extends AbstractJUnitTestPlugIn {

    // 销售订单内码
    private Long salOrderId1 = 0L;
    /**
     * Zero until step 1 stores the second order's id; steps 3 and 4 reload that order by this
     * value to read its rows.
     */
    private Long salOrderId2 = 0L;
    /**
     * Holds both order ids in creation order and is the source list for the first push in step 2.
     */
    private List<Long> salOrderIds = new ArrayList<>(2);
    // 收入确认单
    private DynamicObject revCfmBill = null;

    /**
     * Only delegates to the base class; all test data is created in step 1, not here.
     */
    @Override
    public void initData() {
        super.initData();
    }

    /**
     * 准备
     */
    @TestMethod(1)
    @DisplayName("准备销售订单")
    @Test
    public void createBillInfo() {

        // Loads the tax-rate record with fixed id 2, and both orders are created with this same
        // record.
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(2L,"bd_taxrate");

        // 销售订单1
        DynamicObject salOrder1 = SaleOrderTestHelper.createSaleOrder("AR022_020_SalOrder_01","sm_SalesOrder_STD_BT_S",taxRate,
                BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(20),BigDecimal.valueOf(20));
        // The four values passed above match the confirmed figures expected in step 3: each row's
        // confirmed amount is the product of its pair, 10×10=100 and 20×20=400.
        salOrderId1 = salOrder1.getLong("id");
        salOrderIds.add(salOrderId1);
        // 销售订单2
        DynamicObject saleOrder2 = SaleOrderTestHelper.createSaleOrder("AR022_020_SalOrder_02","sm_SalesOrder_STD_BT_S",taxRate,
                BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(40),BigDecimal.valueOf(40));
        // Same pattern for the second order: 30×30=900 and 40×40=1600 are the confirmed amounts
        // expected for its two rows.
        salOrderId2 = saleOrder2.getLong("id");
        salOrderIds.add(salOrderId2);
    }

    /**
     * 销售订单->销售出库单->暂估应收单->财务应收单->收入确认单
     */
    @TestMethod(2)
    @DisplayName("销售订单->销售出库单->暂估应收单->财务应收单->收入确认单")
    @Test
    public void salOrdertoRevCfmBill() throws InterruptedException {
        // 下推销售出库单
        List<DynamicObject> salOutBills = BOTPHelper.push("sm_salorder","im_saloutbill","610056021305574400",salOrderIds);

        // Saves all pushed outbound bills in one call; the ids collected below are read from these
        // same objects after the save.
        OperationResult salOutSaveResult = OperationServiceHelper.executeOperate("save", "im_saloutbill", salOutBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(salOutSaveResult);
        // The initial capacity is only a hint; the list grows to hold one id per pushed outbound
        // bill.
        List<Long> salOutBillIds = new ArrayList<>(1);
        for (DynamicObject salOutBill : salOutBills) {
            // The status is set on each object and written by the direct update below, not through
            // the submit and audit operations used for the later bills.
            salOutBill.set("billstatus","C");
            salOutBillIds.add(salOutBill.getLong("id"));
        }
        // 修改单据状态
        SaveServiceHelper.update(salOutBills.toArray(new DynamicObject[0]));
        // 下推暂估应收单
        List<DynamicObject> busBills = BOTPHelper.push("im_saloutbill","ar_busbill","727376405603593216",salOutBillIds);
        // 保存暂估应收单
        OperationResult busBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_busbill", busBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(busBillSaveResult);
        // 修改款项类型
        DynamicObject busBill = busBills.get(0);

        // Only the first pushed estimated receivable is followed from here on; every later step
        // works from this id.
        long busBillId = busBill.getLong("id");
        // 重新加载暂估应收单
        busBill = BusinessDataServiceHelper.loadSingle(busBillId,"ar_busbill");
        // 款项类型
        DynamicObject recProperty = BaseDataTestProvider.getRecProperty();
        // The bill was reloaded before this change, so the update writes the stored version with
        // the payment property set, not the object returned by the push.
        busBill.set("payproperty", recProperty);
        // The property is written before submit and audit, so both operations act on a bill that
        // already has it.
        SaveServiceHelper.update(new DynamicObject[]{busBill});
        // 提交暂估应收单
        OperationServiceHelper.executeOperate("submit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());
        // 审核暂估应收单
        OperationServiceHelper.executeOperate("audit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());
        // 推导应收单
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill", "ar_finarbill", "674365182167762944", Collections.singletonList(busBillId));

        // 保存应收单
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(finBillSaveResult);
        // Collects the ids of all saved receivables; the revenue confirmation push below uses
        // every one of them.
        List<Long> finBillIds = new ArrayList<>(1);
        for (DynamicObject finBill : finArBills) {
            finBillIds.add(finBill.getLong("id"));
        }

        // Calls setAR005 with false only for the organisation of the first receivable, before any
        // receivable is submitted or audited.
        FinArBillTestHelper.setAR005(finArBills.get(0).getLong("org.id"), false);
        // Waits 20 seconds between that setting change and the submit; an interrupt here is thrown
        // out of the test method instead of being caught.
        Thread.sleep(20000);

        // 提交应收单
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());
        // 审核应收单
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());

        // 推导收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill", "732548615414756352", finBillIds);
        // 保存收入确认单
        OperationResult revCfmBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill", revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(revCfmBillSaveResult);
        // Only the first pushed revenue confirmation bill is kept for steps 3 and 4. The confirm
        // rate of 100 set just below goes onto this in-memory object after it was saved; step 3
        // passes this same object to submit, so the value goes in with it.
        revCfmBill = revCfmBills.get(0);
        // 修改确认比例
        revCfmBill.set("confirmrate",BigDecimal.valueOf(100));

    }

    /**
     * 收入确认单->提交审核
     */
    @TestMethod(3)
    @DisplayName("收入确认单提交审核")
    @Test
    public void RevCfmBillSubmmitandAudit() {
        // 提交收入确认单
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new DynamicObject[]{revCfmBill}, OperateOption.create());
        // 等待提交处理完成
        try {
            // Pauses 3 seconds after submit before its result is checked; an interrupt is
            // swallowed and only shortens the wait.
            Thread.sleep(3000);
        } catch (InterruptedException ignored) {

        }
        // Failing here ends the step before audit, so none of the order checks below run.
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());
        // 审核收入确认单
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new DynamicObject[]{revCfmBill}, OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());

        // 验证销售订单 1
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1,"sm_salorder");
        // Row expectations use indexes 0 and 1, so each order needs at least two rows. Each
        // expected accumulated amount is 1.09 times the confirmed amount on the same row: 100→109
        // and 400→436.
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // 验证第一行，累计收入数量、累计收入金额为 10,109
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(109));
        // 验证第二行，累计收入数量、累计收入金额为 20, 436
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(1),BigDecimal.valueOf(20), BigDecimal.valueOf(436));
        // 验证第一行，确认数据为 10,10,100
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(10),  BigDecimal.valueOf(100));
        // 验证第二行，确认数据为 20,20,400
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(20),  BigDecimal.valueOf(400));



        // 验证销售订单 2
        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2,"sm_salorder");
        // The second order follows the same ratio: 900×1.09=981 and 1600×1.09=1744.
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        // 验证第一行，累计收入数量、累计收入金额为 30, 981
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(0), BigDecimal.valueOf(30), BigDecimal.valueOf(981));
        // 验证第二行，累计收入数量、累计收入金额为 40, 1744
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(1),BigDecimal.valueOf(40), BigDecimal.valueOf(1744));
        // 验证第一行，确认数据为 30,30,900
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0), BigDecimal.valueOf(30), BigDecimal.valueOf(30),  BigDecimal.valueOf(900));
        // 验证第二行，确认数据为 40,40,1600
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1), BigDecimal.valueOf(40), BigDecimal.valueOf(40),  BigDecimal.valueOf(1600));
    }

    /**
     * 收入确认单 -> 反审核
     */
    @TestMethod(4)
    @DisplayName("收入确认单反审核")
    @Test
    public void RevCfmBillUnaudit() throws InterruptedException {
        // Waits 20 seconds before the unaudit; this step needs the revenue confirmation bill that
        // step 3 audited.
        Thread.sleep(20000);
        // 反审核收入确认单
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Object[]{revCfmBill.getPkValue()}, OperateOption.create());
        // After a successful unaudit, every confirm figure on all four order rows is expected to
        // be back at zero; the accumulated amounts checked in step 3 are not checked again here.
        assertEquals("收入确认单反审核失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());

        // 验证销售订单 1
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1,"sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");

        // 验证第一行，确认数量、确认收入金额、收入比例为 0,0,0
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.ZERO, BigDecimal.ZERO,  BigDecimal.ZERO);
        // 验证第二行，确认数量、确认收入金额、收入比例为 0,0,0
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.ZERO, BigDecimal.ZERO,  BigDecimal.ZERO);

        // 验证销售订单 2
        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2,"sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");

        // 验证第一行，确认数量、确认收入金额、收入比例为 0,0,0
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0), BigDecimal.ZERO, BigDecimal.ZERO,  BigDecimal.ZERO);
        // 验证第二行，确认数量、确认收入金额、收入比例为 0,0,0
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1), BigDecimal.ZERO, BigDecimal.ZERO,  BigDecimal.ZERO);

    }




}
