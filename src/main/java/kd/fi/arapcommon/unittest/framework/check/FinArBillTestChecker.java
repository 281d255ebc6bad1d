/*
 * Static test assertions for financial receivable bills. Each helper reads amount, quantity or
 * status fields from a loaded DynamicObject or from a form IDataModel, compares them with
 * caller-supplied or derived figures, and reports each mismatch through KDAssert with a message
 * naming the field. Amounts are compared with BigDecimal.compareTo, so only the numeric value
 * counts and scale is ignored. Composite checks such as validateInitialBill, validateFinishBill
 * and the lock-and-settle pairs call the per-row helpers, and checkSettleAmt hands the settle
 * records it loads to checkSettleJournal. The journal and settle-record checks query stored data,
 * so they only make sense after the operation under test has persisted its results.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.framework.KDAssert;

/**
 * Holds no fields; every member is static and reads only its arguments or the data store, so calls
 * share no state and can be made in any order.
 */
public class FinArBillTestChecker {

    /**
     * 校验 表头结算状态 是否一致
     *
     * @param finBill
     * @param execptStatus
     */
    public static void validateHeadSettleStatus(DynamicObject finBill, String execptStatus) {
        // Status is compared as a plain string through the private wrapper; the codes this class
        // itself passes are unsettle and settled.
        assertEquals("应收单表头结算状态与期待值不一致", execptStatus, finBill.getString("settlestatus"));
    }

    /**
     * 校验表头-结算金额，结算金额（折本）， 未结算金额，未结算金额（折本）
     *
     * @param finArBill
     * @param expectedSettleAmt
     * @param expectedLocalAmt
     * @param expectedUnSettleAmt
     * @param expectedUnLocalAmt
     */
    public static void validateHeadSettleAmt(DynamicObject finArBill, BigDecimal expectedSettleAmt, BigDecimal expectedLocalAmt, BigDecimal expectedUnSettleAmt, BigDecimal expectedUnLocalAmt) {
        // The caller's expected amounts must be non-null, because expected.compareTo(actual)
        // throws NullPointerException on a null receiver before any assertion runs.
        BigDecimal settledAmt = finArBill.getBigDecimal("settleamount");
        // Asserting that compareTo returns 0 accepts equal values at different scales: 100.00
        // against 100 gives 0 here, whereas BigDecimal.equals would treat them as different.
        assertEquals("表头结算金额校验异常", 0, expectedSettleAmt.compareTo(settledAmt));

        BigDecimal settledLocalAmt = finArBill.getBigDecimal("settlelocalamt");
        // Same check for the settled amount in local currency, read from settlelocalamt rather
        // than settleamount.
        assertEquals("表头结算金额折本币校验异常", 0, expectedLocalAmt.compareTo(settledLocalAmt));

        BigDecimal unSettleAmt = finArBill.getBigDecimal("unsettleamount");
        // Unsettled header amount; the method checks each figure on its own and does not verify
        // that settled plus unsettled adds up to the receivable amount.
        assertEquals("表头未结算金额校验异常", 0, expectedUnSettleAmt.compareTo(unSettleAmt));

        BigDecimal unSettleLocalAmt = finArBill.getBigDecimal("unsettlelocalamt");
        // Unsettled amount in local currency; the last of the four header figures, compared in the
        // same fixed order as the parameters.
        assertEquals("表头未结算金额折本币校验异常", 0, expectedUnLocalAmt.compareTo(unSettleLocalAmt));
    }

    /**
     * 校验 明细行 锁定金额 未锁定金额
     *
     * @param detailEntryRow 明细
     * @param expectedLockAmt 锁定金额
     * @param expectedUnLockAmt 未锁定金额
     */
    public static void validateDetailEntryLockAmt(DynamicObject detailEntryRow, BigDecimal expectedLockAmt, BigDecimal expectedUnLockAmt) {
        // Compares only the two lock fields against the figures passed in. The callers in this
        // class pass pairs that add up to the row's receivable amount (0 and the full amount, or
        // the full amount and 0).
        BigDecimal lockedAmount = detailEntryRow.getBigDecimal("e_lockedamt");
        assertEquals("明细行锁定金额校验异常", 0, expectedLockAmt.compareTo(lockedAmount));
        // The unlocked amount is read from e_unlockamt, which is spelled differently from the
        // e_lockedamt field checked just above.
        BigDecimal unLockedAmount = detailEntryRow.getBigDecimal("e_unlockamt");
        assertEquals("明细行未锁定金额校验异常", 0, expectedUnLockAmt.compareTo(unLockedAmount));
    }

    /**
     * 校验明细行 结算金额（本位币）， 结算金额（折本）， 未结算金额（本位币）， 未结算金额（折本）
     *
     * @param detailEntryRow
     * @param expectedSettleAmt
     * @param expectedSettleLocalAmt
     * @param expectedUnSettleAmt
     * @param expectedUnSettleLocalAmt
     */
    public static void validateDetailEntrySettleAmt(DynamicObject detailEntryRow, BigDecimal expectedSettleAmt,
                                                    BigDecimal expectedSettleLocalAmt, BigDecimal expectedUnSettleAmt, BigDecimal expectedUnSettleLocalAmt) {
        // Detail settle figures use the e_settledamt, e_settledlocalamt, e_unsettleamt and
        // e_unsettlelocalamt fields. For a row of 300 receivable, half settled, a caller would
        // pass 150, 150 × rate, 150 and 150 × rate.
        BigDecimal settleAmount = detailEntryRow.getBigDecimal("e_settledamt");
        assertEquals("明细行结算金额校验异常", 0, expectedSettleAmt.compareTo(settleAmount));

        BigDecimal settleLocalAmount = detailEntryRow.getBigDecimal("e_settledlocalamt");
        assertEquals("明细行结算金额折本币校验异常", 0, expectedSettleLocalAmt.compareTo(settleLocalAmount));

        BigDecimal unSettleAmount = detailEntryRow.getBigDecimal("e_unsettleamt");
        assertEquals("明细行未结算金额校验异常", 0, expectedUnSettleAmt.compareTo(unSettleAmount));

        BigDecimal unSettleLocalAmount = detailEntryRow.getBigDecimal("e_unsettlelocalamt");
        assertEquals("明细行未结算金额折本币校验异常", 0, expectedUnSettleLocalAmt.compareTo(unSettleLocalAmount));
    }

    /**
     * 校验明细行-锁定金额-结算金额相关字段
     *
     * @param detailRow
     * @param lockedamt 明细行-已锁定金额
     * @param unlockamt 明细行-未锁定金额
     * @param settledamt 明细行-结算金额（本位币）
     * @param settledamtbase 明细行-结算金额（折本）
     * @param unsettleamt 明细行-未结算金额（本位币）
     * @param unsettleamtbase 明细行-未结算金额（折本）
     */
    public static void validateDetailLockAndSettleAmt(DynamicObject detailRow, BigDecimal lockedamt, BigDecimal unlockamt,
                                                      BigDecimal settledamt, BigDecimal settledamtbase,
                                                      BigDecimal unsettleamt, BigDecimal unsettleamtbase) {
        // Lock fields are checked before settle fields. The argument order here is locked,
        // unlocked, settled, settled local, unsettled, unsettled local, and it is split between
        // the two helpers in that order.
        validateDetailEntryLockAmt(detailRow, lockedamt, unlockamt);
        validateDetailEntrySettleAmt(detailRow, settledamt, settledamtbase, unsettleamt, unsettleamtbase);
    }

    /**
     * 校验 计划行 锁定金额 未锁定金额
     *
     * @param planEntryRow 计划分录
     * @param expectedLockAmt 锁定金额
     * @param expectedUnLockAmt 未锁定金额
     */
    public static void validatePlanEntryLockAmt(DynamicObject planEntryRow, BigDecimal expectedLockAmt, BigDecimal expectedUnLockAmt) {
        // Plan rows keep their lock figures in planlockedamt and unplanlockamt, so this helper
        // cannot be given a detail row.
        BigDecimal lockedAmount = planEntryRow.getBigDecimal("planlockedamt");
        assertEquals("计划行锁定金额校验异常", 0, expectedLockAmt.compareTo(lockedAmount));
        BigDecimal unLockedAmount = planEntryRow.getBigDecimal("unplanlockamt");
        assertEquals("计划行未锁定金额校验异常", 0, expectedUnLockAmt.compareTo(unLockedAmount));
    }

