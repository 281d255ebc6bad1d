/*
 * Test support for receivable finance bills (ar_finarbill): it fills in and recalculates the
 * amounts of in-memory bill objects, pushes bills from source entities and saves them, and checks
 * the results in the database. The amount helpers follow one pattern: they write each entry row
 * first, then put the row sums on the header and on the plan rows. Push requests all go through
 * pushFinArBillIds: BOTP push, an optional exchange-rate change, optional quantity changes,
 * default values, save, submit, an optional bill-number change, then an optional audit. The
 * remaining methods load sample base data, set the ar_003/ar_005 organisation parameters, and
 * check journals, write-off bills and premium bills with KDAssert.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Holds only static methods and two constant keys, so there is no shared mutable state. Each
 * method either changes the DynamicObject it is given in place or reads and writes the database
 * through the service helpers.
 */
public class FinArBillTestHelper {

    /**
     * Key of the entry collection. The methods that take no constant use the same literal "entry".
     */
    private static final String ENTRY = "entry";
    /**
     * Key of the plan collection. recHeadAmt uses the literal "planentity" for it.
     */
    private static final String PLAN = "planentity";

    /**
     * Rebuilds every amount from one untaxed amount per entry row, matched by position, so
     * entryAmtArray needs at least as many elements as there are rows. The bill must already have
     * a currency and an exchangerate. It returns the same object, changed in place.
     */
    public static DynamicObject setEntryAmount(DynamicObject finArBill, BigDecimal[] entryAmtArray){

        DynamicObjectCollection entryCollection = finArBill.getDynamicObjectCollection(ENTRY);
        BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal totalLocalAmount = BigDecimal.ZERO;
        BigDecimal totalRecAmount = BigDecimal.ZERO;
        BigDecimal totalRecLocalAmount = BigDecimal.ZERO;
        // Every rounding below is half-up at the currency's amount precision. The plan shares
        // further down are the exception and always use scale 2.
        int precision = finArBill.getDynamicObject("currency").getInt("amtprecision");
        for (int i = 0; i < entryCollection.size(); i++) {
            DynamicObject entryRow = entryCollection.get(i);
            // The tax rate is rounded to the precision and then multiplied as it stands, with no
            // division by 100. With amount 100, rate 0.13 and precision 2, the tax is 13.00.
            BigDecimal tax = entryAmtArray[i].multiply(entryRow.getBigDecimal("e_taxrate").setScale(precision,BigDecimal.ROUND_HALF_UP));
            // Continuing the example with exchange rate 7.1: local amount 710.00, receivable
            // 113.00, and receivable local 113.00 × 7.1 = 802.30. The receivable local amount is
            // taken from the rounded receivable amount, not from amount plus tax again.
            BigDecimal localAmount = entryAmtArray[i].multiply(exchangeRate).setScale(precision,BigDecimal.ROUND_HALF_UP);
            BigDecimal recAmount = (entryAmtArray[i].add(tax)).setScale(precision,BigDecimal.ROUND_HALF_UP);
            BigDecimal recLocalAmount = recAmount.multiply(exchangeRate).setScale(precision,BigDecimal.ROUND_HALF_UP);

            entryRow.set("e_amount", entryAmtArray[i]);
            entryRow.set("e_localamt", localAmount);
            entryRow.set("e_tax", tax);
            entryRow.set("e_recamount", recAmount);
            entryRow.set("e_reclocalamt", recLocalAmount);

            // The lock, settle, verify, invoice and confirm balances all start at the full
            // receivable amount, so each row looks as if no later process has used it.
            entryRow.set("e_unlockamt", recAmount);
            entryRow.set("e_unsettleamt", recAmount);
            entryRow.set("e_unsettlelocalamt", recLocalAmount);
            entryRow.set("e_unverifyamt", recAmount);
            entryRow.set("e_uninvoicedamt", recAmount);
            entryRow.set("e_unconfirmamt", recAmount);
            totalAmt = totalAmt.add(entryAmtArray[i]);
            totalRecAmount = totalRecAmount.add(recAmount);
            totalRecLocalAmount = totalRecLocalAmount.add(recLocalAmount);
            totalLocalAmount = totalLocalAmount.add(localAmount);
        }

        DynamicObjectCollection planEntryCollection = finArBill.getDynamicObjectCollection(PLAN);
        BigDecimal planRecAmount = BigDecimal.ZERO;
        BigDecimal planRecLocalAmount = BigDecimal.ZERO;
        // The guard prevents a division by zero when the bill has no plan rows. In that case both
        // shares stay at zero and the plan loop below does nothing. With a total of 113.00 and two
        // plan rows, each row gets 56.50.
        if (!planEntryCollection.isEmpty()) {
            planRecAmount = totalRecAmount.divide(BigDecimal.valueOf(planEntryCollection.size()), 2,
                BigDecimal.ROUND_HALF_UP);
            planRecLocalAmount = totalRecLocalAmount.divide(BigDecimal.valueOf(planEntryCollection.size()), 2,
                BigDecimal.ROUND_HALF_UP);
        }

        // Every plan row gets the same even share, not an amount weighted by row.
        for (DynamicObject planEntryRow : planEntryCollection) {
            planEntryRow.set("planpricetax", planRecAmount);
            planEntryRow.set("planpricetaxloc", planRecLocalAmount);
            planEntryRow.set("unplanlockamt", planRecAmount);
            planEntryRow.set("unplansettleamt", planRecAmount);
            planEntryRow.set("unplansettlelocamt", planRecLocalAmount);
        }

        // The header totals are plain sums of the values already rounded per row, so the header
        // matches the rows exactly.
        finArBill.set("amount", totalAmt);
        finArBill.set("localamt", totalLocalAmount);
        finArBill.set("recamount", totalRecAmount);
        finArBill.set("reclocalamt", totalRecLocalAmount);
        finArBill.set("unsettleamount", totalRecAmount);
        finArBill.set("unsettlelocalamt", totalRecLocalAmount);
        finArBill.set("unverifyamount", totalRecAmount);
        finArBill.set("uninvoicedamt", totalRecAmount);
        finArBill.set("quotation", 0);
        return finArBill;
    }

