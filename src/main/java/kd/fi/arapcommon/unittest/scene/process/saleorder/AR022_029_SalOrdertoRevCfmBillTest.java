/*
 * Drives two sale orders through a chain of pushes: to outbound bills, then receivable bills, then
 * a revenue-confirmation bill. It then checks the quantities and amounts written back to the
 * orders, once after the confirmation bill is audited and once after it is unaudited. The numbered
 * test methods share state through the instance fields. The first method stores the order ids, the
 * second stores the confirmation bill id, and the last two act on that id, so they must run in
 * number order on one instance.
 */
package kd.fi.arapcommon.unittest.scene.process.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SaleOrderTestHelper;

import org.junit.Test;

public class AR022_029_SalOrdertoRevCfmBillTest extends AbstractJUnitTestPlugIn {

    /**
     * Ids of the two created orders; they start at 0 and hold real ids only once createBillInfo
     * has run.
     */
    private Long salOrderId1 = 0L;
    private Long salOrderId2 = 0L;
    /**
     * Both order ids in creation order; this list is the source set for the first push, so the
     * pushed outbound bills cover both orders.
     */
    private List<Long> salOrderIds = new ArrayList<>(2);

    /**
     * Id of the first confirmation bill pushed in salOrdertoRevCfmBill, used by the submit, audit
     * and unaudit in the later methods.
     */
    private Long revCfmBillId = 0L;

    @Override
    public void initData() {
        super.initData();
    }

    @TestMethod(1)
    @DisplayName("准备销售订单")
    @Test
    public void createBillInfo() {
        // Both orders use the same tax rate record, loaded by a fixed id. The later checks expect
        // confirmed amounts equal to the product of each value pair passed here, e.g. 10 and 10
        // give 100.
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(2L, "bd_taxrate");
        // 创建两张单据
        DynamicObject salOrder1 = SaleOrderTestHelper.createSaleOrder("AR022_029_SalOrder_01",
                "sm_SalesOrder_STD_BT_S", taxRate,
                BigDecimal.valueOf(10), BigDecimal.valueOf(10),
                BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        salOrderId1 = salOrder1.getLong("id");
        salOrderIds.add(salOrderId1);

        DynamicObject saleOrder2 = SaleOrderTestHelper.createSaleOrder("AR022_029_SalOrder_02",
                "sm_SalesOrder_STD_BT_S", taxRate,
                BigDecimal.valueOf(30), BigDecimal.valueOf(30),
                BigDecimal.valueOf(40), BigDecimal.valueOf(40));
        salOrderId2 = saleOrder2.getLong("id");
        salOrderIds.add(salOrderId2);
    }

    @TestMethod(2)
    @DisplayName("销售订单->销售出库单->财务应收单->收入确认单")
    @Test
    public void salOrdertoRevCfmBill(){
        // 下推销售出库单
        List<DynamicObject> salOutBills = BOTPHelper.push("sm_salorder", "im_saloutbill",
                "610056021305574400", salOrderIds);
        // Pushed bills exist only in memory until this save operation; assertResult stops the
        // chain here if the save fails, before the ids are read for the next push.
        OperationResult salOutSaveResult = OperationServiceHelper.executeOperate("save", "im_saloutbill",
                salOutBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(salOutSaveResult);

        // 置为已审核状态
        List<Long> salOutBillIds = new ArrayList<>(1);
        for (DynamicObject salOutBill : salOutBills) {
            // Status C is written directly and stored with update, instead of running the submit
            // and audit operations used for the receivable bills below.
            salOutBill.set("billstatus", "C");
            salOutBillIds.add(salOutBill.getLong("id"));
        }
        SaveServiceHelper.update(salOutBills.toArray(new DynamicObject[0]));

        // 下推财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("im_saloutbill", "ar_finarbill",
                "645358541351198720", salOutBillIds);
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_finarbill",
                finArBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(finBillSaveResult);

        // 提交+审核
        List<Long> finBillIds = new ArrayList<>(1);
        for (DynamicObject finBill : finArBills) {
            finBillIds.add(finBill.getLong("id"));
        }
        // Called with the org of the first receivable bill and false before submit and audit; only
        // that first bill's org is passed, so all pushed receivable bills are expected to share
        // one org.
        FinArBillTestHelper.setAR005(finArBills.get(0).getLong("org.id"), false);
        // Submit runs before audit, and both take the ids of every pushed receivable bill
        // collected above.
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", finBillIds.toArray(),
                OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", finBillIds.toArray(),
                OperateOption.create());

        // 下推收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill",
                "732548615414756352", finBillIds);
        OperationResult revCfmBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill",
                revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(revCfmBillSaveResult);
        // Only the first pushed confirmation bill is kept; the later checks on all four order
        // entries expect this one bill to cover both orders.
        DynamicObject revCfmBill = revCfmBills.get(0);
        revCfmBillId = revCfmBill.getLong("id");

        // 设置确认比例
        revCfmBill.set("confirmrate", BigDecimal.valueOf(100));
        SaveServiceHelper.update(new DynamicObject[]{revCfmBill});
    }

    @TestMethod(3)
    @DisplayName("收入确认单提交审核")
    @Test
    public void RevCfmBillSubmmitandAudit() throws InterruptedException {
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill",
                new Object[]{revCfmBillId}, OperateOption.create());
        // Pauses 3 seconds after submit, before the submit result is asserted and the audit runs.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill",
                new Object[]{revCfmBillId}, OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());

        // Waits 20 seconds before reloading the orders, so the checks below read the order data as
        // it stands after this pause.
        Thread.sleep(20000);
        // 验证销售订单累加的已确认数量、金额
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1, "sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // Each order must have at least two entries, read by index 0 and 1. Expected added amounts
        // are 1.09 times the confirmed ones: 100 gives 109, 400 gives 436, 900 gives 981 and 1600
        // gives 1744.
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(0),
                BigDecimal.valueOf(10), BigDecimal.valueOf(109));
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(1),
                BigDecimal.valueOf(20), BigDecimal.valueOf(436));

        // Confirmed amounts are the products of the values given at creation: 10×10=100 and
        // 20×20=400 for this order, 30×30=900 and 40×40=1600 for the second one.
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0),
                BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(100));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1),
                BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(400));

        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2, "sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(0),
                BigDecimal.valueOf(30), BigDecimal.valueOf(981));
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(1),
                BigDecimal.valueOf(40), BigDecimal.valueOf(1744));

        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0),
                BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(900));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1),
                BigDecimal.valueOf(40), BigDecimal.valueOf(40), BigDecimal.valueOf(1600));
    }

    @TestMethod(4)
    @DisplayName("收入确认单反审核")
    @Test
    public void RevCfmBillUnaudit() throws InterruptedException {
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill",
                new Object[]{revCfmBillId}, OperateOption.create());
        assertEquals("收入确认单反审核失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());

        // Same 20 second wait as after audit; only the confirmed figures are expected back at
        // zero, and the added figures are not checked here.
        Thread.sleep(20000);
        // 验证销售订单的已确认数量、金额已清零
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1, "sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0),
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1),
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2, "sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0),
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1),
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }
}
