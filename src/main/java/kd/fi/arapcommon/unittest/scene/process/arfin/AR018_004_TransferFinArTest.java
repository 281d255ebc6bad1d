/*
 * Runs an ordered series of receivable debt-transfer tests. Two source finance bills are created.
 * Transfer-of-credit documents are built from them and run through the "transfer" operation. The
 * finance bills that operation generates are then audited, unaudited and deleted, and at each
 * stage the lock, settle, journal and settle-record figures of the source bills are asserted. The
 * numbered tests depend on running in order because they share four fields: the two source bill
 * ids and the two sets of generated bill ids. pushAndSaveTransfer builds each transfer with
 * setTransferEntry, and getTransferBillId then finds the new bills through BOTP links, leaving out
 * ids already recorded.
 */
package kd.fi.arapcommon.unittest.scene.process.arfin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.fi.arapcommon.util.EntityMetadataUtils;

import org.junit.Test;

/**
 * description:AR018-004-转移欠款单 针对分录行的校验测试
 */
public class AR018_004_TransferFinArTest extends FinBillBaseTest {
    /**
     * Ids of the finance bills generated by the "bijection" push in partSumPushAuditTest1 and
     * again in partSumPushAuditTest3. The delete tests numbered 3 and 7 read these ids back.
     * getTransferBillId also subtracts them, so later pushes do not report these bills as new.
     */
    private Set<Long> transferBillId1 = new HashSet<>(16);
    /**
     * Ids generated by the "sum" push in partDispersePushAuditTest2 and
     * partDispersePushAuditTest4. The delete tests numbered 4 and 8 consume them, and
     * getTransferBillId subtracts them in the same way as transferBillId1.
     */
    private Set<Long> transferBillId2 = new HashSet<>(16);
    /**
     * Source bill ids that pushAndSaveTransfer reloads and every assertion reads. initData sets
     * them to CNY bills, and partSumPushAuditTest3 overwrites them with USD bills, so tests
     * numbered 6 to 8 work on the USD pair.
     */
    private long cacheFinBillId1;
    private long cacheFinBillId2;
    @Override
    public void initData() {
        // The base setup runs first. The two CNY source bills that tests numbered 1 to 4 transfer
        // from are then built on the detail-init org.
        super.initData();
        // 创建本币单据
        FinArBillDataVO header = new FinArBillDataVO();
        // An exchange rate of 1 makes local amounts equal original amounts, which is why the CNY
        // assertions repeat each figure in both the amount and local-amount positions.
        header.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"));
        header.setExchangerate(BigDecimal.valueOf(1));
        header.setOrg(BaseDataTestProvider.getDetailInitOrg());
        // Each source bill gets its own bill number. setTransferEntry copies that number onto the
        // transfer rows as e_billno and p_billno.
        header.setBillNo("AR_018_004-TEST-1");
        // Both bills are built from the same two arrays. Later assertions treat each bill as two
        // detail rows and two plan rows worth 1000 each, for 2000 per bill: for example,
        // partDispersePushAuditTest4 expects a head of 2000 with every row fully locked.
        DynamicObject finArBill1 = FinArBillTestDataProvider.createAR018FinBill(header,
                new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        // Only the id is kept. pushAndSaveTransfer reloads the bill from storage, so each push
        // sees the amounts left by earlier tests.
        cacheFinBillId1 = finArBill1.getLong("id");

        FinArBillDataVO header1 = new FinArBillDataVO();
        header1.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"));
        header1.setExchangerate(BigDecimal.valueOf(1));
        header1.setOrg(BaseDataTestProvider.getDetailInitOrg());
        header1.setBillNo("AR_018_004-TEST-2");
        DynamicObject finArBill2 = FinArBillTestDataProvider.createAR018FinBill(header1,
                new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        cacheFinBillId2 = finArBill2.getLong("id");
    }

    /**
     * Pushes a "bijection" transfer from both CNY bills, taking 500 from every detail row. It
     * checks the locks before audit and the settle figures after audit. It then checks journals
     * and settle records. Its ids stay in transferBillId1 for partSumPushDeleteTest1.
     */
    @TestMethod(1)
    @DisplayName("按物料结算-部分按汇总债权转移1校验")
    @Test
    public void partSumPushAuditTest1() {
        // The four quantity/amount pairs are split two per source bill by pushAndSaveTransfer.
        // With isMaterial true, the quantity 5 is written onto each transfer row instead of the
        // source quantity.
        transferBillId1 = pushAndSaveTransfer("bijection",
                new BigDecimal[]{BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(5)},
                new BigDecimal[]{BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500)}, true);
        //单据状态校验
        checkTransferBill(transferBillId1);
        //检查锁定金额
        DynamicObject finBill = getFinBill(cacheFinBillId1);
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        // The lock figures are already split (500, 500) before any audit, so the transfer
        // operation itself locks the transferred 500 on each detail row.
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // On the plan rows, the 1000 taken from each bill is asserted wholly on the first plan row
        // as (1000, 0), while the second stays (0, 1000). This differs from the USD plan-org case,
        // where each plan row takes 500.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));

        // The second source bill is asserted with the same figures, because both bills were built
        // alike and received identical transfer rows.
        DynamicObject finBill2 = getFinBill(cacheFinBillId2);
        DynamicObjectCollection detailEntries2 = finBill2.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        DynamicObjectCollection planEntries2 = finBill2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        //债权转移结算表头、分录
        audit(transferBillId1);
        //检查凭证
        for (Long id : transferBillId1) {
            // Each generated bill is checked for its journal after audit; partSumPushDeleteTest1
            // later asserts the journals are gone.
            FinArBillTestHelper.checkFinJournal(id);
        }
        DynamicObject finBill3 = getFinBill(cacheFinBillId1);
        // Head settle figures come in two pairs, amount then local amount. Here 1000 of the 2000
        // sits in each pair, and the rate of 1 makes every local figure equal its amount.
        FinArBillTestChecker.validateHeadSettleAmt(finBill3, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000),
                BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
        DynamicObjectCollection detailEntries3 = finBill3.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries3.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries3.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        DynamicObjectCollection planEntries3 = finBill3.getDynamicObjectCollection("planentity");
        // The plan-row settle figures follow the same uneven split as the locks: plan row 0
        // carries the full 1000 and plan row 1 none.
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries3.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.ZERO, BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries3.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));