    /**
     * Finds the journal whose source is this finance bill and asserts that it exists before any
     * field is compared. Without that assertion, the reads below would fail with a
     * NullPointerException instead of a clear message.
     */
    public static void checkFinJournal(long finBillId) {
        DynamicObject journal = BusinessDataServiceHelper.loadSingle("ar_journal",
            "id,asstacttype,asstact,currency,basecurrency,billno," +
                "receivableamt,localreceivableamt",
            new QFilter[] { new QFilter("sourcebillid", "=", finBillId),
                new QFilter("sourcebilltype", "=", "ar_finarbill") });

        KDAssert.assertTrue("财务单流水不存在",
            EmptyUtils.isNotEmpty(journal));

        // The bill is reloaded from the database, so the comparison uses persisted values and not
        // any copy the caller has in memory.
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ar_finarbill");
        assertEquals("财务单与流水往来类型不一致", journal.getString("asstacttype"), finBill.getString("asstacttype"));
        // Counterparties are compared by master id, so different versions of the same customer
        // still match.
        assertEquals("财务单与流水往来户不一致", journal.getLong("asstact.masterid"),
            finBill.getLong("asstact.masterid"));
        assertEquals("财务单与流水币别不一致", journal.getLong("currency.id"), finBill.getLong("currency.id"));
        assertEquals("财务单与流水本位币不一致", journal.getLong("basecurrency.id"), finBill.getLong("basecurrency.id"));
        assertEquals("财务单与流水编号不一致", journal.getString("billno"), finBill.getString("billno"));
        // The amounts are compared with compareTo so that a difference in scale alone, such as 113
        // against 113.00, does not fail the check.
        assertEquals("财务单与流水应收金额不一致", 0,
            journal.getBigDecimal("receivableamt").compareTo(finBill.getBigDecimal("recamount")));
        assertEquals("财务单与流水应收金额折本币不一致", 0,
            journal.getBigDecimal("localreceivableamt").compareTo(finBill.getBigDecimal("reclocalamt")));

    }



    /**
     * Uses an exists query, so neither the journal nor the bill is loaded.
     */
    public static void checkJournalExists(long finBillId,boolean expected){
        // 检查流水, expected=true表示应该存在, expected=false表示不应该存在
        boolean result=QueryServiceHelper.exists("ar_journal",
                new QFilter[] { new QFilter("sourcebillid", "=", finBillId), new QFilter("sourcebilltype", "=", "ar_finarbill") });
        if(expected){
            KDAssert.assertTrue("流水是否存在校验异常",result);
        }else{
            KDAssert.assertFalse("流水是否存在校验异常",result);
        }

    }

    /**
     * Passes straight through to KDAssert. The callers in this class pass the journal value as the
     * expected value and the bill value as the actual one.
     */
    private static void assertEquals(String message, Object expected, Object actual) {
        KDAssert.assertEquals(message, expected, actual);
    }

    /**
     * Builds two detail lines, seq 1 and seq 2, from the given quantities and prices, and leaves
     * the rest of the bill to FinArBillTestDataProvider with the settle and local flags.
     */
    public static DynamicObject createFinArBill(String billNo, BigDecimal quantity1, BigDecimal price1, BigDecimal quantity2, BigDecimal price2,
                                                boolean isDetailSettle, boolean isLocal) {
        List<FinArBillDataDetailVO> finArBillDataDetailVOList = new ArrayList<>();
        FinArBillDataDetailVO finArBillDataDetailVO1 = new FinArBillDataDetailVO();
        finArBillDataDetailVO1.setSeq(1);
        finArBillDataDetailVO1.setPrice(price1);
        finArBillDataDetailVO1.setQuantity(quantity1);
        finArBillDataDetailVOList.add(finArBillDataDetailVO1);

        FinArBillDataDetailVO finArBillDataDetailVO2 = new FinArBillDataDetailVO();
        finArBillDataDetailVO2.setSeq(2);
        finArBillDataDetailVO2.setPrice(price2);
        finArBillDataDetailVO2.setQuantity(quantity2);
        finArBillDataDetailVOList.add(finArBillDataDetailVO2);

        return FinArBillTestDataProvider.buildByPriceAndQtySpecific(billNo, finArBillDataDetailVOList, isDetailSettle, isLocal);
    }

