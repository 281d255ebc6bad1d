/*
 * Runs three outsourcing-completion scenarios in the order the TestMethod numbers give. First the
 * "mdcinbillkey" standard config entry is removed, and it is put back at the end. Each scenario
 * goes through purInBillStratProcess. That method saves two source bills of two entries each and
 * pushes both into one business AP bill. It then pushes that bill into two financial AP bills,
 * checks quantities and verify records after each push and after each unaudit, and deletes every
 * bill it created.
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

public class AP022_002_Omcmplin2BusAp2FinApTest extends AbstractJUnitTestPlugIn {

    /**
     * Value of the "mdcinbillkey" config read in prepare; finish saves it back only when it was
     * non-null, so the scenarios run with the entry absent.
     */
    private String omInbillkey = null;

    @TestMethod(1)
    @DisplayName("全局参数准备")
    @Test
    public void prepare() {
        // When the entry exists it is deleted by key and the config cache is cleared, so later
        // reads do not return the removed value.
        omInbillkey = StdConfig.get("mdcinbillkey");
        if (omInbillkey != null) {
            DeleteServiceHelper.delete("ap_stdconfig", new QFilter[] {new QFilter("key", "=",  "mdcinbillkey")});
            ConfigCache.clear();
        }
        // Always passes; the step exists only for its side effects on the config table.
        assertEquals(true, true);
    }

    @TestMethod(2)
    @DisplayName("多对多-委外完工入库单-暂估应付单-财务应付单")
    @Test
    public void testCase1() throws InterruptedException {
        // Forward receipt in the settlement currency the data provider uses by default, so the
        // flag and the exchange rate are both 1.
        purInBillStratProcess("AP022_002_im_mdcbill_1", false, false);
    }

    @TestMethod(3)
    @DisplayName("多对多-委外完工退库单-暂估应付单-财务应付单")
    @Test
    public void testCase2() throws InterruptedException {
        // Return variant: every entry quantity and every expected quantity or amount is negated
        // through the flag of -1.
        purInBillStratProcess("AP022_002_im_mdcbill_2", true, false);
    }

    @TestMethod(4)
    @DisplayName("多对多-委外完工入库单（异币别）-暂估应付单-财务应付单")
    @Test
    public void testCase3() throws InterruptedException {
        // Same forward flow with USD settlement and rate 6.5 set on the source bills and passed to
        // both financial pushes.
        purInBillStratProcess("AP022_002_im_mdcbill_3", false, true);
    }

    @TestMethod(5)
    @DisplayName("数据恢复")
    @Test
    public void finish() {
        // Rebuilds the entry from scratch, since prepare deleted the original row rather than
        // editing it.
        if (omInbillkey != null) {
            DynamicObject stdConfig = BusinessDataServiceHelper.newDynamicObject("ap_stdconfig");
            stdConfig.set("key", "mdcinbillkey");
            stdConfig.set("value", omInbillkey);
            SaveServiceHelper.save(new DynamicObject[] {stdConfig});
        }
        assertEquals(true, true);
    }

    /**
     * 委外完工入库单-暂估应付单-财务应付单流程校验
     */
    private void purInBillStratProcess(String billNo, boolean isReturn, boolean isUSD)
        throws InterruptedException {
        //委外完工单数据
        OmInBillDataVO omInBillDataVO =
            OmInBillDataVO.New().setBillStatus("C").setBillEntity("im_mdc_omcmplinbill")
                .setBillNo(billNo);
        // The currency and rate set here stay on the VO and therefore also apply to the second
        // bill built from it.
        if (isUSD) {
            omInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
            omInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));
        }
        // Forward and return bills differ only in business type and inventory scheme numbers; the
        // sign of the quantities comes separately from the flag.
        if (!isReturn) {
            omInBillDataVO.setBizTypeNumber("WX110");
            omInBillDataVO.setInvSchemeNumber("601");
        } else {
            omInBillDataVO.setBizTypeNumber("WX1101");
            omInBillDataVO.setInvSchemeNumber("601-1");
        }
        // Multiplier applied to every quantity and expected value. For a return, entry 1 gets
        // quantity 10 × -1 = -10 and its expected half becomes -5.
        BigDecimal flag = isReturn ? BigDecimal.valueOf(-1) : BigDecimal.ONE;
        // Handed only to the financial AP pushes; the expected amounts checked later are the same
        // for both currencies.
        BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;
        //第一张单据分录数据
        List<OmInBillDataDetailVO> detailVO1S = new ArrayList<>(2);
        // Source bill 1 has entries priced 10 and 20 with quantities 10 and 20, so the full entry
        // amounts are 100 and 400 before the sign.
        detailVO1S.add(
            OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(10)).setQuantity(BigDecimal.valueOf(10).multiply(flag))
                .setSeq(1));
        detailVO1S.add(
            OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(20)).setQuantity(BigDecimal.valueOf(20).multiply(flag))
                .setSeq(2));
        //创建入库单1数据
        DynamicObject omInBill1 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO1S);
        // After saving, the bill is read back by bill number to get its database id, which the
        // push and the checks need.
        SaveServiceHelper.save(new DynamicObject[] {omInBill1});
        omInBill1 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "id",
            new QFilter[] {new QFilter("billno", "=", omInBill1.getString("billno"))});
        long omInBill1Id = omInBill1.getLong("id");

        //第二张单据分录数据
        List<OmInBillDataDetailVO> detailVO2S = new ArrayList<>(2);
        detailVO2S.add(
            OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(30)).setQuantity(BigDecimal.valueOf(30).multiply(flag))
                .setSeq(1));
        detailVO2S.add(
            OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(40)).setQuantity(BigDecimal.valueOf(40).multiply(flag))
                .setSeq(2));

        //创建入库单2数据
        omInBillDataVO.setBillNo(billNo.concat("_t"));
        // Built and saved the same way as bill 1, and its id is read back by bill number for the
        // same reason.
        DynamicObject omInBill2 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO2S);
        SaveServiceHelper.save(new DynamicObject[] {omInBill2});
        omInBill2 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "id",
            new QFilter[] {new QFilter("billno", "=", omInBill2.getString("billno"))});
        long omInBill2Id = omInBill2.getLong("id");

        //暂估应付单生成
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_mdc_omcmplinbill",
            Arrays.asList(omInBill1Id, omInBill2Id), "APUB-" + DBServiceHelper.genGlobalLongId());
        // Only the first returned bill is used. Later checks map its four downstream entries back
        // to both sources, two entries each.
        DynamicObject busApBill = busApBills[0];
        long busApBillId = busApBill.getLong("id");
        //生成财务应付单
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("ap_busbill", Collections.singletonList(busApBillId),
            "C", "AP-" + DBServiceHelper.genGlobalLongId(), exchangeRate);
        // Pauses 30 seconds before the bill is reloaded for checking.
        Thread.sleep(30000L);
        DynamicObject finApBill1 = finApBills[0];
        long finApBill1Id = finApBill1.getLong("id");
        // With isFirst true, each source entry must show the first half, for example 5 on bill 1
        // entry 0. The check is at bill level only.
        finApBillAuditCheck(finApBill1Id, flag);
        finApBillAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill1Id, true, flag);

        // Second push, done as a full push of the same business bill. It should take the remaining
        // halves, so each source entry's cumulative quantity reaches 10, 20, 30, 40.
        finApBills =
            FinApBillTestHelper.fullPushFinApBill("ap_busbill", Collections.singletonList(busApBillId), "AP-" + DBServiceHelper.genGlobalLongId(), exchangeRate);
        Thread.sleep(30000L);
        DynamicObject finApBill2 = finApBills[0];
        long finApBill2Id = finApBill2.getLong("id");
        finApBillAuditCheck(finApBill2Id, flag);
        finApBillAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill2Id, false, flag);

        //反审核财务应付单并校验
        Thread.sleep(20000L);
        // Unaudit runs in reverse push order. The second bill is reverted and deleted before the
        // first, so the source totals step back from full to half and then to zero.
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[] {finApBill2Id});
        Thread.sleep(30000L);
        finApBillUnAuditCheck(finApBill2Id, flag);
        // isFirst true here means the sources still hold the first bill's halves after the second
        // bill is unaudited.
        finApBillUnAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill2Id, true, flag);
        BusBillTestHelper.executeOperation("delete","ap_finapbill",new Object[] {finApBill2Id});

        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[] {finApBill1Id});
        Thread.sleep(30000L);
        finApBillUnAuditCheck(finApBill1Id, flag);
        // With both financial bills unaudited, every source entry must be back to zero.
        finApBillUnAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill1Id, false, flag);
        BusBillTestHelper.executeOperation("delete","ap_finapbill",new Object[] {finApBill1Id});

        // The business AP bill can only be unaudited and deleted after both downstream financial
        // bills are gone.
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[] {busApBillId});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[] {busApBillId});

        //删除入库单
        DeleteServiceHelper.delete("im_mdc_omcmplinbill", new QFilter[] {new QFilter("id", "=", omInBill1Id)});
        DeleteServiceHelper.delete("im_mdc_omcmplinbill", new QFilter[] {new QFilter("id", "=", omInBill2Id)});
    }

    /**
     * 校验财务应付单
     */
    public void finApBillAuditCheck(long finApBillId, BigDecimal flag) {
        // Expected values pair quantity with amount, price × half quantity: 10×5=50, 20×10=200,
        // 30×15=450, 40×20=800. The two zero arguments are the counterparts that the unaudit check
        // swaps in.
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        // Entry indices 0–3 are assumed to follow source order: bill 1 entries 0 and 1, then bill
        // 2 entries 0 and 1.
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");

        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5).multiply(flag),
            BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10).multiply(flag),
            BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(15).multiply(flag),
            BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(20).multiply(flag),
            BigDecimal.ZERO, BigDecimal.valueOf(800).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinHead(finApBill);
    }

    /**
     * 校验委外完工单
     */
    public void finApBillAuditCheckOmInBill(long omInBill1Id, long omInBill2Id, long finApBillId,
        boolean isFirst, BigDecimal flag) {
        DynamicObject omInBill1 = BusinessDataServiceHelper.loadSingle(omInBill1Id, "im_mdc_omcmplinbill");
        DynamicObject omInBill2 = BusinessDataServiceHelper.loadSingle(omInBill2Id, "im_mdc_omcmplinbill");
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection entry1 = omInBill1.getDynamicObjectCollection("billentry");
        DynamicObjectCollection entry2 = omInBill2.getDynamicObjectCollection("billentry");
        DynamicObjectCollection entry3 = finApBill.getDynamicObjectCollection("detailentry");

        // Both branches check each source entry's two quantities by entry index. They differ in
        // the expected totals and in how verify records are matched.
        if (isFirst) {
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(5).multiply(flag),
                BigDecimal.valueOf(5).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10).multiply(flag),
                BigDecimal.valueOf(10).multiply(flag), 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(15).multiply(flag),
                BigDecimal.valueOf(15).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(20).multiply(flag),
                BigDecimal.valueOf(20).multiply(flag), 1);

            // After the first push, verify records are checked only between whole bills.
            VerifyRecordTestChecker.verifyRecordCheck(omInBill1, finApBill, false);
            VerifyRecordTestChecker.verifyRecordCheck(omInBill2, finApBill, false);
        } else {
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10).multiply(flag),
                BigDecimal.valueOf(10).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(20).multiply(flag),
                BigDecimal.valueOf(20).multiply(flag), 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(30).multiply(flag),
                BigDecimal.valueOf(30).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(40).multiply(flag),
                BigDecimal.valueOf(40).multiply(flag), 1);

            // After the second push, each pair of source entry and financial entry is checked with
            // its half quantity. For example, bill 1 entry 0 pairs with financial entry 0 at 5.
            VerifyRecordTestChecker.verifyRecordCheck(omInBill1Id, entry1.get(0).getLong("id"), finApBillId,
                entry3.get(0).getLong("id"), BigDecimal.valueOf(5).multiply(flag),
                BigDecimal.valueOf(5).multiply(flag), false);
            VerifyRecordTestChecker.verifyRecordCheck(omInBill1Id, entry1.get(1).getLong("id"), finApBillId,
                entry3.get(1).getLong("id"), BigDecimal.valueOf(10).multiply(flag),
                BigDecimal.valueOf(10).multiply(flag), false);
            VerifyRecordTestChecker.verifyRecordCheck(omInBill2Id, entry2.get(0).getLong("id"), finApBillId,
                entry3.get(2).getLong("id"), BigDecimal.valueOf(15).multiply(flag),
                BigDecimal.valueOf(15).multiply(flag), false);
            VerifyRecordTestChecker.verifyRecordCheck(omInBill2Id, entry2.get(1).getLong("id"), finApBillId,
                entry3.get(3).getLong("id"), BigDecimal.valueOf(20).multiply(flag),
                BigDecimal.valueOf(20).multiply(flag), false);
        }
    }

    /**
     * 校验财务应付单反审核后的核销数据
     */
    private void finApBillUnAuditCheck(long finApBillId, BigDecimal flag) {
        // Mirror of finApBillAuditCheck: after unaudit, the quantity and amount move from the
        // first and third expected values to the second and fourth, for example entry 0 goes from
        // (5, 0, 50, 0) to (0, 5, 0, 50).
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");

        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.ZERO,
            BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.ZERO,
            BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.ZERO,
            BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.ZERO,
            BigDecimal.valueOf(20).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(800).multiply(flag));
        FinApBillTestChecker.validateApFinHead(finApBill);
    }

    /**
     * 校验财务应付单反审核后对应委外完工单关联数量和核销数量数据
     */
    private void finApBillUnAuditCheckOmInBill(long omInBill1Id, long omInBill2Id, long finApBillId, boolean isFirst,
        BigDecimal flag) {
        DynamicObject omInBill1 = BusinessDataServiceHelper.loadSingle(omInBill1Id, "im_mdc_omcmplinbill");
        DynamicObject omInBill2 = BusinessDataServiceHelper.loadSingle(omInBill2Id, "im_mdc_omcmplinbill");

        // Expected source quantities after an unaudit. With isFirst true the first bill's halves
        // remain; otherwise every entry has returned to zero.
        if (isFirst) {
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(5).multiply(flag),
                BigDecimal.valueOf(5).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10).multiply(flag),
                BigDecimal.valueOf(10).multiply(flag), 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(15).multiply(flag),
                BigDecimal.valueOf(15).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(20).multiply(flag),
                BigDecimal.valueOf(20).multiply(flag), 1);
        } else {
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        }
        // For both sources, checks with the flags false and false that no verify record remains to
        // the unaudited financial bill, whichever branch ran.
        VerifyRecordTestChecker.checkVerifyRecordExists(omInBill1Id, finApBillId, false, false);
        VerifyRecordTestChecker.checkVerifyRecordExists(omInBill2Id, finApBillId, false, false);
    }


}
