/*
 * Runs an ordered scenario test of payable write-off for outsourced completion inbound bills.
 * prepare removes the stored mdcinbillkey setting, three cases run the same flow with return and
 * currency variations, and finish writes the saved value back. Each case saves two inbound bills,
 * pushes both into one business payable bill, and pushes two financial payable bills from it. It
 * then writes off each financial bill in turn and checks the financial bill, its write-off bill,
 * the inbound entries and the red verify records. The omInbillkey field carries the setting from
 * prepare to finish, so the TestMethod order matters.
 */
package kd.fi.arapcommon.unittest.scene.process.ominbill;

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
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.util.StdConfig;

import org.junit.Test;

public class AP022_003_Omcmplin2BusAp2FinApWriteTest extends AbstractJUnitTestPlugIn {

    /**
     * Holds the mdcinbillkey value read in prepare; it stays null when none was stored, and then
     * finish saves nothing.
     */
    private String omInbillkey = null;

    @TestMethod(1)
    @DisplayName("全局参数准备")
    @Test
    public void prepare() {
        this.omInbillkey = StdConfig.get("mdcinbillkey");
        if (omInbillkey != null) {
            // The row is deleted and ConfigCache cleared only when a value existed; clearing after
            // the delete keeps a cached copy from outliving the row.
            DeleteServiceHelper.delete("ap_stdconfig", new QFilter[]{new QFilter("key", "=", "mdcinbillkey")});
            ConfigCache.clear();
        }
        assertEquals(true, true);
    }

    @TestMethod(2)
    @DisplayName("多对多-委外完工入库单-暂估应付单-财务应付单-冲销")
    @Test
    public void testCase1() throws InterruptedException {
        purInBillStratProcess("AP022_003_im_mdcbill_1", false, false);
    }

    @TestMethod(3)
    @DisplayName("多对多-委外完工退库单-暂估应付单-财务应付单-冲销")
    @Test
    public void testCase2() throws InterruptedException {
        // isReturn makes every quantity and every expected value negative and switches to business
        // type WX1101 and scheme 601-1.
        purInBillStratProcess("AP022_003_im_mdcbill_2", true, false);
    }

    @TestMethod(4)
    @DisplayName("多对多-委外完工入库单（异币别）-暂估应付单-财务应付单-冲销")
    @Test
    public void testCase3() throws InterruptedException {
        // Only this case sets a settle currency and exchange rate 6.5, yet the expected quantities
        // and amounts in the checks are the same as in testCase1.
        purInBillStratProcess("AP022_003_im_mdcbill_3", false, true);
    }

    @TestMethod(5)
    @DisplayName("数据恢复")
    @Test
    public void finish(){
        if(omInbillkey != null){
            // Restores the value removed in prepare as a new ap_stdconfig row under the same key.
            DynamicObject stdConfig = BusinessDataServiceHelper.newDynamicObject("ap_stdconfig");
            stdConfig.set("key","mdcinbillkey");
            stdConfig.set("value",omInbillkey);
            SaveServiceHelper.save(new DynamicObject[]{stdConfig});
        }
        assertEquals(true, true);
    }