    /**
     * queryOne returns only the id column of one customer whose ctrlstrategy is "5", and no order
     * is given, so the row chosen is not fixed. If there is no match it throws KDBizException.
     * Otherwise the full customer is loaded by that id.
     */
    public static DynamicObject getCustomer() {
        QFilter filter = new QFilter("ctrlstrategy", "=", "5");
        DynamicObject selectOne = QueryServiceHelper.queryOne("bd_customer", "id", new QFilter[] { filter });
        if (selectOne == null) {
            throw new KDBizException("基础资料-客户不存在");
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(selectOne.getLong("id")), "bd_customer");
    }

    /**
     * The same lookup as getCustomer, with the extra condition that internal_company is non-zero.
     * It throws the same message when nothing matches.
     */
    public static DynamicObject getCustomerSupplier() {
        QFilter filter = new QFilter("ctrlstrategy", "=", "5");
        filter.and(new QFilter("internal_company", "!=",0));
        DynamicObject selectOne = QueryServiceHelper.queryOne("bd_customer", "id", new QFilter[] { filter });
        if (selectOne == null) {
            throw new KDBizException("基础资料-客户不存在");
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(selectOne.getLong("id")), "bd_customer");
    }

    /**
     * 设置单据体付款金额及折本币金额
     */
    public static void setPayBillEntry(DynamicObject entryInfo, BigDecimal payableAmt, BigDecimal exchangerate) {
        // The local fields are amount × rate with no rounding. For example, 100 × 6.5 gives 650.0
        // and keeps the scale of the product.
        entryInfo.set("e_payableamt", payableAmt);
        entryInfo.set("e_payablelocamt", payableAmt.multiply(exchangerate));
        entryInfo.set("e_actamt", payableAmt);
        entryInfo.set("e_localamt", payableAmt.multiply(exchangerate));
        entryInfo.set("e_lockamt", payableAmt);
        entryInfo.set("e_unsettledamt", payableAmt);
        entryInfo.set("e_unsettledlocalamt", payableAmt.multiply(exchangerate));
    }

    /**
     * The header localamt is the fixed 900 multiplied by the rate, not a sum of the rows. Each
     * row's local fields are recalculated from its own e_payableamt, with no rounding, so every
     * row needs a non-null e_payableamt.
     */
    public static void buildLocalAmt(DynamicObject billInfo, BigDecimal exchangerate) {

        billInfo.set("localamt", BigDecimal.valueOf(900).multiply(exchangerate));
        DynamicObjectCollection entryCol = billInfo.getDynamicObjectCollection("entry");

        for (DynamicObject entryInfo : entryCol) {
            BigDecimal e_payableamt = entryInfo.getBigDecimal("e_payableamt");
            entryInfo.set("e_payablelocamt", e_payableamt.multiply(exchangerate));
            entryInfo.set("e_localamt", e_payableamt.multiply(exchangerate));
            entryInfo.set("e_unsettledlocalamt", e_payableamt.multiply(exchangerate));
        }
    }

    /**
     * Needs a non-null e_unitprice. A null tax rate counts as zero, so the row then has no tax.
     * For example, price 10, quantity 10 and rate 13 give amount 100, tax 13 and receivable 113.
     */
    public static void setFinArDetailEntry(DynamicObject entryInfo, BigDecimal qty) {
        BigDecimal price = entryInfo.getBigDecimal("e_unitprice");
        BigDecimal taxRate = entryInfo.getBigDecimal("e_taxrate")!=null?entryInfo.getBigDecimal("e_taxrate"): BigDecimal.ZERO;
        BigDecimal amount = price.multiply(qty);
        // Here the rate is a percentage. It is divided by 100 exactly, so 13 becomes 0.13, and
        // 100 × 0.13 = 13 in tax.
        BigDecimal taxAmount = amount.multiply(taxRate.divide(BigDecimal.valueOf(100)));
        // The division by 100 above has no scale or rounding mode. It cannot throw an
        // ArithmeticException, because dividing by 100 always gives a finite decimal.
        BigDecimal recAmt = amount.add(taxAmount);

        // The local fields copy the original-currency values unchanged, which matches an exchange
        // rate of 1. The verify and confirm amounts use the untaxed amount, while the other
        // balances use the receivable amount.
        entryInfo.set("e_quantity",qty);
        entryInfo.set("e_baseunitqty",qty);
        entryInfo.set("e_uninvoicedqty",qty);
        entryInfo.set("e_unconfirmqty",qty);
        entryInfo.set("e_recamount",recAmt);
        entryInfo.set("e_reclocalamt",recAmt);
        entryInfo.set("e_amount",amount);
        entryInfo.set("e_tax",taxAmount);
        entryInfo.set("e_localamt",amount);
        entryInfo.set("e_unlockamt",recAmt);
        entryInfo.set("e_unsettleamt",recAmt);
        entryInfo.set("e_unverifyqty",qty);
        entryInfo.set("e_unverifyamt",amount);
        entryInfo.set("e_unsettlelocalamt",recAmt);
        entryInfo.set("e_unconfirmamt",amount);
        entryInfo.set("e_uninvoicedamt",recAmt);
        
    }

