/*
 * Drives estimated payable bills (ap_busbill) through a push to financial payable bills
 * (ap_finapbill) with full verification switched on, then audits and unaudits those financial
 * bills. After the audit it checks that the source bills read zero and that a negative reversal
 * bill exists for each source bill. After the unaudit it checks that the source amounts are
 * restored and the reversal bills are gone, and then it deletes every bill it made. Each scenario
 * runs twice, first with newWoffService set to false in ConfigCache and then with it set to true.
 * That setting persists across calls until testCase4 clears it.
 */
package kd.fi.arapcommon.unittest.scene.process.busap;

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
import kd.bos.servicehelper.DBServiceHelper;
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
 * 暂估应付单部分下推财务应付单，完全核销打开后审核再反审核财务应付单，检查暂估应付单的冲回单被删除
 */
public class AP018_013_BusApBill2FinApBillAllVeirfyTest extends AbstractJUnitTestPlugIn {

    /**
     * 财务应付单审核后、反审核前等待的毫秒数
     */
    private final static long sleepTime = 20000;

    /**
     * 数量基准-暂估应付单部分下推财务应付单，完全核销打开后审核财务应付单
     */
    @TestMethod(1)
    @DisplayName("数量基准-暂估应付单部分下推财务应付单，完全核销打开后审核财务应付单")
    @Test
    public void testCase1() throws InterruptedException {
        // 数量基准-原服务
        this.busApBillStratProcess(false, false);
        // 数量基准-新服务
        this.busApBillStratProcess(false, true);
    }

    /**
     * 金额基准-暂估应付单部分下推财务应付单，完全核销打开后审核财务应付单
     */
    @TestMethod(2)
    @DisplayName("金额基准-暂估应付单部分下推财务应付单，完全核销打开后审核财务应付单")
    @Test
    public void testCase2() throws InterruptedException {
        // 金额基准-原服务
        this.busApBillStratProcess(true, false);
        // 金额基准-新服务
        this.busApBillStratProcess(true, true);
    }

    /**
     * 美金异币种-暂估应付单部分下推财务应付单，完全核销打开后审核财务应付单
     */
    @TestMethod(3)
    @DisplayName("金额基准-暂估应付单部分下推财务应付单，完全核销打开后审核财务应付单")
    @Test
    public void testCase3() throws InterruptedException {
        // 原服务
        this.woffOfUSD(false);
        // 新服务
        this.woffOfUSD(true);
    }

    /**
     * 释放 ConfigCache.put() 产生的缓存
     */
    @TestMethod(4)
    @DisplayName("清除StdConfig配置信息")
    @Test
    public void testCase4() {
        // Removes the newWoffService value that busApBillStratProcess and woffOfUSD put into
        // ConfigCache. The assertion after it always passes, so this case only fails if the clear
        // throws.
        ConfigCache.clear();
        this.assertEquals(1, 1);
    }

    /**
     * 总流程
     * @param isAmtBenchMark 是否为金额基准
     * @param isNewWoff 是否使用新核销服务
     */
    private void busApBillStratProcess(boolean isAmtBenchMark, boolean isNewWoff) throws InterruptedException {
        // Picks the write-off service that the audit and unaudit operations below run under. The
        // value outlives this call, so the next call overwrites it.
        if (isNewWoff)
            ConfigCache.put("ap_stdconfig", "newWoffService", "true");
        else
            ConfigCache.put("ap_stdconfig", "newWoffService", "false");
        // Each benchmark has its own fixed bill numbers, so deleteBill can find and remove bills
        // that a run which stopped before its cleanup left behind.
        final String busApBillNo1 = isAmtBenchMark ? "AP018_013_Case2_BusApBillNo1" : "AP018_013_Case1_BusApBillNo1";
        final String busApBillNo2 = isAmtBenchMark ? "AP018_013_Case2_BusApBillNo2" : "AP018_013_Case1_BusApBillNo2";

        // 测试开始前，前置删除
        this.deleteBill(busApBillNo1);
        this.deleteBill(busApBillNo2);

        // 构造并保存暂估应付单
        // 构造暂估应付单1
        DynamicObject busApBill1 = BusBillTestHelper.getAuditBusApBill(busApBillNo1, isAmtBenchMark, false, new BigDecimal[] {isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(10)}, new BigDecimal[]{BigDecimal.valueOf(10)});

        // 构造暂估应付单2
        DynamicObject busApBill2 = BusBillTestHelper.getAuditBusApBill(busApBillNo2, isAmtBenchMark, false, new BigDecimal[] {isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(20)}, new BigDecimal[]{BigDecimal.valueOf(20)});

        // Only the ids are kept for the checks, because each check reloads the bill to see what
        // the audit or unaudit saved.
        long busApBillId1 = busApBill1.getLong("id");
        long busApBillId2 = busApBill2.getLong("id");

        // 根据源单下推财务应付单
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("ap_busbill", Arrays.asList(busApBillId1, busApBillId2), "B", "AP" + DBServiceHelper.genGlobalLongId(), BigDecimal.ONE);

        // 收集下推的财务应付单id
        List<Object> finApIds = new ArrayList<>(2);
        // Every returned financial bill adds its id to the srcfinbillid filters and to the unaudit
        // and delete calls. Each of its detail rows is flagged e_isallverify on these in-memory
        // objects, which are then the ones passed to the audit.
        for (DynamicObject finApBill : finApBills) {
            finApIds.add(finApBill.getLong("id"));
            // 设置完全核销打开
            DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
            entry.forEach(row -> {
                row.set("e_isallverify", Boolean.TRUE);
            });
        }

        // 财务应付单审核
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finApBills);

