/*
 * Adapts the journal check to settlement records, where each record has entries and a journal may
 * point at the record header or at one entry. Bills are selected by settle date and by the AR or
 * AP settlement relations from SettleRelationEnum. The missing-journal check expects a header
 * journal for each record and an entry journal for each checked entry. For cross-side relations it
 * also accepts a journal on the opposite side. The missing-source check verifies both header ids
 * and entry ids.
 */
package kd.fi.arapcommon.journal.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.vo.ErrCheckVo;

/**
 * @Description ：结算记录流水查询
 */

public class SettleRecordSelectService extends CommonjournalSelectService {

    public SettleRecordSelectService(boolean isAr) {
        super(isAr);
    }

    @Override
    public QFilter getFilter(Set<Long> orgIds, Date beginDate, Date endDate) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("settledate", ">=", beginDate);
        filter.and("settledate", "<=", endDate);
        filter.and("settlerelation", "in", getRelationsByApp());
        return filter;
    }

    /**
     * Turns the side's relation enums into their string values for the in filter.
     */
    private List<String> getRelationsByApp() {
        List<String> settleRelations;
        if (isAr) {
            SettleRelationEnum[] arSettleRelation = SettleRelationEnum.getArSettleRelation();
            settleRelations = Arrays.asList(arSettleRelation).stream()
                    .map(SettleRelationEnum::getValue).collect(Collectors.toList());
        } else {
            SettleRelationEnum[] apSettleRelation = SettleRelationEnum.getApSettleRelation();
            settleRelations = Arrays.asList(apSettleRelation).stream()
                    .map(SettleRelationEnum::getValue).collect(Collectors.toList());
        }
        return settleRelations;
    }

    @Override
    public Set<ErrCheckVo> getNoJournalBills(List<Long> idList, String key) {
        // Selecting entry.id returns one row per entry, so a record with two entries appears twice
        // in recordBills.
        DynamicObjectCollection recordBills = QueryServiceHelper.query(key,
                "id,entry.id,billno,settlerelation,entry.billtype",
                new QFilter[] {new QFilter("id", "in", idList)});
        // 应收应付互相结算的分录，流水可能记在对方流水中
        Set<String> changeReleation = changeReleation();
        Set<Long> changeJourByRelationSet = new HashSet<>(16);
        Set<Long> finHeadIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject recordBill : recordBills) {
            String relation = recordBill.getString("settlerelation");
            Long entryId = recordBill.getLong("entry.id");
            // Entry ids under cross-side relations are gathered for the lookup in the opposite
            // journal entity below.
            if (changeReleation.contains(relation)) {
                changeJourByRelationSet.add(entryId);
            }
            finHeadIds.add(recordBill.getLong("id"));
            String billType = recordBill.getString("entry.billtype");
            // 清算分录及以下结算关系的分录不检查分录流水
            if (!"liquidation".equals(billType)
                    && !"paytrans".equals(relation) && !"artransfer".equals(relation)
                    && !"baddebtloss".equals(relation) && !"transwar".equals(relation)) {
                entryIds.add(entryId);
            }
        }
        // 查询对方流水，已有对方流水的分录不算缺失
        DynamicObjectCollection Changejournals;
        // Receivable records look in ap_journal and payable ones in ar_journal, matching on
        // sourceentryid only.
        if (this.isAr) {
            Changejournals = QueryServiceHelper.query("ap_journal",
                    "id,billno,sourcebillid,sourceentryid",
                    new QFilter[] {new QFilter("sourceentryid", "in", changeJourByRelationSet)});
        } else {
            Changejournals = QueryServiceHelper.query("ar_journal",
                    "id,billno,sourcebillid,sourceentryid",
                    new QFilter[] {new QFilter("sourceentryid", "in", changeJourByRelationSet)});
        }
        Set<Long> changeJournals = Changejournals.stream().map(t -> t.getLong("sourceentryid"))
                .collect(Collectors.toSet());

        DynamicObjectCollection journals = QueryServiceHelper.query(this.journalEntity,
                "id,billno,sourcebillid,sourceentryid,biztype",
                new QFilter[] {new QFilter("sourcebillid", "in", finHeadIds)});
        Set<Long> journalHeadIds = new HashSet<>(8);
        Set<Long> journalEntrySet = new HashSet<>(8);
        for (DynamicObject journal : journals) {
            Long journalEntryId = journal.getLong("sourceentryid");
            Long journalBillId = journal.getLong("sourcebillid");
            // A positive sourceentryid marks an entry-level journal. Zero or less marks a
            // header-level journal, which clears a record's header requirement; the bad-debt
            // recovery case below also clears it.
            if (journalEntryId > 0L) {
                // 坏账收回流水视为整单已有流水
                if ("baddebtrecovery".equals(journal.getString("biztype"))) {
                    finHeadIds.remove(journalBillId);
                }
                journalEntrySet.add(journalEntryId);
            } else {
                journalHeadIds.add(journalBillId);
            }
        }
        // After these removals, finHeadIds holds records lacking a header journal. entryIds holds
        // checked entries lacking both an own-side and an opposite-side journal.
        finHeadIds.removeAll(journalHeadIds);
        entryIds.removeAll(changeJournals);
        entryIds.removeAll(journalEntrySet);
        Set<ErrCheckVo> errCheckVoSet = new HashSet<>(16);
        Set<Long> recordErrSet = new HashSet<>(8);
        // Example: record 7 has entries 71 and 72, a header journal and a journal on 71 only. If
        // 72 is checked and not found on the other side, record 7 is reported once, because
        // recordErrSet allows one finding per record.
        for (DynamicObject record : recordBills) {
            Long recordId = record.getLong("id");
            Long entryId = record.getLong("entry.id");
            if (finHeadIds.contains(recordId) || entryIds.contains(entryId)) {
                if (recordErrSet.add(recordId)) {
                    errCheckVoSet.add(setErrVo(record, key));
                }
            }
        }
        return errCheckVoSet;
    }

    /**
     * Unlike the parent, this also collects positive source entry ids and checks them against the
     * entry ids the source entity returns. A journal is reported when its source record or its
     * source entry no longer exists.
     */
    @Override
    public Set<ErrCheckVo> setNoBillJournal(DynamicObjectCollection journals,
                                            String journalEntity) {
        Set<Long> notExistIds = new HashSet<>(10);
        Map<String, List<DynamicObject>> recordEntryMap = journals.stream()
                .collect(Collectors.groupingBy(bill -> bill.getString("sourcebilltype")));
        for (Map.Entry<String, List<DynamicObject>> groupBill : recordEntryMap.entrySet()) {
            String key = groupBill.getKey();
            List<DynamicObject> groupJournals = groupBill.getValue();
            Set<Long> srcBillIds = groupJournals.stream()
                    .map(t -> t.getLong("sourcebillid")).collect(Collectors.toSet());
            Set<Long> srcBillEntryIds = groupJournals.stream()
                    .filter(t -> t.getLong("sourceentryid") > 0)
                    .map(t -> t.getLong("sourceentryid")).collect(Collectors.toSet());
            // Selecting entry.id gives one row per existing entry, so header ids and entry ids
            // both come from this one query.
            DynamicObjectCollection srcBillsByHead = QueryServiceHelper.query(key, "id,entry.id",
                    new QFilter[] {new QFilter("id", "in", srcBillIds)});
            Set<Long> existIds =
                    srcBillsByHead.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
            Set<Long> existEntryIds = srcBillsByHead.stream().map(t -> t.getLong("entry.id"))
                    .collect(Collectors.toSet());
            srcBillIds.removeAll(existIds);
            srcBillEntryIds.removeAll(existEntryIds);
            notExistIds.addAll(srcBillEntryIds);
            notExistIds.addAll(srcBillIds);
        }
        Set<ErrCheckVo> errCheckVoSet = new HashSet<>(16);
        for (DynamicObject journal : journals) {
            Long srcBillId = journal.getLong("sourcebillid");
            Long srcBillEnytyId = journal.getLong("sourceentryid");
            if (notExistIds.contains(srcBillId) || notExistIds.contains(srcBillEnytyId)) {
                errCheckVoSet.add(setErrByItem(journal, "notbilljournal"));
            }
        }
        return errCheckVoSet;
    }

    /**
     * Fixed set of six relation values whose entries are also looked up in the opposite journal
     * entity.
     */
    private Set<String> changeReleation() {
        Set<String> relationSet = new HashSet<>(8);
        relationSet.addAll(Arrays.asList("aparsettle", "payrecsettle", "aprecsettle", "arapsettle",
                "recpaysettle", "arpaysettle"));
        return relationSet;
    }
}
