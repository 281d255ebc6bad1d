/*
 * Integration tests that take receivable business bills through invoicing into financial
 * receivable bills, then check the reversal business bills produced on audit and their removal on
 * unaudit. Cases 1 to 3 each call busArStratProcess twice, first with the newWoffService setting
 * in ConfigCache set to "true" and then to "false". Each run deletes leftover bills by number,
 * creates two business bills, pushes them to invoices and then to financial bills, and checks both
 * the originals and their reversal bills. It then waits, unaudits, checks again and deletes every
 * bill it made, starting from the financial bills. Case 5 runs the partial-reversal path. The
 * ConfigCache setting, the list view and orgId are shared by every case.
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.ArInvoiceBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;

import org.junit.Test;

/**
 * @Description: 公共业务应收单推开票推到应收单测试
 */
public class AR020_010_BusArBill2Invoice2FinArTest extends AbstractJUnitTestPlugIn {

    /**
     * Twenty seconds, slept before each financial-bill unaudit in both process methods.
     */
    private static final long sleepTime = 20000L;

    /**
     * Bound to this plugin and handed to BusBillTestHelper.getBusArBillView whenever a business
     * bill is created through the view.
     */
    private final SimulatorTestHelper util = new SimulatorTestHelper(this);

    private IListView listView;
    /**
     * Set in initData. It is the organisation used to create bills and to filter reversal-bill
     * lookups in checkWoffBill.
     */
    private long orgId;

    @Override
    public void initData() {
        super.initData();
        // The view must be a list view, otherwise this cast throws ClassCastException before any
        // case runs.
        listView = (IListView) getView();
        orgId = BaseDataTestProvider.getDetailInitOrg().getLong("id");
    }

    @TestMethod(1)
    @DisplayName("数量基准--暂估应收单--开票单--财务应收单")
    @Test
    public void testCase1() throws InterruptedException {
        // Both runs reuse the same bill numbers, so the second run depends on deleteBill at the
        // start of busArStratProcess removing what the first one left.
        busArStratProcess(true,false,false);
        busArStratProcess(false,false,false);
    }

    @TestMethod(2)
    @DisplayName("金额基准--暂估应收单--开票单--财务应收单")
    @Test
    public void testCase2() throws InterruptedException {
        busArStratProcess(true,true,false);
        busArStratProcess(false,true,false);
    }

    @TestMethod(3)
    @DisplayName("异币别--暂估应收单--开票单--财务应收单")
    @Test
    public void testCase3() throws InterruptedException {
        busArStratProcess(true,false,true);
        busArStratProcess(false,false,true);
    }

    @TestMethod(4)
    @DisplayName("清除StdConfig配置信息")
    @Test
    public void testCase4() {
        // Removes the newWoffService value left by cases 1 to 3. The assertion only makes the case
        // report a result.
        ConfigCache.clear();
        assertEquals(1, 1);
    }


    @TestMethod(5)
    @DisplayName("暂估应收单部分冲回后冲回单再次全额冲回测试")
    @Test
    public void testCase5() throws InterruptedException {
        String busArBillNo = "AP020_001_Case2_busArBillNo";
        String busArAllWoffBillNo = "AP020_002_Case2_PartWoffBillNo";
        // Clears both numbers before re-creating them. partBusArStratProcess does not delete the
        // business bills, so a later run relies on these two calls.
        deleteBill(new String[]{busArBillNo});
        deleteBill(new String[]{busArAllWoffBillNo});
        // With quantities 10 and 20 at prices 10 and 20, the lines come to 10×10 = 100 and 20×20 =
        // 400 before tax, so pushing 400 covers only part of the bill.
        BigDecimal[] qtys = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        // 获取审核通过的公共业务应收单
        DynamicObject busArBill = BusBillTestHelper.getAuditBusArBill(busArBillNo,false,false,qtys,prices);
        Long busArBillId = busArBill.getLong("id");
        // 将冲应收单推到部分冲回
        BusBillTestHelper.pushBusArBill(BigDecimal.valueOf(400),"ar_busbill", Collections.singletonList(busArBillId),"C",busArAllWoffBillNo,"697561685841434624");

        // The original bill id is passed on so the process can assert that the reversal bill
        // points back to it.
        partBusArStratProcess(busArBillId);
    }

