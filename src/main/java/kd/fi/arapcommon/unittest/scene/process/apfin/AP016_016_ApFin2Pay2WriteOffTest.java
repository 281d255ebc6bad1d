/*
 * Tests that a financial payable bill (ap_finapbill) fully pushed down to a payment bill
 * (cas_paybill) can be written off, and that unauditing the write-off undoes it. Each test builds
 * the payable through the data provider, pushes it to a payment bill, and in some cases first
 * marks the settlement records as vouchered. It then runs the write-off and checks the result with
 * validateData. Last, it unaudits the write-off bill and asserts that the source payable is back
 * to its initial state. initData deletes the payment bills under the fixed bill numbers the tests
 * reuse.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

/**
 * Tests run in TestMethod order, and each one builds its own source payable, so no state is shared
 * between them apart from the records left in the database.
 */
public class AP016_016_ApFin2Pay2WriteOffTest extends AbstractJUnitTestPlugIn {
    @Override
    public void initData() {
        super.initData();
        // These numbers match those passed to fullPushPayBill in tests 1 to 3; test 4 passes null,
        // so nothing here matches its payment bill.
        List<String> deletePayBills = Arrays.asList("AP016_016_payBill_1", "AP016_016_payBill_2", "AP016_016_payBill_3");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
    }