    /**
     * Sums the amount fields of every entry row onto the header and then onto the first plan row.
     * It is meant to run after the rows have been set, for example by setFinArDetailEntry. A null
     * amount on any row causes a NullPointerException.
     */
    public static void recHeadAmt (DynamicObject billInfo){
        BigDecimal amountSum = BigDecimal.ZERO;
        BigDecimal localAmtSum = BigDecimal.ZERO;
        BigDecimal taxSum = BigDecimal.ZERO;
        BigDecimal recamountSum = BigDecimal.ZERO;
        BigDecimal recLocalamtSum = BigDecimal.ZERO;
        BigDecimal unlockamountSum = BigDecimal.ZERO;
        BigDecimal unsettleamountSum = BigDecimal.ZERO;
        BigDecimal unsettlelocalamtSum = BigDecimal.ZERO;
        BigDecimal uninvoicedamtSum = BigDecimal.ZERO;
        BigDecimal unverifyamount = BigDecimal.ZERO;

        DynamicObjectCollection entryCol = billInfo.getDynamicObjectCollection("entry");

        for (DynamicObject entryInfo : entryCol) {
            amountSum = amountSum.add(entryInfo.getBigDecimal("e_amount"));
            localAmtSum = localAmtSum.add(entryInfo.getBigDecimal("e_localamt"));
            taxSum = taxSum.add(entryInfo.getBigDecimal("e_tax"));
            recamountSum = recamountSum.add(entryInfo.getBigDecimal("e_recamount"));
            recLocalamtSum = recLocalamtSum.add(entryInfo.getBigDecimal("e_reclocalamt"));
            unsettleamountSum = unsettleamountSum.add(entryInfo.getBigDecimal("e_unsettleamt"));
            unsettlelocalamtSum = unsettlelocalamtSum.add(entryInfo.getBigDecimal("e_unsettlelocalamt"));
            uninvoicedamtSum = uninvoicedamtSum.add(entryInfo.getBigDecimal("e_uninvoicedamt"));
            unlockamountSum = unlockamountSum.add(entryInfo.getBigDecimal("e_unlockamt"));
            unverifyamount = unverifyamount.add(entryInfo.getBigDecimal("e_unverifyamt"));

        }

        billInfo.set("amount", amountSum);
        billInfo.set("localamt",localAmtSum);
        billInfo.set("tax", taxSum);
        billInfo.set("recamount",recamountSum);
        billInfo.set("reclocalamt",recLocalamtSum);
        billInfo.set("unsettleamount",unsettleamountSum);
        billInfo.set("unsettlelocalamt",unsettlelocalamtSum);
        billInfo.set("uninvoicedamt",uninvoicedamtSum);
        billInfo.set("unverifyamount", unverifyamount);

        DynamicObjectCollection planentityCol = billInfo.getDynamicObjectCollection("planentity");
        // get(0) throws when the bill has no plan rows. Any plan rows after the first keep their
        // old values.
        DynamicObject planentityInfo = planentityCol.get(0);

        planentityInfo.set("planpricetax", recamountSum);
        planentityInfo.set("planpricetaxloc", recLocalamtSum);
        planentityInfo.set("unplanlockamt", unlockamountSum);
        planentityInfo.set("unplansettleamt", unsettleamountSum);
        planentityInfo.set("unplansettlelocamt", unsettlelocalamtSum);
    }

    /**
     * Takes any material whose configproperties is not "2" and whose ctrlstrategy is "5". It
     * throws KDBizException when there is none and otherwise loads the full material by id.
     */
    public static DynamicObject getMaterial() {
        QFilter filter = new QFilter("configproperties", "!=", "2");
        filter.and(new QFilter("ctrlstrategy", "=", "5"));
        DynamicObject selectOne = QueryServiceHelper.queryOne("bd_material", "id", new QFilter[] { filter });
        if (selectOne == null) {
            throw new KDBizException("基础资料-物料不存在");
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(selectOne.getLong("id")), "bd_material");
    }

    public static void deleteBill(String entityName, String... billnos) {
        // Deletes every bill of the entity whose billno is in the list, in one call. The result is
        // not checked.
        DeleteServiceHelper.delete(entityName, new QFilter[] { new QFilter("billno", "in", billnos) });

    }

