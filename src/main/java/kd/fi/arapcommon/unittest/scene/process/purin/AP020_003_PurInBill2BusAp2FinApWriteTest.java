/*
 * Runs end-to-end scenarios that turn audited purchase inbound bills into financial payable bills
 * and then write those payables off, checking amounts, flags and verify records after each step.
 * In the multi-bill cases, pushBusApBill merges two inbound bills into one ap_busbill.
 * pushFinApBill is then called twice to create and audit two ap_finapbill bills, and
 * pushWriteOffBill offsets each of them in turn. The three private check methods reload the bills
 * and compare them with fixed figures multiplied by a BigDecimal flag of +1 or -1, so the same
 * figures serve both normal and return bills. Each case pauses 30 seconds between audit, write-off
 * and checks, so calls must run in the order shown.
 */
package kd.fi.arapcommon.unittest.scene.process.purin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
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
 * 采购入库单 -> 暂估应付单 -> 财务应付单 -> 财务应付单冲销
 */
public class AP020_003_PurInBill2BusAp2FinApWriteTest extends AbstractJUnitTestPlugIn {

    /**
     * 两张采购入库单下推一张暂估应付单，再分两次下推财务应付单并分别冲销
     */
    @TestMethod(1)
    @DisplayName("多对多-采购入库单-暂估应付-财务应付-冲销")
    @Test
    public void testCase1() throws InterruptedException {

        // -- arrange --
        BigDecimal[] qtys = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        // Two rows, 10 x 10 and 20 x 20. The checks below expect quantity times these prices, for
        // example the halved first row 5 x 10 = 50.
        BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        PurInBillDataVO billDataVO = new PurInBillDataVO();
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, billDataVO);

        qtys = new BigDecimal[]{BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        prices = new BigDecimal[]{BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        // A fresh value object is created for the second bill here, while testCase2 reuses one
        // object for both bills.
        billDataVO = new PurInBillDataVO();
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, billDataVO);

        // Capacity 2 matches the two inbound bills whose ids are pushed together in pushBusApBill.
        List<Long> purinBills = new ArrayList<>(2);
        purinBills.add(purInBill1.getLong("id"));
        purinBills.add(purInBill2.getLong("id"));

        DynamicObject busApBill = pushBusApBill(purinBills);

        // true halves every detail quantity before submit, so this bill covers 5, 10, 7.5 and 15
        // units, worth 50, 200, 112.5 and 450, or 812.5 in total.
        DynamicObject finApBill1 = pushFinApBill(busApBill, true, false);
        // Pushed again from the same ap_busbill without changes; the write-off checks expect
        // exactly the same four amounts for this bill as for the first one.
        DynamicObject finApBill2 = pushFinApBill(busApBill, false,false);


        // Waits 30 seconds after both audits before any write-off is pushed.
        Thread.sleep(30000);

        // isFirst true expects each inbound row to still show half its quantity after this first
        // write-off. The next call passes false and expects every row at zero, so these two calls
        // must stay in this order.
        pushWriteOffBill(finApBill1, purInBill1.getLong("id"), purInBill2.getLong("id"), false, true);
        pushWriteOffBill(finApBill2, purInBill1.getLong("id"), purInBill2.getLong("id"), false, false);
    }

    /**
     * 两张采购退库单下推一张暂估应付单，再分两次下推财务应付单并分别冲销
     */
    @TestMethod(2)
    @DisplayName("多对多-采购退库单-暂估应付-财务应付-冲销")
    @Test
    public void testCase2() throws InterruptedException {

        // -- arrange --
        PurInBillDataVO billDataVO = new PurInBillDataVO();
        // Set once on the shared value object, so both inbound bills below are built with these
        // business type and inventory scheme numbers.
        billDataVO.setBizTypeNumber("1101");
        billDataVO.setInvSchemeNumber("1101");

        // Negative quantities with positive prices, so every expected figure later is checked with
        // a flag of -1.
        BigDecimal[] qtys = new BigDecimal[]{BigDecimal.valueOf(-10), BigDecimal.valueOf(-20)};
        BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, billDataVO);

