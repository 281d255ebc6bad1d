/*
 * Recomputes the un-written-off amount, local amount, tax and local tax on the head and entries of
 * AR or AP business bills, then saves them. upgrade loads the bills with only the fields it needs
 * and asks sumAdjustEntries for the adjusting entries generated from those bills, grouped by
 * source entry id. For each entry it adds that sum to the entry's own amounts and accumulates the
 * results into the head totals. The three key arrays are matched by position, so the four amounts
 * must keep the same order in each.
 */
package kd.fi.arapcommon.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务应收/应付单升级服务：为升级前的单据补全未冲回不含税金额、税额及其本位币（表头及分录）。
 * 分录的未冲回金额 = 分录金额 + 由该分录生成的冲回调整单分录金额之和；表头为分录之和。
 */
public class BusBillUpgradeService {

    /**
     * Position i in each of these arrays is the same amount: 0 amount, 1 local amount, 2 tax, 3
     * local tax. The loops in upgrade and the four-element sum arrays rely on that order.
     */
    private static final String[] ENTRY_UNWOFF_KEYS = {"e_unwoffnotaxamt", "e_unwoffnotaxlocamt", "e_unwofftax", "e_unwofftaxlocal"};
    private static final String[] ENTRY_AMOUNT_KEYS = {"e_amount", "e_localamt", "e_tax", "e_taxlocalamt"};
    private static final String[] HEAD_UNWOFF_KEYS = {"unwoffnotaxamt", "unwoffnotaxlocamt", "unwofftax", "unwofftaxlocal"};

    private BusBillUpgradeService() {
    }

    /**
     * 升级并保存业务单据的未冲回金额字段
     *
     * @param busBillIds 业务单据ID
     * @param isAr 是否业务应收单（ar_busbill），否则为业务应付单（ap_busbill）
     */
    public static void upgrade(Set<Long> busBillIds, boolean isAr) {
        if (busBillIds == null || busBillIds.isEmpty()) {
            return;
        }
        String entityName = isAr ? "ar_busbill" : "ap_busbill";
        // Yields a list such as unwoffnotaxamt,…,entry.id,entry.e_amount,…,entry.e_unwofftaxlocal,
        // so the load fetches only the head targets, the entry ids, the source amounts and the
        // entry targets.
        String selector = String.join(",", HEAD_UNWOFF_KEYS) + ",entry.id,entry."
                + String.join(",entry.", ENTRY_AMOUNT_KEYS) + ",entry." + String.join(",entry.", ENTRY_UNWOFF_KEYS);
        DynamicObject[] busBills = BusinessDataServiceHelper.load(entityName, selector,
                new QFilter[]{new QFilter("id", "in", busBillIds)});
        if (busBills.length == 0) {
            return;
        }
        // Queried once for the whole batch. An entry with no adjusting entries has no map key and
        // keeps its own amounts.
        Map<Long, BigDecimal[]> adjustSums = sumAdjustEntries(entityName, busBillIds);
        for (DynamicObject busBill : busBills) {
            // Head totals restart at zero for each bill, so after the loop the head equals the sum
            // of its entries, whatever it held before.
            BigDecimal[] headSums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            DynamicObjectCollection entries = busBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                BigDecimal[] adjust = adjustSums.get(entry.getLong("id"));
                for (int i = 0; i < ENTRY_UNWOFF_KEYS.length; i++) {
                    BigDecimal value = entry.getBigDecimal(ENTRY_AMOUNT_KEYS[i]);
                    // Example: e_amount 100 with adjusting entries of -30 and -20 leaves 50.
                    if (adjust != null) {
                        value = value.add(adjust[i]);
                    }
                    entry.set(ENTRY_UNWOFF_KEYS[i], value);
                    headSums[i] = headSums[i].add(value);
                }
            }
            for (int i = 0; i < HEAD_UNWOFF_KEYS.length; i++) {
                busBill.set(HEAD_UNWOFF_KEYS[i], headSums[i]);
            }
        }
        // Saves all updated bills in one call; it is not reached when no bill matched the ids.
        SaveServiceHelper.save(busBills);
    }

    /**
     * 汇总由这些业务单据生成的冲回调整单分录金额，按来源分录ID分组
     *
     * @return 来源分录ID -> {金额, 本位币金额, 税额, 本位币税额}
     */
    private static Map<Long, BigDecimal[]> sumAdjustEntries(String entityName, Set<Long> busBillIds) {
        // sourcebillid holds the source id as text.
        List<String> busIds = busBillIds.stream().map(String::valueOf).collect(Collectors.toList());
        // Counts only adjusting bills (isadjust true) that are not write-off business bills and
        // whose sourcebillid is one of the given ids. The query runs on the same entity as the
        // bills being upgraded.
        QFilter filter = new QFilter("sourcebillid", "in", busIds)
                .and(new QFilter("writeoffbusiness", "=", Boolean.FALSE))
                .and(new QFilter("isadjust", "=", Boolean.TRUE));
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName,
                "entry.e_srcentryid,entry." + String.join(",entry.", ENTRY_AMOUNT_KEYS), new QFilter[]{filter});
        Map<Long, BigDecimal[]> sums = new HashMap<>(8);
        for (DynamicObject row : rows) {
            // Each query row is one entry, and rows that share a source entry id add into the same
            // four-element array. Two adjusting entries of -30 and -20 for one source entry
            // therefore sum to -50.
            BigDecimal[] sum = sums.computeIfAbsent(row.getLong("entry.e_srcentryid"),
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            for (int i = 0; i < ENTRY_AMOUNT_KEYS.length; i++) {
                sum[i] = sum[i].add(row.getBigDecimal("entry." + ENTRY_AMOUNT_KEYS[i]));
            }
        }
        return sums;
    }
}