    /**
     * Writes ar_005 for the organisation as the integer 1 or 0.
     */
    public static void setAR005(Long orgId, boolean AR005) {
        Map<String, Object> params = new HashMap<>(8);
        if (AR005) {
            params.put("ar_005", 1);
        } else {
            params.put("ar_005", 0);
        }

        SystemParameterHelper.setSystemParameter(true, orgId, params);
    }

    /**
     * Unlike ar_005, ar_003 is written as a string: "1" when isMaterialSettle is true and "2"
     * otherwise.
     */
    public static void setAR003(Long orgId, boolean isMaterialSettle) {
        Map<String, Object> params = new HashMap<>(8);
        String settleParam = isMaterialSettle ? "1" : "2";
        params.put("ar_003", settleParam);
        SystemParameterHelper.setSystemParameter(true, orgId, params);
    }

    /**
     * 由对应单据下推后保存，删除参数amount 为999999
     * @param sourceEntity   源单实体
     * @param srcIds 源单id
     * @param billStatus 单据状态
     * @param billNo 单据编号
     * @return 返回 后续单据
     */
    public static DynamicObject[] pushFinArBill(String sourceEntity, List<Long> srcIds, String billStatus, String billNo,BigDecimal exchangeRate ) {

        // 999999 is non-zero, so this path still halves the quantity of every row. Only rows whose
        // e_recamount is exactly 999999 are dropped.
        return pushFinArBill(BigDecimal.valueOf(999999),sourceEntity,srcIds,billStatus,billNo,exchangeRate);
    }

