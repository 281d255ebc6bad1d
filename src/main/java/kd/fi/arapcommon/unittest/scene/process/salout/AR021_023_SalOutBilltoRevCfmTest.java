/*
 * Drives two outbound sales bills through conversion to a receivable bill and then to a revenue
 * confirmation bill, and checks the write-back both after the confirmation is audited and after it
 * is unaudited. Each test creates its own data, pushes it along with BOTPHelper, and runs save,
 * submit and audit through OperationServiceHelper. It pauses, reloads the bills, and checks
 * verification records, confirmation rows and outbound quantities. It then unaudits, checks that
 * the write-back is cleared, and deletes everything in dependency order. checkRevCfmBill reloads
 * the confirmation bill on each call, so every row check reads stored state rather than an object
 * held in memory.
 */
package kd.fi.arapcommon.unittest.scene.process.salout;

import static java.math.BigDecimal.ZERO;
import static java.math.BigDecimal.valueOf;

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
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.RevCfmBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SalOutBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SalOutBillTestHelper;

import org.junit.Test;

/**
 * <p>AR021,023:销售出库 -> 收入确认
 */
public class AR021_023_SalOutBilltoRevCfmTest extends AbstractJUnitTestPlugIn {

    /**
     * Full round trip in the base case. Each outbound bill gets two rows, and the expected values
     * below come from the four numbers passed for each bill: row amounts are 10×10=100 and
     * 20×20=400 for bill 1, and 30×30=900 and 40×40=1600 for bill 2.
     */
    @TestMethod(1)
    @DisplayName("销售出库->财务应收->收入确认")
    @Test
    public void testCase1() throws InterruptedException {
        // 创建两张销售出库单，每张两行分录
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill(
                "AR021_023_SalOutBill_01",
                valueOf(10), valueOf(10), valueOf(20), valueOf(20), false);
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill(
                "AR021_023_SalOutBill_02", valueOf(30), valueOf(30), valueOf(40), valueOf(40), false);

        // The ids are kept because the bill objects are replaced by fresh loads later, and the
        // cleanup at the end works by id.
        long salOutBillId1 = salOutBill1.getLong("id");
        long salOutBillId2 = salOutBill2.getLong("id");

        // 单据转换新增并保存
        List<Long> salOutBillIds = new ArrayList<>(2);
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);

        // Both outbound ids go into one push, and only the first resulting receivable is used
        // afterwards. The later checks expect all four outbound rows on one confirmation bill, so
        // the test relies on this push putting both bills' rows into that first receivable.
        List<DynamicObject> finArBills = BOTPHelper.push("im_saloutbill", "ar_finarbill", "645358541351198720", salOutBillIds);

        // The pushed bills exist only in memory until this save, and the save result is asserted
        // so that a failed save stops the test before anything depends on the bills.
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_finarbill",
                finArBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(finBillSaveResult);

        // 取第一张财务应收单
        DynamicObject finArBill = finArBills.get(0);

        // 关闭参数AR005
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"), false);

        // 提交并审核
        OperationServiceHelper.executeOperate("submit", "ar_finarbill",
                new Object[]{finArBill.getLong("id")}, OperateOption.create());
        // The receivable's submit and audit results are not asserted. The audited state is still a
        // precondition for the push to a confirmation bill that follows.
        OperationServiceHelper.executeOperate("audit", "ar_finarbill",
                new Object[]{finArBill.getLong("id")}, OperateOption.create());

        // 单据转换新增收入确认单并保存
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill", "732548615414756352", Collections.singletonList(finArBill.getLong("id")));

        // The rate is set on the in-memory bill before it is saved, so the stored confirmation
        // covers 100 percent of the receivable.
        DynamicObject revCfmBill = revCfmBills.get(0);
        revCfmBill.set("confirmrate", valueOf(100));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill",
                revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        assertEquals("收入确认单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());

        // The id is read from the object after the save, and every later call reaches the
        // confirmation bill through this id.
        long revCfmBillId = revCfmBill.getLong("id");
        // 提交
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new Long[]{revCfmBillId},
                OperateOption.create());

