/*
 * Drives two sales outbound bills through a push chain into one receivable estimate bill, one
 * financial receivable bill and one revenue confirmation bill. It then checks the verification
 * links and row values, unaudits the confirmation bill and checks that the rows reverse. Both test
 * methods run the same sequence. pushBusBill builds and audits the estimate bill, and
 * checkRevCfmBill reloads the confirmation bill and compares one row. Each bill is pushed from an
 * audited upstream bill, so the save, submit and audit calls must run in the order shown, and
 * cleanup deletes downstream bills before the ones they were pushed from.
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
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.RevCfmBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SalOutBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SalOutBillTestHelper;

import org.junit.Test;

/**
 * 销售出库->暂估应收->财务应收->收入确认
 */
public class AR021_008_SalOutBilltoRevCfmTest extends AbstractJUnitTestPlugIn {



    /**
     * Full forward and reverse run. Outbound bill 1 carries rows with quantities 10 and 20, and
     * bill 2 carries rows with 30 and 40. All four rows are expected to reach a single
     * confirmation bill in that order.
     */
    @TestMethod(1)
    @DisplayName("销售出库->暂估应收->财务应收->收入确认")
    @Test
    public void testCase1() throws InterruptedException {

        // 销售出库单生成
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill("AR021_008_SalOutBill_01", BigDecimal.valueOf(10), BigDecimal.valueOf(10),
                BigDecimal.valueOf(20),
                BigDecimal.valueOf(20), false);

        // 销售出库单生成
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill("AR021_008_SalOutBill_02", BigDecimal.valueOf(30), BigDecimal.valueOf(30),
                BigDecimal.valueOf(40),
                BigDecimal.valueOf(40), false);

        // The ids are kept because the bill objects are replaced by later reloads, and the final
        // unaudit and delete calls need the ids after that.
        long salOutBillId1 = salOutBill1.getLong("id");
        long salOutBillId2 = salOutBill2.getLong("id");

        // The list order fixes the downstream row order: the checks below expect bill 1's rows at
        // confirmation rows 0 and 1 and bill 2's rows at rows 2 and 3.
        List<Long> salOutBillIds = new ArrayList<>(2);
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);

        // 暂估应收生成
        DynamicObject busBill = pushBusBill(salOutBillIds);


