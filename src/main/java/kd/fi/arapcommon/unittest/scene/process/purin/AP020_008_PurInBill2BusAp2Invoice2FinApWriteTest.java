/*
 * Runs end-to-end payable scenarios on live bills and checks the saved results. Each scenario
 * creates audited purchase-in bills, pushes them to a provisional payable (ap_busbill), then to an
 * invoice (ap_invoice), then to a financial payable (ap_finapbill), and finally writes that
 * payable off. Each push takes the id returned by the step before it, so the steps must run in
 * this order. testCase1 and testCase2 share purInBillStratProcess, which differs only by a sign
 * flag for return bills; testCase3 runs a single-line foreign-currency path inline. Fixed
 * 30-second sleeps come before the bills are reloaded by id and checked.
 */
package kd.fi.arapcommon.unittest.scene.process.purin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.ApInvoiceBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

/**
 * The test plug-in base supplies assertEquals, which the methods call without a static import.
 */
public class AP020_008_PurInBill2BusAp2Invoice2FinApWriteTest extends AbstractJUnitTestPlugIn {


    /**
     * Purchase-in path: quantities stay positive, so the original payable carries positive amounts
     * and its write-off carries negative ones.
     */
    @Test
    @TestMethod(1)
    @DisplayName("采购入库单-暂估应付-收票单-财务应付-冲销")
    public void testCase1() throws InterruptedException {
        //采购入库单与采购退库单公用处理逻辑
        purInBillStratProcess(false);
    }

    /**
     * Return path: passing true negates every quantity and swaps the signs expected on both the
     * original payable and the write-off bill.
     */
    @Test
    @TestMethod(2)
    @DisplayName("采购退库单-暂估应付-收票单-财务应付-冲销")
    public void testCase2() throws InterruptedException {
        //采购入库单与采购退库单公用处理逻辑
        purInBillStratProcess(true);
    }

