/*
 * Tests reversal of payable bills that were generated from purchase inbound bills. Each test makes
 * audited inbound bills through PurInBillTestHelper and pushes them into payable bills with
 * BOTPHelper. It runs save, submit and audit through BusBillTestHelper, then pushes a write-off
 * bill from each payable bill, saves it, and checks amounts, flags and verification records on
 * freshly loaded objects. The many-to-many cases share pushFinApBill and pushWriteOffBill. Their
 * check helpers hard-code the per-row values of the halved quantities and scale them by a sign
 * flag, and 30-second sleeps separate the operations from the reloads that check them.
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
 * 采购入库单-》财务应付单-》红冲
 */

public class AP020_013_PurInBill2FinApBill2WriteTest extends AbstractJUnitTestPlugIn {


    /**
     * Each payable bill combines two two-row inbound bills, so the check helpers index four detail
     * rows in the order bill 1 row 0, bill 1 row 1, bill 2 row 0, bill 2 row 1.
     */
    @TestMethod(1)
    @DisplayName("多对多-采购入库单-财务应付-冲销")
    @Test
    public void testCase1() throws InterruptedException {
        // 采购入库单1
        BigDecimal[] qtys = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        // Full row amounts are quantity times price: 10×10=100 and 20×20=400 here, and 15×15=225
        // and 30×30=900 for the second bill. The checks later expect half of each.
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, new PurInBillDataVO());
        // 采购入库单2
        qtys = new BigDecimal[]{BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        prices = new BigDecimal[]{BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, new PurInBillDataVO());

        // 采购入库单生成多对多财务应付单1，手工修改数量
        DynamicObject finApBill1 = pushFinApBill(purInBill1.getLong("id"), purInBill2.getLong("id"), true, false);
        // 采购入库单生成多对多财务应付单2，不手工修改数量
        DynamicObject finApBill2 = pushFinApBill(purInBill1.getLong("id"), purInBill2.getLong("id"), false, false);
        // The pause (30000 ms) comes after both payable bills are audited and before any write-off
        // is pushed.
        Thread.sleep(30000);

        // 多对多财务应付单1生成冲销单并进行保存重新校验到【执行中】状态，冲销到采购入库单
        // 多对多财务应付单2生成冲销单并进行保存重新校验到【执行中】状态，冲销到采购入库单
        pushWriteOffBill(finApBill1, purInBill1.getLong("id"), purInBill2.getLong("id"), false, true);
        // Call order matters. The first call passes isFirst true and expects the inbound rows
        // still at half quantity; the second passes false and expects zero. Both calls expect the
        // same payable-row amounts, so the unmodified second bill must carry the halved quantities
        // too.
        pushWriteOffBill(finApBill2, purInBill1.getLong("id"), purInBill2.getLong("id"), false, false);

    }

    /**
     * Same flow as testCase1 but with return bills and negative quantities. isReturnBill is true,
     * so the inbound and original-bill checks use flag -1 and the write-off bill uses +1.
     */
    @TestMethod(2)
    @DisplayName("多对多-采购退库单-财务应付-冲销")
    @Test
    public void testCase2() throws InterruptedException {
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        // One value object with business type and inventory scheme both set to "1101" is shared by
        // both inbound bills below.
        purInBillDataVO.setBizTypeNumber("1101"); //采购退货单
        purInBillDataVO.setInvSchemeNumber("1101");

        // 采购入库单1
        BigDecimal[] qtys = {BigDecimal.valueOf(-10), BigDecimal.valueOf(-20)};
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBillDataVO);
        // 采购入库单2
        qtys = new BigDecimal[]{BigDecimal.valueOf(-15), BigDecimal.valueOf(-30)};
        prices = new BigDecimal[]{BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBillDataVO);

        // 采购入库单生成多对多财务应付单1，手工修改数量
        DynamicObject finApBill1 = pushFinApBill(purInBill1.getLong("id"), purInBill2.getLong("id"), true, true);
        // 采购入库单生成多对多财务应付单2，不手工修改数量
        DynamicObject finApBill2 = pushFinApBill(purInBill1.getLong("id"), purInBill2.getLong("id"), false, true);
        Thread.sleep(30000);

