/*
 * Runs an outsourced-receipt to financial-payable write-off scenario end to end and asserts the
 * quantities, amounts and verification records it leaves behind. Two test cases call the same
 * private process, once in the base currency and once with a USD settle currency at rate 6.5. A
 * third case clears the ConfigCache entry that the process writes. The process saves two receipt
 * bills, pushes them into a payable bill twice (partial, then full), and writes off each payable
 * bill in turn. After each write-off it checks the payable bill, its write-off bill and the
 * receipt lines against fixed figures derived from the receipt prices and quantities.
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

import org.junit.Test;

/**
 * 委外入库单-财务应付单 冲销流程测试
 */
public class AP023_013_OmIn2FinApWriteTest extends AbstractJUnitTestPlugIn {

    /**
     * 多对多-简单委外入库单-财务应付单-冲销
     */
    @TestMethod(1)
    @DisplayName("多对多-简单委外入库单-财务应付单-冲销")
    @Test
    public void testCase1() throws InterruptedException {
        // Base-currency case: the receipt template gets no settle currency or exchange rate, and
        // both pushes use BigDecimal.ONE.
        purInBillStratProcess("AP023_013_ominbill_1",false);
    }

    /**
     * 多对多-简单委外入库单（异币别）-财务应付单-冲销
     */
    @TestMethod(2)
    @DisplayName("多对多-简单委外入库单（异币别）-财务应付单-冲销")
    @Test
    public void testCase2() throws InterruptedException {
        // USD case: the template gets the USD currency and rate 6.5, and the same rate goes to
        // both pushes, yet the checks expect the same figures as the base case.
        purInBillStratProcess("AP023_013_ominbill_2",true);
    }

    /**
     * 清除StdConfig委外核销配置信息
     */
    @TestMethod(3)
    @DisplayName("清除StdConfig委外核销配置信息")
    @Test
    public void testCase3() {
        // Numbered 3, after the two cases that put the ap_stdconfig entry, so that entry does not
        // stay in the cache once they have run.
        ConfigCache.clear();
    }


