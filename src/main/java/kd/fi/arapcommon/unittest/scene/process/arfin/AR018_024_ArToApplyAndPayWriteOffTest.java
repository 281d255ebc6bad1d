/*
 * Runs a scenario test on the finance receivable bill. A bill with negative amounts is pushed to a
 * payment apply bill and then to a payment bill, and payment is confirmed. The bill is then offset
 * by pushing a red bill, and that red bill is unaudited. `case1` calls the static steps in a fixed
 * order, and each step reloads the receivable bill and asserts its amounts. The receivable id list
 * built in `case1` is shared: the first and last push steps use it, and it also drives settlement
 * checks. Each step depends on the state the step before it leaves behind.
 */
package kd.fi.arapcommon.unittest.scene.process.arfin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

/**
 * Each static step method can be called alone, but the amounts it asserts hold only after the
 * earlier steps of `case1` have run.
 */
public class AR018_024_ArToApplyAndPayWriteOffTest  extends AbstractJUnitTestPlugIn {
    /**
     * These fixed bill numbers serve two purposes: they are written onto the generated bills, and
     * `initData` looks them up to delete leftovers from an earlier run.
     */
    private static String finArBillNo_1 = "AR018_024_FinArBillNo_01";
    private static String payApplyBillNo_1 = "AR018_024_ApplyBillNo_01";
    private static String payBillNo_1 = "AR018_024_PayBillNo_01";
    /**
     * Runs before the test and clears any bills that still carry this scenario's numbers, so
     * repeated runs start from the same empty state.
     */
    @Override
    public void initData() {
        super.initData();
        // 删除测试数据
        FinArBillTestHelper.deleteBill("ar_finarbill", finArBillNo_1);
        FinArBillTestHelper.deleteBill("ap_payapply", payApplyBillNo_1);
        FinArBillTestHelper.deleteBill("cas_paybill", payBillNo_1);
    }

    /**
     * The assertions below depend on each other in sequence; a failure in an early step leaves the
     * later steps checking unexpected state.
     */
    @TestMethod(1)
    @DisplayName("财务应收下推收款单、财务应收单冲销单元测试（计划行结算）")
    @Test
    public void case1(){
        // Holds only the receivable bill id; the first push and the red push use this list as
        // their source.
        List<Long> idList = new ArrayList<>();
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // The AR005 setting is switched on for the plan-init org before the bill is created, so
        // the bill and everything pushed from it use that setting.
        FinArBillTestHelper.setAR005(org.getLong("id"), true);
        // 生成财务应收单
        DynamicObject  finarBillInfo = FinArBillTestHelper.createFinArBill(finArBillNo_1, BigDecimal.valueOf(-2), BigDecimal.valueOf(200),BigDecimal.valueOf(-2), BigDecimal.valueOf(200), false, true);
        Long finArBillId = finarBillInfo.getLong("id");
        idList.add(finArBillId);
        // 下推付款申请单、付款单，并转为审核状态
        DynamicObject payBillInfo = finArPushPayBill_1(finArBillId, idList);
        // 校验单据是否处于在途状态
        writeOff_1(finArBillId);
        // Confirming payment is the step that makes the expected amounts change from the
        // in-transit values to fully settled ones.
        pay_1(finArBillId, idList, payBillInfo);
        // 执行冲销
        DynamicObject red_finArBillInfo = writeOff_2(finArBillId, idList);
        unAuditRedBill_1(finArBillId, red_finArBillInfo);
    }

    /**
     * Undoes the offset: it unaudits the red bill, waits, then expects the original bill's amounts
     * to return to the values `pay_1` asserted.
     */
    public static void unAuditRedBill_1(Long finArBillId, DynamicObject red_finArBillInfo){
        // 反审核红字
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new DynamicObject[]{red_finArBillInfo}, OperateOption.create());
        assertEquals("反审核红字应收单失败。原因：" + unauditResult.getMessage(), true, unauditResult.isSuccess());
        // Gives any follow-up processing from the unaudit time to finish before the bill is
        // reloaded; without the wait, the checks below could read stale amounts.
        try {
            Thread.sleep(5000);
        } catch (Exception e) {

        }