    /**
     * Foreign-currency variant with a single purchase line of quantity 10 at price 10, checked row
     * by row on both payables.
     */
    @Test
    @TestMethod(3)
    @DisplayName("采购入库单-暂估应付-收票单-财务应付-异币别-冲销")
    public void testCase3() throws InterruptedException {
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        // Only this case sets a settlement currency and the 6.5 rate; the same rate is passed
        // again when the financial payable is pushed.
        purInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
        purInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));
        //入库数量、单价：10、10
        DynamicObject purInBill = PurInBillTestHelper.getAuditStatusPurinBill(
                new BigDecimal[] {BigDecimal.valueOf(10L) }, new BigDecimal[] {BigDecimal.valueOf(10L)},purInBillDataVO);
        // Only the id travels on to the push; the bill object itself is reloaded later because
        // this copy predates the downstream steps.
        final long purInBillId = purInBill.getLong("id");
        //2、通过采购入库单推式暂估应付单
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Collections.singletonList(purInBillId),
                "APUB-" + DBServiceHelper.genGlobalLongId());
        // Only the first pushed bill is used, which is enough here because there is a single
        // source bill.
        DynamicObject busApBill0 = busApBills[0];
        final long busApBillId = busApBill0.getLong("id");
        //3、确保暂估应付管控参数：暂估应付单关闭暂估管控
        ApInvoiceBillTestHelper.setAP001(busApBill0.getLong("org.id"), false);
        //4、暂估应付单推式收票单
        DynamicObject invoiceBill = ApInvoiceBillTestHelper.pushInvoice("ap_busbill", Collections.singletonList(busApBillId));
        final long invoiceId = invoiceBill.getLong("id");
        //5、收票单推式应付单
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_invoice", Collections.singletonList(invoiceId), "AP-" + DBServiceHelper.genGlobalLongId(),BigDecimal.valueOf(6.5));
        // Waits before the write-off so that work continuing after the push can complete; the
        // later checks read the saved state.
        Thread.sleep(30000);
        DynamicObject finApBill = finApBills[0];
        final long finApBillId = finApBill.getLong("id");
        //6、拆分应付生成冲销单
        DynamicObject writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(finApBillId);
        final long writeOffBillId = writeOffBill.getLong("id");
        // Second wait, so the write-off's effects on the purchase bill and the verify records are
        // saved before the reloads below.
        Thread.sleep(30000);
        //采购单校验
        purInBill = BusinessDataServiceHelper.loadSingle(purInBill.getLong("id"), "im_purinbill");
        // Expects both checked values on row 0 of the purchase bill to be zero after the
        // write-off.
        PurInBillTestChecker.entryCheckByQty(purInBill, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        //财务应付1-查询财务应付单明细
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        final DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        // Expected amount 100 is quantity times price, 10 × 10, with no 6.5 rate applied.
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(10L), BigDecimal.ZERO, BigDecimal.valueOf(100L), BigDecimal.ZERO);
        //财务应付1-查询财务应付单表头
        FinApBillTestChecker.validateApFinHead(finApBill);
        // 校验应付单表头-冲销单据标识 ---预期值：否
        assertEquals("编号为：" + finApBill.getString("billno") + "的财务应付单表头冲销单据标识错误", false,
                finApBill.getBoolean("iswrittenoff"));
        // 校验应付单表头-已冲销标识 ---预期值：是
        assertEquals("编号为：" + finApBill.getString("billno") + "的财务应付单表头已被冲销标识错误", true,
                finApBill.getBoolean("hadwrittenoff"));
        //核销记录-采购入库单与财务应付单：红单核销记录
        VerifyRecordTestChecker.redVerifyRecordCheck(purInBill.getLong("id") ,finApBillId , false);
        // 财务应付2查询财务应付冲销单明细
        final DynamicObject finApBillWrite = BusinessDataServiceHelper.loadSingle(writeOffBillId, "ap_finapbill");
        final DynamicObjectCollection writeEntry = finApBillWrite.getDynamicObjectCollection("detailentry");
        // The write-off row mirrors the original with the signs flipped: quantity -10 and amount
        // -100.
        FinApBillTestChecker.validateApFinDetailVerifyData(writeEntry.get(0), BigDecimal.valueOf(-10L), BigDecimal.ZERO, BigDecimal.valueOf(-100L), BigDecimal.ZERO);
        //财务应付2-查询财务应付冲销单表头
        FinApBillTestChecker.validateApFinHead(finApBillWrite);
        // 校验财务应付冲销单表头-冲销单据标识 ---预期值：是
        assertEquals("编号为：" + finApBillWrite.getString("billno") + "的财务应付冲销单表头冲销单据标识错误", true,
                finApBillWrite.getBoolean("iswrittenoff"));
        // 校验财务应付冲销单表头-已冲销标识 ---预期值：否
        assertEquals("编号为：" + finApBillWrite.getString("billno") + "的财务应付冲销单表头已被冲销标识错误", false,
                finApBillWrite.getBoolean("hadwrittenoff"));
        //核销记录-财务应付冲销单与财务应付单：蓝单核销记录
        VerifyRecordTestChecker.verifyRecordCheck(finApBill, finApBillWrite, false);
    }

    /*
     * 采购入库单与采购退库单公用处理逻辑
     * isReturn : false 表示采购入库单
     * isReturn : true 表示采购退库单
     */
    private void purInBillStratProcess(boolean isReturn) throws InterruptedException {
        // Prices stay positive, so each line amount takes the sign of its quantity; a return gives
        // 10 × -10 = -100.
        BigDecimal flag = isReturn ? BigDecimal.valueOf(-1L) : BigDecimal.ONE;
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        // Only the return path overrides the business type and inventory scheme numbers; one value
        // object then serves both purchase bills.
        if (isReturn) {
            purInBillDataVO.setBizTypeNumber("1101");
            purInBillDataVO.setInvSchemeNumber("1101");
        }
        //入库数量、单价 ；采购单1：10、10与20、20 ；采购单2：15、15与30、30
        BigDecimal[] qtys = {BigDecimal.valueOf(10L).multiply(flag), BigDecimal.valueOf(20L).multiply(flag)};
        BigDecimal[] prices = {BigDecimal.valueOf(10L), BigDecimal.valueOf(20L)};
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices,purInBillDataVO);
        final long purInBill1Id = purInBill1.getLong("id");
        // Second bill lines: 15 at 15 and 30 at 30, giving amounts 225 and 900.
        qtys = new BigDecimal[] {BigDecimal.valueOf(15L).multiply(flag), BigDecimal.valueOf(30L).multiply(flag)};
        prices = new BigDecimal[] {BigDecimal.valueOf(15L), BigDecimal.valueOf(30L)};
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices,purInBillDataVO);
        final long purInBill2Id = purInBill2.getLong("id");

        //2、采购入库单1、2推式暂估应付单，合单
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill",
                Arrays.asList(purInBill1Id, purInBill2Id), "APUB-" + DBServiceHelper.genGlobalLongId());
        // Only the first pushed bill is followed, so the checks assume the push merged both
        // sources into it.
        DynamicObject busApBill0 = busApBills[0];
        final long busApBillId = busApBill0.getLong("id");
        //3、确保暂估应付管控参数：暂估应付单关闭暂估管控
        ApInvoiceBillTestHelper.setAP001(busApBill0.getLong("org.id"), false);
        //4、暂估应付单推式收票单
        DynamicObject invoiceBill = ApInvoiceBillTestHelper.pushInvoice("ap_busbill", Collections.singletonList(busApBillId));
        final long invoiceId = invoiceBill.getLong("id");
        //5、收票单推式应付单生成应付单1
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_invoice", Collections.singletonList(invoiceId), "AP-" + DBServiceHelper.genGlobalLongId());
        Thread.sleep(30000);
        DynamicObject finApBill = finApBills[0];
        final long finApBillId = finApBill.getLong("id");
        //6、拆分应付创建冲销单
        DynamicObject writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(finApBillId);
        final long writeOffBillId = writeOffBill.getLong("id");
        //7、等待冲销处理完成
        Thread.sleep(30000);
        //采购单校验
        finApBillWriteCheckByPur(purInBill1Id, purInBill2Id);
        //财务应付2-查询财务应付冲销单
        finApBillWriteCheck(writeOffBillId, finApBillId, isReturn ? BigDecimal.ONE : BigDecimal.valueOf(-1L));
        //财务应付和核销记录校验
        finApBillCheck(finApBillId, purInBill1Id, purInBill2Id,flag);
    }

    /**
     * Reloads both purchase bills and checks rows 0 and 1 of each, matching the two lines each
     * bill was created with.
     */
    private void finApBillWriteCheckByPur(long purInBill1Id, long purInBillId2) {
        final DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        final DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBillId2, "im_purinbill");
        PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
    }

    /**
     * Checks the write-off bill; flag is its sign, and every expected amount is the original line
     * amount times that sign.
     */
    private void finApBillWriteCheck(long finApBillWriteId, long finApBillId, BigDecimal flag) {
        final DynamicObject finApBillWrite = BusinessDataServiceHelper.loadSingle(finApBillWriteId, "ap_finapbill");
        final DynamicObjectCollection entry = finApBillWrite.getDynamicObjectCollection("detailentry");
        // The rows are expected in source order, bill 1 then bill 2: 10×10=100, 20×20=400,
        // 15×15=225, 30×30=900.
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(0), BigDecimal.valueOf(100L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(1), BigDecimal.valueOf(400L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(2), BigDecimal.valueOf(225L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(3), BigDecimal.valueOf(900L).multiply(flag), BigDecimal.ZERO);
        // The first two values are the full line amount and the last two are zero.
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(0), BigDecimal.valueOf(100L).multiply(flag), BigDecimal.valueOf(100L).multiply(flag),  BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(1), BigDecimal.valueOf(400L).multiply(flag), BigDecimal.valueOf(400L).multiply(flag),  BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(2), BigDecimal.valueOf(225L).multiply(flag), BigDecimal.valueOf(225L).multiply(flag),  BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(3), BigDecimal.valueOf(900L).multiply(flag), BigDecimal.valueOf(900L).multiply(flag),  BigDecimal.ZERO, BigDecimal.ZERO);
        // Each call passes the line's quantity and amount, with zero for the other two values.
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(10L).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(100L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(20L).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(400L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(15L).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(225L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(30L).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(900L).multiply(flag), BigDecimal.ZERO);
        // The single plan row carries the bill total: 100 + 400 + 225 + 900 = 1625, times the
        // sign.
        final DynamicObjectCollection planEntity = finApBillWrite.getDynamicObjectCollection("planentity");
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntity.get(0), BigDecimal.valueOf(1625L).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(1625L).multiply(flag), BigDecimal.valueOf(1625L).multiply(flag), BigDecimal.ZERO,BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinHead(finApBillWrite);
        // Journal data is checked only on the write-off bill, not on the original payable.
        FinApBillTestChecker.validateApFinJournalData(finApBillWrite);
        // 校验财务应付冲销单表头-冲销单据标识 ---预期值：是
        assertEquals("编号为：" + finApBillWrite.getString("billno") + "的财务应付冲销单表头冲销单据标识错误", true,
                finApBillWrite.getBoolean("iswrittenoff"));
        // 校验财务应付冲销单表头-已冲销标识 ---预期值：否
        assertEquals("编号为：" + finApBillWrite.getString("billno") + "的财务应付冲销单表头已被冲销标识错误", false,
                finApBillWrite.getBoolean("hadwrittenoff"));
        //核销记录-财务应付冲销单与财务应付单：蓝单核销记录
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        VerifyRecordTestChecker.verifyRecordCheck(finApBill, finApBillWrite, false);
    }

    /**
     * Checks the original payable after it has been written off; flag is the source sign, so
     * return bills expect negative amounts.
     */
    private void finApBillCheck(long finApBillId, long purInBill1Id, long purInBill2Id, BigDecimal flag) {
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        //财务应付1-查询财务应付单明细
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        // Uses the same per-row amounts as the write-off check, 100, 400, 225 and 900, but with
        // the opposite sign.
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(0), BigDecimal.valueOf(100L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(1), BigDecimal.valueOf(400L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(2), BigDecimal.valueOf(225L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(3), BigDecimal.valueOf(900L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(0), BigDecimal.valueOf(100L).multiply(flag), BigDecimal.valueOf(100L).multiply(flag),  BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(1), BigDecimal.valueOf(400L).multiply(flag), BigDecimal.valueOf(400L).multiply(flag),  BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(2), BigDecimal.valueOf(225L).multiply(flag), BigDecimal.valueOf(225L).multiply(flag),  BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(3), BigDecimal.valueOf(900L).multiply(flag), BigDecimal.valueOf(900L).multiply(flag),  BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(10L).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(100L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(20L).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(400L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(15L).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(225L).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(30L).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(900L).multiply(flag), BigDecimal.ZERO);
        // The plan row total is again 1625 times the flag.
        DynamicObjectCollection planEntity = finApBill.getDynamicObjectCollection("planentity");
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntity.get(0), BigDecimal.valueOf(1625L).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(1625L).multiply(flag), BigDecimal.valueOf(1625L).multiply(flag), BigDecimal.ZERO,BigDecimal.ZERO);
        // Header checks cover the common fields; the two flags below pin the original as written
        // off but not itself a write-off bill.
        FinApBillTestChecker.validateApFinHead(finApBill);
        // 校验应付单表头-冲销单据标识 ---预期值：否
        assertEquals("编号为：" + finApBill.getString("billno") + "的财务应付单表头冲销单据标识错误", false,
                finApBill.getBoolean("iswrittenoff"));
        // 校验应付单表头-已冲销标识 ---预期值：是
        assertEquals("编号为：" + finApBill.getString("billno") + "的财务应付单表头已被冲销标识错误", true,
                finApBill.getBoolean("hadwrittenoff"));

        //核销记录-采购入库单与财务应付单：红单核销记录
        VerifyRecordTestChecker.redVerifyRecordCheck(purInBill1Id, finApBillId, false);
        //核销记录-采购入库单与财务应付单：红单核销记录
        VerifyRecordTestChecker.redVerifyRecordCheck(purInBill2Id, finApBillId, false);
    }
}
