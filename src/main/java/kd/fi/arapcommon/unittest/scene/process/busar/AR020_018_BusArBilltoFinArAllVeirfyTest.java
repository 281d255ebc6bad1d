/*
 * Exercises the flow from audited estimated receivable bills ("ar_busbill") to finance receivable
 * bills ("ar_finarbill") whose entry rows are flagged as fully verified. Each scenario creates and
 * audits source bills, pushes them through a BOTP rule, edits and saves the finance bills, then
 * submits and audits them. After a pause it checks that the sources show zero remaining and that
 * each source has a reversal bill carrying the negated figures. It then unaudits, pauses again,
 * checks that the reversals are gone and the sources are restored, and deletes every bill it made.
 * Each scenario runs with the "newWoffService" value of "ap_stdconfig" set to "false" in
 * ConfigCache and then to "true".
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;

import org.junit.Test;

public class AR020_018_BusArBilltoFinArAllVeirfyTest extends AbstractJUnitTestPlugIn {
    /**
     * A 20 000 ms pause taken after each audit and unaudit of finance bills, before the results
     * are read back.
     */
    private static final long sleepTime = 1000 * 20;

    private long orgId;

    @Override
    public void initData() {
        super.initData();
        // Id of the detail init org, used to scope every lookup of reversal bills by source id.
        orgId = BaseDataTestProvider.getDetailInitOrg().getLong("id");
    }

    //case1~2: 全部数量/金额核销的业务应收单
    @TestMethod(1)
    @DisplayName("数量基准：暂估应收单-财务应收单，完全核销为true")
    @Test
    public void testCase1() throws InterruptedException {
        // Runs the same scenario twice, first with the old write-off service and then with the new
        // one, switched by the value that busArBillStartProcess writes into ConfigCache.
        busArBillStartProcess(false, false);
        busArBillStartProcess(false, true);
    }

    @TestMethod(2)
    @DisplayName("金额基准：暂估应收单-财务应收单，完全核销为true")
    @Test
    public void testCase2() throws InterruptedException {
        busArBillStartProcess(true, false);
        busArBillStartProcess(true, true);
    }

    //case3: 存在不同币别的全部数量核销暂估应收单
    @TestMethod(3)
    @DisplayName("数量基准异币别：暂估应收单-财务应收单，完全核销为true")
    @Test
    public void testCase3() throws InterruptedException {
        // The multi-currency variant uses a single source bill and runs with the old and then the
        // new write-off service.
        woffOfUSD(false);
        woffOfUSD(true);
    }

    @TestMethod(4)
    @DisplayName("清除StdConfig配置信息")
    @Test
    public void testCase4() {
        ConfigCache.clear();
        // A trivial assertion: the real work is the clear above, which removes the newWoffService
        // values set by the earlier cases.
        assertEquals(1, 1);
    }

    /**
     * isAmtBenchMark is passed to getAuditBusArBill and also decides the quantities, the edited
     * entry value and the expected results; isNewWoff selects the write-off service.
     */
    private void busArBillStartProcess(boolean isAmtBenchMark, boolean isNewWoff) throws InterruptedException {
        // The value stays in ConfigCache after this method returns, so later calls see it until it
        // is overwritten or cleared.
        if (isNewWoff) {
            ConfigCache.put("ap_stdconfig", "newWoffService", "true");
        } else {
            ConfigCache.put("ap_stdconfig", "newWoffService", "false");
        }
        // 1.创建业务应收单
        String busArBillNo1 = isAmtBenchMark ? "AR020_018_Case3_busArBillNo1" : "AR020_018_Case1_busArBillNo1";
        String busArBillNo2 = isAmtBenchMark ? "AR020_018_Case3_busArBillNo2" : "AR020_018_Case1_busArBillNo2";
        BigDecimal[] qtys;
        if (isAmtBenchMark) {
            qtys = new BigDecimal[]{BigDecimal.ONE};
        } else {
            // Quantity benchmark, bill 1: 10 × 10 gives an amount of 100, which the reversal check
            // later expects as -100.
            qtys = new BigDecimal[]{BigDecimal.valueOf(10)};
        }
        BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10)};
        DynamicObject busArBill1 = BusBillTestHelper.getAuditBusArBill(busArBillNo1, isAmtBenchMark, false, qtys, prices);
        long busArBillId1 = busArBill1.getLong("id");

        if (isAmtBenchMark) {
            qtys = new BigDecimal[]{BigDecimal.ONE};
        } else {
            // Bill 2: 20 × 20 gives 400 under the quantity benchmark, and 1 × 20 gives 20 under
            // the amount benchmark.
            qtys = new BigDecimal[]{BigDecimal.valueOf(20)};
        }
        prices = new BigDecimal[]{BigDecimal.valueOf(20)};
        DynamicObject busArBill2 = BusBillTestHelper.getAuditBusArBill(busArBillNo2, isAmtBenchMark, false, qtys, prices);
        long busArBillId2 = busArBill2.getLong("id");
        // 2.下推财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill", "ar_finarbill", "674365182167762944", Arrays.asList(busArBillId1, busArBillId2));
        // 3.改财务应收的明细分录数据
        List<Long> finArBillIds = new ArrayList<>(2);
        // Ids are collected from whatever the push returns. Later lookups use "in" over this list
        // because the test does not track which finance bill came from which source.
        for (DynamicObject finArBill : finArBills) {
            finArBillIds.add(finArBill.getLong("id"));
            DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");
            entry.forEach(row -> {
                // Every row is flagged as fully verified, but only the first row is edited
                // afterwards.
                row.set("e_isallverify", Boolean.TRUE);
            });
            if (isAmtBenchMark) {
                FinArBillTestHelper.setFinArDetailEntry(entry.get(0), BigDecimal.valueOf(1));
            } else {
                // The first row gets 5 (or 1 under the amount benchmark). The checks still expect
                // the whole source quantities reversed (-10 and -20), which is the fully verified
                // behaviour under test.
                FinArBillTestHelper.setFinArDetailEntry(entry.get(0), BigDecimal.valueOf(5));
            }
            // Head amounts are recomputed from the edited entry before saving.
            FinArBillTestHelper.recHeadAmt(finArBill);
        }
        // Save takes the edited objects, while submit and audit take only ids, so saving comes
        // first so the edits are stored before audit.
        BusBillTestHelper.executeOperation("save", "ar_finarbill", finArBills.toArray(new DynamicObject[0]));
        // 4.提交,审核财务应收单
        BusBillTestHelper.executeOperation("submit", "ar_finarbill", finArBillIds.toArray());
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finArBillIds.toArray());
        // 5.审核校验业务应收单和冲回单
        Thread.sleep(sleepTime);
        finArBillAuditCheckBusArBill(busArBillId1, busArBillId2);
        busArWoffBillCheck(busArBillId1, busArBillId2, finArBillIds, isAmtBenchMark);
        // 6.反审核，删除财务应收单，业务应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArBillIds.toArray());
        Thread.sleep(sleepTime);
        // After unaudit the sources are expected back at their full quantity and amount.
        finArBillUnAuditCheckBusArBill(busArBillId1, busArBillId2, isAmtBenchMark);
        // This is true if a reversal bill linked to source 1 and either finance bill still exists
        // after unaudit.
        boolean exist1 = QueryServiceHelper.exists("ar_busbill", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("sourcebillid", "=", String.valueOf(busArBillId1)),
                new QFilter("srcfinbillid", "in", finArBillIds)});
        boolean exist2 = QueryServiceHelper.exists("ar_busbill", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("sourcebillid", "=", String.valueOf(busArBillId2)),
                new QFilter("srcfinbillid", "in", finArBillIds)});
        // Message: the reversal bill of the estimated receivable with this bill number was not
        // deleted.
        assertEquals("单据编号为：" + busArBill1.getString("billno") + "的暂估应收单的冲回单未删除", false, exist1);
        assertEquals("单据编号为：" + busArBill2.getString("billno") + "的暂估应收单的冲回单未删除", false, exist2);
        // Cleanup deletes the finance bills first, then unaudits and deletes the sources, the
        // reverse of the order they were created in.
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finArBillIds.toArray());
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busArBillId1, busArBillId2});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busArBillId1, busArBillId2});
    }

    /**
     * A single-bill variant whose source is created with the third flag of getAuditBusArBill set
     * to true, the different-currency case named in testCase3's display name.
     */
    private void woffOfUSD(boolean isNewWoff) throws InterruptedException {
        if (isNewWoff) {
            ConfigCache.put("ap_stdconfig", "newWoffService", "true");
        } else {
            ConfigCache.put("ap_stdconfig", "newWoffService", "false");
        }
        // 1.创建业务应收单
        String busArBillNo1 = "AR020_018_Case1_busArBillNo1";
        BigDecimal[] qtys = new BigDecimal[]{BigDecimal.valueOf(10)};
        BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10)};
        DynamicObject busArBill = BusBillTestHelper.getAuditBusArBill(busArBillNo1, false, true, qtys, prices);
        long busArBillId = busArBill.getLong("id");
        // 2.下推财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill", "ar_finarbill", "674365182167762944", Collections.singletonList(busArBillId));
        // 3.改财务应收的明细分录数据
        DynamicObject finArBill = finArBills.get(0);
        long finArBillId = finArBill.getLong("id");
        DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");
        // Only the first row gets the fully verified flag here, whereas the two-bill scenario
        // flags every row.
        entry.get(0).set("e_isallverify", Boolean.TRUE);
        FinArBillTestHelper.setFinArDetailEntry(entry.get(0), BigDecimal.valueOf(5));
        FinArBillTestHelper.recHeadAmt(finArBill);
        BusBillTestHelper.executeOperation("save", "ar_finarbill", new DynamicObject[]{finArBill});
        // 4.提交，审核
        BusBillTestHelper.executeOperation("submit", "ar_finarbill", new Object[]{finArBillId});
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", new Object[]{finArBillId});
        Thread.sleep(sleepTime);
        // 5.审核校验业务应收单和冲回单
        busArBill = BusinessDataServiceHelper.loadSingle(busArBillId, "ar_busbill");
        // The source is expected to show zero remaining after the finance audit.
        BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.headCheck(busArBill);
        // The reversal is looked up by exact finance bill id, since there is only one finance bill
        // here.
        DynamicObject woffBill = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("sourcebillid", "=", String.valueOf(busArBillId)),
                new QFilter("srcfinbillid", "=", finArBillId)
        });
        // Quantity and amount negate the source's 10 and 100. The third expected value (-650)
        // differs from the amount here, while in the same-currency cases the two are equal.
        BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-650), 0);
        BusBillTestChecker.entryCheckByInvoice(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-650), 0);
        BusBillTestChecker.headCheck(woffBill);
        // 6.反审核，删除财务应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finArBillId});
        Thread.sleep(sleepTime);
        // The same deletion check as the two-bill scenario, for one source and one finance bill.
        boolean exist = QueryServiceHelper.exists("ar_busbill", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("sourcebillid", "=", String.valueOf(busArBillId)),
                new QFilter("srcfinbillid", "=", finArBillId)});
        assertEquals("单据编号为：" + busArBill.getString("billno") + "的暂估应收单的冲回单未删除", false, exist);
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", new Object[]{finArBillId});
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busArBillId});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busArBillId});
    }

    /**
     * Both sources are expected fully written off, with zero in all three checked values;
     * headCheck then runs on each.
     */
    private void finArBillAuditCheckBusArBill(long busArBillId1, long busArBillId2) {
        DynamicObject busArBill1 = BusinessDataServiceHelper.loadSingle(busArBillId1, "ar_busbill");
        DynamicObject busArBill2 = BusinessDataServiceHelper.loadSingle(busArBillId2, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.headCheck(busArBill1);
        BusBillTestChecker.headCheck(busArBill2);
    }

    /**
     * Expected values equal the original source figures: 1/10/10 and 1/20/20 under the amount
     * benchmark, 10/100/100 and 20/400/400 under the quantity benchmark.
     */
    private void finArBillUnAuditCheckBusArBill(long busArBillId1, long busArBillId2, boolean isAmtBenchMark) {
        DynamicObject busArBill1 = BusinessDataServiceHelper.loadSingle(busArBillId1, "ar_busbill");
        DynamicObject busArBill2 = BusinessDataServiceHelper.loadSingle(busArBillId2, "ar_busbill");
        if (isAmtBenchMark) {
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ONE, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ONE, BigDecimal.valueOf(20), BigDecimal.valueOf(20), 0);
        } else {
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.valueOf(400), 0);
        }
        BusBillTestChecker.headCheck(busArBill1);
        BusBillTestChecker.headCheck(busArBill2);
    }

    /**
     * Finds each source's reversal bill by org, by the source id as a string in sourcebillid, and
     * by srcfinbillid within the pushed ids. It then checks that the write-off and invoice figures
     * are the negated source values.
     */
    private void busArWoffBillCheck(long busArBillId1, long busArBillId2, List<Long> finArBillIds, boolean isAmtBenchMark) {
        // loadSingleFromCache returns one bill, so a single reversal is expected per source.
        DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("sourcebillid", "=", String.valueOf(busArBillId1)),
                new QFilter("srcfinbillid", "in", finArBillIds)
        });
        DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("sourcebillid", "=", String.valueOf(busArBillId2)),
                new QFilter("srcfinbillid", "in", finArBillIds)
        });
        if (isAmtBenchMark) {
            BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 0);
            BusBillTestChecker.entryCheckByInvoice(woffBill1, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.valueOf(-1), BigDecimal.valueOf(-20), BigDecimal.valueOf(-20), 0);
            BusBillTestChecker.entryCheckByInvoice(woffBill2, BigDecimal.valueOf(-1), BigDecimal.valueOf(-20), BigDecimal.valueOf(-20), 0);
        } else {
            BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 0);
            BusBillTestChecker.entryCheckByInvoice(woffBill1, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.valueOf(-20), BigDecimal.valueOf(-400), BigDecimal.valueOf(-400), 0);
            BusBillTestChecker.entryCheckByInvoice(woffBill2, BigDecimal.valueOf(-20), BigDecimal.valueOf(-400), BigDecimal.valueOf(-400), 0);
        }
        BusBillTestChecker.headCheck(woffBill1);
        BusBillTestChecker.headCheck(woffBill2);
    }
}
