/*
 * Builds receipt bills ("cas_recbill") for tests and drives them through push-down, save and
 * confirmation. createCasRecBill makes one entry per given amount. setEntryAmt and setRecEntryAmt
 * overwrite entry amounts, and setEntryAmt also overwrites header totals. pushRecBill follows a
 * fixed order: push from source documents, save, reload, optionally recompute local amounts at a
 * given rate, optionally drop or halve entries, then save and reload again. After that it writes
 * the bill number and status, and for status "D" runs the confirm-receipt operation and checks the
 * journal data. All members are static and share no state; each method works only on the objects
 * or IDs passed in.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.fi.arapcommon.unittest.framework.check.CasRecBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataVO;

/**
 * description: 收款单测试帮助类
 */
public class CasRecTestHelper {

    /**
     * 创建收款单
     *
     * @param listAmt 行数据，也就是收款分录金额数组（行数）
     */
    public static DynamicObject createCasRecBill(String billNo, List<BigDecimal> listAmt, boolean isDetailSettle) {

        // 组织
        DynamicObject org;
        // The organisation follows the settlement mode flag: the detail-settlement init org when
        // true, the plan init org otherwise.
        if (isDetailSettle) {
            org = BaseDataTestProvider.getDetailInitOrg();
        } else {
            org = BaseDataTestProvider.getPlanInitOrg();
        }

        // The bill is fixed to CNY at exchange rate one, so any local amount later derived from
        // this rate equals the original amount.
        CasRecBillDataVO billInfo = CasRecBillDataVO.New()
                .setOrg(org)
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))   //人民币
                .setExchangerate(BigDecimal.ONE)
                .setBillNo(billNo);

        // 收款信息
        List<CasRecBillDataDetailVO> entryInfoList = new ArrayList<>(listAmt.size());
        // Entries keep the order of listAmt. Each entry is given only its price-and-tax total, and
        // an empty list yields no entry descriptions.
        for (BigDecimal amt : listAmt) {
            CasRecBillDataDetailVO entryInfo = CasRecBillDataDetailVO.New()
                    .setPriceTaxTotal(amt);
            entryInfoList.add(entryInfo);
        }


        // 创建单据
        DynamicObject casRecBillInfo = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, entryInfoList);

        // The built bill is returned as is; nothing here saves it.
        return casRecBillInfo;
    }

    /**
     * 为指定的dy设置金额信息
     *
     * @param casRecBill          需要设置的dy
     * @param expectedAmtArray    期望应收金额
     * @param expectedDiscountArray   期望优惠金额
     * @param expectedChargeArray 期望手续费（记录在分录e_fee）
     * @return DynamicObject 为指定的dy设置金额信息
     */
    public static DynamicObject setEntryAmt(DynamicObject casRecBill,
                                            BigDecimal[] expectedAmtArray,
                                            BigDecimal[] expectedDiscountArray,
                                            BigDecimal[] expectedChargeArray) {

        // 设置分录 + 总实收金额 + 总手续费
        DynamicObjectCollection entryIfnos = casRecBill.getDynamicObjectCollection("entry");
        // The bill's own exchange rate converts every entry amount to local currency below.
        BigDecimal exchangerate = casRecBill.getBigDecimal("exchangerate");
        BigDecimal totalRowRecAmt = BigDecimal.ZERO;
        BigDecimal totalRowFeeAmt = BigDecimal.ZERO;
        // Local amounts here round to the bill currency's precision, while the other methods round
        // to the base currency's precision.
        int amtPrecision = casRecBill.getDynamicObject("currency").getInt("amtprecision");

        // The three arrays are read by entry position. Each must have at least as many elements as
        // there are entries, or an ArrayIndexOutOfBoundsException is thrown; extra elements are
        // ignored.
        for (int i = 0; i < entryIfnos.size(); i++) {

            DynamicObject entryIfno = entryIfnos.get(i);
            //分录-应收金额
            BigDecimal recAmt = expectedAmtArray[i];
            //分录-本位币应收金额
            BigDecimal recLocalAmt = expectedAmtArray[i].multiply(exchangerate).setScale(amtPrecision, RoundingMode.HALF_UP);
            //分录-优惠金额
            BigDecimal discountAmt = expectedDiscountArray[i];
            //分录-手续费
            BigDecimal chargeAmt = expectedChargeArray[i];
            //分录-实收金额 = 应收金额 - 优惠金额 - 手续费
            BigDecimal actRecAmt = recAmt.subtract(discountAmt).subtract(chargeAmt);
            //分录-本位币金额
            BigDecimal localAmt = actRecAmt.multiply(exchangerate).setScale(amtPrecision, RoundingMode.HALF_UP);

            // Worked case: receivable 100, discount 5, fee 2, rate 6.5, precision 2 gives actual
            // amount 93 and local amount 604.50.
            entryIfno.set("e_receivableamt", recAmt);
            entryIfno.set("e_receivablelocamt", recLocalAmt);

            entryIfno.set("e_actamt", actRecAmt);
            entryIfno.set("e_localamt", localAmt);
            // Unlocked and unsettled amounts take the full receivable amount, not the actual
            // amount net of discount and fee.
            entryIfno.set("e_unlockamt", recAmt);
            entryIfno.set("e_unsettledamt", recAmt);
            entryIfno.set("e_unsettledlocalamt", recLocalAmt);

            entryIfno.set("e_discountamt", discountAmt);
            entryIfno.set("e_discountlocamt", discountAmt.multiply(exchangerate).setScale(amtPrecision, RoundingMode.HALF_UP));
            entryIfno.set("e_fee", chargeAmt);

            // The totals add actual amounts, so the header receipt total excludes discounts and
            // fees.
            totalRowRecAmt = totalRowRecAmt.add(actRecAmt);
            totalRowFeeAmt = totalRowFeeAmt.add(chargeAmt);
        }

        //分配金额
        DynamicObjectCollection settlementEntries = casRecBill.getDynamicObjectCollection("detailinfo_entry");
        BigDecimal entryAmt = BigDecimal.ZERO;
        // The size check avoids dividing by zero when the bill has no settlement rows.
        if (settlementEntries.size() > 0) {
            // The split is even and rounded to 2 decimals HALF_UP, so the rows may not add back to
            // the total: 100 over 3 rows gives 33.33 each, which sums to 99.99.
            entryAmt = totalRowRecAmt.divide(BigDecimal.valueOf(settlementEntries.size()), 2, RoundingMode.HALF_UP);
        }
        for (DynamicObject settlementEntry : settlementEntries) {
            settlementEntry.set("recamount", entryAmt);
        }
        //日记账
        DynamicObjectCollection journalEntries = casRecBill.getDynamicObjectCollection("infoentry");
        BigDecimal journalAmt = BigDecimal.ZERO;
        if (journalEntries.size() > 0) {
            // Journal rows get the same even 2-decimal split, guarded the same way for an empty
            // collection.
            journalAmt = totalRowRecAmt.divide(BigDecimal.valueOf(journalEntries.size()), 2, RoundingMode.HALF_UP);
        }
        for (DynamicObject journalEntry : journalEntries) {
            journalEntry.set("cdm_amount", journalAmt);
            journalEntry.set("bei_creditamount", journalAmt);
        }

        //转账金额
        casRecBill.set("inneraccountamount", totalRowRecAmt);
        //实收金额
        casRecBill.set("actrecamt", totalRowRecAmt);
        //手续费
        casRecBill.set("fee", totalRowFeeAmt);

        // The header transfer amount and actual receipt amount both take the summed actual amount,
        // and the fee takes the summed fees. The same object that was passed in is returned.
        return casRecBill;
    }

    /**
     * Every original and local amount field gets the same value whatever the exchange rate.
     * Discount, fee and header totals are left untouched.
     */
    public static void setRecEntryAmt(DynamicObject entryIfno, BigDecimal val) {
        entryIfno.set("e_receivableamt", val);
        entryIfno.set("e_receivablelocamt", val);
        entryIfno.set("e_actamt", val);
        entryIfno.set("e_localamt", val);
        entryIfno.set("e_unlockamt", val);
        entryIfno.set("e_unsettledamt", val);
        entryIfno.set("e_unsettledlocalamt", val);
    }

    /**
     * 收款下推+保存+删除部分数据【当部分删除时】+确认收款
     *
     * @param deleteAmt      需要删除的金额，应收金额与之相等的分录被删除，其余分录金额减半
     * @param sourceEntity   源单据标识
     * @param srcIds         源单据FID(多数是一条)
     * @param expectedRecNum 收款单编号
     * @return DynamicObject[] 下推后的收款单
     */
    public static DynamicObject[] pushRecBill(BigDecimal deleteAmt,
                                              String sourceEntity,
                                              List<Long> srcIds,
                                              String expectedRecNum) {
        // This overload always confirms receipt (status "D") and applies no exchange-rate
        // override.
        return pushRecBill(deleteAmt, sourceEntity, srcIds, "D", expectedRecNum, null);
    }

    public static DynamicObject[] fullPushRecBill(String sourceEntity,
                                              List<Long> srcIds,
                                              String expectedRecNum) {
        // A null deleteAmt skips the entry-deletion step, so every pushed entry is kept at its
        // pushed amount.
        return pushRecBill( null, sourceEntity, srcIds, "D", expectedRecNum, null);
    }

    /**
     * 收款下推+保存+删除部分数据【当部分删除时】+确认收款
     *
     * @param deleteAmt    需要删除的金额，应收金额与之相等的分录被删除，其余分录金额减半
     * @param sourceEntity 源单据标识
     * @param srcIds       源单据FID(多数是一条)
     * @param recStatus    收款单状态(C已确认,  D确认收款（此项包含已确认）)
     * @param expectedRecNum 收款单编号
     * @param exchangeRate 汇率（当指定汇率时，按该汇率重算分录本位币金额及单头本位币金额）
     * @return DynamicObject[] 下推后的收款单
     */
    public static DynamicObject[] pushRecBill(BigDecimal deleteAmt,
                                              String sourceEntity,
                                              List<Long> srcIds,
                                              String recStatus,
                                              String expectedRecNum,
                                              BigDecimal exchangeRate) {

        // 下推收款单
        List<DynamicObject> casRecBills = BOTPHelper.push(sourceEntity, "cas_recbill", srcIds);
        DynamicObject[] casRecBillArray = casRecBills.toArray(new DynamicObject[0]);

        // 保存收款单
        OperateOption option = OperateOption.create();
        // This option is reused for the first save, the second save and the confirm operation.
        option.setVariableValue("ishasright", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "cas_recbill", casRecBillArray, option);

        // The push result is asserted as saved before its IDs are read.
        OperationHelper.assertResult(saveResult);


        // The IDs collected here drive every later reload and the confirm operation.
        Long[] recBillIds = Arrays.stream(casRecBillArray).map(drecbill -> { return drecbill.getLong("id");}).toArray(Long[]::new);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_recbill");
        // The bills are reloaded so that later edits work on the saved state, not the objects
        // built by the push.
        casRecBillArray = BusinessDataServiceHelper.load(recBillIds, entityType);


        //指定汇率时，按该汇率重算本位币金额
        if (exchangeRate != null && BigDecimal.ZERO.compareTo(exchangeRate) != 0) {
            // A zero rate counts as no override, just like null.
            remedyNoSameRateCasPayBillData(casRecBillArray,exchangeRate);
        }

        // 删除收款分录
        if (deleteAmt != null && BigDecimal.ZERO.compareTo(deleteAmt) != 0) {

            // Only the first pushed bill is trimmed; any other bills keep their entries.
            DynamicObject casRecBill = casRecBillArray[0];
            DynamicObjectCollection empEntryIfnos = casRecBill.getDynamicObjectCollection("entry");

            BigDecimal actRecAmt = BigDecimal.ZERO;
            BigDecimal localAmt = BigDecimal.ZERO;
            int amtPrecision = casRecBill.getInt("basecurrency.amtprecision");

            // The loop runs backwards so that removing index i does not shift entries not yet
            // visited.
            for (int i = empEntryIfnos.size() - 1; i >= 0; i--) {

                DynamicObject entryIfno = empEntryIfnos.get(i);
                // compareTo ignores scale, so 100 and 100.00 both match. Matching entries are
                // removed and every other entry is halved.
                if (deleteAmt.compareTo(entryIfno.getBigDecimal("e_receivableamt")) == 0) {
                    empEntryIfnos.remove(i);

                } else {

                    // Halving a BigDecimal always ends in an exact result, so no scale is needed.
                    // The local amount is then rounded: 33.33 at rate 1 with precision 2 becomes
                    // 16.665 and then 16.67.
                    BigDecimal subAmt = entryIfno.getBigDecimal("e_receivableamt").divide(BigDecimal.valueOf(2));
                    BigDecimal subLocalAmt = subAmt.multiply(casRecBill.getBigDecimal("exchangerate")).setScale(amtPrecision, RoundingMode.HALF_UP);
                    entryIfno.set("e_receivableamt", subAmt);
                    entryIfno.set("e_receivablelocamt", subLocalAmt);
                    entryIfno.set("e_actamt", subAmt);
                    entryIfno.set("e_localamt", subLocalAmt);
                    entryIfno.set("e_unlockamt", subAmt);
                    entryIfno.set("e_unsettledamt", subAmt);
                    entryIfno.set("e_unsettledlocalamt", subLocalAmt);

                    actRecAmt = actRecAmt.add(subAmt);
                    // The local total adds the rounded local amount just set, not an unrounded
                    // product.
                    localAmt = localAmt.add(entryIfno.getBigDecimal("e_localamt"));
                }

            }
            // Header totals are replaced by the sums of the remaining halved entries. If every
            // entry was removed, both totals become zero.
            casRecBill.set("actrecamt", actRecAmt);
            casRecBill.set("localamt", localAmt);
        }

        // 保存
        saveResult = OperationServiceHelper.executeOperate("save", "cas_recbill", casRecBillArray, option);
        // The trimmed bills are saved, asserted and reloaded before the status changes.
        OperationHelper.assertResult(saveResult);
        casRecBillArray = BusinessDataServiceHelper.load(recBillIds, entityType);


        for (DynamicObject casRecBill : casRecBillArray) {

            // The same expected number is written to every bill in the array.
            if (expectedRecNum != null) {
                // billno 赋值
                casRecBill.set("billno", expectedRecNum);
            }

            //C已确认（默认保存单据）
            if ("D".equals(recStatus)) {
                //先置为已确认，后续再执行确认收款
                casRecBill.set("billstatus", "C");

            } else {
                // Any status other than "D" is written exactly as given.
                casRecBill.set("billstatus", recStatus);
            }


        }
        // Number and status are written with SaveServiceHelper, not through the "save" operation
        // used earlier.
        SaveServiceHelper.save(casRecBillArray);


        //已确认收款
        if ("D".equals(recStatus)) {
            //执行收款结算操作（已确认收款）
            OperationResult recResult = OperationServiceHelper.executeOperate("receivingrec", "cas_recbill", recBillIds, option);
            // Confirming requires the bills to be at status "C", which the step above set. The
            // result is asserted and its success is checked again.
            OperationHelper.assertResult(recResult);
            KDAssert.assertEquals("收款单确认收款失败", true, recResult.isSuccess());

            // The bills are reloaded so the journal checker sees the state after confirmation.
            casRecBillArray = BusinessDataServiceHelper.load(recBillIds, entityType);

            //根据数据库单据，判断生成日记账、单据状态是否正确
            Arrays.stream(casRecBillArray).forEach(CasRecBillTestChecker::validateCasRecBillJournalData);

        }

        return casRecBillArray;
    }

    /**
     * 汇率不一致用例时，按指定汇率重算分录本位币金额及单头本位币金额
     */
    protected static DynamicObject[] remedyNoSameRateCasPayBillData(DynamicObject[] casRecBills, BigDecimal exchangeRate) {

        // The bills are changed in place, and the same array is returned.
        for(DynamicObject casRecBill : casRecBills){

            casRecBill.set("exchangerate", exchangeRate);
            // 修改分录 + 总金额
            BigDecimal localamt = BigDecimal.ZERO; // 因（原)币金额变化，本位币金额也跟着变化，所以在修改完行数据后需要修改总金额
            // 因改行金额信息后，本位币金额也发生变化，所以在该修改中将行信息也进行修改
            DynamicObjectCollection detailEntry = casRecBill.getDynamicObjectCollection("entry");
            // Rounding uses the base currency's precision.
            int amtPrecision = casRecBill.getInt("basecurrency.amtprecision");

            for (DynamicObject detail : detailEntry) {
                // Example: receivable 100 at rate 6.5 with precision 2 gives a local amount of
                // 650.00.
                BigDecimal ePayableLocAmt = detail.getBigDecimal("e_receivableamt").multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                detail.set("e_receivablelocamt", ePayableLocAmt);

                BigDecimal eDiscountLocAmt = detail.getBigDecimal("e_discountamt").multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                detail.set("e_discountlocamt", eDiscountLocAmt);

                BigDecimal eLocalAmt = detail.getBigDecimal("e_actamt").multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                detail.set("e_localamt", eLocalAmt);
                localamt = localamt.add(eLocalAmt);

                // The unsettled local amount is reset to the full receivable local amount.
                detail.set("e_unsettledlocalamt", ePayableLocAmt);
            }
            // The header local amount is the sum of the rounded entry local amounts, so it matches
            // the entries exactly.
            casRecBill.set("localamt", localamt);
        }

        return casRecBills;
    }

    /**
     * 撤销重收+退款操作
     *
     * @param recBillId 收款单ID
     */
    public static void cancelRenoteOrRefund(long recBillId) {

        // 撤销重收+退款操作
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        // The same bill ID is passed both as the "revId" option and as the single ID the
        // "cancelrefund" operation runs on.
        option.setVariableValue("revId", String.valueOf(recBillId));
        OperationResult recResult = OperationServiceHelper.executeOperate("cancelrefund", "cas_recbill", new Long[]{recBillId}, option);
        OperationHelper.assertResult(recResult);

    }


}