    /**
     * The bill number names the first receipt, and the second receipt gets the same number with
     * "_t" appended. The steps must run in this order: save both receipts, partial push, full
     * push, then write off and check the first payable bill, then the second.
     */
    private void purInBillStratProcess(String billno, boolean isUSD) throws InterruptedException {
        //标准参数-->委外入库层级

        ConfigCache.put("ap_stdconfig", "mdcinbillkey", "im_mdc_ominbill");

        //委外入库单接口模板
        final OmInBillDataVO omInBillDataVO = OmInBillDataVO.New().setBillStatus("C")
                .setBillEntity("im_mdc_ominbill").setBillNo(billno);
        // The template object is reused for the second receipt, so both receipts carry the USD
        // currency and rate when isUSD is true.
        if (isUSD) {
            omInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
            omInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5d));
        }

        // Rate passed to both pushes: it matches the template's 6.5 for USD and is 1 otherwise.
        BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5d) : BigDecimal.ONE;

        //物料明细
        List<OmInBillDataDetailVO> detailVO1S = new ArrayList<>(2);
        // First receipt: price 10 × quantity 10 and price 20 × quantity 20, so each payable takes
        // half of each quantity (5 and 10).
        detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(10L)).setQuantity(BigDecimal.valueOf(10L)).setSeq(1));
        detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(20L)).setQuantity(BigDecimal.valueOf(20L)).setSeq(2));

        //委外入库单1
        DynamicObject omInBill1 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO1S);

        SaveServiceHelper.save(new DynamicObject[]{omInBill1});
        // Re-reads the saved bill by its number to get its database id. The variable then holds
        // only the id field, so later steps use omInBill1Id and reload the full bill.
        omInBill1 = QueryServiceHelper.queryOne("im_mdc_ominbill", "id", new QFilter[]{new QFilter("billno", "=", omInBill1.getString("billno"))});
        long omInBill1Id = omInBill1.getLong("id");

        //物料明细
        List<OmInBillDataDetailVO> detailVO2S = new ArrayList<>(2);
        // Second receipt: 30 × 30 and 40 × 40, whose halves 15 and 20 are the third and fourth
        // quantities expected in every check.
        detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(30L)).setQuantity(BigDecimal.valueOf(30L)).setSeq(1));
        detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(40L)).setQuantity(BigDecimal.valueOf(40L)).setSeq(2));

        //委外入库单2
        omInBillDataVO.setBillNo(billno.concat("_t"));
        // The template still carries status C, the entity and any USD settings; only its bill
        // number has changed.
        DynamicObject omInBill2 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO2S);

        SaveServiceHelper.save(new DynamicObject[]{omInBill2});
        omInBill2 = QueryServiceHelper.queryOne("im_mdc_ominbill", "id", new QFilter[]{new QFilter("billno", "=", omInBill2.getString("billno"))});
        long omInBill2Id = omInBill2.getLong("id");

        //委外入库单下推财务应付单1-部分下推
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("im_mdc_ominbill", Arrays.asList(omInBill1Id, omInBill2Id), "C", "AP-"+DBServiceHelper.genGlobalLongId(), exchangeRate);
        // Both receipts push into one payable bill, so only element 0 is used. Its four entries
        // hold the first receipt's two lines and then the second's, matching the checked
        // quantities 5, 10, 15, 20.
        DynamicObject finApBill1 = finApBills[0];
        long finApBill1Id = finApBill1.getLong("id");

        //委外入库单下推财务应付单2-全量下推
        finApBills = FinApBillTestHelper.fullPushFinApBill("im_mdc_ominbill", Arrays.asList(omInBill1Id, omInBill2Id), "AP-"+DBServiceHelper.genGlobalLongId(), exchangeRate);
        // The full push takes what the partial push left, so this bill is expected to show the
        // same 5, 10, 15, 20 as the first.
        DynamicObject finApBill2 = finApBills[0];
        // Waits 30 seconds (30 * 1000 ms); the write-off and checks below start only after this
        // wait.
        Thread.sleep(30 * 1000);
        long finApBill2Id = finApBill2.getLong("id");


        // Writes off the first payable bill and returns the new write-off bill, whose entries are
        // expected to be the negatives of the original.
        DynamicObject writeOffBill1 = FinApBillTestHelper.executeAndGetWriteOffBill(finApBill1Id);
        // Another 30-second wait, so the checks run only after it.
        Thread.sleep(30 * 1000);
        long writeOffBill1Id = writeOffBill1.getLong("id");

        //财务应付单校验
        finApBillAuditCheck(finApBill1Id);

        //冲销应付单校验
        writeOffBillCheck(writeOffBill1Id, finApBill1Id);

        //委外入库单关联关系校验
        finApBillAuditCheckOmInBill(omInBill1Id,omInBill2Id,finApBill1Id,true);


        // Second write-off; after it, every receipt line's checked quantities are expected back at
        // zero.
        DynamicObject writeOffBill2 = FinApBillTestHelper.executeAndGetWriteOffBill(finApBill2Id);
        Thread.sleep(30 * 1000);
        long writeOffBill2Id = writeOffBill2.getLong("id");

        //财务应付单校验
        finApBillAuditCheck(finApBill2Id);

        //冲销应付单校验
        writeOffBillCheck(writeOffBill2Id, finApBill2Id);

        //委外入库单关联关系校验
        finApBillAuditCheckOmInBill(omInBill1Id,omInBill2Id,finApBill2Id,false);

    }


    /**
     * Checks the four entries: the first figure is the quantity and the third is quantity × source
     * price, e.g. 15 × 30 = 450 for the second receipt's first line, and the other two are zero.
     * Both payable bills are held to the same values.
     */
    public void finApBillAuditCheck(long finApBillId) {
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        //单据体校验
        FinApBillTestChecker.validateApFinDetailVerifyData(
                entry.get(0),
                BigDecimal.valueOf(5L),
                BigDecimal.ZERO,
                BigDecimal.valueOf(50L),
                BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(
                entry.get(1),
                BigDecimal.valueOf(10L),
                BigDecimal.ZERO,
                BigDecimal.valueOf(200L),
                BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(
                entry.get(2),
                BigDecimal.valueOf(15L),
                BigDecimal.ZERO,
                BigDecimal.valueOf(450L),
                BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(
                entry.get(3),
                BigDecimal.valueOf(20L),
                BigDecimal.ZERO,
                BigDecimal.valueOf(800L),
                BigDecimal.ZERO);
        //单据头校验
        FinApBillTestChecker.validateApFinHead(finApBill);
    }


    /**
     * Expects the write-off entries to carry the payable figures negated (5 becomes -5, 450
     * becomes -450), then checks the header and the verification record linking the two bills.
     */
    public void writeOffBillCheck(long writeOffBillId, long finApBillId) {
        DynamicObject writeOffBill = BusinessDataServiceHelper.loadSingle(writeOffBillId, "ap_finapbill");
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        //单据体校验
        DynamicObjectCollection entry = writeOffBill.getDynamicObjectCollection("detailentry");
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0),
                BigDecimal.valueOf(-5L),
                BigDecimal.ZERO,
                BigDecimal.valueOf(-50L),
                BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1),
                BigDecimal.valueOf(-10L),
                BigDecimal.ZERO,
                BigDecimal.valueOf(-200L),
                BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2),
                BigDecimal.valueOf(-15L),
                BigDecimal.ZERO,
                BigDecimal.valueOf(-450L),
                BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3),
                BigDecimal.valueOf(-20L),
                BigDecimal.ZERO,
                BigDecimal.valueOf(-800L),
                BigDecimal.ZERO);
        //单据头校验
        FinApBillTestChecker.validateApFinHead(writeOffBill);

        //checkVerifyBillEntry
        VerifyRecordTestChecker.verifyRecordCheck(finApBill, writeOffBill, false);

    }


    public void finApBillAuditCheckOmInBill(long omInBill1Id, long omInBill2Id, long finApBillId,boolean isFirst) {
        DynamicObject omInBill1 = BusinessDataServiceHelper.loadSingle(omInBill1Id, "im_mdc_ominbill");
        DynamicObject omInBill2 = BusinessDataServiceHelper.loadSingle(omInBill2Id, "im_mdc_ominbill");
        if (isFirst) {
            //入库单分录已核销数量校验
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(5L), BigDecimal.valueOf(5L), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10L), BigDecimal.valueOf(10L), 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(15L), BigDecimal.valueOf(15L), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(20L), BigDecimal.valueOf(20L), 1);
        } else {
            //入库单分录已核销数量校验
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        }
        //redcheckVerifyBillEntry
        VerifyRecordTestChecker.redVerifyRecordCheck(omInBill1Id, finApBillId, false);
        // The red verification record is checked separately for each receipt against the same
        // payable bill.
        VerifyRecordTestChecker.redVerifyRecordCheck(omInBill2Id, finApBillId, false);

    }


}