        qtys = new BigDecimal[]{BigDecimal.valueOf(-15), BigDecimal.valueOf(-30)};
        prices = new BigDecimal[]{BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, billDataVO);

        List<Long> purinBills = new ArrayList<>(2);
        purinBills.add(purInBill1.getLong("id"));
        purinBills.add(purInBill2.getLong("id"));

        DynamicObject busApBill = pushBusApBill(purinBills);

        // isReturnBill true makes pushFinApBill set the pay property and run an explicit save
        // before submitting, unlike testCase1.
        DynamicObject finApBill1 = pushFinApBill(busApBill, true, true);
        DynamicObject finApBill2 = pushFinApBill(busApBill, false,true);

        Thread.sleep(30000);

        // isReturnBill true flips every sign: inbound and original payable figures are checked
        // with -1 and the write-off bill with +1.
        pushWriteOffBill(finApBill1, purInBill1.getLong("id"), purInBill2.getLong("id"), true, true);
        pushWriteOffBill(finApBill2, purInBill1.getLong("id"), purInBill2.getLong("id"), true, false);
    }


    /**
     * 异币别的采购入库单下推财务应付单后冲销，校验冲销标识和核销记录
     */
    @TestMethod(3)
    @DisplayName("采购入库单-暂估应付-财务应付-异币别-冲销")
    @Test
    public void testCase3() throws InterruptedException {

        // -- arrange --
        // 采购入库 10 * 10
        PurInBillDataVO billDataVO = new PurInBillDataVO();
        // Settles in USD at a rate of 6.5 with a single 10 x 10 row. This case skips the
        // ap_busbill step and pushes the inbound bill straight to ap_finapbill.
        billDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
        billDataVO.setExchangeRate(BigDecimal.valueOf(6.5));
        DynamicObject purInBill = PurInBillTestHelper.getAuditStatusPurinBill(new BigDecimal[]{BigDecimal.valueOf(10)}, new BigDecimal[]{BigDecimal.valueOf(10)}, billDataVO);

        // The third argument is the conversion rule id; it differs from the one pushFinApBill uses
        // because the source entity here is im_purinbill.
        DynamicObject[] finApBills = BOTPHelper.push("im_purinbill", "ap_finapbill", "562850542418677760", purInBill);
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");
        // Saved as an object first, then submitted and audited by the id read from the pushed
        // object just above.
        BusBillTestHelper.executeOperation("save", "ap_finapbill", new DynamicObject[]{finApBill});
        BusBillTestHelper.executeOperation("submit", "ap_finapbill", new Object[]{finApBillId});
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finApBillId});


        // Pauses 30 seconds after the audit; the reload below then reads the stored bill as the
        // source of the write-off push.
        Thread.sleep(30000);

        // 冲销
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        // Pushing ap_finapbill onto itself with this rule id produces the write-off bill. Only the
        // save operation is run on it, with no submit or audit.
        DynamicObject[] writeFinAPs = BOTPHelper.push("ap_finapbill", "ap_finapbill", "520819751337865216", finApBill);
        BusBillTestHelper.executeOperation("save", "ap_finapbill", writeFinAPs);

        // Second pause, between saving the write-off and reloading anything for the checks.
        Thread.sleep(30000);

        // --act && assertion--
        purInBill = BusinessDataServiceHelper.loadSingle(purInBill.getLong("id"), "im_purinbill");
        // The single inbound row, index 0, is expected at zero in both checked values once the
        // whole payable is written off.
        PurInBillTestChecker.entryCheckByQty(purInBill, BigDecimal.ZERO, BigDecimal.ZERO, 0);

        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        FinApBillTestChecker.validateApFinHead(finApBill);
        // The original bill must be marked as written off (hadwrittenoff true) but not be a
        // write-off bill itself (iswrittenoff false). The write-off bill checked below carries the
        // opposite pair.
        assertEquals("编号为：" + finApBill.getString("billno") + "的财务应付单表头冲销单据标识错误", false, finApBill.getBoolean("iswrittenoff"));
        assertEquals("编号为：" + finApBill.getString("billno") + "的财务应付单表头已被冲销标识错误", true, finApBill.getBoolean("hadwrittenoff"));
        VerifyRecordTestChecker.redVerifyRecordCheck(purInBill.getLong("id"), finApBillId, false);

        // Reloaded by the id held on the pushed object, so the checks see stored values rather
        // than the in-memory push result.
        DynamicObject finApBillWrite = BusinessDataServiceHelper.loadSingle(writeFinAPs[0].getLong("id"), "ap_finapbill");
        FinApBillTestChecker.validateApFinHead(finApBillWrite);
        FinApBillTestChecker.validateApFinJournalData(finApBillWrite);
        assertEquals("编号为：" + finApBillWrite.getString("billno") + "的财务应付冲销单表头冲销单据标识错误", true, finApBillWrite.getBoolean("iswrittenoff"));
        assertEquals("编号为：" + finApBillWrite.getString("billno") + "的财务应付冲销单表头已被冲销标识错误", false, finApBillWrite.getBoolean("hadwrittenoff"));

        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        // The original bill is loaded again after the write-off checks, before verify records are
        // compared between the two bills.
        VerifyRecordTestChecker.verifyRecordCheck(finApBill, finApBillWrite, false);
    }

    /**
     * Pushes one ap_finapbill from the given ap_busbill and uses only the first pushed bill. It
     * optionally halves every detail quantity, submits and audits the bill, and returns it freshly
     * loaded. The id is read from the pushed object before any operation and is used for the
     * submit-by-id and audit calls. isReturnBill decides whether an explicit save with a pay
     * property comes first.
     */
    private DynamicObject pushFinApBill(DynamicObject busApBill, boolean isModifyQty, boolean isReturnBill) {
        DynamicObject[] finApBills = BOTPHelper.push("ap_busbill", "ap_finapbill", "764222085420581888", busApBill);
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");
        // Halving example traced through testCase1: detail quantities 10, 20, 15, 30 become 5, 10,
        // 7.5, 15. In testCase2, -10 becomes -5 the same way.
        if (isModifyQty) {
            DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
            List<BigDecimal> qtyList = new ArrayList<>(4);
            detailEntry.forEach(row -> {
                // divide with no scale or rounding keeps the exact quotient. Dividing by 2 always
                // gives a terminating decimal, so this call cannot throw ArithmeticException.
                qtyList.add(row.getBigDecimal("quantity").divide(BigDecimal.valueOf(2)));
            });
            // Capacity 4 matches the four detail rows the checks expect from two inbound bills of
            // two rows each.
            FinApBillTestHelper.modifyQty(finApBill, qtyList.toArray(new BigDecimal[0]));
        }
        // 退库时修改付款属性，保存后再提交
        if (isReturnBill) {
            // Return case: the pay property is set on the pushed object and persisted through the
            // save operation. Submit then works from the stored id.
            finApBill.set("payproperty", BaseDataTestProvider.getPayProperty());
            BusBillTestHelper.executeOperation("save", "ap_finapbill", new DynamicObject[]{finApBill});
            BusBillTestHelper.executeOperation("submit", "ap_finapbill", new Object[]{finApBillId});
        } else {
            // Otherwise submit runs directly on the pushed object, with no separate save call
            // before it.
            BusBillTestHelper.executeOperation("submit", "ap_finapbill", new DynamicObject[]{finApBill});
        }
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finApBillId});
        // Reloaded so callers see what the submit and audit operations stored, not the pushed
        // in-memory object.
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        return finApBill;
    }

    /**
     * Pushes and saves a write-off bill for the given payable, waits 30 seconds, then runs the
     * three checks. The write-off bill's flag is always the opposite of the flag for the inbound
     * and original payable bills: +1 and -1 for normal bills, -1 and +1 for return bills.
     */
    private void pushWriteOffBill(DynamicObject finApBill, long purInBill1Id, long purInBill2Id, boolean isReturnBill, boolean isFirst) throws InterruptedException {
        // 冲销
        DynamicObject[] writeFinAPs = BOTPHelper.push("ap_finapbill", "ap_finapbill", "520819751337865216", finApBill);
        BusBillTestHelper.executeOperation("save", "ap_finapbill", writeFinAPs);

        // The wait sits between saving the write-off and reloading any bill for the checks below.
        Thread.sleep(30000);

        // 校验采购入库单数据
        finApBillWriteCheckByPur(purInBill1Id, purInBill2Id, isReturnBill ? BigDecimal.valueOf(-1) : BigDecimal.ONE, isFirst);

        // 校验冲销单数据
        finApBillWriteCheck(writeFinAPs[0].getLong("id"), finApBill.getLong("id"), isReturnBill ? BigDecimal.ONE : BigDecimal.valueOf(-1));

        // 校验被冲销单数据
        finApBillCheck(finApBill.getLong("id"), purInBill1Id, purInBill2Id, isReturnBill ? BigDecimal.valueOf(-1) : BigDecimal.ONE);
    }

    /**
     * 校验采购入库单冲销后的数据
     *
     * @param purInBillId1 第一张采购入库单ID
     * @param purInBillId2 第二张采购入库单ID
     * @param flag         金额正负
     * @param isFirst      是否第一次冲销
     */
    private void finApBillWriteCheckByPur(long purInBillId1, long purInBillId2, BigDecimal flag, boolean isFirst) {
        // Both bills are reloaded from storage so the checks see their state after the write-off.
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBillId1, "im_purinbill");
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBillId2, "im_purinbill");

        // First write-off: each row keeps the half still covered by the second payable. For
        // example, bill 1 row 0 started at 10 (or -10) and expects 5 x flag. The last argument is
        // the row index.
        if (isFirst) {
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(5).multiply(flag), BigDecimal.valueOf(5).multiply(flag), 0);
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(10).multiply(flag), 1);
            // BigDecimal.valueOf(7.5) goes through the double's string form, so the expected value
            // is exactly 7.5.
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(7.5).multiply(flag), BigDecimal.valueOf(7.5).multiply(flag), 0);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag), BigDecimal.valueOf(15).multiply(flag), 1);
        } else {
            // 第二次冲销后为0
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            // Zero is expected whatever the flag, so this branch serves both normal and return
            // bills.
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        }

    }

    /**
     * 校验冲销后的财务应付单冲销单数据
     *
     * @param finApBillWriteId 冲销单ID
     * @param finApBillId      被冲销单ID
     * @param flag             金额正负
     */
    private void finApBillWriteCheck(long finApBillWriteId, long finApBillId, BigDecimal flag) {
        // -- act --
        DynamicObject finApBillWrite = BusinessDataServiceHelper.loadSingle(finApBillWriteId, "ap_finapbill");

        // Indexes 0 to 3 assume four detail rows in the order bill 1 row 0, bill 1 row 1, bill 2
        // row 0, bill 2 row 1.
        DynamicObjectCollection entry = finApBillWrite.getDynamicObjectCollection("detailentry");
        // 应付 50     应付 200     应付 112.5     应付 450
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(0), BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(1), BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(2), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(3), BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);
        // 应付 50     应付 200     应付 112.5     应付 450
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(0), BigDecimal.valueOf(50).multiply(flag), BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(1), BigDecimal.valueOf(200).multiply(flag), BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(2), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(3), BigDecimal.valueOf(450).multiply(flag), BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        // 应付 50(5)     应付 200(10)     应付 112.5(7.5)     应付 450(15)
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(7.5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);


        // One plan row is expected, carrying the sum of the detail amounts: 50 + 200 = 250 from
        // the first inbound bill plus 112.5 + 450 = 562.5 from the second, giving 812.5, or -812.5
        // with flag -1.
        DynamicObjectCollection planEntity = finApBillWrite.getDynamicObjectCollection("planentity");
        // 应付 250 + 562.5
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntity.get(0), BigDecimal.valueOf(812.5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(812.5).multiply(flag), BigDecimal.valueOf(812.5).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);


        // Unlike finApBillCheck, the write-off bill also has its journal data validated.
        FinApBillTestChecker.validateApFinHead(finApBillWrite);
        FinApBillTestChecker.validateApFinJournalData(finApBillWrite);
        // A write-off bill is expected to be flagged as one (iswrittenoff true) and not itself
        // written off.
        assertEquals("编号为：" + finApBillWrite.getString("billno") + "的财务应付冲销单表头冲销单据标识错误", true, finApBillWrite.getBoolean("iswrittenoff"));
        assertEquals("编号为：" + finApBillWrite.getString("billno") + "的财务应付冲销单表头已被冲销标识错误", false, finApBillWrite.getBoolean("hadwrittenoff"));

        // The original payable is reloaded after the write-off so its verify records can be
        // compared against the write-off bill.
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        VerifyRecordTestChecker.verifyRecordCheck(finApBill, finApBillWrite, false);
    }

    /**
     * 校验财务应付单冲销后的数据
     */
    private void finApBillCheck(long finApBillId, long purInBill1Id, long purInBill2Id, BigDecimal flag) {
        // -- act --
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");

        // Expects the same figures as finApBillWriteCheck, but the caller passes the opposite
        // flag. For normal bills these rows are positive while the write-off rows were negative.
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        // 应付 50     应付 200     应付 112.5     应付 450
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(0), BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(1), BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(2), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(3), BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);
        // 应付 50     应付 200     应付 112.5     应付 450
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(0), BigDecimal.valueOf(50).multiply(flag), BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(1), BigDecimal.valueOf(200).multiply(flag), BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(2), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(3), BigDecimal.valueOf(450).multiply(flag), BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        // 应付 50(5)     应付 200(10)     应付 112.5(7.5)     应付 450(15)
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(7.5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);


        DynamicObjectCollection planEntity = finApBill.getDynamicObjectCollection("planentity");
        // 应付 250 + 562.5
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntity.get(0), BigDecimal.valueOf(812.5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(812.5).multiply(flag), BigDecimal.valueOf(812.5).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);


        // The flag pair is the reverse of the write-off bill's: hadwrittenoff true and
        // iswrittenoff false.
        FinApBillTestChecker.validateApFinHead(finApBill);
        assertEquals("编号为：" + finApBill.getString("billno") + "的财务应付单表头冲销单据标识错误", false, finApBill.getBoolean("iswrittenoff"));
        assertEquals("编号为：" + finApBill.getString("billno") + "的财务应付单表头已被冲销标识错误", true, finApBill.getBoolean("hadwrittenoff"));

        // Red verify records are checked between each of the two inbound bills and this payable.
        VerifyRecordTestChecker.redVerifyRecordCheck(purInBill1Id, finApBillId, false);
        VerifyRecordTestChecker.redVerifyRecordCheck(purInBill2Id, finApBillId, false);
    }


    /**
     * 采购入库单下推暂估应付单，修改付款属性后提交、审核
     */
    private DynamicObject pushBusApBill(List<Long> purinBills) {
        // Both inbound ids go into one push and only the first resulting bill is used. The detail
        // checks elsewhere therefore assume this one bill carries the rows of both inbound bills.
        List<DynamicObject> busApBills = BOTPHelper.push("im_purinbill", "ap_busbill", "727233134134847488", purinBills);
        DynamicObject busApBill = busApBills.get(0);
        // Saved through the operation first, so there is a stored bill to reload by id.
        BusBillTestHelper.executeOperation("save", "ap_busbill", new DynamicObject[]{busApBill});

        // 重新加载已保存的单据
        busApBill = BusinessDataServiceHelper.loadSingle(busApBill.getLong("id"), "ap_busbill");

        // 修改付款属性
        busApBill.set("payproperty", BaseDataTestProvider.getPayProperty());
        // The pay property is written with SaveServiceHelper.update rather than the save
        // operation, and it must be stored before submit.
        SaveServiceHelper.update(new DynamicObject[]{busApBill});

        // 提交、审核
        BusBillTestHelper.executeOperation("submit", "ap_busbill", new Object[]{busApBill.getLong("id")});
        // Submit and audit work on the stored bill by id, so they pick up the updated pay
        // property.
        BusBillTestHelper.executeOperation("audit", "ap_busbill", new Object[]{busApBill.getLong("id")});
        // Reloaded so pushFinApBill works from the audited, stored state.
        busApBill = BusinessDataServiceHelper.loadSingle(busApBill.getLong("id"), "ap_busbill");
        return busApBill;
    }

}
