/*
 * Drives one sales order through the receivables chain and checks what the revenue confirmation
 * bill writes back. A two-row order is pushed into a sales outbound bill, then into a financial
 * receivable, then into a revenue confirmation bill, which is then submitted, audited and
 * unaudited. Methods run in TestMethod order and hand bills forward through four instance fields,
 * so each step relies on the earlier steps having stored their bills. Audit is expected to post
 * confirmed quantity and amount to the order and to create verification data against the outbound
 * bill. Unaudit is expected to reverse both, after which the whole chain is deleted.
 */
package kd.fi.arapcommon.unittest.scene.process.saleorder;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.RevCfmBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SaleOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.SaleOrderTestHelper;

import org.junit.Test;

public class AR022_054_SalOrderandNewFinArBillTest extends AbstractJUnitTestPlugIn {
    /**
     * Each of these four fields is filled by one step and read by later ones. They stay null until
     * that step has run, so running a later method on its own fails on getLong.
     */
    private DynamicObject salOrderBill = null;
    private DynamicObject salOutBill = null;
    private DynamicObject finArBill = null;
    private DynamicObject revCfmBill = null;

    @Override
    public void initData() {
        super.initData();
    }

    @Test
    @TestMethod(1)
    @DisplayName("准备销售订单")
    public void createBillInfo(){
        //找到税率
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(2L, "bd_taxrate");
        // The later checks expect row amounts of 100 and 400 and a head total of 500 from these
        // four values, that is 10 x 10 and 20 x 20.
        salOrderBill = SaleOrderTestHelper.createSaleOrder("AR022_054_SalOrder_01", "sm_SalesOrder_STD_BT_S", taxRate,
                BigDecimal.valueOf(10),BigDecimal.valueOf(10),BigDecimal.valueOf(20),BigDecimal.valueOf(20));
    }

    @Test
    @TestMethod(2)
    @DisplayName("销售订单->销售出库单")
    public void salOrdertoRevCfmBill(){
        // The push uses a fixed conversion rule id and takes only this order's id, so every
        // outbound bill returned comes from the one order.
        List<DynamicObject> salOutBills = BOTPHelper.push("sm_salorder", "im_saloutbill","610056021305574400", java.util.Collections.singletonList(salOrderBill.getLong("id")));
        // The save operation runs the bill's own save logic, and assertResult stops the test here
        // if it fails.
        OperationResult save = OperationServiceHelper.executeOperate("save", "im_saloutbill", salOutBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(save);

        // Status C and the bill number are set after the save operation and stored with a plain
        // update, not through an audit operation. Every pushed bill gets the same number.
        for (DynamicObject salOutBill : salOutBills) {
            salOutBill.set("billstatus", "C");
            salOutBill.set("billno", "AR022_054_SalOut_01");
        }
        SaveServiceHelper.update(salOutBills.toArray(new DynamicObject[0]));
        // Only the first pushed bill is kept, and later steps and the final cleanup act on it
        // alone.
        salOutBill = salOutBills.get(0);
    }


    @Test
    @TestMethod(3)
    @DisplayName("新增财务应收单 核心单据号为订单 下推收入确认单")
    public void CreateRevCfmBillInfo(){
        // Only the first receivable is kept. It is given status C and stored with a direct save,
        // so it never passes through an audit operation either.
        List<DynamicObject> finArBills = BOTPHelper.push("im_saloutbill", "ar_finarbill", "645358541351198720", java.util.Collections.singletonList(salOutBill.getLong("id")));
        finArBill = finArBills.get(0);
        finArBill.set("billno","AR022_054_FinArBill_01");
        finArBill.set("payproperty", BaseDataTestProvider.getPayProperty());
        finArBill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{finArBill});

        // 应收单->收入确认单
        if (QueryServiceHelper.exists("ar_revcfmbill", new QFilter[]{new QFilter("billno", "=", "AR022_054_RevCfmBill_01")})) {
            // Removes a confirmation bill that an earlier run left with this fixed number before a
            // new bill receives it below.
            DeleteServiceHelper.delete("ar_revcfmbill", new QFilter[]{new QFilter("billno", "=", "AR022_054_RevCfmBill_01")});
        }
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill","732548615414756352", Collections.singletonList(finArBill.getLong("id")));
        OperationResult save = OperationServiceHelper.executeOperate("save", "ar_revcfmbill",
                revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(save);
        // The bill number and the pay property are set after the save operation, so the direct
        // save below is what stores them.
        revCfmBill = revCfmBills.get(0);

        revCfmBill.set("billno", "AR022_054_RevCfmBill_01");
        // The pay property comes from a fixed id read through the cache, not from the provider
        // used for the receivable.
        DynamicObject payProperty = BusinessDataServiceHelper.loadSingleFromCache(503272215320499200L, "ar_payproperty");
        revCfmBill.set("payproperty", payProperty.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{revCfmBill});
    }

    @Test
    @TestMethod(4)
    @DisplayName("收入确认单提交审核")
    public void RevCfmBillSubmmitandAudit() {
        // 收入确认单提交
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new Long[]{revCfmBill.getLong("id")}, OperateOption.create());
        try {
            // The pause comes before the assertion. An interruption is swallowed, so a cut-short
            // wait still goes on to the checks.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());

        // 收入确认单审核
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Long[]{revCfmBill.getLong("id")}, OperateOption.create());
        try {
            // The 20-second pause gives the processing that follows the audit time to finish
            // before the order is reloaded and checked.
            Thread.sleep(20000);
        } catch (InterruptedException e) {
        }
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());