        // 多对多财务应付单1生成冲销单并进行保存重新校验到【执行中】状态，冲销到采购入库单
        pushWriteOffBill(finApBill1, purInBill1.getLong("id"), purInBill2.getLong("id"), true, true);
        pushWriteOffBill(finApBill2, purInBill1.getLong("id"), purInBill2.getLong("id"), true, false);

    }

    /**
     * A single-row inbound bill settled in USD at an explicit rate of 6.5 is pushed to a payable
     * bill, audited, then fully reversed by one write-off. The test checks that the inbound row
     * returns to zero and that each payable bill gets the opposite reversal flags.
     */
    @TestMethod(3)
    @DisplayName("采购入库单-财务应付-异币别-冲销")
    @Test//应付单储存币和结算币不一样
    public void testCase3() throws InterruptedException {
        // 采购入库单1
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        purInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());//USD
        purInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));

        BigDecimal[] qtys = {BigDecimal.valueOf(10)};
        BigDecimal[] prices = {BigDecimal.valueOf(10)};
        DynamicObject purInBill = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBillDataVO);
        // 采购入库单生成财务应付单
        DynamicObject[] finApBills = BOTPHelper.push("im_purinbill", "ap_finapbill", "562850542418677760", purInBill);
        // Only the first pushed bill is used, so one inbound bill is expected to yield one payable
        // bill.
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");
        // 保存并提交
        BusBillTestHelper.executeOperation("save", "ap_finapbill", new DynamicObject[]{finApBill});
        // Save takes the in-memory object, while submit and audit take only the id, so they act on
        // the saved record.
        BusBillTestHelper.executeOperation("submit", "ap_finapbill", new Object[]{finApBillId});
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finApBillId});
        // 财务应付单生成冲销单，并校验冲销结果
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        // The write-off is pushed from a freshly loaded audited bill, with ap_finapbill as both
        // source and target, using a different fixed rule string from the inbound-to-payable
        // pushes.
        DynamicObject[] writeFinAPs = BOTPHelper.push("ap_finapbill", "ap_finapbill", "520819751337865216", finApBill);
        // Unlike pushWriteOffBill, this case also pauses between the push and the save.
        Thread.sleep(30000);
        BusBillTestHelper.executeOperation("save", "ap_finapbill", writeFinAPs);
        Thread.sleep(30000);
        purInBill = BusinessDataServiceHelper.loadSingle(purInBill.getLong("id"), "im_purinbill");
        // With the whole bill reversed, row 0 must show zero for both checked quantities.
        PurInBillTestChecker.entryCheckByQty(purInBill,BigDecimal.ZERO,BigDecimal.ZERO,0);
        // 财务应付单校验
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        FinApBillTestChecker.validateApFinHead(finApBill);
        // The original bill must show hadwrittenoff true and iswrittenoff false; the write-off
        // bill checked below must show the opposite pair.
        assertEquals("编号为："+finApBill.getString("billno")+"的财务应付单表头冲销单据标识错误",false,finApBill.getBoolean("iswrittenoff"));
        assertEquals("编号为："+finApBill.getString("billno")+"的财务应付单表头已被冲销标识错误",true,finApBill.getBoolean("hadwrittenoff"));
        // Checks the red verification record between the inbound bill and the original payable
        // bill.
        VerifyRecordTestChecker.redVerifyRecordCheck(purInBill.getLong("id"), finApBillId, false);
        // 财务应付冲销单校验
        DynamicObject finApBillWrite = BusinessDataServiceHelper.loadSingle(writeFinAPs[0].getLong("id"), "ap_finapbill");
        FinApBillTestChecker.validateApFinHead(finApBillWrite);
        FinApBillTestChecker.validateApFinJournalData(finApBillWrite);
        assertEquals("编号为："+finApBillWrite.getString("billno")+"的财务应付冲销单表头冲销单据标识错误",true,finApBillWrite.getBoolean("iswrittenoff"));
        assertEquals("编号为："+finApBillWrite.getString("billno")+"的财务应付冲销单表头已被冲销标识错误",false,finApBillWrite.getBoolean("hadwrittenoff"));
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        // The original bill is reloaded once more so the verification-record check compares it
        // with the write-off bill as last saved.
        VerifyRecordTestChecker.verifyRecordCheck(finApBill, finApBillWrite, false);

    }


    /**
     * Pushes both inbound bills into one payable bill and optionally halves each detail quantity.
     * It then saves or submits the bill, audits it, and returns a reloaded copy; the first element
     * of the push result is taken as the combined bill.
     */
    private DynamicObject pushFinApBill(long purInBill1Id, long purInBill2Id, boolean isModifyQty, boolean isReturnBill) {
        // 采购入库单1，2生成多对多财务应付单
        List<Long> purinBills = new ArrayList<>(2);
        purinBills.add(purInBill1Id);
        purinBills.add(purInBill2Id);
        List<DynamicObject> finApBills = BOTPHelper.push("im_purinbill", "ap_finapbill", "562850542418677760", purinBills);
        DynamicObject finApBill = finApBills.get(0);
        long finApBillId = finApBill.getLong("id");
        if (isModifyQty) {
            // 修改应付单数量
            DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
            // Capacity 4 matches the four detail rows from two two-row bills; the list still grows
            // if there are more.
            List<BigDecimal> qtyList = new ArrayList<>(4);
            detailEntry.forEach(row -> {
                // Dividing by 2 always ends in an exact decimal, so divide without a MathContext
                // cannot throw here: 15 becomes 7.5 and -30 becomes -15.
                qtyList.add(row.getBigDecimal("quantity").divide(BigDecimal.valueOf(2)));
            });
            FinApBillTestHelper.modifyQty(finApBill, qtyList.toArray(new BigDecimal[0]));
        }
        // 保存并提交
        if (isReturnBill) {
            // Return bills get a payment property from BaseDataTestProvider, are saved as an
            // object, then submitted by id.
            finApBill.set("payproperty", BaseDataTestProvider.getPayProperty());
            BusBillTestHelper.executeOperation("save", "ap_finapbill", new DynamicObject[]{finApBill});
            BusBillTestHelper.executeOperation("submit", "ap_finapbill", new Object[]{finApBillId});
        } else {
            // The non-return path skips the explicit save and submits the object directly.
            BusBillTestHelper.executeOperation("submit", "ap_finapbill", new DynamicObject[]{finApBill});
        }

        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finApBillId});
        // Reloaded so the caller gets the audited state rather than the object that was submitted.
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        return finApBill;
    }

    /**
     * Pushes and saves one write-off bill, waits 30 seconds, then checks the inbound bills, the
     * write-off bill and the original bill. The inbound and original checks get -1 for return
     * bills and +1 otherwise, and the write-off check always gets the opposite sign. For example,
     * in testCase1 the write-off expects -50 on row 0 while the original expects 50.
     */
    private void pushWriteOffBill(DynamicObject finApBill, long purInBill1Id, long purInBill2Id, boolean isReturnBill, boolean isFirst) throws InterruptedException {
        // 财务应付单生成冲销单，并校验冲销结果
        DynamicObject[] writeFinAPs = BOTPHelper.push("ap_finapbill", "ap_finapbill", "520819751337865216", finApBill);
        BusBillTestHelper.executeOperation("save", "ap_finapbill", writeFinAPs);
        Thread.sleep(30000);
        finApBillWriteCheckByPur(purInBill1Id,purInBill2Id, isReturnBill?BigDecimal.valueOf(-1):BigDecimal.ONE,isFirst);
        // Only the first pushed write-off bill is checked.
        finApBillWriteCheck(writeFinAPs[0].getLong("id"), finApBill.getLong("id"),isReturnBill?BigDecimal.ONE:BigDecimal.valueOf(-1));
        finApBillCheck(finApBill.getLong("id"),purInBill1Id,purInBill2Id,isReturnBill?BigDecimal.valueOf(-1):BigDecimal.ONE);
    }

    // 采购入库单校验，校验之前核销记录是否已经冲回
    private void finApBillWriteCheckByPur(long purInBill1Id,long purInBillId2, BigDecimal flag, boolean isFirst) {
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBillId2, "im_purinbill");
        // isFirst true: each inbound row must still show half its quantity times flag, 10/2=5,
        // 20/2=10, 15/2=7.5, 30/2=15. The last argument is the row index.
        if (isFirst){
            PurInBillTestChecker.entryCheckByQty(purInBill1,BigDecimal.valueOf(5).multiply(flag),BigDecimal.valueOf(5).multiply(flag),0);
            PurInBillTestChecker.entryCheckByQty(purInBill1,BigDecimal.valueOf(10).multiply(flag),BigDecimal.valueOf(10).multiply(flag),1);
            PurInBillTestChecker.entryCheckByQty(purInBill2,BigDecimal.valueOf(7.5).multiply(flag),BigDecimal.valueOf(7.5).multiply(flag),0);
            PurInBillTestChecker.entryCheckByQty(purInBill2,BigDecimal.valueOf(15).multiply(flag),BigDecimal.valueOf(15).multiply(flag),1);
        }else {
            // After the second reversal, every row of both inbound bills must be zero.
            PurInBillTestChecker.entryCheckByQty(purInBill1,BigDecimal.ZERO,BigDecimal.ZERO,0);
            PurInBillTestChecker.entryCheckByQty(purInBill1,BigDecimal.ZERO,BigDecimal.ZERO,1);
            PurInBillTestChecker.entryCheckByQty(purInBill2,BigDecimal.ZERO,BigDecimal.ZERO,0);
            PurInBillTestChecker.entryCheckByQty(purInBill2,BigDecimal.ZERO,BigDecimal.ZERO,1);
        }

    }

    // 冲销单校验
    private void finApBillWriteCheck(long finApBillWriteId, long finApBillId, BigDecimal flag) {
        DynamicObject finApBillWrite = BusinessDataServiceHelper.loadSingle(finApBillWriteId, "ap_finapbill");
        DynamicObjectCollection entry = finApBillWrite.getDynamicObjectCollection("detailentry");
        // Expected amounts are halved quantity times price, 5×10=50, 10×20=200, 7.5×15=112.5 and
        // 15×30=450, each multiplied by flag.
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(0), BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(1), BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(2), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(3), BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(0), BigDecimal.valueOf(50).multiply(flag), BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(1), BigDecimal.valueOf(200).multiply(flag), BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(2), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(3), BigDecimal.valueOf(450).multiply(flag), BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        // Verify data expects the halved quantities 5, 10, 7.5 and 15 and the same row amounts,
        // with zero in the other two slots.
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(7.5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);

        DynamicObjectCollection planEntity = finApBillWrite.getDynamicObjectCollection("planentity");
        // The first plan row must hold the bill total, 50+200+112.5+450 = 812.5, times flag, in
        // three positions, with zero in the rest.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntity.get(0), BigDecimal.valueOf(812.5).multiply(flag),
                BigDecimal.ZERO, BigDecimal.valueOf(812.5).multiply(flag), BigDecimal.valueOf(812.5).multiply(flag),
                BigDecimal.ZERO, BigDecimal.ZERO);
        // 财务应付冲销单校验
        FinApBillTestChecker.validateApFinHead(finApBillWrite);
        // Journal data is checked only for the write-off bill; finApBillCheck does not check it on
        // the original.
        FinApBillTestChecker.validateApFinJournalData(finApBillWrite);
        assertEquals("编号为："+finApBillWrite.getString("billno")+"的财务应付冲销单表头冲销单据标识错误",true,finApBillWrite.getBoolean("iswrittenoff"));
        assertEquals("编号为："+finApBillWrite.getString("billno")+"的财务应付冲销单表头已被冲销标识错误",false,finApBillWrite.getBoolean("hadwrittenoff"));
        // 应付单和冲销单的核销记录
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        // The original is loaded here only for the verification-record check against the write-off
        // bill.
        VerifyRecordTestChecker.verifyRecordCheck(finApBill, finApBillWrite, false);
    }


    // 应付单
    private void finApBillCheck(long finApBillId, long purInBill1Id, long purInBill2Id, BigDecimal flag) {
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
        // The original bill must carry the same row amounts as the write-off bill, but its flag is
        // the opposite sign of the one passed to finApBillWriteCheck.
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(0), BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(1), BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(2), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailLockAmt(entry.get(3), BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);

        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(0), BigDecimal.valueOf(50).multiply(flag), BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(1), BigDecimal.valueOf(200).multiply(flag), BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(2), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry.get(3), BigDecimal.valueOf(450).multiply(flag), BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO, BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(7.5).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(15).multiply(flag), BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);

        // The total is again 812.5 times flag.
        DynamicObjectCollection planEntity = finApBill.getDynamicObjectCollection("planentity");
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntity.get(0), BigDecimal.valueOf(812.5).multiply(flag),
                BigDecimal.ZERO, BigDecimal.valueOf(812.5).multiply(flag), BigDecimal.valueOf(812.5).multiply(flag),
                BigDecimal.ZERO, BigDecimal.ZERO);

        FinApBillTestChecker.validateApFinHead(finApBill);
        assertEquals("编号为："+finApBill.getString("billno")+"的财务应付单表头冲销单据标识错误",false,finApBill.getBoolean("iswrittenoff"));
        assertEquals("编号为："+finApBill.getString("billno")+"的财务应付单表头已被冲销标识错误",true,finApBill.getBoolean("hadwrittenoff"));
        // 被冲销的两单据和应付单

        VerifyRecordTestChecker.redVerifyRecordCheck(purInBill1Id, finApBillId, false);
        // Both inbound bills feed the same many-to-many payable bill, so each must have its own
        // red verification record against it.
        VerifyRecordTestChecker.redVerifyRecordCheck(purInBill2Id, finApBillId, false);
    }


}
