/*
 * Scenario tests for the write-off that happens when estimated payable bills (ap_busbill) are
 * pushed down into financial payable bills (ap_finapbill). Each scenario deletes leftover bills by
 * number, builds audited estimated bills from quantity and price arrays, and pushes one or more
 * financial bills from them. It then reloads the estimated bills and the generated write-off bills
 * and compares their row figures with fixed expected values. Unauditing the financial bills is
 * then expected to remove the write-off bills and restore the estimated bills, and everything
 * created is deleted at the end. The quantity and amount scenarios each run with the
 * newWoffService flag in ConfigCache set to true and then false, so that flag is shared state
 * between test methods until testCase4 clears it.
 */
package kd.fi.arapcommon.unittest.scene.process.busap;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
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
 * Test methods are ordered by their TestMethod numbers, so the flag left in ConfigCache by cases 1
 * to 3 is still present when case 4 runs.
 */
public class AP018_002_BusApBillAutoWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * 反审核财务应付单前的休眠时间（20s）
     */
    private static final long sleepTime = 20 * 1000L;

    /**
     * Runs the two-bill, two-push quantity scenario in local currency, first with the new
     * write-off flag and then with the old one.
     */
    @TestMethod(1)
    @DisplayName("数量基准多对多--暂估应付单下推财务应付单--单到冲回")
    @Test
    public void testCase1() throws InterruptedException {
        // Both runs reuse the same bill numbers; each run deletes its own bills at the end, and
        // deleteBill at its start removes any that remain.
        busApStratProcess(true, false);
        busApStratProcess(false, false);
    }

    /**
     * Runs the amount-based full-push scenario with the new write-off flag and then the old one.
     */
    @TestMethod(2)
    @DisplayName("金额基准--暂估应付单下推财务应付单--单到冲回")
    @Test
    public void testCase2() throws InterruptedException {
        amtBenchMarkTest(true);
        amtBenchMarkTest(false);
    }

    /**
     * Repeats the quantity scenario with USD estimated bills, where every expected third figure
     * becomes the amount times 6.5.
     */
    @TestMethod(3)
    @DisplayName("数量基准异币别--暂估应付单下推财务应付单--单到冲回")
    @Test
    public void testCase3() throws InterruptedException {
        // After this call the cached flag is left at "false", which is the value testCase4 clears.
        busApStratProcess(true, true);
        busApStratProcess(false, true);
    }

    /**
     * 清除ConfigCache中缓存的配置
     */
    @TestMethod(4)
    @DisplayName("清除StdConfig配置信息")
    @Test
    public void testCase4() {
        // Removes the newWoffService value written by the earlier cases, so testCase5 runs without
        // a cached flag.
        ConfigCache.clear();
        // The assertion always holds; this case passes whenever clear returns without throwing.
        assertEquals(1, 1);
    }

    /**
     * One estimated bill is written off by three financial bills, two of them audited in a single
     * batch. Each write-off must be computed against the balance left by the others, so the bill
     * ends at zero rather than being under-written-off.
     */
    @TestMethod(5)
    @DisplayName("验证批量审核少冲回的场景")
    @Test
    public void testCase5() throws InterruptedException {
        // Case5 numbers differ from the other scenarios, so its cleanup never touches their bills.
        String busBillNo = "AP018_002_Case5_BusBillNo1";//暂估应付单
        String finBillNo1 = "AP018_002_Case5_FinBillNo1";//财务应付单1
        String finBillNo2 = "AP018_002_Case5_FinBillNo2";//财务应付单2
        String finBillNo3 = "AP018_002_Case5_FinBillNo3";//财务应付单3
        //先删除已存在的同编号单据
        deleteBill(busBillNo, "ap_busbill");
        deleteBill(finBillNo1, "ap_finapbill");
        deleteBill(finBillNo2, "ap_finapbill");
        deleteBill(finBillNo3, "ap_finapbill");

        // Row 0 is 10 at price 10, an amount of 100; row 1 is 20 at price 20, an amount of 400.
        BigDecimal[] qtys = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        //生成已审核的暂估应付单
        DynamicObject busBill = BusBillTestHelper.getAuditBusApBill(busBillNo, false, false, qtys, prices);
        long busBillId = busBill.getLong("id");

        //下推生成第一张财务应付单
        DynamicObject finApBill = FinApBillTestHelper.pushFinApBill("ap_busbill", Collections.singletonList(busBillId), "C", finBillNo1, BigDecimal.ONE)[0];
        // The first push passes "C", and its write-off is checked with no separate audit step. The
        // "B" bills pushed later are only checked after an explicit audit.
        long finBillId1 = finApBill.getLong("id");

        // The bill is reloaded because the push updates the saved record, not the object returned
        // by getAuditBusApBill.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        //核对暂估应付单冲回后的金额
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50), BigDecimal.valueOf(50).multiply(BigDecimal.ONE), 0);
        // After the first push, half of each row remains: row 0 goes from 10 and 100 to 5 and 50,
        // and row 1 from 20 and 400 to 10 and 200. The third expected figure is the amount times a
        // rate of one.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200).multiply(BigDecimal.ONE), 1);
        // The header check runs after the row checks on the same reloaded bill.
        BusBillTestChecker.headCheck(busBill);

        //检查冲回单
        DynamicObject woffBill = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busBillId)),
                new QFilter("srcfinbillid", "=", finBillId1)
        });
        //冲回金额
        BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-5), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50).multiply(BigDecimal.ONE), 0);
        // The write-off bill holds the negated part taken off each row: -5 and -50 on row 0, -10
        // and -200 on row 1. Adding these to the originals gives the remaining 5/50 and 10/200
        // checked above.
        BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200).multiply(BigDecimal.ONE), 1);

        //下推生成第二张财务应付单
        DynamicObject finApBill2 = FinApBillTestHelper.pushFinApBill("ap_busbill", Collections.singletonList(busBillId), "B", finBillNo2, BigDecimal.ONE)[0];
        // At this point the second bill is pushed but not yet audited.
        long finBillId2 = finApBill2.getLong("id");
        //全额下推生成第三张财务应付单
        DynamicObject finApBill3 = FinApBillTestHelper.fullPushFinArpill("ap_busbill", Collections.singletonList(busBillId), "B", finBillNo3)[0];
        // The third bill is pushed before either "B" bill is audited, so the batch audit below
        // must share the remaining 5 and 10 between two bills.
        long finBillId3 = finApBill3.getLong("id");
        //批量审核财务应付单
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finBillId2, finBillId3});

        // After the batch audit both rows must be at zero. A result above zero here would mean the
        // two audits each wrote off less than the balance they shared.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        //所有单据审核后，暂估应付完全冲回
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.headCheck(busBill);

        //检查批量审核后生成的两张冲回单
        DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busBillId)),
                new QFilter("srcfinbillid", "=", finBillId2)
        });
        //冲回金额
        BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.valueOf(-2.50), BigDecimal.valueOf(-25), BigDecimal.valueOf(-25).multiply(BigDecimal.ONE), 0);
        // The second write-off takes half of what the first push left: 2.5 of 5 at price 10 gives
        // -25, and 5 of 10 at price 20 gives -100.
        BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.valueOf(-5), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100).multiply(BigDecimal.ONE), 1);

        DynamicObject woffBill3 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busBillId)),
                new QFilter("srcfinbillid", "=", finBillId3)
        });
        //冲回金额
        BusBillTestChecker.entryCheckByWoff(woffBill3, BigDecimal.valueOf(-2.50), BigDecimal.valueOf(-25), BigDecimal.valueOf(-25).multiply(BigDecimal.ONE), 0);
        // The third write-off takes the other half, so -2.5 and -2.5 plus the first -5 cancel row
        // 0's original 10, and -5, -5 and -10 cancel row 1's original 20.
        BusBillTestChecker.entryCheckByWoff(woffBill3, BigDecimal.valueOf(-5), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100).multiply(BigDecimal.ONE), 1);

        //休眠20s
        Thread.sleep(sleepTime);

        //反审核3张财务应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finBillId1, finBillId2, finBillId3});

        // All three financial bills were unaudited in one call, so the reload must show every
        // write-off reversed.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");

        //暂估应付恢复到冲回前
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100).multiply(BigDecimal.ONE), 0);
        // Restored figures equal the originals: 10/100 on row 0 and 20/400 on row 1.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.valueOf(400).multiply(BigDecimal.ONE), 1);
        BusBillTestChecker.headCheck(busBill);

        //删除三张财务单
        BusBillTestHelper.executeOperation("delete", "ap_finapbill",
                new Object[]{finBillId1, finBillId2, finBillId3});
        //清除暂估应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busBillId});
        // Financial bills are deleted before the estimated bill they were pushed from, and the
        // estimated bill is unaudited before its delete. The same order is used at the end of
        // every scenario here.
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busBillId});
    }

    /**
     * 暂估应付单下推财务应付单，核对暂估往来和冲回信息
     *
     * @param isNewWoff 是否采用新算法
     * @param isUSD     暂估应付单是否 USD 单据
     */
    private void busApStratProcess(boolean isNewWoff, boolean isUSD) throws InterruptedException {
        // Writes the flag before any bill is created, so every push and audit in this run sees the
        // chosen write-off setting.
        if (isNewWoff) {
            ConfigCache.put("ap_stdconfig", "newWoffService", "true");
        } else {
            ConfigCache.put("ap_stdconfig", "newWoffService", "false");
        }
        // Each bill number depends on isUSD, so the local and USD runs never delete each other's
        // bills.
        String busApBillNo1 = isUSD ? "AP018_002_Case3_BusApBillNo1" : "AP018_002_Case1_BusApBillNo1";//暂估应付单
        String busApBillNo2 = isUSD ? "AP018_002_Case3_BusApBillNo2" : "AP018_002_Case1_BusApBillNo2";//暂估应付单
        String finApBillNo1 = isUSD ? "AP018_002_Case3_FinApBillNo1" : "AP018_002_Case1_FinApBillNo1";//财务应付单1
        String finApBillNo2 = isUSD ? "AP018_002_Case3_FinApBillNo2" : "AP018_002_Case1_FinApBillNo2";//财务应付单2

        //先删除已存在的同编号单据
        deleteBill(busApBillNo1, "ap_busbill");
        deleteBill(busApBillNo2, "ap_busbill");
        deleteBill(finApBillNo1, "ap_finapbill");
        deleteBill(finApBillNo2, "ap_finapbill");

        // Every local-amount expectation in the checker helpers is the amount times this rate. At
        // 6.5, a remaining amount of 50 is expected as 325.
        BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;

        //构造测试数据，生成暂估应付单
        BigDecimal[] qtys = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        // Bill 1 rows: 10×10 = 100 and 20×20 = 400.
        BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        //构造测试数据，生成暂估应付单
        DynamicObject busApBill1 = BusBillTestHelper.getAuditBusApBill(busApBillNo1, false, isUSD, qtys, prices);
        long busApBillId1 = busApBill1.getLong("id");

        // Bill 2 rows: 30×30 = 900 and 40×40 = 1600; qtys and prices are reassigned rather than
        // mutated.
        qtys = new BigDecimal[]{BigDecimal.valueOf(30), BigDecimal.valueOf(40)};
        prices = new BigDecimal[]{BigDecimal.valueOf(30), BigDecimal.valueOf(40)};
        DynamicObject busApBill2 = BusBillTestHelper.getAuditBusApBill(busApBillNo2, false, isUSD, qtys, prices);
        // Both estimated bills feed each push, so each financial bill draws from two source bills.
        long busApBillId2 = busApBill2.getLong("id");

        //下推生成第一张财务应付单
        List<Object> finApIds1 = FinApBillTestHelper.pushFinApBillIds(BigDecimal.valueOf(999999L), "ap_busbill",
                Arrays.asList(busApBillId1, busApBillId2), "C", finApBillNo1, exchangeRate);
        //第一次下推后对暂估应付单的影响
        finApBillAuditCheckBusApBill(busApBillId1, busApBillId2, true, exchangeRate);
        //核对冲回单
        checkWoffBill(busApBillId1, busApBillId2, finApIds1, false, exchangeRate);

        //再次下推生成第二张财务应付单
        List<Object> finApIds2 = FinApBillTestHelper.pushFinApBillIds(null, "ap_busbill",
                Arrays.asList(busApBillId1, busApBillId2), "C", finApBillNo2, exchangeRate);
        //第二次下推后对暂估应付单的影响
        finApBillAuditCheckBusApBill(busApBillId1, busApBillId2, false, exchangeRate);
        //核对冲回单
        checkWoffBill(busApBillId1, busApBillId2, finApIds2, false, exchangeRate);

        //休眠20s
        Thread.sleep(sleepTime);

        //反审核第二张财务应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApIds2.toArray());
        //对暂估应付的影响
        finApBillUnAuditCheckBusApBill(busApBillId1, busApBillId2, true, exchangeRate);
        //检查对冲回单的影响
        checkWoffBill(busApBillId1, busApBillId2, finApIds2, true, exchangeRate);

        //删除第二张财务单
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApIds2.toArray());
        //反审核第一张财务单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApIds1.toArray());
        //反审核第一张财务单后对暂估应付的影响
        finApBillUnAuditCheckBusApBill(busApBillId1, busApBillId2, false, exchangeRate);
        //检查对冲回单的影响
        checkWoffBill(busApBillId1, busApBillId2, finApIds1, true, exchangeRate);

        //删除第一张财务单
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApIds1.toArray());
        //清除暂估应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBillId1, busApBillId2});
        // Cleanup goes second financial bill, then first, then both estimated bills. This order
        // reverses the pushes, so each unaudit check sees the state the earlier step left.
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBillId1, busApBillId2});
    }

    /**
     * 金额基准测试
     *
     * @param isNewWoff 是否采用新算法
     */
    private void amtBenchMarkTest(boolean isNewWoff) throws InterruptedException {
        // The flag is set the same way as in the quantity scenario, before any bill is built.
        if (isNewWoff) {
            ConfigCache.put("ap_stdconfig", "newWoffService", "true");
        } else {
            ConfigCache.put("ap_stdconfig", "newWoffService", "false");
        }
        // A single financial bill is pushed from both estimated bills, so one number covers it.
        String busApBillNo1 = "AP018_002_Case2_BusApBillNo1";//暂估应付单
        String busApBillNo2 = "AP018_002_Case2_BusApBillNo2";//暂估应付单
        String finApBillNo = "AP018_002_Case2_FinApBillNo";//财务应付单

        //先删除已存在的同编号单据
        deleteBill(busApBillNo1, "ap_busbill");
        deleteBill(busApBillNo2, "ap_busbill");
        deleteBill(finApBillNo, "ap_finapbill");

        //构造测试数据，生成暂估应付单
        BigDecimal[] qtys = new BigDecimal[]{BigDecimal.valueOf(1), BigDecimal.valueOf(1)};
        BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        // The second argument is true here and false in the quantity scenarios. Every row has
        // quantity 1, so each amount equals its price: 10, 20, 30 and 40.
        DynamicObject busApBill1 = BusBillTestHelper.getAuditBusApBill(busApBillNo1, true, false, qtys, prices);
        long busApBillId1 = busApBill1.getLong("id");

        qtys = new BigDecimal[]{BigDecimal.valueOf(1), BigDecimal.valueOf(1)};
        prices = new BigDecimal[]{BigDecimal.valueOf(30), BigDecimal.valueOf(40)};
        DynamicObject busApBill2 = BusBillTestHelper.getAuditBusApBill(busApBillNo2, true, false, qtys, prices);
        long busApBillId2 = busApBill2.getLong("id");

        //全额下推生成财务应付单
        DynamicObject finApBill = FinApBillTestHelper.fullPushFinApBill("ap_busbill", Arrays.asList(busApBillId1, busApBillId2), finApBillNo)[0];
        long finApBillId = finApBill.getLong("id");

        //查询暂估应付单
        busApBill1 = BusinessDataServiceHelper.loadSingle(busApBillId1, "ap_busbill");
        // Both bills are reloaded to read the state saved after the push.
        busApBill2 = BusinessDataServiceHelper.loadSingle(busApBillId2, "ap_busbill");

        //核对下推生成财务应付单之后暂估应付单冲回金额
        BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        // Every row of both bills is expected at zero quantity and amount after the full push.
        BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

        // Header checks run on both reloaded bills after their rows.
        BusBillTestChecker.headCheck(busApBill1);
        BusBillTestChecker.headCheck(busApBill2);

        //核对系统是否已经自动生成了暂估应付单的冲回单
        DynamicObject woffBill = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId1)),
                new QFilter("srcfinbillid", "=", finApBillId)
        });
        //冲回金额
        BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 0);
        // Each write-off row is the negated original: -1 and -10 on row 0, -1 and -20 on row 1.
        // The third figure has no rate multiplication because the rate here is one.
        BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-20), BigDecimal.valueOf(-20), 1);

        woffBill = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId2)),
                new QFilter("srcfinbillid", "=", finApBillId)
        });
        //冲回金额
        BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), 0);
        // Bill 2's write-off negates 30 and 40 in the same way.
        BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-40), BigDecimal.valueOf(-40), 1);

        //休眠20s
        Thread.sleep(sleepTime);

        //反审核财务应付单，自动删除冲回单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBillId});
        // Unaudit must delete the write-off bills, so existence is checked rather than loading a
        // bill that may be absent.
        boolean exists = QueryServiceHelper.exists("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId1)),
                new QFilter("srcfinbillid", "=", finApBillId)
        });

        assertEquals("财务应付单反审核后未自动删除单到冲回单。", false, exists);
        // The same absence check is repeated for the second estimated bill's write-off.
        exists = QueryServiceHelper.exists("ap_busbill", new QFilter[]{
                new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                new QFilter("sourcebillid", "=", String.valueOf(busApBillId2)),
                new QFilter("srcfinbillid", "=", finApBillId)
        });

        assertEquals("财务应付单反审核后未自动删除单到冲回单。", false, exists);

        //删除财务应付单
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBillId});

        //查询暂估应付单
        busApBill1 = BusinessDataServiceHelper.loadSingle(busApBillId1, "ap_busbill");
        // The estimated bills are checked only after the financial bill is deleted, so restoration
        // is verified in the final state.
        busApBill2 = BusinessDataServiceHelper.loadSingle(busApBillId2, "ap_busbill");

        //暂估应付单恢复到冲回前
        BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.valueOf(1), BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
        // Restored rows match the built values: quantity 1 with amounts 10 and 20.
        BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.valueOf(1), BigDecimal.valueOf(20), BigDecimal.valueOf(20), 1);
        BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.valueOf(1), BigDecimal.valueOf(30), BigDecimal.valueOf(30), 0);
        BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.valueOf(1), BigDecimal.valueOf(40), BigDecimal.valueOf(40), 1);

        // Header checks confirm both bills match their restored rows.
        BusBillTestChecker.headCheck(busApBill1);
        BusBillTestChecker.headCheck(busApBill2);

        //清除暂估应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBillId1});
        // Each estimated bill is unaudited and deleted on its own, rather than in one batch as in
        // the quantity scenario.
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBillId1});
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBillId2});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBillId2});
    }

    /**
     * 检查财务应付单下推审核后对暂估应付单的影响
     *
     * @param busApBillId1  暂估应付单1
     * @param busApBillId2  暂估应付单2
     * @param isFirstPush   是否是第一次下推
     * @param exchangeRate  汇率
     */
    private void finApBillAuditCheckBusApBill(long busApBillId1, long busApBillId2, boolean isFirstPush, BigDecimal exchangeRate) {
        // The bills are reloaded from storage so the checks see the write-off already applied by
        // the push.
        DynamicObject busApBill1 = BusinessDataServiceHelper.loadSingle(busApBillId1, "ap_busbill");
        DynamicObject busApBill2 = BusinessDataServiceHelper.loadSingle(busApBillId2, "ap_busbill");
        // Each push takes half of every original row, so the first push leaves half and the second
        // leaves zero.
        if (isFirstPush) {
            //第一次下推后暂估应付部分冲回
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.valueOf(5), BigDecimal.valueOf(50), BigDecimal.valueOf(50).multiply(exchangeRate), 0);
            // For example, bill 1 row 1 goes from 20 and 400 to 10 and 200. The local figure is
            // 200 times the rate, 1300 for USD.
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200).multiply(exchangeRate), 1);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.valueOf(15), BigDecimal.valueOf(450), BigDecimal.valueOf(450).multiply(exchangeRate), 0);
            // Bill 2 halves from 30/900 to 15/450 and from 40/1600 to 20/800.
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.valueOf(20), BigDecimal.valueOf(800), BigDecimal.valueOf(800).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(busApBill1);
            BusBillTestChecker.headCheck(busApBill2);
        } else {
            //第二次下推后暂估应付完全冲回
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            // After the second push nothing remains, and zero times any rate is still zero.
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.headCheck(busApBill1);
            BusBillTestChecker.headCheck(busApBill2);
        }
    }

    /**
     * 检查财务应付单反审核对暂估应付单的影响
     *
     * @param busApBillId1    暂估应付单1
     * @param busApBillId2    暂估应付单2
     * @param isFirstUnAudit  是否是第一次反审核
     * @param exchangeRate    汇率
     */
    private void finApBillUnAuditCheckBusApBill(long busApBillId1, long busApBillId2, boolean isFirstUnAudit, BigDecimal exchangeRate) {
        // Reloads the bills after an unaudit, so the values reflect any write-offs it removed.
        DynamicObject busApBill1 = BusinessDataServiceHelper.loadSingle(busApBillId1, "ap_busbill");
        DynamicObject busApBill2 = BusinessDataServiceHelper.loadSingle(busApBillId2, "ap_busbill");
        // Unauditing only the second financial bill leaves the first bill's write-off in place, so
        // the half-remaining values return.
        if (isFirstUnAudit) {
            //第一次反审核后恢复到第一次下推后的金额
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.valueOf(5), BigDecimal.valueOf(50), BigDecimal.valueOf(50).multiply(exchangeRate), 0);
            // These expected values are the same as after the first push in
            // finApBillAuditCheckBusApBill.
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200).multiply(exchangeRate), 1);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.valueOf(15), BigDecimal.valueOf(450), BigDecimal.valueOf(450).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.valueOf(20), BigDecimal.valueOf(800), BigDecimal.valueOf(800).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(busApBill1);
            BusBillTestChecker.headCheck(busApBill2);
        } else {
            //全部反审核后恢复到冲回前
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100).multiply(exchangeRate), 0);
            // With both financial bills unaudited, the rows return to their built values: 10/100
            // and 20/400 on bill 1.
            BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.valueOf(400).multiply(exchangeRate), 1);
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.valueOf(30), BigDecimal.valueOf(900), BigDecimal.valueOf(900).multiply(exchangeRate), 0);
            // Bill 2 returns to 30/900 and 40/1600; USD local amounts are these times 6.5.
            BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.valueOf(40), BigDecimal.valueOf(1600), BigDecimal.valueOf(1600).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(busApBill1);
            BusBillTestChecker.headCheck(busApBill2);
        }
    }

    /**
     * 核对系统是否已经自动生成了暂估应付单的冲回单
     *
     * @param busApBillId1 暂估应付单1
     * @param busApBillId2 暂估应付单2
     */
    private void checkWoffBill(long busApBillId1, long busApBillId2, List<Object> finApIds, boolean isReverse, BigDecimal exchangeRate) {
        // The ids of one push are matched with "in", so any write-off tied to any financial bill
        // from that push counts.
        if (isReverse) {
            //反审核后冲回单应已删除
            boolean exists = QueryServiceHelper.exists("ap_busbill", new QFilter[]{
                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("sourcebillid", "=", String.valueOf(busApBillId1)),
                    new QFilter("srcfinbillid", "in", finApIds)
            });
            // The message asserts that unaudit removed the write-off bill for the first estimated
            // bill.
            assertEquals("财务应付单反审核后未自动删除单到冲回单。", false, exists);
            // Bill 2 is checked the same way; both must be gone for the unaudit to pass.
            exists = QueryServiceHelper.exists("ap_busbill", new QFilter[]{
                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("sourcebillid", "=", String.valueOf(busApBillId2)),
                    new QFilter("srcfinbillid", "in", finApIds)
            });
            assertEquals("财务应付单反审核后未自动删除单到冲回单。", false, exists);
        } else {
            // Each push writes off half of every original row, so the same negated values are
            // expected after the first and second push.
            DynamicObject woffBill = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{
                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("sourcebillid", "=", String.valueOf(busApBillId1)),
                    new QFilter("srcfinbillid", "in", finApIds)
            });
            //暂估应付单当前冲回金额
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-5), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50).multiply(exchangeRate), 0);
            // The source id is compared as a string, while the financial ids are passed as the
            // values in finApIds.
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200).multiply(exchangeRate), 1);

            // The variable is reused for bill 2's write-off bill.
            woffBill = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", new QFilter[]{
                    new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
                    new QFilter("sourcebillid", "=", String.valueOf(busApBillId2)),
                    new QFilter("srcfinbillid", "in", finApIds)
            });
            // Bill 2's write-off negates half of 30/900 and 40/1600, giving -15/-450 and -20/-800.
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-15), BigDecimal.valueOf(-450), BigDecimal.valueOf(-450).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-20), BigDecimal.valueOf(-800), BigDecimal.valueOf(-800).multiply(exchangeRate), 1);
        }
    }

    /**
     * Both the existence check and the delete filter only on billno, so every bill of that entity
     * with the number is removed. A rerun therefore starts with no bill of that number.
     */
    private void deleteBill(String billNo, String entityKey) {
        boolean exists = QueryServiceHelper.exists(entityKey, new QFilter[]{
                new QFilter("billno", "=", billNo)
        });
        // Delete is only called when at least one match exists.
        if (exists) {
            DeleteServiceHelper.delete(entityKey, new QFilter[]{
                    new QFilter("billno", "=", billNo)
            });
        }
    }
}