    /**
     * 校验计划行 结算金额（本位币）， 结算金额（折本）， 未结算金额（本位币）， 未结算金额（折本）
     *
     * @param planEntryRow
     * @param expectedSettleAmt
     * @param expectedSettleLocalAmt
     * @param expectedUnSettleAmt
     * @param expectedUnSettleLocalAmt
     */
    public static void validatePlanEntrySettleAmt(DynamicObject planEntryRow, BigDecimal expectedSettleAmt, BigDecimal expectedSettleLocalAmt, BigDecimal expectedUnSettleAmt, BigDecimal expectedUnSettleLocalAmt) {
        // Plan-row settle fields mirror the detail-row ones but use the plan-entity field names,
        // including the loc suffix for local currency.
        BigDecimal settledAmount = planEntryRow.getBigDecimal("plansettledamt");
        assertEquals("计划行结算金额校验异常", 0, expectedSettleAmt.compareTo(settledAmount));

        BigDecimal settledLocalAmount = planEntryRow.getBigDecimal("plansettledlocamt");
        assertEquals("计划行结算金额折本币校验异常", 0, expectedSettleLocalAmt.compareTo(settledLocalAmount));

        BigDecimal unSettledAmount = planEntryRow.getBigDecimal("unplansettleamt");
        assertEquals("计划行未结算金额校验异常", 0, expectedUnSettleAmt.compareTo(unSettledAmount));

        BigDecimal unSettleLocalAmount = planEntryRow.getBigDecimal("unplansettlelocamt");
        assertEquals("计划行未结算金额折本币校验异常", 0, expectedUnSettleLocalAmt.compareTo(unSettleLocalAmount));
    }

    /**
     * 校验计划行-锁定金额-结算金额相关字段
     *
     * @param planRow 计划分录
     * @param planlockedamt 计划行-已锁定金额
     * @param unplanlockamt 计划行-未锁定金额
     * @param plansettledamt 计划行-结算金额（本位币）
     * @param plansettledlocamt 计划行-结算金额（折本）
     * @param unplansettleamt 计划行-未结算金额（本位币）
     * @param unplansettlelocamt 计划行-未结算金额（折本）
     */
    public static void validatePlanLockAndSettleAmt(DynamicObject planRow, BigDecimal planlockedamt, BigDecimal unplanlockamt,
                                                    BigDecimal plansettledamt, BigDecimal plansettledlocamt,
                                                    BigDecimal unplansettleamt, BigDecimal unplansettlelocamt) {
        // Same lock-then-settle composition as validateDetailLockAndSettleAmt, applied to a row of
        // the planentity collection.
        validatePlanEntryLockAmt(planRow, planlockedamt, unplanlockamt);
        validatePlanEntrySettleAmt(planRow, plansettledamt, plansettledlocamt, unplansettleamt, unplansettlelocamt);
    }

    /**
     * 校验 明细行 已确认金额、未确认金额
     *
     * @param detailEntryRow 明细
     * @param expectedConfirmAmt 已确认金额
     * @param expectedUnConfirmAmt 未确认金额
     */
    public static void validateDetailEntryConfirmAmt(DynamicObject detailEntryRow, BigDecimal expectedConfirmAmt, BigDecimal expectedUnConfirmAmt) {
        // Checks the confirmed and unconfirmed amounts of one detail row; quantities are not part
        // of this check.
        BigDecimal confirmAmount = detailEntryRow.getBigDecimal("e_confirmedamt");
        assertEquals("明细行确认金额校验异常", 0, expectedConfirmAmt.compareTo(confirmAmount));
        BigDecimal unConfirmAmount = detailEntryRow.getBigDecimal("e_unconfirmamt");
        assertEquals("明细行未确认金额校验异常", 0, expectedUnConfirmAmt.compareTo(unConfirmAmount));
    }

    /**
     * 校验 明细行 核销数量、核销金额 未核销数量、未核销金额
     *
     * @param detailEntryRow 明细
     * @param expectedVerifyQty 核销数量
     * @param expectedVerifyAmt 核销金额
     * @param expectedUnVerifyQty 未核销数量
     * @param expectedUnVerifyAmt 未核销金额
     */
    public static void validateDetailEntryVerify(DynamicObject detailEntryRow, BigDecimal expectedVerifyQty, BigDecimal expectedVerifyAmt, BigDecimal expectedUnVerifyQty, BigDecimal expectedUnVerifyAmt) {
        // The parameters come as quantity, amount, unverified quantity, unverified amount, but the
        // assertions run in the order verified quantity, unverified quantity, verified amount,
        // unverified amount.
        BigDecimal verifyQty = detailEntryRow.getBigDecimal("e_verifiedqty");
        assertEquals("明细行核销数量校验异常", 0, expectedVerifyQty.compareTo(verifyQty));
        BigDecimal unVerifyQty = detailEntryRow.getBigDecimal("e_unverifyqty");
        assertEquals("明细行未核销数量校验异常", 0, expectedUnVerifyQty.compareTo(unVerifyQty));
        BigDecimal verifyAmt = detailEntryRow.getBigDecimal("e_verifiedamt");
        assertEquals("明细行核销金额校验异常", 0, expectedVerifyAmt.compareTo(verifyAmt));
        BigDecimal unVerifyAmt = detailEntryRow.getBigDecimal("e_unverifyamt");
        assertEquals("明细行未核销金额校验异常", 0, expectedUnVerifyAmt.compareTo(unVerifyAmt));
    }

    /**
     * 加载财务应收单并校验其启用后的初始状态（表头、明细行、计划行）
     *
     * @param finBillId 财务应收单id
     */
    public static void validateInitialArFin(long finBillId) {
        // Loads the bill by primary key from the ar_finarbill entity, then applies the same
        // initial-state rules as validateInitialBill.
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ar_finarbill");
        validateInitialBill(finBill);
    }

    /**
     * 启用后初始状态校验 表头字段：
     * 未结算
     * 结算金额（0）
     * 折本（0），
     * 未结算金额 = 应收金额
     * 未结算金额（折本）= 应收金额（折本）
     *
     * 明细行字段：
     * 锁定金额 = 0
     * 未锁定金额 = 应收金额（本位币）
     * 结算金额（本位币） = 0
     * 结算金额（折本） = 0
     * 未结算金额（本位币） = 应收金额（本位币）
     * 未结算金额（折本） = 应收金额（折本）
     *
     * 计划行字段同理
     *
     * @param finBill 财务应收单
     */
    public static void validateInitialBill(DynamicObject finBill) {
        // A freshly enabled bill must carry the unsettle status code before any amount check runs.
        assertEquals("财务应收单应为未结算", "unsettle", finBill.getString("settlestatus"));
        // Header expectations are derived from the bill itself. For example, with recamount 1000
        // and reclocalamt 7000, settled must be 0 and 0, and unsettled must be 1000 and 7000.
        validateHeadSettleAmt(finBill, BigDecimal.ZERO, BigDecimal.ZERO, finBill.getBigDecimal("recamount"), finBill.getBigDecimal("reclocalamt"));
        // Detail rows come from the entry collection. An empty collection makes the loop below do
        // nothing, so only the header is checked.
        DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("entry");
        // 明细行校验
        for (DynamicObject detailRow : detailEntry) {
            BigDecimal recAmt = detailRow.getBigDecimal("e_recamount");
            BigDecimal recLocalAmt = detailRow.getBigDecimal("e_reclocalamt");
            // Each row's unlocked and unsettled amounts must equal its e_recamount, and its
            // unsettled local amount must equal e_reclocalamt. A row of 200 and 1400 local expects
            // locked 0, unlocked 200, settled 0 and 0, unsettled 200 and 1400.
            validateDetailLockAndSettleAmt(detailRow, BigDecimal.ZERO, recAmt, BigDecimal.ZERO, BigDecimal.ZERO, recAmt, recLocalAmt);
        }
        // 计划行校验
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        // Plan rows come from planentity and are checked independently of the detail rows; this
        // method does not compare plan totals with detail totals.
        for (DynamicObject planRow : planEntity) {
            BigDecimal recAmt = planRow.getBigDecimal("planpricetax");
            BigDecimal recLocalAmt = planRow.getBigDecimal("planpricetaxloc");
            // planpricetax stands in as the plan row's receivable amount, and planpricetaxloc as
            // its local counterpart, in the same slots as the detail check.
            validatePlanLockAndSettleAmt(planRow, BigDecimal.ZERO, recAmt, BigDecimal.ZERO, BigDecimal.ZERO, recAmt, recLocalAmt);
        }
    }

