/*
 * Assertion helpers for payable bills (ap_finapbill), checking the head, the detail rows
 * (detailentry) and the plan rows (planentity) against expected values through KDAssert. The
 * single-field head, detail and plan checks are building blocks. The state checks (initial, fully
 * locked, finished) combine them and take their expected values from the bill's own pricetaxtotal
 * fields. Overloads that take an id load the bill first. The journal and verify-record checks
 * query ap_journal and ap_verifyrecord by the bill id. Every BigDecimal comparison goes through
 * assertAmt, so a failure message carries both the actual and the expected value.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.framework.KDAssert;

/**
 * Static assertion helpers for payable bills (ap_finapbill), the counterpart of FinArBillTestChecker.
 * Every amount check uses BigDecimal.compareTo rather than equals, so scale is ignored: 100.0 and
 * 100.00 count as equal. The payable bill names its local amounts with a "base" suffix and its
 * detail amounts without the "e_" prefix (lockedamt, unsettleamt, settledamtbase ...).
 */
public class FinApBillTestChecker {

    /**
     * Entity key passed to loadSingle by validateInitialApFin(long), validateFinishApFin(long,
     * ...) and validateFinApFullLockData.
     */
    private static final String ENTITY_NAME = "ap_finapbill";

    /**
     * 校验 表头结算状态 是否一致
     *
     * @param finApBill 财务应付单
     * @param expectedStatus 预期结算状态，如 unsettle、partsettle、settled
     */
    public static void validateApFinHeadSettleStatus(DynamicObject finApBill, String expectedStatus) {
        // Compared as strings through the Object overload of assertEquals, so the expected code
        // must match the stored value exactly.
        assertEquals("应付单表头结算状态与期待值不一致", expectedStatus, finApBill.getString("settlestatus"));
    }

    /**
     * 校验表头-未结算金额，未结算金额（折本），结算金额，结算金额（折本）（调用方的参数次序）
     */
    public static void validateApFinHeadSettleAmt(DynamicObject finApBill, BigDecimal expectedUnSettleAmt, BigDecimal expectedUnSettleBaseAmt,
                                                  BigDecimal expectedSettleAmt, BigDecimal expectedSettleBaseAmt) {
        // The asserts run settle-first, but the parameters are unsettled-first. A caller checking
        // a bill of 100 that is settled by 30 passes (70, 70base, 30, 30base).
        assertAmt("表头结算金额校验异常", expectedSettleAmt, finApBill.getBigDecimal("settleamount"));
        assertAmt("表头结算金额折本币校验异常", expectedSettleBaseAmt, finApBill.getBigDecimal("settleamountbase"));
        assertAmt("表头未结算金额校验异常", expectedUnSettleAmt, finApBill.getBigDecimal("unsettleamount"));
        assertAmt("表头未结算金额折本币校验异常", expectedUnSettleBaseAmt, finApBill.getBigDecimal("unsettleamountbase"));
    }

    /**
     * 校验表头金额：金额，金额（折本），税额，应付金额，应付金额（折本）
     */
    public static void validateApFinHeadAmt(DynamicObject finApBill, BigDecimal expectedAmount, BigDecimal expectedAmountBase,
                                            BigDecimal expectedTax, BigDecimal expectedPriceTaxTotal, BigDecimal expectedPriceTaxTotalBase) {
        assertAmt("表头金额校验异常", expectedAmount, finApBill.getBigDecimal("amount"));
        assertAmt("表头金额折本币校验异常", expectedAmountBase, finApBill.getBigDecimal("amountbase"));
        assertAmt("表头税额校验异常", expectedTax, finApBill.getBigDecimal("tax"));
        assertAmt("表头应付金额校验异常", expectedPriceTaxTotal, finApBill.getBigDecimal("pricetaxtotal"));
        assertAmt("表头应付金额折本币校验异常", expectedPriceTaxTotalBase, finApBill.getBigDecimal("pricetaxtotalbase"));
    }

    /**
     * 校验表头核销状态与未核销金额
     *
     * @param finApBill 财务应付单
     * @param expectedVerifyStatus 预期核销状态
     * @param expectedUnVerifyAmt 预期表头未核销金额
     */
    public static void validateApFinHeadVerifyData(DynamicObject finApBill, String expectedVerifyStatus, BigDecimal expectedUnVerifyAmt) {
        assertEquals("应付单表头核销状态与期待值不一致", expectedVerifyStatus, finApBill.getString("verifystatus"));
        assertAmt("表头未核销金额校验异常", expectedUnVerifyAmt, finApBill.getBigDecimal("unverifyamount"));
    }

