/*
 * Posts settlement results back onto finance bills. loadNeedWriteBackBills loads each bill named
 * by the settle records. beforeDoWriteBack indexes the bills and their settled entries and sums
 * the amount per entry. doWriteBack then updates, in order: the head totals, the settled entries,
 * the entries of the other type through sharing strategies grouped by split dimension, and last
 * the head settle status. beforeDoWriteBack must run before doWriteBack, because doWriteBack reads
 * billMap, billEntryMap, isNeedWBLock and entryIdToNeedWBAmtMap, which are filled there; release
 * clears the two bill maps.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * Base for bill-specific settle writers; subclasses supply the fields to load through
 * getWBSelector, and the entity's field names come from billModel.
 */
public abstract class FinSettleWriteBacker extends AbstractSettleWriteBacker {
    /**
     * Holds the field-name constants of the entity; every amount read or written below goes
     * through it, so it must be set by initParam first.
     */
    protected BillModel billModel;
    /**
     * Bill id to loaded bill, filled by prepareBillInfos; bills missing here are skipped in every
     * write-back phase.
     */
    protected Map<Long, DynamicObject> billMap = new HashMap<>(64);
    /**
     * Entry id to entry, but only of the settled entry type: detail entries when the settle entry
     * flag is 1, plan entries otherwise.
     */
    protected Map<Long, DynamicObject> billEntryMap = new HashMap<>(64);
    /**
     * Settled entry id to the summed settle amount and local amount of all its records; it drives
     * the split-dimension sharing in doWriteBack.
     */
    protected Map<Long, WBAmtInfo> entryIdToNeedWBAmtMap = new HashMap<>(8);

    //是否需要回写锁定金额
    protected boolean isNeedWBLock;

    @Override
    public void initParam(SettleWriteBackerParam param) {
        super.initParam(param);
        this.billModel = BillModelFactory.getModel(this.entityName);
    }

    protected DynamicObject[] loadNeedWriteBackBills(List<SettleRecordVO> settleRecordVOList) {
        // 当main参数没有表体表示时 以子表标识为准
        if (scheme.getSettleEntryParam() == 0) {
            // Only the first record's flag is read, so an empty list throws here on get(0).
            scheme.setSettleEntryParam(settleRecordVOList.get(0).getSettleEntry());
        }
        // Collecting into a set loads each bill once even when many records point at it.
        Set<Long> needWBBillIds = settleRecordVOList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
        // The subclass field list is joined into one comma-separated selector; fields left out of
        // it cannot be read or written later.
        return BusinessDataServiceHelper.load(this.entityName, String.join(",", this.getWBSelector()), new QFilter[]{new QFilter("id", "in", needWBBillIds)});
    }

    /**
     * The list must be non-empty (get(0)). The bill maps and per-entry sums filled here are all
     * read by doWriteBack.
     */
    protected void beforeDoWriteBack(DynamicObject[] bills, List<SettleRecordVO> settleRecordVOList) {
        this.prepareBillInfos(bills, settleRecordVOList);
        this.isNeedWBLock = isWBLock(settleRecordVOList.get(0), entityName);
        this.loadEntryIdToWriteBackAmtMap(settleRecordVOList);
    }