        DynamicObject arBillInfo = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // 校验应收明细
        DynamicObjectCollection detailEntryCol = arBillInfo.getDynamicObjectCollection("entry");
        DynamicObject detailEntry = detailEntryCol.get(0);
        // Both detail rows expect -200 in all six columns, the same as after payment, so the
        // offset has been fully reverted.
        FinArBillTestChecker.checkArDetailAmt(detailEntry,  BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200),BigDecimal.valueOf(-200), BigDecimal.valueOf(-200),BigDecimal.valueOf(-200));
        DynamicObject detailEntry_2 = detailEntryCol.get(1);
        FinArBillTestChecker.checkArDetailAmt(detailEntry_2,  BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200),BigDecimal.valueOf(-200), BigDecimal.valueOf(-200),BigDecimal.valueOf(-200));

        // 校验计划行
        DynamicObjectCollection planEntryCol = arBillInfo.getDynamicObjectCollection("planentity");
        DynamicObject planEntry = planEntryCol.get(0);
        // Each plan-row figure is the sum of the two detail rows: -200 + -200 = -400.
        FinArBillTestChecker.checkArPlanAmt(planEntry,BigDecimal.valueOf(-400), BigDecimal.valueOf(-400), BigDecimal.valueOf(-400),BigDecimal.valueOf(-400), BigDecimal.valueOf(-400),BigDecimal.valueOf(-400));

        // 校验结算信息 红字关联
        FinArBillTestChecker.checkSettleAmt(false, true, Collections.singletonList(finArBillId),
                finArBillId, planEntry.getLong("id"), BigDecimal.valueOf(-400), BigDecimal.valueOf(-400));
    }

    /**
     * 执行冲销
     */
    public static DynamicObject writeOff_2(Long finArBillId, List<Long> idList){
        // Pushes the receivable bill into a new receivable bill through a fixed conversion rule.
        // The first result is taken as the red bill and saved through the normal save operation,
        // which runs the operation's own validation.
        List<DynamicObject> list = BOTPHelper.push("ar_finarbill", "ar_finarbill","516550166468103168", idList);
        DynamicObject red_finArBillInfo = list.get(0);
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ar_finarbill", new DynamicObject[]{red_finArBillInfo}, OperateOption.create());
        assertEquals("红字应收单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());

        DynamicObject arBillInfo = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // 校验应收明细
        DynamicObjectCollection detailEntryCol = arBillInfo.getDynamicObjectCollection("entry");
        DynamicObject detailEntry = detailEntryCol.get(0);
        // After the red bill is saved, the first three columns double from -200 to -400 and the
        // last three drop to 0 for each detail row.
        FinArBillTestChecker.checkArDetailAmt(detailEntry,  BigDecimal.valueOf(-400), BigDecimal.valueOf(-400), BigDecimal.valueOf(-400),BigDecimal.valueOf(0), BigDecimal.valueOf(0),BigDecimal.valueOf(0));
        DynamicObject detailEntry_2 = detailEntryCol.get(1);
        FinArBillTestChecker.checkArDetailAmt(detailEntry_2,  BigDecimal.valueOf(-400), BigDecimal.valueOf(-400), BigDecimal.valueOf(-400),BigDecimal.valueOf(0), BigDecimal.valueOf(0),BigDecimal.valueOf(0));

        // 校验计划行
        DynamicObjectCollection planEntryCol = arBillInfo.getDynamicObjectCollection("planentity");
        DynamicObject planEntry = planEntryCol.get(0);
        // The plan row again sums both detail rows, giving -400 + -400 = -800 and 0 + 0 = 0.
        FinArBillTestChecker.checkArPlanAmt(planEntry,BigDecimal.valueOf(-800), BigDecimal.valueOf(-800), BigDecimal.valueOf(-800),BigDecimal.valueOf(0), BigDecimal.valueOf(0),BigDecimal.valueOf(0));

        FinArBillTestChecker.checkSettleAmt(false, true, idList,
                finArBillId, planEntry.getLong("id"), BigDecimal.valueOf(-800), BigDecimal.valueOf(-800));


        // 校验核销信息
        FinArBillTestChecker.checkArVerifyAmt(arBillInfo, BigDecimal.valueOf(0), BigDecimal.valueOf(-400), BigDecimal.valueOf(0),
                BigDecimal.valueOf(-2), BigDecimal.valueOf(0), BigDecimal.valueOf(-400), BigDecimal.valueOf(0),
                BigDecimal.valueOf(-2), BigDecimal.valueOf(0));
        return red_finArBillInfo;
    }

    /**
     * Confirms payment on the pay bill, then checks that the receivable bill is fully settled.
     */
    public static void pay_1(Long finArBillId,List<Long> idList,  DynamicObject payBillInfo){
        // 付款单确认付款
        OperationResult receivingrecResult = OperationServiceHelper.executeOperate("pay","cas_paybill",new DynamicObject[]{payBillInfo},OperateOption.create());
        assertEquals("付款单[" + payBillNo_1 + "]确认付款失败。原因：" + receivingrecResult.getMessage(), true, receivingrecResult.isSuccess());

        // Waits so that settlement triggered by the pay operation can be applied before the
        // receivable bill is reloaded.
        try {
            Thread.sleep(5000);
        } catch (Exception e) {

        }
        DynamicObject arBillInfo = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // 校验应收明细
        DynamicObjectCollection detailEntryCol = arBillInfo.getDynamicObjectCollection("entry");
        DynamicObject detailEntry = detailEntryCol.get(0);
        // All six detail columns now expect -200, so the in-transit difference seen after the push
        // has been closed.
        FinArBillTestChecker.checkArDetailAmt(detailEntry,  BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200),BigDecimal.valueOf(-200), BigDecimal.valueOf(-200),BigDecimal.valueOf(-200));
        DynamicObject detailEntry_2 = detailEntryCol.get(1);
        FinArBillTestChecker.checkArDetailAmt(detailEntry_2,  BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200),BigDecimal.valueOf(-200), BigDecimal.valueOf(-200),BigDecimal.valueOf(-200));

        // 校验计划行
        DynamicObjectCollection planEntryCol = arBillInfo.getDynamicObjectCollection("planentity");
        DynamicObject planEntry = planEntryCol.get(0);
        FinArBillTestChecker.checkArPlanAmt(planEntry,BigDecimal.valueOf(-400), BigDecimal.valueOf(-400), BigDecimal.valueOf(-400),BigDecimal.valueOf(-400), BigDecimal.valueOf(-400),BigDecimal.valueOf(-400));
        // 校验结算信息
        FinArBillTestChecker.checkSettleAmt(false, true, idList,
                finArBillId, planEntry.getLong("id"), BigDecimal.valueOf(-400), BigDecimal.valueOf(-400));

        // 生成凭证，测试代码进行处理
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[]{finArBillId}, new Long[]{payBillInfo.getLong("id")}, true);
        SettleRecordTestHelper.setIsVoucherToTrue(settleRecords);
    }

    /**
     * Checks that every detail row is in transit, meaning its locked amount differs from its
     * settled amount. No write-off is attempted here.
     */
    public static void writeOff_1(Long finArBillId){
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        DynamicObjectCollection entryCol = billInfo.getDynamicObjectCollection("entry");
        for (DynamicObject entryInfo : entryCol) {
            BigDecimal lockedAmt = entryInfo.getBigDecimal("e_lockedamt");
            BigDecimal settledAmt = entryInfo.getBigDecimal("e_settledamt");
            // A null on either amount counts as not in transit, so the assertion then fails.
            boolean isOnTheWay = lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0;
            KDAssert.assertEquals("应收单据[" + finArBillNo_1 + "]处于在途状态，应该不允许冲销！", true, isOnTheWay);
        }
    }

    /**
     * Builds the payment chain for the receivable bill: apply bill, then pay bill, each saved and
     * then forced to status C. It then checks the receivable amounts while the payment is still
     * unconfirmed.
     */
    public static DynamicObject finArPushPayBill_1(Long finarBillId, List<Long> idList){
        List<DynamicObject> list = BOTPHelper.push("ar_finarbill", "ap_payapply", "753390670084846592", idList);
        DynamicObject payApplyBillInfo = list.get(0);
        // Sets 400 on each of the two apply entries, which assumes the push produced at least two
        // entries. The -400 values expected in the last two detail columns below match this 400 in
        // magnitude.
        PayApplyBillTestHelper.setEntryAmt(payApplyBillInfo, new BigDecimal[]{BigDecimal.valueOf(400), BigDecimal.valueOf(400)});
        payApplyBillInfo.set("billno", payApplyBillNo_1);
        DynamicObjectCollection entryCol = payApplyBillInfo.getDynamicObjectCollection("entry");
        DynamicObject entryInfo = entryCol.get(0);
        // A payment type is filled in only on the first entry before saving.
        entryInfo.set("e_paymenttype", BaseDataTestProvider.getPaymentType());

        // 保存付款申请单
        OperationResult saveResult_1 = OperationServiceHelper.executeOperate("save", "ap_payapply", new DynamicObject[]{payApplyBillInfo}, OperateOption.create());
        assertEquals("应收单下推付款申请单，付款申请单保存失败。原因：" + saveResult_1.getMessage(), true, saveResult_1.isSuccess());
        // Reloads after saving so that the status change is applied to the stored bill with its
        // generated id and fields.
        payApplyBillInfo = BusinessDataServiceHelper.loadSingle(payApplyBillInfo.getLong("id"), "ap_payapply");
        // 转审核状态
        payApplyBillInfo.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{payApplyBillInfo});

        List<Long> applyIds = new ArrayList<>();
        applyIds.add((payApplyBillInfo.getLong("id")));
        // The pay bill is pushed from the saved apply bill's id, not from the receivable bill.
        List<DynamicObject> payBillList = BOTPHelper.push("ap_payapply", "cas_paybill", "670682874575363072", applyIds);
        DynamicObject payBillInfo = payBillList.get(0);
        payBillInfo.set("billno", payBillNo_1);

        // 保存付款单
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "cas_paybill", new DynamicObject[]{payBillInfo}, OperateOption.create());
        assertEquals("应收单下推付款单，付款单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());

        // The same reload-then-force-status pattern as the apply bill is used for the pay bill.
        payBillInfo = BusinessDataServiceHelper.loadSingle(payBillInfo.getLong("id"), "cas_paybill");
        // 转审核状态
        payBillInfo.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{payBillInfo});
        DynamicObject arBillInfo = BusinessDataServiceHelper.loadSingle(finarBillId, "ar_finarbill");

        // 校验应收明细
        DynamicObjectCollection detailEntryCol = arBillInfo.getDynamicObjectCollection("entry");
        DynamicObject detailEntry = detailEntryCol.get(0);
        // Each detail row expects -200, 0, 0, -200, -400, -400; the two zeros mark amounts not yet
        // settled because payment has not been confirmed.
        FinArBillTestChecker.checkArDetailAmt(detailEntry,  BigDecimal.valueOf(-200), BigDecimal.valueOf(0), BigDecimal.valueOf(0),BigDecimal.valueOf(-200), BigDecimal.valueOf(-400),BigDecimal.valueOf(-400));
        DynamicObject detailEntry_2 = detailEntryCol.get(1);
        FinArBillTestChecker.checkArDetailAmt(detailEntry_2,  BigDecimal.valueOf(-200), BigDecimal.valueOf(0), BigDecimal.valueOf(0),BigDecimal.valueOf(-200), BigDecimal.valueOf(-400),BigDecimal.valueOf(-400));

        // 校验计划行
        DynamicObjectCollection planEntryCol = arBillInfo.getDynamicObjectCollection("planentity");
        DynamicObject planEntry = planEntryCol.get(0);
        // The plan row expects twice each detail value: -200 × 2 = -400 and -400 × 2 = -800.
        FinArBillTestChecker.checkArPlanAmt(planEntry,BigDecimal.valueOf(-400), BigDecimal.valueOf(0), BigDecimal.valueOf(0),BigDecimal.valueOf(-400), BigDecimal.valueOf(-800),BigDecimal.valueOf(-800));
        return payBillInfo;
    }
}
