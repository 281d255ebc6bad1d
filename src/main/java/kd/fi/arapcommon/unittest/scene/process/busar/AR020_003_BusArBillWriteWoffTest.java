/*
 * Drives the estimated-receivable write-off scenario from start to finish and asserts on the
 * documents it produces. Each of the first three tests calls busArStratProcess twice: once with
 * the ap_stdconfig newWoffService flag set to true and once with it set to false. That method
 * builds two audited ar_busbill estimates, pushes them into ar_finarbill bills and writes each
 * finance bill off. It then checks the source estimates, the write-off bills and the write-off
 * reversal bills, unaudits the write-off bills, repeats the same checks with isReverse true, and
 * tears everything down. The flag is held in the shared ConfigCache, which testCase4 clears.
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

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
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;

import org.junit.Test;

public class AR020_003_BusArBillWriteWoffTest extends AbstractJUnitTestPlugIn {
    /**
     * Milliseconds passed to Thread.sleep once per busArStratProcess run; each of the first three
     * cases runs that method twice, so each waits at least 40 seconds.
     */
    private static final long sleepTime = 20000L;

    /**
     * The TestMethod numbers run from 1 to 4, and testCase4, numbered last, clears the config the
     * others set.
     */
    @TestMethod(1)
    @DisplayName("数量基准多对多--暂估应收单下推财务应收单冲销")
    @Test
    public void testCase1() throws InterruptedException{
        // The first run has the new write-off service on and the second has it off; both reuse the
        // Case1 bill numbers, which works because each run deletes its bills at the end and
        // deleteBill removes leftovers at the start.
        busArStratProcess(true,false, false);
        busArStratProcess(false,false, false);
    }

    @TestMethod(2)
    @DisplayName("金额基准多对多--暂估应收单下推财务应收单冲销")
    @Test
    public void testCase2() throws InterruptedException{
        // Amount benchmark: every estimate line gets quantity 1, so each line amount equals its
        // price.
        busArStratProcess(true,true, false);
        busArStratProcess(false,true, false);
    }

    @TestMethod(3)
    @DisplayName("异币别--暂估应收单下推财务应收单后冲销")
    @Test
    public void testCase3() throws InterruptedException{
        // Foreign-currency case on the quantity basis, using exchange rate 6.5 and the Case3 bill
        // numbers.
        busArStratProcess(true,false, true);
        busArStratProcess(false,false, true);
    }

    @TestMethod(4)
    @DisplayName("清除StdConfig配置信息")
    @Test
    public void testCase4(){
        // Removes the newWoffService value left by the earlier cases; the assertion below always
        // holds and only gives the case a check.
        ConfigCache.clear();
        assertEquals(1,1);
    }

    /**
     * isNewWoff picks the ConfigCache flag, isAmtBenckMark picks quantities of 1 instead of 10 to
     * 40, and isUSD picks a 6.5 rate; the steps must stay in this order because each check reads
     * what the operation before it wrote.
     */
    private void busArStratProcess(boolean isNewWoff, boolean isAmtBenckMark, boolean isUSD)
            throws InterruptedException{
        // Set before any bill operation runs, so every step of this run sees the same value.
        if(isNewWoff){
            ConfigCache.put("ap_stdconfig", "newWoffService", "true");
        }else{
            ConfigCache.put("ap_stdconfig", "newWoffService", "false");
        }

        String busArBillNo1 = "AR020_003_Case1_busArBillNo1";
        String busArBillNo2 = "AR020_003_Case1_busArBillNo2";
        String finArBillNo = "AR020_003_Case1_finArBillNo";
        if(isAmtBenckMark){
            busArBillNo1 = "AR020_003_Case2_busArBillNo1";
            busArBillNo2 = "AR020_003_Case2_busArBillNo2";
            finArBillNo = "AR020_003_Case2_finArBillNo";
        }
        // Checked after the amount block, so if both flags were true the Case3 numbers would win;
        // the shown cases never pass both.
        if(isUSD){
            busArBillNo1 = "AR020_003_Case3_busArBillNo1";
            busArBillNo2 = "AR020_003_Case3_busArBillNo2";
            finArBillNo = "AR020_003_Case3_finArBillNo";
        }
        //删除已有的测试单据
        this.deleteBill(busArBillNo1);
        this.deleteBill(busArBillNo2);
        // The finance bill number is cleared too, so leftovers from an earlier run that stopped
        // before its cleanup are removed.
        this.deleteBill(finArBillNo);

        // Drives the expected local-currency values: on the quantity basis, row 0 of the first
        // estimate has amount 100, so its expected local amount is 100 × 6.5 = 650 in the USD case
        // and 100 when the rate is 1.
        BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;
        //暂估应收单
        BigDecimal[] qtys = {
                isAmtBenckMark?BigDecimal.ONE:BigDecimal.valueOf(10),
                isAmtBenckMark?BigDecimal.ONE:BigDecimal.valueOf(20)};
        // Line amounts are quantity times price: 10×10=100 and 20×20=400 on the quantity basis, or
        // 10 and 20 when quantities are 1; these are the figures the checks expect.
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        DynamicObject busArBill1 =
                BusBillTestHelper.getAuditBusArBill(busArBillNo1, isAmtBenckMark, isUSD, qtys, prices);
        long busArBillId1 = busArBill1.getLong("id");
        qtys = new BigDecimal[]{
                isAmtBenckMark?BigDecimal.ONE:BigDecimal.valueOf(30),
                isAmtBenckMark?BigDecimal.ONE:BigDecimal.valueOf(40)};
        // Second estimate: 30×30=900 and 40×40=1600 on the quantity basis, or 30 and 40 on the
        // amount basis.
        prices = new BigDecimal[]{BigDecimal.valueOf(30), BigDecimal.valueOf(40)};
        DynamicObject busArBill2 =
                BusBillTestHelper.getAuditBusArBill(busArBillNo2, isAmtBenckMark, isUSD, qtys, prices);
        long busArBillId2 = busArBill2.getLong("id");

        //下推并提交财务应收单
        Long[] finArIds = FinArBillTestHelper.pushFinArBillIds(
                null, "ar_busbill", Arrays.asList(busArBillId1, busArBillId2)
                , "C", finArBillNo, exchangeRate);
        //执行冲销操作，冲销单审核执行冲销事务。
        List<Long> finArWriteBillIds = new ArrayList<Long>(2);
        // One write-off per pushed finance bill; the id of the write-off bill each one produces is
        // kept so it can be unaudited later and used to find the reversal bills.
        for(Long finArBillId : finArIds){
            FinArBillTestHelper.executeWriteOff(finArBillId);
            finArWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finArBillId));
        }

        //反写check暂估应收单，
        WriteCheckbusArBill(busArBillId1, busArBillId2,
                false, isAmtBenckMark, exchangeRate);
        //check冲销单
        checkWoffBill(busArBillId1, busArBillId2, finArIds,
                false, isAmtBenckMark, exchangeRate);
        //check冲销冲回单
        checkWriteWoffBill(busArBillId1, busArBillId2, finArWriteBillIds,
                false, isAmtBenckMark, exchangeRate);

        // Waits sleepTime milliseconds between the forward checks and the unaudit of the write-off
        // bills.
        Thread.sleep(sleepTime);
        // 冲销单反审核，执行冲回事务。
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArWriteBillIds.toArray());
        //反写check基础暂估应收单
        WriteCheckbusArBill(busArBillId1, busArBillId2,
                true, isAmtBenckMark, exchangeRate);
        //check冲销单
        checkWoffBill(busArBillId1, busArBillId2, finArIds,
                true, isAmtBenckMark, exchangeRate);
        //check冲销冲回单
        checkWriteWoffBill(busArBillId1, busArBillId2, finArWriteBillIds,
                true, isAmtBenckMark, exchangeRate);

        //财务应收单反审核、删除
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArIds);
        // Finance bills are unaudited and then deleted before the source estimates are, so the
        // downstream documents go first.
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finArIds);
        //暂估应收单反审核、删除
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill",
                new Object[]{busArBillId1, busArBillId2});
        // The estimates are deleted only after the unaudit above, which ends the teardown so the
        // next run can reuse the same bill numbers.
        BusBillTestHelper.executeOperation("delete", "ar_busbill",
                new Object[]{busArBillId1, busArBillId2});
    }

    /**
     * Reloads both estimates and checks written-off quantity, amount and local amount on entry
     * rows 0 and 1 (the last argument of entryCheckByWoff), plus the header. After reversal every
     * value must be zero; before it they equal each line's full figures, so row 1 of the first
     * estimate expects 20, 400 and 400 × rate.
     */
    private void WriteCheckbusArBill(long busArBillId1, long busArBillId2, boolean isReverse
            , boolean isAmtBenchMark, BigDecimal exchangeRate) {
        DynamicObject busArBill1 = BusinessDataServiceHelper.loadSingle(busArBillId1,
                "ar_busbill");
        DynamicObject busArBill2 = BusinessDataServiceHelper.loadSingle(busArBillId2,
                "ar_busbill");
        //check反写 - 已冲销数量、已冲销金额、已冲销本位币
        if(isReverse){
            // Once the write-off is undone, nothing may remain written off on either estimate.
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, 1);
            BusBillTestChecker.headCheck(busArBill1);
            BusBillTestChecker.headCheck(busArBill2);
        }else{
            // On the amount basis the expected local values are not multiplied by the rate;
            // testCase2 always runs with rate 1, so local and original amounts agree there.
            BusBillTestChecker.entryCheckByWoff(busArBill1,
                    isAmtBenchMark?BigDecimal.ONE : BigDecimal.valueOf(10),
                    isAmtBenchMark?BigDecimal.valueOf(10) : BigDecimal.valueOf(100),
                    isAmtBenchMark?BigDecimal.valueOf(10) : BigDecimal.valueOf(100).multiply(exchangeRate)
                    , 0);
            BusBillTestChecker.entryCheckByWoff(busArBill1,
                    isAmtBenchMark?BigDecimal.ONE : BigDecimal.valueOf(20),
                    isAmtBenchMark?BigDecimal.valueOf(20) : BigDecimal.valueOf(400),
                    isAmtBenchMark?BigDecimal.valueOf(20) : BigDecimal.valueOf(400).multiply(exchangeRate)
                    , 1);
            BusBillTestChecker.entryCheckByWoff(busArBill2,
                    isAmtBenchMark?BigDecimal.ONE : BigDecimal.valueOf(30),
                    isAmtBenchMark?BigDecimal.valueOf(30) : BigDecimal.valueOf(900),
                    isAmtBenchMark?BigDecimal.valueOf(30) : BigDecimal.valueOf(900).multiply(exchangeRate)
                    , 0);
            BusBillTestChecker.entryCheckByWoff(busArBill2,
                    isAmtBenchMark?BigDecimal.ONE : BigDecimal.valueOf(40),
                    isAmtBenchMark?BigDecimal.valueOf(40) : BigDecimal.valueOf(1600),
                    isAmtBenchMark?BigDecimal.valueOf(40) : BigDecimal.valueOf(1600).multiply(exchangeRate)
                    , 1);
            BusBillTestChecker.headCheck(busArBill1);
            BusBillTestChecker.headCheck(busArBill2);
        }
    }

    /**
     * Finds, for each estimate, the ar_busbill in the detail init org whose sourcebillid is that
     * estimate's id and whose srcfinbillid is one of the pushed finance bills. Before reversal it
     * must carry isadjust and writeoffbusiness with zero written-off values. After reversal
     * writeoffbusiness is false and the values are the negatives of the estimate lines, so row 1
     * of the first estimate expects -20, -400 and -400 × rate.
     */
    private void checkWoffBill(long busArBillId1, long busArBillId2, Long[] finArIds, boolean isReverse
            , boolean isAmtBenchMark, BigDecimal exchangeRate){
        // sourcebillid is compared as a String, so the long id is converted before the filter is
        // built.
        DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill"
                , new QFilter[]{new QFilter("org", "="
                        , BaseDataTestProvider.getDetailInitOrg().getLong("id"))
                , new QFilter("sourcebillid", "=", String.valueOf(busArBillId1))
                , new QFilter("srcfinbillid", "in", finArIds)});
        DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill"
                , new QFilter[]{new QFilter("org", "="
                        , BaseDataTestProvider.getDetailInitOrg().getLong("id"))
                , new QFilter("sourcebillid", "=", String.valueOf(busArBillId2))
                , new QFilter("srcfinbillid", "in", finArIds)});
        if(isReverse){
            //冲销单
            //check是否是冲回单。
            assertEquals("冲回单表头冲回单标识有误", true, woffBill1.getBoolean("isadjust"));
            // Between the two phases writeoffbusiness changes from true to false while isadjust
            // stays true, so this flag is what tells the reversal state apart.
            assertEquals("冲回单表头冲销业务标识有误", false, woffBill1.getBoolean("writeoffbusiness"));
            //check冲销单，单据分录-反向数量、反向原币金额、反向本位币
            BusBillTestChecker.entryCheckByWoff(woffBill1
                    , isAmtBenchMark? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-10)
                    , isAmtBenchMark? BigDecimal.valueOf(-10) : BigDecimal.valueOf(-100)
                    , isAmtBenchMark? BigDecimal.valueOf(-10) : BigDecimal.valueOf(-100).multiply(exchangeRate)
                    , 0);
            BusBillTestChecker.entryCheckByWoff(woffBill1
                    , isAmtBenchMark? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-20)
                    , isAmtBenchMark? BigDecimal.valueOf(-20) : BigDecimal.valueOf(-400)
                    , isAmtBenchMark? BigDecimal.valueOf(-20) : BigDecimal.valueOf(-400).multiply(exchangeRate)
                    , 1);
            BusBillTestChecker.headCheck(woffBill1);
            //冲销单2
            assertEquals("冲回单表头冲回单标识有误", true, woffBill2.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", false, woffBill2.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(woffBill2
                    , isAmtBenchMark? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-30)
                    , isAmtBenchMark? BigDecimal.valueOf(-30) : BigDecimal.valueOf(-900)
                    , isAmtBenchMark? BigDecimal.valueOf(-30) : BigDecimal.valueOf(-900).multiply(exchangeRate)
                    , 0);
            BusBillTestChecker.entryCheckByWoff(woffBill2
                    , isAmtBenchMark? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-40)
                    , isAmtBenchMark? BigDecimal.valueOf(-40) : BigDecimal.valueOf(-1600)
                    , isAmtBenchMark? BigDecimal.valueOf(-40) : BigDecimal.valueOf(-1600).multiply(exchangeRate)
                    , 1);
            BusBillTestChecker.headCheck(woffBill2);
        }else{
            //冲销单
            //check是否是冲回单。
            assertEquals("冲回单表头冲回单标识有误", true, woffBill1.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", true, woffBill1.getBoolean("writeoffbusiness"));
            //check冲销单，单据分录-反向数量、反向原币金额、反向本位币
            BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                    , 0);
            BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                    , 1);
            // While the write-off is in force, both rows of the write-off bill show zero
            // written-off values.
            BusBillTestChecker.headCheck(woffBill1);
            //冲销单2
            assertEquals("冲回单表头冲回单标识有误", true, woffBill2.getBoolean("isadjust"));
            assertEquals("冲回单表头冲销业务标识有误", true, woffBill2.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                    , 0);
            BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                    , 1);
            BusBillTestChecker.headCheck(woffBill2);
        }
    }

    /**
     * Finds reversal bills by mostsrcbusbillid, the original estimate id compared as a number, and
     * by srcfinbillid among the write-off bill ids collected in busArStratProcess. Before reversal
     * each one must exist, carry both flags, show the full positive line values and pass the
     * journal check. After the write-off bills are unaudited, no such bill may exist.
     */
    private void checkWriteWoffBill(long busArBillId1, long busArBillId2, List<Long> writeOffBillIds
            , boolean isReverse, boolean isAmtBenchMark, BigDecimal exchangeRate){
        if(isReverse){
            //如果查询到，则未自动删除冲销冲回单，报错。
            boolean exists1 = QueryServiceHelper.exists("ar_busbill"
                    , new QFilter[]{new QFilter("org", "="
                            , BaseDataTestProvider.getDetailInitOrg().getLong("id"))
                    , new QFilter("mostsrcbusbillid", "=", busArBillId1)
                    , new QFilter("srcfinbillid", "in", writeOffBillIds)});
            // Uses exists rather than a load, so a missing bill is the passing outcome and no
            // record has to be read.
            assertEquals("财务应收单的冲销单反审核后未自动删除冲销冲回单。", false, exists1);

            boolean exists2 = QueryServiceHelper.exists("ar_busbill"
                    , new QFilter[]{new QFilter("org", "="
                            , BaseDataTestProvider.getDetailInitOrg().getLong("id"))
                    , new QFilter("mostsrcbusbillid", "=", busArBillId2)
                    , new QFilter("srcfinbillid", "in", writeOffBillIds)});
            assertEquals("财务应收单的冲销单反审核后未自动删除冲销冲回单。", false, exists2);
        }else{
            //冲销冲回单是否查询到。
            DynamicObject writeWoffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill"
                    , new QFilter[]{new QFilter("org", "="
                            , BaseDataTestProvider.getDetailInitOrg().getLong("id"))
                    , new QFilter("mostsrcbusbillid", "=", busArBillId1)
                    , new QFilter("srcfinbillid", "in", writeOffBillIds)});
            //check是否是冲回单。
            assertEquals("冲销冲回单表头冲回单标识有误", true, writeWoffBill1.getBoolean("isadjust"));
            assertEquals("冲销冲回单表头冲销业务标识有误", true, writeWoffBill1.getBoolean("writeoffbusiness"));
            //check冲销冲回单，单据分录-正向数量、正向原币金额、正向本位币
            BusBillTestChecker.entryCheckByWoff(writeWoffBill1
                    , isAmtBenchMark? BigDecimal.ONE : BigDecimal.valueOf(10)
                    , isAmtBenchMark? BigDecimal.valueOf(10) : BigDecimal.valueOf(100)
                    , isAmtBenchMark? BigDecimal.valueOf(10) : BigDecimal.valueOf(100).multiply(exchangeRate)
                    , 0);
            BusBillTestChecker.entryCheckByWoff(writeWoffBill1
                    , isAmtBenchMark? BigDecimal.ONE : BigDecimal.valueOf(20)
                    , isAmtBenchMark? BigDecimal.valueOf(20) : BigDecimal.valueOf(400)
                    , isAmtBenchMark? BigDecimal.valueOf(20) : BigDecimal.valueOf(400).multiply(exchangeRate)
                    , 1);
            BusBillTestChecker.headCheck(writeWoffBill1);
            //check单据的业务凭证
            BusBillTestChecker.busBillJournalCheck(writeWoffBill1);

            DynamicObject writeWoffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill"
                    , new QFilter[]{new QFilter("org", "="
                            , BaseDataTestProvider.getDetailInitOrg().getLong("id"))
                    , new QFilter("mostsrcbusbillid", "=", busArBillId2)
                    , new QFilter("srcfinbillid", "in", writeOffBillIds)});
            //check是否是冲回单。
            assertEquals("冲销冲回单表头冲回单标识有误", true, writeWoffBill2.getBoolean("isadjust"));
            assertEquals("冲销冲回单表头冲销业务标识有误", true, writeWoffBill2.getBoolean("writeoffbusiness"));
            BusBillTestChecker.entryCheckByWoff(writeWoffBill2
                    , isAmtBenchMark? BigDecimal.ONE : BigDecimal.valueOf(30)
                    , isAmtBenchMark? BigDecimal.valueOf(30) : BigDecimal.valueOf(900)
                    , isAmtBenchMark? BigDecimal.valueOf(30) : BigDecimal.valueOf(900).multiply(exchangeRate)
                    , 0);
            BusBillTestChecker.entryCheckByWoff(writeWoffBill2
                    , isAmtBenchMark? BigDecimal.ONE : BigDecimal.valueOf(40)
                    , isAmtBenchMark? BigDecimal.valueOf(40) : BigDecimal.valueOf(1600)
                    , isAmtBenchMark? BigDecimal.valueOf(40) : BigDecimal.valueOf(1600).multiply(exchangeRate)
                    , 1);
            BusBillTestChecker.headCheck(writeWoffBill2);
            // Journals are checked only in the forward phase, because in the reverse phase these
            // bills must no longer exist.
            BusBillTestChecker.busBillJournalCheck(writeWoffBill2);
        }
    }

    /**
    * 删除暂估应收单及其业务凭证
    */
    private void deleteBill(String billNo){
        // Querying first means the ar_busbill delete runs only when a bill with that number
        // exists, while the ar_journal delete below runs every time, matching rows by the same
        // billno.
        boolean exists = QueryServiceHelper.exists("ar_busbill",new QFilter[]{new QFilter("billno", "=", billNo)});
        //删除暂估应收单
        if(exists){
            DeleteServiceHelper.delete("ar_busbill",new QFilter[]{new QFilter("billno", "=", billNo)});
        }
        //删除业务凭证
        DeleteServiceHelper.delete("ar_journal",new QFilter[]{new QFilter("billno", "=", billNo)});
    }
}
