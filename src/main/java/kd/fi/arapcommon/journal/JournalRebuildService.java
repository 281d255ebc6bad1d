/*
 * Rebuilds AR or AP journal records from source bills that fall in a date range and, optionally, a
 * set of orgs. A rebuild call picks one given form, or every BillCheckEnum entry on the requested
 * side, and rebuildBillJournals reads matching bill ids in batches of up to 5000. Each batch runs
 * in a new transaction that loads the bills, deletes their existing journals, converts the bills
 * to journals and saves them grouped by entity type. The org list and date bounds are fixed at
 * construction and read only by getFilters, which builds the per-entity query conditions.
 */
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.SettingMapperHelper;
import kd.fi.arapcommon.journal.convert.JournalConverter;
import kd.fi.arapcommon.journal.enums.BillCheckEnum;

public class JournalRebuildService {    
    /**
     * Stays null with the two-argument constructor; null or empty means getFilters adds no org
     * condition.
     */
    private List<Long> orgIds;
    private Date startDate;
    private Date stopDate;
	/**
	 * Largest number of bill ids handled in one transaction.
	 */
	private final static int BATCHQUERYCOUNT = 5000;
    
    
    public JournalRebuildService(Date startDate, Date stopDate) {
        this.startDate = startDate;
        this.stopDate = stopDate;
    }
    
    public JournalRebuildService(List<Long> orgIds, Date startDate, Date stopDate) {
        super();
        this.orgIds = orgIds;
        this.startDate = startDate;
        this.stopDate = stopDate;
    }

    /**
     * Any app other than "ap", null included, takes the AR path, which rebuilds every
     * BillCheckEnum value whose isAr is true.
     */
    public void rebuild(String app) {
        if ("ap".equals(app)) {
            rebuildApBills(app, null);
        } else {
            rebuildArBills(app, null);
        }
    }
    
    /**
     * A non-null formId means only that entity is rebuilt, whichever side app names; app decides
     * the enum subset only when formId is null.
     */
    public void rebuild(String app, String formId) {
        if ("ap".equals(app)) {
            rebuildApBills(app, formId);
        } else {
            rebuildArBills(app, formId);
        }
    }
    
    private void rebuildApBills(String app, String formId) {
        if (formId != null) {
            rebuildBillJournals(formId);
        } else {
            // With no formId, walks every BillCheckEnum value not flagged as AR.
            BillCheckEnum[] values = BillCheckEnum.values();
            for (BillCheckEnum billCheckEnum : values) {
                if (!billCheckEnum.isAr()) {
                    rebuildBillJournals(billCheckEnum.getValue());
                }
            }                    
        }
    }

    private void rebuildArBills(String app, String formId) {
        if (formId != null) {
            rebuildBillJournals(formId);
        } else {
            BillCheckEnum[] values = BillCheckEnum.values();
            for (BillCheckEnum billCheckEnum : values) {
                if (billCheckEnum.isAr()) {
                    rebuildBillJournals(billCheckEnum.getValue());
                }
            }                    
        }
    }
    
    /**
     * Journal keys are built as app plus "_journal", and getFilters adds no billstatus condition
     * for "ap_journal" or "ar_journal". Ids missing from the delete result's success list are
     * passed to logErrPk.
     */
    private void deleteJournals(String app, String formId) {
        String journalKey = app + "_journal";
        List<QFilter> filters = getFilters(journalKey);
        if (formId != null) {
            filters.add(new QFilter("sourcebilltype", "=", formId));
        }
        DynamicObjectCollection journals = QueryServiceHelper.query(journalKey, "id", 
                filters.toArray(new QFilter[0]));
        Long[] journalIds = getPks(journals);
        OperationResult executeOperate = OperationServiceHelper.executeOperate("delete",
                journalKey, journalIds, OperateOption.create());
        logErrPk(journalKey, executeOperate, journalIds);
    }

    /**
     * Ids come back ordered by id and are flushed in full batches plus one remainder. For example,
     * 12,000 matching ids give batches of 5000, 5000 and 2000.
     */
    private void rebuildBillJournals(String sourceEntityKey) {
        List<QFilter> filters = getFilters(sourceEntityKey);
        DataSet dataSet = QueryServiceHelper.queryDataSet("JournalRebuildEdit-query", sourceEntityKey, 
                "id", filters.toArray(new QFilter[0]), "id");
        List<Long> idList = new ArrayList<>(64);
        try {
        if (!dataSet.isEmpty()) {
            for (Row row : dataSet) {
                idList.add(row.getLong("id"));
                if (idList.size() == BATCHQUERYCOUNT) {
                    delAndSaveJournals(idList, sourceEntityKey);
                    // The list is reused for the next batch, so it must be cleared only after
                    // delAndSaveJournals has copied it to an array.
                    idList.clear();
                }
            }
            if (!idList.isEmpty()) {
                delAndSaveJournals(idList, sourceEntityKey);                
            }
        }        
        } finally {
            // Closes the DataSet even when a batch throws partway through the iteration.
            dataSet.close();
        }
    }

