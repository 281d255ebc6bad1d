/*
 * Tests writing off a payable finance bill that has a premium bill split off from it, run as an
 * ordered chain of test methods. Each scenario builds a source bill, submits and audits its
 * premium bill, writes off the source, and checks settle records, verify records and the write-off
 * bills. It then unaudits the write-off bill and checks the source bill's partly settled amounts.
 * The instance fields carry bill ids and the write-off bill from one @TestMethod step to the next,
 * so the steps only work when run in their numbered order.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

public class AP016_015_ApFinPremium2WriteOffTest extends AbstractJUnitTestPlugIn {
    /**
     * Source bill id, set by tests 1, 3 and 5 and read by the step that follows each; run alone, a
     * later step sees 0 here.
     */
    long srcBillId;
    long premiumBillId;
    /**
     * Write-off bill made from the source bill; the next step unaudits it by its id.
     */
    DynamicObject writeOffBill;

    @TestMethod(1)
    @DisplayName("财务应付-质保金 AND 财务应付-冲销（计划行,人民币数据）")
    @Test
    public void ApFinUnitTest_001() {
        // The third argument is true in tests 1 and 3, whose display names mention plan rows, and
        // false in test 5, whose name mentions material rows.
        DynamicObject finBill = FinApBillTestDataProvider.createFinApPremiumBill("AP016_015_apfin_1", false, true);
        srcBillId = finBill.getLong("id");
        // The premium bill is looked up from the source bill, so it exists only once the source
        // bill has been created.
        premiumBillId = FinApBillTestHelper.getPremiumBillId(srcBillId);

        // 提交+审核质保金单
        OperateOption option = OperateOption.create();
        // Submit runs before audit, so the premium bill is audited before the source bill is
        // written off.
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{premiumBillId}, option);
        OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{premiumBillId}, option);

        // Kept in the field because test 2 unaudits this bill rather than searching for it again.
        writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(srcBillId);

        // 校验数据
        validateData(srcBillId, premiumBillId);
        assertEquals(true, true);
    }

    @TestMethod(2)
    @DisplayName("财务应付-质保金 AND 财务应付-冲销（计划行,人民币数据）")
    @Test
    public void ApFinUnitTest_001_1() {
        //反审核冲销单
        OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, OperateOption.create());
        // Unauditing the write-off bill is expected to undo the write-off, leaving the source bill
        // partly settled as validateFinApBill checks.
        assertEquals("冲销单反审核失败", true, unAudit.isSuccess());
        // 校验财务应付
        validateFinApBill(srcBillId);
        // The premium bill is unaudited before the source bill it was found from, and then the
        // source bill is checked against its initial state.
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{premiumBillId}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{srcBillId}, OperateOption.create());
        FinApBillTestChecker.validateInitialApFin(srcBillId);
    }

    @TestMethod(3)
    @DisplayName("财务应付-质保金 AND 财务应付-冲销（计划行,人民币数据,生成凭证再冲销）")
    @Test
    public void ApFinUnitTest_002() {
        DynamicObject finBill = FinApBillTestDataProvider.createFinApPremiumBill("AP016_015_apfin_2", false, true);
        srcBillId = finBill.getLong("id");
        premiumBillId = FinApBillTestHelper.getPremiumBillId(srcBillId);

        // 提交+审核质保金单
        OperateOption option = OperateOption.create();
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{premiumBillId}, option);
        OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{premiumBillId}, option);

        // Loads the settle records between the source and premium bills and marks them as
        // vouchered, so the write-off in test 4 meets vouchered records.
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{srcBillId}, new Long[]{premiumBillId}, false);
        SettleRecordTestHelper.setIsVoucherToTrue(records);
        assertEquals(true, true);
    }

    @TestMethod(4)
    @DisplayName("财务应付-质保金 AND 财务应付-冲销（计划行,人民币数据,生成凭证再冲销）")
    @Test
    public void ApFinUnitTest_002_1() {
        // Relies on srcBillId and premiumBillId set in test 3 and on its vouchered settle records.
        writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(srcBillId);
        // 校验数据
        validateData(srcBillId, premiumBillId);
        // With vouchered records, the write-off is expected to add red reversal settle records
        // between the source and premium bills instead of only removing the old ones.
        boolean isExists = SettleRecordTestHelper.existsWriteOff(new Long[]{srcBillId}, new Long[]{premiumBillId}, false);
        assertEquals("已生成凭证的结算记录反结算未生成红冲结算记录。",
                true, isExists);
        //反审核冲销单
        OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, OperateOption.create());
        assertEquals("冲销单反审核失败", true, unAudit.isSuccess());
        // 校验应付数据
        validateFinApBill(srcBillId);
        // Unlike tests 2 and 6, the premium bill is expected to refuse unaudit, because its settle
        // records were flagged as vouchered in test 3.
        OperationResult unAudit1 = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{premiumBillId}, OperateOption.create());
        // Reads the first error or validation message, so this check expects the unaudit to report
        // at least one.
        assertEquals(true, unAudit1.getAllErrorOrValidateInfo().get(0).getMessage().contains("已生成凭证，无法反审核。"));
    }

    @TestMethod(5)
    @DisplayName("财务应付-质保金 AND 财务应付-冲销（物料行,人民币数据）")
    @Test
    public void ApFinUnitTest_003() {
        DynamicObject finBill = FinApBillTestDataProvider.createFinApPremiumBill("AP016_015_apfin_3", false, false);
        srcBillId = finBill.getLong("id");
        premiumBillId = FinApBillTestHelper.getPremiumBillId(srcBillId);

        // 提交+审核质保金单
        OperateOption option = OperateOption.create();
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{premiumBillId}, option);
        OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{premiumBillId}, option);

        assertEquals(true, true);
    }

    @TestMethod(6)
    @DisplayName("财务应付-质保金 AND 财务应付-冲销（物料行,人民币数据）")
    @Test
    public void ApFinUnitTest_003_1() {
        // Uses the ids set in test 5 for the material-row bill.
        writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(srcBillId);
        // 校验数据
        validateData(srcBillId, premiumBillId);
        //反审核冲销单
        OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, OperateOption.create());
        assertEquals("冲销单反审核失败", true, unAudit.isSuccess());
        // 校验应付数据
        validateFinApBill(srcBillId);
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{premiumBillId}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{srcBillId}, OperateOption.create());
        FinApBillTestChecker.validateInitialApFin(srcBillId);
    }

    /**
     * Checks that the source bill and the premium bill are each fully handled by their own
     * write-off bill. Each write-off bill id is found from its bill, then the settle records
     * between that pair are checked. Both the source bill and its write-off get true as the third
     * flag, while the premium bill and its write-off get false.
     */
    private void validateData(long srcBillId, long premiumBillId) {

        // 校验源单数据
        FinApBillTestChecker.validateFinishApFin(srcBillId, true, true);
        // Only the source bill's write-off has its verify record checked; the premium side checks
        // settle records only.
        long srcWriterOffId = FinApBillTestHelper.getWriteOffBillId(srcBillId);
        // 校验源单核销记录
        FinApBillTestChecker.validateApFinVerifyRecordData(srcBillId, srcWriterOffId);
        // 校验源单结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{srcBillId}, new Long[]{srcWriterOffId}, false);
        // 校验源单冲销单数据
        FinApBillTestChecker.validateFinishApFin(srcWriterOffId, true, true);

        // 校验质保金单数据
        FinApBillTestChecker.validateFinishApFin(premiumBillId, true, false);
        long premiumWriterOffId = FinApBillTestHelper.getWriteOffBillId(premiumBillId);
        // 校验质保金结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{premiumBillId}, new Long[]{premiumWriterOffId}, false);
        // 校验质保金冲销单数据
        FinApBillTestChecker.validateFinishApFin(premiumWriterOffId, true, false);

        // 校验结算记录
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[]{srcBillId}, new Long[]{premiumBillId}, false);
        // Exactly four settle records are expected between the source and premium bills once both
        // have been written off.
        assertEquals("源财务应付单和质保金的结算记录应该为4条", true, settleRecords.length == 4);
        SettleRecordTestChecker.checkSettleAmtAndJournal(settleRecords);
    }

    /**
     * Expected state of the source bill after its write-off is unaudited, with the premium share
     * still settled.
     */
    private void validateFinApBill(long finBillId) {
        //重新加载单据
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");

        //校验表头单据体字段
        KDAssert.assertEquals("应付单表头结算状态应为部分结算", "partsettle", finBill.getString("settlestatus"));
        // The head amounts of 80 and 20 must equal the sums of the two rows below: 56 + 24 = 80
        // and 14 + 6 = 20.
        FinApBillTestChecker.validateApFinHeadSettleAmt(finBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        FinApBillTestChecker.validateApFinHeadVerifyData(finBill, "10", BigDecimal.valueOf(100));

        //校验明细金额
        DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("detailentry");
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");

        DynamicObject entry = detailEntry.get(0);
        // The first row is 70 in its verify data and splits into 14 + 56 = 70, which is 20 percent
        // and 80 percent of 70.
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry, BigDecimal.valueOf(14), BigDecimal.valueOf(14), BigDecimal.valueOf(56), BigDecimal.valueOf(56));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.valueOf(70));
        FinApBillTestChecker.validateApFinDetailLockAmt(entry, BigDecimal.valueOf(14), BigDecimal.valueOf(56));
        entry = detailEntry.get(1);
        // The second row is 30 and splits the same way, 6 + 24 = 30, which is 20 percent and 80
        // percent of 30.
        FinApBillTestChecker.validateApFinDetailSettleAmt(entry, BigDecimal.valueOf(6), BigDecimal.valueOf(6), BigDecimal.valueOf(24), BigDecimal.valueOf(24));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.valueOf(30));
        FinApBillTestChecker.validateApFinDetailLockAmt(entry, BigDecimal.valueOf(6), BigDecimal.valueOf(24));

        // 校验计划行金额
        FinApBillTestChecker.validateApFinPlanSettleAmt(planEntity.get(0), BigDecimal.valueOf(14), BigDecimal.valueOf(14), BigDecimal.valueOf(56), BigDecimal.valueOf(56));
        // The plan rows carry the same 14/56 and 6/24 splits as the two detail rows, so row 0 and
        // row 1 match in order across both entries.
        FinApBillTestChecker.validateApFinPlanSettleAmt(planEntity.get(1), BigDecimal.valueOf(6), BigDecimal.valueOf(6), BigDecimal.valueOf(24), BigDecimal.valueOf(24));
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0), BigDecimal.valueOf(14), BigDecimal.valueOf(56));
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(1), BigDecimal.valueOf(6), BigDecimal.valueOf(24));
    }

}
