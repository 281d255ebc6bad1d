/*
 * Runs an end-to-end scenario in which two receivable bills are pushed together into one receipt
 * bill, and checks the receivables' lock and settlement amounts after save, receipt confirmation,
 * cancellation of receipt and deletion. The tests share state through the four id fields, so each
 * test relies on ids set by earlier tests and on the sequence given by the TestMethod numbers.
 * Tests 1 to 8 work on the two local-currency bills built in initData; test 9 replaces both ids
 * with US dollar bills, and tests 9 to 18 use those. Each paired scenario pushes two receipts of
 * 500 per entry against detail rows of 1000, so the first receipt leaves each row half covered and
 * the second covers the rest. Four private helpers wrap the receipt steps: pushAndSaveCas creates
 * and saves a receipt, auditCas marks it audited, receive confirms it and cancel reverses the
 * confirmation.
 */
package kd.fi.arapcommon.unittest.scene.process.arfin;

import java.math.BigDecimal;
import java.util.Arrays;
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
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.CasRecTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

/**
 * 应收单（本位币/非本位币）下推收款单，部分收款跟踪执行情况
 */
public class AR018_008_CasRecFinArTest extends FinBillBaseTest {

    /**
     * 收款单id
     */
    private long casRecBillId;
    /**
     * Id of the second receipt in each scenario. partPushSaveTest2 and planPartPushSaveTest4 set
     * it, and the later confirm, cancel and delete tests act on it, while casRecBillId holds the
     * first receipt.
     */
    private long casRecBillId2;
    /**
     * 应收单id（2条分录*1000）
     */
    private long cacheFinArBillId1;
    /**
     * Id of the second receivable. Together with cacheFinArBillId1 it forms the source list of
     * every push. planPartPushSaveTest3 overwrites both ids with US dollar bills, so tests after
     * it no longer touch the local-currency pair.
     */
    private long cacheFinArBillId2;

