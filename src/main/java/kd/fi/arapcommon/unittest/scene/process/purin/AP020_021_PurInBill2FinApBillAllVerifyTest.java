/*
 * Runs end-to-end payable verification scenarios. Audited purchase inbound or return bills are
 * created and pushed into one finance payable bill, every detail row of that bill is flagged
 * e_isallverify, and the bill is then audited, unaudited and deleted, with data reloaded and
 * checked at each stage. testCase1 and testCase2 share purInBillStratProcess, which builds two
 * two-row source bills and differs between the cases only in quantity sign, business type and
 * inventory scheme. testCase3 runs the same flow inline with one source row settled in USD. The
 * steps must stay in order, because each check reads the state the previous operation saved.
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

/**
 * 用例AP020+AP021
 * 采购入库单/采购退库单下推财务应付单全部核销
 * 核销流程
 */
public class AP020_021_PurInBill2FinApBillAllVerifyTest extends AbstractJUnitTestPlugIn {


    @TestMethod(1)
    @DisplayName("采购入库单部分下推财务应付单，完全核销打开后审核财务应付单")
    @Test
    public void testCase1() throws InterruptedException {
        // Inbound case: positive quantities, so every expected figure in the shared checks is
        // multiplied by a flag of one.
        purInBillStratProcess(false);
    }

