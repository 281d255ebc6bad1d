/*
 * Exercises a write-off round trip on payable bills, where each test case calls busApStratProcess
 * twice: once with newWoffService put into ConfigCache as "true" and once as "false". Each run
 * first removes leftover bills by number, then builds and audits two ap_busbill bills, pushes them
 * into ap_finapbill bills and writes each of those off. It then uses BusBillTestChecker to check
 * the values written back on the source bills, the bills matched by sourcebillid and srcfinbillid,
 * and the bills matched by mostsrcbusbillid and the write-off bill ids. Next it unaudits the
 * write-off bills, repeats the same three checks with reversed expectations, and unaudits and
 * deletes everything it created. The flags choose a quantity or amount benchmark, a rate of 1 or
 * 6.5, and the bill numbers.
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
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;

import org.junit.Test;

/**
 * 暂估应付单下推财务应付单后冲销
 */
public class AP018_003_BusApBillWriteWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * 20 seconds (2 × 10 × 1000 ms); busApStratProcess sleeps this long after the first round of
     * checks and before unauditing the write-off bills.
     */
    private static final long sleepTime = 2 * 10 * 1000;

    @TestMethod(1)
    @DisplayName("数量基准多对多--暂估应付单下推财务应付单冲销")
    @Test
    public void testCase1() throws InterruptedException {
        // Both runs use the same bill numbers, so the second run relies on the first run's own
        // cleanup at its end, or else on deleteBill.
        busApStratProcess(true, false, false);

        busApStratProcess(false, false, false);
    }

    @TestMethod(2)
    @DisplayName("金额基准多对多--暂估应付单下推财务应付单冲销")
    @Test
    public void testCase2() throws InterruptedException {
        // Under the amount benchmark every entry has quantity 1, so each expected amount equals
        // the entry's price.
        busApStratProcess(true, true, false);

        busApStratProcess(false, true, false);
    }

    @TestMethod(3)
    @DisplayName("异币别--暂估应付单下推财务应付单后冲销")
    @Test
    public void testCase3() throws InterruptedException {
        // In the foreign-currency variant the push uses rate 6.5, so quantity-based local amounts
        // are expected at 6.5 times the amount; for example, 100 becomes 650.
        busApStratProcess(true, false, true);

        busApStratProcess(false, false, true);
    }

    @TestMethod(4)
    @DisplayName("清除StdConfig配置信息")
    @Test
    public void testCase4() {
        // Clears the newWoffService values the other cases put into ConfigCache. The assertion
        // that follows always passes, so this case fails only if clear throws.
        ConfigCache.clear();
        assertEquals(1, 1);
    }



    /**
     * isNewWoff selects the newWoffService value, isAmtBenckMark sets every quantity to 1, and
     * isUSD sets rate 6.5 and the Case3 numbers. The steps must run in this order because each
     * check reads bills produced by the step before it.
     */
    private void busApStratProcess(boolean isNewWoff, boolean isAmtBenckMark, boolean isUSD) throws InterruptedException {
        if (isNewWoff){
            ConfigCache.put("ap_stdconfig","newWoffService","true");
        }else{
            ConfigCache.put("ap_stdconfig","newWoffService","false");
        }

        String busApBillNo1 = "AP018_003_Case1_BusApBillNo1";
        String busApBillNo2 = "AP018_003_Case1_BusApBillNo2";
        String finApBillNo = "AP018_003_Case1_FinApBillNo";
        // When both flags are true, the Case3 numbers win because the isUSD branch runs last.
        if (isAmtBenckMark) {
            busApBillNo1 = "AP018_003_Case2_BusApBillNo1";
            busApBillNo2 = "AP018_003_Case2_BusApBillNo2";
            finApBillNo = "AP018_003_Case2_FinApBillNo";
        }
        if (isUSD) {
            busApBillNo1 = "AP018_003_Case3_BusApBillNo1";
            busApBillNo2 = "AP018_003_Case3_BusApBillNo2";
            finApBillNo = "AP018_003_Case3_FinApBillNo";
        }
        //1.清除可能存在的脏数据
        deleteBill(busApBillNo1, "ap_busbill");
        deleteBill(busApBillNo2, "ap_busbill");
        deleteBill(finApBillNo, "ap_finapbill");

        //2.造单审核
        BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;
        // 暂估应付单1 (单价 10 20 0)
        BigDecimal[] qtys = {isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(10), isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(20), isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(30)};
        // Under the quantity benchmark, row amounts are quantity times price: 10×10=100, 20×20=400
        // and 30×0=0. The zero-price third row is why every check expects it to show a quantity
        // but zero amounts.
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20), BigDecimal.ZERO};
        DynamicObject busApBill1 = BusBillTestHelper.getAuditBusApBill(busApBillNo1, isAmtBenckMark, isUSD, qtys, prices);
        long busApBillId1 = busApBill1.getLong("id");

        //暂估应付单2 ( 30.00  40.00 )
        qtys = new BigDecimal[]{isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(30), isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(40)};
        // Bill 2's rows come to 30×30=900 and 40×40=1600 under the quantity benchmark, or to 30
        // and 40 when the quantity is 1.
        prices = new BigDecimal[]{BigDecimal.valueOf(30), BigDecimal.valueOf(40)};
        DynamicObject busApBill2 = BusBillTestHelper.getAuditBusApBill(busApBillNo2, isAmtBenckMark, isUSD, qtys, prices);
        long busApBillId2 = busApBill2.getLong("id");

        //3.将暂估应付单下推到财务应付
        List<Object> finApIds = FinApBillTestHelper.pushFinApBillIds(null,
                "ap_busbill", Arrays.asList(busApBillId1, busApBillId2), "C", finApBillNo, exchangeRate);
        // Collects one write-off bill id per ap_finapbill bill, in the same order as finApIds.
        // checkWriteWoffBill uses these ids to find the bills derived from the write-offs.
        List<Long> finApWriteBillIds = new ArrayList<>(2);
        // 4.逐张对财务应付单执行冲销，并记录生成的冲销单
        for (Object finApId : finApIds) {
            // The cast unboxes the element, so each element of finApIds must be a Long.
            long finApBillId = (long) finApId;
            // executeWriteOff must come first, because getWriteOffBillId looks up the bill this
            // write-off produced for finApBillId.
            FinApBillTestHelper.executeWriteOff(finApBillId);
            finApWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finApBillId));
        }

        //5.校验核算项回写
        WriteCheckBusApBill(busApBillId1, busApBillId2, false, isAmtBenckMark, exchangeRate);
        //6 校验冲销单
        checkWoffBill(busApBillId1, busApBillId2, finApIds, false, isAmtBenckMark, exchangeRate);
        //7 校验冲销冲回单
        checkWriteWoffBill(busApBillId1, busApBillId2, finApWriteBillIds, false, isAmtBenckMark, exchangeRate);

        // Pauses for sleepTime before the unaudit step, blocking the whole run for those 20
        // seconds.
        Thread.sleep(sleepTime);

        //8 反审核冲销单后校验核算项回写
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApWriteBillIds.toArray());
        WriteCheckBusApBill(busApBillId1, busApBillId2, true, isAmtBenckMark, exchangeRate);
        //校验冲销单
        checkWoffBill(busApBillId1, busApBillId2, finApIds, true, isAmtBenckMark, exchangeRate);
        //校验冲销冲回单
        checkWriteWoffBill(busApBillId1, busApBillId2, finApWriteBillIds, true, isAmtBenckMark, exchangeRate);

        //9.反审核、删除
        //删除财务应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApIds.toArray());
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApIds.toArray());

        //删除暂估应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBillId1, busApBillId2});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBillId1, busApBillId2});
    }

    /**
     * 校验暂估应付单核算项回写
     *
     * @param busApBillId1 暂估应付单1
     * @param busApBillId2 暂估应付单2
     * @param isReverse    是否反冲
     */
    private void WriteCheckBusApBill(long busApBillId1, long busApBillId2, boolean isReverse, boolean isAmtBenchMark, BigDecimal exchangeRate) {
        // Reloads both source bills so the checks see the values saved by the write-off and
        // unaudit operations, not the objects built in busApStratProcess.
        DynamicObject busApBill1 = BusinessDataServiceHelper.loadSingle(busApBillId1, "ap_busbill");
        DynamicObject busApBill2 = BusinessDataServiceHelper.loadSingle(busApBillId2, "ap_busbill");
        if (isReverse) {
            // After the write-off bills are unaudited, every row of both bills is expected at zero
            // for all three values, including bill 1's third row.
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

            BusBillTestChecker.headCheck(busApBill1);
            BusBillTestChecker.headCheck(busApBill2);
        } else {
            // Before reversal, each row expects quantity, amount and local amount, and the last
            // argument is the 0-based row index. For example, row 0 under the quantity benchmark
            // at rate 6.5 expects 10, 100 and 650, and under the amount benchmark 1, 10 and 10
            // with no rate applied.
            BusBillTestChecker.entryCheckByWoff(busApBill1, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(10), isAmtBenchMark ? BigDecimal.valueOf(10) : BigDecimal.valueOf(100), isAmtBenchMark ? BigDecimal.valueOf(10) : BigDecimal.valueOf(100).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busApBill1, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(20), isAmtBenchMark ? BigDecimal.valueOf(20) : BigDecimal.valueOf(400), isAmtBenchMark ? BigDecimal.valueOf(20) : BigDecimal.valueOf(400).multiply(exchangeRate), 1);
            // The third row has price 0, so only its quantity (30, or 1) is expected, with zero
            // amounts.
            BusBillTestChecker.entryCheckByWoff(busApBill1, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(30), BigDecimal.ZERO, BigDecimal.ZERO, 2);

            BusBillTestChecker.entryCheckByWoff(busApBill2, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(30), isAmtBenchMark ? BigDecimal.valueOf(30) : BigDecimal.valueOf(900), isAmtBenchMark ? BigDecimal.valueOf(30) : BigDecimal.valueOf(900).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busApBill2, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(40), isAmtBenchMark ? BigDecimal.valueOf(40) : BigDecimal.valueOf(1600), isAmtBenchMark ? BigDecimal.valueOf(40) : BigDecimal.valueOf(1600).multiply(exchangeRate), 1);

            BusBillTestChecker.headCheck(busApBill1);
            BusBillTestChecker.headCheck(busApBill2);
        }
    }

    /**
     * 校验冲销单的核算项明细
     *
     * @param busApBillId1 暂估应付单1
     * @param busApBillId2 暂估应付单2
     * @param isReverse    是否反冲
     */
    private void checkWoffBill(long busApBillId1, long busApBillId2, List<Object> finApIds, boolean isReverse, boolean isAmtBenchMark, BigDecimal exchangeRate) {
        // Finds the bill tied to each source bill by matching the detail init org, the source id
        // as a string in sourcebillid, and any pushed financial bill id in srcfinbillid.
        DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{

                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId1)),
                new QFilter("srcfinbillid", "in", finApIds)});
        DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{

                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId2)),
                new QFilter("srcfinbillid", "in", finApIds)
        });

        // Both states expect isadjust to be true. After unaudit, writeoffbusiness goes from true
        // to false and the rows go from zero to the negated source values; for example, row 1 of
        // bill 1 moves from 0 to −20 quantity, −400 amount and −2600 local amount at rate 6.5.
        if (isReverse) {
            assertEquals("冲回单表头冲回单标识有误", true, woffBill1.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", false, woffBill1.getBoolean("writeoffbusiness"));
            // Only rows 0 and 1 are checked here; bill 1's zero-price third row is not.
            BusBillTestChecker.entryCheckByWoff(woffBill1, isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-10), isAmtBenchMark ? BigDecimal.valueOf(-10) : BigDecimal.valueOf(-100), isAmtBenchMark ? BigDecimal.valueOf(-10) : BigDecimal.valueOf(-100).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill1, isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-20), isAmtBenchMark ? BigDecimal.valueOf(-20) : BigDecimal.valueOf(-400), isAmtBenchMark ? BigDecimal.valueOf(-20) : BigDecimal.valueOf(-400).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(woffBill1);

            assertEquals("冲回单表头冲回单标识有误", true, woffBill2.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", false, woffBill2.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(woffBill2, isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-30), isAmtBenchMark ? BigDecimal.valueOf(-30) : BigDecimal.valueOf(-900), isAmtBenchMark ? BigDecimal.valueOf(-30) : BigDecimal.valueOf(-900).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill2, isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-40), isAmtBenchMark ? BigDecimal.valueOf(-40) : BigDecimal.valueOf(-1600), isAmtBenchMark ? BigDecimal.valueOf(-40) : BigDecimal.valueOf(-1600).multiply(exchangeRate), 1);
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
     * 校验冲销冲回单；反冲后应已被自动删除
     *
     * @param busApBillId1 暂估应付单1
     * @param busApBillId2 暂估应付单2
     * @param isReverse    是否反冲
     */
    private void checkWriteWoffBill(long busApBillId1, long busApBillId2, List<Long> writeOffBillIds, boolean isReverse, boolean isAmtBenchMark, BigDecimal exchangeRate) {
        if (isReverse) {
            // After reversal, the test passes only if no ap_busbill bill has the source id in
            // mostsrcbusbillid and a write-off bill id in srcfinbillid, meaning the bill found in
            // the earlier round must have been removed.
            boolean exists1 = QueryServiceHelper.exists("ap_busbill", new QFilter[]{

                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("mostsrcbusbillid", "=", busApBillId1),
                    new QFilter("srcfinbillid", "in", writeOffBillIds)
            });
            assertEquals("财务应付单的冲销单反审核后未自动删除冲销冲回单。", false, exists1);

            boolean exists2 = QueryServiceHelper.exists("ap_busbill", new QFilter[]{

                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("mostsrcbusbillid", "=", busApBillId2),
                    new QFilter("srcfinbillid", "in", writeOffBillIds)
            });
            assertEquals("财务应付单的冲销单反审核后未自动删除冲销冲回单。", false, exists2);
        } else {
            // Before reversal, the matched bill must mirror the source rows with positive values,
            // and its journal is checked as well. For example, bill 2 row 1 expects 40, 1600 and
            // 10400 at rate 6.5.
            DynamicObject writeWoffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{

                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("mostsrcbusbillid", "=", busApBillId1),
                    new QFilter("srcfinbillid", "in", writeOffBillIds)
            });
            assertEquals("冲销冲回单表头冲回单标识有误", true, writeWoffBill1.getBoolean("isadjust"));
            assertEquals("冲销冲回单表头冲销业务标识有误", true, writeWoffBill1.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(writeWoffBill1, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(10), isAmtBenchMark ? BigDecimal.valueOf(10) : BigDecimal.valueOf(100), isAmtBenchMark ? BigDecimal.valueOf(10) : BigDecimal.valueOf(100).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(writeWoffBill1, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(20), isAmtBenchMark ? BigDecimal.valueOf(20) : BigDecimal.valueOf(400), isAmtBenchMark ? BigDecimal.valueOf(20) : BigDecimal.valueOf(400).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(writeWoffBill1);
            BusBillTestChecker.busBillJournalCheck(writeWoffBill1);

            DynamicObject writeWoffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{

                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("mostsrcbusbillid", "=", busApBillId2),
                    new QFilter("srcfinbillid", "in", writeOffBillIds)
            });
            assertEquals("冲销冲回单表头冲回单标识有误", true, writeWoffBill2.getBoolean("isadjust"));
            assertEquals("冲销冲回单表头冲销业务标识有误", true, writeWoffBill2.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(writeWoffBill2, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(30), isAmtBenchMark ? BigDecimal.valueOf(30) : BigDecimal.valueOf(900), isAmtBenchMark ? BigDecimal.valueOf(30) : BigDecimal.valueOf(900).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(writeWoffBill2, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(40), isAmtBenchMark ? BigDecimal.valueOf(40) : BigDecimal.valueOf(1600), isAmtBenchMark ? BigDecimal.valueOf(40) : BigDecimal.valueOf(1600).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(writeWoffBill2);
            BusBillTestChecker.busBillJournalCheck(writeWoffBill2);
        }
    }

    /**
     * Checks existence first and deletes by billno only when a match exists, so a missing bill
     * changes nothing. Every bill with that number in the entity is matched.
     */
    private void deleteBill(String billNo, String entityKey) {
        boolean exists = QueryServiceHelper.exists(entityKey, new QFilter[]{new QFilter("billno", "=", billNo)});
        if (exists) {
            DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "=", billNo)});
        }
    }
}