        // For the second bill after audit, only lock figures are asserted, and they still match
        // the pre-audit values.
        DynamicObject finBill4 = getFinBill(cacheFinBillId2);
        DynamicObjectCollection detailEntries4 = finBill4.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries4.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries4.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        DynamicObjectCollection planEntries4 = finBill4.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries4.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries4.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        //债权转移逻辑结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{cacheFinBillId1}, transferBillId1.toArray(new Long[]{}), true);
        // Settle records are checked pairwise, each source bill against the whole set of ids
        // generated by this push.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{cacheFinBillId2}, transferBillId1.toArray(new Long[]{}), true);
    }

    /**
     * Pushes a "sum" transfer of another 500 per row from the same CNY bills. Together with the
     * 1000 per bill from partSumPushAuditTest1, this brings each bill to 2000 transferred, and the
     * test then expects both source bills in finished status.
     */
    @TestMethod(2)
    @DisplayName("按物料结算-部分按分散债权转移2校验")
    @Test
    public void partDispersePushAuditTest2() {
        // getTransferBillId removes the ids already held in transferBillId1. The BOTP lookup also
        // returns the bills from the first push, so only this push's bills end up in
        // transferBillId2.
        transferBillId2 = pushAndSaveTransfer("sum",
                new BigDecimal[]{BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(5)},
                new BigDecimal[]{BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500)}, true);
        //单据状态校验
        checkTransferBill(transferBillId2);
        //债权转移结算表头、分录
        audit(transferBillId2);
        //检查凭证
        for (Long id : transferBillId2) {
            FinArBillTestHelper.checkFinJournal(id);
        }
        //校验结算完毕状态
        assetFinishedStatus(cacheFinBillId1);
        // Both source bills are checked for finished status only after the generated bills are
        // audited.
        assetFinishedStatus(cacheFinBillId2);
        //债权转移逻辑结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{cacheFinBillId1}, transferBillId2.toArray(new Long[]{}), true);
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{cacheFinBillId2}, transferBillId2.toArray(new Long[]{}), true);
    }

    /**
     * Reverses partSumPushAuditTest1 using the ids that test left in transferBillId1. It unaudits,
     * checks the journals are gone, deletes the bills, and then checks that no settle records
     * remain.
     */
    @TestMethod(3)
    @DisplayName("债权转移1删除校验")
    @Test
    public void partSumPushDeleteTest1() {
        // The generated bills belong to the same ar_finarbill entity as the source bills, so the
        // unaudit uses that entity name.
        unAuditBill("ar_finarbill", transferBillId1);
        //逻辑单据删除时校验凭证已删除
        for (Long id : transferBillId1) {
            // Journals are asserted absent right after the unaudit, before the delete runs.
            FinArBillTestHelper.checkJournalExists(id, false);
        }
        DynamicObject finBill3 = getFinBill(cacheFinBillId1);
        // After the unaudit, the first bill's settle figures are asserted with the same values
        // asserted after the audit in partSumPushAuditTest1.
        FinArBillTestChecker.validateHeadSettleAmt(finBill3, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000),
                BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
        DynamicObjectCollection detailEntries3 = finBill3.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries3.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries3.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        DynamicObjectCollection planEntries3 = finBill3.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries3.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.ZERO, BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries3.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));

        DynamicObject finBill4 = getFinBill(cacheFinBillId2);
        DynamicObjectCollection detailEntries4 = finBill4.getDynamicObjectCollection("entry");
        // For the second bill, settle figures are asserted here as well. partSumPushAuditTest1
        // only asserted its locks after audit.
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries4.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries4.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        DynamicObjectCollection planEntries4 = finBill4.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries4.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.ZERO, BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries4.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
        //删除转移单
        deleteTempBill("ar_finarbill", transferBillId1);
        //逻辑单据删除时校验金额
        DynamicObject finBill = getFinBill(cacheFinBillId1);
        // After the delete, the head settle figures and the (500, 500) detail locks are asserted
        // unchanged from before the delete.
        FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(1000), BigDecimal.valueOf(1000),
                BigDecimal.valueOf(1000), BigDecimal.valueOf(1000));
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // The plan-row lock split (1000, 0) and (0, 1000) is likewise asserted unchanged after the
        // delete.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));

        DynamicObject finBill2 = getFinBill(cacheFinBillId2);
        DynamicObjectCollection detailEntries2 = finBill2.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        DynamicObjectCollection planEntries2 = finBill2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        //校验逻辑结算记录
        SettleRecordTestChecker.checkNotExist(new Long[]{cacheFinBillId1}, transferBillId1.toArray(new Long[]{}), true);
        // The ids are still held in the field after their bills are deleted, so they can still be
        // used to confirm that no settle record links either source bill to them.
        SettleRecordTestChecker.checkNotExist(new Long[]{cacheFinBillId2}, transferBillId1.toArray(new Long[]{}), true);
    }

    /**
     * Reverses partDispersePushAuditTest2. Unlike partSumPushDeleteTest1, it deletes the bills
     * before checking the journals, and then expects both source bills back in initial status.
     */
    @TestMethod(4)
    @DisplayName("债权转移2删除校验")
    @Test
    public void partDispersePushDeleteTest2() {
        unAuditBill("ar_finarbill", transferBillId2);
        //删除转移单
        deleteTempBill("ar_finarbill", transferBillId2);
        //逻辑单据删除时校验凭证已删除
        for (Long id : transferBillId2) {
            FinArBillTestHelper.checkJournalExists(id, false);
        }
        //逻辑单据删除时校验状态
        assetInitStatus(cacheFinBillId1);
        // Both source bills are expected in initial status once this second set of generated bills
        // is gone.
        assetInitStatus(cacheFinBillId2);

        SettleRecordTestChecker.checkNotExist(new Long[]{cacheFinBillId1}, transferBillId2.toArray(new Long[]{}), true);
        SettleRecordTestChecker.checkNotExist(new Long[]{cacheFinBillId2}, transferBillId2.toArray(new Long[]{}), true);
    }

    /**
     * Builds a fresh USD pair on the plan-init org at rate 6.3725 and overwrites cacheFinBillId1
     * and cacheFinBillId2. It then pushes a "bijection" transfer of 500 per row, audits it, and
     * asserts the lock and settle figures. The ids go to transferBillId1 for
     * partSumPushDeleteTest3.
     */
    @TestMethod(5)
    @DisplayName("按计划行结算-异币别部分按分散债权转移3校验")
    @Test
    public void partSumPushAuditTest3() {
        // 创建外币单据
        FinArBillDataVO header = new FinArBillDataVO();
        header.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"));
        // This rate drives every local figure in tests numbered 5 to 8: 500 × 6.3725 = 3186.25,
        // 1000 × 6.3725 = 6372.5 and 2000 × 6.3725 = 12745.0.
        header.setExchangerate(BigDecimal.valueOf(6.3725));
        // The plan-init org is used here instead of the detail-init org. With it, the plan rows
        // are asserted to take 500 each rather than 1000 on the first row.
        header.setOrg(BaseDataTestProvider.getPlanInitOrg());
        header.setBillNo("AR_018_004-TEST-USD-1");
        DynamicObject finArBill1 = FinArBillTestDataProvider.createAR018FinBill(header,
                new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        // This replaces the CNY bill id. From here on, every push, reload and settle-record check
        // works on the USD bills.
        cacheFinBillId1 = finArBill1.getLong("id");

        FinArBillDataVO header1 = new FinArBillDataVO();
        header1.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"));
        header1.setExchangerate(BigDecimal.valueOf(6.3725));
        header1.setOrg(BaseDataTestProvider.getPlanInitOrg());
        header1.setBillNo("AR_018_004-TEST-USD-2");
        DynamicObject finArBill2 = FinArBillTestDataProvider.createAR018FinBill(header1,
                new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        cacheFinBillId2 = finArBill2.getLong("id");
        // With isMaterial false, setTransferEntry copies each source row's own quantity and
        // ignores the 5s, so only the 500 amounts matter.
        transferBillId1 = pushAndSaveTransfer("bijection",
                new BigDecimal[]{BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(5)},
                new BigDecimal[]{BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500)}, false);
        //单据状态校验
        checkTransferBill(transferBillId1);
        //债权转移结算表头、分录
        audit(transferBillId1);
        //检查凭证
        for (Long id : transferBillId1) {
            FinArBillTestHelper.checkFinJournal(id);
        }

        //检查锁定金额
        DynamicObject finBill = getFinBill(cacheFinBillId1);
        // Head figures: 1000 settled with local 6372.5, and 1000 remaining with local 6372.5. Each
        // local value is 1000 × 6.3725.
        FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5),
                BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // Both plan rows are locked (500, 500), because each plan transfer row carried
        // p_transpricetaxtotal 500.
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));

        DynamicObject finBill2 = getFinBill(cacheFinBillId2);
        // The second USD bill is asserted with the same figures as the first, because its transfer
        // rows were built identically.
        FinArBillTestChecker.validateHeadSettleAmt(finBill2, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5),
                BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        DynamicObjectCollection detailEntries2 = finBill2.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries2.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries2.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        DynamicObjectCollection planEntries2 = finBill2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries2.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries2.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));

        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{cacheFinBillId1}, transferBillId1.toArray(new Long[]{}), true);
        // Settle records and journals are checked for both USD source bills against this push's
        // generated ids.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{cacheFinBillId2}, transferBillId1.toArray(new Long[]{}), true);
    }

    /**
     * Pushes a "sum" transfer of a further 500 per row from the USD bills. Each bill then has its
     * full 2000 transferred, and the test asserts every lock and settle figure at its upper bound.
     */
    @TestMethod(6)
    @DisplayName("按计划行结算-部分按汇总债权转移4校验")
    @Test
    public void partDispersePushAuditTest4() {
        // transferBillId1 now holds the bills from partSumPushAuditTest3, and getTransferBillId
        // subtracts them, so only this push's bills are kept.
        transferBillId2 = pushAndSaveTransfer("sum",
                new BigDecimal[]{BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(5)},
                new BigDecimal[]{BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500), BigDecimal.valueOf(500)}, false);
        //单据状态校验
        checkTransferBill(transferBillId2);
        //债权转移结算表头、分录
        audit(transferBillId2);
        //检查凭证
        for (Long id : transferBillId1) {
            FinArBillTestHelper.checkFinJournal(id);
        }

        //检查锁定金额
        DynamicObject finBill = getFinBill(cacheFinBillId1);
        // Head settle figures: all 2000 settled, with local 2000 × 6.3725 = 12745.0, and the
        // second pair at zero.
        FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(2000), BigDecimal.valueOf(12745.0),
                BigDecimal.ZERO, BigDecimal.ZERO);
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        // Each detail row is now fully locked as (1000, 0), since 500 from each of the two pushes
        // has been added together.
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(1000),
                BigDecimal.ZERO);
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(1000),
                BigDecimal.ZERO);
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(1000),
                BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(1000),
                BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        // Each plan row now settles 1000 with local 6372.5, and nothing remains in the second
        // pair.
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);

        DynamicObject finBill2 = getFinBill(cacheFinBillId2);
        // The second USD bill is asserted at the same full values.
        FinArBillTestChecker.validateHeadSettleAmt(finBill2, BigDecimal.valueOf(2000), BigDecimal.valueOf(12745.0),
                BigDecimal.ZERO, BigDecimal.ZERO);
        DynamicObjectCollection detailEntries2 = finBill2.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.valueOf(1000),
                BigDecimal.ZERO);
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.valueOf(1000),
                BigDecimal.ZERO);
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries2.get(0), BigDecimal.valueOf(1000),
                BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries2.get(1), BigDecimal.valueOf(1000),
                BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
        DynamicObjectCollection planEntries2 = finBill2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries2.get(0), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries2.get(1), BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5), BigDecimal.ZERO, BigDecimal.ZERO);

        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{cacheFinBillId1}, transferBillId2.toArray(new Long[]{}), true);
        // Settle records are checked between each USD source bill and this push's generated ids.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{cacheFinBillId2}, transferBillId2.toArray(new Long[]{}), true);
    }

    /**
     * Reverses partSumPushAuditTest3 using the ids that test left in transferBillId1. It unaudits,
     * checks the journals are gone, deletes the bills, and checks the settle records are gone.
     */
    @TestMethod(7)
    @DisplayName("债权转移3删除校验")
    @Test
    public void partSumPushDeleteTest3() {
        // Unaudit runs before the journal check because the journals are expected to be gone at
        // that point.
        unAuditBill("ar_finarbill", transferBillId1);
        //逻辑单据删除时校验凭证已删除
        for (Long id : transferBillId1) {
            FinArBillTestHelper.checkJournalExists(id, false);
        }
        //删除转移单
        deleteTempBill("ar_finarbill", transferBillId1);
        //逻辑单据删除时校验金额

        DynamicObject finBill3 = getFinBill(cacheFinBillId1);
        // The figures asserted after the delete are the same values asserted after the audit in
        // partSumPushAuditTest3.
        FinArBillTestChecker.validateHeadSettleAmt(finBill3, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5),
                BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));

        DynamicObjectCollection detailEntries3 = finBill3.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries3.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries3.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries3.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries3.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        DynamicObjectCollection planEntries3 = finBill3.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries3.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries3.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries3.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries3.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));

        DynamicObject finBill4 = getFinBill(cacheFinBillId2);
        // The second USD bill is asserted with the same unchanged values.
        FinArBillTestChecker.validateHeadSettleAmt(finBill4, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5),
                BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        DynamicObjectCollection detailEntries4 = finBill4.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries4.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries4.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(500));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries4.get(0), BigDecimal.valueOf(500),
                BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries4.get(1), BigDecimal.valueOf(500),
                BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        DynamicObjectCollection planEntries4 = finBill4.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries4.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries4.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(500));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries4.get(0), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries4.get(1), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25), BigDecimal.valueOf(500), BigDecimal.valueOf(3186.25));

        SettleRecordTestChecker.checkNotExist(new Long[]{cacheFinBillId1}, transferBillId1.toArray(new Long[]{}), true);
        // No settle record should remain between either USD source bill and the deleted ids.
        SettleRecordTestChecker.checkNotExist(new Long[]{cacheFinBillId2}, transferBillId1.toArray(new Long[]{}), true);
    }

    /**
     * Reverses partDispersePushAuditTest4. After the unaudit and delete, both USD bills are
     * asserted fully open, with every figure in the second pair.
     */
    @TestMethod(8)
    @DisplayName("债权转移4删除校验")
    @Test
    public void partDispersePushDeleteTest4() {
        // Unaudit comes first, so the journal check below runs before the delete.
        unAuditBill("ar_finarbill", transferBillId2);
        //逻辑单据删除时校验凭证已删除
        for (Long id : transferBillId2) {
            FinArBillTestHelper.checkJournalExists(id, false);
        }
        //删除转移单
        deleteTempBill("ar_finarbill", transferBillId2);

        DynamicObject finBill3 = getFinBill(cacheFinBillId1);
        // The head is asserted as (0, 0, 2000, 12745.0): the whole 2000 and its local 12745.0 sit
        // in the second pair.
        FinArBillTestChecker.validateHeadSettleAmt(finBill3, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.valueOf(2000), BigDecimal.valueOf(12745.0));

        DynamicObjectCollection detailEntries3 = finBill3.getDynamicObjectCollection("entry");
        // Detail locks are asserted back at (0, 1000), the reverse of the (1000, 0) asserted after
        // the sum push.
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries3.get(0), BigDecimal.ZERO,
                BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries3.get(1), BigDecimal.ZERO,
                BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries3.get(0), BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries3.get(1), BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        DynamicObjectCollection planEntries3 = finBill3.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries3.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries3.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        // Each plan row settles nothing, and 1000 remains with local 6372.5.
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries3.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries3.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));

        DynamicObject finBill4 = getFinBill(cacheFinBillId2);
        // The second USD bill is asserted fully open with the same figures.
        FinArBillTestChecker.validateHeadSettleAmt(finBill4, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.valueOf(2000), BigDecimal.valueOf(12745.0));
        DynamicObjectCollection detailEntries4 = finBill4.getDynamicObjectCollection("entry");
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries4.get(0), BigDecimal.ZERO,
                BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries4.get(1), BigDecimal.ZERO,
                BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries4.get(0), BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries4.get(1), BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        DynamicObjectCollection planEntries4 = finBill4.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries4.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validatePlanEntryLockAmt(planEntries4.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries4.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));
        FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries4.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(1000), BigDecimal.valueOf(6372.5));

        SettleRecordTestChecker.checkNotExist(new Long[]{cacheFinBillId1}, transferBillId2.toArray(new Long[]{}), true);
        // No settle record should remain between either USD bill and the ids from the sum push.
        SettleRecordTestChecker.checkNotExist(new Long[]{cacheFinBillId2}, transferBillId2.toArray(new Long[]{}), true);
    }


    /**
     * 下推并保存债权转移单
     * @param transferType 转移类型
     * @param transferQtyArray 转移数量
     * @param transferAmtArray 转移金额
     * @param isMaterial 是否按物料 true物料，false计划行
     * @return 新生成的债权转移单id
     */
    private Set<Long> pushAndSaveTransfer(String transferType, BigDecimal[] transferQtyArray, BigDecimal[] transferAmtArray, boolean isMaterial) {
        // Both source bills are loaded fresh from storage, so the header and rows reflect whatever
        // earlier tests left on them.
        DynamicObject finArBill = BusinessDataServiceHelper.loadSingle(cacheFinBillId1, "ar_finarbill");
        DynamicObject finArBill2 = BusinessDataServiceHelper.loadSingle(cacheFinBillId2, "ar_finarbill");
        //创建欠款转移单
        DynamicObject transfer = BusinessDataServiceHelper.newDynamicObject("ar_transferofcredit");
        transfer.set("transfertype", transferType);
        transfer.set("asstacttype", finArBill.getString("asstacttype"));
        transfer.set("asstact", finArBill.getDynamicObject("asstact"));
        transfer.set("bizdate", finArBill.getDate("bizdate"));
        // The due date is set to the source business date, not read from any due date field on the
        // bill.
        transfer.set("duedate", finArBill.getDate("bizdate"));
        transfer.set("payproperty", finArBill.getDynamicObject("payproperty"));
        transfer.set("currency", finArBill.getDynamicObject("currency"));
        transfer.set("head_exchangerate", finArBill.getBigDecimal("exchangerate"));
        transfer.set("org", finArBill.getDynamicObject("org"));
        transfer.set("recorg", finArBill.getDynamicObject("recorg"));
        transfer.set("exratetable", finArBill.getDynamicObject("exratetable"));
        transfer.set("billtype", finArBill.getDynamicObject("billtype"));
        // The quotation field is set only when the transfer entity defines it, so the same code
        // runs whether or not the property exists.
        if (EntityMetadataUtils.isExistProperty(transfer, "quotation")) {
            transfer.set("quotation", "0");
        }

        // Array initializers are evaluated left to right, so the post-increments hand indices 0
        // and 1 to the first bill and 2 and 3 to the second. Arrays shorter than four elements
        // throw ArrayIndexOutOfBoundsException.
        int i = 0;
        int j = 0;
        setTransferEntry(finArBill, transfer,
                new BigDecimal[]{transferQtyArray[i++],transferQtyArray[i++]},
                new BigDecimal[]{transferAmtArray[j++],transferAmtArray[j++]}, isMaterial);
        setTransferEntry(finArBill2, transfer,
                new BigDecimal[]{transferQtyArray[i++],transferQtyArray[i++]},
                new BigDecimal[]{transferAmtArray[j++],transferAmtArray[j++]}, isMaterial);
        // The transfer object is never saved separately; it goes straight into the "transfer"
        // operation. The result is checked before any generated ids are looked up.
        OperationResult transferResult = OperationServiceHelper.executeOperate("transfer", "ar_transferofcredit", new DynamicObject[]{transfer}, OperateOption.create());
        OperationHelper.assertResult(transferResult);

        // The returned set depends on transferBillId1 and transferBillId2 still holding the
        // earlier pushes' ids when this runs.
        return getTransferBillId();
    }

    /*
     * 获取债权转移单id
     */
    private Set<Long> getTransferBillId() {
        // BOTP links from both source bills are looked up together. The map is keyed by target
        // entity name, as the lookup below shows.
        Map<String, HashSet<Long>> botpResult = BOTPHelper.findTargetBills("ar_finarbill", new Long[]{cacheFinBillId1, cacheFinBillId2});
        // When no ar_finarbill targets exist, an empty set is returned rather than null.
        Set<Long> debtBillIds = botpResult.getOrDefault("ar_finarbill", new HashSet<>(16));
        // The BOTP result includes bills from earlier pushes on the same sources. For example, in
        // partDispersePushAuditTest2 it holds partSumPushAuditTest1's bills plus the new ones.
        // Removing the recorded ids leaves only the new bills.
        debtBillIds.removeAll(transferBillId1);
        debtBillIds.removeAll(transferBillId2);
        return debtBillIds;
    }

    /**
     * 设置转移单明细
     * @param finArBill 欠款单
     * @param transfer 转移单
     * @param transferQtyArray 转移数量
     * @param transferAmtArray 转移金额
     * @param isMaterial 是否按物料 true物料，false计划行
     */
    private void setTransferEntry(DynamicObject finArBill,DynamicObject transfer, BigDecimal[] transferQtyArray, BigDecimal[] transferAmtArray, boolean isMaterial) {
        //转移单物料
        DynamicObjectType dataEntityType = transfer.getDataEntityType();
        // Transfer rows are built from the item type of the entryentity collection, so they carry
        // that entry's properties.
        DynamicObjectType transferEntryType = ((EntryProp) dataEntityType.getProperty("entryentity")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection transferEntries = transfer.getDynamicObjectCollection("entryentity");
        // Local amounts are rounded to the source currency's amtprecision.
        int precision = finArBill.getDynamicObject("currency").getInt("amtprecision");
        // One transfer row is added per source detail row. The index i also selects the quantity
        // and amount, so each array must be at least as long as the number of detail rows (two
        // here).
        for (int i = 0; i < detailEntries.size(); i++) {
            DynamicObject detailEntryRow = detailEntries.get(i);
            DynamicObject transferEntryRow = new DynamicObject(transferEntryType);
            // Source bill id and detail row id tie each transfer row back to the row it draws
            // from.
            transferEntryRow.set("e_srcfinbillid", finArBill.getLong("id"));
            transferEntryRow.set("e_asstacttype", finArBill.getString("asstacttype"));
            transferEntryRow.set("e_asstact", finArBill.getDynamicObject("asstact"));
            transferEntryRow.set("e_billno", finArBill.getString("billno"));
            transferEntryRow.set("e_bizdate", finArBill.getDate("bizdate"));
            transferEntryRow.set("e_currency", finArBill.getDynamicObject("currency"));
            transferEntryRow.set("e_currency", finArBill.getDynamicObject("currency"));
            transferEntryRow.set("e_trate", finArBill.getBigDecimal("exchangerate"));

            transferEntryRow.set("e_srcentryid", detailEntryRow.getLong("id"));
            transferEntryRow.set("e_material", detailEntryRow.getDynamicObject("e_material"));
            transferEntryRow.set("e_recamount", detailEntryRow.getBigDecimal("e_recamount"));
            transferEntryRow.set("e_measureunit", detailEntryRow.getDynamicObject("e_measureunit"));
            // For a by-material transfer, the given quantity is used. For a plan-row transfer, the
            // source row's full quantity is copied and the given quantities are ignored.
            transferEntryRow.set("e_quantity", isMaterial ? transferQtyArray[i] : detailEntryRow.getBigDecimal("e_quantity"));
            // Tax is zero, so the transfer amount and the receivable amount below are both the
            // same given figure.
            transferEntryRow.set("e_taxrate", BigDecimal.ZERO);
            transferEntryRow.set("e_transamount", transferAmtArray[i]);
            transferEntryRow.set("e_transtax", BigDecimal.ZERO);
            transferEntryRow.set("e_transrecamount", transferAmtArray[i]);
            // The local amount is computed as amount × the source rate, rounded HALF_UP. For
            // example, 500 × 6.3725 gives 3186.2500, which any precision of two or more leaves at
            // 3186.25; at rate 1, 500 stays 500.
            transferEntryRow.set("e_localamount", transferAmtArray[i].multiply(finArBill.getBigDecimal("exchangerate")).setScale(precision, RoundingMode.HALF_UP));

            // Rows are appended to the shared collection, so the second call's rows for the second
            // bill follow the first bill's rows.
            transferEntries.add(transferEntryRow);
        }

        //转移单计划行
        DynamicObjectType transferPlanEntryType = ((EntryProp) dataEntityType.getProperty("planentity")).getDynamicCollectionItemPropertyType();

        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        DynamicObjectCollection transferPlanEntries = transfer.getDynamicObjectCollection("planentity");
        // One plan transfer row is added per source plan row. It reuses the same amount array by
        // index, so plan row i takes the amount given for detail row i.
        for (int i = 0; i < planEntries.size(); i++) {
            DynamicObject detailEntryRow = planEntries.get(i);
            DynamicObject transferEntryRow = new DynamicObject(transferPlanEntryType);
            transferEntryRow.set("p_billid", finArBill.getLong("id"));
            transferEntryRow.set("p_billno", finArBill.getString("billno"));
            // The plan due date is also set to the source business date.
            transferEntryRow.set("planduedate", finArBill.getDate("bizdate"));
            transferEntryRow.set("planpricetax", detailEntryRow.getBigDecimal("planpricetax"));
            // The unlocked amount is seeded with the plan row's full planpricetax, taken from the
            // freshly loaded source bill.
            transferEntryRow.set("unplanlockamt",detailEntryRow.getBigDecimal("planpricetax"));
            // This amount decides how much each plan row is locked. With 500 per row, the USD
            // plan-org assertions show (500, 500) on both plan rows.
            transferEntryRow.set("p_transpricetaxtotal", transferAmtArray[i]);
            transferEntryRow.set("p_entryid", detailEntryRow.getLong("id"));
            transferPlanEntries.add(transferEntryRow);
        }
    }

    /*
     * 审核债权转移单
     */
    private void audit(Set<Long> billIds) {
        // All ids are audited in one operation. The result is checked before any callers go on to
        // inspect journals or settle figures.
        OperationResult result = OperationServiceHelper.executeOperate("audit", "ar_finarbill", billIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(result);
    }

    /*
     * 校验债权转移单
     */
    private void checkTransferBill(Set<Long> transferBillId1) {
        // The parameter name hides the field of the same name, so the method checks whichever set
        // is passed in, including transferBillId2.
        QFilter qFilter = new QFilter("id", "in", transferBillId1);
        QFilter[] filters = new QFilter[]{qFilter};
        // The query returns plain rows with only the three listed fields, which is all the
        // assertions below read.
        DynamicObjectCollection trasferBills = QueryServiceHelper.query("ar_finarbill", "id,istransfer,billstatus", filters);
        // If the query returns no rows, the loop asserts nothing, so this check alone does not
        // prove that any bill was generated.
        for (DynamicObject transferBill : trasferBills) {
            //状态校验
            KDAssert.assertEquals("B", transferBill.getString("billstatus"));
            // The istransfer flag must be set on each generated bill.
            KDAssert.assertEquals(true, transferBill.getBoolean("istransfer"));
        }
    }
}