    /**
     * billNo names the first inbound bill and billNo plus "_t" the second; isReturn flips signs
     * and isUSD adds the exchange rate.
     */
    private void purInBillStratProcess(String billNo, boolean isReturn, boolean isUSD) throws InterruptedException {

        // 根据参数构建委外完工入库单数据 VO
        OmInBillDataVO purInBillDataVO = OmInBillDataVO.New().setBillStatus("C").setBillEntity("im_mdc_omcmplinbill").setBillNo(billNo);
        if (isUSD) {
            purInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
            purInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));
        }
        if(!isReturn){
            purInBillDataVO.setBizTypeNumber("WX110");
            purInBillDataVO.setInvSchemeNumber("601");
        }else{
            purInBillDataVO.setBizTypeNumber("WX1101");
            purInBillDataVO.setInvSchemeNumber("601-1");
        }

        // flag multiplies every built quantity and expected value, e.g. a return turns quantity 10
        // into -10 and expected amount 50 into -50.
        BigDecimal flag = (isReturn) ? BigDecimal.valueOf(-1) : BigDecimal.ONE;
        // This rate reaches only the financial bill pushes; the inbound bill gets it through the
        // VO above.
        BigDecimal exchangeRate = (isUSD) ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;

        // 构建委外完工单入库单数据 VO
        List<OmInBillDataDetailVO> detailVO1S = new ArrayList<>(2);
        // First bill: entries of 10 at price 10 and 20 at price 20, times flag.
        detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(10)).setQuantity(BigDecimal.valueOf(10).multiply(flag)).setSeq(1));
        detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(20)).setQuantity(BigDecimal.valueOf(20).multiply(flag)).setSeq(2));

        DynamicObject omInBill1 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(purInBillDataVO, detailVO1S);
        SaveServiceHelper.save(new DynamicObject[]{omInBill1});
        // The saved bill is looked up again by bill number to get its id, which relies on that
        // number matching a single bill.
        omInBill1 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "id", new QFilter[]{new QFilter("billno", "=", omInBill1.getString("billno"))});
        long omInBill1Id = omInBill1.getLong("id");

        List<OmInBillDataDetailVO> detailVO2S = new ArrayList<>(2);
        detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(30)).setQuantity(BigDecimal.valueOf(30).multiply(flag)).setSeq(1));
        detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(40)).setQuantity(BigDecimal.valueOf(40).multiply(flag)).setSeq(2));

        // The same VO is reused with a new number, so the second bill keeps the status, business
        // type, scheme and any currency settings of the first.
        purInBillDataVO.setBillNo(billNo.concat("_t"));
        DynamicObject omInBill2 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(purInBillDataVO, detailVO2S);
        SaveServiceHelper.save(new DynamicObject[]{omInBill2});
        omInBill2 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "id", new QFilter[]{new QFilter("billno", "=", omInBill2.getString("billno"))});
        long omInBill2Id = omInBill2.getLong("id");

        // 委外完工单入库单推单列表
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_mdc_omcmplinbill", Arrays.asList(omInBill1Id,omInBill2Id), "APUB-" + DBServiceHelper.genGlobalLongId());
        DynamicObject busApBill = busApBills[0];
        long busApBillId = busApBill.getLong("id");

        // The first financial bill comes from pushFinApBill with status "C" and the second from
        // fullPushFinApBill; the checks expect each to carry half of every inbound quantity.
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("ap_busbill", Collections.singletonList(busApBillId), "C", "AP-" + DBServiceHelper.genGlobalLongId(), exchangeRate);
        DynamicObject finApBill1 = finApBills[0];
        long finApBill1Id = finApBill1.getLong("id");

        finApBills = FinApBillTestHelper.fullPushFinApBill("ap_busbill", Collections.singletonList(busApBillId), "AP-" + DBServiceHelper.genGlobalLongId(), exchangeRate);
        DynamicObject finApBill2 = finApBills[0];
        long finApBill2Id = finApBill2.getLong("id");

        // Pauses 20 seconds before the first write-off and 30 seconds after each one; the checks
        // load bills fresh from the database, so shorter pauses may let them read data not yet in
        // place.
        Thread.sleep(20000);
        DynamicObject writeOffBill1 = FinApBillTestHelper.executeAndGetWriteOffBill(finApBill1Id);
        Thread.sleep(30000);
        long writeOffBill1Id = writeOffBill1.getLong("id");
        finApBillAuditCheck(finApBill1Id, flag);
        // The write-off bill is checked with the opposite sign, e.g. -5 for a normal inbound entry
        // of 10 and +5 for a return.
        writeOffBillCheck(writeOffBill1Id, finApBill1Id, (isReturn) ? BigDecimal.ONE : BigDecimal.valueOf(-1));
        // After the first write-off each inbound entry still expects half its quantity, e.g. 5 of
        // 10 and 20 of 40.
        finApBillAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill1Id, true, flag);

        DynamicObject writeOffBill2 = FinApBillTestHelper.executeAndGetWriteOffBill(finApBill2Id);
        Thread.sleep(30000);
        long writeOffBill2Id = writeOffBill2.getLong("id");
        finApBillAuditCheck(finApBill2Id, flag);
        writeOffBillCheck(writeOffBill2Id, finApBill2Id, (isReturn) ? BigDecimal.ONE : BigDecimal.valueOf(-1));
        // After the second write-off every inbound entry expects zero in both checked positions.
        finApBillAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill2Id, false, flag);
    }

    /**
     * Entries 0 to 3 follow the inbound entries in order, so the expected amounts are half
     * quantity times price: 5×10=50, 10×20=200, 15×30=450 and 20×40=800, each times flag, with
     * zero in the second and fourth positions.
     */
    public void finApBillAuditCheck(long finApBillId, BigDecimal flag) {
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(20).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(800).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinHead(finApBill);
    }

    /**
     * The caller passes flag already inverted, so the same literals as finApBillAuditCheck
     * describe the reversing entries of the write-off bill.
     */
    public void writeOffBillCheck(long writeOffBillId, long finApBillId, BigDecimal flag) {
        DynamicObject writeOffBill = BusinessDataServiceHelper.loadSingle(writeOffBillId, "ap_finapbill");
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection entry = writeOffBill.getDynamicObjectCollection("detailentry");
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(20).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(800).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinHead(writeOffBill);
        // Checks the verify records linking the original financial bill and its write-off bill,
        // with the last argument false.
        VerifyRecordTestChecker.verifyRecordCheck(finApBill, writeOffBill, false);
    }

    /**
     * isFirst picks between the half quantities expected after the first write-off and the zeros
     * expected after the second; indexes 0 and 1 are the two entries of each inbound bill.
     */
    public void finApBillAuditCheckOmInBill(long omInBill1Id, long omInBill2Id, long finApBillId, boolean isFirst, BigDecimal flag) {
        DynamicObject omInBill1 = BusinessDataServiceHelper.loadSingle(omInBill1Id, "im_mdc_omcmplinbill");
        DynamicObject omInBill2 = BusinessDataServiceHelper.loadSingle(omInBill2Id, "im_mdc_omcmplinbill");
        if(isFirst){
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(5).multiply(flag), BigDecimal.valueOf(5).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(10).multiply(flag), 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(15).multiply(flag), BigDecimal.valueOf(15).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(20).multiply(flag), BigDecimal.valueOf(20).multiply(flag), 1);
        }else{
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        }
        // Both inbound bills are checked against the same financial bill, since one business bill
        // merged them.
        VerifyRecordTestChecker.redVerifyRecordCheck(omInBill1Id, finApBillId, false);
        VerifyRecordTestChecker.redVerifyRecordCheck(omInBill2Id, finApBillId, false);
    }
}