    /**
     * 校验表头金额与明细行、计划行的合计一致：应付金额、结算金额、未结算金额（含折本）须等于明细行合计，也须等于计划行合计；
     * 表头未核销金额须等于明细行未核销金额合计。A bill without plan rows skips the plan sums.
     */
    public static void validateApFinHead(DynamicObject finApBill) {
        // Each head total below is compared with the sum of the matching detail field. For
        // example, detail rows of 60 and 40 in e_pricetaxtotal pass only when the head
        // pricetaxtotal compares equal to 100.
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
        String billNo = finApBill.getString("billno");
        assertAmt(billNo + "明细行应付金额合计和表头应付金额不一致", finApBill.getBigDecimal("pricetaxtotal"), sum(detailEntry, "e_pricetaxtotal"));
        assertAmt(billNo + "明细行应付金额折本币合计和表头应付金额折本币不一致", finApBill.getBigDecimal("pricetaxtotalbase"), sum(detailEntry, "e_pricetaxtotalbase"));
        assertAmt(billNo + "明细行已结算金额合计和表头已结算金额不一致", finApBill.getBigDecimal("settleamount"), sum(detailEntry, "settledamt"));
        assertAmt(billNo + "明细行已结算金额折本币合计和表头已结算金额折本币不一致", finApBill.getBigDecimal("settleamountbase"), sum(detailEntry, "settledamtbase"));
        assertAmt(billNo + "明细行未结算金额合计和表头未结算金额不一致", finApBill.getBigDecimal("unsettleamount"), sum(detailEntry, "unsettleamt"));
        assertAmt(billNo + "明细行未结算金额折本币合计和表头未结算金额折本币不一致", finApBill.getBigDecimal("unsettleamountbase"), sum(detailEntry, "unsettleamtbase"));
        // Only the unverified amount is reconciled for verification; verifyamount and the
        // quantities are not summed here.
        assertAmt(billNo + "明细行未核销金额合计和表头未核销金额不一致", finApBill.getBigDecimal("unverifyamount"), sum(detailEntry, "e_unverifyamount"));

        DynamicObjectCollection planEntity = finApBill.getDynamicObjectCollection("planentity");
        // The return comes after all detail checks have run, so a bill without plan rows is still
        // reconciled against its details.
        if (planEntity.isEmpty()) {
            return;
        }
        // Plan rows use different names for the same amounts: planpricetax, with a loc suffix for
        // local currency, and an unplan prefix for the unsettled amounts.
        assertAmt(billNo + "计划行应付金额合计和表头应付金额不一致", finApBill.getBigDecimal("pricetaxtotal"), sum(planEntity, "planpricetax"));
        assertAmt(billNo + "计划行应付金额折本币合计和表头应付金额折本币不一致", finApBill.getBigDecimal("pricetaxtotalbase"), sum(planEntity, "planpricetaxloc"));
        assertAmt(billNo + "计划行已结算金额合计和表头已结算金额不一致", finApBill.getBigDecimal("settleamount"), sum(planEntity, "plansettledamt"));
        assertAmt(billNo + "计划行已结算金额折本币合计和表头已结算金额折本币不一致", finApBill.getBigDecimal("settleamountbase"), sum(planEntity, "plansettledlocamt"));
        assertAmt(billNo + "计划行未结算金额合计和表头未结算金额不一致", finApBill.getBigDecimal("unsettleamount"), sum(planEntity, "unplansettleamt"));
        assertAmt(billNo + "计划行未结算金额折本币合计和表头未结算金额折本币不一致", finApBill.getBigDecimal("unsettleamountbase"), sum(planEntity, "unplansettlelocamt"));
    }

