/*
 * Drives one payables flow end to end through platform services. Two audited ap_busbill bills are
 * pushed to audited ap_invoice bills, those are pushed to ap_finapbill bills, and each
 * ap_finapbill is written off. busApStratProcess runs the flow and calls three checkers twice:
 * once after the write-off, and again after the write-off bills are unaudited. It then unaudits
 * and deletes the created bills, from the most downstream type back to ap_busbill. Runs share the
 * ConfigCache flag newWoffService, which each run sets first, and a fixed set of bill numbers per
 * case, which deleteBill clears at the start of each run.
 */
package kd.fi.arapcommon.unittest.scene.process.busap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.ApInvoiceBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;

import org.junit.Test;

public class AP018_008_BusApBill2Invoice2WriteTest extends AbstractJUnitTestPlugIn {

    /**
     * Wait in milliseconds (20 seconds) taken in step 9, after the write-off checks and before the
     * write-off bills are unaudited.
     */
    private final static long sleepTime = 20000L;

    @TestMethod(1)
    @DisplayName("数量基准--暂估应付单--收票单--财务应付单-冲销")
    @Test
    public void testCase1() throws InterruptedException {

        // Runs the same quantity-benchmark flow twice, first with newWoffService set to true and
        // then to false; both runs reuse the Case1 bill numbers.
        busApStratProcess(true, false, false);
        busApStratProcess(false, false, false);
    }
    
    @TestMethod(2)
    @DisplayName("金额基准--暂估应付单--收票单--财务应付单-冲销")
    @Test
    public void testCase2() throws InterruptedException {

        // Amount benchmark: each entry gets quantity 1, so the expected amounts equal the prices,
        // for example 10 and 20 on the first bill.
        busApStratProcess(true, true, false);
        busApStratProcess(false, true, false);
    }
    
    @TestMethod(3)
    @DisplayName("异币别--暂估应付单--收票单--财务应付单--冲销")
    @Test
    public void testCase3() throws InterruptedException {

        // Foreign-currency case on quantity benchmark: the exchange rate is 6.5, so each expected
        // third value is the amount times 6.5.
        busApStratProcess(true, false, true);
        busApStratProcess(false, false, true);
    }
    
    @TestMethod(4)
    @DisplayName("清除StdConfig配置信息")
    @Test
    public void testCase4() {

        // Removes the values that busApStratProcess puts into ConfigCache for ap_stdconfig; the
        // constant assertion only gives this case a result.
        ConfigCache.clear();
        assertEquals(1, 1);
    }
    
    
    /**
     * 使用新旧服务创建暂估应付单，冲销财务应付单，删除财务应付单、冲销单，取消暂估应付单
     * 
     * @param isNewWoff 是否使用新服务
     */
    private void busApStratProcess(boolean isNewWoff,boolean isAmtBenckMark,boolean isUSD) throws InterruptedException {
        // The flag is set before any bill in this run is created or written off.
        if (isNewWoff) {
            ConfigCache.put("ap_stdconfig", "newWoffService", "true");
        } else {
            ConfigCache.put("ap_stdconfig", "newWoffService", "false");
        }
        // 1.确认暂估应付单单据编号不重复
        String busApBillNo1 = "AP018_008_Case1_BusApBillNo1";
        String busApBillNo2 = "AP018_008_Case1_BusApBillNo2";
        String finApBillNo = "AP018_008_Case1_FinApBillNo";
        // Bill numbers are fixed per case. Because isUSD is tested after isAmtBenckMark, it
        // overrides the Case2 names, so a call with both flags true would use the Case3 numbers.
        if (isAmtBenckMark) {
            busApBillNo1 = "AP018_008_Case2_BusApBillNo1";
            busApBillNo2 = "AP018_008_Case2_BusApBillNo2";
            finApBillNo = "AP018_008_Case2_FinApBillNo";
        }
        if(isUSD) {
        	busApBillNo1 = "AP018_008_Case3_BusApBillNo1";
            busApBillNo2 = "AP018_008_Case3_BusApBillNo2";
            finApBillNo = "AP018_008_Case3_FinApBillNo";
        }
        // Clearing leftovers by bill number lets a run start fresh even after an earlier run
        // stopped before its own cleanup steps.
        deleteBill(busApBillNo1, "ap_busbill");
        deleteBill(busApBillNo2, "ap_busbill");
        deleteBill(finApBillNo, "ap_finapbill");

        // Rate passed to the ap_finapbill push and used by the checkers: 6.5 in the
        // foreign-currency case, otherwise 1, so multiplying by it leaves amounts unchanged.
        BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5):BigDecimal.ONE;
        // 2.暂估应付单数据-保存+提交+审核-返回单据id
        BigDecimal[] qtys = new BigDecimal[] {isAmtBenckMark? BigDecimal.ONE:BigDecimal.valueOf(10L),isAmtBenckMark? BigDecimal.ONE:BigDecimal.valueOf(20L) };
        // The checkers' expected entry amounts come from these arrays. On quantity benchmark, bill
        // 1 has 10 × 10 = 100 and 20 × 20 = 400. On amount benchmark the quantities are 1, so the
        // amounts are 10 and 20.
        BigDecimal[] prices = new BigDecimal[] { BigDecimal.valueOf(10L),BigDecimal.valueOf(20L) };
        // Only the id is kept; the checkers reload the bill by id, so they see its state after the
        // write-off rather than this object.
        DynamicObject busApBill1 = BusBillTestHelper.getAuditBusApBill(busApBillNo1,isAmtBenckMark,isUSD, qtys, prices);
        long busApBillId1 = busApBill1.getLong("id");

