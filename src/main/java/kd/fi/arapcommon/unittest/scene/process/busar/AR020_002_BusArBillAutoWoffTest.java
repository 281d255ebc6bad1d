/*
 * Drives end-to-end scenarios in which estimated receivable bills (ar_busbill) are pushed down
 * into financial receivable bills (ar_finarbill), which are then audited and unaudited. After each
 * step it checks the quantity and amounts still open on each estimated line, and the write-off
 * bills created against them. A write-off bill is itself an ar_busbill record, found by org,
 * sourcebillid and srcfinbillid, and unauditing its financial bill must remove it and restore the
 * estimated line. The public cases set the woffServiceV2 flag in ConfigCache and create bills
 * under fixed numbers that deleteBill clears first. Each case hands assertions to
 * BusBillTestChecker and deletes the bills it created at the end.
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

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
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;

import org.junit.Test;

/**
 * Description: 单据反审核自动删除依赖的单到冲回单
 *
 */
public class AR020_002_BusArBillAutoWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * Pause in milliseconds (20 000). Each scenario takes it once, right before its financial
     * bills are unaudited.
     */
    private static final long sleepTime = 20000L;
    /**
     * Runs the quantity-based two-bill scenario in local currency twice: first with true, then
     * with false. The second run reuses the same bill numbers and depends on the first run's
     * cleanup and on deleteBill.
     */
    @Test
    @TestMethod(1)
    @DisplayName("数量基准多对多--暂估应收单下推财务应收单--单到冲回")
    public void testCase1() throws InterruptedException {
        // 旧版
        busArStratProcess(true, false);
        // 新版
        busArStratProcess(false, false);
    }

    /**
     * Amount-based variant, also run once per woffServiceV2 setting: every estimated line has
     * quantity 1, and a single push leaves every line fully consumed.
     */
    @Test
    @TestMethod(2)
    @DisplayName("金额基准--暂估应收单下推财务应收单--单到冲回")
    public void testCase2() throws InterruptedException {
        amtBenchMarkTest(true);
        amtBenchMarkTest(false);
    }

    /**
     * Same scenario as testCase1 but with isUSD true, so the bills get their own numbers and an
     * exchange rate of 6.5; each expected local amount is amount × 6.5, e.g. 50 × 6.5 = 325.
     */
    @Test
    @TestMethod(3)
    @DisplayName("数量基准异币别--暂估应收单下推财务应收单--单到冲回")
    public void testCase3() throws InterruptedException {
        // 旧版
        busArStratProcess(true, true);
        // 新版
        busArStratProcess(false, true);
    }

    /**
     * Cases 1–3 put woffServiceV2 into ConfigCache; this case calls clear to discard what they
     * stored.
     */
    @Test
    @TestMethod(4)
    @DisplayName("清除StdConfig配置信息")
    public void testCase4() {
        ConfigCache.clear();
        assertEquals(1, 1);
    }

    /**
     * Checks that auditing two financial bills in one batch consumes the estimated remainder in
     * full. One estimated bill is pushed once, which leaves half open; it is then pushed twice
     * more, and both new bills are audited together.
     */
    @Test
    @TestMethod(5)
    @DisplayName("验证批量审核少冲回的场景")
    public void testCase5() throws InterruptedException {

        // Fixed bill numbers let deleteBill remove leftovers from an earlier run before new data
        // is created.
        String busBillNo = "AR020_002_Case5_BusBillNo1";
        String finBillNo1 = "AR020_002_Case5_FinBillNo1";
        String finBillNo2 = "AR020_002_Case5_FinBillNo2";
        String finBillNo3 = "AR020_002_Case5_FinBillNo3";

        deleteBill(busBillNo, "ar_busbill");
        deleteBill(finBillNo1, "ar_finarbill");
        deleteBill(finBillNo2, "ar_finarbill");
        deleteBill(finBillNo3, "ar_finarbill");

        // 暂估应收单
        BigDecimal[] qtys =  new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices =  new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        DynamicObject busBill = BusBillTestHelper.getAuditBusArBill(busBillNo, false, false, qtys, prices);
        long busBillId = busBill.getLong("id");

        // 应收单下推
        FinArBillTestHelper.setAR005(BaseDataTestProvider.getDetailInitOrg().getLong("id"), false);
        // No explicit audit follows this push, yet the checks below already expect a write-off
        // bill for finBillId1; the two later "B" pushes, by contrast, are audited explicitly.
        DynamicObject finArBill1 = FinArBillTestHelper.pushFinArBill("ar_busbill", Collections.singletonList(busBillId),
                "C", finBillNo1, BigDecimal.ONE)[0];

        long finBillId1 = finArBill1.getLong("id");

        // 检查评估是否成功
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50), BigDecimal.valueOf(50).multiply(BigDecimal.ONE), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200).multiply(BigDecimal.ONE), 1);
        // Each check stage reloads the bill with loadSingle first, so it sees the values left by
        // the latest push or audit.
        BusBillTestChecker.headCheck(busBill);

        // 检查生成的冲回单是否正确
        DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busBillId)),
                new QFilter("srcfinbillid", "=", finBillId1)
        });
        BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.valueOf(-5), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50).multiply(BigDecimal.ONE), 0);
        BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200).multiply(BigDecimal.ONE), 1);

        // 暂估应收单再下推财务应收单两次
        DynamicObject finArBill2 = FinArBillTestHelper.pushFinArBill("ar_busbill", Collections.singletonList(busBillId),
                "B", finBillNo2, BigDecimal.ONE)[0];

        long finBillId2 = finArBill2.getLong("id");

        // Both bills are pushed from the same remainder before either is audited; the second uses
        // fullPushFinArBill.
        DynamicObject finArBill3 = FinArBillTestHelper.fullPushFinArBill("ar_busbill", Collections.singletonList(busBillId),
                "B", finBillNo3)[0];
        long finBillId3 = finArBill3.getLong("id");

        // 两张财务应收同时审核，此时冲回量应为0
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", new Object[]{finBillId2, finBillId3});

        // 检查评估是否成功
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        // With both audited in one batch the remainder must reach zero on both lines: 5 − 2.5 −
        // 2.5 = 0 and 10 − 5 − 5 = 0. A batch that writes off too little leaves a non-zero value
        // here.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.headCheck(busBill);

        // 检查生成的冲回单是否正确
        // 冲回2.5, 25, 5, 100
        DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busBillId)),
                new QFilter("srcfinbillid", "=", finBillId2)
        });
        BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.valueOf(-2.5), BigDecimal.valueOf(-25), BigDecimal.valueOf(-25).multiply(BigDecimal.ONE), 0);
        BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.valueOf(-5), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100).multiply(BigDecimal.ONE), 1);


        DynamicObject woffBill3 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busBillId)),
                new QFilter("srcfinbillid", "=", finBillId3)
        });
        BusBillTestChecker.entryCheckByWoff(woffBill3, BigDecimal.valueOf(-2.5), BigDecimal.valueOf(-25), BigDecimal.valueOf(-25).multiply(BigDecimal.ONE), 0);
        BusBillTestChecker.entryCheckByWoff(woffBill3, BigDecimal.valueOf(-5), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100).multiply(BigDecimal.ONE), 1);

        Thread.sleep(sleepTime);

        // 反审核全部财务应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finBillId1, finBillId2, finBillId3});

        // 检查评估是否成功
        // 数量10, 20 金额100， 400
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100).multiply(BigDecimal.ONE), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.valueOf(400).multiply(BigDecimal.ONE), 1);
        BusBillTestChecker.headCheck(busBill);

        // Cleanup deletes the financial bills first; the estimated bill is unaudited before its
        // own delete.
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", new Object[]{finBillId1, finBillId2, finBillId3});
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBillId});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busBillId});
    }

    /**
     * 数量基准
     */
    private void busArStratProcess(boolean isNewWoff, boolean isUSD) throws InterruptedException {
        // true stores "false" for woffServiceV2 in ap_stdconfig and false stores "true"; testCase1
        // and testCase3 label the true run as 旧版.
        if (isNewWoff) {
            ConfigCache.put("ap_stdconfig", "woffServiceV2", "false");
        } else {
            ConfigCache.put("ap_stdconfig", "woffServiceV2", "true");
        }

        // isUSD selects a separate set of bill numbers, so the foreign-currency runs never reuse
        // the local-currency ones.
        String busArBillNo1 = isUSD ? "AR020_002_Case3_busArBillNo1" : "AR020_002_Case1_busArBillNo1";
        String busArBillNo2 = isUSD ? "AR020_002_Case3_busArBillNo2" : "AR020_002_Case1_busArBillNo2";
        String finArBillNo1 = isUSD ? "AR020_002_Case3_finArBillNo1" : "AR020_002_Case1_finArBillNo1";
        String finArBillNo2 = isUSD ? "AR020_002_Case3_finArBillNo2" : "AR020_002_Case1_finArBillNo2";

        deleteBill(busArBillNo1, "ar_busbill");
        deleteBill(busArBillNo2, "ar_busbill");
        deleteBill(finArBillNo1, "ar_finarbill");
        deleteBill(finArBillNo2, "ar_finarbill");

        // 暂估应收单
        BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;
        // Bill 1 amounts are 100 and 400, and bill 2's are 30 × 30 = 900 and 40 × 40 = 1600;
        // exchangeRate only scales the local amounts the checks expect.
        BigDecimal[] qtys = new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices = new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        DynamicObject busArBill1 = BusBillTestHelper.getAuditBusArBill(busArBillNo1, false, isUSD, qtys, prices);
        long busArBillId1 = busArBill1.getLong("id");

        qtys = new BigDecimal[] {BigDecimal.valueOf(30), BigDecimal.valueOf(40)};
        prices = new BigDecimal[] {BigDecimal.valueOf(30), BigDecimal.valueOf(40)};
        DynamicObject busArBill2 = BusBillTestHelper.getAuditBusArBill(busArBillNo2, false, isUSD, qtys, prices);
        // Both bill ids are pushed together: the first push (first argument 999999) leaves half of
        // each line open, and the second push (null) takes the rest, as the checks show.
        long busArBillId2 = busArBill2.getLong("id");

        // 应收单下推
        Long[] finArIds1 = FinArBillTestHelper.pushFinArBillIds(BigDecimal.valueOf(999999), "ar_busbill", Arrays.asList(busArBillId1, busArBillId2),
                "C", finArBillNo1, exchangeRate);


        // 检查评估是否成功
        finArBillAuditCheckbusArBill(busArBillId1, busArBillId2, true, exchangeRate);
        // 检查生成的冲回单是否正确
        checkWoffBill(busArBillId1, busArBillId2, finArIds1, false, exchangeRate);



        // 暂估应收单再次下推财务应收单
        Long[] finArIds2 = FinArBillTestHelper.pushFinArBillIds(null, "ar_busbill", Arrays.asList(busArBillId1, busArBillId2),
                "C", finArBillNo2, exchangeRate);

        // 检查评估是否成功
        finArBillAuditCheckbusArBill(busArBillId1, busArBillId2, false, exchangeRate);
        // 检查生成的冲回单是否正确
        checkWoffBill(busArBillId1, busArBillId2, finArIds2, false, exchangeRate);

        // The second push is unaudited first, which must restore only its half and delete only its
        // write-off bills.
        Thread.sleep(sleepTime);

        // 反审核第二次下推的财务应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArIds2);
        // 检查评估是否成功
        finArBillUnAuditCheckbusArBill(busArBillId1, busArBillId2, true, exchangeRate);
        // 检查生成的冲回单是否成功删除
        checkWoffBill(busArBillId1, busArBillId2, finArIds2, true, exchangeRate);


        // 删除第二次下推的财务应收单，反审核第一次下推的财务应收单
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finArIds2);
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArIds1);

        // 检查评估是否成功
        finArBillUnAuditCheckbusArBill(busArBillId1, busArBillId2, false, exchangeRate);
        // 检查生成的冲回单是否成功删除
        checkWoffBill(busArBillId1, busArBillId2, finArIds1, true, exchangeRate);

        // Cleanup goes financial bills first, then one unaudit call and one delete call for both
        // estimated bills.
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finArIds1);
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busArBillId1, busArBillId2});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busArBillId1, busArBillId2});
    }

    private void amtBenchMarkTest(boolean isNewWoff) throws InterruptedException {
        // Same flag mapping as busArStratProcess.
        if (isNewWoff) {
            ConfigCache.put("ap_stdconfig", "woffServiceV2", "false");
        } else {
            ConfigCache.put("ap_stdconfig", "woffServiceV2", "true");
        }

        // The numbers do not depend on the flag, so the second run depends on the first run's
        // cleanup and on deleteBill.
        String busArBillNo1 = "AR020_002_Case2_busArBillNo1";
        String busArBillNo2 = "AR020_002_Case2_busArBillNo2";
        String finArBillNo = "AR020_002_Case2_finArBillNo";

        deleteBill(busArBillNo1, "ar_busbill");
        deleteBill(busArBillNo2, "ar_busbill");
        deleteBill(finArBillNo, "ar_finarbill");

        // 暂估应收单
        BigDecimal[] qtys = new BigDecimal[] {BigDecimal.valueOf(1), BigDecimal.valueOf(1)};
        BigDecimal[] prices = new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        // The true second argument is what separates these bills from the quantity runs; with
        // quantity 1, the line amounts equal the prices 10, 20, 30 and 40.
        DynamicObject busArBill1 = BusBillTestHelper.getAuditBusArBill(busArBillNo1, true, false, qtys, prices);
        long busArBillId1 = busArBill1.getLong("id");

        qtys = new BigDecimal[] {BigDecimal.valueOf(1), BigDecimal.valueOf(1)};
        prices = new BigDecimal[] {BigDecimal.valueOf(30), BigDecimal.valueOf(40)};
        DynamicObject busArBill2 = BusBillTestHelper.getAuditBusArBill(busArBillNo2, true, false, qtys, prices);
        long busArBillId2 = busArBill2.getLong("id");

        // 应收单下推
        Long[] finArIds1 = FinArBillTestHelper.pushFinArBillIds(null, "ar_busbill", Arrays.asList(busArBillId1, busArBillId2),
                "C", finArBillNo, BigDecimal.ONE);


        // 检查评估是否成功
        busArBill1 = BusinessDataServiceHelper.loadSingle(busArBillId1, "ar_busbill");
        busArBill2 = BusinessDataServiceHelper.loadSingle(busArBillId2, "ar_busbill");
        // One push with a null first argument consumes everything, so each line of both bills is
        // left at zero.
        BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.headCheck(busArBill1);
        BusBillTestChecker.headCheck(busArBill2);

        // 检查生成的冲回单是否正确
        // 冲回-1, -10, -1, -20
        DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busArBillId1)),
                new QFilter("srcfinbillid", "in", finArIds1)
        });
        // Local amounts are checked unscaled because the rate is 1; bill 2 below expects -1/-30
        // and -1/-40.
        BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 0);
        BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.valueOf(-1), BigDecimal.valueOf(-20), BigDecimal.valueOf(-20), 1);
        DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busArBillId2)),
                new QFilter("srcfinbillid", "in", finArIds1)
        });
        BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.valueOf(-1), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), 0);
        BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.valueOf(-1), BigDecimal.valueOf(-40), BigDecimal.valueOf(-40), 1);

        Thread.sleep(sleepTime);

        // 反审核下推的财务应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArIds1);
        // 检查生成的冲回单是否成功删除
        boolean exists1 = QueryServiceHelper.exists("ar_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busArBillId1)),
                new QFilter("srcfinbillid", "in", finArIds1)
        });
        // exists must be false for each source bill: the unaudit by itself, before any delete, has
        // to remove the write-off bills.
        assertEquals("财务应收单反审核后未自动删除单到冲回单。", false, exists1);
        boolean exists2 = QueryServiceHelper.exists("ar_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busArBillId2)),
                new QFilter("srcfinbillid", "in", finArIds1)
        });
        assertEquals("财务应收单反审核后未自动删除单到冲回单。", false, exists2);

        // Unlike busArStratProcess, this scenario deletes the financial bills before re-reading
        // the estimated bills.
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finArIds1);


        // 检查评估是否成功
        busArBill1 = BusinessDataServiceHelper.loadSingle(busArBillId1, "ar_busbill");
        busArBill2 = BusinessDataServiceHelper.loadSingle(busArBillId2, "ar_busbill");
        // Restored values equal the originals: quantity 1 with amounts 10, 20, 30 and 40.
        BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.valueOf(1), BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
        BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.valueOf(1), BigDecimal.valueOf(20), BigDecimal.valueOf(20), 1);
        BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.valueOf(1), BigDecimal.valueOf(30), BigDecimal.valueOf(30), 0);
        BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.valueOf(1), BigDecimal.valueOf(40), BigDecimal.valueOf(40), 1);
        BusBillTestChecker.headCheck(busArBill1);
        BusBillTestChecker.headCheck(busArBill2);

        // The estimated bills are unaudited before being deleted.
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busArBillId1, busArBillId2});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busArBillId1, busArBillId2});
    }

    /**
     * Reloads both estimated bills and checks their open values after an audited push. isFirstPush
     * true expects half open (bill 1: 5/50 and 10/200; bill 2: 15/450 and 20/800), and false
     * expects zero on every line. Local amounts are amount × exchangeRate, e.g. 450 × 6.5 = 2925
     * in the USD run, and header checks follow either branch.
     */
    private void finArBillAuditCheckbusArBill(long busArBillId1, long busArBillId2, boolean isFirstPush, BigDecimal exchangeRate) {
        DynamicObject busArBill1;
        DynamicObject busArBill2;
        busArBill1 = BusinessDataServiceHelper.loadSingle(busArBillId1, "ar_busbill");
        busArBill2 = BusinessDataServiceHelper.loadSingle(busArBillId2, "ar_busbill");

        if (isFirstPush) {
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.valueOf(5), BigDecimal.valueOf(50), BigDecimal.valueOf(50).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200).multiply(exchangeRate), 1);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.valueOf(15), BigDecimal.valueOf(450), BigDecimal.valueOf(450).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.valueOf(20), BigDecimal.valueOf(800), BigDecimal.valueOf(800).multiply(exchangeRate), 1);
        } else {
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        }
        BusBillTestChecker.headCheck(busArBill1);
        BusBillTestChecker.headCheck(busArBill2);
    }

    /**
     * isFirstUnAudit true means only the second push has been reversed, so the half-open values
     * reappear; false means both pushes are reversed, and the lines return to 10/100, 20/400,
     * 30/900 and 40/1600.
     */
    private void finArBillUnAuditCheckbusArBill(long busArBillId1, long busArBillId2, boolean isFirstUnAudit, BigDecimal exchangeRate) {
        DynamicObject busArBill1;
        DynamicObject busArBill2;
        busArBill1 = BusinessDataServiceHelper.loadSingle(busArBillId1, "ar_busbill");
        busArBill2 = BusinessDataServiceHelper.loadSingle(busArBillId2, "ar_busbill");
        if (isFirstUnAudit) {
            // 冲回量 5, 50, 15, 450
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.valueOf(5), BigDecimal.valueOf(50), BigDecimal.valueOf(50).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200).multiply(exchangeRate), 1);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.valueOf(15), BigDecimal.valueOf(450), BigDecimal.valueOf(450).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.valueOf(20), BigDecimal.valueOf(800), BigDecimal.valueOf(800).multiply(exchangeRate), 1);
        } else {
            // Full originals are quantity × price on each line, e.g. 30 × 30 = 900, scaled by
            // exchangeRate for local amounts.
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.valueOf(400).multiply(exchangeRate), 1);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.valueOf(30), BigDecimal.valueOf(900), BigDecimal.valueOf(900).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.valueOf(40), BigDecimal.valueOf(1600), BigDecimal.valueOf(1600).multiply(exchangeRate), 1);
        }
        BusBillTestChecker.headCheck(busArBill1);
        BusBillTestChecker.headCheck(busArBill2);
    }

    /**
     * Looks up write-off bills by org, source bill id (compared as a string) and any of the given
     * financial ids. isReverse true asserts that none exists for either source; false loads one
     * bill per source and expects negated half-line values. Those same figures fit after either
     * push, because the second push also consumes half the original: 5 open units become 0, giving
     * -5.
     */
    private void checkWoffBill(long busArBillId1, long busArBillId2, Long[] finArIds, boolean isReverse, BigDecimal exchangeRate) {
        if (isReverse) {
            // 检查生成的冲回单是否已删除
            boolean exists1 = QueryServiceHelper.exists("ar_busbill", new QFilter[]{
                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("sourcebillid", "=", String.valueOf(busArBillId1)),
                    new QFilter("srcfinbillid", "in", finArIds)
            });
            assertEquals("财务应收单反审核后未自动删除单到冲回单。", false, exists1);
            boolean exists2 = QueryServiceHelper.exists("ar_busbill", new QFilter[]{
                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("sourcebillid", "=", String.valueOf(busArBillId2)),
                    new QFilter("srcfinbillid", "in", finArIds)
            });
            assertEquals("财务应收单反审核后未自动删除单到冲回单。", false, exists2);
        } else {
            // 检查生成的冲回单是否正确
            DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill", new QFilter[]{
                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("sourcebillid", "=", String.valueOf(busArBillId1)),
                    new QFilter("srcfinbillid", "in", finArIds)
            });
            // Local amounts are negated amount × rate, e.g. -50 × 6.5 = -325 in the USD run.
            BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.valueOf(-5), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200).multiply(exchangeRate), 1);
            DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill", new QFilter[]{
                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("sourcebillid", "=", String.valueOf(busArBillId2)),
                    new QFilter("srcfinbillid", "in", finArIds)
            });
            BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.valueOf(-15), BigDecimal.valueOf(-450), BigDecimal.valueOf(-450).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.valueOf(-20), BigDecimal.valueOf(-800), BigDecimal.valueOf(-800).multiply(exchangeRate), 1);
        }
    }

    /**
     * Removes any bill of the given entity whose billno matches, checking existence first so the
     * delete runs only when a bill is found.
     */
    private void deleteBill(String billNo, String entityKey) {
        boolean exists = QueryServiceHelper.exists(entityKey, new QFilter[]{new QFilter("billno", "=", billNo)});
        if (exists) {
            DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "=", billNo)});
        }
        // This delete runs whether or not the bill existed, so ar_journal rows with the same
        // billno are cleared even when the bill itself is already gone.
        DeleteServiceHelper.delete("ar_journal", new QFilter[]{new QFilter("billno", "=", billNo)});
    }
}
