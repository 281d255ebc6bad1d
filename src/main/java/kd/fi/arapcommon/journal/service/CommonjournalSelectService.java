/*
 * Provides the default two-way journal check for a receivable or payable bill entity, using
 * ar_journal or ap_journal according to the side flag. BatchSelectBills pages bill ids through
 * getNoJournalBills to find bills with no journal. BatchSelectJournals pages journals of one
 * source type through setRepJournal and setNoBillJournal to find duplicates and journals whose
 * source is gone. Subclasses override the filter and these per-batch checks. Findings are built as
 * ErrCheckVo by setErrByItem or setErrVo.
 */
package kd.fi.arapcommon.journal.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.vo.ErrCheckVo;

/**
 * @Description ：默认只需要检查源单单据主键
 */

public class CommonjournalSelectService implements IBillSelectJournal {

    /**
     * Largest number of ids passed to one follow-up query.
     */
    private final static int BATCHQUERYCOUNT = 10000;

    protected boolean isAr;
    /**
     * Set once in the constructor; subclasses read it for their own journal queries.
     */
    protected String journalEntity;

    public CommonjournalSelectService(boolean isAr) {
        this.isAr = isAr;
        this.journalEntity = isAr ? "ar_journal" : "ap_journal";
    }

    @Override
    public QFilter getFilter(Set<Long> orgIds, Date beginDate, Date endDate) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("bizdate", ">=", beginDate);
        filter.and("bizdate", "<=", endDate);
        // By default the org is matched on the header org field and only bills in status C are
        // checked.
        filter.and("billstatus", "=", "C");
        return filter;
    }

    @Override
    public Set<ErrCheckVo> BatchSelectBills(QFilter filter, String key) {
        // Only ids are streamed, sorted by id; the try block closes the DataSet even when a batch
        // query throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "CommonjournalSelectService-query", key,
                "id", new QFilter[] {filter}, "id")) {
            List<Long> idList = new ArrayList<>(100);
            Set<ErrCheckVo> ErrorEntry = new HashSet<>(64);
            for (Row row : dataSet) {
                idList.add(row.getLong("id"));
                // Example: with 25000 matching bills, full batches of 10000 are checked here twice
                // and the remaining 5000 after the loop.
                if (idList.size() == BATCHQUERYCOUNT) {
                    ErrorEntry.addAll(getNoJournalBills(idList, key));
                    idList.clear();
                }
            }
            if (!idList.isEmpty()) {
                ErrorEntry.addAll(getNoJournalBills(idList, key));
            }
            return ErrorEntry;
        }
    }

    @Override
    public Set<ErrCheckVo> BatchSelectJournals(Set<Long> orgIds, Date beginDate,
                                               Date endDate, String key) {
        QFilter filter = new QFilter("org.id", "in", orgIds)
                .and("bizdate", ">=", beginDate)
                .and("bizdate", "<=", endDate)
                .and("sourcebilltype", "=", key);
        // Journals are read ordered by bizdate and limited to the given orgs, the date range and a
        // source type equal to key.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "JournalCheckEdit-query", this.journalEntity,
                "id", new QFilter[] {filter}, "bizdate")) {
            Set<ErrCheckVo> ErrorEntry = new HashSet<>(64);
            if (!dataSet.isEmpty()) {
                List<Long> idList = new ArrayList<>(16);
                for (Row row : dataSet) {
                    idList.add(row.getLong("id"));
                    if (idList.size() == BATCHQUERYCOUNT) {
                        // Each full batch is reloaded with the source fields both checks need, so
                        // duplicates are compared only within one batch of up to 10000 journals.
                        DynamicObjectCollection journals = QueryServiceHelper.query(
                                this.journalEntity,
                                "id,billno,sourcebillid,sourcebilltype,sourceentryid",
                                new QFilter[] {new QFilter("id", "in", idList)}, "bizdate");
                        ErrorEntry.addAll(setRepJournal(journals, this.journalEntity));
                        ErrorEntry.addAll(setNoBillJournal(journals, this.journalEntity));
                        idList.clear();
                    }
                }
                if (!idList.isEmpty()) {
                    DynamicObjectCollection journals = QueryServiceHelper.query(
                            this.journalEntity,
                            "id,billno,sourcebillid,sourcebilltype,sourceentryid",
                            new QFilter[] {new QFilter("id", "in", idList)}, "bizdate");
                    ErrorEntry.addAll(setRepJournal(journals, this.journalEntity));
                    ErrorEntry.addAll(setNoBillJournal(journals, this.journalEntity));
                }
            }
            return ErrorEntry;
        }
    }

    /**
     * Keys each journal by source bill id and source entry id. The first journal with a key is
     * kept and each later one is reported as doublejournal, so three journals for bill 5, entry 0
     * yield two findings.
     */
    public Set<ErrCheckVo> setRepJournal(DynamicObjectCollection journals, String journalEntity) {
        Map<String, DynamicObject> errorMap = new HashMap<>(8);
        Set<ErrCheckVo> errCheckVoSet = new HashSet<>(16);
        for (DynamicObject journal : journals) {
            Long srcBillId = journal.getLong("sourcebillid");
            Long srcBillEntryId = journal.getLong("sourceentryid");
            String errorBillKey = srcBillId + "_" + srcBillEntryId;
            if (errorMap.get(errorBillKey) == null) {
                errorMap.put(errorBillKey, journal);
            } else {
                errCheckVoSet.add(setErrByItem(journal, "doublejournal"));
            }
        }
        return errCheckVoSet;
    }

    /**
     * Groups journals by source bill type and queries each type's entity for the referenced ids,
     * collecting those not found. A journal is reported as notbilljournal when its source bill id
     * or source entry id is in that collected set.
     */
    public Set<ErrCheckVo> setNoBillJournal(DynamicObjectCollection journals, String journalEntity) {
        Set<Long> notExistIds = new HashSet<>(10);
        Map<String, List<DynamicObject>> recordEntryMap = journals.stream()
                .collect(Collectors.groupingBy(bill -> bill.getString("sourcebilltype")));
        for (Map.Entry<String, List<DynamicObject>> groupBill : recordEntryMap.entrySet()) {
            String key = groupBill.getKey();
            List<DynamicObject> groupJournals = groupBill.getValue();
            Set<Long> srcBillIds = groupJournals.stream()
                    .map(t -> t.getLong("sourcebillid")).collect(Collectors.toSet());
            DynamicObjectCollection srcBills = QueryServiceHelper.query(key, "id",
                    new QFilter[] {new QFilter("id", "in", srcBillIds)});
            Set<Long> existIds =
                    srcBills.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
            srcBillIds.removeAll(existIds);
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
     * Reloads the batch to get bill numbers and finds which ids appear as sourcebillid on any
     * journal. Every other bill is reported once as journalbill.
     */
    public Set<ErrCheckVo> getNoJournalBills(List<Long> idList, String key) {
        DynamicObjectCollection finBills = QueryServiceHelper.query(key, "id,billno",
                new QFilter[] {new QFilter("id", "in", idList)});
        Set<Long> finIds = finBills.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection journals = QueryServiceHelper.query(this.journalEntity,
                "id,billno,sourcebillid", new QFilter[] {new QFilter("sourcebillid", "in", finIds)});
        Set<Long> journalIds =
                journals.stream().map(t -> t.getLong("sourcebillid")).collect(Collectors.toSet());
        finIds.removeAll(journalIds);
        Set<DynamicObject> warnFinBills = finBills.stream()
                .filter(t -> finIds.contains(t.getLong("id"))).collect(Collectors.toSet());
        Set<ErrCheckVo> errCheckVoSet = new HashSet<>(16);
        for (DynamicObject warnBill : warnFinBills) {
            errCheckVoSet.add(setErrVo(warnBill, key));
        }
        return errCheckVoSet;
    }

    /**
     * Finding for a journal: billid is the journal's source bill, journalid is set, and sourcebill
     * names the journal entity.
     */
    protected ErrCheckVo setErrByItem(DynamicObject journal, String item) {
        ErrCheckVo errVo = new ErrCheckVo();
        errVo.setBillid(journal.getLong("sourcebillid"));
        errVo.setBillno(journal.getString("billno"));
        errVo.setCheckitem(item);
        errVo.setJournalid(journal.getLong("id"));
        errVo.setSourcebill(this.journalEntity);
        return errVo;
    }

    /**
     * Finding for a bill with no journal: sourcebill holds the bill's own entity key, and no
     * journal id is set.
     */
    protected ErrCheckVo setErrVo(DynamicObject warnBill, String entity) {
        ErrCheckVo errVo = new ErrCheckVo();
        errVo.setBillid(warnBill.getLong("id"));
        errVo.setBillno(warnBill.getString("billno"));
        errVo.setCheckitem("journalbill");
        errVo.setSourcebill(entity);
        return errVo;
    }
}
