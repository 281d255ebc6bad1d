/*
 * Runs purchase-in to payable scenarios end to end. Each test creates audited im_purinbill
 * records, fully pushes them into one ap_busbill, and pushes that into an ap_finapbill. It then
 * sets e_isallverify on every detail row and audits. After that it checks entry quantities and
 * verify data, unaudits, checks that everything is back to zero, and deletes the bills in reverse
 * order of creation. testCase1 and testCase2 share purInBillStratProcess, where isReturn flips the
 * sign of every quantity. testCase3 runs the same flow inline for one USD line. The fixed sleeps
 * between steps make each test last at least 100 seconds.
 */
package kd.fi.arapcommon.unittest.scene.process.purin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

public class AP020_022_PurInBill2BusAp2FinApAllVerifyTest extends AbstractJUnitTestPlugIn {
    @TestMethod(value = 1)
    @DisplayName(value = "采购入库单-暂估应付单-财务应付单（部分下推），完全核销打开后审核财务应付单")
    @Test
    public void testCase1() throws InterruptedException {
        // false keeps all quantities and expected values positive.
        purInBillStratProcess(false);
    }

    @TestMethod(value = 2)
    @DisplayName(value = "采购退库单-暂估应付单-财务应付单（部分下推），完全核销打开后审核财务应付单")
    @Test
    public void testCase2() throws InterruptedException {
        // true makes purInBillStratProcess build return bills with negated quantities, so every
        // expected quantity and amount is multiplied by -1.
        purInBillStratProcess(true);
    }

