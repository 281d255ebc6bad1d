/*
 * Runs a purchase chain end to end: audited purchase inbound bills are pushed to an estimated
 * payable, then to a received invoice, then to a financial payable. After each stage it checks the
 * inbound bill entry quantities and the financial payable rows. testCase1 and testCase2 share
 * purInBillStratProcess, which builds two bills of two entries each and differs only by the sign
 * of the quantities. testCase3 runs the same chain inline for one USD bill. Each run checks,
 * waits, unaudits the financial payable, checks that the inbound quantities drop back to zero, and
 * then unaudits and deletes every bill, downstream first.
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
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.ApInvoiceBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

/**
 * 测试流程：采购入库单-暂估应付-收票单-财务应付，测试入库单单据状态
 */
public class AP020_007_PurInBill2BusAp2Invoice2FinApTest {

    /**
     * The inbound case, with positive quantities throughout.
     */
    @TestMethod(1)
    @DisplayName("\u91c7\u8d2d\u5165\u5e93\u5355-\u6682\u4f30\u5e94\u4ed8-\u6536\u7968\u5355-\u8d22\u52a1\u5e94\u4ed8")
    @Test
    public void testCase1() throws InterruptedException{
        // false 入库单+, true 退库单-
        purInBillStratProcess(false);
    }

    /**
     * The return case: the same chain and checks, with every quantity and expected amount negated.
     */
    @TestMethod(2)
    @DisplayName("\u91c7\u8d2d\u9000\u5e93\u5355-\u6682\u4f30\u5e94\u4ed8-\u6536\u7968\u5355-\u8d22\u52a1\u5e94\u4ed8")
    @Test
    public void testCase2() throws InterruptedException{
        // false 入库单+, true 退库单-
        purInBillStratProcess(true);
    }