    /**
     * 校验应收单完全结算时，应收单相关金额字段和分录行相关金额字段
     *
     * @param finBill
     */
    public static void validateFinishBill(DynamicObject finBill, boolean isSettle, boolean isVerify) {
        // The local names hold the header recamount and reclocalamt, which become the fully
        // settled targets.
        BigDecimal pricetaxtotal = finBill.getBigDecimal("recamount");
        BigDecimal pricetaxtotalbase = finBill.getBigDecimal("reclocalamt");
        // All assertions in this method run only when isSettle is true; the isVerify flag is not
        // read anywhere in the body.
        if (isSettle) {
            // A fully settled bill must carry the settled status code.
            assertEquals("应收单表头结算状态应为全部结算", "settled", finBill.getString("settlestatus"));
            // After full settlement the header settled amounts equal the receivable amounts and
            // the unsettled amounts are zero. For recamount 500, settled must be 500 and unsettled
            // 0.
            validateHeadSettleAmt(finBill, pricetaxtotal, pricetaxtotalbase, BigDecimal.ZERO, BigDecimal.ZERO);
        }
        DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("entry");
        for (DynamicObject detail : detailEntry) {
            BigDecimal ePricetTaxTotal = detail.getBigDecimal("e_recamount");
            BigDecimal ePriceTaxTotalBase = detail.getBigDecimal("e_reclocalamt");
            if (isSettle) {
                // In the settled state the whole row amount counts as locked. A row of 300 expects
                // locked 300 and unlocked 0, then settled 300 and local, with nothing left
                // unsettled.
                validateDetailEntryLockAmt(detail, ePricetTaxTotal, BigDecimal.ZERO);
                validateDetailEntrySettleAmt(detail, ePricetTaxTotal, ePriceTaxTotalBase, BigDecimal.ZERO, BigDecimal.ZERO);
            }
        }
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        for (DynamicObject plan : planEntity) {
            BigDecimal planpricetax = plan.getBigDecimal("planpricetax");
            BigDecimal planpricetaxloc = plan.getBigDecimal("planpricetaxloc");
            if (isSettle) {
                validatePlanEntryLockAmt(plan, planpricetax, BigDecimal.ZERO);
                // Plan rows follow the same fully settled rule, using planpricetax and
                // planpricetaxloc as the targets.
                validatePlanEntrySettleAmt(plan, planpricetax, planpricetaxloc, BigDecimal.ZERO, BigDecimal.ZERO);
            }
        }
    }

    /**
     * Both sides are passed as Object, so the int from compareTo and the literal 0 are boxed to
     * Integer before the call.
     */
    private static void assertEquals(String message, Object expected, Object actual) {
        KDAssert.assertEquals(message, expected, actual);
    }

    /**
     * Checks invoiced and uninvoiced figures: the header amounts first, then the detail rows whose
     * seq is 1 or 2, each against its own set of expected values.
     */
    public static void chekcFinArInvoiceAmt(String message, DynamicObject billInfo,
                                            BigDecimal invoicedamt, BigDecimal uninvoicedamt,
                                            BigDecimal e_invoicedqty1 , BigDecimal e_uninvoicedqty1, BigDecimal e_invoicedamt1, BigDecimal e_uninvoicedamt1,
                                            BigDecimal e_invoicedqty2 , BigDecimal e_uninvoicedqty2, BigDecimal e_invoicedamt2, BigDecimal e_uninvoicedamt2){
        // The actual header values are read once here and appear first in the formatted failure
        // message, followed by the expected value.
        BigDecimal invoicedamt_local = billInfo.getBigDecimal("invoicedamt");
        BigDecimal uninvoicedamt_local = billInfo.getBigDecimal("uninvoicedamt");
        // The caller's message is joined to the template before String.format runs, so it must not
        // contain a percent sign. The check asserts true against the result of compareTo == 0.
        KDAssert.assertEquals(String.format(message + "表头已关联开票金额不正确。取值[%s]，比对值[%s]", invoicedamt_local, invoicedamt),
                true, invoicedamt_local.compareTo(invoicedamt) == 0);
        KDAssert.assertEquals(String.format(message + "表头未关联开票金额不正确。取值[%s]，比对值[%s]", uninvoicedamt_local, uninvoicedamt),
                true, uninvoicedamt_local.compareTo(uninvoicedamt) == 0);

        // Rows are matched by their seq value rather than by their position in the collection.
        DynamicObjectCollection entryCol = billInfo.getDynamicObjectCollection("entry");
        for (DynamicObject entryInfo : entryCol){
            int seq = entryInfo.getInt("seq");
            // Only seq 1 and seq 2 are examined. Rows with any other seq fall through the switch
            // unchecked, and a bill without a seq 1 or seq 2 row skips that row's expectations
            // entirely.
            switch (seq){
                case 1:
                    BigDecimal e_invoicedqty_1 = entryInfo.getBigDecimal("e_invoicedqty");
                    BigDecimal e_uninvoicedqty_1 = entryInfo.getBigDecimal("e_uninvoicedqty");
                    BigDecimal e_invoicedamt_1 = entryInfo.getBigDecimal("e_invoicedamt");
                    BigDecimal e_uninvoicedamt_1 = entryInfo.getBigDecimal("e_uninvoicedamt");
                    // Quantity expectations are optional: a null expected quantity skips the
                    // check, so amount-only rows can be verified without knowing their quantities.
                    if(e_invoicedqty1 != null) KDAssert.assertEquals(String.format(message + "分录1已关联开票数量不正确。取值[%s]，比对值[%s]", e_invoicedqty_1, e_invoicedqty1),
                            true, e_invoicedqty_1.compareTo(e_invoicedqty1) == 0);
                    if(e_uninvoicedqty1 != null) KDAssert.assertEquals(String.format(message + "分录1未关联开票数量不正确。取值[%s]，比对值[%s]", e_uninvoicedqty_1, e_uninvoicedqty1),
                            true, e_uninvoicedqty_1.compareTo(e_uninvoicedqty1) == 0);
                    // Amount expectations have no null guard, so the caller must always supply the
                    // row's invoiced and uninvoiced amounts.
                    KDAssert.assertEquals(String.format(message + "分录1已关联开票金额不正确。取值[%s]，比对值[%s]", e_invoicedamt_1, e_invoicedamt1),
                            true, e_invoicedamt_1.compareTo(e_invoicedamt1) == 0);
                    KDAssert.assertEquals(String.format(message + "分录1未关联开票金额不正确。取值[%s]，比对值[%s]", e_uninvoicedamt_1, e_uninvoicedamt1),
                            true, e_uninvoicedamt_1.compareTo(e_uninvoicedamt1) == 0);
                    break;

                case 2:
                    BigDecimal e_invoicedqty_2 = entryInfo.getBigDecimal("e_invoicedqty");
                    BigDecimal e_uninvoicedqty_2 = entryInfo.getBigDecimal("e_uninvoicedqty");
                    BigDecimal e_invoicedamt_2 = entryInfo.getBigDecimal("e_invoicedamt");
                    BigDecimal e_uninvoicedamt_2 = entryInfo.getBigDecimal("e_uninvoicedamt");
                    // The second row follows the same rules: null expected quantities are skipped
                    // and the amounts are always compared.
                    if(e_invoicedqty2 != null) KDAssert.assertEquals(String.format(message + "分录2已关联开票数量不正确。取值[%s]，比对值[%s]", e_invoicedqty_2, e_invoicedqty2),
                            true, e_invoicedqty_2.compareTo(e_invoicedqty2) == 0);
                    if(e_uninvoicedqty2 != null) KDAssert.assertEquals(String.format(message + "分录2未关联开票数量不正确。取值[%s]，比对值[%s]", e_uninvoicedqty_2, e_uninvoicedqty2),
                            true, e_uninvoicedqty_2.compareTo(e_uninvoicedqty2) == 0);
                    KDAssert.assertEquals(String.format(message + "分录2已关联开票金额不正确。取值[%s]，比对值[%s]", e_invoicedamt_2, e_invoicedamt2),
                            true, e_invoicedamt_2.compareTo(e_invoicedamt2) == 0);
                    KDAssert.assertEquals(String.format(message + "分录2未关联开票金额不正确。取值[%s]，比对值[%s]", e_uninvoicedamt_2, e_uninvoicedamt2),
                            true, e_uninvoicedamt_2.compareTo(e_uninvoicedamt2) == 0);
                    break;
            }

        }
    }