    @TestMethod(value = 3)
    @DisplayName(value = "异币别-采购入库单-暂估应付单-财务应付单（部分下推），完全核销打开后审核财务应付单")
    @Test
    public void testCase3() throws InterruptedException {
        // Single-line foreign-currency variant: settlement currency is USD, and the same 6.5 rate
        // is passed again when pushing the financial payable.
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        purInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
        purInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));

        // 生成单据
        DynamicObject purInBill = PurInBillTestHelper.getAuditStatusPurinBill(new BigDecimal[]{BigDecimal.valueOf(10)}, new BigDecimal[]{BigDecimal.valueOf(10)}, purInBillDataVO);
        // Bills are reloaded by these ids after each operation, because the objects held here go
        // stale once the server changes them.
        long purInBillId = purInBill.getLong("id");

        // 下推暂估应付单
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Collections.singletonList(purInBillId), "APUB" + DBServiceHelper.genGlobalLongId());
        // Only the first returned bill is used.
        DynamicObject busApBill = busApBills[0];
        long busApBillId = busApBill.getLong("id");

        // 下推财务应付单
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("ap_busbill", Collections.singletonList(busApBillId), "B", "AP" + DBServiceHelper.genGlobalLongId(), BigDecimal.valueOf(6.5));
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");

        // 财务应付单完全核销
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        // This only changes the in-memory rows. The object itself, not its id, is handed to the
        // audit below, so these flags travel with it.
        entry.forEach(row -> row.set("e_isallverify", Boolean.TRUE));

        // 审核单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new DynamicObject[]{finApBill});

        // 等待 30s
        Thread.sleep(30000);

        // 校验采购入库单分录数量
        purInBill = BusinessDataServiceHelper.loadSingle(purInBillId, "im_purinbill");
        // Expects the line of quantity 10 to report 5 after the audit.
        PurInBillTestChecker.entryCheckByQty(purInBill, BigDecimal.valueOf(10), BigDecimal.valueOf(5), 0);

        // 校验单据核销数据
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");
        FinApBillTestChecker.validateApFinHead(finApBill);
        // The expected 50 is 5 × the source price 10; it is not scaled by the 6.5 rate.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0), BigDecimal.valueOf(5), BigDecimal.ZERO, BigDecimal.valueOf(50), BigDecimal.ZERO);

        // 核销记录数据校验
        FinApBillTestChecker.validateApFinHead(finApBill);
        VerifyRecordTestChecker.verifyRecordCheck(purInBill, finApBill, false);

        // 等待 40s 后再反审核财务应付单
        Thread.sleep(40000);

        // 反审核财务应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBillId});

        // 等待 30s
        Thread.sleep(30000);

        // 校验采购入库单分录数量
        purInBill = BusinessDataServiceHelper.loadSingle(purInBillId, "im_purinbill");
        // After unaudit, both values on the source line are expected back at zero.
        PurInBillTestChecker.entryCheckByQty(purInBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);

        // 删除财务应付单
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBillId});

        // 删除暂估应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBillId});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBillId});

        // 删除采购入库单
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("id", "=", purInBillId)});
    }

    private void purInBillStratProcess(boolean isReturn) throws InterruptedException {
        // With isReturn, the first bill's quantities become -10 and -20, while prices stay
        // positive.
        BigDecimal[] qtys = {isReturn ? BigDecimal.valueOf(-10L) : BigDecimal.valueOf(10L), isReturn ? BigDecimal.valueOf(-20L) : BigDecimal.valueOf(20L)};
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};

        PurInBillDataVO purInBill1DataVO = new PurInBillDataVO();
        if (isReturn) {
            purInBill1DataVO.setBizTypeNumber("1101");
            purInBill1DataVO.setInvSchemeNumber("1101");
        }

        // 生成第一张单据
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBill1DataVO);
        long purInBill1Id = purInBill1.getLong("id");

        // Reassigns qtys and prices for the second bill after the first bill has already been
        // created from the earlier arrays.
        qtys = new BigDecimal[]{isReturn ? BigDecimal.valueOf(-15L) : BigDecimal.valueOf(15L), isReturn ? BigDecimal.valueOf(-30L) : BigDecimal.valueOf(30L)};
        prices = new BigDecimal[]{BigDecimal.valueOf(15), BigDecimal.valueOf(30)};

        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        // The business type and inventory scheme override is set on both bills, only for returns.
        if (isReturn) {
            purInBillDataVO.setBizTypeNumber("1101");
            purInBillDataVO.setInvSchemeNumber("1101");
        }

        // 生成第二张单据
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBillDataVO);
        long purInBill2Id = purInBill2.getLong("id");

        // 下推暂估应付单
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Arrays.asList(purInBill1Id, purInBill2Id), "APUB" + DBServiceHelper.genGlobalLongId());
        DynamicObject busApBill = busApBills[0];
        long busApBillId = busApBill.getLong("id");

        // 下推财务应付单
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("ap_busbill", Collections.singletonList(busApBillId), "B", "AP" + DBServiceHelper.genGlobalLongId(), BigDecimal.ONE);
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");

        // 财务应付单完全核销
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        entry.forEach(row -> row.set("e_isallverify", Boolean.TRUE));

        // 审核单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new DynamicObject[]{finApBill});

        // 等待 30s
        Thread.sleep(30000);

        // 校验当前单据
        finApBillAuditCheck(finApBillId, isReturn);

        // 校验其他单据
        finApBillAuditCheckPurInBill(purInBill1Id, purInBill2Id, finApBillId, isReturn);

        // 等待 40s 后再反审核财务应付单
        Thread.sleep(40000);

        // 反审核财务应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBillId});

        // 等待 30s
        Thread.sleep(30000);

        // 反审核后校验当前单据
        finApBillUnAuditCheck(finApBillId, isReturn);

        // 反审核后校验其他单据
        finApBillUnAuditCheckPurinBill(purInBill1Id, purInBill2Id, finApBillId);

        // 删除财务应付单
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBillId});

        // 删除暂估应付单
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBillId});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBillId});

        // 删除采购入库单
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("id", "in", Arrays.asList(purInBill1Id, purInBill2Id))});
    }

    /**
     * Checks that after the audit each source line reports half its quantity, signed by isReturn.
     * For example, with isReturn true, the 15 line of bill two expects -15 and 7.5 × -1 = -7.5.
     */
    private void finApBillAuditCheckPurInBill(long purInBill1Id, long purInBill2Id, long finApBillId, boolean isReturn) {
        BigDecimal flag = isReturn ? BigDecimal.valueOf(-1) : BigDecimal.ONE;
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBill2Id, "im_purinbill");
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");

        // The last argument is the entry index, so each bill's two lines are checked separately.
        PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(5).multiply(flag), 0);
        PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(20).multiply(flag), BigDecimal.valueOf(10).multiply(flag), 1);
        PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag), BigDecimal.valueOf(7.5).multiply(flag), 0);
        PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(30).multiply(flag), BigDecimal.valueOf(15).multiply(flag), 1);
        // Both source bills are checked for verify records against the same financial payable.
        VerifyRecordTestChecker.verifyRecordCheck(purInBill1, finApBill, false);
        VerifyRecordTestChecker.verifyRecordCheck(purInBill2, finApBill, false);
    }

    /**
     * Checks each of the four payable rows after the audit. Rows 0–1 are assumed to come from bill
     * one and rows 2–3 from bill two, matching the push order.
     */
    private void finApBillAuditCheck(long finApBillId, boolean isReturn) {
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        BigDecimal flag = isReturn ? BigDecimal.valueOf(-1) : BigDecimal.ONE;

        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");
        // The expected values are half of each source quantity, and amount = half quantity ×
        // price: 5×10=50, 10×20=200, 7.5×15=112.5, 15×30=450.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0), BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(1), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(2), BigDecimal.valueOf(7.5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(3), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);

        FinApBillTestChecker.validateApFinHead(finApBill);
    }

    /**
     * Mirror of finApBillAuditCheck: the values expected first and third after the audit are
     * expected second and fourth after the unaudit, and the first and third drop to zero.
     */
    private void finApBillUnAuditCheck(long finApBillId, boolean isReturn) {
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        BigDecimal flag = isReturn ? BigDecimal.valueOf(-1) : BigDecimal.ONE;

        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");
        // Example: row 0 moves from (5, 0, 50, 0) to (0, 5, 0, 50), each value times flag.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0), BigDecimal.ZERO, BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag));
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(1), BigDecimal.ZERO, BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag));
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(2), BigDecimal.ZERO, BigDecimal.valueOf(7.5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(112.5).multiply(flag));
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(3), BigDecimal.ZERO, BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag));

        FinApBillTestChecker.validateApFinHead(finApBill);
    }

    /**
     * Takes no isReturn flag, because every expected value is zero and zero has no sign.
     */
    private void finApBillUnAuditCheckPurinBill(long purInBill1Id, long purInBill2Id, long finApBillId) {
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBill2Id, "im_purinbill");

        PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // Checks verify records per source id after the unaudit, with both boolean arguments set
        // to false.
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBill1Id, finApBillId, false, false);
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBill2Id, finApBillId, false, false);
    }
}
