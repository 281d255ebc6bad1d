/*
 * Test helper that pushes source bills into payment applications (ap_payapply) through BOTP and
 * returns them reloaded from the database. It can first drop or halve rows on the first pushed
 * bill, then fills the organisations and payment type, saves, and optionally renames the bill
 * number. It then submits, or submits and audits, according to the requested status. Separate
 * helpers halve approved amounts and re-audit, or set row amounts from an array without saving.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 付款申请单辅助类
 *
 */
public class PayApplyBillTestHelper {
    public static DynamicObject[] pushPayApplyBill(String sourceEntity, List<Long> srcIds, String applyNo){
        // Status "C" both submits and audits the saved bills.
        return pushPayApplyBill(sourceEntity, srcIds, "C", applyNo);
    }

    public static DynamicObject[] pushPayApplyBill(String sourceEntity, List<Long> srcIds, String billStatus, String applyNo){
        // With 999999 as the amount, a row is removed only if its payment amount equals exactly
        // that value; every other row is halved.
        return pushPayApplyBill(BigDecimal.valueOf(999999L), sourceEntity, srcIds, billStatus, applyNo);
    }

    public static DynamicObject[] pushPayApplyBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds, String applyNo){
        return pushPayApplyBill(deleteAmt, sourceEntity, srcIds, "C", applyNo);
    }

    public static DynamicObject[] fullPushPayApply(String sourceEntity, List<Long> srcIds, String applyNo){
        // A null amount skips the drop-and-halve block, so the pushed amounts are saved unchanged.
        return pushPayApplyBill(null, sourceEntity, srcIds, "C", applyNo);
    }

    public static DynamicObject[] pushPayApplyBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds, String billStatus, String applyNo){
        // Only the first pushed bill is adjusted, though all pushed bills are saved and processed;
        // an empty push result fails at index 0.
        List<DynamicObject> applyBills = BOTPHelper.push(sourceEntity, "ap_payapply", srcIds);
        DynamicObject[] applyBillArray = applyBills.toArray(new DynamicObject[0]);
        DynamicObject applyBill = applyBillArray[0];
        DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
        // Zero is treated like null, so no row is removed or halved.
        if(deleteAmt != null && BigDecimal.ZERO.compareTo(deleteAmt) != 0){
            int precision = applyBill.getDynamicObject("settlecurrency").getInt("amtprecision");
            //先中间删除一行，然后修改其他数据为原来1/2
            BigDecimal headAmt = BigDecimal.ZERO;
            BigDecimal headLocalAmt = BigDecimal.ZERO;
            // Iterating from the end lets entry.remove(i) run without shifting rows that have not
            // been visited yet.
            for(int i = entry.size() - 1; i >= 0; i--){
                DynamicObject row = entry.get(i);
                // compareTo ignores scale, so 999999 and 999999.00 both match.
                if(deleteAmt.compareTo(row.getBigDecimal("e_payamount")) == 0){
                    entry.remove(i);
                    continue;
                }
                // Halving always terminates, so no rounding is needed here (101.5 gives 50.75),
                // but the scale may grow by one digit; e_payamount itself is left unchanged.
                BigDecimal changeAmt = row.getBigDecimal("e_payamount").divide(BigDecimal.valueOf(2));
                // Local amount is the halved amount times the header rate, rounded to the
                // settlement currency precision; for example, 50.75 at rate 6.5 with precision 2
                // gives 329.875, rounded to 329.88.
                BigDecimal changeLocalAmt = changeAmt.multiply(applyBill.getBigDecimal("exchangerate")).setScale(precision, RoundingMode.HALF_UP);
                row.set("e_applyamount", changeAmt);
                row.set("e_approvedamt", changeAmt);
                row.set("e_appseleamount", changeLocalAmt);
                row.set("e_approvedseleamt", changeLocalAmt);
                headAmt = headAmt.add(changeAmt);
                headLocalAmt = headLocalAmt.add(changeLocalAmt);
            }
            // Header totals are rebuilt from the kept, halved rows only, so removed rows no longer
            // count.
            applyBill.set("applyamount", headAmt);
            applyBill.set("approvalamount", headAmt);
            applyBill.set("appseleamount", headLocalAmt);
            applyBill.set("aprseleamount", headLocalAmt);
        }
        // Orgs and payment type are filled before the save, so the saved bills carry them.
        fillValueInPayApply(applyBillArray);
        OperateOption option = OperateOption.create();
        OperationResult save = OperationServiceHelper.executeOperate("save", "ap_payapply", applyBillArray, option);
        OperationHelper.assertResult(save);
        // Ids are read only after the save operation, so they are available for the reload, submit
        // and audit steps.
        Long[] applyIds = Arrays.stream(applyBillArray).map(apply -> apply.getLong("id")).toArray(Long[]::new);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ap_payapply");
        // The bill number is changed by a plain save after the save operation; only the first
        // reloaded bill is renamed.
        if(EmptyUtils.isNotEmpty(applyNo)){
            applyBillArray = BusinessDataServiceHelper.load(applyIds, entityType);
            applyBillArray[0].set("billno", applyNo);
            SaveServiceHelper.save(applyBillArray);
        }
        // "B" stops after submit, "C" continues to audit, and any other status leaves the bills
        // saved only.
        if("B".equals(billStatus) || "C".equals(billStatus)){
            OperationResult submit = OperationServiceHelper.executeOperate("submit", "ap_payapply", applyIds, option);
            // The submit result is asserted only after a three-second pause; an interrupt is
            // swallowed and the assertion still runs.
            try {//线程休息片刻
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            OperationHelper.assertResult(submit);
        }
        if("C".equals(billStatus)){
            OperationResult audit = OperationServiceHelper.executeOperate("audit", "ap_payapply", applyIds, option);
            OperationHelper.assertResult(audit);
        }

        // The bills are reloaded so the caller sees the persisted state after every operation that
        // ran.
        return BusinessDataServiceHelper.load(applyIds, entityType);
    }

    /**
     * Halves the approved and approved-local amounts on the first bill's rows, rebuilds its header
     * approval totals from them, then audits all given bills. The local half is divided directly,
     * not recomputed from the rate (100.00 gives 50.00), and apply amounts are not touched.
     */
    public static void changeApprovedAmt(DynamicObject[] applyBills) {
        BigDecimal approvalamount = BigDecimal.ZERO;
        BigDecimal aprseleamount = BigDecimal.ZERO;
        DynamicObjectCollection entry = applyBills[0].getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            BigDecimal changeAmt = row.getBigDecimal("e_approvedamt").divide(BigDecimal.valueOf(2));
            BigDecimal changeLocalAmt = row.getBigDecimal("e_approvedseleamt").divide(BigDecimal.valueOf(2));
            row.set("e_approvedamt", changeAmt);
            row.set("e_approvedseleamt", changeLocalAmt);
            approvalamount = approvalamount.add(changeAmt);
            aprseleamount = aprseleamount.add(changeLocalAmt);
        }
        applyBills[0].set("approvalamount", approvalamount);
        applyBills[0].set("aprseleamount", aprseleamount);
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "ap_payapply", applyBills, OperateOption.create());
        KDAssert.assertEquals("付款申请单审核失败", true, audit.isSuccess());

    }

    /**
     * Sets each row's apply and approved amounts from the array by row position, so the array
     * needs at least as many elements as there are rows; extra elements are ignored. The header
     * totals are summed to match, and the same object is returned unsaved.
     */
    public static DynamicObject setEntryAmt(DynamicObject payApplyBill, BigDecimal[] expectedEntryAmtArray){
        // 付款申请明细
        DynamicObjectCollection detailEntries = payApplyBill.getDynamicObjectCollection("entry");
        BigDecimal exchangeRate = payApplyBill.getBigDecimal("exchangerate");

        // 汇总头上的申请金额、折本金额
        BigDecimal headTotalApplyAmt = BigDecimal.ZERO;
        BigDecimal headTotalApplyLocalAmt = BigDecimal.ZERO;

        for(int i = 0;i < detailEntries.size();i++) {
            DynamicObject detailEntryRow = detailEntries.get(i);
            //设置分录行上的申请金额、折本金额、批准金额、折本批准金额
            BigDecimal applyAmt = expectedEntryAmtArray[i];
            // Local amounts use a fixed scale of 2 rather than the currency precision; for
            // example, 10 at rate 6.5 gives 65.00.
            BigDecimal applyLocalAmt = applyAmt.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
            detailEntryRow.set("e_applyamount",applyAmt);
            detailEntryRow.set("e_appseleamount",applyLocalAmt);
            detailEntryRow.set("e_approvedamt",applyAmt);
            detailEntryRow.set("e_approvedseleamt",applyLocalAmt);
            headTotalApplyAmt = headTotalApplyAmt.add(applyAmt);
            headTotalApplyLocalAmt = headTotalApplyLocalAmt.add(applyLocalAmt);
        }
        // 设置头上的申请金额、折本金额、批准金额、折本批准金额
        payApplyBill.set("applyamount",headTotalApplyAmt);
        payApplyBill.set("appseleamount",headTotalApplyLocalAmt);
        payApplyBill.set("approvalamount",headTotalApplyAmt);
        payApplyBill.set("aprseleamount",headTotalApplyLocalAmt);
        return payApplyBill;
    }


    /**
     * Copies the settlement org into the apply, pay and purchase orgs, and picks one payment type
     * per bill according to its source bill type.
     */
    private static void fillValueInPayApply(DynamicObject[] payApplys){
        for(DynamicObject payApply : payApplys){
            DynamicObject settleOrg = payApply.getDynamicObject("settleorg");
            // ${付款申请单}.${申请部门} = ${源单}.${所属财务组织} || ${付款申请单}.${付款组织} = ${源单}.${所属财务组织} || ${付款申请单}.${采购组织} = ${源单}.${所属财务组织}
            payApply.set("applyorg", settleOrg);
            payApply.set("payorg", settleOrg);
            payApply.set("purorg", settleOrg);

            DynamicObjectCollection entry = payApply.getDynamicObjectCollection("entry");
            DynamicObject casPaymentBillType;
            String sourceBillType = payApply.getString("sourcebilltype");
            // Purchase-order pushes use a fixed payment type loaded from the cache by id.
            if("pm_purorderbill".equals(sourceBillType)){
                //采购订单下推: 付款申请单.付款类型=根据单据类型自动设置的付款类型
                casPaymentBillType = BusinessDataServiceHelper.loadSingleFromCache(180908838558385152L, "cas_paymentbilltype");
            } else if(sourceBillType.contains("ap_") || sourceBillType.contains("ar_")){
                //应付/应收单下推: 付款申请单.付款类型=测试基础数据中的付款类型
                casPaymentBillType = BaseDataTestProvider.getPaymentType();
            } else{
                // Any other source type falls back to a different fixed cached payment type.
                casPaymentBillType = BusinessDataServiceHelper.loadSingleFromCache(180909827147451392L, "cas_paymentbilltype");
            }
            // Every row of the bill gets the same payment type.
            entry.forEach(row -> row.set("e_paymenttype", casPaymentBillType));
        }
    }
}
