/*
 * Runs an end-to-end receivables scenario as five tests that must run in order. The first test
 * creates and saves two sales orders. The next two push documents along a chain: sm_salorder,
 * im_saloutbill, ar_busbill, ar_finarbill and ar_revcfmbill, once forward and once from a return
 * outbound. The last two submit, audit and unaudit the confirmation bill, and each time reload the
 * orders to assert their confirmed quantity and amount. The tests share state only through
 * instance fields, so each one needs the earlier-numbered tests to have run first on the same
 * instance.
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

public class AR022_055_SalOrdertoRevCfmBillTest extends AbstractJUnitTestPlugIn {

    /**
     * Set in test 1 and read back in tests 4 and 5 to reload the first order. The same applies to
     * the second id below.
     */
    private Long salOrderId1 = 0l;
    private Long salOrderId2 = 0l;
    /**
     * Holds both order ids in creation order. Test 2 pushes this list, so one outbound push covers
     * both orders.
     */
    private List<Long> salOrderIds = new ArrayList<>(2);
    /**
     * Holds the id of the last outbound bill the tests handled. Test 2 sets it to a forward
     * outbound bill. Test 3 first uses that value as the push source, then replaces it with the
     * return bill's id.
     */
    private Long salOutId = 0l;
    /**
     * The confirmation bill that test 4 submits and test 5 unaudits. Test 3 overwrites the one
     * from test 2, so after test 3 it holds an unsaved change to confirmrate.
     */
    private DynamicObject revCfmBill = null;

    @Override
    public void initData() {
        super.initData();
    }

    @TestMethod(value = 1)
    @DisplayName("准备销售订单")
    @Test
    public void createBillInfo(){
        // Loads one tax-rate record by a fixed id and passes it to both orders.
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(2L, "bd_taxrate");
        // 订单明细
        DynamicObject salOrder1 = SaleOrderTestHelper.createSaleOrder(
                "AR022_055_SalOrder_01", "sm_SalesOrder_STD_BT_S", taxRate,
                BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        salOrderId1 = salOrder1.getLong("id");
        salOrderIds.add(salOrderId1);
        DynamicObject saleOrder2 = SaleOrderTestHelper.createSaleOrder(
                "AR022_055_SalOrder_02", "sm_SalesOrder_STD_BT_S", taxRate,
                BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(40), BigDecimal.valueOf(40));
        salOrderId2 = saleOrder2.getLong("id");
        salOrderIds.add(salOrderId2);
        DynamicObject[] salOrders = new DynamicObject[2];
        salOrders[0] = salOrder1;
        salOrders[1] = saleOrder2;
        // 将销售订单信息默认为已全部出库的
        salOrder1.getDynamicObjectCollection("billentry").get(0).set("remainbackqty", BigDecimal.valueOf(10));
        salOrder1.getDynamicObjectCollection("billentry").get(0).set("remainbasebackqty", BigDecimal.valueOf(10));
        salOrder1.getDynamicObjectCollection("billentry").get(1).set("remainbackqty", BigDecimal.valueOf(20));
        salOrder1.getDynamicObjectCollection("billentry").get(1).set("remainbasebackqty", BigDecimal.valueOf(20));
        saleOrder2.getDynamicObjectCollection("billentry").get(0).set("remainbackqty", BigDecimal.valueOf(30));
        saleOrder2.getDynamicObjectCollection("billentry").get(0).set("remainbasebackqty", BigDecimal.valueOf(30));
        saleOrder2.getDynamicObjectCollection("billentry").get(1).set("remainbackqty", BigDecimal.valueOf(40));
        saleOrder2.getDynamicObjectCollection("billentry").get(1).set("remainbasebackqty", BigDecimal.valueOf(40));
        // Saves both orders in one call, the only write of them in this test.
        SaveServiceHelper.save(salOrders);
    }

    @TestMethod(value = 2)
    @DisplayName("销售订单->销售出库单->暂估应收单->财务应收单->收入确认单")
    @Test
    public void salOrdertoRevCfmBill() throws InterruptedException {
        // 销售出库单
        List<DynamicObject> salOutBills = BOTPHelper.push("sm_salorder", "im_saloutbill", "610056021305574400", salOrderIds);
        // Saves the pushed outbound bills through the save operation and fails the test if the
        // operation reports errors. The ids read in the loop below come from this save.
        OperationResult salOutSaveResult = OperationServiceHelper.executeOperate("save", "im_saloutbill", salOutBills.toArray(new DynamicObject[]{}), OperateOption.create());
        OperationHelper.assertResult(salOutSaveResult);
        for (DynamicObject salOutBill : salOutBills) {
            // If the push returns more than one bill, only the last id stays in salOutId. The
            // single-bill push below and test 3 both start from it.
            salOutId = salOutBill.getLong("id");
            salOutBill.set("billstatus","C");
        }
        // Writes billstatus "C" directly with SaveServiceHelper.update. The submit and audit
        // operations are not used, so the next push reads the bills in that stored status.
        SaveServiceHelper.update(salOutBills.toArray(new DynamicObject[]{}));
        // 暂估应收单
        List<DynamicObject> busBills = BOTPHelper.push("im_saloutbill", "ar_busbill", "727376405603593216", Collections.singletonList(salOutId));
        OperationResult busBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_busbill", busBills.toArray(new DynamicObject[]{}), OperateOption.create());
        OperationHelper.assertResult(busBillSaveResult);
        // Only the first pushed bus bill is carried forward. Any other bills in the list are saved
        // but not used afterwards.
        DynamicObject busBill = busBills.get(0);
        long busBillId = busBill.getLong("id");
        // Reloads the bill by id, so payproperty is set on its stored copy rather than on the
        // pushed object.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId,"ar_busbill");
        DynamicObject recProperty = BaseDataTestProvider.getRecProperty();
        busBill.set("payproperty",recProperty);
        SaveServiceHelper.update(new DynamicObject[]{busBill});
        // Submit and audit are called by id, and their results are not asserted. A failure here
        // shows up only later, when the finance bill is pushed from this bill.
        OperationServiceHelper.executeOperate("submit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());
        // 财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill", "ar_finarbill", "674365182167762944", Collections.singletonList(busBillId));
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_finarbill", finArBills.toArray(new DynamicObject[]{}), OperateOption.create());
        OperationHelper.assertResult(finBillSaveResult);
        // Collects the ids of every saved finance bill. All of them become the source of the
        // confirmation push, even though only the first bill's org is used below.
        List<Long> finBillIds = new ArrayList<>(1);
        for (DynamicObject finBill : finArBills) {
            finBillIds.add(finBill.getLong("id"));
        }
        // Reads the org from the first finance bill, so finArBills must not be empty at this
        // point.
        FinArBillTestHelper.setAR005(finArBills.get(0).getLong("org.id"), false);
        // Waits 20 seconds after the setAR005 call before submitting the finance bills.
        Thread.sleep(20000);
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", finArBills.toArray(new DynamicObject[]{}), OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", finArBills.toArray(new DynamicObject[]{}), OperateOption.create());
        // 收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill", "732548615414756352", finBillIds);
        OperationResult revCfmBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill", revCfmBills.toArray(new DynamicObject[]{}), OperateOption.create());
        OperationHelper.assertResult(revCfmBillSaveResult);
        // Keeps only the first confirmation bill. The 100% rate change below applies only to this
        // object.
        revCfmBill = revCfmBills.get(0);
        // 将确认比例改为100%
        revCfmBill.set("confirmrate", BigDecimal.valueOf(100));
        // Submits the in-memory object, so the rate change above goes with the submit without a
        // separate save.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new DynamicObject[]{revCfmBill}, OperateOption.create());
        // On failure, the assertion message includes the operation's own message.
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new DynamicObject[]{revCfmBill}, OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());
    }

    @TestMethod(value = 3)
    @DisplayName("销售出库->销售退库->暂估应收单->财务应收单->收入确认单")
    @Test
    public void salOutBilltoRevCfmBill() throws InterruptedException {
        // 销售退库单
        List<DynamicObject> salOutRedBills = BOTPHelper.push("im_saloutbill", "im_saloutbill", "705622291240812544",Collections.singletonList(salOutId));
        OperationResult salOutSaveResult = OperationServiceHelper.executeOperate("save", "im_saloutbill", salOutRedBills.toArray(new DynamicObject[]{}), OperateOption.create());
        OperationHelper.assertResult(salOutSaveResult);
        for (DynamicObject salOutRedBill : salOutRedBills) {
            // After this loop, salOutId holds the return bill's id, so the following
            // estimated-receivable push starts from the return.
            salOutId = salOutRedBill.getLong("id");
            salOutRedBill.set("billstatus","C");
        }
        SaveServiceHelper.update(salOutRedBills.toArray(new DynamicObject[]{}));
        // 暂估应收单
        List<DynamicObject> busBills = BOTPHelper.push("im_saloutbill", "ar_busbill", "727376405603593216", Collections.singletonList(salOutId));
        OperationResult busBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_busbill", busBills.toArray(new DynamicObject[]{}), OperateOption.create());
        OperationHelper.assertResult(busBillSaveResult);
        DynamicObject busBill = busBills.get(0);
        long busBillId = busBill.getLong("id");
        busBill = BusinessDataServiceHelper.loadSingle(busBillId,"ar_busbill");
        DynamicObject recProperty = BaseDataTestProvider.getRecProperty();
        busBill.set("payproperty",recProperty);
        SaveServiceHelper.update(new DynamicObject[]{busBill});
        OperationServiceHelper.executeOperate("submit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());
        // 财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill", "ar_finarbill", "674365182167762944", Collections.singletonList(busBillId));
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_finarbill", finArBills.toArray(new DynamicObject[]{}), OperateOption.create());
        OperationHelper.assertResult(finBillSaveResult);
        List<Long> finBillIds = new ArrayList<>(1);
        for (DynamicObject finBill : finArBills) {
            finBillIds.add(finBill.getLong("id"));
        }
        // Same ordering as in test 2: call setAR005 with the first finance bill's org, wait 20
        // seconds, then submit and audit.
        FinArBillTestHelper.setAR005(finArBills.get(0).getLong("org.id"), false);
        Thread.sleep(20000);
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", finArBills.toArray(new DynamicObject[]{}), OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", finArBills.toArray(new DynamicObject[]{}), OperateOption.create());
        // 收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill", "732548615414756352", finBillIds);
        OperationResult revCfmBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill", revCfmBills.toArray(new DynamicObject[]{}), OperateOption.create());
        OperationHelper.assertResult(revCfmBillSaveResult);
        // Replaces the bill from test 2 in the shared field. The rate is changed below but not
        // saved or submitted here, and test 4 submits this object.
        revCfmBill = revCfmBills.get(0);
        // 将确认比例改为100%
        revCfmBill.set("confirmrate", BigDecimal.valueOf(100));
    }

    @TestMethod(value = 4)
    @DisplayName("收入确认单提交审核")
    @Test
    public void RevCfmBillSubmmitandAudit(){
        // Submits the bill left by test 3, carrying the 100% rate set there in memory.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new DynamicObject[]{revCfmBill}, OperateOption.create());
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new DynamicObject[]{revCfmBill}, OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());
        // 校验销售订单中确认数量和金额
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1, "sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // After the audit, both lines of both orders are expected to show zero added quantity and
        // amount and zero confirmed values.
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry1.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2, "sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkAddQtyAndAmt(entry2.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    @TestMethod(value = 5)
    @DisplayName("收入确认单反审核")
    @Test
    public void RevCfmBillUnaudit() throws InterruptedException {
        // Waits 20 seconds before the unaudit.
        Thread.sleep(20000);
        // 反审核
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Object[]{revCfmBill.getPkValue()}, OperateOption.create());
        assertEquals("收入确认单反审核失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());
        // 校验销售订单中确认数量和金额
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderId1, "sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // After the unaudit, each line is expected to show its quantity in the first two values.
        // The third value is the product of the first two: 10×10=100, 20×20=400, 30×30=900 and
        // 40×40=1600.
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(10),BigDecimal.valueOf(100));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(20),BigDecimal.valueOf(400));

        DynamicObject salOrder2 = BusinessDataServiceHelper.loadSingle(salOrderId2, "sm_salorder");
        DynamicObjectCollection entry2 = salOrder2.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(0), BigDecimal.valueOf(30), BigDecimal.valueOf(30),BigDecimal.valueOf(900));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry2.get(1), BigDecimal.valueOf(40), BigDecimal.valueOf(40),BigDecimal.valueOf(1600));
    }

}