        // 财务应收单生成
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill",
                "ar_finarbill",
                "674365182167762944",
                Collections.singletonList(busBill.getLong("id")));

        // 保存财务应收单
        OperationResult result = OperationServiceHelper.executeOperate("save",
                "ar_finarbill", finArBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        // Stops the test here if the save failed, since the submit, audit and push that follow all
        // use the financial bill's id.
        OperationHelper.assertResult(result);
        // Only the first pushed financial bill is carried forward. The later row checks read
        // indexes 0 to 3 from it, so all four estimate rows are assumed to land in this one bill.
        DynamicObject finArBill = finArBills.get(0);

        // 设置系统参数ar_005
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"), false);

        // 提交财务应收单
        OperationServiceHelper.executeOperate("submit",
                "ar_finarbill", new Object[]{finArBill.getLong("id") },
                OperateOption.create());

        // 审核财务应收单
        OperationServiceHelper.executeOperate("audit",
                "ar_finarbill", new Object[]{finArBill.getLong("id") },
                OperateOption.create());


        // 收入确认单生成
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill",
                "ar_revcfmbill",
                "732548615414756352",
                Collections.singletonList(finArBill.getLong("id")));

        // As with the financial bill, only the first pushed confirmation bill is used, and it is
        // expected to hold all four rows.
        DynamicObject revCfmBill = revCfmBills.get(0);

        // 收入确认单设置100%确认
        revCfmBill.set("confirmrate", BigDecimal.valueOf(100));

        // 收入确认单单独保存校验一次
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                "ar_revcfmbill", revCfmBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        // The confirmation bill's save, submit and audit results are each asserted, and the
        // failure text carries the operation's own message, so a broken step is reported where it
        // happens.
        assertEquals("收入确认单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());

        // The id is read after the save. It drives the submit, the audit, every reload, each
        // checkRevCfmBill call and the final delete.
        long revCfmBillId = revCfmBill.getLong("id");
        // 收入确认单提交校验一次
        OperationResult submitResult1 = OperationServiceHelper.executeOperate("submit",
                "ar_revcfmbill", new Long[]{revCfmBillId},
                OperateOption.create());
        assertEquals("收入确认单提交失败。原因：" + submitResult1.getMessage(), true, submitResult1.isSuccess());

        // 收入确认单审核
        OperationResult auditResult1 = OperationServiceHelper.executeOperate("audit",
                "ar_revcfmbill", new Long[]{revCfmBillId},
                OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult1.getMessage(), true, auditResult1.isSuccess());

        // Pauses five seconds before the reloads and checks below. Those checks read stored state,
        // so any update to the linked bills that finishes after the audit call returns must
        // complete within this wait.
        Thread.sleep(5000);

        // The bills are reloaded from storage because the in-memory objects were taken before the
        // confirmation audit and would not show its effects on the outbound bills.
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");

        // 核销明细关联关系校验
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill1,revCfmBill,true);
        // The same confirmation bill is checked against both outbound bills, since it was built
        // from both.
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill2,revCfmBill,true);

        // 收入确认单行表体校验
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(10), BigDecimal.valueOf(100), 0,false);
        // With isReverse false, each row expects its quantity and the product of its outbound pair
        // in the first two slots and zero in the last two. For example, row 1 expects 20 and
        // 20×20=400, then 0 and 0.
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(20), BigDecimal.valueOf(400), 1,false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(30), BigDecimal.valueOf(900), 2,false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(40), BigDecimal.valueOf(1600), 3,false);

        // 销售出库单行表体校验
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.valueOf(10), 0);
        // Each outbound row is checked against the full quantity it supplied, because the
        // confirmation rate was set to 100. For example, row 1 of bill 1 is expected to show 20.
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.valueOf(20), 1);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.valueOf(30), 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.valueOf(40), 1);

        // 财务应收单校验
        finArBill = BusinessDataServiceHelper.loadSingle(finArBill.getLong("id"), "ar_finarbill");
        // Rows are read by position, and indexes 0 to 3 follow the same outbound order as the
        // confirmation rows.
        DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");

        // The parameter is read back from the system instead of being assumed. The financial-bill
        // row checks run only when it is true, and then they expect the quantity and product in
        // the first two slots and zeros in the last two.
        boolean isAr005 = SystemParameterHelper.getAppBooleanParam("ar",finArBill.getLong("org.id"),"ar_005");
        if(isAr005){
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(2), BigDecimal.valueOf(30), BigDecimal.valueOf(900), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(3), BigDecimal.valueOf(40), BigDecimal.valueOf(1600), BigDecimal.ZERO, BigDecimal.ZERO);
        }

        // 收入确认单反审核
        OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit",
                "ar_revcfmbill", new Object[]{revCfmBillId},
                OperateOption.create());
        // The unaudit must succeed before the reverse-state checks below can be compared against
        // the values seen before it.
        assertEquals("收入确认单反审核失败。原因：" + unAuditResult.getMessage(), true, unAuditResult.isSuccess());

        // Waits five seconds again, so the reverse checks read the state stored after the unaudit.
        Thread.sleep(5000);

        // 反审核之后，收入确认单行表体校验
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(10), BigDecimal.valueOf(100), 0,true);
        // With isReverse true, the same numbers move to the last two slots and the first two must
        // be zero. For example, row 2 expects 0 and 0, then 30 and 900.
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(20), BigDecimal.valueOf(400), 1,true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(30), BigDecimal.valueOf(900), 2,true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(40), BigDecimal.valueOf(1600), 3,true);

        // 销售出库单行表体校验
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // After the unaudit, the outbound rows are expected back at zero, against 10 and 20 before
        // it.
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.ZERO, 1);

        // 销售出库单行表体校验
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        // Bill 2 is reloaded on its own before its rows are checked, so the check sees the
        // post-unaudit state rather than the copy loaded after the audit.
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.ZERO, 1);

        // 重新加载财务应收单
        finArBill = BusinessDataServiceHelper.loadSingle(finArBill.getLong("id"), "ar_finarbill");
        // The financial bill is reloaded so the unaudit and delete below use its stored id after
        // the confirmation bill changes.
        entry = finArBill.getDynamicObjectCollection("entry");

        // 删除收入确认单
        OperationServiceHelper.executeOperate("delete",
                "ar_revcfmbill", new Object[]{revCfmBillId},
                OperateOption.create());

        // 财务应收单反审核
        OperationServiceHelper.executeOperate("unaudit",
                "ar_finarbill", new Object[]{ finArBill.getLong("id")},
                OperateOption.create());

        // 删除财务应收单
        OperationServiceHelper.executeOperate("delete",
                "ar_finarbill", new Object[]{ finArBill.getLong("id")},
                OperateOption.create());

        // 删除暂估应收单
        OperationServiceHelper.executeOperate("unaudit",
                "ar_busbill", new Object[]{ busBill.getLong("id")},
                OperateOption.create());

        // The estimate bill is unaudited before deletion and removed before the outbound bills it
        // was pushed from.
        OperationServiceHelper.executeOperate("delete",
                "ar_busbill", new Object[]{ busBill.getLong("id")},
                OperateOption.create());

        // 删除销售出库单
        OperationServiceHelper.executeOperate("unaudit",
                "im_saloutbill", new Object[]{ salOutBillId1 },
                OperateOption.create());

        // Both outbound bills are unaudited before either is deleted.
        OperationServiceHelper.executeOperate("unaudit",
                "im_saloutbill", new Object[]{ salOutBillId2 },
                OperateOption.create());

        OperationServiceHelper.executeOperate("delete",
                "im_saloutbill", new Object[]{ salOutBillId1 },
                OperateOption.create());

        // This is the last delete, so each bill created by this method has a delete call, run
        // downstream first.
        OperationServiceHelper.executeOperate("delete",
                "im_saloutbill", new Object[]{ salOutBillId2 },
                OperateOption.create());
    }



    /**
     * Repeats testCase1 step for step using outbound templates keyed USD_01 and USD_02. The push
     * rules, quantities, expected row values and cleanup are the same, so any different outcome
     * comes from how createSalOutBill builds bills for these two keys.
     */
    @TestMethod(2)
    @DisplayName("异币别：销售出库->暂估应收->财务应收->收入确认")
    @Test
    public void testCase2() throws InterruptedException {

        // 销售出库单生成
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill("AR021_008_SalOutBill_USD_01", BigDecimal.valueOf(10), BigDecimal.valueOf(10),
                BigDecimal.valueOf(20),
                BigDecimal.valueOf(20), false);

        // 销售出库单生成
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill("AR021_008_SalOutBill_USD_02", BigDecimal.valueOf(30), BigDecimal.valueOf(30),
                BigDecimal.valueOf(40),
                BigDecimal.valueOf(40), false);

        long salOutBillId1 = salOutBill1.getLong("id");
        long salOutBillId2 = salOutBill2.getLong("id");

        // As in testCase1, bill 1's rows are expected at confirmation rows 0 and 1 and bill 2's
        // rows at rows 2 and 3.
        List<Long> salOutBillIds = new ArrayList<>(2);
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);

        // 暂估应收生成
        DynamicObject busBill = pushBusBill(salOutBillIds);


        // 财务应收单生成
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill",
                "ar_finarbill",
                "674365182167762944",
                Collections.singletonList(busBill.getLong("id")));

        // 保存财务应收单
        OperationResult result = OperationServiceHelper.executeOperate("save",
                "ar_finarbill", finArBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        // Stops before the financial bill's submit and audit if its save failed.
        OperationHelper.assertResult(result);
        DynamicObject finArBill = finArBills.get(0);

        // 设置系统参数ar_005
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"), false);

        // 提交财务应收单
        OperationServiceHelper.executeOperate("submit",
                "ar_finarbill", new Object[]{finArBill.getLong("id") },
                OperateOption.create());

        // 审核财务应收单
        OperationServiceHelper.executeOperate("audit",
                "ar_finarbill", new Object[]{finArBill.getLong("id") },
                OperateOption.create());


        // 收入确认单生成
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill",
                "ar_revcfmbill",
                "732548615414756352",
                Collections.singletonList(finArBill.getLong("id")));

        // The four expected rows must again come from this single pushed confirmation bill.
        DynamicObject revCfmBill = revCfmBills.get(0);

        // 收入确认单设置100%确认
        revCfmBill.set("confirmrate", BigDecimal.valueOf(100));

        // 收入确认单单独保存校验一次
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                "ar_revcfmbill", revCfmBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        assertEquals("收入确认单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());

        long revCfmBillId = revCfmBill.getLong("id");
        // 收入确认单提交校验一次
        OperationResult submitResult1 = OperationServiceHelper.executeOperate("submit",
                "ar_revcfmbill", new Long[]{revCfmBillId},
                OperateOption.create());
        assertEquals("收入确认单提交失败。原因：" + submitResult1.getMessage(), true, submitResult1.isSuccess());

        // 收入确认单审核
        OperationResult auditResult1 = OperationServiceHelper.executeOperate("audit",
                "ar_revcfmbill", new Long[]{revCfmBillId},
                OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult1.getMessage(), true, auditResult1.isSuccess());

        // Same five-second pause before the stored-state checks as in testCase1.
        Thread.sleep(5000);

        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        // Each bill is reloaded so the link checks see what the audit wrote.
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");

        // 核销明细关联关系校验
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill1,revCfmBill,true);
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill2,revCfmBill,true);

        // 收入确认单行表体校验
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(10), BigDecimal.valueOf(100), 0,false);
        // The expected values are the same as in the first test: quantity first, then the product
        // of the outbound pair, such as 20 and 400 for row 1.
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(20), BigDecimal.valueOf(400), 1,false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(30), BigDecimal.valueOf(900), 2,false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(40), BigDecimal.valueOf(1600), 3,false);

        // 销售出库单行表体校验
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.valueOf(10), 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.valueOf(20), 1);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.valueOf(30), 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.valueOf(40), 1);

        // 财务应收单校验
        finArBill = BusinessDataServiceHelper.loadSingle(finArBill.getLong("id"), "ar_finarbill");
        DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");

        // The financial-bill row checks run only when the parameter read back is true.
        boolean isAr005 = SystemParameterHelper.getAppBooleanParam("ar",finArBill.getLong("org.id"),"ar_005");
        if(isAr005){
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(2), BigDecimal.valueOf(30), BigDecimal.valueOf(900), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(3), BigDecimal.valueOf(40), BigDecimal.valueOf(1600), BigDecimal.ZERO, BigDecimal.ZERO);
        }

        // 收入确认单反审核
        OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit",
                "ar_revcfmbill", new Object[]{revCfmBillId},
                OperateOption.create());
        assertEquals("收入确认单反审核失败。原因：" + unAuditResult.getMessage(), true, unAuditResult.isSuccess());

        // Pauses again so the reverse checks read the state stored after the unaudit.
        Thread.sleep(5000);

        // 反审核之后，收入确认单行表体校验
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(10), BigDecimal.valueOf(100), 0,true);
        // In the reverse state, the quantity and product sit in the last two slots and the first
        // two are zero.
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(20), BigDecimal.valueOf(400), 1,true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(30), BigDecimal.valueOf(900), 2,true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(40), BigDecimal.valueOf(1600), 3,true);

        // 销售出库单行表体校验
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // The outbound rows are expected back at zero after the confirmation unaudit.
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.ZERO, 1);

        // 销售出库单行表体校验
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.ZERO, 1);

        // 重新加载财务应收单
        finArBill = BusinessDataServiceHelper.loadSingle(finArBill.getLong("id"), "ar_finarbill");


        // 删除收入确认单
        OperationServiceHelper.executeOperate("delete",
                "ar_revcfmbill", new Object[]{revCfmBillId},
                OperateOption.create());

        // 财务应收单反审核
        OperationServiceHelper.executeOperate("unaudit",
                "ar_finarbill", new Object[]{ finArBill.getLong("id")},
                OperateOption.create());

        // 删除财务应收单
        OperationServiceHelper.executeOperate("delete",
                "ar_finarbill", new Object[]{ finArBill.getLong("id")},
                OperateOption.create());

        // 删除暂估应收单
        OperationServiceHelper.executeOperate("unaudit",
                "ar_busbill", new Object[]{ busBill.getLong("id")},
                OperateOption.create());

        // The estimate bill is deleted after the financial bill pushed from it and before the
        // outbound bills.
        OperationServiceHelper.executeOperate("delete",
                "ar_busbill", new Object[]{ busBill.getLong("id")},
                OperateOption.create());

        // 删除销售出库单
        OperationServiceHelper.executeOperate("unaudit",
                "im_saloutbill", new Object[]{ salOutBillId1 },
                OperateOption.create());

        OperationServiceHelper.executeOperate("unaudit",
                "im_saloutbill", new Object[]{ salOutBillId2 },
                OperateOption.create());

        // The outbound bills go last because every other bill in this run descends from them.
        OperationServiceHelper.executeOperate("delete",
                "im_saloutbill", new Object[]{ salOutBillId1 },
                OperateOption.create());

        OperationServiceHelper.executeOperate("delete",
                "im_saloutbill", new Object[]{ salOutBillId2 },
                OperateOption.create());
    }

    /**
     * Pushes the given outbound bills into an estimate bill, saves it, writes the receivable
     * property onto the stored record, then submits and audits it. The audited bill is returned
     * reloaded from storage, ready to be pushed into a financial bill.
     */
    private DynamicObject pushBusBill(List<Long> salOutBillIds) {
        List<DynamicObject> busBills = BOTPHelper.push("im_saloutbill",
                "ar_busbill",
                "727376405603593216",
                salOutBillIds);

        // Only the first pushed bill is used, which relies on the push merging both outbound bills
        // into one estimate bill with four rows.
        DynamicObject busBill = busBills.get(0);
        // 暂估应收单保存
        OperationServiceHelper.executeOperate("save", "ar_busbill",
                new DynamicObject[]{busBill},
                OperateOption.create());

        long busBillId = busBill.getLong("id");
        // The bill is reloaded after the save so the property is set on the stored version.
        // SaveServiceHelper.update then writes that change directly, without running the save
        // operation, before the submit and audit.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        busBill.set("payproperty", BaseDataTestProvider.getRecProperty());
        SaveServiceHelper.update(new DynamicObject[]{busBill});




        // 暂估应收单提交
        OperationServiceHelper.executeOperate("submit",
                "ar_busbill", new Object[]{busBillId},
                OperateOption.create());

        // 暂估应收单审核
        OperationServiceHelper.executeOperate("audit",
                "ar_busbill", new Object[]{busBillId},
                OperateOption.create());

        // The bill is reloaded once more so the caller gets the audited state rather than the
        // object from before the submit.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        return busBill;
    }


    /**
     * Reloads the confirmation bill and checks one row by index. When isReverse is false, qty and
     * price are expected in the first two slots and zeros in the last two; when it is true, the
     * slots swap. An index beyond the row count makes entry.get throw.
     */
    private void checkRevCfmBill(long revCfmBillId, BigDecimal qty, BigDecimal price, int rowIndex, boolean isReverse){
        // The bill is loaded fresh on every call, so each row check sees current stored state, and
        // four row checks cost four loads.
        DynamicObject revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        DynamicObjectCollection entry = revCfmBill.getDynamicObjectCollection("entry");

        if(isReverse){
            // The reverse case expects zeros first, with the given values moved to the last two
            // slots.
            RevCfmBillTestChecker.validateDetailEntryVerify(entry.get(rowIndex), BigDecimal.ZERO, BigDecimal.ZERO, qty, price);
        }else {
            RevCfmBillTestChecker.validateDetailEntryVerify(entry.get(rowIndex), qty, price, BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }

}