        // 检查暂估应付单，各个金额应该为0
        this.finApBillAuditCheckBusApBill(busApBillId1, busApBillId2);

        // 检查是否已经生成沖回单
        this.busApWoffBillCheck(busApBillId1, busApBillId2, finApIds, isAmtBenchMark);

        // Waits sleepTime (20000 ms) between the audit checks and the unaudit, so each call of
        // this method takes at least 20 seconds.
        Thread.sleep(sleepTime);

        // 完全核销打开后反审核财务应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApIds.toArray());

        // 检查反审核应付单后暂估应付的各个金额应该为初始金额
        this.finApBillUnAuditCheckBusApBill(busApBillId1, busApBillId2, isAmtBenchMark);

        // 检查沖回单应为已删除，不存在
        boolean exist1 = QueryServiceHelper.exists("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId1)),
                new QFilter("srcfinbillid", "in", finApIds)
        });

        // Uses the same filter as exist1, but on the second source id. Both results must be false,
        // meaning no ap_busbill row still links either source id to a bill in finApIds.
        boolean exist2 = QueryServiceHelper.exists("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId2)),
                new QFilter("srcfinbillid", "in", finApIds)
        });

        // The message names the source bill by billno, and it is reported only when that bill's
        // reversal bill still exists.
        this.assertEquals("单据编号为：" + busApBill1.getString("billno") + "的暂估应付单的冲回单未删除", false, exist1);
        this.assertEquals("单据编号为：" + busApBill2.getString("billno") + "的暂估应付单的冲回单未删除", false, exist2);

        // Cleanup runs in reverse order of creation: first the financial bills are deleted, then
        // the estimated bills are unaudited and deleted. A failed assertion above skips these
        // steps; the next run's deleteBill then removes the leftover estimated bills by billno.
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApIds.toArray());

        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBillId1, busApBillId2});

        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBillId1, busApBillId2});
    }

    /**
     * 美金异币种-暂估应付单部分下推财务应付单，完全核销打开后审核再反审核
     */
    private void woffOfUSD(boolean isNewWoff) throws InterruptedException {
        // Uses the same service switch as busApBillStratProcess, and this value also persists
        // until it is overwritten or cleared.
        if (isNewWoff)
            ConfigCache.put("ap_stdconfig", "newWoffService", "true");
        else
            ConfigCache.put("ap_stdconfig", "newWoffService", "false");

        final String busApBillNo = "AP018_013_Case3_BusApBillNo";

        // 测试开始前，前置删除
        this.deleteBill(busApBillNo);

        // 构造并保存暂估应付单
        DynamicObject busApBill = BusBillTestHelper.getAuditBusApBill(busApBillNo, false, true, new BigDecimal[] {BigDecimal.valueOf(10)}, new BigDecimal[]{BigDecimal.valueOf(10)});

        long busApBillId = busApBill.getLong("id");

        // 部分下推财务应付单
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("ap_busbill", Collections.singletonList(busApBillId), "B", "AP" + DBServiceHelper.genGlobalLongId(), BigDecimal.valueOf(6.5));

        // Only one source bill is pushed, so only the first returned financial bill is used.
        DynamicObject finApBill = finApBills[0];

        long finApBillId = finApBill.getLong("id");

        // 设置完全核销打开
        DynamicObjectCollection finApBillEntry = finApBill.getDynamicObjectCollection("detailentry");
        DynamicObject finApBillEntryRow = finApBillEntry.get(0);
        // Only row 0 is flagged here, whereas the two-bill flow flags every row of every bill.
        finApBillEntryRow.set("e_isallverify", Boolean.TRUE);

        // 财务应付单审核
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new DynamicObject[]{finApBill});

        // 检查财务应付单审核后，暂估应付单的各个金额应该为0
        busApBill = BusinessDataServiceHelper.loadSingle(busApBillId, "ap_busbill");
        // Even though only 6.5 was pushed, full verification must leave no remainder: every
        // write-off figure on the source bill must read zero.
        BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);

        BusBillTestChecker.headCheck(busApBill);

        // 检查是否已经生成沖回单
        DynamicObject woffBill = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId)),
                new QFilter("srcfinbillid", "=", finApBillId)
        });

        // The source bill was built with 10 and 10, which gives -10 and -100. The figure -650
        // equals -100 × 6.5, where 6.5 is the last argument given to pushFinApBill.
        BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-650), 0);
        // The invoice-side figures of the reversal bill must match the write-off-side figures.
        BusBillTestChecker.entryCheckByInvoice(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-650), 0);

        BusBillTestChecker.headCheck(woffBill);

        // Applies the same fixed wait before the unaudit as the two-bill flow.
        Thread.sleep(sleepTime);

        // 反审核财务应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBillId});

        // 检查沖回单应为已删除，不存在
        boolean exist = QueryServiceHelper.exists("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId)),
                new QFilter("srcfinbillid", "=", finApBillId)
        });

        // This flow does not recheck the source amounts after the unaudit. busApBill is the copy
        // loaded after the audit and serves here only for its billno.
        this.assertEquals("单据编号为：" + busApBill.getString("billno") + "的暂估应付单的冲回单未删除", false, exist);

        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBillId});

        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBillId});

        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBillId});
    }

    /**
     * 完全核销打开，财务应付单审核后，检查暂估应付单的各个金额为0
     * @param busApBillId1 暂估应付单1
     * @param busApBillId2 暂估应付单2
     */
    private void finApBillAuditCheckBusApBill(long busApBillId1, long busApBillId2) {
        // Reloads both bills so the checks see what the audit saved, not the objects built before
        // the push.
        DynamicObject busApBill1 = BusinessDataServiceHelper.loadSingle(busApBillId1, "ap_busbill");

        DynamicObject busApBill2 = BusinessDataServiceHelper.loadSingle(busApBillId2, "ap_busbill");

        // The last argument is 0 in every check call in this file.
        BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);

        BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);

        BusBillTestChecker.headCheck(busApBill1);

        BusBillTestChecker.headCheck(busApBill2);
    }

    /**
     * 完全核销打开，财务应付单反审核后，检查暂估应付单的各个金额恢复为初始金额
     * @param busApBillId1 暂估应付单1
     * @param busApBillId2 暂估应付单2
     * @param isAmtBenchMark 是否为金额基准
     */
    private void finApBillUnAuditCheckBusApBill(long busApBillId1, long busApBillId2, boolean isAmtBenchMark) {
        DynamicObject busApBill1 = BusinessDataServiceHelper.loadSingle(busApBillId1, "ap_busbill");

        DynamicObject busApBill2 = BusinessDataServiceHelper.loadSingle(busApBillId2, "ap_busbill");

        // The expected values trace back to the two arrays passed to getAuditBusApBill. The amount
        // benchmark built the bills with 1 and 10 and with 1 and 20, giving 1, 10, 10 and 1, 20,
        // 20. The quantity benchmark used 10 and 10 and 20 and 20, giving 10, 100, 100 and 20,
        // 400, 400; in each case the last two figures are the product of the two array values.
        if (isAmtBenchMark) {
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ONE, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ONE, BigDecimal.valueOf(20), BigDecimal.valueOf(20), 0);
        } else {
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.valueOf(400), 0);
        }

        BusBillTestChecker.headCheck(busApBill1);

        BusBillTestChecker.headCheck(busApBill2);
    }

    /**
     * 检查两张暂估应付单对应冲回单的各个金额
     */
    private void busApWoffBillCheck(long busApBillId1, long busApBillId2, List<Object> finApIds, boolean isAmtBenchMark) {
        // Finds each source bill's reversal bill by org, by the source id as a string and by a
        // srcfinbillid in finApIds. This way the lookup does not depend on which pushed financial
        // bill produced the reversal bill.
        DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId1)),
                new QFilter("srcfinbillid", "in", finApIds)
        });

        DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId2)),
                new QFilter("srcfinbillid", "in", finApIds)
        });

        // Each reversal bill carries the negation of the source figures that are checked after the
        // unaudit. For example, quantity-benchmark bill 2 goes from 20, 400, 400 to -20, -400,
        // -400, on both the write-off side and the invoice side.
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

        // The header checks run only after both bills have passed their entry checks.
        BusBillTestChecker.headCheck(woffBill1);

        BusBillTestChecker.headCheck(woffBill2);
    }

    /**
     * 按单据编号删除已存在的暂估应付单
     */
    private void deleteBill(String billNo) {
        // Deletes only when a bill with this billno exists. Both the lookup and the delete filter
        // on billno alone, with no org condition.
        boolean exists = QueryServiceHelper.exists("ap_busbill", new QFilter[] {
                new QFilter("billno", "=", billNo)
        });
        if (exists) {
            DeleteServiceHelper.delete("ap_busbill", new QFilter[] {
                    new QFilter("billno", "=", billNo)
            });
        }
    }
}