    /**
     * Checks one row of an open form model at currentIndex, for a row without discount or tax. A
     * single comparePrice is expected in all four price fields, and compareAmt in the amount,
     * receivable, unsettled and unlocked fields.
     */
    public static void checkEntryAmt(int currentIndex, BigDecimal comparePrice, BigDecimal compareAmt, IDataModel model){
        //获取汇率
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
        //获取单价、金额
        BigDecimal e_unitprice = (BigDecimal)model.getValue("e_unitprice", currentIndex);
        // Row values are cast straight to BigDecimal, so the model must hold BigDecimal values for
        // these fields.
        BigDecimal e_taxunitprice = (BigDecimal)model.getValue("e_taxunitprice", currentIndex);
        BigDecimal e_actunitprice = (BigDecimal)model.getValue("e_actunitprice", currentIndex);
        BigDecimal e_acttaxunitprice = (BigDecimal)model.getValue("e_acttaxunitprice", currentIndex);

        BigDecimal e_amount = (BigDecimal)model.getValue("e_amount", currentIndex);
        BigDecimal e_localamt = (BigDecimal)model.getValue("e_localamt", currentIndex);
        BigDecimal e_recamount = (BigDecimal)model.getValue("e_recamount", currentIndex);
        BigDecimal e_reclocalamt = (BigDecimal)model.getValue("e_reclocalamt", currentIndex);
        BigDecimal e_settledamt = (BigDecimal)model.getValue("e_settledamt", currentIndex);
        BigDecimal e_settledlocalamt = (BigDecimal)model.getValue("e_settledlocalamt", currentIndex);
        BigDecimal e_unsettleamt = (BigDecimal)model.getValue("e_unsettleamt", currentIndex);
        BigDecimal e_unsettlelocalamt = (BigDecimal)model.getValue("e_unsettlelocalamt", currentIndex);
        BigDecimal e_lockedamt = (BigDecimal)model.getValue("e_lockedamt", currentIndex);
        BigDecimal e_unlockamt = (BigDecimal)model.getValue("e_unlockamt", currentIndex);

        // Each assertion expects false for compareTo != 0, so it passes only when the values are
        // numerically equal. Both the document value and the expected value go into the message.
        KDAssert.assertEquals(String.format("物料行单价有误，单据值[%s]，比对值[%s]", e_unitprice, comparePrice), false, e_unitprice.compareTo(comparePrice) != 0);
        KDAssert.assertEquals(String.format("物料行含税单价有误，单据值[%s]，比对值[%s]", e_taxunitprice, comparePrice), false, e_taxunitprice.compareTo(comparePrice) != 0);
        KDAssert.assertEquals(String.format("物料行实际单价有误，单据值[%s]，比对值[%s]", e_actunitprice, comparePrice), false, e_actunitprice.compareTo(comparePrice) != 0);
        KDAssert.assertEquals(String.format("物料行实际含税单价有误，单据值[%s]，比对值[%s]", e_acttaxunitprice, comparePrice), false, e_acttaxunitprice.compareTo(comparePrice) != 0);

        KDAssert.assertEquals(String.format("物料行金额有误，单据值[%s]，比对值[%s]", e_amount, compareAmt), false, e_amount.compareTo(compareAmt) != 0);
        // The expected local amount is computed as compareAmt × exchangerate without rounding.
        // With 200 at rate 6.5 the target is 1300.0, which a stored 1300.00 matches through
        // compareTo.
        KDAssert.assertEquals(String.format("物料行金额折本币有误，单据值[%s]，比对值[%s]", e_localamt, compareAmt.multiply(exchangerate)), false, e_localamt.compareTo(compareAmt.multiply(exchangerate)) != 0);
        KDAssert.assertEquals(String.format("物料行应收金额有误，单据值[%s]，比对值[%s]", e_recamount, compareAmt), false, e_recamount.compareTo(compareAmt) != 0);
        KDAssert.assertEquals(String.format("物料行应收金额折本币有误，单据值[%s]，比对值[%s]", e_reclocalamt, compareAmt.multiply(exchangerate)), false, e_reclocalamt.compareTo(compareAmt.multiply(exchangerate)) != 0);
        // A new row has nothing settled, so the settled amount must be zero.
        KDAssert.assertEquals(String.format("物料行已结算金额有误，单据值[%s]，比对值[%s]", e_settledamt, BigDecimal.ZERO), false, e_settledamt.compareTo(BigDecimal.ZERO) != 0);
        // ZERO multiplied by the rate is still zero, so this assertion also requires a zero
        // settled local amount.
        KDAssert.assertEquals(String.format("物料行已结算金额折本币有误，单据值[%s]，比对值[%s]", e_settledlocalamt, BigDecimal.ZERO), false, e_settledlocalamt.compareTo(BigDecimal.ZERO.multiply(exchangerate)) != 0);
        KDAssert.assertEquals(String.format("物料行未结算金额有误，单据值[%s]，比对值[%s]", e_unsettleamt, compareAmt), false, e_unsettleamt.compareTo(compareAmt) != 0);
        KDAssert.assertEquals(String.format("物料行未结算金额折本币有误，单据值[%s]，比对值[%s]", e_unsettlelocalamt, compareAmt.multiply(exchangerate)), false, e_unsettlelocalamt.compareTo(compareAmt.multiply(exchangerate)) != 0);
        // Nothing is locked yet, so the whole compareAmt is expected in the unlocked amount.
        KDAssert.assertEquals(String.format("物料行已锁定金额有误，单据值[%s]，比对值[%s]", e_lockedamt, BigDecimal.ZERO), false, e_lockedamt.compareTo(BigDecimal.ZERO) != 0);
        KDAssert.assertEquals(String.format("物料行未锁定金额有误，单据值[%s]，比对值[%s]", e_unlockamt, compareAmt), false, e_unlockamt.compareTo(compareAmt) != 0);
    }