    /**
     * Runs one full scenario. isNewWoff picks the ConfigCache value, isAmtBenckMark switches to
     * quantity 1 per line, and isUSD switches to an exchange rate of 6.5. Each flag also selects
     * its own set of bill numbers.
     */
    private void busArStratProcess(boolean isNewWoff,boolean isAmtBenckMark,boolean isUSD) throws InterruptedException {
        if (isNewWoff){
            ConfigCache.put("ap_stdconfig","newWoffService","true");
        }else {
            ConfigCache.put("ap_stdconfig","newWoffService","false");
        }
        String busArBillNo1 = "AR020_010_Case1_busArBillNo1";
        String busArBillNo2 = "AR020_010_Case1_busArBillNo2";
        String finArBillNo = "AR020_010_Case1_finArBillNo";
        // If both flags were true, the USD block below would overwrite these names. The callers
        // pass at most one of them.
        if (isAmtBenckMark){
            // 金额基准
            busArBillNo1 ="AR020_010_Case2_busArBillNo1";
            busArBillNo2 = "AR020_010_Case2_busArBillNo2";
            finArBillNo = "AR020_010_Case2_finArBillNo";
        }
        if (isUSD){
            // 异币别
            busArBillNo1 ="AR020_010_Case3_busArBillNo1";
            busArBillNo2 = "AR020_010_Case3_busArBillNo2";
            finArBillNo = "AR020_010_Case3_finArBillNo";
        }

        // Removes bills from an earlier or failed run so that creation by fixed bill number starts
        // clean.
        deleteBill(new String[]{busArBillNo1,busArBillNo2,finArBillNo});

        // Given to the financial-bill push and used to scale the expected local amounts. For
        // example, 113 × 6.5 = 734.5 on the first line in case 3.
        BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;

        // 公共业务应收单数量基准
        BigDecimal[] qtys = new BigDecimal[]{isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(10), isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(20)};
        // Under the amount benchmark each line has quantity 1, so the expected tax-included
        // amounts become price × 1.13. For example, 10 gives 11.3 where the quantity case expects
        // 10 × 10 × 1.13 = 113.
        BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        // Tax rate id 1 for both lines. The expected values in the checks assume 13%, for example
        // 452 = 20 × 20 × 1.13.
        long[] taxrateIds = {1,1};

        // 生成公共业务应收单
        long  busArBillId1 = BusBillTestHelper.getBusArBillView(listView, util, orgId, busArBillNo1, isAmtBenckMark,isUSD, qtys, prices,taxrateIds);

        // 公共业务应收单数量基准
        qtys = new BigDecimal[]{isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(30), isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(40)};
        // The second bill uses 30 × 30 × 1.13 = 1017 and 40 × 40 × 1.13 = 1808, the figures
        // checked later.
        prices = new BigDecimal[]{BigDecimal.valueOf(30), BigDecimal.valueOf(40)};

        // 生成公共业务应收单
        long  busArBillId2 = BusBillTestHelper.getBusArBillView(listView, util, orgId, busArBillNo2, isAmtBenckMark,isUSD, qtys, prices,taxrateIds);

        // Applied to the org before the invoice push so that the push runs under the same setting
        // in every scenario.
        ArInvoiceBillTestHelper.setAR001(orgId,false);
        // Both business bills are pushed together in a single call, and the ids of the audited
        // invoices are kept for the financial push and for cleanup.
        List<Long> invoiceIds = ArInvoiceBillTestHelper.pushInvoiceAndAudit("ar_busbill",Arrays.asList(busArBillId1,busArBillId2),null);

        // 开票单推到财务应收单并审核
        Long[] FinArIds = FinArBillTestHelper.pushFinArBillIds(null, "ar_invoice", invoiceIds, "C", finArBillNo,exchangeRate);

        // After the financial bills are audited, the originals are expected to show zero in all
        // three checked values on both entries, while the reversal bills carry the negatives.
        checkbusArBill(busArBillId1,busArBillId2,false,isAmtBenckMark,exchangeRate);
        checkWoffBill(busArBillId1,busArBillId2,FinArIds,false,isAmtBenckMark,exchangeRate);

        Thread.sleep(sleepTime);
        // 财务应收单反审核
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", Arrays.stream(FinArIds).toArray());
        // After unaudit, the originals must again show their full quantity and amounts, and their
        // reversal bills must be gone.
        checkbusArBill(busArBillId1,busArBillId2,true,isAmtBenckMark,exchangeRate);
        checkWoffBill(busArBillId1,busArBillId2,FinArIds,true,isAmtBenckMark,exchangeRate);

        // 删除财务应收单
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", Arrays.stream(FinArIds).toArray());
        // 开票单反审核删除
        BusBillTestHelper.executeOperation("unaudit", "ar_invoice", invoiceIds.toArray());
        // Cleanup goes from the end of the chain back to the start, and each bill is unaudited
        // before it is deleted.
        BusBillTestHelper.executeOperation("delete", "ar_invoice", invoiceIds.toArray());
        // 公共业务应收单反审核删除
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busArBillId1,busArBillId2});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busArBillId1,busArBillId2});
    }

    /**
     * Loads both business bills fresh and checks their entries 0 and 1 by quantity, amount and
     * local amount. Only the local amount is multiplied by exchangeRate, and only in the quantity
     * case. Amount-benchmark runs always use rate 1.
     */
    private void checkbusArBill(long busArBillId1,long busArBillId2,boolean isReverse,boolean isAmtBenchMark,BigDecimal exchangeRate){
        DynamicObject busArBill1 = BusinessDataServiceHelper.loadSingle(busArBillId1, "ar_busbill");
        DynamicObject busArBill2 = BusinessDataServiceHelper.loadSingle(busArBillId2, "ar_busbill");
        if (isReverse){
            BusBillTestChecker.entryCheckByWoff(busArBill1, isAmtBenchMark ? BigDecimal.ONE :BigDecimal.valueOf(10),isAmtBenchMark ? BigDecimal.valueOf(11.3) : BigDecimal.valueOf(113), isAmtBenchMark ? BigDecimal.valueOf(11.3) : BigDecimal.valueOf(113).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busArBill1, isAmtBenchMark ? BigDecimal.ONE :BigDecimal.valueOf(20), isAmtBenchMark ? BigDecimal.valueOf(22.6) : BigDecimal.valueOf(452), isAmtBenchMark ?  BigDecimal.valueOf(22.6) : BigDecimal.valueOf(452).multiply(exchangeRate), 1);

            BusBillTestChecker.entryCheckByWoff(busArBill2, isAmtBenchMark ? BigDecimal.ONE :BigDecimal.valueOf(30), isAmtBenchMark ? BigDecimal.valueOf(33.9) : BigDecimal.valueOf(1017), isAmtBenchMark ? BigDecimal.valueOf(33.9) : BigDecimal.valueOf(1017).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(busArBill2, isAmtBenchMark ? BigDecimal.ONE :BigDecimal.valueOf(40), isAmtBenchMark ? BigDecimal.valueOf(45.2) : BigDecimal.valueOf(1808), isAmtBenchMark ? BigDecimal.valueOf(45.2) : BigDecimal.valueOf(1808).multiply(exchangeRate), 1);
        }else {
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO,BigDecimal.ZERO, BigDecimal.ZERO , 0);
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO,BigDecimal.ZERO, BigDecimal.ZERO, 1);

            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO,BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO,BigDecimal.ZERO, BigDecimal.ZERO, 1);
        }

        // Header checks run in both branches.
        BusBillTestChecker.headCheck(busArBill1);
        BusBillTestChecker.headCheck(busArBill2);
    }

    /**
     * A reversal bill is found by org, by its source business bill id compared as a string, and by
     * a source financial bill id within FinArIds.
     */
    private void checkWoffBill(long busArBillId1, long busArBillId2, Long[] FinArIds, boolean isReverse,boolean isAmtBenchMark,BigDecimal exchangeRate){
        if (isReverse){
            boolean exists1 = QueryServiceHelper.exists("ar_busbill",
                    new QFilter[]{new QFilter("org", "=", orgId),
                            new QFilter("sourcebillid", "=", String.valueOf(busArBillId1)),
                            new QFilter("srcfinbillid", "in", FinArIds)
                    });
            // After unaudit, no reversal bill may still match the original.
            assertEquals("财务应收单反审核后未自动删除冲回单。", false, exists1);

            boolean exists2 = QueryServiceHelper.exists("ar_busbill",
                    new QFilter[]{new QFilter("org", "=", orgId),
                            new QFilter("sourcebillid", "=", String.valueOf(busArBillId2)),
                            new QFilter("srcfinbillid", "in", FinArIds)
                    });
            assertEquals("财务应收单反审核后未自动删除冲回单。", false, exists2);
        }else {
            // In the audited state exactly one reversal bill per original is expected, and it is
            // loaded with the same filter used for the existence check.
            DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill",
                    new QFilter[]{new QFilter("org", "=", orgId),
                            new QFilter("sourcebillid", "=", String.valueOf(busArBillId1)),
                            new QFilter("srcfinbillid", "in", FinArIds)
                    });

            DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill",
                    new QFilter[]{new QFilter("org", "=", orgId),
                            new QFilter("sourcebillid", "=", String.valueOf(busArBillId2)),
                            new QFilter("srcfinbillid", "in", FinArIds)});

            // A reversal bill must be flagged isadjust and must not carry the writeoffbusiness
            // flag.
            assertEquals("冲回单表头冲回单标识有误", true, woffBill1.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", false, woffBill1.getBoolean("writeoffbusiness"));
            // Expected values mirror the original's entries with opposite sign. For example, -10,
            // -113 and -113 × rate on entry 0 of the first bill.
            BusBillTestChecker.entryCheckByWoff(woffBill1, isAmtBenchMark ? BigDecimal.valueOf(-1) :BigDecimal.valueOf(-10),isAmtBenchMark ? BigDecimal.valueOf(-11.3) : BigDecimal.valueOf(-113), isAmtBenchMark ? BigDecimal.valueOf(-11.3) : BigDecimal.valueOf(-113).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill1, isAmtBenchMark ? BigDecimal.valueOf(-1) :BigDecimal.valueOf(-20),isAmtBenchMark ? BigDecimal.valueOf(-22.6) : BigDecimal.valueOf(-452),isAmtBenchMark ? BigDecimal.valueOf(-22.6) : BigDecimal.valueOf(-452).multiply(exchangeRate), 1);
            BusBillTestChecker.headCheck(woffBill1);

            assertEquals("冲回单表头冲回单标识有误", true, woffBill2.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", false, woffBill2.getBoolean("writeoffbusiness"));
            // Same mirror check for the second bill: -30 and -1017 on entry 0, -40 and -1808 on
            // entry 1, or -1 with -33.9 and -45.2 under the amount benchmark.
            BusBillTestChecker.entryCheckByWoff(woffBill2,isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-30),isAmtBenchMark ? BigDecimal.valueOf(-33.9) : BigDecimal.valueOf(-1017), isAmtBenchMark ? BigDecimal.valueOf(-33.9) : BigDecimal.valueOf(-1017).multiply(exchangeRate), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill2,isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-40),isAmtBenchMark ? BigDecimal.valueOf(-45.2) : BigDecimal.valueOf(-1808), isAmtBenchMark ? BigDecimal.valueOf(-45.2) : BigDecimal.valueOf(-1808).multiply(exchangeRate), 1);

            BusBillTestChecker.headCheck(woffBill2);
        }
    }

    /**
     * Deletes business bills whose number is in billNos, then deletes ar_journal rows with the
     * same numbers whether or not any bill existed.
     */
    private void deleteBill(String[] billNos) {
        // 删除公共业务应收单
        boolean exists = QueryServiceHelper.exists("ar_busbill", new QFilter[]{
                new QFilter("billno", "in", billNos)});
        if(exists){
            DeleteServiceHelper.delete("ar_busbill", new QFilter[]{
                    new QFilter("billno", "in", billNos)});
        }
        DeleteServiceHelper.delete("ar_journal", new QFilter[]{
                new QFilter("billno", "in", billNos)});
    }

    /**
     * Pushes the partly reversed business bill to an invoice and then to a financial bill, and
     * asserts that the resulting reversal bill points back to busBillId. It then unaudits and
     * deletes the financial bill and the invoice, but leaves the business bills.
     */
    private void partBusArStratProcess(Long busBillId) throws InterruptedException {
        // This path always runs with the new write-off setting, whatever earlier cases left.
        ConfigCache.put("ap_stdconfig", "newWoffService", "true");

        BigDecimal exchangeRate = BigDecimal.ONE;
        String finArBillNo = "AR020_010_Case5_finArBillNo";
        // Same org setting as busArStratProcess, applied before this invoice push.
        ArInvoiceBillTestHelper.setAR001(orgId, false);

        // 开票单
        DynamicObject arInvoiceBill = ArInvoiceBillTestHelper.pushInvoice("ar_busbill",
                Collections.singletonList(busBillId), exchangeRate);
        // The invoice id is needed for the financial push and for the unaudit and delete at the
        // end.
        long arInvoiceBillId = arInvoiceBill.getLong("id");

        // 财务应收单
        DynamicObject finArBill = FinArBillTestHelper.fullPushFinArBill("ar_invoice", Collections.singletonList(arInvoiceBillId),
                finArBillNo, exchangeRate)[0];
        // Only the first financial bill returned by the push is used.
        long finArBillId = finArBill.getLong("id");

        // 验证判断冲回是否有误
        DynamicObjectCollection woffBills = QueryServiceHelper.query("ar_busbill", "sourcebillid"
                , new QFilter[]{new QFilter("srcfinbillid", "=", finArBillId)});
        // Only the first matching reversal bill is read. Its sourcebillid must equal the original
        // id, which shows the reversal matched the right bill.
        Long sourcebillid = woffBills.get(0).getLong("sourcebillid");
        assertEquals("冲回有误，冲回匹配错误", busBillId, sourcebillid);

        // Same pause as in busArStratProcess before the financial bill is unaudited.
        Thread.sleep(sleepTime);
        // 财务应收单反审核
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finArBillId});
        // 删除财务应收单
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", new Object[]{finArBillId});

        // 开票单反审核
        BusBillTestHelper.executeOperation("unaudit", "ar_invoice", new Object[]{arInvoiceBillId});
        // 删除开票单
        BusBillTestHelper.executeOperation("delete", "ar_invoice", new Object[]{arInvoiceBillId});
    }
}