        // 销售订单已确认数量校验

        salOrderBill = BusinessDataServiceHelper.loadSingle(salOrderBill.getLong("id"), "sm_salorder");
        // The order is read again because the field still holds the copy saved in the first step.
        // Row 0 must show 10 and 100, and row 1 must show 20 and 400.
        DynamicObjectCollection entry = salOrderBill.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(100));
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(400));

        // 核销数据校验
        this.coreBillVerifyCheck(false);
    }

    @Test
    @TestMethod(5)
    @DisplayName("收入确认单反审核")
    public void RevCfmBillUnaudit() throws InterruptedException {
        // This runs on the revenue confirmation bill, and the following checks expect confirmed
        // quantities and amounts on the order to drop back to zero.
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Long[]{revCfmBill.getLong("id")}, OperateOption.create());
        // InterruptedException is thrown here rather than swallowed, unlike the waits in the audit
        // step.
        Thread.sleep(20000);
        assertEquals("收入确认单反审核失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());

        // 销售订单已确认数量校验
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderBill.getLong("id"), "sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        // Confirmed quantity and amount on both rows must be back to zero once the unaudit is
        // done.
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        // 验证核销数据是否存在
        this.coreBillVerifyCheck(true);
        // Cleanup runs only if every assertion above passed. A failed check leaves the bills in
        // place for the delete at the next run to handle only for the confirmation bill.
        this.deleteBills();
    }

    /**
     * The true branch only checks through the verify-record checker, using these ids and flags.
     * The false branch first reloads both bills, overwriting the shared fields, then checks each
     * confirmation row for 10/100 and 20/400 with zero in the last two values. It then checks the
     * head for 500 in four amounts and zero in the fifth, and finally checks the verification
     * records.
     */
    private void coreBillVerifyCheck(boolean isReverse) {
        if (isReverse) {
            VerifyRecordTestChecker.checkVerifyRecordExists(salOutBill.getLong("id"), revCfmBill.getLong("id"), true, false);
        } else {
            revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBill.getLong("id"), "ar_revcfmbill");
            salOutBill = BusinessDataServiceHelper.loadSingle(salOutBill.getLong("id"), "im_saloutbill");

            DynamicObjectCollection rows;
            rows = revCfmBill.getDynamicObjectCollection("entry");
            RevCfmBillTestChecker.validateDetailEntryVerify(rows.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);
            RevCfmBillTestChecker.validateDetailEntryVerify(rows.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.ZERO, BigDecimal.ZERO);
            RevCfmBillTestChecker.validateHeadAmt(revCfmBill, BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.ZERO);

            VerifyRecordTestChecker.verifyRecordCheck(salOutBill, revCfmBill, true);
        }
    }

    /**
     * Deletes downstream bills before upstream ones, unauditing each upstream bill first because
     * each was left at status C. No result is checked, so a failed delete passes silently.
     */
    private void deleteBills() {
        OperationServiceHelper.executeOperate("delete", "ar_revcfmbill", new Long[]{revCfmBill.getLong("id")},
                OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Long[]{finArBill.getLong("id")},
                OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "ar_finarbill", new Long[]{finArBill.getLong("id")},
                OperateOption.create());


        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Long[]{salOutBill.getLong("id")},
                OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Long[]{salOutBill.getLong("id")},
                OperateOption.create());

        OperationServiceHelper.executeOperate("unaudit", "sm_salorder", new Long[]{salOrderBill.getLong("id")},
                OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "sm_salorder", new Long[]{salOrderBill.getLong("id")},
                OperateOption.create());
    }
}
