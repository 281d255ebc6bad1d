/*
 * Runs two end-to-end scenarios against live business data. Each creates two sales-out bills,
 * pushes both into a receivable bill twice, and edits only the first receivable before saving,
 * submitting and auditing it; the second is saved and audited as pushed. After a pause it reloads
 * the source bills and checks the joined quantity on each of their two entries. It then unaudits
 * and deletes both receivables, checks that those quantities are back to zero, and finally
 * unaudits and deletes the source bills. The two methods differ in the bill numbers and in the
 * last flag passed when creating the source bills.
 */
package kd.fi.arapcommon.unittest.scene.process.salout;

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
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.check.SalOutBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SalOutBillTestHelper;

import org.junit.Test;

public class AR021_017_SalOutBilltoFinArTest extends AbstractJUnitTestPlugIn {

    /**
     * The order of steps matters: both receivables are audited before the first check, unaudited
     * before they are deleted, and deleted before the zero check. The source bills are removed
     * only at the end, once nothing pushed from them remains.
     */
    @TestMethod(1)
    @DisplayName("销售出库-财务应收(自动确认)")
    @Test
    public void testCase1() throws InterruptedException {
        //创建两张销售出库
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill("AR021_017_SalOutBill_01", BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(20), BigDecimal.valueOf(20), false);
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill("AR021_017_SalOutBill_02", BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(40), BigDecimal.valueOf(40), false);

        long salOutBillId1 = salOutBill1.getLong("id");
        long salOutBillId2 = salOutBill2.getLong("id");

        // The list holds bill 1 and then bill 2, and both pushes below reuse it, so each
        // receivable is built from the same two source bills.
        List<Long> salOutBillIds = new ArrayList<>(2);
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);

        // 下推销售出库两条生成财务应收1
        List<DynamicObject> finArBills1 = BOTPHelper.push("im_saloutbill", "ar_finarbill", "645358541351198720", salOutBillIds);
        // Only the first bill returned by the push is used, and get(0) throws if the push returns
        // none. The four entry edits below expect that bill to hold at least four detail rows,
        // which fits both source bills merging into it with their two entries each.
        DynamicObject finArBill1 = finArBills1.get(0);

        finArBill1.set("payproperty", BaseDataTestProvider.getRecProperty());
        // The id is read before saving and then reused as the key for submit, audit, unaudit and
        // delete, so the pushed object must already carry its id.
        long finArBillId1 = finArBill1.getLong("id");

        DynamicObjectCollection entry = finArBill1.getDynamicObjectCollection("entry");
        // The four rows get 5, 10, 15 and 20. get(3) throws IndexOutOfBoundsException if the push
        // produced fewer than four rows.
        FinArBillTestHelper.setFinArDetailEntry(entry.get(0), BigDecimal.valueOf(5));
        FinArBillTestHelper.setFinArDetailEntry(entry.get(1), BigDecimal.valueOf(10));
        FinArBillTestHelper.setFinArDetailEntry(entry.get(2), BigDecimal.valueOf(15));
        FinArBillTestHelper.setFinArDetailEntry(entry.get(3), BigDecimal.valueOf(20));
        // Runs after all four entry edits, so whatever it derives from the bill sees the changed
        // rows rather than the pushed values.
        FinArBillTestHelper.recHeadAmt(finArBill1);

        //开启参数
        FinArBillTestHelper.setAR005(finArBill1.getLong("org.id"), true);

