/*
 * Tests a payable finance bill that spawns a second premium bill when it is created. Each test
 * drives that premium bill through submit and audit, then unaudits it, unaudits the source or
 * writes the source off. initData first sets the "ap_auditpre" parameter to false for two orgs.
 * After every operation the bills are reloaded from storage and checked field by field by the
 * private validate helpers, whose expected amounts switch on whether the premium bill is audited.
 * Steps run in a fixed order: submit before audit, and the premium bill's unaudit before the
 * source's unaudit.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;

import org.junit.Test;

public class AP016_004_ApFinPremiumTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        // One entry only; the same map is applied to both the plan init org and the detail init
        // org, so both get the same setting.
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("ap_auditpre", false);
        SystemParameterHelper.setSystemParameter(false, BaseDataTestProvider.getPlanInitOrg().getLong("id"), paramMap);
        SystemParameterHelper.setSystemParameter(false, BaseDataTestProvider.getDetailInitOrg().getLong("id"), paramMap);
        // Drops thread-cached data so the parameter values just written are read afresh by the
        // tests in this thread.
        ThreadCache.clear();
    }

    @DisplayName("财务应付->财务应付（质保金）(物料行结算正负分录异币别复杂数据)")
    @TestMethod(1)
    @Test
    public void ApFinUnitTest_004_1() {
        // 新增应付转拨单（质保金）的数据源单据
        DynamicObject finBill = FinApBillTestDataProvider.createFinApPremiumBill("AP016_004_apfin_1", true, true);
        // The premium bill is produced as part of creating the source bill, so its id is looked up
        // from the source id rather than returned by an operation here.
        long srcBillId = finBill.getLong("id");
        long premiumBillId = FinApBillTestHelper.getPremiumBillId(srcBillId);
        // 验证数据源
        finBill = BusinessDataServiceHelper.loadSingle(srcBillId, "ap_finapbill");
        DynamicObject premiumBill = BusinessDataServiceHelper.loadSingle(premiumBillId, "ap_finapbill");
        // Before the premium bill is audited, the source must still be unsettled with its full
        // amounts open.
        validateComplexSrcBill(finBill, premiumBillId, false);
        validateComplexPremiumBill(premiumBill);

        // 提交
        OperateOption option = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{premiumBillId}, option);
        // Each result is asserted before the next step, since later steps and checks depend on the
        // previous operation having succeeded.
        OperationHelper.assertResult(operationResult);
        // 审核
        operationResult = OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{premiumBillId}, option);
        OperationHelper.assertResult(operationResult);
        // Both bills are reloaded because auditing the premium bill writes settlement data back
        // onto the source.
        premiumBill = BusinessDataServiceHelper.loadSingle(premiumBillId, "ap_finapbill");
        finBill = BusinessDataServiceHelper.loadSingle(srcBillId, "ap_finapbill");
        FinApBillTestChecker.validateApFinJournalData(premiumBill);
        // After audit the source is expected to be partly settled by the premium amount, and the
        // settle records are checked as well.
        validateComplexSrcBill(finBill, premiumBillId, true);
        // 反审核
        operationResult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{premiumBillId}, option);
        OperationHelper.assertResult(operationResult);
        finBill = BusinessDataServiceHelper.loadSingle(srcBillId, "ap_finapbill");
        validateComplexSrcBill(finBill, premiumBillId, false);
        // 数据源反审核
        operationResult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{srcBillId}, option);
        OperationHelper.assertResult(operationResult);
        finBill = BusinessDataServiceHelper.loadSingle(srcBillId, "ap_finapbill");
        // Confirms the source is back in its initial state after the whole round trip.
        FinApBillTestChecker.validateInitialApFin(finBill);
    }

    @DisplayName("财务应付->财务应付（质保金）(计划行结算简单数据)")
    @TestMethod(2)
    @Test
    public void ApFinUnitTest_004_2() {
        // 新增应付转拨单（质保金）的数据源单据
        DynamicObject finBill = FinApBillTestDataProvider.createFinApPremiumBill("AP016_004_apfin_2", false, true);
        long srcBillId = finBill.getLong("id");
        long premiumBillId = FinApBillTestHelper.getPremiumBillId(srcBillId);
        // 验证数据源
        finBill = BusinessDataServiceHelper.loadSingle(srcBillId, "ap_finapbill");
        // Unlike the first test, the premium bill itself is not validated here, only the source.
        validateSimpleSrcBill(finBill, premiumBillId, false);

        // 提交
        OperateOption option = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{premiumBillId}, option);
        OperationHelper.assertResult(operationResult);
        // 审核
        operationResult = OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{premiumBillId}, option);
        OperationHelper.assertResult(operationResult);
        finBill = BusinessDataServiceHelper.loadSingle(srcBillId, "ap_finapbill");
        DynamicObject premiumBill = BusinessDataServiceHelper.loadSingle(premiumBillId, "ap_finapbill");
        FinApBillTestChecker.validateApFinJournalData(premiumBill);
        validateSimpleSrcBill(finBill, premiumBillId, true);
        // 反审核
        operationResult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{premiumBillId}, option);
        OperationHelper.assertResult(operationResult);
        finBill = BusinessDataServiceHelper.loadSingle(srcBillId, "ap_finapbill");
        validateSimpleSrcBill(finBill, premiumBillId, false);
        // 数据源反审核
        operationResult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{srcBillId}, option);
        OperationHelper.assertResult(operationResult);
        finBill = BusinessDataServiceHelper.loadSingle(srcBillId, "ap_finapbill");
        FinApBillTestChecker.validateInitialApFin(finBill);
    }

    @DisplayName("财务应付->财务应付（质保金）->应付单冲销 ")
    @TestMethod(3)
    @Test
    public void ApFinUnitTest_004_3() {
        // 新增应付转拨单（质保金）的数据源单据
        DynamicObject finBill = FinApBillTestDataProvider.createFinApPremiumBill("AP016_004_apfin_3", false, false);
        long srcBillId = finBill.getLong("id");
        long premiumBillId = FinApBillTestHelper.getPremiumBillId(srcBillId);
        // 提交
        OperateOption option = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{premiumBillId}, option);
        OperationHelper.assertResult(operationResult);
        // 审核
        operationResult = OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{premiumBillId}, option);
        OperationHelper.assertResult(operationResult);

        // 应付单冲销
        DynamicObject writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(srcBillId);
        FinApBillTestChecker.validateFinishApFin(srcBillId, true, true);
        // 应付单冲销反审核
        operationResult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, option);
        OperationHelper.assertResult(operationResult);
        finBill = BusinessDataServiceHelper.loadSingle(srcBillId, "ap_finapbill");
        validateSimpleSrcBill(finBill, premiumBillId, true);
    }

    /**
     * Expected values for a source of 100 split 70 and 30 across two detail rows and two plan
     * rows. The premium bill takes 20 percent of each row: 14 of 70 and 6 of 30, 20 in total. Each
     * pair of amounts is equal here, unlike the complex case.
     */
    private void validateSimpleSrcBill(DynamicObject srcBill, long premiumBillId, boolean isAudit) {
        // 校验单头
        if (isAudit) {
            // Audited head: 100 minus the premium 20 gives the 80 pair, and the premium 20 shows
            // as the 20 pair.
            assertEquals("源单应为部分结算", "partsettle", srcBill.getString("settlestatus"));
            FinApBillTestChecker.validateApFinHeadSettleAmt(srcBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        } else {
            assertEquals("源单应为未结算", "unsettle", srcBill.getString("settlestatus"));
            FinApBillTestChecker.validateApFinHeadSettleAmt(srcBill, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);
        }
        // 校验明细分录
        DynamicObjectCollection detailEntry = srcBill.getDynamicObjectCollection("detailentry");
        if (isAudit) {
            // The first two values stay 14 and 56 in both states. The other four move from 0, 0,
            // 70, 70 before audit to 14, 14, 56, 56 after, so 14 of row 0 is settled and 56 stays
            // open.
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0), BigDecimal.valueOf(14), BigDecimal.valueOf(56), BigDecimal.valueOf(14), BigDecimal.valueOf(14),
                BigDecimal.valueOf(56), BigDecimal.valueOf(56));
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(1), BigDecimal.valueOf(6), BigDecimal.valueOf(24), BigDecimal.valueOf(6), BigDecimal.valueOf(6),
                BigDecimal.valueOf(24), BigDecimal.valueOf(24));
        } else {
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0), BigDecimal.valueOf(14), BigDecimal.valueOf(56), BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.valueOf(70), BigDecimal.valueOf(70));
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(1), BigDecimal.valueOf(6), BigDecimal.valueOf(24), BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        }

        // 校验计划行
        DynamicObjectCollection planEntity = srcBill.getDynamicObjectCollection("planentity");
        // Plan rows mirror the detail rows: 70 and 30 totals, with the same 14 and 6 premium
        // shares settled only after audit.
        if (isAudit) {
            FinApBillTestChecker.validateApFinPlanEntry(planEntity.get(0), BigDecimal.valueOf(70), BigDecimal.valueOf(70), BigDecimal.valueOf(14), BigDecimal.valueOf(56),
                BigDecimal.valueOf(14), BigDecimal.valueOf(14), BigDecimal.valueOf(56), BigDecimal.valueOf(56));
            FinApBillTestChecker.validateApFinPlanEntry(planEntity.get(1), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(6), BigDecimal.valueOf(24),
                BigDecimal.valueOf(6), BigDecimal.valueOf(6), BigDecimal.valueOf(24), BigDecimal.valueOf(24));
        } else {
            FinApBillTestChecker.validateApFinPlanEntry(planEntity.get(0), BigDecimal.valueOf(70), BigDecimal.valueOf(70), BigDecimal.valueOf(14), BigDecimal.valueOf(56), BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.valueOf(70), BigDecimal.valueOf(70));
            FinApBillTestChecker.validateApFinPlanEntry(planEntity.get(1), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(6), BigDecimal.valueOf(24), BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        }

        // Settle records are only checked once audited; before that no settlement between the two
        // bills is expected.
        if (isAudit) {
            // 校验结算记录的结算信息
            SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{srcBill.getLong("id")}, new Long[]{premiumBillId}, false);
        }
    }

    /**
     * Expected values for a source whose two detail rows are positive and negative, 60 and -40,
     * netting to 20. In each pair the second amount is the first times 6.045: 20 gives 120.9 and 4
     * gives 24.18.
     */
    private void validateComplexSrcBill(DynamicObject srcBill, long premiumBillId, boolean isAudit) {
        // 校验单头
        if (isAudit) {
            assertEquals("源单应为部分结算", "partsettle", srcBill.getString("settlestatus"));
            // Audited head: 20 minus the premium 4 leaves 16 (96.72) open, and 4 (24.18) shows
            // settled.
            FinApBillTestChecker.validateApFinHeadSettleAmt(srcBill, BigDecimal.valueOf(16), BigDecimal.valueOf(96.72), BigDecimal.valueOf(4), BigDecimal.valueOf(24.18));
        } else {
            assertEquals("源单应为未结算", "unsettle", srcBill.getString("settlestatus"));
            FinApBillTestChecker.validateApFinHeadSettleAmt(srcBill, BigDecimal.valueOf(20), BigDecimal.valueOf(120.9), BigDecimal.ZERO, BigDecimal.ZERO);
        }
        // 校验明细分录
        DynamicObjectCollection detailEntry = srcBill.getDynamicObjectCollection("detailentry");
        if (isAudit) {
            // The positive row's premium share is 12 of 60, and 12 × 6.045 = 72.54 is settled. The
            // open 48 matches 48 × 6.045 = 290.16.
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0), BigDecimal.valueOf(12), BigDecimal.valueOf(48), BigDecimal.valueOf(12), BigDecimal.valueOf(72.54),
                BigDecimal.valueOf(48), BigDecimal.valueOf(290.16));
            // The negative row carries a negative share: -8 of -40, settled at -48.36. Netting 12
            // and -8 gives the premium 4.
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(1), BigDecimal.valueOf(-8), BigDecimal.valueOf(-32), BigDecimal.valueOf(-8), BigDecimal.valueOf(-48.36),
                BigDecimal.valueOf(-32), BigDecimal.valueOf(-193.44));
        } else {
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0), BigDecimal.valueOf(12), BigDecimal.valueOf(48), BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.valueOf(60), BigDecimal.valueOf(362.7));
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(1), BigDecimal.valueOf(-8), BigDecimal.valueOf(-32), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(
                -40), BigDecimal.valueOf(-241.8));
        }

        // 校验计划行
        DynamicObjectCollection planEntity = srcBill.getDynamicObjectCollection("planentity");
        // The complex source has only one plan row, holding the net 20 (120.9) with the 4 and 16
        // split.
        if (isAudit) {
            FinApBillTestChecker.validateApFinPlanEntry(planEntity.get(0), BigDecimal.valueOf(20), BigDecimal.valueOf(120.9), BigDecimal.valueOf(4), BigDecimal.valueOf(16), BigDecimal.valueOf(4),
                BigDecimal.valueOf(24.18), BigDecimal.valueOf(16), BigDecimal.valueOf(96.72));
        } else {
            FinApBillTestChecker.validateApFinPlanEntry(planEntity.get(0), BigDecimal.valueOf(20), BigDecimal.valueOf(120.9), BigDecimal.valueOf(4), BigDecimal.valueOf(16), BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.valueOf(20), BigDecimal.valueOf(120.9));
        }

        if (isAudit) {
            // 校验结算记录的结算信息
            SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{srcBill.getLong("id")}, new Long[]{premiumBillId}, false);
        }
    }

    /**
     * Checked once, right after creation and before submit. The premium bill must carry the net
     * premium of 4 (24.18) fully unsettled in its header, its single detail row and its first plan
     * row.
     */
    private void validateComplexPremiumBill(DynamicObject premiumBill) {
        // Status "A" is expected because the premium bill has not been submitted yet.
        assertEquals("转付单非暂存态", "A", premiumBill.getString("billstatus"));
        // 校验单头
        FinApBillTestChecker.validateApFinHeadAmt(premiumBill, BigDecimal.valueOf(4), BigDecimal.valueOf(24.18), BigDecimal.ZERO, BigDecimal.valueOf(4), BigDecimal.valueOf(24.18));
        FinApBillTestChecker.validateApFinHeadSettleAmt(premiumBill, BigDecimal.valueOf(4), BigDecimal.valueOf(24.18), BigDecimal.ZERO, BigDecimal.ZERO);
        // 校验明细分录
        DynamicObjectCollection detailEntry = premiumBill.getDynamicObjectCollection("detailentry");
        // The two source detail rows, 12 and -8, must be combined into one premium row of 4 rather
        // than copied row by row.
        assertEquals("质保金分录必须为单行", true, detailEntry.size() == 1);
        FinApBillTestChecker.validateApFinDetailData(detailEntry.get(0), BigDecimal.valueOf(1), BigDecimal.valueOf(4), BigDecimal.ZERO, BigDecimal.valueOf(4), BigDecimal.valueOf(24.18),
            BigDecimal.valueOf(4), BigDecimal.valueOf(24.18));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0), BigDecimal.ZERO, BigDecimal.valueOf(4), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(4),
            BigDecimal.valueOf(24.18));

        // 校验计划行
        DynamicObjectCollection planEntity = premiumBill.getDynamicObjectCollection("planentity");
        // The plan row holds the whole 4 (24.18) as open, with zero settled.
        FinApBillTestChecker.validateApFinPlanEntry(planEntity.get(0), BigDecimal.valueOf(4), BigDecimal.valueOf(24.18), BigDecimal.ZERO, BigDecimal.valueOf(4), BigDecimal.ZERO, BigDecimal.ZERO,
            BigDecimal.valueOf(4), BigDecimal.valueOf(24.18));
    }
}
