/*
 * Tests pushing an adjustment bill down from a receivable finance bill, and checks how saving,
 * auditing and deleting it change the source bill's settlement records, journals, locked and
 * settled amounts and status. initData builds a source bill with two detail lines from the values
 * 10 and 100; the checks expect 1000 per line and 2000 in all. Each test pushes or deletes
 * adjustments against that bill through pushAdjust and deleteBill. The fields carry adjustment ids
 * from one numbered test to the next, so the tests rely on the @TestMethod order. partPushTest3 to
 * partPushDeleteTest4 repeat the partial scenario on a new bill in the organisation from
 * getPlanInitOrg.
 */
package kd.fi.arapcommon.unittest.scene.process.arfin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

public class AR018_003_AdjustFinArTest extends FinBillBaseTest {
    /**
     * Holds the adjustment id set by each single-push test, or the first of the two adjustments in
     * a partial scenario; the following delete test reads it, so a push test must run before its
     * delete test.
     */
    private long finArAdjustBillId;
    /**
     * Holds the id of the second adjustment in a partial scenario, which takes whatever the first
     * one left of the 2000.
     */
    private long finArAdjustBillId2;


    @Override
    public void initData() {
        super.initData();
        FinArBillDataVO header = new FinArBillDataVO();
        header.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"));
        header.setExchangerate(BigDecimal.valueOf(1));
        header.setOrg(BaseDataTestProvider.getDetailInitOrg());
        header.setBillNo("AR_018_003-TEST");
        // The two arrays give the two lines their values; every later check expects 1000 on each
        // detail line, 2000 in the head and two plan rows of 1000 each.
        DynamicObject finArBill = FinArBillTestDataProvider.createAR018FinBill(header, new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)}, new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});

        // Sets finArBillId, inherited from the base test, which every test uses as the push source
        // and as the bill whose amounts are checked.
        this.finArBillId = finArBill.getLong("id");
    }

    @DisplayName("下推正数调整单校验")
    @TestMethod(1)
    @Test
    public void positiveTest() throws InterruptedException {

        // Adds +400 on each line. The test expects no settlement record with the source, a journal
        // for the adjustment, and the source left in its initial state.
        this.finArAdjustBillId = pushAdjust(new BigDecimal(400), new BigDecimal(400));
        this.assertSettleRecordExist(this.finArBillId, this.finArAdjustBillId, false);
        FinArBillTestHelper.checkJournalExists(this.finArAdjustBillId, true);

        assetInitStatus(this.finArBillId);
        Thread.sleep(5000);
    }

    @DisplayName("下推正数调整单删除校验")
    @TestMethod(2)
    @Test
    public void positiveDeleteTest() {
        // Deleting the positive adjustment must leave no settlement record and must remove the
        // adjustment's journal.
        this.deleteBill("ar_finarbill", this.finArAdjustBillId);
        this.assertSettleRecordExist(this.finArBillId, this.finArAdjustBillId, false);
        FinArBillTestHelper.checkJournalExists(this.finArAdjustBillId, false);

        assetInitStatus(this.finArBillId);
    }

    @DisplayName("下推负数超额调整单校验")
    @TestMethod(3)
    @Test
    public void negativeTest() throws InterruptedException {

        // Pushes -2000 per line, -4000 in all, which is twice the source's 2000. The test expects
        // no settlement record at all rather than a partial one, a journal for the adjustment, and
        // the source still in its initial state.
        this.finArAdjustBillId = pushAdjust(new BigDecimal(-2000), new BigDecimal(-2000));
        this.assertSettleRecordExist(this.finArBillId, this.finArAdjustBillId, false);
        FinArBillTestHelper.checkJournalExists(this.finArAdjustBillId, true);

        assetInitStatus(this.finArBillId);
        Thread.sleep(5000);
    }

    @DisplayName("下推负数调整单删除校验")
    @TestMethod(4)
    @Test
    public void negativeDeleteTest() {
        this.deleteBill("ar_finarbill", this.finArAdjustBillId);
        this.assertSettleRecordExist(this.finArBillId, this.finArAdjustBillId, false);
        FinArBillTestHelper.checkJournalExists(this.finArAdjustBillId, false);

        assetInitStatus(this.finArBillId);
    }

    @DisplayName("物料行结算-部分下推调整单1校验")
    @TestMethod(5)
    @Test
    public void partPushTest1() {
        // Pushes -200 per line, -400 in all, which is below the 2000 total, so a settlement record
        // and settlement journals are expected and the source becomes partly settled.
        this.finArAdjustBillId = pushAdjust(new BigDecimal(-200), new BigDecimal(-200));
        this.assertSettleRecordExist(this.finArBillId, this.finArAdjustBillId, true);
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.finArBillId}, new Long[]{this.finArAdjustBillId}, true);
        FinArBillTestHelper.checkFinJournal(this.finArAdjustBillId);

        DynamicObject finBill = this.getFinBill(this.finArBillId);
        // Each amount is checked in pairs; with the exchange rate of 1 from initData both values
        // of a pair agree. Here that is 400 settled and 1600 still open in the head.
        FinArBillTestChecker.validateHeadSettleAmt(finBill,
                BigDecimal.valueOf(400), BigDecimal.valueOf(400),
                BigDecimal.valueOf(1600), BigDecimal.valueOf(1600));

        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");

        // Each detail line carries its own 200 of the -400: 200 locked and 800 of its 1000 still
        // free.
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(200), BigDecimal.valueOf(800));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(200), BigDecimal.valueOf(800));

        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(200), BigDecimal.valueOf(200),BigDecimal.valueOf(800), BigDecimal.valueOf(800));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(200), BigDecimal.valueOf(200),BigDecimal.valueOf(800), BigDecimal.valueOf(800));

        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // The plan rows are filled in order. All 400 sits in row 0 (400 locked, 600 free), while
        // row 1 stays at 0 and 1000.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(400), BigDecimal.valueOf(600));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(0), BigDecimal.valueOf(1000));

        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(400), BigDecimal.valueOf(400), BigDecimal.valueOf(600), BigDecimal.valueOf(600));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));

    }

    @DisplayName("物料行结算-剩余部分下推调整单2校验")
    @TestMethod(6)
    @Test
    public void partPushTest2() {
        // Pushes -800 per line, -1600 in all, which with the first adjustment's 400 covers the
        // whole 2000.
        this.finArAdjustBillId2 = pushAdjust(new BigDecimal(-800), new BigDecimal(-800));
        this.assertSettleRecordExist(this.finArBillId,  this.finArAdjustBillId2, true);
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.finArBillId}, new Long[]{this.finArAdjustBillId2}, true);
        FinArBillTestHelper.checkFinJournal(this.finArAdjustBillId2);

        DynamicObject finBill = this.getFinBill(this.finArBillId);
        FinArBillTestChecker.validateHeadSettleAmt(finBill,
                BigDecimal.valueOf(2000), BigDecimal.valueOf(2000),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0));

        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");

        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(0));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(0));

        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(0), BigDecimal.valueOf(0));

        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // Both plan rows are now full: row 0 takes its remaining 600 and row 1 takes all 1000.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(0));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(0));

        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(0), BigDecimal.valueOf(0));

    }

    @DisplayName("部分下推调整单1删除校验")
    @TestMethod(7)
    @Test
    public void partPushDeleteTest1() {
        // Removing the first adjustment (400) leaves only the second one's 1600 settled against
        // the source.
        this.deleteBill("ar_finarbill", this.finArAdjustBillId);
        this.assertSettleRecordExist(this.finArBillId, this.finArAdjustBillId, false);
        FinArBillTestHelper.checkJournalExists(this.finArAdjustBillId, false);

        DynamicObject finBill = this.getFinBill(this.finArBillId);
        FinArBillTestChecker.validateHeadSettleAmt(finBill,
                BigDecimal.valueOf(1600), BigDecimal.valueOf(1600),
                BigDecimal.valueOf(400), BigDecimal.valueOf(400));

        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");

        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(800), BigDecimal.valueOf(200));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(800), BigDecimal.valueOf(200));

        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(800), BigDecimal.valueOf(800), BigDecimal.valueOf(200), BigDecimal.valueOf(200));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(800), BigDecimal.valueOf(800), BigDecimal.valueOf(200), BigDecimal.valueOf(200));

        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // The expected split is 1000 in row 0 and 600 in row 1. The remaining 1600 is laid out
        // from row 0 again, instead of keeping the 600 + 1000 that the second adjustment took when
        // it was pushed.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(0));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(600), BigDecimal.valueOf(400));

        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(600), BigDecimal.valueOf(600), BigDecimal.valueOf(400), BigDecimal.valueOf(400));
    }

    @DisplayName("部分下推调整单2删除校验")
    @TestMethod(8)
    @Test
    public void partPushDeleteTest2() {
        this.deleteBill("ar_finarbill", this.finArAdjustBillId2);
        // With both adjustments deleted, the source must be back in its initial state.
        assetInitStatus(this.finArBillId);
    }

    /**
     * Builds a fresh source bill in the plan organisation and overwrites finArBillId, so
     * partPushTest4 and the two delete methods after it work on this bill.
     */
    public void partPushTest3() {
        FinArBillDataVO header = new FinArBillDataVO();
        header.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"));
        header.setExchangerate(BigDecimal.valueOf(1));
        header.setOrg(BaseDataTestProvider.getPlanInitOrg());
        header.setBillNo("AR_018_003-TEST-PLAN");
        DynamicObject finArBill = FinArBillTestDataProvider.createAR018FinBill(header, new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)}, new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});

        this.finArBillId = finArBill.getLong("id");

        // The lines get unequal amounts, -200 and -400, for -600 in all.
        this.finArAdjustBillId = pushAdjust(new BigDecimal(-200), new BigDecimal(-400));
        this.assertSettleRecordExist(this.finArBillId, this.finArAdjustBillId, true);
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.finArBillId}, new Long[]{this.finArAdjustBillId}, true);
        FinArBillTestHelper.checkFinJournal(this.finArAdjustBillId);

        DynamicObject finBill = this.getFinBill(this.finArBillId);
        FinArBillTestChecker.validateHeadSettleAmt(finBill,
                BigDecimal.valueOf(600), BigDecimal.valueOf(600),
                BigDecimal.valueOf(1400), BigDecimal.valueOf(1400));

        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");

        // The detail lines still show 300 each, not 200 and 400: in this organisation the 600 is
        // expected to be split evenly across the lines, not by the amounts entered per line.
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(300), BigDecimal.valueOf(700));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(300), BigDecimal.valueOf(700));

        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(300), BigDecimal.valueOf(300), BigDecimal.valueOf(700), BigDecimal.valueOf(700));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(300), BigDecimal.valueOf(300), BigDecimal.valueOf(700), BigDecimal.valueOf(700));

        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // Plan row 0 takes all 600, which leaves 400 free there, while row 1 is untouched.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(600), BigDecimal.valueOf(400));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(0), BigDecimal.valueOf(1000));

        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(600), BigDecimal.valueOf(600), BigDecimal.valueOf(400), BigDecimal.valueOf(400));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));

    }

    public void partPushTest4() {
        // Pushes -800 and -600, -1400 in all, which with the earlier 600 reaches 2000, so the
        // source is expected to reach its finished state.
        this.finArAdjustBillId2 = pushAdjust(new BigDecimal(-800), new BigDecimal(-600));
        this.assertSettleRecordExist(this.finArBillId,  this.finArAdjustBillId2, true);
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.finArBillId}, new Long[]{this.finArAdjustBillId2}, true);
        FinArBillTestHelper.checkFinJournal(this.finArAdjustBillId2);

        assetFinishedStatus(this.finArBillId);
    }

    public void partPushDeleteTest3() {
        // Deletes the first adjustment (600), which leaves the second one's 1400.
        this.deleteBill("ar_finarbill", this.finArAdjustBillId);
        this.assertSettleRecordExist(this.finArBillId, this.finArAdjustBillId, false);
        FinArBillTestHelper.checkJournalExists(this.finArAdjustBillId, false);

        DynamicObject finBill = this.getFinBill(this.finArBillId);
        FinArBillTestChecker.validateHeadSettleAmt(finBill,
                BigDecimal.valueOf(1400), BigDecimal.valueOf(1400),
                BigDecimal.valueOf(600), BigDecimal.valueOf(600));

        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");

        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(700), BigDecimal.valueOf(300));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(700), BigDecimal.valueOf(300));

        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(700), BigDecimal.valueOf(700), BigDecimal.valueOf(300), BigDecimal.valueOf(300));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(700), BigDecimal.valueOf(700), BigDecimal.valueOf(300), BigDecimal.valueOf(300));

        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // Unlike partPushDeleteTest1, the plan rows keep where the remaining 1400 went when it was
        // pushed: the last 400 of row 0 and all 1000 of row 1.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(400), BigDecimal.valueOf(600));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(0));

        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(400), BigDecimal.valueOf(400), BigDecimal.valueOf(600), BigDecimal.valueOf(600));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(0), BigDecimal.valueOf(0));

    }

    public void partPushDeleteTest4() {
        // Deleting the second adjustment as well must return the source to its initial state.
        this.deleteBill("ar_finarbill", this.finArAdjustBillId2);
        assetInitStatus(this.finArBillId);
    }

    /**
     * 下推调整单，设置分录金额后保存、提交、审核，返回调整单id
     */
    private long pushAdjust(BigDecimal entryAmt1, BigDecimal entryAmt2) {

        // 进行下推生成调整单
        List<DynamicObject> adjustBillList = BOTPHelper.push(
                "ar_finarbill", "ar_finarbill", "646772185041512448",
                Collections.singletonList(this.finArBillId));

        // Pushing from a single source id with this rule must give exactly one target bill; any
        // other count fails the test before amounts are set.
        KDAssert.assertEquals(1, adjustBillList.size());

        DynamicObject adjustBill = FinArBillTestHelper.setEntryAmount(adjustBillList.get(0), new BigDecimal[]{entryAmt1, entryAmt2});
        // 设置调整类型
        adjustBillList.get(0).set("adjusttype", "adjustinv");
        // Save uses the full object, then submit and audit use its primary key, in that order.
        // Each result is asserted, so a rejected step stops the test before an id is returned.
        OperationResult result = OperationServiceHelper.executeOperate(
                "save", "ar_finarbill",
                new DynamicObject[]{adjustBill}, OperateOption.create());
        OperationHelper.assertResult(result);

        // 提交
        OperationResult result1 = OperationServiceHelper.executeOperate(
                "submit", "ar_finarbill",
                new Object[]{adjustBill.getPkValue()}, OperateOption.create());
        OperationHelper.assertResult(result1);

        // 审核
        OperationResult result2 = OperationServiceHelper.executeOperate(
                "audit", "ar_finarbill",
                new Object[]{adjustBill.getPkValue()}, OperateOption.create());
        OperationHelper.assertResult(result2);

        // The returned id is what the tests pass to the settlement and journal checkers and later
        // to deleteBill.
        return adjustBill.getLong("id");
    }

    /**
     * Looks up settlement records linking the source to the adjustment, with the helper's third
     * argument fixed to true, and passes only when their presence matches expected; the message
     * describes the mismatch found.
     */
    private void assertSettleRecordExist(long mainBillId, long assetBillId, boolean expected) {
        boolean exists = SettleRecordTestHelper.exists(new Long[]{mainBillId}, new Long[]{assetBillId}, true);
        if (expected) {
            assertTrue("结算记录不存在", exists);
        } else {
            assertFalse("结算记录存在", exists);
        }
    }

    /**
     * Every adjustment deleted here has been audited by pushAdjust, so it is unaudited before
     * delete runs; each result is asserted, so a rejected unaudit stops the test before delete is
     * tried.
     */
    @Override
    protected void deleteBill(String entityName, long billId) {
        OperationResult result = OperationServiceHelper.executeOperate(
                "unaudit", entityName,
                new Object[]{billId}, OperateOption.create());
        OperationHelper.assertResult(result);

        OperationResult result1 = OperationServiceHelper.executeOperate(
                "delete", entityName,
                new Object[]{billId}, OperateOption.create());
        OperationHelper.assertResult(result1);
    }
}