    /**
     * 校验明细行数据：数量，单价，税额，金额，金额（折本），应付金额，应付金额（折本）
     */
    public static void validateApFinDetailData(DynamicObject detailRow, BigDecimal expectedQty, BigDecimal expectedPrice, BigDecimal expectedTax,
                                               BigDecimal expectedAmount, BigDecimal expectedAmountBase,
                                               BigDecimal expectedPriceTaxTotal, BigDecimal expectedPriceTaxTotalBase) {
        assertAmt("明细行数量校验异常", expectedQty, detailRow.getBigDecimal("quantity"));
        assertAmt("明细行单价校验异常", expectedPrice, detailRow.getBigDecimal("price"));
        assertAmt("明细行税额校验异常", expectedTax, detailRow.getBigDecimal("e_tax"));
        assertAmt("明细行金额校验异常", expectedAmount, detailRow.getBigDecimal("e_amount"));
        assertAmt("明细行金额折本币校验异常", expectedAmountBase, detailRow.getBigDecimal("e_amountbase"));
        assertAmt("明细行应付金额校验异常", expectedPriceTaxTotal, detailRow.getBigDecimal("e_pricetaxtotal"));
        assertAmt("明细行应付金额折本币校验异常", expectedPriceTaxTotalBase, detailRow.getBigDecimal("e_pricetaxtotalbase"));
    }

    /**
     * 校验 明细行 锁定金额 未锁定金额
     */
    public static void validateApFinDetailLockAmt(DynamicObject detailRow, BigDecimal expectedLockAmt, BigDecimal expectedUnLockAmt) {
        assertAmt("明细行锁定金额校验异常", expectedLockAmt, detailRow.getBigDecimal("lockedamt"));
        assertAmt("明细行未锁定金额校验异常", expectedUnLockAmt, detailRow.getBigDecimal("unlockamt"));
    }

    /**
     * 校验明细行 结算金额， 结算金额（折本）， 未结算金额， 未结算金额（折本）
     */
    public static void validateApFinDetailSettleAmt(DynamicObject detailRow, BigDecimal expectedSettleAmt, BigDecimal expectedSettleBaseAmt,
                                                    BigDecimal expectedUnSettleAmt, BigDecimal expectedUnSettleBaseAmt) {
        assertAmt("明细行结算金额校验异常", expectedSettleAmt, detailRow.getBigDecimal("settledamt"));
        assertAmt("明细行结算金额折本币校验异常", expectedSettleBaseAmt, detailRow.getBigDecimal("settledamtbase"));
        assertAmt("明细行未结算金额校验异常", expectedUnSettleAmt, detailRow.getBigDecimal("unsettleamt"));
        assertAmt("明细行未结算金额折本币校验异常", expectedUnSettleBaseAmt, detailRow.getBigDecimal("unsettleamtbase"));
    }

    /**
     * 校验明细行-锁定金额-结算金额相关字段：锁定，未锁定，结算，结算（折本），未结算，未结算（折本）
     */
    public static void validateApFinDetailLockAndSettleAmt(DynamicObject detailRow, BigDecimal lockedamt, BigDecimal unlockamt,
                                                           BigDecimal settledamt, BigDecimal settledamtbase,
                                                           BigDecimal unsettleamt, BigDecimal unsettleamtbase) {
        // Lock amounts are asserted before settle amounts.
        validateApFinDetailLockAmt(detailRow, lockedamt, unlockamt);
        validateApFinDetailSettleAmt(detailRow, settledamt, settledamtbase, unsettleamt, unsettleamtbase);
    }

    /**
     * 校验明细行核销数据：核销数量，未核销数量，核销金额，未核销金额
     */
    public static void validateApFinDetailVerifyData(DynamicObject detailRow, BigDecimal expectedVerifyQty, BigDecimal expectedUnVerifyQty,
                                                     BigDecimal expectedVerifyAmt, BigDecimal expectedUnVerifyAmt) {
        assertAmt("明细行核销数量校验异常", expectedVerifyQty, detailRow.getBigDecimal("verifyquantity"));
        assertAmt("明细行未核销数量校验异常", expectedUnVerifyQty, detailRow.getBigDecimal("unverifyquantity"));
        assertAmt("明细行核销金额校验异常", expectedVerifyAmt, detailRow.getBigDecimal("verifyamount"));
        assertAmt("明细行未核销金额校验异常", expectedUnVerifyAmt, detailRow.getBigDecimal("e_unverifyamount"));
    }

    /**
     * 校验 计划行 锁定金额 未锁定金额
     */
    public static void validateApFinPlanLockAmt(DynamicObject planRow, BigDecimal expectedLockAmt, BigDecimal expectedUnLockAmt) {
        assertAmt("计划行锁定金额校验异常", expectedLockAmt, planRow.getBigDecimal("planlockedamt"));
        assertAmt("计划行未锁定金额校验异常", expectedUnLockAmt, planRow.getBigDecimal("unplanlockamt"));
    }

