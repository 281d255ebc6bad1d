/*
 * These tests follow two sales orders through a sales outbound bill, an estimated receivable and a
 * financial receivable. They then check the quantities and amounts written back to the orders when
 * the receivable is audited and when it is unaudited. The steps share state through the instance
 * fields. createBillInfo stores the order ids, salOrdertoFinAr stores the financial receivable id,
 * and the last two methods read those ids. The methods must therefore run in their TestMethod
 * order. AR005 is turned on for the receivable's org before the audit runs.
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
 * <p>
 *     销售订单->销售出库单->暂估应收单->财务应收单（自动确认）
 * </p>
 *
 */
public class AR022_017_SalOrdertoFinArTest extends AbstractJUnitTestPlugIn {
    /*销售订单1主键id*/
    private Long salOrderId1 = 0L;
    /*销售订单2主键id*/
    private Long salOrderId2 = 0L;
    /*销售订单id*/
    private List<Long> salOrderIds = new ArrayList<>(2);
    /*财务应收单主键id*/
    private Long finBillId = 0L;

    @Override
    public void initData() {
        super.initData();
    }


    @TestMethod(1)
    @DisplayName("准备销售订单")
    @Test
    public void createBillInfo() {
        // The tax rate with id 2 is loaded once and used for both orders.
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(2L, "bd_taxrate");

        // The four values are quantity and price pairs for two lines. The later checks confirm
        // line one as 10 × 10 = 100 and line two as 20 × 20 = 400.
        DynamicObject salOrder1 = SaleOrderTestHelper.createSaleOrder(
                "AR022_017_SalOrder_01",
                "sm_SalesOrder_STD_BT_S",
                taxRate,
                BigDecimal.valueOf(10),
                BigDecimal.valueOf(10),
                BigDecimal.valueOf(20),
                BigDecimal.valueOf(20));
        salOrderId1 = salOrder1.getLong("id");
        salOrderIds.add(salOrderId1);

        // The second order's lines are 30 × 30 = 900 and 40 × 40 = 1600, as confirmed in the later
        // checks.
        DynamicObject saleOrder2 = SaleOrderTestHelper.createSaleOrder(
            "AR022_017_SalOrder_02",
            "sm_SalesOrder_STD_BT_S",
            taxRate,
            BigDecimal.valueOf(30),
            BigDecimal.valueOf(30),
            BigDecimal.valueOf(40),
            BigDecimal.valueOf(40));
        salOrderId2 = saleOrder2.getLong("id");
        salOrderIds.add(salOrderId2);

    }

    @TestMethod(2)
    @DisplayName("销售订单->销售出库单->暂估应收单->财务应收单")
    @Test
    public void salOrdertoFinAr() {
        // 单据转换，销售订单下推生成销售出库单并保存
        List<DynamicObject> salOutBills = BOTPHelper.push(
                "sm_salorder",
                "im_saloutbill",
                "610056021305574400",
                salOrderIds);
        OperationResult salOutSaveResult = OperationServiceHelper.executeOperate(
                "save",
                "im_saloutbill",
                salOutBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        OperationHelper.assertResult(salOutSaveResult);

        // 销售出库单改状态C，准备引用生成暂估应收单
        List<Long> salOutBillIds = new ArrayList<>(1);
        // Status C is set on the in-memory outbound bills and written with update rather than
        // through submit and audit. The ids come from these same objects after their save.
        for (DynamicObject salOutBill : salOutBills) {
            salOutBill.set("billstatus", "C");
            salOutBillIds.add(salOutBill.getLong("id"));
        }
        // The status must be stored before the next push, since the estimated receivable is pushed
        // from the saved outbound bill ids.
        SaveServiceHelper.update(salOutBills.toArray(new DynamicObject[0]));

        // 引用生成保存暂估应收单
        List<DynamicObject> busBills = BOTPHelper.push(
                "im_saloutbill",
                "ar_busbill",
                "727376405603593216",
                salOutBillIds);
        OperationResult busBillSaveResult = OperationServiceHelper.executeOperate(
                "save",
                "ar_busbill",
                busBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        OperationHelper.assertResult(busBillSaveResult);

        // 暂估应收单提交并审核，准备下推生成财务应收单
        DynamicObject busBill = busBills.get(0);
        long busBillId = busBill.getLong("id");
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        DynamicObject recProperty = BaseDataTestProvider.getRecProperty();
        busBill.set("payproperty", recProperty);
        SaveServiceHelper.update(new DynamicObject[]{ busBill });

        // Submit and audit both run on the reloaded bill, and the push below depends on them
        // succeeding.
        OperationServiceHelper.executeOperate("submit", "ar_busbill", new Object[]{ busBillId }, OperateOption.create());
        OperationServiceHelper.executeOperate("audit",  "ar_busbill",  new Object[]{ busBillId }, OperateOption.create());

        // 下推生成财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push(
                "ar_busbill",
                "ar_finarbill",
                "674365182167762944",
                Collections.singletonList(busBillId));
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate(
                "save",
                "ar_finarbill",
                finArBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        OperationHelper.assertResult(finBillSaveResult);

        // 参数AR005修改为启用
        DynamicObject finArBill = finArBills.get(0);
        // AR005 is enabled for the receivable's org after it is saved and before the next test
        // method submits and audits it.
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"), true);

        finBillId = finArBill.getLong("id");
    }

    @TestMethod(3)
    @DisplayName("财务应收单(自动确认)提交审核")
    @Test
    public void FinArBillSubmmitandAudit(){
        // 提交并审核财务应收单
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Object[]{finBillId}, OperateOption.create());
        // isSuccess is compared with true, and the failure message includes the operation's
        // message.
        assertEquals("财务应收单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());

        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finBillId}, OperateOption.create());
        // A 3-second pause comes after the audit and before the orders are read. An interruption
        // only shortens the pause.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        assertEquals("财务应收单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());

        // 【销售订单】存在携带来源订单信息 ，存在数量、金额 ，审核后数量、金额累加
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(this.salOrderId1, "sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // The added amounts are 1.09 times the confirmed amounts, giving 100 to 109 and 400 to
        // 436. The added quantities equal the line quantities, 10 and 20.
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(109));
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(436));
        // Both confirmed quantity arguments are the line quantity, and the confirmed amount is
        // quantity × price, so 10 × 10 = 100.
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(100));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(400));

        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(this.salOrderId2, "sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        // For order two the same 1.09 ratio gives 900 to 981 and 1600 to 1744, against quantities
        // 30 and 40.
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(0), BigDecimal.valueOf(30), BigDecimal.valueOf(981));
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(1), BigDecimal.valueOf(40), BigDecimal.valueOf(1744));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(900));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1), BigDecimal.valueOf(40), BigDecimal.valueOf(40), BigDecimal.valueOf(1600));

    }

    @TestMethod(4)
    @DisplayName("财务应收单(自动确认)反审核")
    @Test
    public void FinArBillUnaudit() throws InterruptedException{
        // 反审核财务应收单
        OperationResult unauditResult =  OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Object[]{finBillId}, OperateOption.create());
        // The pause after unaudit gives the write-back the same 3 seconds before the orders are
        // read, and an interruption is ignored.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        assertEquals("财务应收单反审核失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());

        // 【销售订单】反审核后，数量、金额累减
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(this.salOrderId1, "sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // After unaudit every added and confirmed quantity and amount on both lines of both orders
        // must return to zero.
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(this.salOrderId2, "sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

    }

}
