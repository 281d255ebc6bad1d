/*
 * Runs an ordered scenario over bills of entity im_mdc_omcmplinbill and the payable bills of
 * ap_finapbill pushed from them. prepare reads and deletes the global setting mdcinbillkey, and
 * finish writes it back. The field omInbillkey carries the value between the two, so the
 * TestMethod order 1 to 5 must hold. Each case calls purInBillStratProcess, which saves two source
 * bills, pushes two payable bills from both, and runs write-off on each in turn. After each
 * write-off the three check methods load the stored bills and compare quantities, amounts and
 * verify records.
 */
package kd.fi.arapcommon.unittest.scene.process.ominbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.OmInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.OmInBillDataTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.util.StdConfig;

import org.junit.Test;

/**
 * 委外完工入库单和委外完工退库单-财务应付单
 *
 */
public class AP022_013_Omcmplin2FinApWriteTest extends AbstractJUnitTestPlugIn {
    /**
     * Value of mdcinbillkey read in prepare; it stays null when the setting is absent, and then
     * finish saves nothing.
     */
    private String omInbillkey = null;
    /**
     * 备份原全局参数 mdcinbillkey，存在则删除以初始化环境
     */
    @TestMethod(1)
    @DisplayName("全局参数准备")
    @Test
    public void prepare() {
        this.omInbillkey = StdConfig.get("mdcinbillkey");
        if (omInbillkey != null) {
            // Deletes the ap_stdconfig row by key, then clears ConfigCache so later reads of the
            // setting no longer return a cached value.
            DeleteServiceHelper.delete("ap_stdconfig", new QFilter[]{new QFilter("key", "=", "mdcinbillkey")});
            ConfigCache.clear();
        }
        // The assertion always passes; the method only has to run without an exception.
        assertEquals(true, true);
    }

    @TestMethod(2)
    @DisplayName("多对多-委外完工入库单-财务应付单-冲销")
    @Test
    public void testCase1() throws InterruptedException {
        // Normal case: quantities stay positive (flag 1) and the exchange rate passed to the
        // pushes is 1.
        purInBillStratProcess("AP022_013_im_mdcbill_1", false, false);
    }

    @TestMethod(3)
    @DisplayName("多对多-委外完工退库单-财务应付单-冲销")
    @Test
    public void testCase2() throws InterruptedException {
        // Return case: every source quantity is negated, so every expected payable quantity and
        // amount flips sign.
        purInBillStratProcess("AP022_013_im_mdcbill_2", true, false);
    }

    @TestMethod(4)
    @DisplayName("多对多-委外完工入库单（异币别）-财务应付单-冲销")
    @Test
    public void testCase3() throws InterruptedException {
        // USD case with rate 6.5 passed to both pushes; the checks still expect the same
        // quantities and amounts as testCase1.
        purInBillStratProcess("AP022_013_im_mdcbill_3", false, true);
    }

    @TestMethod(5)
    @DisplayName("数据恢复")
    @Test
    public void finish() {
        if (omInbillkey != null) {
            // Re-creates the deleted setting row with the saved value under the same key.
            final DynamicObject stdConfig = BusinessDataServiceHelper.newDynamicObject("ap_stdconfig");
             stdConfig.set("key", "mdcinbillkey");
             stdConfig.set("value", omInbillkey);
            SaveServiceHelper.save(new DynamicObject[]{stdConfig});
        }
        assertEquals(true, true);
    }