    /**
     * A single-bill variant in a foreign settlement currency. It is not run through
     * purInBillStratProcess because it needs the rate passed into the financial payable push.
     */
    @TestMethod(3)
    @DisplayName("\u91c7\u8d2d\u5165\u5e93\u5355-\u6682\u4f30\u5e94\u4ed8-\u6536\u7968\u5355-\u8d22\u52a1\u5e94\u4ed8-\u5f02\u5e01\u522b")
    @Test
    public void testCase3() throws InterruptedException{
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        // USD at rate 6.5 is set on the data object before the bill is created. The same 6.5 is
        // passed again to fullPushFinApBill below, so the two values must be changed together.
        purInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
        purInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));
        // 采购入库单 审核通过
        DynamicObject purInBill = PurInBillTestHelper.getAuditStatusPurinBill(new BigDecimal[]{BigDecimal.valueOf(10)},
                new BigDecimal[]{BigDecimal.valueOf(10)}, purInBillDataVO);
        // Only the id is kept, because every later check reloads the bill by id instead of reading
        // this stale object.
        long purInBillId = purInBill.getLong("id");

        // 暂估应付下推
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Collections.singletonList(purInBillId), "APUB-" + DBServiceHelper.genGlobalLongId());
        DynamicObject busApBill = busApBills[0];
        long busApBillId = busApBill.getLong("id");
        // Called with the estimated payable's org id before the invoice push, so the setting
        // applies to the org the pushed bills belong to.
        ApInvoiceBillTestHelper.setAP001(busApBill.getLong("org.id"), false);
        DynamicObject invoiceBill = ApInvoiceBillTestHelper.pushInvoice("ap_busbill", Collections.singletonList(busApBillId));
        long invoiceBillId = invoiceBill.getLong("id");
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_invoice", Collections.singletonList(invoiceBillId), "AP-" + DBServiceHelper.genGlobalLongId(), BigDecimal.valueOf(6.5));

        // Waits 30 seconds before the pushed bills are reloaded and checked. Shortening this risks
        // the checks reading quantities that have not yet been written back.
        Thread.sleep(30000);

        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");
        // 财务应付审核后上游数量校验
        purInBill = BusinessDataServiceHelper.loadSingle(purInBillId, "im_purinbill");
        // Entry 0 is expected to show 10 for both checked values, matching the single entry's
        // quantity of 10.
        PurInBillTestChecker.entryCheckByQty(purInBill, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
        // 财务应付单据头及行校验
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");
        FinApBillTestChecker.validateApFinHead(finApBill);
        // The expected 100 is quantity 10 times price 10. It is not converted by the 6.5 rate in
        // this check.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0), BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinHead(finApBill);
        Thread.sleep(30000);

        // 反审核财务应付
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBillId});
        // Waits again after the unaudit so the reload below sees the reversed quantities.
        Thread.sleep(30000);

        // 反审核财务应付上游数量校验
        purInBill = BusinessDataServiceHelper.loadSingle(purInBillId, "im_purinbill");
        // After the unaudit, both checked values on entry 0 must return to zero.
        PurInBillTestChecker.entryCheckByQty(purInBill, BigDecimal.ZERO, BigDecimal.ZERO, 0);

        // 删除财务应付
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBillId});
        // 反审核收票单
        BusBillTestHelper.executeOperation("unaudit", "ap_invoice", new Object[]{invoiceBillId});
        // Cleanup runs in reverse order of creation: financial payable, then invoice, then
        // estimated payable, and each audited bill is unaudited before it is deleted.
        BusBillTestHelper.executeOperation("delete", "ap_invoice", new Object[]{invoiceBillId});
        // 反审核暂估应付
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBillId});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBillId});

        // The inbound bill is removed directly by id filter rather than through an operation, and
        // it is not unaudited first.
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("id", "=", purInBillId)});

    }

    /**
     * Builds two audited inbound bills, pushes both into one estimated payable, carries it through
     * invoice and financial payable, checks, unaudits and cleans up. isReturn selects the sign and
     * the return type numbers.
     */
    private void purInBillStratProcess(boolean isReturn) throws InterruptedException {
        // This sign multiplies every quantity and expected amount. Prices stay positive, so for a
        // return a row amount such as 10 × 10 becomes -100.
        BigDecimal flag = isReturn ? BigDecimal.valueOf(-1) : BigDecimal.ONE;
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        if (isReturn) {
            // The return case sets both the business type and the inventory scheme numbers to
            // "1101". The inbound case keeps the data object's defaults.
            purInBillDataVO.setBizTypeNumber("1101");
            purInBillDataVO.setInvSchemeNumber("1101");
        }
        // 采购入库单1 审核通过
        BigDecimal[] qtys = new BigDecimal[]{BigDecimal.valueOf(10).multiply(flag),BigDecimal.valueOf(20).multiply(flag)};
        BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10),BigDecimal.valueOf(20)};
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBillDataVO);
        long purInBill1Id = purInBill1.getLong("id");
        // 采购入库单2 审核通过
        qtys = new BigDecimal[]{BigDecimal.valueOf(15).multiply(flag),BigDecimal.valueOf(30).multiply(flag)};
        prices = new BigDecimal[]{BigDecimal.valueOf(15),BigDecimal.valueOf(30)};
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBillDataVO);
        long purInBill2Id = purInBill2.getLong("id");

        // 暂估应付 2 对 1 下推
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Arrays.asList(purInBill1Id, purInBill2Id), "APUB-" + DBServiceHelper.genGlobalLongId());
        DynamicObject busApBill = busApBills[0];
        long busApBillId = busApBill.getLong("id");
        ApInvoiceBillTestHelper.setAP001(busApBill.getLong("org.id"), false);
        DynamicObject invoiceBill = ApInvoiceBillTestHelper.pushInvoice("ap_busbill", Collections.singletonList(busApBillId));
        long invoiceBillId = invoiceBill.getLong("id");
        // No exchange rate is passed here, unlike testCase3, because these bills use the data
        // object's default currency.
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_invoice", Collections.singletonList(invoiceBillId), "AP-" + DBServiceHelper.genGlobalLongId());

        Thread.sleep(30000);

        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");
        // 财务应付审核校验
        finApBillAuditCheckByPur(purInBill1.getLong("id"), purInBill2.getLong("id"), flag);
        finApBillAuditCheckByFinAp(finApBillId, purInBill1Id, purInBill2Id, flag);
        Thread.sleep(30000);

        // 反审核财务应付
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBillId});
        // Waits for the unaudit to take effect before the inbound quantities are reloaded.
        Thread.sleep(30000);

        // 反审核财务应付上游数量校验
        finApBillUnAuditCheckByPur(purInBill1Id, purInBill2Id, flag);

        // 删除财务应付
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBillId});
        // 反审核收票单
        BusBillTestHelper.executeOperation("unaudit", "ap_invoice", new Object[]{invoiceBillId});
        BusBillTestHelper.executeOperation("delete", "ap_invoice", new Object[]{invoiceBillId});
        // 反审核暂估应付
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBillId});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBillId});

        // Both inbound bills are deleted separately by id once everything downstream of them is
        // gone.
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("id", "=", purInBill1Id)});
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("id", "=", purInBill2Id)});

    }

    /**
     * 财务应付审核后，校验两张采购入库单各分录的数量
     */
    private void finApBillAuditCheckByPur(long purInBill1Id, long purInBillId2, BigDecimal flag){
        // Each bill is reloaded so the checks read the current stored quantities. The final
        // argument of entryCheckByQty selects entry 0 or 1.
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBillId2, "im_purinbill");
        PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(10).multiply(flag), 0);
        PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(20).multiply(flag), BigDecimal.valueOf(20).multiply(flag), 1);
        PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag), BigDecimal.valueOf(15).multiply(flag), 0);
        PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(30).multiply(flag), BigDecimal.valueOf(30).multiply(flag), 1);
    }

    /**
     * 财务应付 校验单据行、核销记录、单据头、日志
     */
    private void finApBillAuditCheckByFinAp(long finApBillId, long purInBill1Id, long purInBill2Id, BigDecimal flag){
        // The rows are expected in source order: rows 0 and 1 come from bill 1, and rows 2 and 3
        // from bill 2.
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");
        // 行校验
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(100).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(1), BigDecimal.valueOf(20).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(400).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(2), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(225).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(3), BigDecimal.valueOf(30).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(900).multiply(flag), BigDecimal.ZERO);
        // A verify record must exist linking each inbound bill to the one financial payable.
        FinApBillTestChecker.validateApFinVerifyRecordData(purInBill1Id, finApBillId);
        FinApBillTestChecker.validateApFinVerifyRecordData(purInBill2Id, finApBillId);
        // 单据头校验
        FinApBillTestChecker.validateApFinHead(finApBill);
        // 日志行校验
        FinApBillTestChecker.validateApFinJournalData(finApBill);
    }

    /**
     * 财务应付反审核后，校验两张采购入库单各分录的数量为0
     */
    private void finApBillUnAuditCheckByPur(long purInBill1Id, long purInBillId2, BigDecimal flag){
        // All four entries across both bills must read zero after the unaudit, whatever the sign
        // used when they were created, so flag is not used here.
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBillId2, "im_purinbill");
        PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
    }
}