    /**
     * 校验计划行 结算金额， 结算金额（折本）， 未结算金额， 未结算金额（折本）
     */
    public static void validateApFinPlanSettleAmt(DynamicObject planRow, BigDecimal expectedSettleAmt, BigDecimal expectedSettleLocAmt,
                                                  BigDecimal expectedUnSettleAmt, BigDecimal expectedUnSettleLocAmt) {
        assertAmt("计划行结算金额校验异常", expectedSettleAmt, planRow.getBigDecimal("plansettledamt"));
        assertAmt("计划行结算金额折本币校验异常", expectedSettleLocAmt, planRow.getBigDecimal("plansettledlocamt"));
        assertAmt("计划行未结算金额校验异常", expectedUnSettleAmt, planRow.getBigDecimal("unplansettleamt"));
        assertAmt("计划行未结算金额折本币校验异常", expectedUnSettleLocAmt, planRow.getBigDecimal("unplansettlelocamt"));
    }

    /**
     * 校验计划行-锁定金额-结算金额相关字段：锁定，未锁定，结算，结算（折本），未结算，未结算（折本）
     */
    public static void validateApFinPlanLockAndSettleAmt(DynamicObject planRow, BigDecimal planlockedamt, BigDecimal unplanlockamt,
                                                         BigDecimal plansettledamt, BigDecimal plansettledlocamt,
                                                         BigDecimal unplansettleamt, BigDecimal unplansettlelocamt) {
        // Same order as the detail variant: plan lock amounts first, then plan settle amounts.
        validateApFinPlanLockAmt(planRow, planlockedamt, unplanlockamt);
        validateApFinPlanSettleAmt(planRow, plansettledamt, plansettledlocamt, unplansettleamt, unplansettlelocamt);
    }

    /**
     * 校验计划行：应付金额，应付金额（折本），再校验锁定与结算金额（同 validateApFinPlanLockAndSettleAmt）
     */
    public static void validateApFinPlanEntry(DynamicObject planRow, BigDecimal planpricetax, BigDecimal planpricetaxloc,
                                              BigDecimal planlockedamt, BigDecimal unplanlockamt,
                                              BigDecimal plansettledamt, BigDecimal plansettledlocamt,
                                              BigDecimal unplansettleamt, BigDecimal unplansettlelocamt) {
        // The payable amounts are asserted before the lock and settle amounts of the same row.
        assertAmt("计划行应付金额校验异常", planpricetax, planRow.getBigDecimal("planpricetax"));
        assertAmt("计划行应付金额折本币校验异常", planpricetaxloc, planRow.getBigDecimal("planpricetaxloc"));
        validateApFinPlanLockAndSettleAmt(planRow, planlockedamt, unplanlockamt, plansettledamt, plansettledlocamt,
                unplansettleamt, unplansettlelocamt);
    }

    /**
     * 加载财务应付单并校验其初始状态
     */
    public static void validateInitialApFin(long finApBillId) {
        // Reads the bill from storage by id and ENTITY_NAME, so changes that are not saved are not
        // seen.
        validateInitialApFin(BusinessDataServiceHelper.loadSingle(finApBillId, ENTITY_NAME));
    }

    /**
     * 初始状态校验：未结算，表头结算金额为 0、未结算金额等于应付金额；明细行、计划行无锁定、无结算，未锁定、未结算金额等于应付金额。
     * The expected values are read from the bill itself, so this checks internal consistency.
     */
    public static void validateInitialApFin(DynamicObject finApBill) {
        assertEquals("财务应付单应为未结算", "unsettle", finApBill.getString("settlestatus"));
        // Expects unsettled to equal the payable totals and settled to be zero. A bill with
        // pricetaxtotal 100 must show unsettleamount 100 and settleamount 0.
        validateApFinHeadSettleAmt(finApBill, finApBill.getBigDecimal("pricetaxtotal"), finApBill.getBigDecimal("pricetaxtotalbase"),
                BigDecimal.ZERO, BigDecimal.ZERO);
        for (DynamicObject detailRow : finApBill.getDynamicObjectCollection("detailentry")) {
            BigDecimal amt = detailRow.getBigDecimal("e_pricetaxtotal");
            BigDecimal baseAmt = detailRow.getBigDecimal("e_pricetaxtotalbase");
            // Argument order: locked 0, unlocked amt, settled 0, settled base 0, unsettled amt,
            // unsettled base baseAmt. A row with e_pricetaxtotal 60 must show unlockamt 60 and
            // unsettleamt 60.
            validateApFinDetailLockAndSettleAmt(detailRow, BigDecimal.ZERO, amt, BigDecimal.ZERO, BigDecimal.ZERO, amt, baseAmt);
        }
        // With no plan rows the loop does nothing, so only the head and details are checked.
        for (DynamicObject planRow : finApBill.getDynamicObjectCollection("planentity")) {
            BigDecimal amt = planRow.getBigDecimal("planpricetax");
            BigDecimal locAmt = planRow.getBigDecimal("planpricetaxloc");
            validateApFinPlanLockAndSettleAmt(planRow, BigDecimal.ZERO, amt, BigDecimal.ZERO, BigDecimal.ZERO, amt, locAmt);
        }
    }