        // Second bill: 30 × 30 = 900 and 40 × 40 = 1600 on quantity benchmark, or 30 and 40 on
        // amount benchmark.
        qtys = new BigDecimal[] {isAmtBenckMark? BigDecimal.ONE:BigDecimal.valueOf(30L),isAmtBenckMark? BigDecimal.ONE: BigDecimal.valueOf(40L) };
        prices = new BigDecimal[] { BigDecimal.valueOf(30L),BigDecimal.valueOf(40L) };
        DynamicObject busApBill2 = BusBillTestHelper.getAuditBusApBill(busApBillNo2,isAmtBenckMark,isUSD, qtys, prices);
        long busApBillId2 = busApBill2.getLong("id");

        // 3.收票单数据-下推+审核-返回单据id
        ApInvoiceBillTestHelper.setAP001(BaseDataTestProvider.getDetailInitOrg().getLong("id"), false);
        // Both ap_busbill ids go into one push call. It returns the ids of the audited ap_invoice
        // bills, which are used for the next push and for cleanup.
        List<Long> invoiceIds = ApInvoiceBillTestHelper.pushInvoiceAndAudit("ap_busbill",
            Arrays.asList(busApBillId1, busApBillId2));

        // 4.财务应付单数据-下推-返回单据id
        List<Object> finApIds = FinApBillTestHelper.pushFinApBillIds(null, "ap_invoice", invoiceIds, "C", finApBillNo,exchangeRate);