    /**
     * Runs four phases in order: head amounts, settled entries, sharing onto the other entry type,
     * and head status; the status phase reads entry amounts, so it must stay last.
     */
    protected void doWriteBack(List<SettleRecordVO> settleRecordVOList) {
        logger.info("settle writeback head start");
        // headNeedWBAmtMap comes from the base class; a bill id not loaded into billMap is
        // skipped.
        this.headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = this.billMap.get(billId);
            if (bill != null) {
                this.wbHead(bill, headWBAmtInfo);
            }
        });
        logger.info("settle writeback head end");

        logger.info("settle writeback mainentry start");
        int settleEntryParam = this.scheme.getSettleEntryParam();
        // On the assistant side of an AR–AP or AP–AR settle relation, the first record's own
        // non-zero flag overrides the scheme's. prepareBillInfos applies the same rule, so
        // billEntryMap holds the entry type chosen here.
        if (!this.isAsMain &&
                (SettleRelationEnum.ARAPSETTLE.getValue().equals(this.scheme.getSettleRelation()) || SettleRelationEnum.APARSETTLE.getValue().equals(this.scheme.getSettleRelation())))
        {
            int asstSettleEntryParam = settleRecordVOList.get(0).getSettleEntry();
            if (asstSettleEntryParam != 0) {
                settleEntryParam = asstSettleEntryParam;
            }
        }
        // The lambdas below need an effectively final copy.
        int finalSettleEntryParam = settleEntryParam;
        // Records whose entry is not in billEntryMap (not of the settled type or not loaded) are
        // skipped.
        this.entryIdToSettleRecordMap.forEach((entryId, resultList) -> {
            DynamicObject entry = this.billEntryMap.get(entryId);
            if (entry != null) {
                // Flag 1 means the records point at detail entries; any other value means plan
                // entries.
                if (1 == finalSettleEntryParam) {
                    this.wbDetailEntryByEntryId(entry, resultList);
                } else {
                    this.wbPlanEntryByEntryId(entry, resultList);
                }
            }

        });
        logger.info("settle writeback mainentry end");

        logger.info("settle writeback asstentry start");
        logger.info("settle writeback asstentry isNeedWBLock : " + this.isNeedWBLock);

        // 表体金额分摊策略执行
        Map<Long, Map<Long, BigDecimal>> billToDimensionToNeedWriteBackAmtMap = new HashMap<>(8);
        Map<Long, Map<Long, List<DynamicObject>>> billToDimensionToNeedWriteBackEntriesMap = new HashMap<>(8);
        // Fills, per bill, split dimension to total settled amount, and split dimension to the
        // entries of the other type sharing that dimension.
        this.setWriteBackAsstEntryData(billToDimensionToNeedWriteBackAmtMap, billToDimensionToNeedWriteBackEntriesMap, settleEntryParam);

        // Four writers: settle and lock, each for detail and for plan entries; the lock pair is
        // used only when isNeedWBLock is set.
        IFinEntryWriteBacker detailEntrySettleWriteBacker = WriteBackerFactory.getDetailEntrySettleWriteBacker(this.entityName);
        IFinEntryWriteBacker planEntrySettleWriteBacker = WriteBackerFactory.getPlanEntrySettleWriteBacker(this.entityName);
        IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getDetailEntryLockWriteBacker(this.entityName);
        IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker(this.entityName);

        for (Entry<Long, Map<Long, BigDecimal>> writeBackInfo : billToDimensionToNeedWriteBackAmtMap.entrySet()) {
            Long finBillId = writeBackInfo.getKey();
            DynamicObject finBill = this.billMap.get(finBillId);
            Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = writeBackInfo.getValue();
            Map<Long, List<DynamicObject>> dimensionToNeedWriteBackEntriesMap = billToDimensionToNeedWriteBackEntriesMap.get(finBillId);

            for (Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                BigDecimal writeBackAmt = dimensionToNeedWriteBackAmt.getValue();
                // A zero total has nothing to share out.
                if (writeBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Can be null when a dimension has an amount but no entry of the other type. Such a
                // dimension is skipped, as is an empty list.
                List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackEntriesMap.get(dimensionId);
                if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                    continue;
                }
                // The writers take a DynamicObjectCollection, so the list is copied into one.
                DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                needWriteBackEntryColl.addAll(needWriteBackEntries);
                // The amount goes to the type that was not settled directly: plan entries when
                // detail entries were settled, detail entries otherwise.
                if (1 == finalSettleEntryParam) {
                    this.wbPlanEntryByStrategy(planEntrySettleWriteBacker, finBill, needWriteBackEntryColl, writeBackAmt);
                } else {
                    this.wbDetailEntryByStrategy(detailEntrySettleWriteBacker, finBill, needWriteBackEntryColl, writeBackAmt);
                }
                // Lock amounts are written with the same entries and amount, after the settle
                // amounts.
                if (this.isNeedWBLock) {
                    if (1 == finalSettleEntryParam) {
                        this.wbPlanEntryByStrategy(planEntryLockWriteBacker, finBill, needWriteBackEntryColl, writeBackAmt);
                    } else {
                        this.wbDetailEntryByStrategy(detailEntryLockWriteBacker, finBill, needWriteBackEntryColl, writeBackAmt);
                    }
                }

            }
        }
        logger.info("settle writeback asstentry end");
        logger.info("settle writeback head status start");
        // getBillSettleStatus reads detail entry amounts, so it runs after both entry phases have
        // updated them.
        this.headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = this.billMap.get(billId);
            if (bill != null) {
                this.wbHeadSettleStatus(bill);
            }
        });
        logger.info("settle writeback head status end");
    }

    /**
     * Empty hook for subclasses.
     */
    protected void afterDoWriteBack(DynamicObject[] bills, List<SettleRecordVO> settleRecordVOList) {
    }

    /**
     * 资源释放
     */
    protected void release() {
        // Clears the bill maps; entryIdToNeedWBAmtMap is not cleared here.
        super.release();
        this.billMap.clear();
        this.billEntryMap.clear();
    }

    /**
     * Field names to load for each bill; loadNeedWriteBackBills joins them with commas.
     */
    protected abstract List<String> getWBSelector();

    private void prepareBillInfos(DynamicObject[] bills, List<SettleRecordVO> settleRecordVOList) {
        // Same override rule as in doWriteBack; the two must match, or records would look up
        // entries of the wrong type.
        int settleEntryParam = this.scheme.getSettleEntryParam();
        if (!this.isAsMain &&
                (SettleRelationEnum.ARAPSETTLE.getValue().equals(this.scheme.getSettleRelation()) || SettleRelationEnum.APARSETTLE.getValue().equals(this.scheme.getSettleRelation())))
        {
            int asstSettleEntryParam = settleRecordVOList.get(0).getSettleEntry();
            if (asstSettleEntryParam != 0) {
                settleEntryParam = asstSettleEntryParam;
            }
        }
        // Flag 1 indexes detail entries (ENTRY); any other value indexes plan entries (P_ENTRY).
        boolean settleByMaterial = settleEntryParam == 1;
        for (DynamicObject bill : bills) {
            this.billMap.put(bill.getLong("id"), bill);
            if (settleByMaterial) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(this.billModel.ENTRY);
                for (DynamicObject entry : entries) {
                    this.billEntryMap.put(entry.getLong("id"), entry);
                }
            } else {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(this.billModel.P_ENTRY);
                for (DynamicObject entry : entries) {
                    this.billEntryMap.put(entry.getLong("id"), entry);
                }
            }
        }
    }

    /**
     * Sums per entry. For example, two records on entry 10 with 30 and 20 give wbAmt 50, and their
     * local amounts are summed the same way.
     */
    private void loadEntryIdToWriteBackAmtMap(List<SettleRecordVO> settleRecordVOList) {
        for (SettleRecordVO result : settleRecordVOList) {
            long billEntryId = result.getMainBillEntryId();
            BigDecimal curNeedWBAmt = result.getTotalSettleAmt();
            BigDecimal curNeedWBLocalAmt = result.getLocalTotalSettleamt();
            WBAmtInfo entryIdToWBAmtInfo = this.entryIdToNeedWBAmtMap.get(billEntryId);
            if (entryIdToWBAmtInfo == null) {
                this.entryIdToNeedWBAmtMap.put(billEntryId, new WBAmtInfo(curNeedWBAmt, curNeedWBLocalAmt));
            } else {
                entryIdToWBAmtInfo.wbAmt = entryIdToWBAmtInfo.wbAmt.add(curNeedWBAmt);
                entryIdToWBAmtInfo.wbLocalAmt = entryIdToWBAmtInfo.wbLocalAmt.add(curNeedWBLocalAmt);
            }
        }
    }

    /**
     * For each bill, sums the settled entries' amounts by split dimension, then collects the other
     * type's entries with the same dimension. For example, detail entries A (dimension 5, 30) and
     * B (dimension 5, 20) give dimension 5 → 50, plus every plan entry of dimension 5. Each bill
     * gets its own inner maps, even empty ones, so doWriteBack's lookup by bill id finds a map for
     * every bill in billMap.
     */
    private void setWriteBackAsstEntryData(Map<Long, Map<Long, BigDecimal>> billToDimensionToNeedWriteBackAmtMap, Map<Long, Map<Long, List<DynamicObject>>> billToDimensionToNeedWriteBackEntriesMap, int settleEntryParam) {
        for(Entry<Long, DynamicObject> finBillSet : billMap.entrySet()){
            DynamicObject finBill = finBillSet.getValue();
            Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
            billToDimensionToNeedWriteBackAmtMap.put(finBill.getLong("id"), dimensionToNeedWriteBackAmtMap);
            Map<Long, List<DynamicObject>> needWriteBackEntriesByDimension = new HashMap<>(8);
            billToDimensionToNeedWriteBackEntriesMap.put(finBill.getLong("id"), needWriteBackEntriesByDimension);
            if (1 == settleEntryParam) {
                DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(this.billModel.ENTRY);
                for(DynamicObject detailEntry : detailEntries){
                    long entryId = detailEntry.getLong("id");
                    WBAmtInfo wbAmtInfo = this.entryIdToNeedWBAmtMap.get(entryId);
                    // Entries with no settle record contribute nothing.
                    if(wbAmtInfo == null){
                        continue;
                    }
                    BigDecimal writeBackAmt = wbAmtInfo.wbAmt;
                    if (writeBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    long dimensionId = detailEntry.getLong(this.billModel.E_SPLITDIMENSION_ID);
                    // Adds amounts of entries that share a dimension.
                    dimensionToNeedWriteBackAmtMap.merge(dimensionId, writeBackAmt, (a, b) -> b.add(a));
                }

                DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(this.billModel.P_ENTRY);
                for(DynamicObject planEntry : planEntries){
                    long dimensionId = planEntry.getLong(this.billModel.P_SPLITDIMENSION_ID);
                    // Only entries whose dimension received an amount are collected; the others
                    // are left untouched.
                    if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                        continue;
                    }
                    // getOrDefault returns a new list for a dimension's first entry; the put
                    // stores it.
                    List<DynamicObject> writeBackEntries = needWriteBackEntriesByDimension.getOrDefault(dimensionId,
                            new ArrayList<>(8));
                    writeBackEntries.add(planEntry);
                    needWriteBackEntriesByDimension.put(dimensionId, writeBackEntries);
                }
            } else {
                // Mirror of the branch above: plan entries were settled, so detail entries receive
                // the shared amounts.
                DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(this.billModel.P_ENTRY);
                for(DynamicObject planEntry : planEntries){
                    long entryId = planEntry.getLong("id");
                    WBAmtInfo wbAmtInfo = this.entryIdToNeedWBAmtMap.get(entryId);
                    if(wbAmtInfo == null){
                        continue;
                    }
                    BigDecimal writeBackAmt = wbAmtInfo.wbAmt;
                    if (writeBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    long dimensionId = planEntry.getLong(this.billModel.P_SPLITDIMENSION_ID);
                    dimensionToNeedWriteBackAmtMap.merge(dimensionId, writeBackAmt, (a, b) -> b.add(a));
                }
                DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(this.billModel.ENTRY);
                for(DynamicObject detailEntry : detailEntries){
                    long dimensionId = detailEntry.getLong(this.billModel.E_SPLITDIMENSION_ID);
                    if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                        continue;
                    }
                    List<DynamicObject> writeBackEntries = needWriteBackEntriesByDimension.getOrDefault(dimensionId,
                            new ArrayList<>(8));
                    writeBackEntries.add(detailEntry);
                    needWriteBackEntriesByDimension.put(dimensionId, writeBackEntries);
                }
            }
        }
    }

    /**
     * Reverse settling negates both amounts, so the same arithmetic undoes a settle. For example,
     * unsettled 100 and settled 0 with a settle of 40 give 60 and 40. When unsettled reaches zero,
     * the local fields are set from the local price-tax total rather than summed, so rounding
     * residue is absorbed; when settled reaches zero, the local settled amount is reset to zero.
     */
    protected void wbHead(DynamicObject bill, WBAmtInfo headWBAmtInfo) {
        BigDecimal settleAmt = headWBAmtInfo.wbAmt;
        BigDecimal localSettleAmt = headWBAmtInfo.wbLocalAmt;
        if (!this.scheme.isSettle()) {
            settleAmt = settleAmt.negate();
            localSettleAmt = localSettleAmt.negate();
        }

        // The unsettled and settled totals always move by the same amount in opposite directions.
        bill.set(this.billModel.HEAD_UNSETTLEAMOUNT, bill.getBigDecimal(this.billModel.HEAD_UNSETTLEAMOUNT).subtract(settleAmt));
        bill.set(this.billModel.HEAD_SETTLEAMOUNT, bill.getBigDecimal(this.billModel.HEAD_SETTLEAMOUNT).add(settleAmt));

        boolean isSettleDisposeAll = bill.getBigDecimal(this.billModel.HEAD_UNSETTLEAMOUNT).compareTo(BigDecimal.ZERO) == 0;
        boolean isUnSettleDisposeAll = bill.getBigDecimal(this.billModel.HEAD_SETTLEAMOUNT).compareTo(BigDecimal.ZERO) == 0;
        // If both totals are zero, this first branch wins.
        if (isSettleDisposeAll) {
            bill.set(this.billModel.HEAD_UNSETTLELOCALAMT, BigDecimal.ZERO);
            bill.set(this.billModel.HEAD_SETTLELOCALAMT, bill.getBigDecimal(this.billModel.HEAD_PRICETAXTOTALLOC));
        } else if (isUnSettleDisposeAll) {
            bill.set(this.billModel.HEAD_UNSETTLELOCALAMT, bill.getBigDecimal(this.billModel.HEAD_PRICETAXTOTALLOC));
            bill.set(this.billModel.HEAD_SETTLELOCALAMT, BigDecimal.ZERO);
        } else {
            bill.set(this.billModel.HEAD_UNSETTLELOCALAMT, bill.getBigDecimal(this.billModel.HEAD_UNSETTLELOCALAMT).subtract(localSettleAmt));
            bill.set(this.billModel.HEAD_SETTLELOCALAMT, bill.getBigDecimal(this.billModel.HEAD_SETTLELOCALAMT).add(localSettleAmt));
        }

    }

    /**
     * Applies each record in turn. On full settlement it rewrites the record's local amount to the
     * local remainder. For example, a local total of 100 with 69.99 already settled sets the
     * record to 30.01 and the entry to 100, so the record matches the entry. With the lock flag
     * set, the signed settle amount also moves from unlocked to locked.
     */
    protected void wbDetailEntryByEntryId(DynamicObject detailEntry, List<SettleRecordVO> resultList) {
        for(SettleRecordVO result : resultList){
            BigDecimal settleAmt = result.getTotalSettleAmt();
            BigDecimal localSettleAmt = result.getLocalTotalSettleamt();
            if (!this.scheme.isSettle()) {
                settleAmt = settleAmt.negate();
                localSettleAmt = localSettleAmt.negate();
            }
            detailEntry.set(this.billModel.E_SETTLEDAMT, detailEntry.getBigDecimal(this.billModel.E_SETTLEDAMT).add(settleAmt));
            detailEntry.set(this.billModel.E_UNSETTLEAMT, detailEntry.getBigDecimal(this.billModel.E_UNSETTLEAMT).subtract(settleAmt));
            boolean isSettleDisposeAll = detailEntry.getBigDecimal(this.billModel.E_UNSETTLEAMT).compareTo(BigDecimal.ZERO) == 0;
            boolean isUnSettleDisposeAll = detailEntry.getBigDecimal(this.billModel.E_SETTLEDAMT).compareTo(BigDecimal.ZERO) == 0;
            // Checked before the zero-settled case, so an entry whose two amounts both end at zero
            // is treated as fully settled.
            if (isSettleDisposeAll) {
                result.setLocalTotalSettleamt(detailEntry.getBigDecimal(this.billModel.E_PRICETAXTOTALLOC).subtract(detailEntry.getBigDecimal(this.billModel.E_SETTLEDLOCALAMT)));
                detailEntry.set(this.billModel.E_SETTLEDLOCALAMT, detailEntry.getBigDecimal(this.billModel.E_PRICETAXTOTALLOC));
                detailEntry.set(this.billModel.E_UNSETTLELOCALAMT, BigDecimal.ZERO);
            } else if (isUnSettleDisposeAll) {
                detailEntry.set(this.billModel.E_SETTLEDLOCALAMT, BigDecimal.ZERO);
                detailEntry.set(this.billModel.E_UNSETTLELOCALAMT, detailEntry.getBigDecimal(this.billModel.E_PRICETAXTOTALLOC));
            } else {
                detailEntry.set(this.billModel.E_SETTLEDLOCALAMT, detailEntry.getBigDecimal(this.billModel.E_SETTLEDLOCALAMT).add(localSettleAmt));
                detailEntry.set(this.billModel.E_UNSETTLELOCALAMT, detailEntry.getBigDecimal(this.billModel.E_UNSETTLELOCALAMT).subtract(localSettleAmt));
            }
            if (this.isNeedWBLock) {
                detailEntry.set(this.billModel.E_LOCKEDAMT, detailEntry.getBigDecimal(this.billModel.E_LOCKEDAMT).add(settleAmt));
                detailEntry.set(this.billModel.E_UNLOCKAMT, detailEntry.getBigDecimal(this.billModel.E_UNLOCKAMT).subtract(settleAmt));
            }
        }
    }

    /**
     * Same steps as wbDetailEntryByEntryId, on the plan entry's settled, unsettled, local and lock
     * fields, with the plan local price-tax amount as the local total.
     */
    protected void wbPlanEntryByEntryId(DynamicObject planEntry, List<SettleRecordVO> resultList) {
        for (SettleRecordVO result : resultList) {
            BigDecimal settleAmt = result.getTotalSettleAmt();
            BigDecimal localSettleAmt = result.getLocalTotalSettleamt();
            if (!this.scheme.isSettle()) {
                settleAmt = settleAmt.negate();
                localSettleAmt = localSettleAmt.negate();
            }

            planEntry.set(this.billModel.P_PLANSETTLEDAMT, planEntry.getBigDecimal(this.billModel.P_PLANSETTLEDAMT).add(settleAmt));
            planEntry.set(this.billModel.P_UNPLANSETTLEAMT, planEntry.getBigDecimal(this.billModel.P_UNPLANSETTLEAMT).subtract(settleAmt));
            boolean isSettleDisposeAll = planEntry.getBigDecimal(this.billModel.P_UNPLANSETTLEAMT).compareTo(BigDecimal.ZERO) == 0;
            boolean isUnSettleDisposeAll = planEntry.getBigDecimal(this.billModel.P_PLANSETTLEDAMT).compareTo(BigDecimal.ZERO) == 0;
            if (isSettleDisposeAll) {
                result.setLocalTotalSettleamt(planEntry.getBigDecimal(this.billModel.P_PLANPRICETAXLOC).subtract(planEntry.getBigDecimal(this.billModel.P_PLANSETTLEDLOCAMT)));
                planEntry.set(this.billModel.P_PLANSETTLEDLOCAMT, planEntry.getBigDecimal(this.billModel.P_PLANPRICETAXLOC));
                planEntry.set(this.billModel.P_UNPLANSETTLELOCAMT, BigDecimal.ZERO);
            } else if (isUnSettleDisposeAll) {
                planEntry.set(this.billModel.P_PLANSETTLEDLOCAMT, BigDecimal.ZERO);
                planEntry.set(this.billModel.P_UNPLANSETTLELOCAMT, planEntry.getBigDecimal(this.billModel.P_PLANPRICETAXLOC));
            } else {
                planEntry.set(this.billModel.P_PLANSETTLEDLOCAMT, planEntry.getBigDecimal(this.billModel.P_PLANSETTLEDLOCAMT).add(localSettleAmt));
                planEntry.set(this.billModel.P_UNPLANSETTLELOCAMT, planEntry.getBigDecimal(this.billModel.P_UNPLANSETTLELOCAMT).subtract(localSettleAmt));
            }

            if (this.isNeedWBLock) {
                planEntry.set(this.billModel.P_PLANLOCKEDAMT, planEntry.getBigDecimal(this.billModel.P_PLANLOCKEDAMT).add(settleAmt));
                planEntry.set(this.billModel.P_UNPLANLOCKAMT, planEntry.getBigDecimal(this.billModel.P_UNPLANLOCKAMT).subtract(settleAmt));
            }
        }
    }

    /**
     * Unlike the entry-id methods, the amount is passed unsigned; the direction comes from
     * choosing direct or inverse write-back.
     */
    private void wbDetailEntryByStrategy(IFinEntryWriteBacker detailEntryWriteBacker, DynamicObject bill, DynamicObjectCollection entries, BigDecimal wbAmt) {
        if (this.scheme.isSettle()) {
            detailEntryWriteBacker.directWriteBack(bill, entries, wbAmt);
        } else {
            detailEntryWriteBacker.inverseWriteBack(bill, entries, wbAmt);
        }
    }

    /**
     * Plan-entry counterpart of wbDetailEntryByStrategy, with the same direct or inverse choice.
     */
    private void wbPlanEntryByStrategy(IFinEntryWriteBacker planEntryWriteBacker, DynamicObject bill, DynamicObjectCollection entries, BigDecimal wbAmt) {
        if (this.scheme.isSettle()) {
            planEntryWriteBacker.directWriteBack(bill, entries, wbAmt);
        } else {
            planEntryWriteBacker.inverseWriteBack(bill, entries, wbAmt);
        }
    }

    protected void wbHeadSettleStatus(DynamicObject bill) {
        // The status field is addressed by its literal name, not through billModel.
        bill.set("settlestatus", this.getBillSettleStatus(bill));
    }

    /**
     * Returns "settled" if every detail entry has zero unsettled (also when there are none),
     * "unsettle" if every one has zero settled, and "partsettle" otherwise. Only detail entries
     * count, whatever the settle entry flag.
     */
    private String getBillSettleStatus(DynamicObject bill) {

        DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(this.billModel.ENTRY);
        boolean settled = true;

        for(DynamicObject entry : entryColl){
            BigDecimal unsettleAmt = entry.getBigDecimal(this.billModel.E_UNSETTLEAMT);
            if (unsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                settled = false;
                break;
            }
        }
        if (settled) {
            return "settled";
        } else {
            boolean unSettle = true;
            for(DynamicObject entry : entryColl){
                BigDecimal settledAmt = entry.getBigDecimal(this.billModel.E_SETTLEDAMT);
                if (settledAmt.compareTo(BigDecimal.ZERO) != 0) {
                    unSettle = false;
                    break;
                }
            }
            if (unSettle) {
                return "unsettle";
            } else {
                return "partsettle";
            }
        }
    }
}