    @TestMethod(1)
    @DisplayName("财务应付-付款单 AND 财务应付-冲销（物料行,美元数据）")
    @Test
    public void ApFinUnitTest_001() {
        // 应付单
        DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(false,true,true,true,"AP016_016_apfin_1");
        // The payable id is kept because the write-off, the checks and the final unaudit all refer
        // to the source by id.
        long finpk = finBill.getLong("id");
        // 下推付款单
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill",Collections.singletonList(finBill.getLong("id")),"AP016_016_payBill_1", BigDecimal.valueOf(6.045));

        // 冲销
        DynamicObject writeOffBill =  FinApBillTestHelper.executeAndGetWriteOffBill(finpk);
        // 校验冲销后生成的的数据
        validateData(finpk, writeOffBill,payBills[0].getLong("id"),false);
        // 冲销单反审核
        OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, OperateOption.create());
        // The unaudit must succeed before checking the source, or validateInitialApFin would see
        // the state left by the write-off.
        assertEquals("冲销单反审核失败", true, unAudit.isSuccess());
        // 校验数据数据恢复到初始状态
        FinApBillTestChecker.validateInitialApFin(finpk);
    }
    @TestMethod(2)
    @DisplayName("财务应付-付款单 AND 财务应付-冲销（物料行,美元数据,生成凭证后再冲销）")
    @Test
    public void ApFinUnitTest_002() {
        // 应付单
        DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(false,true,true,true,"AP016_016_apfin_2");
        long finpk = finBill.getLong("id");
        // 下推付款单
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill",Collections.singletonList(finBill.getLong("id")),"AP016_016_payBill_2", BigDecimal.valueOf(6.045));
        // Only the first pushed payment bill is used, so the push is expected to return at least
        // one bill.
        long payBillId = payBills[0].getLong("id");
        // 生成凭证
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{finpk}, new Long[]{payBillId}, false);
        // The settlement records between payable and payment bill are flagged as vouchered before
        // the write-off, so reversing them must produce red settlement records, which the check
        // below asserts.
        SettleRecordTestHelper.setIsVoucherToTrue(records);

        // 冲销
        DynamicObject writeOffBill =  FinApBillTestHelper.executeAndGetWriteOffBill(finpk);
        // 校验冲销后生成的的数据
        validateData(finpk, writeOffBill, payBillId,false);
        // 校验已生成红冲结算记录
        boolean isExists = SettleRecordTestHelper.existsWriteOff(new Long[]{finpk}, new Long[]{payBillId}, false);
        // Without this check, a write-off that deleted vouchered records instead of reversing them
        // would still pass validateData.
        assertEquals("已生成凭证的结算记录反结算未生成红冲结算记录。", true, isExists);
        // 冲销单反审核
        OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, OperateOption.create());
        assertEquals("冲销单反审核失败", true, unAudit.isSuccess());
        // 校验数据数据恢复到初始状态
        FinApBillTestChecker.validateInitialApFin(finpk);
    }

    @TestMethod(3)
    @DisplayName("财务应付-付款单 AND 财务应付-冲销（物料行,美元,合并下推后冲销一个单据）,合并场景需要扩展BOTP支持合并")
    @Test
    public void ApFinUnitTest_003() {
        // 应付单
        DynamicObject finBillOne = FinApBillTestDataProvider.createFinApBill(false,true,true,true,"AP016_016_apfin_3");
        // The second payable is built with a different first-data flag, and both are pushed into
        // the single payment bill "AP016_016_payBill_3".
        DynamicObject finBillTwo = FinApBillTestDataProvider.createFinApBill(false,false,true,true,"AP016_016_apfin_4");
        long finpkOne = finBillOne.getLong("id");
        long finpkTwo = finBillTwo.getLong("id");
        // 下推付款单
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill", Arrays.asList(finpkOne, finpkTwo),"AP016_016_payBill_3", BigDecimal.valueOf(6.045));
        // With two sources merged, payBills[0] is the one payment bill that both payables point
        // to.
        long payBillId = payBills[0].getLong("id");
        // 冲销
        DynamicObject writeOffBill =  FinApBillTestHelper.executeAndGetWriteOffBill(finpkOne);
        // 校验冲销后生成的的数据
        validateData(finpkOne, writeOffBill, payBillId, true);
        // 冲销单反审核
        OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, OperateOption.create());
        // Only finBillOne is written off and restored; finBillTwo stays settled against the
        // payment bill.
        assertEquals("冲销单反审核失败", true, unAudit.isSuccess());
        // 校验数据数据恢复到初始状态
        FinApBillTestChecker.validateInitialApFin(finBillOne);
    }

    @TestMethod(4)
    @DisplayName("财务应付-付款单 AND 财务应付-冲销（计划行,人民币,生成凭证后再冲销）")
    @Test
    public void ApFinUnitTest_004() {
        // 应付单
        DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(true,true,false,true,"AP016_016_apfin_4");
        long finpk = finBill.getLong("id");
        // 下推付款单
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_finapbill",Collections.singletonList(finBill.getLong("id")),null);
        // The three-argument push passes no 6.045 value, unlike the other tests.
        long payBillId = payBills[0].getLong("id");
        // 生成凭证
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{finpk}, new Long[]{payBillId}, false);
        SettleRecordTestHelper.setIsVoucherToTrue(records);
        // 冲销
        DynamicObject writeOffBill =  FinApBillTestHelper.executeAndGetWriteOffBill(finpk);
        // 校验冲销后生成的的数据
        validateData(finpk, writeOffBill, payBillId, false);
        // 校验已生成红冲结算记录
        boolean isExists = SettleRecordTestHelper.existsWriteOff(new Long[]{finpk}, new Long[]{payBillId}, false);
        // As in test 2, vouchered records must be reversed with red settlement records, not
        // removed.
        assertEquals("已生成凭证的结算记录反结算未生成红冲结算记录。", true, isExists);
        // 冲销单反审核
        OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, OperateOption.create());
        assertEquals("冲销单反审核失败", true, unAudit.isSuccess());
        // 校验数据数据恢复到初始状态
        FinApBillTestChecker.validateInitialApFin(finpk);
    }
    /**
     * Shared checks run after a write-off: the source and the write-off bill are finished, the
     * link to the payment bill is broken, and exactly four settlement records remain between
     * source and payment bill. isManyToOne picks the payment bill check. With true, the payment
     * bill still carries rows settled against another payable, so explicit per-row amounts are
     * checked. With false, it must be back to its initial state.
     */
    private void validateData(long finPk, DynamicObject writeOffBill,long payBillId,boolean isManyToOne) {
        // 校验源应付单
        FinApBillTestChecker.validateFinishApFin(finPk, true, true);
        // 校验核销记录
        long writerOffId = writeOffBill.getLong("id");
        // The verify records must link the source payable to the write-off bill id.
        FinApBillTestChecker.validateApFinVerifyRecordData(finPk, writerOffId);
        // 校验结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finPk}, new Long[]{writerOffId}, false);

        // 校验未与付款单 BOTP
        Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills("ap_finapbill", finPk);
        // After the write-off the source payable must no longer have any target bill of type
        // cas_paybill in its BOTP links.
        assertEquals("源财务应付单未与付款单断BOTP关系", false, targetBills.containsKey("cas_paybill"));
        // 校验冲销单
        FinApBillTestChecker.validateFinishApFin(writeOffBill, true, true);
        // 校验结算记录
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[]{finPk}, new Long[]{payBillId}, false);
        // The count of four is fixed for these scenarios; any other number of records between
        // source and payment bill fails the test.
        assertEquals("源财务应付单和付款单的结算记录应该为4条", true, settleRecords.length == 4);
        SettleRecordTestChecker.checkSettleAmtAndJournal(settleRecords);
        // 校验付款单
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        // A merged payment bill cannot return to its initial state because the other payable's
        // settlement remains, so its rows are checked one by one.
        if(isManyToOne){
            validateCasPayBill(payBill);
        }else{
            CasPayBillTestChecker.validateInitialCasPayBill(payBill);
        }
    }
    /**
     * Checks the four entry rows of a payment bill merged from two payables. It fails if fewer
     * than four rows exist. Every row must have zero refund amount. In each amount pair the second
     * value is the first times 6.045, the value passed at push time, for example 70 × 6.045 =
     * 423.15 and 60 × 6.045 = 362.7. Rows 0 and 1 carry their amounts (70, 30) in the later
     * positions. Rows 2 and 3 carry theirs (60, 40) in the earlier positions.
     */
    private void validateCasPayBill(DynamicObject casPayBill) {
        DynamicObjectCollection detailRows = casPayBill.getDynamicObjectCollection("entry");
        DynamicObject detail;

        // 第一行
        detail = detailRows.get(0);
        // Row 0 expects 70 and 423.15 in the last two settle-amount positions, with zeros before
        // them.
        CasPayBillTestChecker.validateCasPayBillDetailRefundAmt(detail,BigDecimal.ZERO );
        CasPayBillTestChecker.validateCasPayDetailLockAmt(detail, BigDecimal.ZERO, BigDecimal.valueOf(70));
        CasPayBillTestChecker.validateCasPayDetailSettleAmt(detail, BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.valueOf(70),BigDecimal.valueOf(423.15));

        // 第二行
        detail = detailRows.get(1);
        CasPayBillTestChecker.validateCasPayBillDetailRefundAmt(detail,BigDecimal.ZERO );
        CasPayBillTestChecker.validateCasPayDetailLockAmt(detail, BigDecimal.ZERO, BigDecimal.valueOf(30));
        CasPayBillTestChecker.validateCasPayDetailSettleAmt(detail, BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.valueOf(30),BigDecimal.valueOf(181.35));

        // 第三行
        detail = detailRows.get(2);
        CasPayBillTestChecker.validateCasPayBillDetailRefundAmt(detail,BigDecimal.ZERO );
        CasPayBillTestChecker.validateCasPayDetailLockAmt(detail, BigDecimal.valueOf(60), BigDecimal.ZERO);
        // 60 × 6.045 = 362.7, matching the same factor as the first rows.
        CasPayBillTestChecker.validateCasPayDetailSettleAmt(detail, BigDecimal.valueOf(60),BigDecimal.valueOf(362.7),BigDecimal.ZERO,BigDecimal.ZERO);

        // 第四行
        detail = detailRows.get(3);
        CasPayBillTestChecker.validateCasPayBillDetailRefundAmt(detail,BigDecimal.ZERO );
        CasPayBillTestChecker.validateCasPayDetailLockAmt(detail, BigDecimal.valueOf(40), BigDecimal.ZERO);
        // 40 × 6.045 = 241.8.
        CasPayBillTestChecker.validateCasPayDetailSettleAmt(detail, BigDecimal.valueOf(40),BigDecimal.valueOf(241.8),BigDecimal.ZERO,BigDecimal.ZERO);
    }
}
