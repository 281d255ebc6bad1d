/*
 * Pushes two outsourced completion bills ("im_mdc_omcmplinbill") into financial payable bills
 * ("ap_finapbill") and checks the quantities and verification records written back at each step.
 * The test methods run in the order of their @TestMethod numbers. prepare saves and removes the
 * "mdcinbillkey" config row, the three scenarios run, and finish puts the row back, with the field
 * omInbillkey carrying the value between them. Each scenario goes through purInBillStratProcess:
 * it saves two source bills, pushes two payable bills, then unaudits and deletes them in reverse
 * order and checks the source bills after each step.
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
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.util.StdConfig;

import org.junit.Test;

public class AP022_012_Omcmplin2FinApTest extends AbstractJUnitTestPlugIn {

    /**
     * Value of "mdcinbillkey" read in prepare and written back in finish; null means no row
     * existed, so nothing is deleted or restored.
     */
    private String omInbillkey = null;

    /**
     * 全局参数准备
     */
    @TestMethod(1)
    @DisplayName("全局参数准备")
    @Test
    public void prepare(){
        //将stdconfig中的配置存起来并删除，用例跑完后在finish中恢复
        omInbillkey = StdConfig.get("mdcinbillkey");
        // The row is deleted and ConfigCache is cleared only when a value was found, which keeps
        // the delete and the restore in finish paired.
        if (omInbillkey != null) {
            DeleteServiceHelper.delete("ap_stdconfig", new QFilter[]{new QFilter("key", "=", "mdcinbillkey")});
            ConfigCache.clear();
        }
        // Always passes; the method exists for its side effects on the config.
        assertEquals(true, true);
    }

    /**
     * 场景，多对多-委外完工入库单-财务应付单
     * @throws InterruptedException
     */
    @TestMethod(2)
    @DisplayName("多对多-委外完工入库单-财务应付单")
    @Test
    public void testCase1() throws InterruptedException {
        // false/false is the plain case: positive quantities and exchange rate 1.
        purInBillStratProcess("AP022_012_im_mdcbill_1", false, false);
    }

    /**
     * 场景，多对多-委外完工退库单-财务应付单
     * @throws InterruptedException
     */
    @TestMethod(3)
    @DisplayName("多对多-委外完工退库单-财务应付单")
    @Test
    public void testCase2() throws InterruptedException {
        // isReturn makes every source quantity and every expected value negative, for example 10
        // becomes -10 and 50 becomes -50.
        purInBillStratProcess("AP022_012_im_mdcbill_2", true, false);
    }

    /**
     * 场景，多对多-委外完工入库单（异币别）-财务应付单
     * @throws InterruptedException
     */
    @TestMethod(4)
    @DisplayName("多对多-委外完工入库单（异币别）-财务应付单")
    @Test
    public void testCase3() throws InterruptedException{
        // isUSD sets a USD settle currency with rate 6.5 on the bills and passes 6.5 to both
        // pushes; the expected amounts in the checks stay the same as in the other cases.
        purInBillStratProcess("AP022_012_im_mdcbill_3", false, true);
    }


    /**
     * Runs last. It saves a new row with the kept value instead of updating one, because prepare
     * deleted the original row.
     */
    @TestMethod(5)
    @DisplayName("数据恢复")
    @Test
    public void finish(){
        // Skipped when prepare found no value, so no row is created that did not exist before.
        if (omInbillkey != null){
            DynamicObject stdConfig = BusinessDataServiceHelper.newDynamicObject("ap_stdconfig");
            stdConfig.set("key", "mdcinbillkey");
            stdConfig.set("value", omInbillkey);
            SaveServiceHelper.save(new DynamicObject[]{stdConfig});
        }
        assertEquals(true, true);;
    }

    /**
     * 下推、审核、反审核、删除的完整流程
     */

    private void purInBillStratProcess(String billno, boolean isReturn, boolean isUSD) throws InterruptedException{

        // One header VO serves both source bills. Only the bill number is changed for the second
        // one, so both share status "C", currency and business type.
        OmInBillDataVO omInBillDataVO = OmInBillDataVO
                .New()
                .setBillStatus("C")
                .setBillEntity("im_mdc_omcmplinbill")
                .setBillNo(billno);
        // The same rate is kept in exchangeRate below for the push calls, so the bill and the push
        // agree.
        if(isUSD){
            omInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
            omInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));
        }
        // Business type and inventory scheme change together with isReturn: "WX110"/"601" for
        // inbound, "WX1101"/"601-1" for return.
        if(!isReturn){
            omInBillDataVO.setBizTypeNumber("WX110");
            omInBillDataVO.setInvSchemeNumber("601");
        }else{
            omInBillDataVO.setBizTypeNumber("WX1101");
            omInBillDataVO.setInvSchemeNumber("601-1");
        }
        //是否退货，退货是负数
        BigDecimal flag = isReturn?BigDecimal.valueOf(-1):BigDecimal.ONE;
        //是否异币别，若是，会设置成6.5
        BigDecimal exchangeRate = isUSD?BigDecimal.valueOf(6.5):BigDecimal.ONE;

        // First bill rows: price 10 with quantity 10, and price 20 with quantity 20, each times
        // flag.
        List<OmInBillDataDetailVO> detailVO1S = new ArrayList<>(2);
        //明细行的数据设置,入库数量=10*flag
        detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(10)).setQuantity(BigDecimal.valueOf(10).multiply(flag)).setSeq(1));
        //入库数量=20*flag
        detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(20)).setQuantity(BigDecimal.valueOf(20).multiply(flag)).setSeq(2));
        //构建委外完工入库单数据
        DynamicObject omInBill1 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO1S);
        // The bill is read back by billno to get its stored id, so each billno used here must
        // match exactly one bill.
        SaveServiceHelper.save(new DynamicObject[]{omInBill1});
        omInBill1 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "id", new QFilter[]{new QFilter("billno", "=",  omInBill1.getString("billno"))});
        long omInBill1Id = omInBill1.getLong("id");

        // Second bill rows: price 30 with quantity 30, and price 40 with quantity 40, each times
        // flag.
        List<OmInBillDataDetailVO> detailVO2S = new ArrayList<>(2);
        detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(30)).setQuantity(BigDecimal.valueOf(30).multiply(flag)).setSeq(1));
        detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(40)).setQuantity(BigDecimal.valueOf(40).multiply(flag)).setSeq(2));
        // The "_t" suffix gives the second bill its own number, for example
        // "AP022_012_im_mdcbill_1_t".
        omInBillDataVO.setBillNo(billno.concat("_t"));
        DynamicObject omInBill2 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO2S);
        SaveServiceHelper.save(new DynamicObject[]{omInBill2});
        omInBill2 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "id", new QFilter[]{new QFilter("billno", "=",  omInBill2.getString("billno"))});
        long omInBill2Id = omInBill2.getLong("id");

        // Both source bills go into one push with status "C" and a bill number made from a global
        // id. Only element 0 is used, so the checks expect one payable bill with four rows: bill 1
        // rows first, then bill 2 rows.
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("im_mdc_omcmplinbill", Arrays.asList(omInBill1Id, omInBill2Id), "C", "AP-" + DBServiceHelper.genGlobalLongId(), exchangeRate);
        // Pauses 30 seconds before the bills are read back for the checks.
        Thread.sleep(30000);
        //校验财务应付单
        DynamicObject finApBill1 = finApBills[0];
        long finApBill1Id = finApBill1.getLong("id");
        finApBillAuditCheck(finApBill1Id, flag);
        //校验入库单
        finApBillAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill1Id, true, flag);

        // The second push uses the full-push helper on the same two sources, and its result is
        // checked with the same per-row values as the first.
        finApBills = FinApBillTestHelper.fullPushFinApBill("im_mdc_omcmplinbill", Arrays.asList(omInBill1Id, omInBill2Id), "AP-"+DBServiceHelper.genGlobalLongId(), exchangeRate);
        Thread.sleep(30000);
        //校验财务应付单
        DynamicObject finApBill2 = finApBills[0];
        long finApBill2Id = finApBill2.getLong("id");
        finApBillAuditCheck(finApBill2Id, flag);
        //校验入库单
        finApBillAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill2Id, false, flag);

        // Extra 20-second pause before the unaudit steps begin.
        Thread.sleep(20000);

        // The second payable bill is unaudited first. After that, only the first bill's share
        // (isFirst true) should stay on the sources.
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApBill2Id);
        Thread.sleep(30000);
        finApBillUnAuditCheck(finApBill2Id, flag);
        finApBillUnAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill2Id, true, flag);

        // The bill is deleted only after its unaudit has been checked.
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApBill2Id);

        // Unauditing the first payable bill should bring every source row back to zero (isFirst
        // false).
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApBill1Id);
        Thread.sleep(30000);
        finApBillUnAuditCheck(finApBill1Id, flag);
        finApBillUnAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill1Id, false, flag);

        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApBill1Id);

        // The source bills are removed by id once both payable bills are gone.
        DeleteServiceHelper.delete("im_mdc_omcmplinbill", new QFilter[]{new QFilter("id", "=", omInBill1Id)});
        DeleteServiceHelper.delete("im_mdc_omcmplinbill", new QFilter[]{new QFilter("id", "=", omInBill2Id)});
    }

    /**
     * Checks rows 0..3 against the four source rows in push order. Each amount is quantity ×
     * source price: 5×10=50, 10×20=200, 15×30=450, 20×40=800, each times flag. Here the second and
     * fourth values are zero; after unaudit the first and third are zero instead, which swaps the
     * pair.
     */
    public void finApBillAuditCheck(long finApBillId, BigDecimal flag){
        //财务应付单分录核销数据校验，第一行单价10，数量5，金额10*5=50，后续均类似
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(20).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(800).multiply(flag), BigDecimal.ZERO);
        //财务应付单头校验
        FinApBillTestChecker.validateApFinHead(finApBill);
    }

    /**
     * 入库单随财务应付单操作之后的校验
     * @param omInBill1Id 入库单1
     * @param omInBill2Id 入库单2
     * @param finApBillId  财务应付单
     * @param isFirst 是否是第一张财务应付单的审核
     * @param flag 数量符号，退库为-1
     */
    public void finApBillAuditCheckOmInBill(long omInBill1Id, long omInBill2Id, long finApBillId, boolean isFirst, BigDecimal flag){
        // Bills are loaded fresh so the checks read the values written back after the payable
        // operation.
        DynamicObject omInBill1 = BusinessDataServiceHelper.loadSingle(omInBill1Id, "im_mdc_omcmplinbill");
        DynamicObject omInBill2 = BusinessDataServiceHelper.loadSingle(omInBill2Id, "im_mdc_omcmplinbill");
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection entry1 = omInBill1.getDynamicObjectCollection("billentry");
        DynamicObjectCollection entry2 = omInBill2.getDynamicObjectCollection("billentry");
        DynamicObjectCollection entry3 = finApBill.getDynamicObjectCollection("detailentry");
        // After the first push each source row holds half its quantity (5 of 10, 10 of 20, 15 of
        // 30, 20 of 40). After the second push the values add up to the full row quantities.
        if(isFirst){
            //委外完工入库单，数量校验
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(5).multiply(flag), BigDecimal.valueOf(5).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(10).multiply(flag), 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(15).multiply(flag), BigDecimal.valueOf(15).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(20).multiply(flag), BigDecimal.valueOf(20).multiply(flag), 1);
            //核销记录校验
            VerifyRecordTestChecker.verifyRecordCheck(omInBill1, finApBill, false);
            VerifyRecordTestChecker.verifyRecordCheck(omInBill2, finApBill, false);
        }else{
            //委外完工入库单，数量校验，两张财务应付单累加
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(10).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(20).multiply(flag), BigDecimal.valueOf(20).multiply(flag), 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(30).multiply(flag), BigDecimal.valueOf(30).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(40).multiply(flag), BigDecimal.valueOf(40).multiply(flag), 1);
            //核销记录校验
            VerifyRecordTestChecker.verifyRecordCheck(omInBill1Id, entry1.get(0).getLong("id"), finApBillId, entry3.get(0).getLong("id"), BigDecimal.valueOf(5).multiply(flag), BigDecimal.valueOf(5).multiply(flag), false);
            VerifyRecordTestChecker.verifyRecordCheck(omInBill1Id, entry1.get(1).getLong("id"), finApBillId, entry3.get(1).getLong("id"), BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(10).multiply(flag), false);
            VerifyRecordTestChecker.verifyRecordCheck(omInBill2Id, entry2.get(0).getLong("id"), finApBillId, entry3.get(2).getLong("id"), BigDecimal.valueOf(15).multiply(flag), BigDecimal.valueOf(15).multiply(flag), false);
            VerifyRecordTestChecker.verifyRecordCheck(omInBill2Id, entry2.get(1).getLong("id"), finApBillId, entry3.get(3).getLong("id"), BigDecimal.valueOf(20).multiply(flag), BigDecimal.valueOf(20).multiply(flag), false);
        }
    }

    /**
     * 财务应付单反审核后，字段的校验，判断各金额和数量字段是否符合预期值。
     * @param finApBillId 财务应付单id
     */
    private void finApBillUnAuditCheck(long finApBillId, BigDecimal flag){
        //财务应付单
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        //财务应付单的分录
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        //财务应付单分录核销数据校验
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.ZERO, BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag));
        // Rows keep the same quantity and amount pattern as the audit check, but moved into the
        // other argument pair.
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.ZERO, BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.ZERO, BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.ZERO, BigDecimal.valueOf(20).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(800).multiply(flag));
        //校验应付单上整单的一些金额字段
        FinApBillTestChecker.validateApFinHead(finApBill);
    }

    /**
     * 入库单随财务应付单反审核之后的校验
     */
    private void finApBillUnAuditCheckOmInBill(long omInBill1Id, long omInBill2Id, long finApBillId, boolean isFirst, BigDecimal flag){
        //入库单
        DynamicObject omInBill1 = BusinessDataServiceHelper.loadSingle(omInBill1Id, "im_mdc_omcmplinbill");
        DynamicObject omInBill2 = BusinessDataServiceHelper.loadSingle(omInBill2Id, "im_mdc_omcmplinbill");
        // isFirst is true when the second payable bill is unaudited; the sources then keep only
        // the other bill's half (5, 10, 15, 20, times flag).
        if(isFirst){
            //委外完工入库单，数量校验，剩余另一张财务应付单的数量
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(5).multiply(flag), BigDecimal.valueOf(5).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(10).multiply(flag), 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(15).multiply(flag), BigDecimal.valueOf(15).multiply(flag), 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(20).multiply(flag), BigDecimal.valueOf(20).multiply(flag), 1);
        }else {
            //委外完工入库单，数量校验，应为0
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        }
        // Both source bills are checked against the unaudited payable bill with the same flag
        // arguments in both branches.
        VerifyRecordTestChecker.checkVerifyRecordExists(omInBill1Id, finApBillId, false, false);
        VerifyRecordTestChecker.checkVerifyRecordExists(omInBill2Id, finApBillId, false, false);
    }
}
