/*
 * Pushes one sale order to an outbound bill, a receivable bill and a revenue-confirmation bill,
 * giving each a fixed bill number. After the confirmation bill is audited, it checks the
 * confirmation entries, header amounts, verification record and outbound quantities. After
 * unaudit, it checks that the order's confirmed figures are cleared and checks the reverse
 * verification record. The numbered methods share the bill objects held in the instance fields and
 * must run in number order. coreBillVerifyCheck reloads two of those fields, and the last method
 * deletes every bill in the chain.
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
import kd.fi.arapcommon.unittest.framework.check.SalOutBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SaleOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.SaleOrderTestHelper;

import org.junit.Test;

public class AR022_053_SalOrderandNewRevCfmBillTest extends AbstractJUnitTestPlugIn {

    /**
     * Each field holds the whole bill object; later methods read ids from it, and some fields are
     * replaced by reloaded copies along the way.
     */
    private DynamicObject salOrderBill = null;
    private DynamicObject salOutBill = null;
    private DynamicObject finArBill = null;
    private DynamicObject revCfmBill = null;

    @Override
    public void initData() {
        super.initData();
    }

    @TestMethod(1)
    @DisplayName("准备销售订单")
    @Test
    public void createBillInfo() {
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(2L, "bd_taxrate");
        // Only one order is created, with value pairs whose products, 10×10=100 and 20×20=400, are
        // the entry amounts checked after audit.
        salOrderBill = SaleOrderTestHelper.createSaleOrder("AR022_053_SalOrder_01",
                "sm_SalesOrder_STD_BT_S", taxRate,
                BigDecimal.valueOf(10), BigDecimal.valueOf(10),
                BigDecimal.valueOf(20), BigDecimal.valueOf(20));
    }

    @TestMethod(2)
    @DisplayName("销售订单->销售出库单")
    @Test
    public void salOrdertoRevCfmBill(){
        // 下推销售出库单
        List<DynamicObject> salOutBills = BOTPHelper.push("sm_salorder", "im_saloutbill",
                "610056021305574400",
                Collections.singletonList(salOrderBill.getLong("id")));
        OperationResult save = OperationServiceHelper.executeOperate("save", "im_saloutbill",
                salOutBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(save);

        // Status C and a fixed bill number are written directly and stored with update; no audit
        // operation runs on the outbound bill.
        for (DynamicObject salOutBill : salOutBills) {
            salOutBill.set("billstatus", "C");
            salOutBill.set("billno", "AR022_053_SalOut_01");
        }
        SaveServiceHelper.update(salOutBills.toArray(new DynamicObject[0]));
        // Keeps only the first pushed outbound bill; the next push and every later check use this
        // one bill alone.
        this.salOutBill = salOutBills.get(0);
    }

    @TestMethod(3)
    @DisplayName("新增收入确认单 核心单据号为订单")
    @Test
    public void CreateRevCfmBillInfo() {
        // 下推财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("im_saloutbill", "ar_finarbill",
                "645358541351198720",
                Collections.singletonList(salOutBill.getLong("id")));
        // The receivable bill goes through no save, submit or audit operation: its fields,
        // including status C and the pay property, are stored directly with save.
        finArBill = finArBills.get(0);
        finArBill.set("billno", "AR022_053_FinArBill_01");
        finArBill.set("payproperty", BaseDataTestProvider.getPayProperty());
        finArBill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{finArBill});

        // A confirmation bill already stored with the same fixed number, e.g. from a run that
        // stopped before deleteBills, is removed before pushing so the new bill can take that
        // number.
        if (QueryServiceHelper.exists("ar_revcfmbill", new QFilter[]{new QFilter("billno", "=", "AR022_053_RevCfmBill_01")})) {
            DeleteServiceHelper.delete("ar_revcfmbill", new QFilter[]{new QFilter("billno", "=", "AR022_053_RevCfmBill_01")});
        }
        // 下推收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill",
                "732548615414756352",
                Collections.singletonList(finArBill.getLong("id")));

        revCfmBill = revCfmBills.get(0);
        revCfmBill.set("billno", "AR022_053_RevCfmBill_01");
        // A pay property loaded from cache by a fixed id replaces the one the push set; the bill
        // is then stored with save rather than a save operation.
        DynamicObject payProperty = BusinessDataServiceHelper.loadSingleFromCache(503272215320499200L,
                "ar_payproperty");
        revCfmBill.set("payproperty", payProperty);
        SaveServiceHelper.save(new DynamicObject[]{revCfmBill});
    }

    @TestMethod(4)
    @DisplayName("收入确认单提交审核")
    @Test
    public void RevCfmBillSubmmitandAudit() {
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill",
                new Long[]{revCfmBill.getLong("id")}, OperateOption.create());
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill",
                new Long[]{revCfmBill.getLong("id")}, OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());
        // The order is reloaded after audit and stored back in the field, so the next method reads
        // its id from the fresh copy.
        salOrderBill = BusinessDataServiceHelper.loadSingle(salOrderBill.getLong("id"), "sm_salorder");
        coreBillVerifyCheck(false);
    }

    @TestMethod(5)
    @DisplayName("收入确认单反审核")
    @Test
    public void RevCfmBillUnaudit() throws InterruptedException {
        // Waits 20 seconds before the unaudit, then reads the order right after it without a
        // further pause.
        Thread.sleep(20000);
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill",
                new Long[]{revCfmBill.getLong("id")}, OperateOption.create());
        assertEquals("收入确认单反审核失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());

        // 验证销售订单的已确认数量、金额已清零
        DynamicObject salOrder1 = BusinessDataServiceHelper.loadSingle(salOrderBill.getLong("id"), "sm_salorder");
        DynamicObjectCollection entry1 = salOrder1.getDynamicObjectCollection("billentry");
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(0),
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        SaleOrderBillTestChecker.checkConfirmQtyAndAmt(entry1.get(1),
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        // Checks the reverse verification record, then removes the whole bill chain so the fixed
        // bill numbers are free for the next run.
        coreBillVerifyCheck(true);
        deleteBills();
    }

    /**
     * isReverse true checks only that a record links the outbound bill and confirmation bill, with
     * the flags true and false. isReverse false reloads both bills into the fields and checks the
     * results of the audit.
     */
    private void coreBillVerifyCheck(boolean isReverse) {
        if (isReverse) {
            VerifyRecordTestChecker.checkVerifyRecordExists(salOutBill.getLong("id"),
                    revCfmBill.getLong("id"), true, false);
        } else {
            // These reloads replace the field objects with fresh copies carrying the same ids,
            // which deleteBills later reads.
            revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBill.getLong("id"), "ar_revcfmbill");
            salOutBill = BusinessDataServiceHelper.loadSingle(salOutBill.getLong("id"), "im_saloutbill");
            DynamicObjectCollection rows = revCfmBill.getDynamicObjectCollection("entry");
            // 校验分录数量、确认金额
            RevCfmBillTestChecker.validateDetailEntryVerify(rows.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);
            RevCfmBillTestChecker.validateDetailEntryVerify(rows.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.ZERO, BigDecimal.ZERO);
            // 校验单据头确认金额
            RevCfmBillTestChecker.validateHeadAmt(revCfmBill, BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.ZERO);
            // 审核收入确认单时生成的核销记录
            VerifyRecordTestChecker.verifyRecordCheck(salOutBill, revCfmBill, true);
            // 销售出库单分录上的数量校验
            SalOutBillTestChecker.entryCheckByQty(salOutBill, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
            // Quantities 10 and 20 are checked on outbound entries 0 and 1, matching the two order
            // entries.
            SalOutBillTestChecker.entryCheckByQty(salOutBill, BigDecimal.valueOf(20), BigDecimal.valueOf(20), 1);
        }
    }

    /**
     * Deletes downstream bills first: confirmation, then receivable, outbound and order. Each is
     * unaudited before delete, except the confirmation bill, which the previous method already
     * unaudited.
     */
    private void deleteBills() {
        OperationServiceHelper.executeOperate("delete", "ar_revcfmbill",
                new Long[]{revCfmBill.getLong("id")}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill",
                new Long[]{finArBill.getLong("id")}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "ar_finarbill",
                new Long[]{finArBill.getLong("id")}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill",
                new Long[]{salOutBill.getLong("id")}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill",
                new Long[]{salOutBill.getLong("id")}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "sm_salorder",
                new Long[]{salOrderBill.getLong("id")}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "sm_salorder",
                new Long[]{salOrderBill.getLong("id")}, OperateOption.create());
    }

}