    /**
     * 加载财务应付单并校验其完成状态
     */
    public static void validateFinishApFin(long finApBillId, boolean isSettle, boolean isVerify) {
        validateFinishApFin(BusinessDataServiceHelper.loadSingle(finApBillId, ENTITY_NAME), isSettle, isVerify);
    }

    /**
     * 完成状态校验。isSettle：全部结算，明细行、计划行全部锁定、全部结算；isVerify：明细行全部核销（未核销数量、金额为 0）。
     * With both flags false no assertion runs.
     */
    public static void validateFinishApFin(DynamicObject finApBill, boolean isSettle, boolean isVerify) {
        // The two flags are independent. isSettle checks the settle fields and isVerify checks the
        // verify fields, and both may be set.
        if (isSettle) {
            assertEquals("应付单表头结算状态应为全部结算", "settled", finApBill.getString("settlestatus"));
            // The mirror of the initial state: unsettled 0 and settled equal to the payable
            // totals, so 100 payable must show settleamount 100.
            validateApFinHeadSettleAmt(finApBill, BigDecimal.ZERO, BigDecimal.ZERO,
                    finApBill.getBigDecimal("pricetaxtotal"), finApBill.getBigDecimal("pricetaxtotalbase"));
            for (DynamicObject detailRow : finApBill.getDynamicObjectCollection("detailentry")) {
                BigDecimal amt = detailRow.getBigDecimal("e_pricetaxtotal");
                // Argument order: locked amt, unlocked 0, settled amt, settled base
                // e_pricetaxtotalbase, unsettled 0, unsettled base 0.
                validateApFinDetailLockAndSettleAmt(detailRow, amt, BigDecimal.ZERO, amt, detailRow.getBigDecimal("e_pricetaxtotalbase"),
                        BigDecimal.ZERO, BigDecimal.ZERO);
            }
            for (DynamicObject planRow : finApBill.getDynamicObjectCollection("planentity")) {
                BigDecimal amt = planRow.getBigDecimal("planpricetax");
                validateApFinPlanLockAndSettleAmt(planRow, amt, BigDecimal.ZERO, amt, planRow.getBigDecimal("planpricetaxloc"),
                        BigDecimal.ZERO, BigDecimal.ZERO);
            }
        }
        if (isVerify) {
            for (DynamicObject detailRow : finApBill.getDynamicObjectCollection("detailentry")) {
                // Fully verified means verifyquantity equals quantity and verifyamount equals
                // e_pricetaxtotal, with both unverified values at zero. A row of quantity 5 and
                // amount 100 must show 5 and 100.
                validateApFinDetailVerifyData(detailRow, detailRow.getBigDecimal("quantity"), BigDecimal.ZERO,
                        detailRow.getBigDecimal("e_pricetaxtotal"), BigDecimal.ZERO);
            }
        }
    }

