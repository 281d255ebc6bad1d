/*
 * Drives one document chain end to end and checks verification on it: two sales-out bills are
 * pushed into one estimated receivable, then into a financial receivable with full verification
 * switched on for each row, then into a revenue confirmation bill that is saved, submitted and
 * audited. After a wait, it checks the verification records between each sales-out bill and the
 * revenue confirmation, the per-row figures on the revenue confirmation and the sales-out row
 * quantities. It then unaudits the revenue confirmation, expects those figures to move to the
 * reversed columns and the sales-out quantities to read zero, and deletes every bill, downstream
 * bills first. Both test cases run this same flow, once in company currency and once in foreign
 * currency, passing bill ids and reloaded objects between steps.
 */
package kd.fi.arapcommon.unittest.scene.process.salout;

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
import kd.fi.arapcommon.unittest.framework.check.RevCfmBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SalOutBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SalOutBillTestHelper;

import org.junit.Test;

/**
 * @ClassName AR021_028_SalOutBilltoRevCfmAllVerifyTest
 * @Description 028.销售出库->暂估应收->财务应收->收入确认 (财务应收单打开完全核销开关)创建两条销售出库单推式生成暂估应收单,推式生成财务应收单,推式生成收入确认单并提交审核,
 * 	有核销记录,反审核后解除核销,销售出库单解除核销后,数量为0
 */
public class AR021_028_SalOutBilltoRevCfmAllVerifyTest extends AbstractJUnitTestPlugIn {

    /**
     * Runs the shared flow with company-currency sales-out bills.
     */
    @TestMethod(1)
    @DisplayName(value = "销售出库->暂估应收->财务应收->收入确认 财务应收单打开完全核销开关")
    @Test
    public void testCase1() throws InterruptedException{
        //公司本位币
        salOutBillStartProcess(false);
    }

    /**
     * Runs the shared flow with foreign-currency sales-out bills and the "_USD" bill numbers.
     */
    @TestMethod(2)
    @DisplayName(value = "异币别：销售出库->暂估应收->财务应收->收入确认 财务应收单打开完全核销开关")
    @Test
    public void testCase2() throws InterruptedException{
        //外币
        salOutBillStartProcess(true);
    }

    /**
     * 销售出库单创建
     * 下推生成暂估应收单
     */
    private void salOutBillStartProcess(boolean isUSD) throws InterruptedException {

        //1.创建两行分录的销售出库单
        String[] billNos = new String[2];
        // The currency flag picks the bill numbers, so the two cases create sales-out bills with
        // different numbers.
        if (isUSD){
            billNos[0] = "AR021_028_SalOutBill_01_USD";
            billNos[1] = "AR021_028_SalOutBill_02_USD";
        }else {
            billNos[0] = "AR021_028_SalOutBill_01";
            billNos[1] = "AR021_028_SalOutBill_02";
        }
        // The quantity checks later expect rows of 10 and 20 on this bill and 30 and 40 on the
        // second, matching the arguments given here.
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill(billNos[0], BigDecimal.valueOf(10),
                BigDecimal.valueOf(10), BigDecimal.valueOf(20), BigDecimal.valueOf(20), isUSD);
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill(billNos[1], BigDecimal.valueOf(30),
                BigDecimal.valueOf(30), BigDecimal.valueOf(40), BigDecimal.valueOf(40), isUSD);


        // 2.下推生成暂估应收单
        long salOutBillId1 = salOutBill1.getLong("id");
        long salOutBillId2 = salOutBill2.getLong("id");
        // Both ids go into a single push, so one estimated receivable is built from both sales-out
        // bills.
        List<Long> salOutBillIds = new ArrayList<>(2);
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);
        //下推生成暂估应收单
        DynamicObject busBill = pushBusBill(salOutBillIds);