    /**
     * Variant for rows with a discount. The list price and amount are checked against comparePrice
     * and compareAmt, the actual prices against compareRealPrice, and the discount field against
     * compareDiscountAmt.
     */
    public static void checkDiscountEntryAmt(int currentIndex, BigDecimal comparePrice, BigDecimal compareAmt, BigDecimal compareRealPrice, BigDecimal compareDiscountAmt, IDataModel model){
        //获取汇率
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
        //获取单价、金额
        BigDecimal e_unitprice = ((BigDecimal)model.getValue("e_unitprice", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_taxunitprice = ((BigDecimal)model.getValue("e_taxunitprice", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_actunitprice = ((BigDecimal)model.getValue("e_actunitprice", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_acttaxunitprice = ((BigDecimal)model.getValue("e_acttaxunitprice", currentIndex)).setScale(2, RoundingMode.HALF_UP);

        BigDecimal e_amount = ((BigDecimal)model.getValue("e_amount", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_localamt = ((BigDecimal)model.getValue("e_localamt", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_recamount = ((BigDecimal)model.getValue("e_recamount", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_reclocalamt = ((BigDecimal)model.getValue("e_reclocalamt", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_discountamount = ((BigDecimal)model.getValue("e_discountamount", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_settledamt = ((BigDecimal)model.getValue("e_settledamt", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_settledlocalamt = ((BigDecimal)model.getValue("e_settledlocalamt", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_unsettleamt = ((BigDecimal)model.getValue("e_unsettleamt", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_unsettlelocalamt = ((BigDecimal)model.getValue("e_unsettlelocalamt", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_lockedamt = ((BigDecimal)model.getValue("e_lockedamt", currentIndex)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal e_unlockamt = ((BigDecimal)model.getValue("e_unlockamt", currentIndex)).setScale(2, RoundingMode.HALF_UP);

        // The messages here carry no values, so a failure names only the field.
        KDAssert.assertEquals("物料行单价有误", false, e_unitprice.compareTo(comparePrice) != 0);
        KDAssert.assertEquals("物料行含税单价有误", false, e_taxunitprice.compareTo(comparePrice) != 0);
        KDAssert.assertEquals("物料行金额有误", false, e_amount.compareTo(compareAmt) != 0);
        // The converted expectation compareAmt × exchangerate is not rounded, while e_localamt is.
        // With 10.00 at rate 6.5432 the product is 65.432000, which the rounded 65.43 does not
        // match, so callers need a rate and an amount whose product has at most two decimals.
        KDAssert.assertEquals("物料行金额折本币有误", false, e_localamt.compareTo(compareAmt.multiply(exchangerate)) != 0);
        KDAssert.assertEquals("物料行应收金额有误", false, e_recamount.compareTo(compareAmt) != 0);
        KDAssert.assertEquals("物料行应收金额折本币有误", false, e_reclocalamt.compareTo(compareAmt.multiply(exchangerate)) != 0);
        // The actual unit price and the actual tax-inclusive price are both expected to equal
        // compareRealPrice, the price after the discount.
        KDAssert.assertEquals("物料行实际单价有误", false, e_actunitprice.compareTo(compareRealPrice) != 0);
        KDAssert.assertEquals("物料行实际含税单价有误", false, e_acttaxunitprice.compareTo(compareRealPrice) != 0);
        // The discount amount is rounded like the other fields before it is compared with
        // compareDiscountAmt.
        KDAssert.assertEquals("物料行折扣额有误", false, e_discountamount.compareTo(compareDiscountAmt) != 0);

        KDAssert.assertEquals("物料行已结算金额有误", false, e_settledamt.compareTo(BigDecimal.ZERO) != 0);
        KDAssert.assertEquals("物料行已结算金额折本币有误", false, e_settledlocalamt.compareTo(BigDecimal.ZERO.multiply(exchangerate)) != 0);
        // Unsettled and unlocked amounts are expected to equal compareAmt, the same value the
        // receivable amount is checked against above.
        KDAssert.assertEquals("物料行未结算金额有误", false, e_unsettleamt.compareTo(compareAmt) != 0);
        KDAssert.assertEquals("物料行未结算金额折本币有误", false, e_unsettlelocalamt.compareTo(compareAmt.multiply(exchangerate)) != 0);
        KDAssert.assertEquals("物料行已锁定金额有误", false, e_lockedamt.compareTo(BigDecimal.ZERO) != 0);
        KDAssert.assertEquals("物料行未锁定金额有误", false, e_unlockamt.compareTo(compareAmt) != 0);
    }

    /**
     * Variant for taxed rows. Pre-tax prices and amounts are checked against comparePrice and
     * compareAmt; tax-inclusive prices and receivable amounts against compareTaxPrice and
     * compareRecAmt; e_tax against taxAmt.
     */
    public static void checkTaxEntryAmt(int currentIndex, BigDecimal comparePrice, BigDecimal compareTaxPrice, BigDecimal compareAmt, BigDecimal compareRecAmt, BigDecimal taxAmt, IDataModel model){
        //获取汇率
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
        //获取单价、金额
        BigDecimal e_unitprice = (BigDecimal)model.getValue("e_unitprice", currentIndex);
        BigDecimal e_taxunitprice = (BigDecimal)model.getValue("e_taxunitprice", currentIndex);
        BigDecimal e_actunitprice = (BigDecimal)model.getValue("e_actunitprice", currentIndex);
        BigDecimal e_acttaxunitprice = (BigDecimal)model.getValue("e_acttaxunitprice", currentIndex);

        BigDecimal e_amount = (BigDecimal)model.getValue("e_amount", currentIndex);
        BigDecimal e_localamt = (BigDecimal)model.getValue("e_localamt", currentIndex);
        BigDecimal e_recamount = (BigDecimal)model.getValue("e_recamount", currentIndex);
        BigDecimal e_reclocalamt = (BigDecimal)model.getValue("e_reclocalamt", currentIndex);
        BigDecimal e_tax = (BigDecimal)model.getValue("e_tax", currentIndex);
        BigDecimal e_settledamt = (BigDecimal)model.getValue("e_settledamt", currentIndex);
        BigDecimal e_settledlocalamt = (BigDecimal)model.getValue("e_settledlocalamt", currentIndex);
        BigDecimal e_unsettleamt = (BigDecimal)model.getValue("e_unsettleamt", currentIndex);
        BigDecimal e_unsettlelocalamt = (BigDecimal)model.getValue("e_unsettlelocalamt", currentIndex);
        BigDecimal e_lockedamt = (BigDecimal)model.getValue("e_lockedamt", currentIndex);
        BigDecimal e_unlockamt = (BigDecimal)model.getValue("e_unlockamt", currentIndex);

        // The unit price and actual unit price share the pre-tax expectation, while the two
        // tax-inclusive prices share compareTaxPrice. For example, 100 and 113 at a 13 percent
        // rate.
        KDAssert.assertEquals("物料行单价有误", false, e_unitprice.compareTo(comparePrice) != 0);
        KDAssert.assertEquals("物料行实际单价有误", false, e_actunitprice.compareTo(comparePrice) != 0);
        KDAssert.assertEquals("物料行含税单价有误", false, e_taxunitprice.compareTo(compareTaxPrice) != 0);
        KDAssert.assertEquals("物料行实际含税单价有误", false, e_acttaxunitprice.compareTo(compareTaxPrice) != 0);

        // e_amount is the pre-tax amount, so its local form is compareAmt × exchangerate; the
        // receivable amount below converts compareRecAmt instead.
        KDAssert.assertEquals("物料行金额有误", false, e_amount.compareTo(compareAmt) != 0);
        KDAssert.assertEquals("物料行金额折本币有误", false, e_localamt.compareTo(compareAmt.multiply(exchangerate)) != 0);
        KDAssert.assertEquals("物料行应收金额有误", false, e_recamount.compareTo(compareRecAmt) != 0);
        KDAssert.assertEquals("物料行应收金额折本币有误", false, e_reclocalamt.compareTo(compareRecAmt.multiply(exchangerate)) != 0);
        // The tax is compared directly with taxAmt; the method does not check that compareRecAmt
        // minus compareAmt equals it.
        KDAssert.assertEquals("物料行税额有误", false, e_tax.compareTo(taxAmt) != 0);

        KDAssert.assertEquals("物料行已结算金额有误", false, e_settledamt.compareTo(BigDecimal.ZERO) != 0);
        KDAssert.assertEquals("物料行已结算金额折本币有误", false, e_settledlocalamt.compareTo(BigDecimal.ZERO.multiply(exchangerate)) != 0);
        // Unsettled and unlocked amounts follow the tax-inclusive receivable compareRecAmt, not
        // the pre-tax amount.
        KDAssert.assertEquals("物料行未结算金额有误", false, e_unsettleamt.compareTo(compareRecAmt) != 0);
        KDAssert.assertEquals("物料行未结算金额折本币有误", false, e_unsettlelocalamt.compareTo(compareRecAmt.multiply(exchangerate)) != 0);
        KDAssert.assertEquals("物料行已锁定金额有误", false, e_lockedamt.compareTo(BigDecimal.ZERO) != 0);
        KDAssert.assertEquals("物料行未锁定金额有误", false, e_unlockamt.compareTo(compareRecAmt) != 0);
    }

    /**
     * Checks that the header totals in the model equal the column sums over all detail rows and,
     * separately, over all plan rows. Each header figure therefore has to agree with both
     * collections.
     */
    public static void checkAmt(IDataModel model){
        BigDecimal recAmt = (BigDecimal) model.getValue("recamount"); // 价税合计
        BigDecimal reclocalamt = (BigDecimal) model.getValue("reclocalamt"); // 折本价税合计
        BigDecimal settleamount = (BigDecimal) model.getValue("settleamount"); // 已结算
        BigDecimal settlelocalamt = (BigDecimal) model.getValue("settlelocalamt"); // 已结算（折本）
        BigDecimal unsettleamount = (BigDecimal) model.getValue("unsettleamount"); // 未结算
        BigDecimal unsettlelocalamt = (BigDecimal) model.getValue("unsettlelocalamt"); // 未结算（折本）

        // Accumulators start at 0.00. With no rows, a sum stays zero, so the matching header
        // figure must then be zero too.
        BigDecimal e_recAmtSum = new BigDecimal("0.00");
        BigDecimal e_recLocalAmtSum = new BigDecimal("0.00");
        BigDecimal e_settleAmtSum = new BigDecimal("0.00");
        BigDecimal e_settleLoacalAmtSum = new BigDecimal("0.00");
        BigDecimal e_unSettleAmtSum = new BigDecimal("0.00");
        BigDecimal e_unSettleLoacalAmtSum = new BigDecimal("0.00");

        BigDecimal p_recAmtSum = new BigDecimal("0.00");
        BigDecimal p_recLocalAmtSum = new BigDecimal("0.00");
        BigDecimal p_settleAmtSum = new BigDecimal("0.00");
        BigDecimal p_settleLoacalAmtSum = new BigDecimal("0.00");
        BigDecimal p_unSettleAmtSum = new BigDecimal("0.00");
        BigDecimal p_unSettleLoacalAmtSum = new BigDecimal("0.00");

        // Row counts are taken once before the loops. Each getValue with an index must return a
        // non-null BigDecimal, or the add call fails.
        int entryRowCount = model.getEntryRowCount("entry");
        int planRowCount = model.getEntryRowCount("planentity");
        for (int i = 0; i < entryRowCount; i++) {
            // For detail rows of 60 and 40, e_recAmtSum ends at 100.00, which must equal
            // recamount.
            e_recAmtSum = e_recAmtSum.add((BigDecimal)model.getValue("e_recamount", i));
            e_recLocalAmtSum = e_recLocalAmtSum.add((BigDecimal)model.getValue("e_reclocalamt", i));
            e_settleAmtSum = e_settleAmtSum.add((BigDecimal)model.getValue("e_settledamt", i));
            e_settleLoacalAmtSum = e_settleLoacalAmtSum.add((BigDecimal)model.getValue("e_settledlocalamt", i));
            e_unSettleAmtSum = e_unSettleAmtSum.add((BigDecimal)model.getValue("e_unsettleamt", i));
            e_unSettleLoacalAmtSum = e_unSettleLoacalAmtSum.add((BigDecimal)model.getValue("e_unsettlelocalamt", i));
        }

        for (int i = 0; i < planRowCount; i++) {
            // Plan rows are summed from the plan field names: planpricetax stands for the
            // receivable amount and unplansettleamt for the unsettled amount.
            p_recAmtSum = p_recAmtSum.add((BigDecimal)model.getValue("planpricetax", i));
            p_recLocalAmtSum = p_recLocalAmtSum.add((BigDecimal)model.getValue("planpricetaxloc", i));
            p_settleAmtSum = p_settleAmtSum.add((BigDecimal)model.getValue("plansettledamt", i));
            p_settleLoacalAmtSum = p_settleLoacalAmtSum.add((BigDecimal)model.getValue("plansettledlocamt", i));
            p_unSettleAmtSum = p_unSettleAmtSum.add((BigDecimal)model.getValue("unplansettleamt", i));
            p_unSettleLoacalAmtSum = p_unSettleLoacalAmtSum.add((BigDecimal)model.getValue("unplansettlelocamt", i));
        }

        // Detail and plan sums are each compared with the same header value. A bill whose detail
        // rows add to 100 and plan rows to 90 fails the plan assertion even when the header shows
        // 100.
        KDAssert.assertEquals("物料行应收金额合计和表头应收金额不一致", false, e_recAmtSum.compareTo(recAmt) != 0);
        KDAssert.assertEquals("计划行应收金额合计和表头应收金额不一致", false, p_recAmtSum.compareTo(recAmt) != 0);
        KDAssert.assertEquals("物料行应收金额折本币合计和表头应收金额折本币不一致", false, e_recLocalAmtSum.compareTo(reclocalamt) != 0);
        KDAssert.assertEquals("计划行应收金额折本币合计和表头应收金额折本币不一致", false, p_recLocalAmtSum.compareTo(reclocalamt) != 0);
        KDAssert.assertEquals("物料行已结算金额合计和表头已结算金额不一致", false, e_settleAmtSum.compareTo(settleamount) != 0);
        KDAssert.assertEquals("计划行已结算金额合计和表头已结算金额不一致", false, p_settleAmtSum.compareTo(settleamount) != 0);
        KDAssert.assertEquals("物料行已结算金额折本币合计和表头已结算金额折本币不一致", false, e_settleLoacalAmtSum.compareTo(settlelocalamt) != 0);
        KDAssert.assertEquals("计划行已结算金额折本币合计和表头已结算金额折本币不一致", false, p_settleLoacalAmtSum.compareTo(settlelocalamt) != 0);
        KDAssert.assertEquals("物料行未结算金额合计和表头未锁定金额不一致", false, e_unSettleAmtSum.compareTo(unsettleamount) != 0);
        KDAssert.assertEquals("计划行未结算金额合计和表头未锁定金额不一致", false, p_unSettleAmtSum.compareTo(unsettleamount) != 0);
        KDAssert.assertEquals("物料行未结算金额折本币合计和表头未结算金额折本币不一致", false, e_unSettleLoacalAmtSum.compareTo(unsettlelocalamt) != 0);
        KDAssert.assertEquals("计划行未结算金额折本币合计和表头未结算金额折本币不一致", false, p_unSettleLoacalAmtSum.compareTo(unsettlelocalamt) != 0);
    }

    /**
     * When isHasJournal is true, at least one ar_journal record must exist for the bill and must
     * match its amounts and counterparty. When it is false, no journal records may remain for it.
     */
    public static void checkArJournal(DynamicObject billInfo, boolean isHasJournal){
        // The true branch checks the state after the bill is audited; the false branch checks that
        // unauditing removed the journals.
        if(isHasJournal){
            // 调用应收单审核时
            DynamicObject[] journalObjects = BusinessDataServiceHelper.load("ar_journal", "id,receivableamt,localreceivableamt,asstacttype,asstact",
                    new QFilter[]{new QFilter("sourcebillid","=",billInfo.getLong("id"))});
            //校验流水是否创建成功
            KDAssert.assertEquals("审核没有生成流水。", true, journalObjects.length > 0);

            // Guarded so that when the existence assertion fails, the code does not index into an
            // empty array.
            if(journalObjects.length > 0){
                // Only the first loaded journal is compared; any further journals for the same
                // source bill are not checked.
                DynamicObject journalObject = journalObjects[0];

                BigDecimal receivableamt = journalObject.getBigDecimal("receivableamt");
                // Journal amounts must equal the bill's recamount and reclocalamt exactly in
                // value, with sign counting here, unlike checkSettleJournal.
                KDAssert.assertEquals("流水应收金额与源财务应收单应收金额不一致", true, receivableamt.compareTo(billInfo.getBigDecimal("recamount")) == 0);
                BigDecimal localreceivableamt = journalObject.getBigDecimal("localreceivableamt");
                KDAssert.assertEquals("流水应收金额折本币与源财务应收单应收金额折本币不一致", true, localreceivableamt.compareTo(billInfo.getBigDecimal("reclocalamt")) == 0);

                // The journal's asstact id is compared with the masterid of the bill's asstact
                // reference, not with that reference's own id.
                Long asstactId = journalObject.getLong("asstact.id");
                KDAssert.assertEquals("流水往来户与原财务应收单往来户不一致", true, asstactId.equals(billInfo.getDynamicObject("asstact").getLong("masterid")));
            }

        }else{
            // 反审核时
            DynamicObject[] journalObjects_l = BusinessDataServiceHelper.load("ar_journal", "id,receivableamt,localreceivableamt,asstact",
                    new QFilter[]{new QFilter("sourcebillid","=",billInfo.getLong("id"))});
            // After unaudit, any journal still pointing at the bill id makes this assertion fail.
            KDAssert.assertEquals("反审核没有删除流水", false, journalObjects_l.length > 0);
        }
    }

    /**
     * Checks the four header settle figures against exact expected values. Here the stored value
     * is the receiver of compareTo, so a null stored field throws NullPointerException.
     */
    public static void checkArAmt(DynamicObject billInfo, BigDecimal settleAmt, BigDecimal localSettleAmt, BigDecimal unSettleAmt, BigDecimal localUnSettleAmt){
        BigDecimal settleamount = billInfo.getBigDecimal("settleamount");
        BigDecimal settlelocalamt = billInfo.getBigDecimal("settlelocalamt");
        BigDecimal unsettleamount = billInfo.getBigDecimal("unsettleamount");
        BigDecimal unsettlelocalamt = billInfo.getBigDecimal("unsettlelocalamt");

        KDAssert.assertEquals("表头已结算金额反写不准确", false, settleamount.compareTo(settleAmt) != 0);
        KDAssert.assertEquals("表头已结算金额折本币反写不准确", false, settlelocalamt.compareTo(localSettleAmt) != 0);
        KDAssert.assertEquals("表头未结算金额反写不准确", false, unsettleamount.compareTo(unSettleAmt) != 0);
        KDAssert.assertEquals("表头未结算金额折本币反写不准确", false, unsettlelocalamt.compareTo(localUnSettleAmt) != 0);
    }

    /**
     * The argument order here is locked, settled, settled local, unlocked, unsettled, unsettled
     * local. That differs from validateDetailLockAndSettleAmt, so the same numbers cannot be
     * passed positionally to both.
     */
    public static void checkArDetailAmt(DynamicObject entryInfo, BigDecimal lockAmt, BigDecimal settleAmt, BigDecimal localSettleAmt, BigDecimal unLockAmt, BigDecimal unSettleAmt, BigDecimal localUnSettleAmt){
        BigDecimal e_lockedamt = entryInfo.getBigDecimal("e_lockedamt");
        BigDecimal e_settledamt = entryInfo.getBigDecimal("e_settledamt");
        BigDecimal e_settledlocalamt = entryInfo.getBigDecimal("e_settledlocalamt");
        BigDecimal e_unlockamt = entryInfo.getBigDecimal("e_unlockamt");
        BigDecimal e_unsettleamt = entryInfo.getBigDecimal("e_unsettleamt");
        BigDecimal e_unsettlelocalamt = entryInfo.getBigDecimal("e_unsettlelocalamt");

        KDAssert.assertEquals("物料行已锁定金额反写不准确", false, e_lockedamt.compareTo(lockAmt) != 0);
        KDAssert.assertEquals("物料行已结算金额反写不准确", false, e_settledamt.compareTo(settleAmt) != 0);
        KDAssert.assertEquals("物料行已结算折本币金额反写不准确", false, e_settledlocalamt.compareTo(localSettleAmt) != 0);
        KDAssert.assertEquals("物料行未锁定金额反写不准确", false, e_unlockamt.compareTo(unLockAmt) != 0);
        KDAssert.assertEquals("物料行未结算金额反写不准确", false, e_unsettleamt.compareTo(unSettleAmt) != 0);
        KDAssert.assertEquals("物料行未结算折本币金额反写不准确", false, e_unsettlelocalamt.compareTo(localUnSettleAmt) != 0);
    }

    /**
     * Same argument order as checkArDetailAmt, applied to the lock and settle fields of a plan
     * row.
     */
    public static void checkArPlanAmt(DynamicObject entryInfo, BigDecimal lockAmt, BigDecimal settleAmt, BigDecimal localSettleAmt, BigDecimal unLockAmt, BigDecimal unSettleAmt, BigDecimal localUnSettleAmt){
        BigDecimal planlockedamt = entryInfo.getBigDecimal("planlockedamt");
        BigDecimal plansettledamt = entryInfo.getBigDecimal("plansettledamt");
        BigDecimal plansettledlocamt = entryInfo.getBigDecimal("plansettledlocamt");
        BigDecimal unplanlockamt = entryInfo.getBigDecimal("unplanlockamt");
        BigDecimal unplansettleamt = entryInfo.getBigDecimal("unplansettleamt");
        BigDecimal unplansettlelocamt = entryInfo.getBigDecimal("unplansettlelocamt");

        KDAssert.assertEquals("计划行已锁定金额反写不准确", false, planlockedamt.compareTo(lockAmt) != 0);
        KDAssert.assertEquals("计划行已结算金额反写不准确", false, plansettledamt.compareTo(settleAmt) != 0);
        KDAssert.assertEquals("计划行已结算折本币金额反写不准确", false, plansettledlocamt.compareTo(localSettleAmt) != 0);
        KDAssert.assertEquals("计划行未锁定金额反写不准确", false, unplanlockamt.compareTo(unLockAmt) != 0);
        KDAssert.assertEquals("计划行未结算金额反写不准确", false, unplansettleamt.compareTo(unSettleAmt) != 0);
        KDAssert.assertEquals("计划行未结算折本币金额反写不准确", false, unplansettlelocamt.compareTo(localUnSettleAmt) != 0);
    }

    /**
     * Checks the header unverified amount, then the verified and unverified amounts and quantities
     * of the first two detail rows, taken by position.
     */
    public static void checkArVerifyAmt(DynamicObject billInfo, 
                                        BigDecimal unVerifyAmt, 
                                        BigDecimal verifyAmt1,
                                        BigDecimal unVerifyAmt1, 
                                        BigDecimal verifyQty1,
                                        BigDecimal unVerifyQty1, 
                                        BigDecimal verifyAmt2,
                                        BigDecimal unVerifyAmt2, 
                                        BigDecimal verifyQty2,
                                        BigDecimal unVerifyQty2){
        // Only the header's unverifyamount is checked; the header has no verified-amount check
        // here.
        BigDecimal unverifyamount = billInfo.getBigDecimal("unverifyamount");

        KDAssert.assertEquals("表头未核销金额反写不准确", false, unverifyamount.compareTo(unVerifyAmt) != 0);

        DynamicObjectCollection entryCol = billInfo.getDynamicObjectCollection("entry");
        // Positions 0 and 1 are used instead of seq, so the bill needs at least two detail rows or
        // get throws an index error.
        DynamicObject entryInfo_1 = entryCol.get(0);
        BigDecimal e_verifiedamt_1 = entryInfo_1.getBigDecimal("e_verifiedamt");
        BigDecimal e_unverifyamt_1 = entryInfo_1.getBigDecimal("e_unverifyamt");
        BigDecimal e_verifiedqty_1 = entryInfo_1.getBigDecimal("e_verifiedqty");
        BigDecimal e_unverifyqty_1 = entryInfo_1.getBigDecimal("e_unverifyqty");

        // Row-level assertions reuse one message text, so a failure does not say which row or
        // which field differed.
        KDAssert.assertEquals("表头未核销金额反写不准确", false, e_verifiedamt_1.compareTo(verifyAmt1) != 0);
        KDAssert.assertEquals("表头未核销金额反写不准确", false, e_unverifyamt_1.compareTo(unVerifyAmt1) != 0);
        KDAssert.assertEquals("表头未核销金额反写不准确", false, e_verifiedqty_1.compareTo(verifyQty1) != 0);
        KDAssert.assertEquals("表头未核销金额反写不准确", false, e_unverifyqty_1.compareTo(unVerifyQty1) != 0);

        // The second row is read by position just like the first, with the same four fields.
        DynamicObject entryInfo_2 = entryCol.get(1);
        BigDecimal e_verifiedamt_2 = entryInfo_2.getBigDecimal("e_verifiedamt");
        BigDecimal e_unverifyamt_2 = entryInfo_2.getBigDecimal("e_unverifyamt");
        BigDecimal e_verifiedqty_2 = entryInfo_2.getBigDecimal("e_verifiedqty");
        BigDecimal e_unverifyqty_2 = entryInfo_2.getBigDecimal("e_unverifyqty");

        KDAssert.assertEquals("表头未核销金额反写不准确", false, e_verifiedamt_2.compareTo(verifyAmt2) != 0);
        KDAssert.assertEquals("表头未核销金额反写不准确", false, e_unverifyamt_2.compareTo(unVerifyAmt2) != 0);
        KDAssert.assertEquals("表头未核销金额反写不准确", false, e_verifiedqty_2.compareTo(verifyQty2) != 0);
        KDAssert.assertEquals("表头未核销金额反写不准确", false, e_unverifyqty_2.compareTo(unVerifyQty2) != 0);
    }

    /**
     * Finds the ap_settlerecord records for one bill entry and checks their settled totals and
     * journals. When isBack is true, it checks instead that the records are gone. isMain selects
     * whether the bill is the main side or the counter side of the settlement.
     */
    public static void checkSettleAmt(boolean isBack, boolean isMain, List<Long> mainBillIds, Long billId, Long billEntryId, BigDecimal settleAmt, BigDecimal localSettleAmt){
        // On the main side, records are matched by mainbillid and mainbillentryid; mainBillIds is
        // not used in this branch.
        if(isMain){
            // 当前单据为主单, 按主单分录查询结算记录
            QFilter filter = new QFilter("mainbillid", "=", billId);
            filter.and(new QFilter("mainbillentryid", "=", billEntryId));

            DynamicObject[] ap_settlerecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,mainasstacttype,mainasstactid,mainbillid,mainbillentryid,totalsettleamt,localtotalsettleamt",
                    new QFilter[]{filter});
            // With isBack false the records must exist and their sums must match; with isBack true
            // any remaining record is a failure.
            if(!isBack){
                if(ap_settlerecords.length > 0){
                    // Several records can belong to one entry. Their totalsettleamt values are
                    // summed, so records of 30 and 70 must match an expected 100.
                    BigDecimal totalsettleamtSum = BigDecimal.ZERO;
                    BigDecimal localtotalsettleamtSum = BigDecimal.ZERO;
                    for (DynamicObject recordInfo : ap_settlerecords) {
                        totalsettleamtSum = totalsettleamtSum.add(recordInfo.getBigDecimal("totalsettleamt"));
                        localtotalsettleamtSum = localtotalsettleamtSum.add(recordInfo.getBigDecimal("localtotalsettleamt"));
                    }
                    KDAssert.assertEquals("结算记录本次结算金额合计不正确", false, totalsettleamtSum.compareTo(settleAmt) != 0);
                    KDAssert.assertEquals("结算记录本次结算金额折本币合计不正确", false, localtotalsettleamtSum.compareTo(localSettleAmt) != 0);
                    // 流水校验
                    checkSettleJournal(ap_settlerecords, true, true);
                }else{
                    // This branch runs only when no record was loaded, so the assertion always
                    // fails and reports that no settle record was found.
                    KDAssert.assertEquals("没有查到对应的结算记录", true, ap_settlerecords.length > 0);
                }

            }else{
                // After reversal, any record still matching the main bill entry fails the check.
                KDAssert.assertEquals("对应的结算记录没有删除", false, ap_settlerecords.length > 0);
            }

        }else{
            // 当前单据为辅单, 按辅方分录查询结算记录
            QFilter filter = new QFilter("mainbillid", "in", mainBillIds);
            // On the counter side, records are matched by any of the given main bill ids together
            // with the counter bill and entry ids on the record's entry rows.
            filter.and(new QFilter("entry.billid", "=", billId));
            filter.and(new QFilter("entry.billentryid", "=", billEntryId));
            DynamicObject[] ap_settlerecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,mainbillid,entry.asstacttype,entry.asstactid,entry.settleamt,entry.localsettleamt",
                    new QFilter[]{filter});
            if(!isBack){
                if(ap_settlerecords.length > 0){
                    BigDecimal settleamtSum = BigDecimal.ZERO;
                    BigDecimal localsettleamtSum = BigDecimal.ZERO;
                    for (DynamicObject recordInfo : ap_settlerecords) {
                        // The sums take settleamt and localsettleamt from every entry row that
                        // each loaded record carries.
                        DynamicObjectCollection recordEntryCol = recordInfo.getDynamicObjectCollection("entry");
                        for(DynamicObject recordEntryInfo : recordEntryCol){
                            settleamtSum = settleamtSum.add(recordEntryInfo.getBigDecimal("settleamt"));
                            localsettleamtSum = localsettleamtSum.add(recordEntryInfo.getBigDecimal("localsettleamt"));
                        }

                    }

                    // The summed counter-side amounts are compared with the expected settled
                    // amounts.
                    KDAssert.assertEquals("辅方结算记录本次结算金额不正确", false, settleamtSum.compareTo(settleAmt) != 0);
                    KDAssert.assertEquals("辅方结算记录本次结算金额折本币不正确", false, localsettleamtSum.compareTo(localSettleAmt) != 0);
                    // 流水校验
                    checkSettleJournal(ap_settlerecords, true, false);
                }else{
                    // Reached only with zero records, so it always fails with the not-found
                    // message.
                    KDAssert.assertEquals("没有查到对应的结算记录", true, ap_settlerecords.length > 0);
                }

            }else{
                // After reversal on the counter side, any remaining matching record fails the
                // check.
                KDAssert.assertEquals("对应的结算记录没有删除", false, ap_settlerecords.length > 0);
            }
        }
    }

    /**
     * For each settle record, loads the ar_journal entries whose sourcebillid is the record id. It
     * then requires the first journal to match the record's amounts and counterparty, or, with
     * isHasJournal false, requires that no journal exists.
     */
    public static void checkSettleJournal(DynamicObject[] billInfos, boolean isHasJournal, boolean isMain){
        if(isHasJournal){
            // 结算记录应已生成流水
            for (DynamicObject billInfo : billInfos) {
                DynamicObject[] journalObjects = BusinessDataServiceHelper.load("ar_journal", "id,receivableamt,localreceivableamt,asstacttype,asstact",
                        new QFilter[]{new QFilter("sourcebillid","=",billInfo.getLong("id"))});
                //校验流水是否创建成功
                KDAssert.assertEquals("结算记录没有生成流水。", true,  journalObjects.length > 0);

                if(journalObjects.length > 0){
                    // Only the first journal per settle record is compared, as in checkArJournal.
                    DynamicObject journalObject = journalObjects[0];

                    BigDecimal receivableamt = journalObject.getBigDecimal("receivableamt");
                    BigDecimal totalsettleamt = BigDecimal.ZERO;
                    BigDecimal localtotalsettleamt = BigDecimal.ZERO;
                    Long settleAsstId = 0L;
                    // Main-side records supply their header totals and mainasstactid; counter-side
                    // records supply the first row of their entry collection.
                    if(isMain){
                        totalsettleamt = billInfo.getBigDecimal("totalsettleamt");
                        localtotalsettleamt = billInfo.getBigDecimal("localtotalsettleamt");
                        // The counterparty is compared by the masterid of the referenced object,
                        // the same rule checkArJournal applies to the bill's asstact.
                        settleAsstId = billInfo.getDynamicObject("mainasstactid").getLong("masterid");
                    }else{
                        DynamicObjectCollection billEntryCol = billInfo.getDynamicObjectCollection("entry");
                        // Only entry row 0 is used, even if the record carries several entry rows.
                        DynamicObject billEntryInfo = billEntryCol.get(0);
                        totalsettleamt =  billEntryInfo.getBigDecimal("settleamt");
                        localtotalsettleamt =  billEntryInfo.getBigDecimal("localsettleamt");
                        settleAsstId = billEntryInfo.getDynamicObject("asstactid").getLong("masterid");
                    }

                    // Both sides are compared as absolute values, so a journal of -50 matches a
                    // record of 50; only the magnitude is checked, not the sign.
                    KDAssert.assertEquals("流水应收金额与源结算记录本次结算金额不一致", true, receivableamt.abs().compareTo(totalsettleamt.abs()) == 0);
                    BigDecimal localreceivableamt = journalObject.getBigDecimal("localreceivableamt");
                    KDAssert.assertEquals("流水应收金额与源结算记录本次结算金额折本币不一致", true, localreceivableamt.abs().compareTo(localtotalsettleamt.abs()) == 0);

                    // The journal's asstact id must equal the masterid taken above from the main
                    // or counter side of the record.
                    Long asstactId = journalObject.getLong("asstact.id");
                    KDAssert.assertEquals("流水往来户与原财务应收单往来户不一致", true, asstactId.equals(settleAsstId));
                }
            }

        }else{
            // 结算记录的流水应已删除
            for (DynamicObject billInfo : billInfos) {
                DynamicObject[] journalObjects_l = BusinessDataServiceHelper.load("ar_journal", "id,receivableamt,localreceivableamt,asstact",
                        new QFilter[]{new QFilter("sourcebillid","=",billInfo.getLong("id"))});
                // With isHasJournal false, every passed record must have no journal left; the
                // callers in this class pass true.
                KDAssert.assertEquals("结算记录没有删除流水", false, journalObjects_l.length > 0);
            }
        }
    }

    /**
     * Checks the confirmed and unconfirmed quantities, base quantities and amounts of the detail
     * row at rowIndex, which is zero-based.
     */
    public static void entryCheckByArRevVerify(DynamicObject finArBill, BigDecimal e_confirmedqty, BigDecimal e_unconfirmqty, BigDecimal e_confirmedbaseqty,
                                               BigDecimal e_unconfirmbaseqty, BigDecimal e_confirmedamt, BigDecimal e_unconfirmamt, int rowIndex){
        // A rowIndex outside the entry collection throws from get before any assertion runs.
        DynamicObject entry = finArBill.getDynamicObjectCollection("entry").get(rowIndex);
        // The message shows a one-based row number, so rowIndex 0 is reported as row 1. The check
        // passes only when compareTo returns 0, with that result passed in the expected slot and 0
        // in the actual slot.
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录已确认数量计算错误",
                e_confirmedqty.compareTo(entry.getBigDecimal("e_confirmedqty")), 0);
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录未确认数量计算错误",
                e_unconfirmqty.compareTo(entry.getBigDecimal("e_unconfirmqty")), 0);
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录已确认基本数量计算错误",
                e_confirmedbaseqty.compareTo(entry.getBigDecimal("e_confirmedbaseqty")), 0);
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录未确认基本数量计算错误",
                e_unconfirmbaseqty.compareTo(entry.getBigDecimal("e_unconfirmbaseqty")), 0);
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录已确认金额计算错误",
                e_confirmedamt.compareTo(entry.getBigDecimal("e_confirmedamt")), 0);
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录未确认金额计算错误",
                e_unconfirmamt.compareTo(entry.getBigDecimal("e_unconfirmamt")), 0);
    }

    /**
     * Same pattern as entryCheckByArRevVerify for verification figures, except that rowIndex comes
     * second in the parameter list.
     */
    public static void entryCheckByArSaloutVerify(DynamicObject finArBill, int rowIndex, BigDecimal e_verifiedqty, BigDecimal e_unverifyqty,
                                                  BigDecimal e_verifybaseqty, BigDecimal e_unverifybaseqty,
                                                  BigDecimal e_verifiedamt, BigDecimal e_unverifyamt){
        // The row is taken by position in the entry collection, not by seq, so it must match the
        // order in which the bill stores its rows.
        DynamicObject entry = finArBill.getDynamicObjectCollection("entry").get(rowIndex);
        // Messages carry the bill number and the one-based row number. Each of the six fields is
        // asserted in the same order as its parameter.
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录已核销数量计算错误",
                e_verifiedqty.compareTo(entry.getBigDecimal("e_verifiedqty")), 0);
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录未核销数量计算错误",
                e_unverifyqty.compareTo(entry.getBigDecimal("e_unverifyqty")), 0);
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录已核销基本数量计算错误",
                e_verifybaseqty.compareTo(entry.getBigDecimal("e_verifybaseqty")), 0);
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录未核销基本数量计算错误",
                e_unverifybaseqty.compareTo(entry.getBigDecimal("e_unverifybaseqty")), 0);
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录已核销金额计算错误",
                e_verifiedamt.compareTo(entry.getBigDecimal("e_verifiedamt")), 0);
        assertEquals("编号为：" + finArBill.getString("billno") + "第" + (rowIndex + 1) + "行分录未核销金额计算错误",
                e_unverifyamt.compareTo(entry.getBigDecimal("e_unverifyamt")), 0);
    }
}
