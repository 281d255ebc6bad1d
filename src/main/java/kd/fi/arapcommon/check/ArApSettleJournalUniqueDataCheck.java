/*
 * Batch check that each settlement record has exactly one journal row for its main entry and, for
 * most settlement relations, exactly one for each auxiliary entry row. dataCheck groups the bills'
 * auxiliary entry ids by bill id, then queries the AR or AP journal table (chosen by isAr) once
 * for the whole batch. It counts journal rows per "billId-entryId" key and then walks the bills in
 * input order. The main entry uses entry id 0, so bill 100 is looked up under "100-0". setQFilter
 * replaces the default filter with one rebuilt by DataCheckUtils, and leaves it unchanged when the
 * incoming filter is empty.
 */
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.util.DataCheckUtils;
import kd.fi.arapcommon.util.EmptyUtils;

public class ArApSettleJournalUniqueDataCheck extends AbstractDataCheck {

    @Override
    public String getEntityName() {
        return null;
    }

    @Override
    public List<String> listSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("mainbillentryid");
        selector.add("settlerelation");
        selector.add("entry.seq");
        selector.add("entry.billentryid");
        selector.add("entry.billnum");
        return selector;
    }

    @Override
    public QFilter getExtendQFilter() {
        return null;
    }

    @Override
    public void setQFilter(QFilter filter) {
        if (EmptyUtils.isEmpty(filter)) {
            return;
        }
        this.defaultFilter = DataCheckUtils.generateNewSettleQFilter(filter);
    }

    @Override
    public boolean isBatch() {
        // 批量模式
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        return null;
    }

    protected boolean isAr() {
        return false;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        Map<Long, Set<Long>> billIdToEntryIdsMap = getBillIdToEntryIdsMap(billList);
        // 查询流水
        DynamicObjectCollection journalCollection = listJournalCollection(billIdToEntryIdsMap);
        // 统计各分录流水条数
        Map<String, Integer> journalFrequencyMap = getJournalFrequencyMap(journalCollection);
        List<DataCheckResult> results = new ArrayList<>(16);
        for (DynamicObject bill : billList) {
            String mainKey = bill.getLong("id") + "-" + 0;
            // A key missing from the map counts as zero journals, so a main entry without a
            // journal row fails here. A count above 1 fails on the next check.
            if (journalFrequencyMap.getOrDefault(mainKey, 0).compareTo(0) == 0) {
                results.add(new DataCheckResult(ResManager.loadKDString("主单分录未生成流水。", "ArApSettleJournalUniqueDataCheck_0", "fi-arapcommon", new Object[0])));
                continue;
            }
            if (journalFrequencyMap.getOrDefault(mainKey, 0).compareTo(1) > 0) {
                results.add(new DataCheckResult(ResManager.loadKDString("主单分录流水不唯一。", "ArApSettleJournalUniqueDataCheck_1", "fi-arapcommon", new Object[0])));
                continue;
            }
            String settleRelation = bill.getString("settlerelation");
            // For these three relations only the main-entry journal is required, so auxiliary rows
            // are skipped and the bill passes.
            if (SettleRelationEnum.PAYTRANS.getValue().equals(settleRelation)
                || SettleRelationEnum.ARTRANSFER.getValue().equals(settleRelation)
                || SettleRelationEnum.PREMSETTLE.getValue().equals(settleRelation)) {
                results.add(new DataCheckResult());
                continue;
            }
            boolean entryError = false;
            // The loop stops at the first row with zero or duplicate journals, so only one row is
            // reported per bill even if several rows are wrong.
            for (DynamicObject asstRow : bill.getDynamicObjectCollection("entry")) {
                // Auxiliary keys pair the bill id with the row's billentryid, matching the
                // sourcebillid-sourceentryid key built from journals; bill 100 with billentryid
                // 501 reads "100-501".
                String asstKey = bill.getLong("id") + "-" + asstRow.getLong("billentryid");
                int seq = asstRow.getInt("seq");
                // 单据编号
                String billNo = asstRow.getString("billnum");
                if (journalFrequencyMap.getOrDefault(asstKey, 0).compareTo(0) == 0) {
                    results.add(new DataCheckResult(String.format(ResManager.loadKDString("辅单分录第%1$s行未生成流水，单据编号： %2$s。", "ArApSettleJournalUniqueDataCheck_2", "fi-arapcommon", new Object[0]), seq, billNo)));
                    entryError = true;
                    break;
                }
                if (journalFrequencyMap.getOrDefault(asstKey, 0).compareTo(1) > 0) {
                    results.add(new DataCheckResult(String.format(ResManager.loadKDString("辅单分录第%1$s行流水不唯一，单据编号: %2$s。", "ArApSettleJournalUniqueDataCheck_3", "fi-arapcommon", new Object[0]), seq, billNo)));
                    entryError = true;
                    break;
                }
            }
            // Skipping here keeps a bill that already got an error from also getting a passing
            // result.
            if (entryError) {
                continue;
            }
            results.add(new DataCheckResult());
        }
        return results;
    }

    private Map<String, Integer> getJournalFrequencyMap(DynamicObjectCollection journalCollection) {
        Map<String, Integer> result = new HashMap<>(16);
        for (DynamicObject journal : journalCollection) {
            // Each journal row adds one to its pair's count, so a final value of 1 means unique
            // and 2 or more means duplicated.
            String key = journal.getLong("sourcebillid") + "-" + journal.getLong("sourceentryid");
            int frequency = result.getOrDefault(key, 0);
            frequency++;
            result.put(key, frequency);
        }
        return result;
    }

    private DynamicObjectCollection listJournalCollection(Map<Long, Set<Long>> billIdToEntryIdsMap) {
        // The two IN filters apply independently, so a journal pairing one batch bill's id with
        // another bill's entry id is also fetched. dataCheck never reads such keys.
        Set<Long> sourceBillIds = billIdToEntryIdsMap.keySet();
        Set<Long> sourceEntryIds = new HashSet<>(16);
        billIdToEntryIdsMap.values().forEach(sourceEntryIds::addAll);
        // Entry id 0 is added so the main-entry journals, stored with sourceentryid 0, are fetched
        // along with the auxiliary-row journals.
        sourceEntryIds.add(0L);
        return QueryServiceHelper.query(isAr() ? "ar_journal" : "ap_journal", "sourcebillid,sourceentryid", new QFilter[]{new QFilter("sourcebillid", "in", sourceBillIds), new QFilter("sourceentryid", "in", sourceEntryIds),
            new QFilter("sourcebilltype", "=", getEntityName())});
    }

    private Map<Long, Set<Long>> getBillIdToEntryIdsMap(List<DynamicObject> billList) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject bill : billList) {
            // getOrDefault lets a bill id that appears twice in the list merge its entry ids into
            // one set instead of replacing the earlier set.
            Set<Long> values = result.getOrDefault(bill.getLong("id"), new HashSet<>(16));
            bill.getDynamicObjectCollection("entry").forEach(asstRow -> values.add(asstRow.getLong("billentryid")));
            result.put(bill.getLong("id"), values);
        }
        return result;
    }
}