    /**
     * Works on two source bills with two entries each: 10 x 10 and 20 x 20 on the first, 30 x 30
     * and 40 x 40 on the second. For a return, flag -1 turns each quantity negative, for example
     * 10 becomes -10.
     */
    private void purInBillStratProcess(final String billno, boolean isReturn, boolean isUSD) throws InterruptedException {
        //region：保存委外完工入库单据
        OmInBillDataVO omInBillDataVO = OmInBillDataVO.New().setBillStatus("C").setBillEntity("im_mdc_omcmplinbill").setBillNo(billno);
        //异币别
        if (isUSD) {
            // The settlement currency and the rate are set on the shared VO, so both source bills
            // get them.
            omInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
            omInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));
        }
        //退库单
        if (!isReturn) {
            // The business type and inventory scheme numbers choose the normal or return variant;
            // they are used exactly as given.
            omInBillDataVO.setBizTypeNumber("WX110");
            omInBillDataVO.setInvSchemeNumber("601");
        } else {
            omInBillDataVO.setBizTypeNumber("WX1101");
            omInBillDataVO.setInvSchemeNumber("601-1");
        }
        //负数
        final BigDecimal flag = isReturn ? BigDecimal.valueOf(-1) : BigDecimal.ONE;
        //汇率
        final BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;

        final List<OmInBillDataDetailVO> detailVO1S = new ArrayList<>(2);
        // In every entry the quantity equals the price before flag is applied, which gives amounts
        // of 100, 400, 900 and 1600 on the source bills.
        detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(10)).setQuantity(BigDecimal.valueOf(10).multiply(flag)).setSeq(1));
        detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(20)).setQuantity(BigDecimal.valueOf(20).multiply(flag)).setSeq(2));
        DynamicObject omInBill1 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO1S);
        SaveServiceHelper.save(new DynamicObject[]{omInBill1});
        // Reloads the saved bill by its number to get the stored id; the built object is replaced,
        // and only the id is used afterwards.
        omInBill1 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "id", new QFilter[]{new QFilter("billno", "=", omInBill1.getString("billno"))});
        final long omInBill1Id = omInBill1.getLong("id");
        final List<OmInBillDataDetailVO> detailVO2S = new ArrayList<>(2);
        detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(30)).setQuantity(BigDecimal.valueOf(30).multiply(flag)).setSeq(1));
        detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(40)).setQuantity(BigDecimal.valueOf(40).multiply(flag)).setSeq(2));

        // Reuses the same VO, so the second bill keeps status, currency, rate and type. The suffix
        // _t keeps its number distinct from the first bill.
        omInBillDataVO.setBillNo(billno.concat("_t"));
        DynamicObject omInBill2 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO2S);
        SaveServiceHelper.save(new DynamicObject[]{omInBill2});
        omInBill2 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "id", new QFilter[]{new QFilter("billno", "=", omInBill2.getString("billno"))});
        final long omInBill2Id = omInBill2.getLong("id");
        //endregion
        //region：下推财务应付单
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("im_mdc_omcmplinbill", Arrays.asList(omInBill1Id, omInBill2Id), "C", "AP-" + DBServiceHelper.genGlobalLongId(), exchangeRate);
        // Both source bills go into one push with status C and a fresh number from
        // genGlobalLongId. Only the first returned bill is kept, and the checks expect it to hold
        // four entries.
        final long finApBill1Id = finApBills[0].getLong("id");

        // fullPushFinApBill runs over the same two source bills with another fresh number; its
        // first result becomes payable two.
        finApBills = FinApBillTestHelper.fullPushFinApBill("im_mdc_omcmplinbill", Arrays.asList(omInBill1Id, omInBill2Id), "AP-" + DBServiceHelper.genGlobalLongId(), exchangeRate);
        final long finApBill2Id = finApBills[0].getLong("id");
        //endregion
        //region：执行定时
        Thread.sleep(20000);
        // Write-off for payable one runs between fixed waits, and the loads after them expect that
        // processing has finished.
        final DynamicObject writeOffBill1 = FinApBillTestHelper.executeAndGetWriteOffBill(finApBill1Id);
        Thread.sleep(30000);
        final long writeOffBill1Id = writeOffBill1.getLong("id");
        //endregion
        //region：校验点
        finApBillAuditCheck(finApBill1Id, flag); // 校验应付一
        // The write-off bill is checked with the opposite sign: -1 for normal bills and 1 for
        // returns. For a normal bill, entry 0 expects quantity -5 and amount -50.
        writeOffBillCheck(writeOffBill1Id, finApBill1Id, isReturn ? BigDecimal.ONE : BigDecimal.valueOf(-1)); // 校验冲销单一不退货-1 退货1
        finApBillAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill1Id, true, flag);
        // region：冲销应付二
        DynamicObject writeOffBill2 = FinApBillTestHelper.executeAndGetWriteOffBill(finApBill2Id);
        Thread.sleep(30000);
        final long writeOffBill2Id = writeOffBill2.getLong("id");

        // Payable two is expected to carry the same per-entry figures as payable one.
        finApBillAuditCheck(finApBill2Id, flag); // 校验应付二
        writeOffBillCheck(writeOffBill2Id, finApBill2Id, isReturn ? BigDecimal.ONE : BigDecimal.valueOf(-1));  // 校验冲销单二不退货-1 退货1
        // With isFirst false, every source entry now expects zero for both checked quantities.
        finApBillAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill2Id, false, flag);
    }

    /**
     * 单据检查
     */
    public void finApBillAuditCheck(final long finApBillId, BigDecimal flag) {
        // Entries 0 to 3 are expected in order: the two entries of source one, then the two of
        // source two. Each quantity is half its source quantity and each amount is quantity times
        // price: 5*10=50, 10*20=200, 15*30=450, 20*40=800, each times flag. Both ZERO arguments
        // are the same in every case.
        final DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        final DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(20).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(800).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinHead(finApBill);
    }

    /**
     * 冲销单检查
     */
    public void writeOffBillCheck(final long writeOffBillId, final long finApBillId, BigDecimal flag) {
        // The write-off bill loads from ap_finapbill as well. Its entries must show the same
        // figures as the original with the sign given by flag.
        final DynamicObject writeOffBill = BusinessDataServiceHelper.loadSingle(writeOffBillId, "ap_finapbill");
        final DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");;
        final DynamicObjectCollection entry = writeOffBill.getDynamicObjectCollection("detailentry");

        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(20).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(800).multiply(flag), BigDecimal.ZERO);

        FinApBillTestChecker.validateApFinHead(writeOffBill);

        // Checks the verify record between the original payable bill and its write-off bill, with
        // false as the mode argument.
        VerifyRecordTestChecker.verifyRecordCheck(finApBill, writeOffBill, false);
    }

    /**
     * 委外完工入库单检查
     */
    public void finApBillAuditCheckOmInBill(long omInBill1Id, long omInBill2Id, long finApBillId, boolean isFirst, BigDecimal flag) {
        // Both source bills are reloaded each time, so the checks see the state left by the latest
        // write-off.
        final DynamicObject omInBill1 = BusinessDataServiceHelper.loadSingle(omInBill1Id, "im_mdc_omcmplinbill");
        final DynamicObject omInBill2 = BusinessDataServiceHelper.loadSingle(omInBill2Id, "im_mdc_omcmplinbill");
        if (isFirst) {
            // After the first write-off each entry expects both checked quantities at half its
            // source quantity: 10 gives 5, 20 gives 10, 30 gives 15, 40 gives 20, each times flag.
            // The last argument is the entry index.
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(5).multiply(flag), BigDecimal.valueOf(5).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(10).multiply(flag), 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(15).multiply(flag), BigDecimal.valueOf(15).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(20).multiply(flag), BigDecimal.valueOf(20).multiply(flag), 1);
        } else {
            // After the second write-off nothing remains on any entry of either bill.
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        }
        // Red verify records are checked between each source bill and the payable bill just
        // written off.
        VerifyRecordTestChecker.redVerifyRecordCheck(omInBill1Id, finApBillId, false);
        VerifyRecordTestChecker.redVerifyRecordCheck(omInBill2Id, finApBillId, false);
    }
}