    @TestMethod(2)
    @DisplayName("采购退库单部分下推财务应付单，完全核销打开后审核财务应付单")
    @Test
    public void testCase2() throws InterruptedException {
        // Return case: quantities are negated and the bills get type and scheme 1101, so flag
        // becomes -1 and every nonzero expected figure changes sign.
        purInBillStratProcess(true);
    }
    @TestMethod(3)
    @DisplayName("异币别-采购入库单部分下推财务应付单，完全核销打开后审核财务应付单")
    @Test
    public void testCase3() throws InterruptedException {
        // 本币金额=650，本币核销金额=325，本币未核销金额=325，原币金额=100  ，
        // 原币核销金额=50，原币未核销金额=50，
        //  汇率1:6.5
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        // Settlement currency and rate are set on the value object before the bill is built, so
        // the audited source bill already carries them.
        purInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
        purInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));

        // One row with quantity 10 and price 10, so the source amount is 100.
        DynamicObject purInBill = PurInBillTestHelper.getAuditStatusPurinBill(
                new BigDecimal[]{BigDecimal.valueOf(10L)},
                new BigDecimal[]{BigDecimal.valueOf(10L)}, purInBillDataVO);

        long purInBillId = purInBill.getLong("id");

        // Only the first id is pushed, and the same rate 6.5 is passed, so the payable bill
        // matches the source bill's currency setup.
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill(
                "im_purinbill", Collections.singletonList(purInBillId),
                "B", "AP" + DBServiceHelper.genGlobalLongId(), BigDecimal.valueOf(6.5));
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        // The flag is set on the in-memory rows, and those same objects are passed straight to
        // audit on the next line.
        entry.forEach(row -> row.set("e_isallverify", Boolean.TRUE));

        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new DynamicObject[]{finApBill});

        // A fixed pause before reloading, so the checks read what audit saved rather than the
        // objects still held in memory.
        Thread.sleep(1000L *30);
        // 检查采购入库单
        purInBill = BusinessDataServiceHelper
                .loadSingle(purInBillId, "im_purinbill");
        // After audit, row 0 of the source bill is expected to read 10 and 5, which is half of the
        // quantity 10.
        PurInBillTestChecker.entryCheckByQty(purInBill,
                BigDecimal.valueOf(10L),BigDecimal.valueOf(5L),0);
        // 审核后检查应付单
        finApBill = BusinessDataServiceHelper
                .loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");

        //检查应付单
        FinApBillTestChecker.validateApFinHead(finApBill);
        // One source row gives one detail row. The expected 50 is the 5 units times price 10, and
        // both figures that fall back to zero after unaudit are 0 here.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0),
                BigDecimal.valueOf(5L), BigDecimal.valueOf(0L), BigDecimal.valueOf(50L),BigDecimal.valueOf(0L));
        FinApBillTestChecker.validateApFinHead(finApBill);
        //检查核销记录
        VerifyRecordTestChecker.verifyRecordCheck(purInBill,finApBill,false);

        // 反审核
        Thread.sleep(2000L * 30);
        // Unaudit is called by id, not with the in-memory object, because the bill was reloaded
        // after audit.
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBillId});
        Thread.sleep(1000L * 30);
        // 检查采购入库单
        purInBill = BusinessDataServiceHelper
                .loadSingle(purInBillId, "im_purinbill");
        // After unaudit both figures on the source row go back to zero, which shows that the
        // verification effects were undone.
        PurInBillTestChecker.entryCheckByQty(purInBill,
                BigDecimal.valueOf(0),BigDecimal.valueOf(0),0);

        //删除数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBillId});
        // The payable bill is deleted through the delete operation. The source bill is removed
        // directly by an id filter.
        DeleteServiceHelper.delete("im_purinbill",
                new QFilter[]{new QFilter("id", "=", purInBillId)});
    }
    private void purInBillStratProcess(boolean isReturn) throws InterruptedException {

        // Return bills use the same magnitudes with a negative sign, so one set of expected values
        // can serve both cases through flag.
        BigDecimal[] qtys = {isReturn ? BigDecimal.valueOf(-10L) : BigDecimal.valueOf(10L),
                isReturn ? BigDecimal.valueOf(-20L) : BigDecimal.valueOf(20L)};
        // Prices stay positive in both cases. Row amounts are 10×10=100 and 20×20=400.
        BigDecimal[] prices = {BigDecimal.valueOf(10L), BigDecimal.valueOf(20L)};
        PurInBillDataVO purInBill1DataVO = new PurInBillDataVO();
        if (isReturn) {
            purInBill1DataVO.setBizTypeNumber("1101");
            purInBill1DataVO.setInvSchemeNumber("1101");
        }
        // The first source bill, with quantities 10 and 20.
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(
                qtys, prices, purInBill1DataVO);
        long purInBill1Id = purInBill1.getLong("id");
        // The second source bill reuses qtys and prices, with quantities 15 and 30 at prices 15
        // and 30.
        qtys = new BigDecimal[]{isReturn ? BigDecimal.valueOf(-15L) : BigDecimal.valueOf(15L),
                isReturn ? BigDecimal.valueOf(-30L) : BigDecimal.valueOf(30L)};
        prices = new BigDecimal[]{BigDecimal.valueOf(15L), BigDecimal.valueOf(30L)};
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        // Both bills get business type and inventory scheme 1101 in the return case.
        if (isReturn) {
            // 业务类型1101
            purInBillDataVO.setBizTypeNumber("1101");
            // 库存事务1101
            purInBillDataVO.setInvSchemeNumber("1101");
        }
        DynamicObject purInBill2 = PurInBillTestHelper
                .getAuditStatusPurinBill(qtys, prices, purInBillDataVO);
        long purInBill2Id = purInBill2.getLong("id");

        // 下推财务应付单
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill(
                "im_purinbill", Arrays.asList(purInBill1Id, purInBill2Id),
                "B", "AP" + DBServiceHelper.genGlobalLongId(), BigDecimal.ONE);

        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        // Every row is flagged before audit. This flag is what the "完全核销" scenario in the display
        // names relies on.
        entry.forEach(row -> row.set("e_isallverify", Boolean.TRUE));
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new DynamicObject[]{finApBill});

        // A pause before the first reload. The later 60-second pause before unaudit and the
        // 30-second pause after it serve the same purpose for the next stages.
        Thread.sleep(1000L * 30);
        finApBillAuditCheck(finApBillId, isReturn);
        //检查采购入库单及核销记录
        finApBillAuditCheckPurInBill(purInBill1Id, purInBill2Id, finApBillId, isReturn);

        // 反审核
        Thread.sleep(2000L * 30);
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBillId});
        Thread.sleep(1000L * 30);
        // 检查应付单
        finApBillUnAuditCheck(finApBillId, isReturn);
        // This check runs after finApBillUnAuditCheck, so both payable rows and source rows are
        // checked against the same unaudited state.
        finApBillUnAuditCheckPurinBill(purInBill1Id, purInBill2Id, finApBillId);

        //删除数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBillId});
        // Both source bills are deleted in one call with an "in" filter on their ids.
        DeleteServiceHelper.delete("im_purinbill",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(purInBill1Id, purInBill2Id))});
    }

    private void finApBillAuditCheckPurInBill(long purInBill1Id, long purInBill2Id,
                                              long finApBillId, boolean isReturn) {

        // Sign multiplier: -1 for return bills and 1 for inbound bills. Zero expectations are not
        // multiplied.
        BigDecimal flag = isReturn ? BigDecimal.valueOf(-1L) : BigDecimal.ONE;

        // 第一张采购入库单
        DynamicObject purInBill1 = BusinessDataServiceHelper
                .loadSingle(purInBill1Id, "im_purinbill");
        // 第二张采购入库单
        DynamicObject purInBill2 = BusinessDataServiceHelper
                .loadSingle(purInBill2Id, "im_purinbill");
        // 审核后的应付单
        DynamicObject finApBill = BusinessDataServiceHelper
                .loadSingle(finApBillId, "ap_finapbill");
        // 第一张采购入库
        PurInBillTestChecker.entryCheckByQty(purInBill1,
                BigDecimal.valueOf(10L).multiply(flag), BigDecimal.valueOf(5L).multiply(flag), 0);
        // Row 1 of the first bill: 20 and half of it, 10. Each source row is expected to show half
        // its quantity as the second figure.
        PurInBillTestChecker.entryCheckByQty(purInBill1,
                BigDecimal.valueOf(20L).multiply(flag), BigDecimal.valueOf(10L).multiply(flag), 1);

        // 第二张采购入库
        PurInBillTestChecker.entryCheckByQty(purInBill2,
                BigDecimal.valueOf(15L).multiply(flag), BigDecimal.valueOf(7.5).multiply(flag), 0);
        // Row 1 of the second bill: 30 and 15. Row 0 above expects 15 and 7.5, so fractional
        // halves must also match.
        PurInBillTestChecker.entryCheckByQty(purInBill2,
                BigDecimal.valueOf(30L).multiply(flag), BigDecimal.valueOf(15L).multiply(flag), 1);
        // Both source bills are checked against the same payable bill, because both were pushed
        // into it.
        VerifyRecordTestChecker.verifyRecordCheck(purInBill1, finApBill, false);
        VerifyRecordTestChecker.verifyRecordCheck(purInBill2, finApBill, false);
    }

    private void finApBillAuditCheck(long finApBillId, boolean isReturn) {
        DynamicObject finApBill = BusinessDataServiceHelper
                .loadSingle(finApBillId, "ap_finapbill");

        BigDecimal flag = isReturn ? BigDecimal.valueOf(-1L) : BigDecimal.ONE;
        // Rows 0 to 3 map to bill 1 rows 0 and 1, then bill 2 rows 0 and 1.
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");

        //检查应付单
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0),
                BigDecimal.valueOf(5L).multiply(flag), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(50L).multiply(flag), BigDecimal.valueOf(0L));
        // Half of 20 is 10, times price 20 gives 200.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(1),
                BigDecimal.valueOf(10L).multiply(flag), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(200L).multiply(flag), BigDecimal.valueOf(0L));
        // Half of 15 is 7.5, times price 15 gives 112.5.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(2),
                BigDecimal.valueOf(7.5).multiply(flag), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.valueOf(0L));
        // Half of 30 is 15, times price 30 gives 450. For returns, flag makes these -15 and -450.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(3),
                BigDecimal.valueOf(15L).multiply(flag), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(450L).multiply(flag), BigDecimal.valueOf(0L));
        // The header is validated after the rows, using the same reloaded object.
        FinApBillTestChecker.validateApFinHead(finApBill);
    }

    private void finApBillUnAuditCheck(long finApBillId, boolean isReturn) {
        DynamicObject finApBill = BusinessDataServiceHelper
                .loadSingle(finApBillId, "ap_finapbill");

        BigDecimal flag = isReturn ? BigDecimal.valueOf(-1L) : BigDecimal.ONE;
        // Each row below swaps the audit expectations. The first and third figures drop to zero,
        // and the second and fourth take the values they had before.
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");

        //检查应付单
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(5L).multiply(flag),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(50L).multiply(flag));
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(1),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(10L).multiply(flag),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(200L).multiply(flag));
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(2),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(7.5).multiply(flag),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(112.5).multiply(flag));
        // The last row: 15 and 450, signed by flag, move to the second and fourth positions.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(3),
                BigDecimal.valueOf(0), BigDecimal.valueOf(15L).multiply(flag),
                BigDecimal.valueOf(0), BigDecimal.valueOf(450L).multiply(flag));
        FinApBillTestChecker.validateApFinHead(finApBill);
    }

    /**
     * This check does not depend on isReturn, because every expected figure is zero and its sign
     * does not matter.
     */
    private void finApBillUnAuditCheckPurinBill(long purInBill1Id, long purInBill2Id, long finApBillId) {
        // 第一张采购入库单
        DynamicObject purInBill1 = BusinessDataServiceHelper
                .loadSingle(purInBill1Id, "im_purinbill");
        // 第二张采购入库单
        DynamicObject purInBill2 = BusinessDataServiceHelper
                .loadSingle(purInBill2Id, "im_purinbill");
        // 第一张采购入库
        PurInBillTestChecker.entryCheckByQty(purInBill1
                , BigDecimal.ZERO, BigDecimal.ZERO, 0);
        PurInBillTestChecker.entryCheckByQty(purInBill1
                , BigDecimal.ZERO, BigDecimal.ZERO, 1);

        // 第二张采购入库
        PurInBillTestChecker.entryCheckByQty(purInBill2
                , BigDecimal.ZERO, BigDecimal.ZERO, 0);
        PurInBillTestChecker.entryCheckByQty(purInBill2
                , BigDecimal.ZERO, BigDecimal.ZERO, 1);

        // The booleans passed here differ from the audit-stage verifyRecordCheck calls. This call
        // queries the records by the two ids instead of by loaded objects.
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBill1Id, finApBillId, false, false);
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBill2Id, finApBillId, false, false);

    }

}