        // Save takes the edited object, while submit and audit take only the id and so act on the
        // stored record. The parameter switched on just above uses this bill's org id and is set
        // before the save. None of these three results is inspected, so a failure here shows up
        // only in the later quantity checks.
        OperationServiceHelper.executeOperate("save", "ar_finarbill", new DynamicObject[]{finArBill1}, OperateOption.create());
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Object[]{finArBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finArBillId1}, OperateOption.create());

        // 下推销售出库两条生成财务应收2
        List<DynamicObject> finArBills2 = BOTPHelper.push("im_saloutbill", "ar_finarbill", "645358541351198720", salOutBillIds);
        // The second push reuses the same two source ids and no entries are edited, so this
        // receivable is saved and audited exactly as the push built it.
        DynamicObject finArBill2 = finArBills2.get(0);

        finArBill2.set("payproperty", BaseDataTestProvider.getRecProperty());
        long finArBillId2 = finArBill2.getLong("id");

        OperationServiceHelper.executeOperate("save", "ar_finarbill", new DynamicObject[]{finArBill2}, OperateOption.create());
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Object[]{finArBillId2}, OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finArBillId2}, OperateOption.create());

        // Pauses five seconds before the source bills are reloaded, giving processing started by
        // the audits time to finish before the checks read the stored quantities.
        Thread.sleep(5000);

        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // After both audits, the checks expect joined quantities of 10 and 20 on bill 1's entries
        // 0 and 1, and 30 and 40 on bill 2's entries 0 and 1.
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.valueOf(10), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.valueOf(20), 1);
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.valueOf(30), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.valueOf(40), 1);

        // The unaudit results are asserted because a receivable that stays audited would not be
        // deleted below, and the zero checks would then fail without a clear reason.
        OperationResult unauditResult1 = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Object[]{finArBillId1}, OperateOption.create());
        assertEquals("财务应收单1反审核失败。原因：" + unauditResult1.getMessage(),
                true, unauditResult1.isSuccess());

        OperationResult unauditResult2 = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Object[]{finArBillId2}, OperateOption.create());
        assertEquals("财务应收单2反审核失败。原因：" + unauditResult2.getMessage(),
                true, unauditResult2.isSuccess());

        // A second five-second pause runs after the unaudits and before the deletes.
        Thread.sleep(5000);

        // The delete results are not asserted. The reload and zero checks that follow are what
        // confirm that both receivables are gone.
        OperationServiceHelper.executeOperate("delete", "ar_finarbill", new Object[]{finArBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "ar_finarbill", new Object[]{finArBillId2}, OperateOption.create());

        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // Once both receivables are deleted, every checked entry on both source bills must show a
        // joined quantity of zero.
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.ZERO, 1);
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.ZERO, 1);

        // 删除销售出库
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId1}, OperateOption.create());
        // The source bills are unaudited before they are deleted, matching the order used for the
        // receivables.
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId2}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId2}, OperateOption.create());
    }


    /**
     * Repeats testCase1 step for step with different bill numbers, passing true as the last
     * creation argument where testCase1 passes false. The display name marks this as the
     * different-currency case, and the expected quantities stay 10, 20, 30 and 40 and then zero.
     */
    @TestMethod(2)
    @DisplayName("异币别：销售出库-财务应收(自动确认)")
    @Test
    public void testCase2() throws InterruptedException {
        //创建两张销售出库
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill("AR021_017_SalOutBill_USD_01", BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(20), BigDecimal.valueOf(20), true);
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill("AR021_017_SalOutBill_USD_02", BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(40), BigDecimal.valueOf(40), true);

        long salOutBillId1 = salOutBill1.getLong("id");
        long salOutBillId2 = salOutBill2.getLong("id");

        List<Long> salOutBillIds = new ArrayList<>(2);
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);

        // 下推销售出库两条生成财务应收1
        List<DynamicObject> finArBills1 = BOTPHelper.push("im_saloutbill", "ar_finarbill", "645358541351198720", salOutBillIds);
        DynamicObject finArBill1 = finArBills1.get(0);

        finArBill1.set("payproperty", BaseDataTestProvider.getRecProperty());
        long finArBillId1 = finArBill1.getLong("id");

        DynamicObjectCollection entry = finArBill1.getDynamicObjectCollection("entry");
        FinArBillTestHelper.setFinArDetailEntry(entry.get(0), BigDecimal.valueOf(5));
        FinArBillTestHelper.setFinArDetailEntry(entry.get(1), BigDecimal.valueOf(10));
        FinArBillTestHelper.setFinArDetailEntry(entry.get(2), BigDecimal.valueOf(15));
        FinArBillTestHelper.setFinArDetailEntry(entry.get(3), BigDecimal.valueOf(20));
        FinArBillTestHelper.recHeadAmt(finArBill1);
        // Here the parameter call sits directly after the header recalculation. It still comes
        // before the save, in the same position in the sequence as in testCase1.
        FinArBillTestHelper.setAR005(finArBill1.getLong("org.id"), true);

        OperationServiceHelper.executeOperate("save", "ar_finarbill", new DynamicObject[]{finArBill1}, OperateOption.create());
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Object[]{finArBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finArBillId1}, OperateOption.create());

        // Second push over the same source ids. This bill is saved, submitted and audited without
        // any entry edits.
        List<DynamicObject> finArBills2 = BOTPHelper.push("im_saloutbill", "ar_finarbill", "645358541351198720", salOutBillIds);
        DynamicObject finArBill2 = finArBills2.get(0);
        finArBill2.set("payproperty", BaseDataTestProvider.getRecProperty());
        long finArBillId2 = finArBill2.getLong("id");

        OperationServiceHelper.executeOperate("save", "ar_finarbill", new DynamicObject[]{finArBill2}, OperateOption.create());
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Object[]{finArBillId2}, OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finArBillId2}, OperateOption.create());

        // Fixed five-second wait before the source bills are reloaded for the first set of checks.
        Thread.sleep(5000);

        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // The expected values match testCase1, so the creation flag does not change the joined
        // quantities this scenario checks.
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.valueOf(10), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.valueOf(20), 1);
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.valueOf(30), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.valueOf(40), 1);

        // Asserted so that a failed unaudit stops the test here instead of at the later zero
        // checks.
        OperationResult unauditResult1 = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Object[]{finArBillId1}, OperateOption.create());
        assertEquals("财务应收单1反审核失败。原因：" + unauditResult1.getMessage(),
                true, unauditResult1.isSuccess());

        OperationResult unauditResult2 = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Object[]{finArBillId2}, OperateOption.create());
        assertEquals("财务应收单2反审核失败。原因：" + unauditResult2.getMessage(),
                true, unauditResult2.isSuccess());

        // Fixed wait between the unaudits and the deletion of both receivables.
        Thread.sleep(5000);

        OperationServiceHelper.executeOperate("delete", "ar_finarbill", new Object[]{finArBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "ar_finarbill", new Object[]{finArBillId2}, OperateOption.create());

        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // Zero on every checked entry confirms that deleting the receivables cleared what their
        // audits had joined.
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.ZERO, 1);
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.ZERO, 1);

        // 删除销售出库
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId2}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId1}, OperateOption.create());
        // Cleanup of the source bills comes last, after their joined quantities have been checked
        // at zero.
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId2}, OperateOption.create());
    }
}