        // 5.冲销财务应付单-记录冲销单id
        List<Long> finApWriteBillIds = new ArrayList<>(2);
        // The ids come back typed as Object and each is cast to Long, so the helper has to return
        // Long values here.
        for (Object finApId : finApIds) {
            long finApBillId = (Long)finApId;
            // getWriteOffBillId is called on the same id right after executeWriteOff, so each
            // write-off bill id is recorded only once its write-off has run.
            FinApBillTestHelper.executeWriteOff(finApBillId);
            finApWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finApBillId));
        }

        // 6.校验暂估应付单原单(非反审核)-冲销
        WriteCheckBusApBill(busApBillId1, busApBillId2, false,isAmtBenckMark,exchangeRate);
        // 7.校验冲销单-上游暂估
        checkWoffBill(busApBillId1, busApBillId2, finApIds, false,isAmtBenckMark,exchangeRate);
        // 8.校验冲销冲回单-上游暂估
        checkWriteWoffBill(busApBillId1, busApBillId2, finApWriteBillIds, false,isAmtBenckMark,exchangeRate);
        // 9.等待后反审核冲销单
        Thread.sleep(sleepTime);
        // The isReverse=true checks that follow observe this unaudit. They expect the originals
        // back at zero, the bills found through finApIds negated, and the bills tied to the
        // write-off ids gone.
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill",
            finApWriteBillIds.toArray());
        // 10.校验暂估应付单原单(反审核)-冲销
        WriteCheckBusApBill(busApBillId1, busApBillId2, true,isAmtBenckMark,exchangeRate);
        // 11.校验冲回单(反审核)-上游暂估
        checkWoffBill(busApBillId1, busApBillId2, finApIds, true,isAmtBenckMark,exchangeRate);
        // 12.校验冲销冲回单被删除-上游暂估
        checkWriteWoffBill(busApBillId1, busApBillId2, finApWriteBillIds, true,isAmtBenckMark,exchangeRate);
        // 13.反审核、删除财务应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill",
                finApIds.toArray());
        // Within each type the delete follows the unaudit. The types go from ap_finapbill to
        // ap_invoice to ap_busbill, downstream before upstream.
        BusBillTestHelper.executeOperation("delete", "ap_finapbill",
                finApIds.toArray());

        // 14.反审核、删除收票单
        BusBillTestHelper.executeOperation("unaudit", "ap_invoice",
                invoiceIds.toArray());
        BusBillTestHelper.executeOperation("delete", "ap_invoice",
            invoiceIds.toArray());
        // 15.反审核、删除暂估应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill",
            new Object[] {busApBillId1, busApBillId2});
        BusBillTestHelper.executeOperation("delete", "ap_busbill",
            new Object[] {busApBillId1, busApBillId2});
    }

    /**
     * Reloads both originals by id and checks entries 0 and 1 of each, then the header through
     * headCheck. Each entry check gets three expected values plus the entry index: unreversed, the
     * values match the created entries; reversed, all three are zero.
     */
    private void WriteCheckBusApBill(long busApBillId1, long busApBillId2, boolean isReverse,boolean isAmtBenchMark,BigDecimal exchangeRate) {
        DynamicObject busApBill1 =
            BusinessDataServiceHelper.loadSingle(busApBillId1, "ap_busbill");
        DynamicObject busApBill2 =
            BusinessDataServiceHelper.loadSingle(busApBillId2, "ap_busbill");
        if (isReverse) {
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.headCheck(busApBill1);
            BusBillTestChecker.headCheck(busApBill2);
        } else {
            // On quantity benchmark with foreign currency, entry 0 expects 10, 100 and 100 × 6.5 =
            // 650. On amount benchmark the third value is the plain amount with no rate applied;
            // the shown cases never combine amount benchmark with rate 6.5.
            BusBillTestChecker.entryCheckByWoff(busApBill1, isAmtBenchMark?BigDecimal.ONE:BigDecimal.valueOf(10), isAmtBenchMark?BigDecimal.valueOf(10):BigDecimal.valueOf(100), isAmtBenchMark?BigDecimal.valueOf(10):BigDecimal.valueOf(100).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busApBill1, isAmtBenchMark?BigDecimal.ONE:BigDecimal.valueOf(20), isAmtBenchMark?BigDecimal.valueOf(20):BigDecimal.valueOf(400), isAmtBenchMark?BigDecimal.valueOf(20):BigDecimal.valueOf(400).multiply(exchangeRate), 1);
            BusBillTestChecker.entryCheckByWoff(busApBill2, isAmtBenchMark?BigDecimal.ONE:BigDecimal.valueOf(30), isAmtBenchMark?BigDecimal.valueOf(30):BigDecimal.valueOf(900), isAmtBenchMark?BigDecimal.valueOf(30):BigDecimal.valueOf(900).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busApBill2, isAmtBenchMark?BigDecimal.ONE:BigDecimal.valueOf(40), isAmtBenchMark?BigDecimal.valueOf(40):BigDecimal.valueOf(1600), isAmtBenchMark?BigDecimal.valueOf(40):BigDecimal.valueOf(1600).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(busApBill1);
            BusBillTestChecker.headCheck(busApBill2);
        }
    }

    /**
     * For each original, finds an ap_busbill in the getDetailInitOrg org whose sourcebillid is
     * that original's id as a string and whose srcfinbillid is one of the ap_finapbill ids. Before
     * the unaudit it expects isadjust and writeoffbusiness to be true with zero entries. After it,
     * it expects isadjust true, writeoffbusiness false and negated entries.
     */
    private void checkWoffBill(long busApBillId1, long busApBillId2, List<Object> finApIds, boolean isReverse,boolean isAmtBenchMark,BigDecimal exchangeRate) {
        DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill",
            new QFilter[] {new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId1)),
                new QFilter("srcfinbillid", "in", finApIds)});
        DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill",
            new QFilter[] {new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId2)),
                new QFilter("srcfinbillid", "in", finApIds)});

        if (isReverse) {
            assertEquals("冲回单表头冲回单标识有误", true, woffBill1.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", false, woffBill1.getBoolean("writeoffbusiness"));
            // Negated mirror of the original. On quantity benchmark, bill 1 entry 0 expects -10,
            // -100, and -100 × 6.5 = -650 in the foreign-currency case.
            BusBillTestChecker.entryCheckByWoff(woffBill1, isAmtBenchMark?BigDecimal.valueOf(-1):BigDecimal.valueOf(-10), isAmtBenchMark?BigDecimal.valueOf(-10):BigDecimal.valueOf(-100), isAmtBenchMark?BigDecimal.valueOf(-10):BigDecimal.valueOf(-100).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill1, isAmtBenchMark?BigDecimal.valueOf(-1):BigDecimal.valueOf(-20), isAmtBenchMark?BigDecimal.valueOf(-20):BigDecimal.valueOf(-400), isAmtBenchMark?BigDecimal.valueOf(-20):BigDecimal.valueOf(-400).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(woffBill1);

            assertEquals("冲回单表头冲回单标识有误", true, woffBill2.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", false, woffBill2.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(woffBill2, isAmtBenchMark?BigDecimal.valueOf(-1):BigDecimal.valueOf(-30), isAmtBenchMark?BigDecimal.valueOf(-30):BigDecimal.valueOf(-900), isAmtBenchMark?BigDecimal.valueOf(-30):BigDecimal.valueOf(-900).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill2, isAmtBenchMark?BigDecimal.valueOf(-1):BigDecimal.valueOf(-40), isAmtBenchMark?BigDecimal.valueOf(-40):BigDecimal.valueOf(-1600), isAmtBenchMark?BigDecimal.valueOf(-40):BigDecimal.valueOf(-1600).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(woffBill2);

        } else {
            assertEquals("冲回单表头冲回单标识有误", true, woffBill1.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", true, woffBill1.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.headCheck(woffBill1);

            assertEquals("冲回单表头冲回单标识有误", true, woffBill2.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", true, woffBill2.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.headCheck(woffBill2);

        }
    }

    /**
     * Looks up ap_busbill rows by mostsrcbusbillid and a srcfinbillid among the write-off bill
     * ids. Unreversed, each row must load with both flags true, entries equal to the originals and
     * a passing journal check. Reversed, no such row may exist.
     */
    private void checkWriteWoffBill(long busApBillId1, long busApBillId2, List<Long> writeOffBillIds,
        boolean isReverse,boolean isAmtBenchMark,BigDecimal exchangeRate) {
        if (isReverse) {
            // 校验冲销单反审核后, 冲销冲回单是否已删除
            boolean exists1 =
                QueryServiceHelper.exists("ap_busbill", new QFilter[] {
                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("mostsrcbusbillid", "=", busApBillId1),
                    new QFilter("srcfinbillid", "in", writeOffBillIds)});
            // Uses exists rather than a load because the expected outcome is that no row matches.
            assertEquals("财务应付单的冲销单反审核后未自动删除冲销冲回单。", false, exists1);
            boolean exists2 =
                QueryServiceHelper.exists("ap_busbill", new QFilter[] {
                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("mostsrcbusbillid", "=", busApBillId2),
                    new QFilter("srcfinbillid", "in", writeOffBillIds)});

            assertEquals("财务应付单的冲销单反审核后未自动删除冲销冲回单。", false, exists2);

        } else {
            // Here the bill is matched on mostsrcbusbillid, not on sourcebillid as in
            // checkWoffBill.
            DynamicObject writeWoffBill1 =
                BusinessDataServiceHelper.loadSingleFromCache("ap_busbill",
                    new QFilter[] {new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                        new QFilter("mostsrcbusbillid", "=", busApBillId1),
                        new QFilter("srcfinbillid", "in", writeOffBillIds)});
            assertEquals("冲销冲回单表头冲回单标识有误", true, writeWoffBill1.getBoolean("isadjust"));
            assertEquals("冲销冲回单表头冲销业务标识有误", true, writeWoffBill1.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(writeWoffBill1, isAmtBenchMark?BigDecimal.ONE:BigDecimal.valueOf(10), isAmtBenchMark?BigDecimal.valueOf(10):BigDecimal.valueOf(100), isAmtBenchMark?BigDecimal.valueOf(10):BigDecimal.valueOf(100).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(writeWoffBill1, isAmtBenchMark?BigDecimal.ONE:BigDecimal.valueOf(20), isAmtBenchMark?BigDecimal.valueOf(20):BigDecimal.valueOf(400), isAmtBenchMark?BigDecimal.valueOf(20):BigDecimal.valueOf(400).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(writeWoffBill1);
            // Only these bills get busBillJournalCheck; the originals and the bills checked in
            // checkWoffBill get headCheck alone.
            BusBillTestChecker.busBillJournalCheck(writeWoffBill1);

            DynamicObject writeWoffBill2 =
                BusinessDataServiceHelper.loadSingleFromCache("ap_busbill",
                    new QFilter[] {new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                        new QFilter("mostsrcbusbillid", "=", busApBillId2),
                        new QFilter("srcfinbillid", "in", writeOffBillIds)});
            assertEquals("冲销冲回单表头冲回单标识有误", true, writeWoffBill2.getBoolean("isadjust"));
            assertEquals("冲销冲回单表头冲销业务标识有误", true, writeWoffBill2.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(writeWoffBill2, isAmtBenchMark?BigDecimal.ONE:BigDecimal.valueOf(30), isAmtBenchMark?BigDecimal.valueOf(30):BigDecimal.valueOf(900), isAmtBenchMark?BigDecimal.valueOf(30):BigDecimal.valueOf(900).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(writeWoffBill2, isAmtBenchMark?BigDecimal.ONE:BigDecimal.valueOf(40), isAmtBenchMark?BigDecimal.valueOf(40):BigDecimal.valueOf(1600), isAmtBenchMark?BigDecimal.valueOf(40):BigDecimal.valueOf(1600).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(writeWoffBill2);
            BusBillTestChecker.busBillJournalCheck(writeWoffBill2);
        }
    }

    /**
     * Deletes every bill of the given entity with that bill number and does nothing when none
     * exists, so it can be called for numbers that were never used.
     */
    private void deleteBill(String billNo, String entityKey) {
        boolean exists =
            QueryServiceHelper.exists(entityKey, new QFilter[] {new QFilter("billno", "=", billNo)});
        if (exists) {
            // 存在该编号则删除
            DeleteServiceHelper.delete(entityKey, new QFilter[] {new QFilter("billno", "=", billNo)});
        }
    }
}