    /**
     * 由对应单据下推后保存，并审核
     * @param deleteAmt 删除价税合计等于该金额的分录，其余分录数量减半
     * @param sourceEntity  源单实体
     * @param srcIds 源单id
     * @param billNo 单据编号
     * @return 返回 后续单据
     */
    public static DynamicObject[] pushFinArBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds, String billNo) {

        // Passing status "C" makes the shared path audit the bills after submit. A null rate
        // leaves the pushed exchange rate as it is.
        return pushFinArBill(deleteAmt,sourceEntity,srcIds,"C",billNo,null);
    }

    /**
     * 由对应单据下推后保存, 指定保存后状态下推全部分录
     * @param sourceEntity 源单实体
     * @param srcIds 源单ID
     * @param billStatus 目标单据状态
     * @return 返回 状态下推的单据
     */
    public static DynamicObject[] fullPushFinArBill(String sourceEntity, List<Long> srcIds, String billStatus, String billNo){

        // A null deleteAmt skips the quantity step, so every pushed row keeps its pushed quantity.
        return pushFinArBill(null, sourceEntity, srcIds, billStatus, billNo,null);
    }

    /**
     * 由对应单据下推后保存, 下推到审核状态下推全部分录
     * @param sourceEntity 源单实体
     * @param srcIds 源单ID
     * @return 返回 审核状态的单据
     */
    public static DynamicObject[] fullPushFinArBill(String sourceEntity, List<Long> srcIds, String billNo){

        // Same as the four-argument overload, with the status fixed to "C", so the bills are
        // audited.
        return pushFinArBill(null, sourceEntity, srcIds, "C", billNo,null);
    }

    /**
     * 由对应单据下推后保存, 下推到审核状态下推全部分录
     * @param sourceEntity 源单实体
     * @param srcIds 源单ID
     * @return 返回 审核状态的单据
     */
    public static DynamicObject[] fullPushFinArBill(String sourceEntity, List<Long> srcIds, String billNo,BigDecimal exchangeRate){

        // The rate change is applied only when exchangeRate is non-null and non-zero.
        return pushFinArBill(null, sourceEntity, srcIds, "C", billNo,exchangeRate);
    }

    /**
     * 由对应单据下推后保存
     * @param deleteAmt 删除价税合计等于该金额的分录，其余分录数量减半，如果该参数为null或0，则不修改分录
     * @param sourceEntity 源单实体
     * @param srcIds 源单id
     * @param billStatus 目标单据状态
     * @param billNo 单据编号
     * @return  返回 后续单据id
     */
    public static Long[] pushFinArBillIds(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds, String billStatus, String billNo,BigDecimal exchangeRate) {

        // The push returns target bills that are not yet saved. Everything up to the save changes
        // only these in-memory objects.
        List<DynamicObject> finArBills = BOTPHelper.push(sourceEntity, "ar_finarbill", srcIds);
        DynamicObject[] finArBillArray = finArBills.toArray(new DynamicObject[0]);
        // The rate is changed before the quantities. finArModifyQty reads the bill's exchangerate
        // again, so its local amounts use the new rate.
        if (exchangeRate != null && exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
            remedyNoSameRateFinArData(finArBillArray, exchangeRate);
        }
        // For example, rows with receivables of 100 and 999999 and a deleteAmt of 999999 give the
        // quantities [q/2, 0]. The zero removes the second row in finArModifyQty.
        if (deleteAmt != null && !(BigDecimal.ZERO.compareTo(deleteAmt) == 0)) {

            for (DynamicObject finArBill : finArBillArray) {
                DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");

                BigDecimal[] qtys = new BigDecimal[entry.size()];
                for (int i = 0; i < entry.size(); i++) {
                    DynamicObject detail = entry.get(i);
                    // divide(2) has no scale and never throws, because halving always gives a
                    // finite decimal. For example, 3 becomes 1.5.
                    qtys[i] = detail.getBigDecimal("e_quantity").divide(BigDecimal.valueOf(2));
                    if (deleteAmt.compareTo(detail.getBigDecimal("e_recamount")) == 0) {
                        qtys[i] = BigDecimal.ZERO;
                    }
                }
                finArModifyQty(finArBill, qtys);
            }
        }

        // The receivable property, quotation and expense items are filled in after the amounts and
        // before the save.
        fillValueInFinArBill(finArBillArray);

        OperateOption option = OperateOption.create();
        // The save result is not checked. The ids are read from the in-memory objects after the
        // save and then used for all later operations.
        OperationServiceHelper.executeOperate("save", "ar_finarbill", finArBillArray, option);
        Long[] FinArIds = Arrays.stream(finArBillArray).map(bill -> (Long)bill.getLong("id")).toArray(Long[]::new);
        // Submit is asserted, so a failed submit stops the test before the rename or the audit.
        OperationResult submit = OperationServiceHelper.executeOperate("submit", "ar_finarbill",
            FinArIds, option);
        OperationHelper.assertResult(submit);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ar_finarbill");

        // Only the first bill is renamed. It is reloaded after submit, so it is saved with its
        // persisted state, and it is written directly with SaveServiceHelper rather than through
        // an operation, before any audit.
        if(billNo!=null) {
            finArBillArray = BusinessDataServiceHelper.load(FinArIds,entityType);
            finArBillArray[0].set("billno", billNo);
            SaveServiceHelper.save(finArBillArray);
        }

        // Only the status "C" runs an audit. Any other value leaves the bills submitted.
        if ("C".equals(billStatus)) {
            OperationResult audit = OperationServiceHelper.executeOperate("audit", "ar_finarbill",
                FinArIds, option);
            OperationHelper.assertResult(audit);
        }

        // The ids come back in the same order as the bills returned by the push.
        return FinArIds;

    }

    /**
     * 由对应单据下推后保存，并重新加载后续单据
     */
    public static DynamicObject[] pushFinArBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds, String billStatus, String billNo,BigDecimal exchangeRate) {
        // The bills are reloaded so that callers see what was stored after submit, rename and
        // audit, not the objects that were pushed.
        Long[] FinArIds = pushFinArBillIds(deleteAmt, sourceEntity, srcIds, billStatus, billNo, exchangeRate);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ar_finarbill");
        return BusinessDataServiceHelper.load(FinArIds,entityType);
    }

    private static void fillValueInFinArBill(DynamicObject[] finArBillArray) {
        // The base-data provider is called once per bill for payproperty and once per entry row
        // for the expense item. quotation is set to the string "0" here.
        for (DynamicObject finArBill : finArBillArray) {
            finArBill.set("payproperty", BaseDataTestProvider.getRecProperty());
            finArBill.set("quotation", "0");
            DynamicObjectCollection entry = finArBill.getDynamicObjectCollection(ENTRY);
            entry.forEach(detail -> {
                detail.set("e_expenseitem", BaseDataTestProvider.getExpenseItem());
            });
        }
    }

    /**
     *
     * @param finArBill 待修改的财务单
     * @param qtys 财务单每一行数量（按顺序）
     */
    public static void finArModifyQty(DynamicObject finArBill, BigDecimal[] qtys) {
        // Reprices each row from its actual unit prices and the quantity at the same position in
        // qtys, which must have at least as many elements as there are rows. It then rebuilds the
        // header totals and reduces the plan to a single row that carries them.
        DynamicObjectCollection entry = finArBill.getDynamicObjectCollection(ENTRY);
        BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");

        BigDecimal amountSum = BigDecimal.ZERO;
        BigDecimal priceTaxTotalSum = BigDecimal.ZERO;
        BigDecimal amountBaseSum = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBaseSum = BigDecimal.ZERO;
        BigDecimal taxSum = BigDecimal.ZERO;

        int index = 0;
        for (Iterator<DynamicObject> iterator = entry.iterator(); iterator.hasNext();) {
            DynamicObject row =  iterator.next();
            // index goes up for every row, including removed ones, so qtys stays matched to the
            // original row order.
            BigDecimal qty = qtys[index];
            // A row with quantity zero is taken out of the collection. The code below still runs
            // for it but only adds zeros to the sums, so it does not change the totals.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                iterator.remove();
            }

            BigDecimal actUnitPrice = row.getBigDecimal("e_actunitprice");
            BigDecimal accTaxUnitPrice = row.getBigDecimal("e_acttaxunitprice");

            // The untaxed amount is left unrounded. The local amounts are rounded half-up to scale
            // 2 after applying the bill's rate.
            BigDecimal amount = qty.multiply(actUnitPrice);
            BigDecimal amountBase = qty.multiply(actUnitPrice).multiply(exchangeRate).setScale(2,
                BigDecimal.ROUND_HALF_UP);
            BigDecimal priceTaxTotal = qty.multiply(accTaxUnitPrice);
            BigDecimal priceTaxTotalBase = qty.multiply(accTaxUnitPrice).multiply(exchangeRate).setScale(
                2, BigDecimal.ROUND_HALF_UP);

            amountSum = amountSum.add(amount);
            amountBaseSum = amountBaseSum.add(amountBase);
            priceTaxTotalSum = priceTaxTotalSum.add(priceTaxTotal);
            priceTaxTotalBaseSum = priceTaxTotalBaseSum.add(priceTaxTotalBase);

            row.set("e_quantity", qty);
            row.set("e_baseunitqty", qty);
            row.set("e_amount", amount);
            row.set("e_localamt", amountBase);
            row.set("e_recamount", priceTaxTotal);
            row.set("e_reclocalamt", priceTaxTotalBase);

            row.set("e_unverifyqty", qty);
            row.set("e_unverifyamt", amount);
            row.set("e_unlockamt", priceTaxTotal);
            row.set("e_unsettleamt", priceTaxTotal);
            row.set("e_unsettlelocalamt", priceTaxTotalBase);
            row.set("e_uninvoicedqty", qty);
            row.set("e_uninvoicedamt", priceTaxTotal);

            row.set("e_unconfirmqty", qty);
            row.set("e_unconfirmamt", priceTaxTotal);

            BigDecimal taxRate = row.getBigDecimal("e_taxrate");
            // The tax is taken out of the taxed total with the rate as a fraction. For example,
            // 113 × 0.13 / 1.13 = 13.00, rounded half-up to 2 places.
            BigDecimal tax = priceTaxTotal.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
            row.set("e_tax", tax);

            taxSum = taxSum.add(tax);
            index++;
        }

        finArBill.set("amount", amountSum);
        finArBill.set("localamt", amountBaseSum);
        finArBill.set("tax", taxSum);
        finArBill.set("recamount", priceTaxTotalSum);
        finArBill.set("reclocalamt", priceTaxTotalBaseSum);
        finArBill.set("unsettleamount", priceTaxTotalSum);
        finArBill.set("unsettlelocalamt", priceTaxTotalBaseSum);
        // unverifyamount uses the untaxed sum, while the settle and invoice totals use the taxed
        // sum, the same split as on the rows.
        finArBill.set("unverifyamount", amountSum);
        finArBill.set("uninvoicedamt", priceTaxTotalSum);

        DynamicObjectCollection planEntity = finArBill.getDynamicObjectCollection(PLAN);
        int planIndex = 0;
        // The first plan row, if there is one, gets the new totals, and every later plan row is
        // removed. With no plan rows, nothing happens.
        for (Iterator<DynamicObject> iterator = planEntity.iterator(); iterator.hasNext();) {
            DynamicObject planRow = iterator.next();
            if (planIndex == 0) {
                planRow.set("planpricetax", priceTaxTotalSum);
                planRow.set("planpricetaxloc", priceTaxTotalBaseSum);
                planRow.set("unplanlockamt", priceTaxTotalSum);
                planRow.set("unplansettleamt", priceTaxTotalSum);
                planRow.set("unplansettlelocamt", priceTaxTotalBaseSum);
            } else {
                iterator.remove();
            }
            planIndex++;
        }
    }

    /**
     * 修改财务单汇率，并重新计算本位币金额字段
     *
     * @param finBills     财务单
     * @param exchangeRate 修改的汇率
     */
    public static void remedyNoSameRateFinArData(DynamicObject[] finBills,BigDecimal exchangeRate) {
        // For each bill, sets the new rate and rebuilds the local amounts from e_amount and
        // e_recamount at scale 2. With amounts of 100 and 113 and a rate of 7, the results are
        // 700.00 and 791.00.
        for (DynamicObject finBill : finBills) {
            finBill.set("exchangerate", exchangeRate);
            BigDecimal amountbase = BigDecimal.ZERO;
            BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
            DynamicObjectCollection entry = finBill.getDynamicObjectCollection(ENTRY);
            for (DynamicObject detail : entry) {
                BigDecimal eAmountBase = detail.getBigDecimal("e_amount").multiply(exchangeRate).setScale(
                    2, BigDecimal.ROUND_HALF_UP);
                BigDecimal ePriceTaxTotalBase = detail.getBigDecimal("e_recamount").multiply(exchangeRate).setScale(
                    2, BigDecimal.ROUND_HALF_UP);
                detail.set("e_localamt", eAmountBase);
                detail.set("e_reclocalamt", ePriceTaxTotalBase);
                detail.set("e_unsettlelocalamt", ePriceTaxTotalBase);
                amountbase = amountbase.add(eAmountBase);
                pricetaxtotalbase = pricetaxtotalbase.add(ePriceTaxTotalBase);
            }
            DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection(PLAN);
            // Only the first plan row gets the local total, and get(0) throws when there are no
            // plan rows. The original-currency plan amounts are not changed.
            planEntity.get(0).set("planpricetaxloc", pricetaxtotalbase);
            planEntity.get(0).set("unplansettlelocamt", pricetaxtotalbase);
            finBill.set("localamt", amountbase);
            finBill.set("reclocalamt", pricetaxtotalbase);
            finBill.set("unsettlelocalamt", pricetaxtotalbase);
        }
    }

    /**
     * 执行并查询财务单冲销
     * @param finArBillId 财务单id
     * @return 冲销财务单数据
     */
    public static DynamicObject executeAndGetWriteOffBill(long finArBillId) {
        // 进行冲销操作
        executeWriteOff(finArBillId);
        // 获取冲销出的财务单
        return BusinessDataServiceHelper.loadSingle(getWriteOffBillId(finArBillId), "ar_finarbill");
    }

    /**
     * 执行冲销操作
     * @param finArBillId 源单id
     */
    public static void executeWriteOff(long finArBillId) {
        // boRule：账单冲销
        List<DynamicObject> writeOffBills =
                BOTPHelper.push("ar_finarbill", "ar_finarbill",
                        "516550166468103168", Collections.singletonList(finArBillId));
        // The pushed write-off bills are saved in one call with the option variable
        // mutex_writeback set to "false". The result is asserted, so a failed save stops the test
        // before getWriteOffBillId looks for the bill.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("mutex_writeback", "false");
        OperationResult result = OperationServiceHelper.executeOperate("save", "ar_finarbill", writeOffBills.toArray(new DynamicObject[0]), operateOption);
        OperationHelper.assertResult(result);
    }

    /**
     * 获取冲销单id
     * @param srcBillId 源单id
     * @return 冲销单id
     */
    public static long getWriteOffBillId(long srcBillId) {
        // The source id is compared as a string, and iswrittenoff limits the search to bills made
        // by the write-off. If there are several, queryOne picks one.
        QFilter filter = new QFilter("sourcebillid", "=", String.valueOf(srcBillId));
        filter.and("iswrittenoff", "=", true);
        DynamicObject writeOff = QueryServiceHelper.queryOne("ar_finarbill", "id", new QFilter[]{filter});
        // The assertion fails before getLong is reached, so a missing write-off bill gives this
        // message rather than a NullPointerException.
        KDAssert.assertEquals("未生成冲销单", false, writeOff == null);
        return writeOff.getLong("id");
    }

    /**
     * 搜索一行单据
     * @param junit 测试实例
     * @param currentBillNo 单据编号
     */
    public static void searchOneRowDataByBillNo(AbstractJUnitTestPlugIn junit, String currentBillNo) {
        // The simulator is built from the same test instance as the one given to invokeAction, so
        // selectAllRows works on the list that the search has just filled.
        SimulatorTestHelper util = new SimulatorTestHelper(junit);
        // Sends a common search to filtercontainerap that matches billno and payproperty.name
        // against the given number. The number is inserted into the JSON without escaping, so it
        // must not contain quotes or backslashes.
        InvokeTestHelper.invokeAction("[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\","
                        + "\"args\":[[{\"FieldName\":[\"billno\",\"payproperty.name\"],"
                        + "\"Value\":[\"" + currentBillNo + "\"]}],"
                        + "[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},"
                        + "{\"FieldName\":[\"bizdate\"],\"Value\":[\"63\"],\"Compare\":[\"63\"]},"
                        + "{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},"
                        + "{\"FieldName\":[\"settlestatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},"
                        + "{\"FieldName\":[\"bookdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},"
                        + "{\"FieldName\":[\"isvoucher\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],"
                        + "\"entry\"],"
                        + "\"postData\":[{},[]]}]", junit);
        util.selectAllRows();
    }

    /**
     * 获取质保金单id
     * @param srcBillId 源单id
     * @return 质保金单id
     */
    public static long getPremiumBillId(long srcBillId) {
        // Works like getWriteOffBillId but uses the ispremium flag. It asserts that a premium bill
        // was made before returning its id.
        QFilter filter = new QFilter("sourcebillid", "=", String.valueOf(srcBillId));
        filter.and("ispremium", "=", true);
        DynamicObject premiumBill = QueryServiceHelper.queryOne("ar_finarbill", "id", new QFilter[]{filter});
        KDAssert.assertEquals("未生成质保金单", false, premiumBill == null);
        return premiumBill.getLong("id");
    }
}
