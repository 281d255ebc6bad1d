/*
 * Adapts the common journal check to receipt and payment bills (cas_recbill, cas_paybill) by
 * building a side-specific bill filter. On the receipt side it leaves out bills that already have
 * a row in cas_recchgbill, both in its filter-based missing-journal query and in the
 * duplicate-journal check. The trimmed journal list goes back to the parent's duplicate check, so
 * the duplicate rule itself stays in CommonjournalSelectService.
 */
package kd.fi.arapcommon.journal.service;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.vo.ErrCheckVo;

/**
 * @Description ：收付款单流水查询
 */

public class CasBillSelectService extends CommonjournalSelectService {

    public CasBillSelectService(boolean isAr) {
        super(isAr);
    }

    @Override
    public QFilter getFilter(Set<Long> orgIds, Date beginDate, Date endDate) {
        QFilter filter = new QFilter("bizdate", ">=", beginDate);
        filter.and("bizdate", "<=", endDate);
        // The receivable side filters on receiving type, entry settlement org and a single status.
        // The payable side uses the payment-type flag, the entry settleorg field and three
        // statuses.
        if (isAr) {
            filter.and("receivingtype.ispartreceivable", "=", Boolean.TRUE);
            filter.and("entry.e_settleorg.id", "in", orgIds);
            filter.and("billstatus", "=", "D");
        } else {
            filter.and("paymenttype.ispartpayment", "=", Boolean.TRUE);
            filter.and("entry.settleorg.id", "in", orgIds);
            filter.and("billstatus", "in", new String[] {"D", "F", "I"});
        }
        return filter;
    }

    /**
     * Overload that takes a ready filter instead of an id batch. It queries matching bills ordered
     * by bizdate, drops receipts that have change bills, then reports each remaining bill whose id
     * is no journal's sourcebillid.
     */
    public Set<ErrCheckVo> getNoJournalBills(QFilter filter, String key) {
        DynamicObjectCollection casBills = QueryServiceHelper.query(key, "id,billno",
                new QFilter[] {filter}, "bizdate");
        Set<Long> casIds =
                casBills.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        if ("cas_recbill".equals(key)) {
            // 收款单排除已有收款变更单的单据
            DynamicObjectCollection casRecChangBills = QueryServiceHelper.query("cas_recchgbill",
                    "sourcebillid", new QFilter[] {new QFilter("sourcebillid", "in", casIds)});
            Set<Long> casChangIds = casRecChangBills.stream()
                    .map(t -> t.getLong("sourcebillid")).collect(Collectors.toSet());
            // Example: receipt 5 with a change bill whose sourcebillid is 5 is removed here and
            // never reported, even if it has no journal.
            casIds.removeAll(casChangIds);
        }
        DynamicObjectCollection journals = QueryServiceHelper.query(this.journalEntity,
                "id,billno,sourcebillid", new QFilter[] {new QFilter("sourcebillid", "in", casIds)});
        Set<Long> journalIds =
                journals.stream().map(t -> t.getLong("sourcebillid")).collect(Collectors.toSet());
        casIds.removeAll(journalIds);
        // Maps the surviving ids back to the full rows so billno is available for the report.
        Set<DynamicObject> warnCasBills = casBills.stream()
                .filter(t -> casIds.contains(t.getLong("id"))).collect(Collectors.toSet());
        Set<ErrCheckVo> errCheckVoSet = new HashSet<>(16);
        for (DynamicObject warnBill : warnCasBills) {
            errCheckVoSet.add(setErrVo(warnBill, key));
        }
        return errCheckVoSet;
    }

    @Override
    public Set<ErrCheckVo> setRepJournal(DynamicObjectCollection journals, String journalEntity) {
        // Only receipt journals need the change-bill lookup, so their source ids are collected
        // separately; every source id goes into srcBillIds.
        Set<Long> casIds = new HashSet<>(16);
        Set<Long> srcBillIds = new HashSet<>(16);
        for (DynamicObject journal : journals) {
            String srceBillType = journal.getString("sourcebilltype");
            Long casBillId = journal.getLong("sourcebillid");
            if ("cas_recbill".equals(srceBillType)) {
                casIds.add(casBillId);
            }
            srcBillIds.add(casBillId);
        }
        // Skipped when no journal in the batch comes from a receipt, so no query runs with an
        // empty id set.
        if (casIds.size() > 0) {
            DynamicObjectCollection casRecChangBills = QueryServiceHelper.query("cas_recchgbill",
                    "sourcebillid", new QFilter[] {new QFilter("sourcebillid", "in", casIds)});
            Set<Long> casChangIds = casRecChangBills.stream()
                    .map(t -> t.getLong("sourcebillid")).collect(Collectors.toSet());
            srcBillIds.removeAll(casChangIds);
        }
        // 重复流水检查不包括已有收款变更单的收款单
        List<DynamicObject> compJournals =
                journals.stream().filter(t -> srcBillIds.contains(t.getLong("sourcebillid")))
                        .collect(Collectors.toList());
        // The first journal supplies the row type for the new collection, so the batch must hold
        // at least one journal.
        return super.setRepJournal(new DynamicObjectCollection(
                journals.get(0).getDynamicObjectType(), compJournals), journalEntity);
    }

}