        //3.暂估应收单下推财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill", "ar_finarbill", "674365182167762944",
                Collections.singletonList(busBill.getLong("id")));
        //修改完全核销开关
        DynamicObject finArBill = finArBills.get(0);
        // The id is kept so the bill can be submitted, audited, reloaded and deleted by id after
        // the in-memory object is saved.
        long finArBillId = finArBill.getLong("id");
        DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");
        // The full-verify flag is set on every row in memory before the first save, so it is
        // stored with the bill.
        entry.forEach(row->row.set("e_isallverify",true));
        //初始化实收金额和实收本位币金额
        FinArBillTestHelper.setFinArDetailEntry(entry.get(0),BigDecimal.valueOf(5));
        // The values 5, 10, 15 and 20 set here are the per-row quantities the revenue confirmation
        // checks expect later.
        FinArBillTestHelper.setFinArDetailEntry(entry.get(1),BigDecimal.valueOf(10));
        FinArBillTestHelper.setFinArDetailEntry(entry.get(2),BigDecimal.valueOf(15));
        FinArBillTestHelper.setFinArDetailEntry(entry.get(3),BigDecimal.valueOf(20));
        //更新单据表头实收金额和实收本位币金额
        FinArBillTestHelper.recHeadAmt(finArBill);
        // 将是否计算收入确认开关关闭
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"), false);
        // Save, submit and audit must run in this order; the revenue confirmation is pushed only
        // from the audited bill.
        OperationServiceHelper.executeOperate("save", "ar_finarbill", new DynamicObject[]{finArBill},
                OperateOption.create());
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Object[]{finArBillId},
                OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finArBillId},
                OperateOption.create());

        //4.财务应收单下推收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill", "732548615414756352",
                Collections.singletonList(finArBill.getLong("id")));

        //5.收入确认单提交审核
        DynamicObject revCfmBill = revCfmBills.get(0);
        // The rate is set to 100 on the first pushed bill before the save, which stores all pushed
        // bills.
        revCfmBill.set("confirmrate",BigDecimal.valueOf(100));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill",
                revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        // Each revenue confirmation step is asserted so a failed save, submit or audit stops the
        // test with the operation's message.
        assertEquals("收入确认单保存失败。原因："+saveResult.getMessage(),true,saveResult.isSuccess());

        // The id is read after the save.
        long revCfmBillId = revCfmBill.getLong("id");
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill",
                new Long[]{revCfmBillId}, OperateOption.create());
        assertEquals("收入确认单提交失败。原因："+submitResult.getMessage(),true,submitResult.isSuccess());

        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill",
                new Long[]{revCfmBillId}, OperateOption.create());
        assertEquals("收入确认单审核失败。原因："+auditResult.getMessage(),true,auditResult.isSuccess());
        // Waits 20 seconds after the audit before reloading, so the checks read the bills after
        // the audit's follow-up processing.
        Thread.sleep(20_000L);

        //6.检查销售出库单核销记录
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // Both sales-out bills and the revenue confirmation are reloaded, because the in-memory
        // objects predate the audit.
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        // Each of the two sales-out bills must have its own verification record against the one
        // revenue confirmation.
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill1,revCfmBill,true);
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill2,revCfmBill,true);

        //7.检查收入确认单单据分录核销数量、金额
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(5), BigDecimal.valueOf(50),0,false);
        // Each expected amount is the row value times the matching sales-out argument: 5×10=50,
        // 10×20=200, 15×30=450, 20×40=800.
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(10), BigDecimal.valueOf(200),1,false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(15), BigDecimal.valueOf(450), 2,false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(20), BigDecimal.valueOf(800), 3,false);

        // 8.检查销售出库单分录数量
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.valueOf(10), 0);
        // Before the unaudit the sales-out rows still show their created quantities of 10, 20, 30
        // and 40.
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.valueOf(20), 1);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.valueOf(30), 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.valueOf(40), 1);

        // Waits again before the unaudit so it runs against the settled state.
        Thread.sleep(20_000L);
        //9.收入确认单反审核
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill",
                new Object[]{revCfmBillId}, OperateOption.create());
        // The unaudit result is asserted because the checks below depend on it.
        assertEquals("收入确认单反审核失败。原因："+unauditResult.getMessage(),true,unauditResult.isSuccess());

        //10.检查收入确认单单据分录解核销数量、金额
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(5), BigDecimal.valueOf(50),0,true);
        // With isReverse true the same figures are expected in the second pair of fields and zero
        // in the first.
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(10), BigDecimal.valueOf(200),1,true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(15), BigDecimal.valueOf(450), 2,true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(20), BigDecimal.valueOf(800), 3,true);

        //11.销售出库单解除核销后，分录数量为0
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // The bill is reloaded after the unaudit, and both rows of each sales-out bill must now
        // read zero.
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.ZERO, 1);
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.ZERO, 1);


        //12.删除收入确认单、财务应收单、暂估应收单、销售出库单
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // Teardown removes each bill before its source: revenue confirmation, then financial
        // receivable, estimated receivable and sales-out bills, each unaudited before it is
        // deleted; results are not asserted.
        OperationServiceHelper.executeOperate("delete", "ar_revcfmbill",
                new Object[]{revCfmBillId}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill",
                new Object[]{finArBill.getLong("id")}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "ar_finarbill", new Object[]{finArBill.getLong("id")},
                OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "ar_busbill", new Object[]{busBill.getLong("id")},
                OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "ar_busbill", new Object[]{busBill.getLong("id")},
                OperateOption.create());
        // Both sales-out bills are unaudited before either is deleted.
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId1},
                OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId2},
                OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId1},
                OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId2},
                OperateOption.create());
    }
    //销售出库单下推生成暂估应收单
    private DynamicObject pushBusBill(List<Long> salOutBillIds){
        // Only the first pushed bill is used, so the push must merge both sales-out bills into one
        // estimated receivable.
        List<DynamicObject> busBills = BOTPHelper.push("im_saloutbill", "ar_busbill", "727376405603593216",
                salOutBillIds);

        DynamicObject busBill = busBills.get(0);
        // The save gives the bill a stored id, which the reload and the operations below use.
        OperationServiceHelper.executeOperate("save", "ar_busbill", new DynamicObject[]{busBill},
                OperateOption.create());

        long busBillId = busBill.getLong("id");
        // The reloaded bill gets the receivable property, written with SaveServiceHelper.update
        // rather than another save operation, before it is submitted.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        busBill.set("payproperty", BaseDataTestProvider.getRecProperty());
        SaveServiceHelper.update(new DynamicObject[]{busBill});

        // Submit then audit; the caller pushes the financial receivable from this audited bill.
        OperationServiceHelper.executeOperate("submit", "ar_busbill", new Object[]{busBillId},
                OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_busbill", new Object[]{busBillId},
                OperateOption.create());
        // Reloaded so the caller receives the bill as stored after the audit.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        return busBill;
    }

    //验证收入确认单分录已核销数量、金额
    private void checkRevCfmBill(long revCfmBillId, BigDecimal qty,BigDecimal price, int rowIndex,boolean isReverse){
        //检查收入确认单单据分录已核销数量、金额
        DynamicObject revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        // The bill is reloaded on each call, so every check reads stored data and not an earlier
        // in-memory copy.
        DynamicObjectCollection entry = revCfmBill.getDynamicObjectCollection("entry");
        // Expects qty and price in the first pair of fields with zeros in the second, or swapped
        // when isReverse is true.
        if (isReverse){
            RevCfmBillTestChecker.validateDetailEntryVerify(entry.get(rowIndex),BigDecimal.ZERO,BigDecimal.ZERO,qty,price);
        }else {
            RevCfmBillTestChecker.validateDetailEntryVerify(entry.get(rowIndex),qty,price,BigDecimal.ZERO,BigDecimal.ZERO);
        }
    }
}
