package kd.fi.arapcommon.unittest.scene.process.settle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

/**
 * 手工结算单元测试辅助类：按"汇总显示"构建手工结算界面的主方、辅方行，查询结算产生的结算记录。
 * <p>
 * A row in total display stands for a whole bill: its id, number, currency and rate, its first entry,
 * its open amounts (unsettled, enabled) summed over its entries and the amount to settle now
 * (cursettleamt), which the settle service spreads over the bill's entries. Main rows carry the plain
 * field names of the main grid, asst rows the "asst_" names of the asst grid.
 */
public class ManualSettleUnitTestHelper {

    private static final String ASST_PREFIX = "asst_";

    /**
     * 构建主方（财务应收/应付单）的汇总行
     *
     * @param finBill 财务应付单（isAr 为否）或财务应收单（isAr 为是）
     * @param total 本次结算金额
     * @param isAr 是否应收
     */
    public static DynamicObject[] buildMainRowsByTotal(DynamicObject finBill, BigDecimal total, boolean isAr) {
        // Receivable bills keep details under "entry" with "e_" fields; payable bills keep them
        // under "detailentry" without the prefix.
        DynamicObjectCollection entry = finBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");
        BigDecimal unsettleAmt = sum(entry, isAr ? "e_unsettleamt" : "unsettleamt");
        BigDecimal enableAmt = sum(entry, isAr ? "e_unlockamt" : "unlockamt");
        // The main row's total is the head field, not a sum over entries.
        BigDecimal pricetaxtotal = finBill.getBigDecimal(isAr ? "recamount" : "pricetaxtotal");
        DynamicObject row = buildRow(finBill, entry, "", pricetaxtotal, unsettleAmt, enableAmt, total);
        // Counterparty and book date are set only on main rows, without prefix.
        row.set("asstacttype", finBill.get("asstacttype"));
        row.set("asstact", finBill.get("asstact"));
        row.set("bookdate", finBill.get("bookdate"));
        return new DynamicObject[]{row};
    }

    /**
     * 构建辅方（付款单/收款单）的汇总行
     *
     * @param casBill 付款单（isAr 为否）或收款单（isAr 为是）
     * @param total 本次结算金额
     * @param isAr 是否应收
     */
    public static DynamicObject[] buildAsstRowsByTotal(DynamicObject casBill, BigDecimal total, boolean isAr) {
        // Payment and receipt bills have no usable head total here, so it is summed from e_actamt
        // over entries.
        DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
        // Payment and receipt bills keep their amounts per entry under the same names.
        BigDecimal unsettleAmt = sum(entry, "e_unsettledamt");
        BigDecimal enableAmt = sum(entry, "e_unlockamt");
        BigDecimal pricetaxtotal = sum(entry, "e_actamt");
        DynamicObject row = buildRow(casBill, entry, ASST_PREFIX, pricetaxtotal, unsettleAmt, enableAmt, total);
        // The counterparty of a receipt is its payer; that of a payment is its payee.
        row.set(ASST_PREFIX + "asstacttype", casBill.get(isAr ? "payertype" : "payeetype"));
        row.set(ASST_PREFIX + "asstact", casBill.get(isAr ? "payer" : "payee"));
        return new DynamicObject[]{row};
    }

    /**
     * 查询主方、辅方单据之间的结算记录id
     */
    public static Set<Long> getSettleRecordIds(Long[] mainBillIds, Long[] asstBillIds, boolean isAr) {
        DynamicObject[] records = SettleRecordTestHelper.loadData(mainBillIds, asstBillIds, isAr);
        // The set collapses duplicates, so each record appears once.
        return Arrays.stream(records).map(record -> record.getLong("id")).collect(Collectors.toSet());
    }

    private static DynamicObject buildRow(DynamicObject bill, DynamicObjectCollection entry, String prefix,
                                          BigDecimal pricetaxtotal, BigDecimal unsettleAmt, BigDecimal enableAmt,
                                          BigDecimal total) {
        // A zero rate is treated as 1, so the local amount equals the settle amount instead of
        // becoming zero.
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate").signum() == 0 ? BigDecimal.ONE : bill.getBigDecimal("exchangerate");
        DynamicObject row = new DynamicObject();
        row.set(prefix + "id", bill.getLong("id"));
        row.set(prefix + "billno", bill.getString("billno"));
        row.set(prefix + "bizdate", bill.get("bizdate"));
        row.set(prefix + "billtype", bill.getDataEntityType().getName());
        row.set(prefix + "currency", bill.get("currency"));
        row.set(prefix + "basecurrency", bill.get("basecurrency"));
        row.set(prefix + "quotation", bill.get("quotation"));
        row.set(prefix + "exchangerate", exchangeRate);
        // A bill without entries gets entry id 0.
        row.set(prefix + "entryid", entry.isEmpty() ? 0L : entry.get(0).getLong("id"));
        row.set(prefix + "pricetaxtotal", pricetaxtotal);
        // Always zero in total display; the bill total goes in pricetaxtotal.
        row.set(prefix + "e_pricetaxtotal", BigDecimal.ZERO);
        row.set(prefix + "unsettleamt", unsettleAmt);
        row.set(prefix + "enableamt", enableAmt);
        row.set(prefix + "cursettleamt", total);
        // Local amount is total × rate, rounded half-up to 2 places. Example: 33.33 × 7.1 =
        // 236.643, which becomes 236.64.
        row.set(prefix + "cursettlelocamt", total.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP));
        return row;
    }

    private static BigDecimal sum(DynamicObjectCollection entry, String field) {
        // A bill with no entries sums to zero.
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : entry) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }
}