    /**
     * Runs the base setup, then creates the two local-currency receivables used by tests 1 to 8.
     * Both use CNY at rate 1, the detail-init organisation and two rows built from the arrays {10,
     * 10} and {100, 100}. At rate 1, local and transaction amounts are equal, which is why the
     * local-currency checks later repeat each figure twice.
     */
    @Override
    public void initData() {
        // The inherited setup runs first, so its state is in place before any bill is created.
        super.initData();
        // =================创建应收单1（本位币）=================
        // 应收单头数据
        FinArBillDataVO header = new FinArBillDataVO();
        // The currency id is read from the base-data provider rather than fixed, so the bill uses
        // whatever CNY record that provider returns.
        header.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"));
        header.setExchangerate(BigDecimal.valueOf(1));
        header.setOrg(BaseDataTestProvider.getDetailInitOrg());
        // Each bill gets its own bill number: AR_018_008-TEST-1 here and AR_018_008-TEST-2 for the
        // second.
        header.setBillNo("AR_018_008-TEST-1");
        // Two detail rows. The lock checks later show 1000 per row (500 locked plus 500 open after
        // the first push), so each bill totals 2000.
        DynamicObject finArBill1 = FinArBillTestDataProvider.createAR018FinBill(header,
                new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        // Only the id is kept. Every check reloads the bill through getFinBill, so it reads the
        // saved state rather than this in-memory object.
        this.cacheFinArBillId1 = finArBill1.getLong("id");

        // =================创建应收单2（本位币）=================
        FinArBillDataVO header1 = new FinArBillDataVO();
        // The second receivable is built from the same currency, rate, organisation and row
        // arrays, so every check below expects identical figures for both bills.
        header1.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"));
        header1.setExchangerate(BigDecimal.valueOf(1));
        header1.setOrg(BaseDataTestProvider.getDetailInitOrg());
        header1.setBillNo("AR_018_008-TEST-2");
        DynamicObject finArBill2 = FinArBillTestDataProvider.createAR018FinBill(header1,
                new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        // This id and cacheFinArBillId1 are the two source ids passed to every push in tests 1 to
        // 8.
        this.cacheFinArBillId2 = finArBill2.getLong("id");
    }

    /**
     * 物料行下推-部分收款1校验
     */
    @DisplayName("物料行下推-部分收款单1校验")
    @Test
    @TestMethod(1)
    public void partPushSaveTest1() {
        // Pushes the first receipt with settleModel 1: 500 received per entry, plus 100 discount
        // and 100 charge per entry. The arrays hold four values, one per receipt entry, matching
        // the two rows of each of the two receivables. After the save, each 1000 detail row should
        // show 500 locked and 500 open. The plan rows show the bill's 1000 locked entirely on plan
        // row 0, with plan row 1 untouched, so under this model the lock fills plan rows in order.
        this.casRecBillId = pushAndSaveCas(1, new BigDecimal[]{BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100)}, new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        // finarbill1
        {
            // Reloaded after the save so the lock written by the push is visible. Each lock check
            // takes two amounts that sum to the row total of 1000: locked first, then open.
            DynamicObject finArBill = getFinBill(this.cacheFinArBillId1);
            // 详情
            DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
            // 500 of this row's 1000 is locked by the receipt entry that received 500.
            FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            // 计划
            DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
            // Plan row 0 absorbs the whole 1000 locked on this bill (500 from each detail row),
            // and plan row 1 keeps its 1000 free.
            FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
            FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        }
        // finarbill2
        {
            // The second receivable gets the same split, because its two receipt entries also
            // carry 500 each.
            DynamicObject finArBill2 = getFinBill(this.cacheFinArBillId2);
            // 详情
            DynamicObjectCollection detailEntries = finArBill2.getDynamicObjectCollection("entry");
            // Same 500 locked and 500 open on each detail row as the first bill.
            FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            // 计划
            DynamicObjectCollection planEntries2 = finArBill2.getDynamicObjectCollection("planentity");
            // Again plan row 0 takes the full 1000 and plan row 1 stays open.
            FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
            FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        }
    }

    /**
     * 物料行下推-部分收款2校验
     */
    @DisplayName("物料行下推-部分收款单2校验")
    @Test
    @TestMethod(2)
    public void partPushSaveTest2() {
        // Pushes the second receipt from the same two receivables: 500 per entry and no discount
        // or charge. The first receipt already locks 500 of each 1000 row, so this push covers the
        // remaining 500. Afterwards every detail row and both plan rows read 1000 locked and 0
        // open.
        this.casRecBillId2 = pushAndSaveCas(1, new BigDecimal[]{BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500)},
                new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO}, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        // finarbill1
        {
            // The bill is reloaded so the lock added by the second save is visible.
            DynamicObject finArBill = getFinBill(this.cacheFinArBillId1);
            // 详情
            DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
            // 500 locked by the first receipt plus 500 by this one gives 1000 locked and nothing
            // open.
            FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);
            // 计划
            DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
            // Plan row 1 now takes the 1000 this push locks, since plan row 0 was filled by the
            // first receipt.
            FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
            FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        }
        // finarbill2
        {
            // The second bill shows the same fully locked state.
            DynamicObject finArBill2 = getFinBill(this.cacheFinArBillId2);
            // 详情
            DynamicObjectCollection detailEntries = finArBill2.getDynamicObjectCollection("entry");
            // Each detail row is fully locked: 1000 locked, 0 open.
            FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);
            // 计划
            DynamicObjectCollection planEntries = finArBill2.getDynamicObjectCollection("planentity");
            // Both plan rows of the second bill are fully locked as well.
            FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
            FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        }
    }

    /**
     * 部分收款1确认收款校验
     */
    @DisplayName("部分收款单1确认收款校验")
    @Test
    @TestMethod(3)
    public void partPushCasTest1() throws InterruptedException {
        // Audits, then confirms the first receipt. auditCas runs first so the receipt carries
        // audited status when receivingrec executes.
        auditCas(this.casRecBillId);
        // The receipt confirmation that should write settled amounts back to both receivables and
        // create settlement records.
        receive(this.casRecBillId);
        // Fixed ten-second pause before the bills are reloaded. It gives processing started by the
        // confirmation time to write the settled amounts; the checks below read whatever is
        // persisted after the pause.
        Thread.sleep(10000);
        // finarbill1
        {
            // The four head figures are settled in transaction currency, settled in local
            // currency, open in transaction currency and open in local currency. The US dollar
            // tests confirm this order: 1000 pairs with 6372.5. At rate 1 each pair is equal, here
            // 1000 settled and 1000 open out of 2000.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId1);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            // Each 1000 detail row is half settled: 500 settled and 500 open, in both currencies.
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            // Settlement follows the same order as the lock: plan row 0 is fully settled at 1000,
            // and plan row 1 is still fully open.
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
        }
        // finarbill2
        {

            // For the second bill only the detail and plan rows are checked; they match the first
            // bill.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId2);
            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            // Half of each detail row is settled, the same as on the first bill.
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            // Again plan row 0 is settled and plan row 1 is open.
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
        }
        // 结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.cacheFinArBillId1}, new Long[]{this.casRecBillId}, true);
        // Settlement records must exist between each receivable and the first receipt. Each bill
        // is paired with the receipt in its own call, one bill id at a time.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.cacheFinArBillId2}, new Long[]{this.casRecBillId}, true);
    }

    /**
     * 部分收款2确认收款校验
     */
    @DisplayName("部分收款单2确认收款校验")
    @Test
    @TestMethod(4)
    public void partPushCasTest2() throws InterruptedException {
        // Confirms the second receipt, which pays the remaining 500 of every row. Both receivables
        // should then pass the inherited finished-status check instead of the field-by-field
        // checks used for the first receipt.
        auditCas(this.casRecBillId2);
        receive(this.casRecBillId2);
        // Same ten-second pause as in partPushCasTest1 before the bills are inspected.
        Thread.sleep(10000);
        // assetFinishedStatus is inherited. It replaces the per-row checks here because each bill
        // should now be fully settled at 2000.
        assetFinishedStatus(this.cacheFinArBillId1);
        assetFinishedStatus(this.cacheFinArBillId2);
        // 结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.cacheFinArBillId1}, new Long[]{this.casRecBillId2}, true);
        // Settlement records must now also link each bill to the second receipt.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.cacheFinArBillId2}, new Long[]{this.casRecBillId2}, true);
    }

    /**
     * 部分收款1取消收款校验
     */
    @DisplayName("部分收款单1取消收款校验")
    @Test
    @TestMethod(5)
    public void partPushCancelTest1() throws InterruptedException {
        // Cancels confirmation of the first receipt only. The expected figures equal those after
        // the first confirmation (1000 settled and 1000 open per bill), because the second receipt
        // still keeps 1000 settled on each bill. Plan row 0 reads as settled again, so the
        // remaining settled 1000 sits on the first plan row.
        cancel(this.casRecBillId);
        Thread.sleep(10000);
        // finarbill1
        {
            // The head still shows 1000 settled and 1000 open: the second receipt's 500 per row
            // accounts for all of it.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId1);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            // Each detail row stays at 500 settled and 500 open.
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            // The settled 1000 is reported on plan row 0, and plan row 1 is open.
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
        }
        // finarbill2
        {
            // The second bill keeps the same half-settled figures.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId2);
            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
        }
        // 结算记录
        SettleRecordTestChecker.checkNotExist(new Long[]{this.cacheFinArBillId1}, new Long[]{this.casRecBillId}, true);
        // Only the records for the first receipt are checked for absence here; the second
        // receipt's records are checked in the next test.
        SettleRecordTestChecker.checkNotExist(new Long[]{this.cacheFinArBillId2}, new Long[]{this.casRecBillId}, true);
    }

    /**
     * 部分收款2取消收款校验
     */
    @DisplayName("部分收款单2取消收款校验")
    @Test
    @TestMethod(6)
    public void partPushCancelTest2() throws InterruptedException {
        // Cancels the second receipt, the last confirmation still in force. Both bills return to
        // nothing settled: head 0 settled and 2000 open, and every detail and plan row 1000 open.
        cancel(this.casRecBillId2);
        Thread.sleep(10000);

        // finarbill1
        {
            // The head check expects 0 settled and 2000 open, 2000 in local currency as well at
            // rate 1.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId1);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(2000), BigDecimal.valueOf(2000));
            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            // Each detail row goes back to its full 1000 open.
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            // Both plan rows are fully open, including plan row 0, which held the settled amount
            // before.
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
        }
        // finarbill2
        {
            // The second bill is reset the same way, head included.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId2);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(2000), BigDecimal.valueOf(2000));
            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
        }
        // 结算记录
        SettleRecordTestChecker.checkNotExist(new Long[]{this.cacheFinArBillId1}, new Long[]{this.casRecBillId2}, true);
        // With both receipts cancelled, no settlement record remains between either bill and the
        // second receipt.
        SettleRecordTestChecker.checkNotExist(new Long[]{this.cacheFinArBillId2}, new Long[]{this.casRecBillId2}, true);
    }

    /**
     * 部分收款1删除校验
     */
    @DisplayName("部分收款单1删除校验")
    @Test
    @TestMethod(7)
    public void partPushDeleteTest1() {
        // Deletes the first receipt. This test runs after both cancels, so test 5 has already
        // confirmed that no settlement records remain for this receipt. Deleting it frees its
        // lock: each detail row goes back to 500 locked and 500 open, now held only by the second
        // receipt.
        deleteBill("cas_recbill", this.casRecBillId);
        // Reloaded after the delete so the released lock is visible.
        DynamicObject finArBill = getFinBill(this.cacheFinArBillId1);
        // 详情
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        // 计划
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        // The remaining 1000 locked per bill is reported on plan row 0, where the first push had
        // put it, even though it now belongs to the second receipt.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));

        // The second bill must show the same release.
        DynamicObject finArBill2 = getFinBill(this.cacheFinArBillId2);
        // 详情
        DynamicObjectCollection detailEntries2 = finArBill2.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        // 计划
        DynamicObjectCollection planEntries2 = finArBill2.getDynamicObjectCollection("planentity");
        // Same plan layout as the first bill: 1000 locked on row 0, row 1 free.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));

    }

    /**
     * 部分收款2删除校验
     */
    @DisplayName("部分收款单2删除校验")
    @Test
    @TestMethod(8)
    public void partPushDeleteTest2() {
        // Deletes the second receipt. After this no receipt references the bills, so the inherited
        // initial-status check is used instead of per-row lock checks.
        deleteBill("cas_recbill", this.casRecBillId2);
        // 锁定
        {
            // Both local-currency bills are checked with the same inherited helper.
            assetInitStatus(this.cacheFinArBillId1);
            assetInitStatus(this.cacheFinArBillId2);
        }
    }


    /**
     * 异币别部分收款3保存校验
     */
    @DisplayName("计划行下推-异币别部分收款单3保存校验")
    @Test
    @TestMethod(9)
    public void planPartPushSaveTest3() {
        // ==创建应收单1==
        // 单据
        FinArBillDataVO header = new FinArBillDataVO();
        // Starts the foreign-currency half of the scenario. Builds two new US dollar receivables
        // at rate 6.3725 under the plan-init organisation and overwrites both cached receivable
        // ids with them, so tests 10 to 18 operate on these bills. Then pushes the first receipt
        // with settleModel 2 and the same 500, 100, 100 arrays as test 1. The lock is now spread
        // over both plan rows, 500 locked and 500 open on each, whereas in test 1 plan row 0 took
        // all 1000.
        header.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"));
        // At 6.3725, a 1000 row converts to 1000 × 6.3725 = 6372.5 in local currency and 500
        // converts to 3186.25. These are the local figures the confirm tests below expect.
        header.setExchangerate(BigDecimal.valueOf(6.3725));
        // The organisation comes from getPlanInitOrg, not getDetailInitOrg as in initData.
        header.setOrg(BaseDataTestProvider.getPlanInitOrg());
        header.setBillNo("AR_018_008-USD-TEST-1");
        DynamicObject finArBill1 = FinArBillTestDataProvider.createAR018FinBill(header,
                new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        // Replacing the id here leaves the local-currency bills from initData unreferenced by
        // later tests.
        this.cacheFinArBillId1 = finArBill1.getLong("id");

        // ==创建应收单2==
        FinArBillDataVO header1 = new FinArBillDataVO();
        // The second US dollar bill uses the same currency, rate, organisation and rows as the
        // first.
        header1.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"));
        header1.setExchangerate(BigDecimal.valueOf(6.3725));
        header1.setOrg(BaseDataTestProvider.getPlanInitOrg());
        header1.setBillNo("R_018_008-USD-TEST-2");
        DynamicObject finArBill2 = FinArBillTestDataProvider.createAR018FinBill(header1,
                new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        // From here on both cached ids point at the US dollar bills.
        this.cacheFinArBillId2 = finArBill2.getLong("id");

        // settleModel 2 selects the second conversion rule in pushAndSaveCas.
        this.casRecBillId = pushAndSaveCas(2, new BigDecimal[]{BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100)}, new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        // finarbill
        {
            // finarbill1 单据锁定
            {
                // 详情
                DynamicObject finArBill = getFinBill(this.cacheFinArBillId1);
                // Detail rows lock the same 500 per row as in test 1; only the plan layout
                // differs.
                DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
                FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
                FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
                // 计划
                DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
                // 500 locked per plan row: the 1000 locked on this bill is split evenly instead of
                // filling row 0 first.
                FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
                FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            }
            // finarbill2 单据锁定
            {
                // Assigns the reloaded bill to the local created above, replacing the object
                // returned at creation.
                finArBill2 = getFinBill(this.cacheFinArBillId2);
                DynamicObjectCollection detailEntries2 = finArBill2.getDynamicObjectCollection("entry");
                FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
                FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
                // 计划
                DynamicObjectCollection planEntries2 = finArBill2.getDynamicObjectCollection("planentity");
                // The second bill's plan rows show the same even split.
                FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
                FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
            }
        }
    }

    /**
     * 计划行下推-异币别部分收款4保存校验
     */
    @DisplayName("计划行下推-异币别部分收款单4保存校验")
    @Test
    @TestMethod(10)
    public void planPartPushSaveTest4() {
        // Pushes the second foreign-currency receipt with 500 per entry and zero discount and
        // charge, covering the open half of each row. Both detail rows and both plan rows then
        // read 1000 locked and nothing open.
        this.casRecBillId2 = pushAndSaveCas(2, new BigDecimal[]{BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500)},
                new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO}, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

        // finarbill
        {
            // finarbill1 单据锁定
            {
                // The bill is reloaded after the second save.
                DynamicObject finArBill = getFinBill(this.cacheFinArBillId1);
                DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
                FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
                FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);
                // 计划
                DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
                // Each plan row adds this push's 500 to the 500 from the first receipt, giving
                // 1000 locked and 0 open.
                FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
                FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);
            }
            // finarbill2 单据锁定
            {
                // The second bill is fully locked in the same way.
                DynamicObject finArBill2 = getFinBill(this.cacheFinArBillId2);
                DynamicObjectCollection detailEntries2 = finArBill2.getDynamicObjectCollection("entry");
                FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
                FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);
                // 计划
                DynamicObjectCollection planEntries2 = finArBill2.getDynamicObjectCollection("planentity");
                FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
                FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);
            }
        }
    }


    /**
     * 部分收款3确认收款校验
     */
    @DisplayName("部分收款单3确认收款校验")
    @Test
    @TestMethod(11)
    public void planPartPushCasTest3() throws InterruptedException {
        // Audits and confirms the first foreign-currency receipt, then waits as in the
        // local-currency tests. Half of each bill is settled afterwards; transaction amounts match
        // test 3, while local amounts carry the rate.
        auditCas(this.casRecBillId);
        receive(this.casRecBillId);
        Thread.sleep(10000);
        // finarbill1
        {
            // Head: 1000 settled and 1000 open in US dollars, each 1000 × 6.3725 = 6372.5 in local
            // currency.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId1);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));

            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            // Each detail row: 500 settled and 500 open, each 500 × 6.3725 = 3186.25 in local
            // currency.
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            // Plan rows split settlement evenly, 500 settled and 500 open on each, in line with
            // the even lock under settleModel 2.
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        }

        // finarbill2
        {
            // The second bill shows identical figures, head included.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId2);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));

            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        }

        // 结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.cacheFinArBillId1}, new Long[]{this.casRecBillId}, true);
        // Records for the first receipt must exist against both bills.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.cacheFinArBillId2}, new Long[]{this.casRecBillId}, true);

    }

    /**
     * 部分收款4确认收款校验
     */
    @DisplayName("部分收款单4确认收款校验")
    @Test
    @TestMethod(12)
    public void planPartPushCasTest4() throws InterruptedException {
        // Confirms the second foreign-currency receipt. Each bill is then fully settled: head 2000
        // settled, 2000 × 6.3725 = 12745.0 in local currency, and nothing open.
        auditCas(this.casRecBillId2);
        receive(this.casRecBillId2);
        Thread.sleep(10000);
        // finarbill1
        {
            // Unlike test 4, these bills are checked field by field rather than with the
            // finished-status helper.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId1);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(2000), BigDecimal.valueOf(12745.0), BigDecimal.ZERO, BigDecimal.ZERO);

            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            // Each detail row: 1000 settled, 6372.5 in local currency, 0 open.
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            // Both plan rows are fully settled as well.
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
        }

        // finarbill2
        {
            // The second bill is fully settled with the same figures.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId2);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(2000), BigDecimal.valueOf(12745.0), BigDecimal.ZERO, BigDecimal.ZERO);

            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
        }
        // 结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.cacheFinArBillId1}, new Long[]{this.casRecBillId2}, true);
        // Settlement records must now link each bill to the second receipt too.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{this.cacheFinArBillId2}, new Long[]{this.casRecBillId2}, true);
    }

    /**
     * 部分收款3取消收款校验
     */
    @DisplayName("部分收款单3取消收款校验")
    @Test
    @TestMethod(13)
    public void planPartPushCancelTest3() throws InterruptedException {
        // Cancels the first foreign-currency receipt. The second receipt keeps 1000 settled per
        // bill, so the figures return to the half-settled state of test 11: 1000 settled (6372.5
        // local) and the same amount open.
        cancel(this.casRecBillId);
        Thread.sleep(10000);

        // finarbill1
        {
            // The head expects 1000 and 6372.5 settled, and 1000 and 6372.5 open.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId1);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));

            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            // Each detail row returns to 500 settled and 500 open, 3186.25 in local currency.
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            // Plan rows stay at 500 settled each, so the remaining settlement is still spread
            // evenly.
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        }
        // finarbill2
        {
            // The second bill returns to the same half-settled figures.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId2);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));

            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        }
        // 结算记录
        SettleRecordTestChecker.checkNotExist(new Long[]{this.cacheFinArBillId1}, new Long[]{this.casRecBillId}, true);
        // No records may remain between either bill and the first receipt.
        SettleRecordTestChecker.checkNotExist(new Long[]{this.cacheFinArBillId2}, new Long[]{this.casRecBillId}, true);

    }

    /**
     * 部分收款4取消收款校验
     */
    @DisplayName("部分收款单4取消收款校验")
    @Test
    @TestMethod(14)
    public void planPartPushCancelTest4() throws InterruptedException {
        // Cancels the second foreign-currency receipt, leaving both bills fully open: head 0
        // settled, with 2000 (12745.0 local) open.
        cancel(this.casRecBillId2);
        // The pause here is five seconds before the bills are reloaded.
        Thread.sleep(5000);

        // finarbill1
        {
            // Head: nothing settled, the full 2000 open, 12745.0 in local currency.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId1);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(2000), BigDecimal.valueOf(12745.0));

            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            // Each detail row is back to 1000 open, 6372.5 in local currency.
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            // Both plan rows are fully open again.
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        }

        // finarbill2
        {
            // The second bill is fully open in the same way.
            DynamicObject finBill = getFinBill(this.cacheFinArBillId2);
            // 单据
            FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(2000), BigDecimal.valueOf(12745.0));

            // 详情
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
            FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
            // 计划
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
            FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        }
        // 结算记录
        SettleRecordTestChecker.checkNotExist(new Long[]{this.cacheFinArBillId1}, new Long[]{this.casRecBillId2}, true);
        // Settlement records for the second receipt must be gone as well.
        SettleRecordTestChecker.checkNotExist(new Long[]{this.cacheFinArBillId2}, new Long[]{this.casRecBillId2}, true);

    }

    /**
     * 部分收款3删除校验
     */
    @DisplayName("部分收款单3删除校验")
    @Test
    @TestMethod(15)
    public void planPartPushDeleteTest3() {
        // Deleting the cancelled first receipt releases its lock. The second receipt's 500 per row
        // stays, so every detail and plan row reads 500 locked and 500 open, the even split of
        // settleModel 2.
        deleteBill("cas_recbill", this.casRecBillId);

        // Reloaded after the delete to read the released lock.
        DynamicObject finArBill = getFinBill(this.cacheFinArBillId1);
        // 详情
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        // 计划
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        // Unlike test 7, the remaining lock stays spread at 500 per plan row.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));

        // The second bill keeps the same 500 and 500 split.
        DynamicObject finArBill2 = getFinBill(this.cacheFinArBillId2);
        // 详情
        DynamicObjectCollection detailEntries2 = finArBill2.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        // 计划
        DynamicObjectCollection planEntries2 = finArBill2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
    }

    /**
     * 部分收款4删除校验
     */
    @DisplayName("部分收款单2删除校验")
    @Test
    @TestMethod(16)
    public void planPartPushDeleteTest4() {
        // Deleting the second receipt releases the rest: every detail and plan row of both bills
        // reads 0 locked and 1000 open. This unlocked state is what test 17 pushes from.
        deleteBill("cas_recbill", this.casRecBillId2);

        // Reloaded so the last release is visible.
        DynamicObject finArBill = getFinBill(this.cacheFinArBillId1);
        // 详情
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        // 计划
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        // Both plan rows are fully free.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));

        // The second bill is fully unlocked too.
        DynamicObject finArBill2 = getFinBill(this.cacheFinArBillId2);
        // 详情
        DynamicObjectCollection detailEntries2 = finArBill2.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        // 计划
        DynamicObjectCollection planEntries2 = finArBill2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
    }

    /**
     * 全部下推收款单-手工反结算
     */
    @DisplayName("全部下推收款单-手工反结算")
    @Test
    @TestMethod(17)
    public void fullPushCasRecSettle() {
        // Pushes a receipt for the full 1000 per entry with settleModel 2 and no discount or
        // charge, reusing casRecBillId, then audits and confirms it. The settlement records it
        // creates are flagged isvoucher, saved, and then reversed by the unsettle operation on
        // ar_settlerecord. Afterwards every row should be fully unlocked, and the record count
        // should grow, showing that reversing records were added.
        this.casRecBillId = pushAndSaveCas(2, new BigDecimal[]{BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000)},
                new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO}, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        auditCas(this.casRecBillId);
        receive(this.casRecBillId);

        // Loads the records linking either bill to this receipt; at least one must exist for the
        // unsettle to be exercised.
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[]{this.cacheFinArBillId1, this.cacheFinArBillId2}, new Long[]{this.casRecBillId}, true);
        // With no records the test stops here with the given message, before the loop and the
        // unsettle.
        assertTrue("结算记录未生成", settleRecords.length > 0);
        // 确认收款-标记结算记录为凭证生成
        for (DynamicObject settleRecord : settleRecords) {
            // The flag is set on every loaded record before the unsettle; casRec5Delete clears it
            // again before cancelling.
            settleRecord.set("isvoucher", Boolean.TRUE);
        }
        // A direct data save of the flag change; no operation runs on the records.
        SaveServiceHelper.save(settleRecords);

        // Collects the record ids into an Object array, the form executeOperate takes for ids.
        Object[] settleRecordIds = Arrays.stream(settleRecords).map(settleRecord -> settleRecord.getLong("id")).toArray();
        // Unsettle runs on all records in one call, and its result goes to
        // OperationHelper.assertResult like every operation in this class.
        OperationResult result = OperationServiceHelper.executeOperate("unsettle", "ar_settlerecord", settleRecordIds, OperateOption.create());
        OperationHelper.assertResult(result);


        // Reloaded after the unsettle to read the lock state it leaves.
        DynamicObject finArBill = getFinBill(this.cacheFinArBillId1);
        // 详情
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        // Each detail row shows 0 locked and 1000 open, the same state as after test 16, so the
        // receipt no longer holds any lock on the bills.
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        // 计划
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        // Both plan rows are back to fully open.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));

        // The second bill is checked the same way.
        DynamicObject finArBill2 = getFinBill(this.cacheFinArBillId2);
        // 详情
        DynamicObjectCollection detailEntries2 = finArBill2.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        // 计划
        DynamicObjectCollection planEntries2 = finArBill2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        // 检验结算记录，生成对应红冲
        DynamicObject[] settleRecords1 = SettleRecordTestHelper.loadData(new Long[]{this.cacheFinArBillId1, this.cacheFinArBillId2}, new Long[]{this.casRecBillId}, true);
        // The second load uses the same bill and receipt ids. A longer array than before shows
        // that reversing records were added, not that the originals were removed.
        assertTrue("未生成对应红冲结算记录", settleRecords1.length > settleRecords.length);
    }

    /**
     * 收款单删除
     */
    @DisplayName("收款单5删除")
    @TestMethod(18)
    @Test
    public void casRec5Delete() {
        // Removes the receipt from test 17. Reloads its settlement records, which now include the
        // reversing ones, clears isvoucher on each and saves, then cancels the receipt and deletes
        // it.
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[]{this.cacheFinArBillId1, this.cacheFinArBillId2}, new Long[]{this.casRecBillId}, true);
        // The reload must find records, as the unsettle in test 17 added to them rather than
        // removing them.
        assertTrue("结算记录未生成", settleRecords.length > 0);
        // 取消结算记录的凭证生成标记
        for (DynamicObject settleRecord : settleRecords) {
            // Cleared on every record, the original and the reversing ones alike, since the load
            // does not tell them apart.
            settleRecord.set("isvoucher", Boolean.FALSE);
        }
        SaveServiceHelper.save(settleRecords);
        // Cancel comes before delete, the same order the earlier tests followed before deleting a
        // receipt.
        cancel(this.casRecBillId);
        deleteBill("cas_recbill", this.casRecBillId);
    }


    /**
     * Pushes both cached receivables into receipt bills through BOTPHelper, using the conversion
     * rule chosen by settleModel. It expects exactly one receipt back, sets its business date and
     * per-entry amounts, saves it through the save operation and returns its id. settleModel 1
     * picks the first rule id; any other value picks the second, and every caller that does not
     * pass 1 passes 2.
     */
    private long pushAndSaveCas(int settleModel, BigDecimal[] entryAmtArray, BigDecimal[] entryDisCountArray, BigDecimal[] entryChargeArray) {
        // 下推收款单
        String ruleId = settleModel == 1 ? "440257677843523584" : "729653820493174784";
        // Source ids are passed in the order bill 1, bill 2, both taken from the current fields,
        // so the push always targets whichever pair the fields hold at that moment.
        List<DynamicObject> casRecBillList = BOTPHelper.push("ar_finarbill", "cas_recbill", ruleId,
                Arrays.asList(this.cacheFinArBillId1, this.cacheFinArBillId2));
        // Both receivables must merge into a single receipt; a split into two fails here, before
        // any amounts are set.
        KDAssert.assertTrue(casRecBillList.size() == 1);
        // Only this one receipt is filled and saved; its entries receive the four values of each
        // array.
        DynamicObject casRecBill = casRecBillList.get(0);
        // 实际收付款时间
        casRecBill.set("bizdate", DateUtils.parseDate("2021-12-11", "yyyy-MM-dd"));
        // 实收金额/现金折扣/手续费
        CasRecTestHelper.setEntryAmt(casRecBill, entryAmtArray, entryDisCountArray, entryChargeArray);
        // Saved through the save operation rather than SaveServiceHelper, unlike auditCas.
        OperationResult result = OperationServiceHelper.executeOperate("save", "cas_recbill", new DynamicObject[]{casRecBill}, OperateOption.create());
        // A failed save result goes to OperationHelper.assertResult before the id is read.
        OperationHelper.assertResult(result);
        // The id is read from the same object after the save; callers store it in casRecBillId or
        // casRecBillId2.
        return casRecBill.getLong("id");
    }

    /**
     * Marks a receipt audited by loading it, setting billstatus to C and storing it with a direct
     * data save; no audit operation is executed. Every confirmation in this class calls it just
     * before receive.
     */
    private void auditCas(long casRecBillId) {
        // Reloads the receipt by id so the status change applies to its saved state.
        DynamicObject casRecBill = BusinessDataServiceHelper.loadSingle(casRecBillId, "cas_recbill");
        casRecBill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{casRecBill});
    }

    /**
     * Runs the receivingrec operation on one receipt id. The confirm tests and test 17 call it
     * right after auditCas.
     */
    private void receive(long casRecBillId) {
        // The id goes in an Object array, the form executeOperate takes for ids.
        OperationResult result = OperationServiceHelper.executeOperate("receivingrec", "cas_recbill", new Object[]{casRecBillId}, OperateOption.create());
        OperationHelper.assertResult(result);
    }

    /**
     * Runs the cancelrec operation on one receipt id. The cancel tests call it and then check that
     * the settlement records are gone; casRec5Delete calls it before deleting the receipt.
     */
    private void cancel(long casRecBillId) {
        // The result goes to OperationHelper.assertResult, as with every operation in this class.
        OperationResult result = OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Object[]{casRecBillId}, OperateOption.create());
        OperationHelper.assertResult(result);
    }
}