    /**
     * Each batch gets its own new transaction, so a failure rolls back only the current batch,
     * while earlier batches stay committed. Bills are loaded before their old journals are
     * deleted. A conversion or save error marks the rollback and is rethrown, which stops the
     * remaining batches.
     */
    private void delAndSaveJournals(List<Long> longIds, String sourceEntityKey) {
        try (TXHandle tx = TX.requiresNew()) {
            JournalService journalService = new JournalService();
            JournalConverter journalConverter = journalService.getConverter(sourceEntityKey);
            DynamicObject[] bills = BusinessDataServiceHelper.load(longIds.toArray(new Long[0]),
                    MetadataServiceHelper.getDataEntityType(sourceEntityKey));
            journalService.deleteJournals(sourceEntityKey, longIds.toArray(new Long[0]));
            try {
                List<DynamicObject> journals = journalConverter.convert(bills);
                save(journals);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }
    
    /**
     * The converter's output can hold several journal entity types, so SaveServiceHelper.save is
     * called once per type name. An empty collection leads to no save call.
     */
    private void save(Collection<DynamicObject> journals) {
        Map<String, List<DynamicObject>> groupByJournals = journals.stream().collect(
                Collectors.groupingBy(journal -> journal.getDataEntityType().getName()));
        for (List<DynamicObject> eachTypeJournals : groupByJournals.values()) {
            SaveServiceHelper.save(eachTypeJournals.toArray(new DynamicObject[0]));           
        }
    }
    
    private void logErrPk(String entityKey, OperationResult executeOperate, Long[] pks) {
        // A pk counts as failed when it is absent from the success list. The check uses
        // List.contains, so it depends on equals between the Long ids and the list's elements.
        List<Object> successPkIds = executeOperate.getSuccessPkIds();
        for (Long pk : pks) {
            if (!successPkIds.contains(pk)) {
                logErrPk(entityKey, pk);
            }
        }
    }
    
    private void logErrPk(String entityKey, Long pk) {
        // Passes the constant key "JournalRebuild.pk", the pk as text and the entity key to
        // SettingMapperHelper.saveOrUpdate.
        SettingMapperHelper.saveOrUpdate("JournalRebuild.pk", pk.toString(), entityKey);
    }
    
    private Long[] getPks(DynamicObjectCollection journals) {
        // A null query result yields an empty id array rather than an exception.
        if (journals == null) {
            return new Long[0];
        }
        Long[] pks = new Long[journals.size()];
        for (int i = 0; i < journals.size(); i++) {
            pks[i] = journals.get(i).getLong("id");
        }
        return pks;
    }

    /**
     * The date bounds are inclusive at both ends, on bizdate by default or on settledate for the
     * two settle-record entities. For example, cas_recbill gets bizdate in the range, billstatus D
     * and receivingtype.ispartreceivable true.
     */
    private List<QFilter> getFilters(String entityKey) {
        List<QFilter> filters = new ArrayList<QFilter>();
        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        String dateFieldKey = "bizdate";
        if ("ap_settlerecord".equals(entityKey) || "ar_settlerecord".equals(entityKey)) {
            dateFieldKey = "settledate";
        }
        QFilter dateRangeFilter = new QFilter(dateFieldKey, ">=", startDate)
                .and(dateFieldKey, "<=", stopDate);
        filters.add(dateRangeFilter);
        // Status "C" is the default; "D" applies to cas_recbill, and also to cas_paybill, though
        // that value is never added for cas_paybill.
        String billStatus = "C";
        if ("cas_paybill".equals(entityKey) || "cas_recbill".equals(entityKey)) {
            billStatus = "D";
        }
        QFilter billStatusFilter = new QFilter("billstatus", "=", billStatus);
        // Settle records and journals get no status condition. cas_paybill is excluded here
        // because it gets its own D/F/I condition further down.
        if (!("ap_settlerecord".equals(entityKey) || "ar_settlerecord".equals(entityKey)
                || "ap_journal".equals(entityKey) || "ar_journal".equals(entityKey) || "cas_paybill".equals(entityKey))) {
            filters.add(billStatusFilter);
        }
        
        if ("cas_recbill".equals(entityKey)) {
        	filters.add(new QFilter("receivingtype.ispartreceivable", "=", Boolean.TRUE));
        }
        
        if ("cas_paybill".equals(entityKey)) {
        	filters.add(new QFilter("paymenttype.ispartpayment", "=", Boolean.TRUE));
        	filters.add(new QFilter("billstatus", "in", new String[] {"D", "F", "I"}));
        }
        
        // Settle records are further limited to the settle relations that SettleRelationEnum lists
        // for their side.
        if ("ap_settlerecord".equals(entityKey)) {
        	SettleRelationEnum[] apSettleRelation = SettleRelationEnum.getApSettleRelation();
        	List<String> settleRealtions = Arrays.asList(apSettleRelation).stream().map(SettleRelationEnum::getValue)
        			.collect(Collectors.toList());
        	filters.add(new QFilter("settlerelation", "in", settleRealtions));
        }
        if ("ar_settlerecord".equals(entityKey)) {
        	SettleRelationEnum[] arSettleRelation = SettleRelationEnum.getArSettleRelation();
        	List<String> settleRealtions = Arrays.asList(arSettleRelation).stream().map(SettleRelationEnum::getValue)
        			.collect(Collectors.toList());
        	filters.add(new QFilter("settlerelation", "in", settleRealtions));
        }
        return filters;
    }
    
}
