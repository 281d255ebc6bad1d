/*
 * Runs a shorter sales flow in four ordered steps: two sales orders are pushed to outbound bills
 * and one estimated receivable, and a revenue confirmation bill is pushed straight from that
 * audited receivable, with no financial receivable in between. Steps 3 and 4 submit, audit and
 * unaudit that bill and check the confirm figures read back from the orders' rows. State passes
 * between steps through instance fields, so the steps must run in @TestMethod order on one
 * instance; otherwise step 2 pushes from an empty id list and later steps use a null revCfmBill.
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
 * @description: 销售订单->销售出库单->暂估应收->收入确认单
 */
public class AR022_025_SalOrdertoRevCfmBillTest extends AbstractJUnitTestPlugIn {

    // 销售订单内码
    private Long salOrderId1 = 0L;
    /**
     * Zero until step 1 stores the second order's id; steps 3 and 4 reload the order by this
     * value.
     */
    private Long salOrderId2 = 0L;
    /**
     * Both order ids in creation order; this list is the only source for the first push in step 2.
     */
    private List<Long> salOrderIds = new ArrayList<>(2);
    // 收入确认单
    private DynamicObject revCfmBill = null;

    /**
     * Only delegates to the base class; every test record is created in step 1.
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

        // Both orders are created with this one tax-rate record, loaded by fixed id 2.
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(2L,"bd_taxrate");

        // 销售订单1
        DynamicObject salOrder1 = SaleOrderTestHelper.createSaleOrder("AR022_025_SalOrder_01","sm_SalesOrder_STD_BT_S",taxRate,
                BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(20),BigDecimal.valueOf(20));
        // The pairs passed above multiply to the confirmed amounts expected in step 3: 10×10=100
        // and 20×20=400.
        salOrderId1 = salOrder1.getLong("id");
        salOrderIds.add(salOrderId1);
        // 销售订单2
        DynamicObject saleOrder2 = SaleOrderTestHelper.createSaleOrder("AR022_025_SalOrder_02","sm_SalesOrder_STD_BT_S",taxRate,
                BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(40),BigDecimal.valueOf(40));
        // Likewise for the second order: 30×30=900 and 40×40=1600 are the confirmed amounts
        // expected for its rows.
        salOrderId2 = saleOrder2.getLong("id");
        salOrderIds.add(salOrderId2);
    }

    /**
     * 销售订单->销售出库单->暂估应收单->收入确认单
     */
    @TestMethod(2)
    @DisplayName("销售订单->销售出库单->暂估应收单->收入确认单")
    @Test
    public void salOrdertoRevCfmBill() {
        // 下推销售出库单
        List<DynamicObject> salOutBills = BOTPHelper.push("sm_salorder","im_saloutbill","610056021305574400",salOrderIds);

        OperationResult salOutSaveResult = OperationServiceHelper.executeOperate("save", "im_saloutbill", salOutBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(salOutSaveResult);
        // The capacity of 1 is only a hint; one id is added for each pushed outbound bill.
        List<Long> salOutBillIds = new ArrayList<>(1);
        for (DynamicObject salOutBill : salOutBills) {
            // Status is written by the direct update below, not by submit and audit operations.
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

        // Only the first estimated receivable is followed; the revenue confirmation push below
        // uses only this id.
        long busBillId = busBill.getLong("id");
        // 重新加载暂估应收单
        busBill = BusinessDataServiceHelper.loadSingle(busBillId,"ar_busbill");
        // 款项类型
        DynamicObject recProperty = BaseDataTestProvider.getRecProperty();
        // Set on the freshly reloaded bill, so the update writes the stored version with the
        // payment property, before submit and audit run.
        busBill.set("payproperty", recProperty);
        SaveServiceHelper.update(new DynamicObject[]{busBill});
        // 提交暂估应收单
        OperationServiceHelper.executeOperate("submit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());
        // 审核暂估应收单
        OperationServiceHelper.executeOperate("audit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());

        // 推导收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_busbill", "ar_revcfmbill", "743297688115646464", Collections.singletonList(busBillId));
        // 保存收入确认单
        OperationResult revCfmBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill", revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(revCfmBillSaveResult);
        // Only the first pushed bill is kept. The confirm rate of 100 set below goes onto this
        // in-memory object after its save, and step 3 passes this same object to submit.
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
        // Unlike the longer flow, the submit result is checked at once, without a pause.
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());

        // 审核收入确认单
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Object[]{revCfmBill.getPkValue()}, OperateOption.create());
        // Audit is given the primary key rather than the object, so it acts on the stored bill.
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());

        // 验证销售订单 1
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1,"sm_salorder");
        // Only the confirm figures are checked in this flow, not accumulated income; rows are read
        // by index, so each order needs at least two rows.
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // 验证第一行，确认数据为 10,10,100
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(10),  BigDecimal.valueOf(100));
        // 验证第二行，确认数据为 20,20,400
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(20),  BigDecimal.valueOf(400));

        // 验证销售订单 2
        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2,"sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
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
    public void FinArBillUnaudit() throws InterruptedException {
        // Waits 20 seconds before unaudit; this step needs the bill that step 3 audited.
        Thread.sleep(20000);
        // 反审核收入确认单
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Object[]{revCfmBill.getPkValue()}, OperateOption.create());
        // After a successful unaudit, the confirm quantity, amount and rate on all four order rows
        // are expected to be back at zero.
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
