/*
 * Reverses settlement of the settle records ("ap_settlerecord") that point at a batch of bills,
 * inside one transaction. The main-side pass unsettles every record whose main bill is in the
 * batch, and the assistant-side pass then handles records whose entries reference the batch. In
 * both passes, records that are write-offs or already written off are skipped. The rest are split
 * into detail and plan groups and grouped again by SettleRecordOpHelper.classfySettleRecord. Each
 * group goes to the AbstractSettleTemplate that the subclass returns from getSettleService for
 * that key.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleEntryEnum;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.vo.UnSettleParam;

public abstract class AbsAutoSettleService implements IAutoSettleService {
    private static final Log logger = LogFactory.getLog(AbsAutoSettleService.class);
    @Deprecated
    private boolean isMain;


    @Override
    @Deprecated
    public void unAutoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        // Both passes share the "unautosettle" transaction scope; any exception marks it for
        // rollback and is rethrown, so main-side and assistant-side changes stay together or are
        // both undone.
        try (TXHandle tx = TX.required("unautosettle")) {
            try {
                // Stores the flag before delegating to the single-bill overloads, which wrap the
                // bill in a one-element array and run the batch logic.
                this.isMain = isMain;
                unSettle4Main(obj);
                unSettle4Asst(obj);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    @Override
    public void unAutoSettle(DynamicObject[] objs) throws KDBizException {
        // An empty batch returns before a transaction is opened; unSettle4Asst also reads objs[0]
        // and would fail on an empty array.
        if (objs.length == 0) {
            return;
        }
        // Same rollback rule as the single-bill overload. The main-side pass always runs before
        // the assistant-side pass within the scope.
        try (TXHandle tx = TX.required("unautosettle")) {
            try {
                //反结算主方单据
                logger.info("AbsAutoSettleService.unSettle4Main batch start");
                unSettle4Main(objs);
                logger.info("AbsAutoSettleService.unSettle4Main batch end");
                //反结算辅方单据
                logger.info("AbsAutoSettleService.unSettle4Asst batch start");
                unSettle4Asst(objs);
                logger.info("AbsAutoSettleService.unSettle4Asst batch end");
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    @Deprecated
    protected void unSettle4Main(DynamicObject obj) {
        unSettle4Main(new DynamicObject[]{obj});
    }


    protected void unSettle4Main(DynamicObject[] objs) {
        // Collects the bill ids to match against each record's mainbillid.
        List<Long> billIds = Arrays.stream(objs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        //构造过滤条件
        QFilter filter = new QFilter("mainbillid", "in", billIds);
        // Excludes records that are write-offs (iswrittenoff) or were already written off
        // (hadwrittenoff), so only live settlements are reversed.
        filter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        DynamicObject[] results = BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(),
                filter.toArray());
        // With no matching records the main-side pass does nothing.
        if (results == null || results.length <= 0) {
            return;
        }
        // 存放详细结算单据结算记录
        List<DynamicObject> detailSettleRecords = new ArrayList<>(results.length);
        // 存放计划结算单据结算记录
        List<DynamicObject> planSettleRecords = new ArrayList<>(results.length);

        // Records whose settleentry equals the DETAIL value go to the detail list; every other
        // value, not only the plan value, goes to the plan list.
        for (DynamicObject settleRecord : results) {
            int settleModel = settleRecord.getInt("settleentry");
            if (SettleEntryEnum.DETAIL.getValue() == settleModel) {
                detailSettleRecords.add(settleRecord);
            } else {
                planSettleRecords.add(settleRecord);
            }
        }

        // 按结算方案分类并进行反结算逻辑
        if (detailSettleRecords.size() > 0) {
            // Detail and plan lists are classified and unsettled in separate calls, so a detail
            // record and a plan record are never in the same group even when their keys match.
            unSettleByMain(detailSettleRecords);
        }
        //计划单结算处理
        if (planSettleRecords.size() > 0) {
            unSettleByMain(planSettleRecords);
        }
    }

    /**
     * 按单独删除清算单据的规则清算单据
     *
     * @param settleRecords 结算记录单据
     */
    private void unSettleByMain(List<DynamicObject> settleRecords) {
        //基于结算方案分类
        Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(settleRecords.toArray(new DynamicObject[0]));

        // Each key produced by the classification picks its own settle service, and that service
        // unsettles the whole group of records in one call.
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> entry = iterator.next();
            String key = entry.getKey();
            AbstractSettleTemplate service = getSettleService(key);
            //结算单据反结算
            service.unSettle(entry.getValue().toArray(new DynamicObject[0]), false);
        }
    }

    @Deprecated
    protected void unSettle4Asst(DynamicObject obj) {
        unSettle4Asst(new DynamicObject[]{obj});
    }

    protected void unSettle4Asst(DynamicObject[] objs) {
        // Ids of the assistant-side bills; the same list later decides which entries of a record
        // belong to this batch.
        List<Long> billIds = Arrays.stream(objs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Guards the objs[0] access on the query line below.
        if (billIds.size() == 0) {
            return;
        }
        //构造过滤条件
        QFilter filter = new QFilter("entry.billid", "in", billIds);
        filter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        // The entity type name is taken from the first bill only, so every bill in the batch must
        // be of that same type.
        DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(), objs[0].getDataEntityType().getName(),
                billIds.toArray(), filter);

        // 去除当前单据分录已被红冲的结算记录
        List<DynamicObject> settleRecordList = Arrays.stream(settleRecords).collect(Collectors.toList());
        // Drops any record that has an entry for one of these bills already marked
        // e_hadwrittenoff. For example, with billIds [7], a record whose entry for bill 7 is
        // written off is skipped entirely, even if its other entries are not.
        Iterator<DynamicObject> settleRecordItr = settleRecordList.iterator();
        while (settleRecordItr.hasNext()) {
            boolean isRemove = false;
            DynamicObject settleRecord = settleRecordItr.next();
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long asstBillId = entry.getLong("billid");
                boolean hadWriteOff = entry.getBoolean("e_hadwrittenoff");
                if (hadWriteOff && billIds.contains(asstBillId)) {
                    isRemove = true;
                    break;
                }
            }
            if (isRemove) {
                settleRecordItr.remove();
            }
        }

        settleRecords = settleRecordList.toArray(new DynamicObject[0]);

        // Nothing remains after that removal, so there is nothing to reverse.
        if (settleRecords.length == 0) {
            return;
        }
        // 存放详细结算单据结算记录
        List<DynamicObject> detailSettleRecords = new ArrayList<>(settleRecords.length);
        // 存放计划结算单据结算记录
        List<DynamicObject> planSettleRecords = new ArrayList<>(settleRecords.length);

        // Same detail/plan split as on the main side, so the two kinds are resolved separately.
        for (DynamicObject settleRecord : settleRecords) {
            int settleModel = settleRecord.getInt("settleentry");
            if (SettleEntryEnum.DETAIL.getValue() == settleModel) {
                detailSettleRecords.add(settleRecord);
            } else {
                planSettleRecords.add(settleRecord);
            }
        }
        // 按结算方案分类并进行反结算逻辑
        if (detailSettleRecords.size() > 0) {
            unSettleByAsst(detailSettleRecords, billIds);
        }
        //计划单结算处理
        if (planSettleRecords.size() > 0) {
            unSettleByAsst(planSettleRecords, billIds);
        }
    }

    /**
     * 按删除结算明细规则清算单据
     *
     * @param settleRecords 结算记录单据
     */
    private void unSettleByAsst(List<DynamicObject> settleRecords, List<Long> billIds) {
        // 过滤出全部删除的清算记录
        List<DynamicObject> wholeNeedDeleteRecords = new ArrayList<>(settleRecords.size());
        // 过滤出部分删除的清算记录
        List<DynamicObject> partNeedDeleteRecords = new ArrayList<>(settleRecords.size());
        // A record is whole when every entry's billid is in the batch. With entries for bills 1
        // and 2, billIds [1,2] makes it whole and billIds [1] makes it partial. A record with no
        // entries counts as whole.
        for (DynamicObject result : settleRecords) {
            boolean isWhole = true;
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long asstBillId = entry.getLong("billid");
                if (!(billIds.contains(asstBillId))) {
                    isWhole = false;
                    break;
                }
            }
            if (isWhole) {
                wholeNeedDeleteRecords.add(result);
            } else {
                partNeedDeleteRecords.add(result);
            }
        }

        // 处理全部删除的清算记录
        if (wholeNeedDeleteRecords.size() > 0) {
            resolveWholeNeedDeleteRecord(wholeNeedDeleteRecords);
        }

        //处理部分删除的清算记录
        if (partNeedDeleteRecords.size() > 0) {
            resolvePartNeedDeleteRecord(partNeedDeleteRecords, billIds);
        }
    }

    /**
     * Subclasses map a classification key to the template that performs the unsettlement. It is
     * called once per key on every path that unsettles records.
     */
    public abstract AbstractSettleTemplate getSettleService(String key);

    /**
     * 处理全部删除单据
     *
     * @param wholeNeedDeleteRecords 当前删除DAO单据对应的结算记录
     */
    private void resolveWholeNeedDeleteRecord(List<DynamicObject> wholeNeedDeleteRecords) {
        // Guard for direct calls; unSettleByAsst only calls this method with a non-empty list.
        if (wholeNeedDeleteRecords.size() == 0) {
            return;
        }
        //基于结算方案分类
        Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(wholeNeedDeleteRecords.toArray(new DynamicObject[0]));
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> entry = iterator.next();
            String key = entry.getKey();
            // Whole records are unsettled exactly like main-side records, with the same false
            // flag.
            AbstractSettleTemplate service = getSettleService(key);
            //结算单据反结算
            service.unSettle(entry.getValue().toArray(new DynamicObject[0]), false);
        }
    }

    /**
     * 处理部分删除的清算记录
     *
     * @param partNeedDeleteRecords 当前删除DAO单据对应的结算记录
     */
    private void resolvePartNeedDeleteRecord(List<DynamicObject> partNeedDeleteRecords, List<Long> billIds) {
        if (partNeedDeleteRecords.size() == 0) {
            return;
        }
        // Validation runs over all records before anything is changed, so an exception leaves no
        // record half-processed. Every entry is checked, including entries of bills outside the
        // batch. A currency different from the record's maincurrency, or an entry already written
        // off, aborts the whole operation.
        for (DynamicObject partNeedDeleteRecord : partNeedDeleteRecords) {
            //主表币别
            long mainCurrency = partNeedDeleteRecord.getLong("maincurrency.id");
            DynamicObjectCollection entries = partNeedDeleteRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                //辅方币别
                long asstCurrency = entry.getLong("currency.id");
                if (mainCurrency != asstCurrency) {
                    //已进行异币种结算，不允许执行此反操作，请结算记录先进行反结算后重试。
                    throw new KDBizException(ResManager.loadKDString("已进行异币种结算，不允许执行此反操作，请结算记录先进行反结算后重试。",
                            "AbsAutoSettleService_0", "fi-arapcommon", new Object[0]));
                }
                boolean hadWriteOff = entry.getBoolean("e_hadwrittenoff");
                if (hadWriteOff) {
                    //反操作时存在一对多的结算记录的辅方存在被红冲的分录，不允许反操作，请先删除对应的红冲结算记录，再执行反操作。
                    throw new KDBizException(ResManager.loadKDString("反操作时存在一对多的结算记录的辅方存在被红冲的分录，不允许反操作，请先删除对应的红冲结算记录，再执行反操作。",
                            "AbsAutoSettleService_1", "fi-arapcommon", new Object[0]));
                }
            }
        }


        //克隆结算记录，用于更新保留的分录
        List<DynamicObject> partRecordsTemp = new ArrayList<>(partNeedDeleteRecords.size());
        // Copies are taken before the originals are pruned below, because pruning removes entries
        // in place and the copies must still hold the entries of bills outside the batch.
        CloneUtils clone = new CloneUtils(false, false);
        for (DynamicObject settleRecord : partNeedDeleteRecords) {
            partRecordsTemp.add((DynamicObject) clone.clone(settleRecord));
        }

        //只保留当前单据对应的分录，用于反结算
        for (DynamicObject partRecord : partNeedDeleteRecords) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long asstBillId = entry.getLong("billid");
                if (!billIds.contains(asstBillId)) {
                    iterator.remove();
                }
            }
        }

        //重新计算主表金额，本币，差异金额
        repairSettleRecordMainData(partNeedDeleteRecords);

        //基于结算方案分类
        Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(partNeedDeleteRecords.toArray(new DynamicObject[0]));

        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> entry = iterator.next();
            String key = entry.getKey();
            // Partial records are unsettled through UnSettleParam rather than the boolean
            // overload. The list-operation flag is set to false and the red-settle-record flag to
            // true.
            AbstractSettleTemplate service = getSettleService(key);
            //结算单据反结算
            UnSettleParam unSettleParam = new UnSettleParam();
            unSettleParam.setUnSettleByListOP(false);
            unSettleParam.setRedSettleRecord(true);
            service.unSettle(entry.getValue().toArray(new DynamicObject[0]), unSettleParam);
        }

        // The copies keep only the entries of bills outside the batch, the counterpart of the
        // pruning above. For example, entries bill 1 = 100 and bill 2 = 50 with billIds [1] give
        // an unsettled part of 100 and a kept copy of 50.
        for (DynamicObject partRecord : partRecordsTemp) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> eItr = entries.iterator();
            while (eItr.hasNext()) {
                DynamicObject entry = eItr.next();
                Long asstBillId = entry.getLong("billid");
                if (billIds.contains(asstBillId)) {
                    eItr.remove();
                }
            }
        }

        //重新计算主表金额，本币，差异金额
        repairSettleRecordMainData(partRecordsTemp);

        //金额修改后更新结算记录
        SettleRecordOpHelper.updateSettleRecord(partRecordsTemp.toArray(new DynamicObject[0]));
    }


    /**
     * 重新计算主表金额
     *
     * @param partRecords 处理后的结算记录
     */
    private void repairSettleRecordMainData(List<DynamicObject> partRecords) {
        // For each record, sums settleamt, localsettleamt and e_swappl over its current entries.
        // The sum's absolute value is then given the sign of the stored total. For example, a
        // stored total of -150 with an entry sum of 50 becomes -50. A stored total of zero stays
        // zero whatever the entries sum to.
        for (DynamicObject partRecord : partRecords) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();

            BigDecimal tempSettleAmt = BigDecimal.ZERO;
            BigDecimal tempSettleLocalAmt = BigDecimal.ZERO;
            BigDecimal tempSwapL = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                tempSettleAmt = tempSettleAmt.add(entry.getBigDecimal("settleamt"));
                tempSettleLocalAmt = tempSettleLocalAmt.add(entry.getBigDecimal("localsettleamt"));
                tempSwapL = tempSwapL.add(entry.getBigDecimal("e_swappl"));
            }

            partRecord.set("totalsettleamt", tempSettleAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("totalsettleamt").signum())));
            partRecord.set("localtotalsettleamt", tempSettleLocalAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("localtotalsettleamt").signum())));
            partRecord.set("swappl", tempSwapL.abs().multiply(new BigDecimal(partRecord.getBigDecimal("swappl").signum())));
        }
    }

    /**
     * 计划单，dao结算添加结算锁
     */
    protected void addSettleLock(DynamicObject[] mains, DynamicObject[] assts) {
        // If either side is null or empty, no lock is requested.
        if (ObjectUtils.isEmpty(mains) || ObjectUtils.isEmpty(assts))
            return;
        // Entity names come from the first element of each array, so each array must hold a single
        // entity type.
        String mainBillEntity = mains[0].getDataEntityType().getName();
        // Sets remove duplicate ids before they are passed to the mutex helper.
        Set<Long> mainIdSet = Arrays.stream(mains).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
        String asstBillEntity = assts[0].getDataEntityType().getName();
        Set<Long> asstIdSet = Arrays.stream(assts).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
        // Registers mutual-exclusion control for both id sets through
        // CommonSettleServiceHelper.settleAddMutexCtrlInTX; the method name ties the control to
        // the current transaction.
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(mainIdSet, mainBillEntity, asstIdSet, asstBillEntity, true);
    }
}