        // Submit must succeed before audit. Each step is asserted on its own so a failure message
        // names the step that broke.
        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());

        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Long[]{revCfmBillId},
                OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());

        // Waits a fixed 20 seconds before any reload, so every check below samples the bills only
        // after that delay.
        Thread.sleep(20000);

        // 校验生单
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        // The confirmation bill is loaded fresh so the verification checks see its stored state
        // after audit.
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");

        // Each outbound bill is checked against the single confirmation bill with true, because
        // both bills' rows ended up on it.
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill1, revCfmBill, true);
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill2, revCfmBill, true);

        // 确认金额
        checkRevCfmBill(revCfmBillId, valueOf(10), valueOf(100), 0, false);
        // Rows are expected in outbound order: bill 1 rows at indexes 0 and 1, bill 2 rows at 2
        // and 3. With false, row 1 must hold 20 and 400 in the first pair of values and zero in
        // the second pair.
        checkRevCfmBill(revCfmBillId, valueOf(20), valueOf(400), 1, false);
        checkRevCfmBill(revCfmBillId, valueOf(30), valueOf(900), 2, false);
        checkRevCfmBill(revCfmBillId, valueOf(40), valueOf(1600), 3, false);

        // 校验销售出库单分录
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, valueOf(10), 0);
        // After audit, each outbound row's checked quantity equals the quantity it was created
        // with (10, 20, 30, 40). The joint price quantity is expected to match it.
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, valueOf(20), 1);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, valueOf(10), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, valueOf(20), 1);

        SalOutBillTestChecker.entryCheckByQty(salOutBill2, valueOf(30), 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, valueOf(40), 1);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, valueOf(30), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, valueOf(40), 1);

        // 重新加载财务应收单
        finArBill = BusinessDataServiceHelper.loadSingle(finArBill.getLong("id"), "ar_finarbill");

        // Unauditing the confirmation bill is expected to reverse the write-back, which the checks
        // after the next pause confirm.
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Object[]{revCfmBillId},
                OperateOption.create());
        assertEquals("收入确认单反审核失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());

        // Same fixed delay as after audit, before reading back the reversed state.
        Thread.sleep(20000);

        // 校验
        checkRevCfmBill(revCfmBillId, valueOf(10), valueOf(100), 0, true);
        // With true, the same qty and amount pairs must now appear in the second pair of values,
        // and the first pair must be zero.
        checkRevCfmBill(revCfmBillId, valueOf(20), valueOf(400), 1, true);
        checkRevCfmBill(revCfmBillId, valueOf(30), valueOf(900), 2, true);
        checkRevCfmBill(revCfmBillId, valueOf(40), valueOf(1600), 3, true);

        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // After unaudit, every outbound row's checked quantity must be back to zero. Only
        // entryCheckByQty is repeated here.
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, ZERO, 1);

        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, ZERO, 1);

        // 删除收入确认单
        OperationServiceHelper.executeOperate("delete", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());

        // 删除应收单
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill",
                new Object[]{finArBill.getLong("id")}, OperateOption.create());
        // The receivable is unaudited and then deleted. The confirmation bill pushed from it is
        // deleted first, and the results of these cleanup calls are not asserted.
        OperationServiceHelper.executeOperate("delete", "ar_finarbill",
                new Object[]{finArBill.getLong("id")}, OperateOption.create());

        // 删除销售出库单
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId1},
                OperateOption.create());
        // Both outbound bills are unaudited before either is deleted, reversing the order in which
        // the data was built up.
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId2},
                OperateOption.create());

        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId1},
                OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId2},
                OperateOption.create());

    }

    /**
     * Same flow, bill ids and expected numbers as testCase1. The only difference in the code here
     * is the bill numbers passed to createSalOutBill, so the expected quantities and amounts are
     * unchanged.
     */
    @TestMethod(2)
    @DisplayName("异币别：销售出库->财务应收->收入确认")
    @Test
    public void testCase2() throws InterruptedException {
        // 创建两张销售出库单，每张两行分录
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill(
                "AR021_023_SalOutBill_USD_01",
                valueOf(10), valueOf(10), valueOf(20), valueOf(20), false);
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill(
                "AR021_023_SalOutBill_USD_02", valueOf(30), valueOf(30), valueOf(40), valueOf(40), false);

        long salOutBillId1 = salOutBill1.getLong("id");
        long salOutBillId2 = salOutBill2.getLong("id");

        // 单据转换新增并保存
        List<Long> salOutBillIds = new ArrayList<>(2);
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);

        // Same push as testCase1. The rows of both outbound bills are expected on the first
        // receivable, which is the only one used afterwards.
        List<DynamicObject> finArBills = BOTPHelper.push("im_saloutbill", "ar_finarbill", "645358541351198720", salOutBillIds);

        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save", "ar_finarbill",
                finArBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(finBillSaveResult);

        // 取第一张财务应收单
        DynamicObject finArBill = finArBills.get(0);

        // 关闭参数AR005
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"), false);

        // 提交并审核
        OperationServiceHelper.executeOperate("submit", "ar_finarbill",
                new Object[]{finArBill.getLong("id")}, OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_finarbill",
                new Object[]{finArBill.getLong("id")}, OperateOption.create());

        // 单据转换新增收入确认单并保存
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill", "732548615414756352", Collections.singletonList(finArBill.getLong("id")));

        // The full confirmation rate is set before save, as in testCase1.
        DynamicObject revCfmBill = revCfmBills.get(0);
        revCfmBill.set("confirmrate", valueOf(100));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill",
                revCfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        assertEquals("收入确认单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());

        long revCfmBillId = revCfmBill.getLong("id");
        // 提交
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new Long[]{revCfmBillId},
                OperateOption.create());

        assertEquals("收入确认单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());

        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Long[]{revCfmBillId},
                OperateOption.create());
        assertEquals("收入确认单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());

        // Fixed 20-second pause before reloading the bills for the post-audit checks.
        Thread.sleep(20000);

        // 校验生单
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");

        // Both outbound bills must show verification records against the one confirmation bill.
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill1, revCfmBill, true);
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill2, revCfmBill, true);

        // 确认金额
        checkRevCfmBill(revCfmBillId, valueOf(10), valueOf(100), 0, false);
        // The expected amounts are again the product of each row's two creation numbers: 20×20=400
        // for row 1, and 900 and 1600 for rows 2 and 3.
        checkRevCfmBill(revCfmBillId, valueOf(20), valueOf(400), 1, false);
        checkRevCfmBill(revCfmBillId, valueOf(30), valueOf(900), 2, false);
        checkRevCfmBill(revCfmBillId, valueOf(40), valueOf(1600), 3, false);

        // 校验销售出库单分录
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, valueOf(10), 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, valueOf(20), 1);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, valueOf(10), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, valueOf(20), 1);

        SalOutBillTestChecker.entryCheckByQty(salOutBill2, valueOf(30), 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, valueOf(40), 1);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, valueOf(30), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, valueOf(40), 1);

        // 重新加载财务应收单
        finArBill = BusinessDataServiceHelper.loadSingle(finArBill.getLong("id"), "ar_finarbill");

        // Unaudit must succeed, and the checks after the next pause expect the reversed values.
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Object[]{revCfmBillId},
                OperateOption.create());
        assertEquals("收入确认单反审核失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());

        Thread.sleep(20000);

        // 校验
        checkRevCfmBill(revCfmBillId, valueOf(10), valueOf(100), 0, true);
        // With true, the values move to the second pair and the first pair becomes zero.
        checkRevCfmBill(revCfmBillId, valueOf(20), valueOf(400), 1, true);
        checkRevCfmBill(revCfmBillId, valueOf(30), valueOf(900), 2, true);
        checkRevCfmBill(revCfmBillId, valueOf(40), valueOf(1600), 3, true);

        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // The outbound rows are reloaded and must have their checked quantity back at zero after
        // the unaudit.
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, ZERO, 1);

        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, ZERO, 1);

        // 删除收入确认单
        OperationServiceHelper.executeOperate("delete", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());

        // 删除应收单
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill",
                new Object[]{finArBill.getLong("id")}, OperateOption.create());
        // Cleanup mirrors testCase1: confirmation first, then the receivable, then the outbound
        // bills, each unaudited before it is deleted.
        OperationServiceHelper.executeOperate("delete", "ar_finarbill",
                new Object[]{finArBill.getLong("id")}, OperateOption.create());

        // 删除销售出库单
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId1},
                OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId2},
                OperateOption.create());

        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId1},
                OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId2},
                OperateOption.create());

    }

    /**
     * Checks one confirmation row by index against an expected qty and amount. isReverse chooses
     * which pair of detail values must carry them and which must be zero.
     */
    private void checkRevCfmBill(long revCfmBillId, BigDecimal qty, BigDecimal price, int rowIndex, boolean isReverse) {
        // Reloads on every call, so four calls make four loads, and each reflects the data at call
        // time rather than an earlier snapshot.
        DynamicObject revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        // rowIndex must be within the entry collection. With four outbound rows the valid indexes
        // are 0 to 3.
        DynamicObjectCollection entry = revCfmBill.getDynamicObjectCollection("entry");

        // Reverse case: for example, row 2 with 30 and 900 is checked as (0, 0, 30, 900), meaning
        // the first pair was cleared by the unaudit.
        if (isReverse) {
            // 反审核成功清空的值
            RevCfmBillTestChecker.validateDetailEntryVerify(entry.get(rowIndex), ZERO, ZERO, qty, price);
        } else {
            // Normal case after audit: row 2 is checked as (30, 900, 0, 0).
            RevCfmBillTestChecker.validateDetailEntryVerify(entry.get(rowIndex), qty, price, ZERO, ZERO);
        }
    }

}