    /**
     * 全部锁定未结算状态校验（如月末清理单提交未审核时）：未结算；明细行、计划行全部锁定，结算金额为 0，未结算金额等于应付金额
     */
    public static void validateFinApFullLockData(long finApBillId) {
        // Differs from the initial state only in the lock amounts: rows are fully locked, yet
        // nothing is settled.
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, ENTITY_NAME);
        assertEquals("财务应付单应为未结算", "unsettle", finApBill.getString("settlestatus"));
        validateApFinHeadSettleAmt(finApBill, finApBill.getBigDecimal("pricetaxtotal"), finApBill.getBigDecimal("pricetaxtotalbase"),
                BigDecimal.ZERO, BigDecimal.ZERO);
        for (DynamicObject detailRow : finApBill.getDynamicObjectCollection("detailentry")) {
            BigDecimal amt = detailRow.getBigDecimal("e_pricetaxtotal");
            // Argument order: locked amt, unlocked 0, settled 0, settled base 0, unsettled amt,
            // unsettled base e_pricetaxtotalbase.
            validateApFinDetailLockAndSettleAmt(detailRow, amt, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    amt, detailRow.getBigDecimal("e_pricetaxtotalbase"));
        }
        for (DynamicObject planRow : finApBill.getDynamicObjectCollection("planentity")) {
            BigDecimal amt = planRow.getBigDecimal("planpricetax");
            validateApFinPlanLockAndSettleAmt(planRow, amt, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    amt, planRow.getBigDecimal("planpricetaxloc"));
        }
    }

    /**
     * 校验源单（如采购入库单）与财务应付单之间生成了应付核销记录：核销记录主方为源单，分录中有该应付单
     */
    public static void validateApFinVerifyRecordData(long srcBillId, long finApBillId) {
        // True only if a single verify record matches both the head billid filter and the entry
        // e_billid filter.
        boolean exists = QueryServiceHelper.exists("ap_verifyrecord", new QFilter[]{
                new QFilter("billid", "=", srcBillId), new QFilter("entry.e_billid", "=", finApBillId)});
        // The boolean is boxed and compared with true, so the message shows only the fixed text.
        KDAssert.assertEquals("未生成对应核销记录", true, exists);
    }

    /**
     * 审核后的应付流水校验：应付单须有流水，流水应付金额（含折本）合计等于单据应付金额，往来户为单据往来户的主档
     */
    public static void validateApFinJournalData(DynamicObject finApBill) {
        // Loads only the listed fields; asstact.id on each journal is read from this selection.
        DynamicObject[] journals = BusinessDataServiceHelper.load("ap_journal", "id,payableamt,localpayableamt,asstact",
                new QFilter[]{new QFilter("sourcebillid", "=", finApBill.getLong("id"))});
        // Asserted before summing, because with no journals both sums stay at zero, and the amount
        // checks below would then fail only with a misleading message.
        KDAssert.assertEquals("审核没有生成流水。", true, journals.length > 0);
        BigDecimal payableAmt = BigDecimal.ZERO;
        BigDecimal localPayableAmt = BigDecimal.ZERO;
        for (DynamicObject journal : journals) {
            payableAmt = payableAmt.add(journal.getBigDecimal("payableamt"));
            localPayableAmt = localPayableAmt.add(journal.getBigDecimal("localpayableamt"));
            // Each journal's asstact.id must equal the masterid of the bill's asstact, so the bill
            // must carry an asstact.
            KDAssert.assertEquals("流水往来户与财务应付单往来户不一致", finApBill.getDynamicObject("asstact").getLong("masterid"),
                    journal.getLong("asstact.id"));
        }
        // The sum over all the bill's journals is compared. Journals of 60 and 40 pass against a
        // pricetaxtotal of 100.
        assertAmt("流水应付金额与财务应付单应付金额不一致", finApBill.getBigDecimal("pricetaxtotal"), payableAmt);
        assertAmt("流水应付金额折本币与财务应付单应付金额折本币不一致", finApBill.getBigDecimal("pricetaxtotalbase"), localPayableAmt);
    }

    /**
     * 反审核后的应付流水校验：应付单的流水已删除
     */
    public static void validateApFinJournalExist(DynamicObject finApBill) {
        // False when no journal with this sourcebillid remains; the assertion expects exactly
        // that.
        boolean exists = QueryServiceHelper.exists("ap_journal", new QFilter[]{new QFilter("sourcebillid", "=", finApBill.getLong("id"))});
        KDAssert.assertEquals("反审核没有删除流水", false, exists);
    }

    /**
     * Starts from zero, so an empty collection sums to 0. Values 60.00 and 40 give 100.00, which
     * compareTo treats as equal to 100.
     */
    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }

    /**
     * Compares with compareTo and shows both values; the expected value must not be null.
     */
    private static void assertAmt(String message, BigDecimal expected, BigDecimal actual) {
        // The message lists the actual value first and the expected value second. A null actual
        // makes compareTo throw a NullPointerException instead of failing the assertion.
        KDAssert.assertEquals(String.format("%s。取值[%s]，比对值[%s]", message, actual, expected), 0, expected.compareTo(actual));
    }

    /**
     * Plain Object equality through KDAssert; used for the settle and verify status codes.
     */
    private static void assertEquals(String message, Object expected, Object actual) {
        KDAssert.assertEquals(message, expected, actual);
    }
}
