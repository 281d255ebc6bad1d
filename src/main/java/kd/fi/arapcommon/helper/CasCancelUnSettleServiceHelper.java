/*
 * Reverses the AP or AR settlement records that cash payment or receipt bills take part in, first
 * where the bills are the main side of a record and then where they are an auxiliary entry. Loaded
 * records are split by settle entry mode, then classified: a record is either unsettled directly
 * or first gets a red reversing record that is pushed, saved, submitted and audited. On the
 * auxiliary side a record is also whole or partial, depending on whether every entry belongs to
 * the bills being cancelled. Partial records are cloned so the entries of other bills can be
 * written back once the cancelled entries are unsettled. The hadwrittenoff and e_hadwrittenoff
 * flags set here are saved, and the loading queries filter on them, so reversed records are not
 * picked up again.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleEntryEnum;
import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.UnSettleParam;

public class CasCancelUnSettleServiceHelper {

/**
 * Logs the settle relation key of each unsettle group and the bucket sizes from classification.
 */
private static final Log logger = LogFactory.getLog(CasCancelUnSettleServiceHelper.class);



/**
 * Passing false makes every step use ap_settlerecord and the AP red push rule.
 */
public static void cancelPay(List<Long> billPks) {
    unSettle(billPks, "cas_paybill", false);

}

/**
 * Passing true makes every step use ar_settlerecord and the AR red push rule.
 */
public static void cancelRec(List<Long> billPks) {
    unSettle(billPks, "cas_recbill", true);
}

/**
 * The main pass runs first. Records it reverses through a red record are saved with hadwrittenoff
 * set, and the auxiliary query filters on that flag, so the second pass does not load them again.
 */
public static void unSettle(List<Long> billPks, String entityKey, boolean isAr) {
    unSettle4Main(billPks, isAr);
    unSettle4Asst(billPks, entityKey, isAr);
 }

/**
 * Records are grouped by settleentry: DETAIL goes to one list and every other value to the other.
 * Each group is passed to unSettleByMain on its own, so one unsettle call never mixes detail and
 * plan records. An empty load returns before any classification.
 */
private static void unSettle4Main(List<Long> billPks, boolean isAr){
    String settleRecordEntity = isAr? "ar_settlerecord" : "ap_settlerecord";
    DynamicObject[] settleRecords = getSettleRecordsByMain(billPks, settleRecordEntity);
    if(settleRecords.length == 0){
        return;
    }
    // 分录结算和计划结算分开处理
   List<DynamicObject> detailSettleRecords = new ArrayList<>(settleRecords.length);
   List<DynamicObject> planSettleRecords = new ArrayList<>(settleRecords.length);
    for(DynamicObject settleRecord: settleRecords){
        int settleModel = settleRecord.getInt("settleentry");
        if(SettleEntryEnum.DETAIL.getValue()  ==  settleModel){
            detailSettleRecords.add(settleRecord);
        }else{
            planSettleRecords.add(settleRecord);
        }
    }
    if(detailSettleRecords.size() > 0){
        unSettleByMain(detailSettleRecords, isAr);
    }
    if(planSettleRecords.size() > 0){
        unSettleByMain(planSettleRecords, isAr);
    }


}

/**
 * For red records the order matters. Red copies are pushed, then saved, submitted and audited. The
 * originals are flagged and saved, and only then unsettled with the red flag on. If the audit
 * fails, its assertion throws before the originals are touched.
 */
private static void unSettleByMain(List<DynamicObject> settleRecords, boolean isAr){
    String settleRecordEntity = isAr? "ar_settlerecord" : "ap_settlerecord";
    List<DynamicObject> needDeleteRecords = new ArrayList<>(settleRecords.size());
    List<DynamicObject> needRedRecords = new ArrayList<>(settleRecords.size());
    // 数据分类
    recordClassify(settleRecords.toArray(new DynamicObject[0]), needDeleteRecords, needRedRecords);
    // 处理删除数据
    if(needDeleteRecords.size() > 0){
        invokeUnSettle(needDeleteRecords, false);
    }
    if(needRedRecords.size() > 0){
       List<DynamicObject> redSettleRecords = pushRedSettleRecords(needRedRecords, isAr);
        invokeSettleRecordSubmitAndAudit(settleRecordEntity, redSettleRecords);
        updateSettleRecordRedFlag(needRedRecords);
        invokeUnSettle(needRedRecords, true);
    }
}

/**
 * Same split as the main pass, but records are found through their entries' billid. billPks is
 * passed on so later steps can tell cancelled entries from those of other bills.
 */
private static void unSettle4Asst(List<Long> billPks, String entityKey, boolean isAr){
    String settleRecordEntity = isAr? "ar_settlerecord" : "ap_settlerecord";
    DynamicObject[] settleRecords = getSettleRecordsByAsst(billPks, entityKey, settleRecordEntity);
    if(settleRecords.length == 0){
        return;
    }
    // 分录结算和计划结算分开处理
    List<DynamicObject> detailSettleRecords = new ArrayList<>(settleRecords.length);
    List<DynamicObject> planSettleRecords = new ArrayList<>(settleRecords.length);
    for(DynamicObject settleRecord: settleRecords){
        int settleModel = settleRecord.getInt("settleentry");
        if(SettleEntryEnum.DETAIL.getValue()  ==  settleModel){
            detailSettleRecords.add(settleRecord);
        }else{
            planSettleRecords.add(settleRecord);
        }
    }
    if(detailSettleRecords.size() > 0){
        unSettleByAsst(detailSettleRecords, billPks, isAr);
    }
    if(planSettleRecords.size() > 0){
        unSettleByAsst(planSettleRecords, billPks, isAr);
    }
}

/**
 * Whole records are handled before partial ones: delete, then red, then partial delete, then
 * partial red. Each resolver returns at once on an empty list, so the calls need no guards here.
 */
private static void unSettleByAsst(List<DynamicObject> settleRecords, List<Long> billPks, boolean isAr){

    List<DynamicObject> wholeAndNeedDeleteRecords = new ArrayList<>(settleRecords.size());
    List<DynamicObject> wholeAndNeedRedRecords = new ArrayList<>(settleRecords.size());
    List<DynamicObject> partAndNeedDeleteRecords = new ArrayList<>(settleRecords.size());
    List<DynamicObject> partAndNeedRedRecords = new ArrayList<>(settleRecords.size());
    recordClassify(settleRecords.toArray(new DynamicObject[0]), wholeAndNeedDeleteRecords, wholeAndNeedRedRecords,
            partAndNeedDeleteRecords, partAndNeedRedRecords, billPks);
    //处理整单反操作，直接执行删除或红冲
    resolveWholeNeedDeleteRecord(wholeAndNeedDeleteRecords);
    resolveWholeNeedRedRecord(wholeAndNeedRedRecords, isAr);
    // 处理部分反操作
    resolvePartNeedDeleteRecord(partAndNeedDeleteRecords, billPks);
    resolvePartNeedRedRecord(partAndNeedRedRecords, billPks, isAr);

}

/**
 * Selects records whose main bill is one of billPks and that are neither a red record nor already
 * reversed.
 */
private static DynamicObject[] getSettleRecordsByMain(List<Long> billPks, String settleRecordEntity){
    QFilter filter = new QFilter("mainbillid", "in", billPks);
    filter.and("iswrittenoff", "=", Boolean.FALSE)
            .and("hadwrittenoff", "=", Boolean.FALSE);
    return BusinessDataServiceHelper.load(settleRecordEntity, CommonSettleServiceHelper.getSettleRecordSelector(),
            filter.toArray());
}

/**
 * Uses the same written-off filters as the main query, but matches on the entry billid and goes
 * through SettleRecordQueryHelper with the cash entity key.
 */
private static DynamicObject[] getSettleRecordsByAsst(List<Long> billPks, String entityKey, String settleRecordEntity){

    QFilter filter = new QFilter("entry.billid", "in", billPks);
    filter.and("iswrittenoff", "=", Boolean.FALSE)
            .and("hadwrittenoff", "=", Boolean.FALSE);
    // 先找对应的结算记录
    DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords(settleRecordEntity,
            CommonSettleServiceHelper.getSettleRecordSelector(), entityKey,
            billPks.toArray(), filter);
    // 过滤当前单据分录已被红冲的结算记录
    List<DynamicObject> settleRecordList = Arrays.stream(settleRecords).collect(Collectors.toList());;
    Iterator<DynamicObject> settleRecordItr = settleRecordList.iterator();
    while(settleRecordItr.hasNext()){
        // Only entries whose billid is in billPks affect the two flags. Entries of other bills are
        // ignored here.
        boolean isRemove = false; //当前反操作单据的分录已被红冲时为true
        boolean isNeedUnSettle = false; //当前反操作单据的分录未被红冲时为true
        DynamicObject settleRecord = settleRecordItr.next();
        DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
        for(DynamicObject entry: entries){
            Long asstBillId = entry.getLong("billid");
            boolean hadWriteOff = entry.getBoolean("e_hadwrittenoff");
            if(billPks.contains(asstBillId)){ // 判断是当前正在反操作的单据
                if(hadWriteOff){ // 被红冲
                    isRemove = true;
                }else{
                    isNeedUnSettle = true;
                }
            }
        }
        // Example: a record with entries for bills A (red) and B (not red) throws if both A and B
        // are being cancelled. It is dropped if only A is cancelled, and kept if only B is
        // cancelled.
        if(isRemove){
            if(isNeedUnSettle){
                throw new KDBizException(ResManager.loadKDString("取消付款或取消收款的单据中既存在被红冲过的单据，又存在需要反结算的数据，请按照这两种情况分开取消付款与取消收款。",
                        "CasCancelUnSettleServiceHelper_1", "fi-arapcommon", new Object[0]));
            }
            // Removing through the iterator drops the record from settleRecordList without
            // breaking the loop.
            settleRecordItr.remove(); // 使用迭代器，只有选择移除有问题的数据，然后执行反结算
        }
    }
    return settleRecordList.toArray(new DynamicObject[0]);
}

/**
 * Records are grouped by settle relation key, and each group goes to the template service the
 * factory returns for that key. Every group gets a new UnSettleParam, with list-operation mode off
 * and the red flag passed in by the caller.
 */
private static void invokeUnSettle(List<DynamicObject> settleRecords, boolean isRedSettleRecord){
    // 按照结算记录的结算关系进行分类
    Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(settleRecords.toArray(new DynamicObject[0]));
    for(Map.Entry<String, List<DynamicObject>> entry: map.entrySet()){
       String key =  entry.getKey();
        logger.info("CasCancelUnSettleServiceHelper.invokeUnSettle settlerelation:" + key);
       AbstractSettleTemplate service =  SettleServiceFactory.getService(key);
       UnSettleParam unSettleParam = new UnSettleParam();
        unSettleParam.setUnSettleByListOP(false);
        unSettleParam.setRedSettleRecord(isRedSettleRecord);
       service.unSettle(entry.getValue().toArray(new DynamicObject[0]), unSettleParam);
    }
}

/**
 * A record goes here when every entry belongs to a cancelled bill and classification chose
 * deletion. It is unsettled with the red flag off.
 */
private static void resolveWholeNeedDeleteRecord(List<DynamicObject> wholeAndNeedDeleteRecords){
    if(wholeAndNeedDeleteRecords.size() == 0){
        return;
    }
    invokeUnSettle(wholeAndNeedDeleteRecords, false);
}

/**
 * Only a KDBizException from the push is wrapped, with its message placed in the localized text.
 * Other exceptions pass through unchanged. The order then follows unSettleByMain: audit the red
 * records, flag the originals, then unsettle them.
 */
private static void resolveWholeNeedRedRecord(List<DynamicObject> wholeAndNeedRedRecords, boolean isAr){
    String settleRecordEntity = isAr? "ar_settlerecord" : "ap_settlerecord";
    if(wholeAndNeedRedRecords.size() == 0){
        return;
    }
    List<DynamicObject> redSettleRecords = null;
    try {
        redSettleRecords = pushRedSettleRecords(wholeAndNeedRedRecords, isAr);
    } catch (KDBizException e) {
        throw new KDBizException(String.format(ResManager
                .loadKDString("应付结算记录红冲失败，失败原因：%s","CasCancelUnSettleServiceHelper_0", "fi-arapcommon", new Object[0]),e.getMessage()));
    }
    invokeSettleRecordSubmitAndAudit(settleRecordEntity, redSettleRecords);
    updateSettleRecordRedFlag(wholeAndNeedRedRecords);
    invokeUnSettle(wholeAndNeedRedRecords, true);

}

private static void resolvePartNeedDeleteRecord(List<DynamicObject> partAndNeedDeleteRecords, List<Long> asstIds){
    if(partAndNeedDeleteRecords.size() == 0){
        return;
    }

    // 存在已被红冲的分录时不允许反操作
    for(DynamicObject partNeedDeleteRecord: partAndNeedDeleteRecords){
        DynamicObjectCollection entries = partNeedDeleteRecord.getDynamicObjectCollection("entry");
        for(DynamicObject entry: entries){
            boolean hadWriteOff = entry.getBoolean("e_hadwrittenoff");
            if(hadWriteOff){  // 该分录已经被红冲
                throw new KDBizException(ResManager.loadKDString(
                        "反操作时存在一对多的结算记录的辅方存在被红冲的分录，不允许反操作，请先删除对应的红冲结算记录，再执行反操作。"
                        ,"AbsAutoSettleService_1", "fi-arapcommon", new Object[0]));
            }
        }
    }
    // 复制结算记录（复制的目的是后续处理未反操作的分录时，用备份的数据进行操作）
    List<DynamicObject> partRecordsTemp = new ArrayList<>(partAndNeedDeleteRecords.size());
    CloneUtils clone = new CloneUtils(false, false);
    for(DynamicObject settleRecord: partAndNeedDeleteRecords){
       partRecordsTemp.add((DynamicObject)clone.clone(settleRecord));
    }

    // 只保留当前反操作单据的分录并反结算
    for(DynamicObject partRecord : partAndNeedDeleteRecords){
        DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
        Iterator<DynamicObject> iterator = entries.iterator();
        while(iterator.hasNext()){
            DynamicObject entry = iterator.next();
            Long asstBillId = entry.getLong("billid");
            if(!asstIds.contains(asstBillId)){
                iterator.remove();
            }
        }

    }
    // 修复结算记录单据头
    repairSettleRecordMainData(partAndNeedDeleteRecords);
    // The trimmed records are passed with the red flag set to true, even though this is the delete
    // path.
    invokeUnSettle(partAndNeedDeleteRecords, true);
    // 备份数据只保留未反操作的分录，并更新结算记录
    for(DynamicObject partRecord : partRecordsTemp){
        DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
        Iterator<DynamicObject> iterator = entries.iterator();
        while(iterator.hasNext()){
            DynamicObject entry = iterator.next();
            Long asstBillId = entry.getLong("billid");
            if(asstIds.contains(asstBillId)){
                iterator.remove();
            }
        }

    }
    // 修复结算记录单据头
    repairSettleRecordMainData(partRecordsTemp);
    updateSettleRecordRedFlagForPart(partRecordsTemp);
    SettleRecordOpHelper.updateSettleRecordsByPart(partRecordsTemp.toArray(new DynamicObject[0]));
}

/**
 * Recomputes header totals from the entries left after trimming. Each of settleamt, localsettleamt
 * and e_swappl is summed, and the sum's absolute value takes the sign of the current header field.
 * Example: a header of -150 whose remaining entries sum to -100 becomes |-100| × -1 = -100. A
 * header of zero stays zero whatever the entries sum to, and a record with no entries gets zero.
 */
private static void repairSettleRecordMainData(List<DynamicObject> partAndNeedDeleteRecords){
    for(DynamicObject partRecord : partAndNeedDeleteRecords){
        DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
        Iterator<DynamicObject> iterator = entries.iterator();
        BigDecimal tempSettleAmt = BigDecimal.ZERO;
        BigDecimal tempSettleLocalAmt = BigDecimal.ZERO;
        BigDecimal tempSwapL = BigDecimal.ZERO;
        while(iterator.hasNext()){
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
 * The order differs from the whole-record red path. Here the trimmed originals are unsettled
 * first, and only then are red records pushed from their ids. The clones taken at the start
 * receive the red flags and are saved last.
 */
private static void resolvePartNeedRedRecord(List<DynamicObject> partAndNeedRedRecords, List<Long> billPks, boolean isAr){

    String settleRecordEntity = isAr? "ar_settlerecord" : "ap_settlerecord";
    if(partAndNeedRedRecords.size() == 0){
        return;
    }
    // 复制结算记录（复制的目的是后续标记红冲状态时，用备份的数据进行操作）
    List<DynamicObject> partRecordsTemp = new ArrayList<>(partAndNeedRedRecords.size());
    CloneUtils clone = new CloneUtils(false, false);
    for(DynamicObject settleRecord: partAndNeedRedRecords){
        partRecordsTemp.add((DynamicObject)clone.clone(settleRecord));
    }
    // 只保留当前反操作单据的分录
    for(DynamicObject partRecord : partAndNeedRedRecords){
        DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
        Iterator<DynamicObject> iterator = entries.iterator();
        while(iterator.hasNext()){
            DynamicObject entry = iterator.next();
            Long asstBillId = entry.getLong("billid");
            if(!billPks.contains(asstBillId)){
                iterator.remove();
            }
        }
    }
    // 修复结算记录单据头
    repairSettleRecordMainData(partAndNeedRedRecords);
    // 将所有的原单进行反写
    invokeUnSettle(partAndNeedRedRecords, true);
    // 生成红冲单
    List<DynamicObject> redSettleRecords = null;
    try {
        redSettleRecords = pushRedSettleRecords(partAndNeedRedRecords, isAr);
    } catch (KDBizException e) {
        throw new KDBizException(String.format(ResManager
                .loadKDString("应付结算记录红冲失败，失败原因：%s","CasCancelUnSettleServiceHelper_0", "fi-arapcommon", new Object[0]), e.getMessage()));
    }
    // The pushed red records are trimmed to the cancelled bills' entries too. Their headers are
    // then repaired so their totals match only those entries.
    for(DynamicObject partRecord : redSettleRecords){
        DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
        Iterator<DynamicObject> iterator = entries.iterator();
        while(iterator.hasNext()){
            DynamicObject entry = iterator.next();
            Long asstBillId = entry.getLong("billid");
            if(!billPks.contains(asstBillId)){
                iterator.remove();
            }
        }
    }
    // 修复结算记录单据头
    repairSettleRecordMainData(redSettleRecords);
    invokeSettleRecordSubmitAndAudit(settleRecordEntity, redSettleRecords);
    // 将当前反操作单据的分录标记为已红冲
    updateSettleRecordRedFlag(partRecordsTemp, billPks);
    DynamicObject[] results = partRecordsTemp.toArray(new DynamicObject[0]);
    SaveServiceHelper.update(results);

}

/**
 * Sets the header flag and every entry flag without any check, then saves all records in one
 * update.
 */
private static void updateSettleRecordRedFlag(List<DynamicObject> needRedRecords){
    for(DynamicObject record:needRedRecords){
        record.set("hadwrittenoff", 1);
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        for(DynamicObject entry:entries){
            entry.set("e_hadwrittenoff", 1);
        }
    }
    DynamicObject[] results = needRedRecords.toArray(new DynamicObject[0]);
    SaveServiceHelper.update(results);
}

/**
 * Sets the entry flag only where billid is in asstIds, then lets the header rule decide. It does
 * not save; the caller persists the records.
 */
private static void updateSettleRecordRedFlag(List<DynamicObject> needRedRecords, List<Long> asstIds){
    for(DynamicObject record:needRedRecords){
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        for(DynamicObject entry:entries){
            long asstId = entry.getLong("billid");
            if(asstIds.contains(asstId)){
                entry.set("e_hadwrittenoff", 1);
            }
        }
    }
    updateSettleRecordRedFlagForPart(needRedRecords);
}

/**
 * The header flag is set only when no entry is unflagged, so a record with no entries gets
 * flagged. The flag is never cleared here.
 */
private static void updateSettleRecordRedFlagForPart(List<DynamicObject> settleRecords){
    for(DynamicObject record: settleRecords){
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        boolean isFlag = true;
        for(DynamicObject entry: entries){
            boolean isHadWrittenOff = entry.getBoolean("e_hadwrittenoff");
            if(!isHadWrittenOff){
                isFlag = false;
            }
        }
        if(isFlag){
            record.set("hadwrittenoff", 1);
        }
    }

}

/**
 * Source and target entity are the same settle record type, and the conversion rule id is chosen
 * by side. Only the record ids are pushed, so trimming done in memory before the push does not
 * reach the conversion itself.
 */
private static List<DynamicObject> pushRedSettleRecords(List<DynamicObject> needRedRecords, boolean isAr){
    String entityKey = isAr? "ar_settlerecord" : "ap_settlerecord";
    String settleRecordRedRuleId = isAr ? "750450292776019968" : "733772355079280640";
    List<Long> resultIds = needRedRecords.stream().map(result -> result.getLong("id")).collect(Collectors.toList());
    return BOTPHelper.push(entityKey, entityKey,
            settleRecordRedRuleId, resultIds);
}

/**
 * The three operations run in sequence: save, then submit of the ids saved successfully, then
 * audit of the ids submitted successfully. The mutex_writeback variable is set to false for all
 * three. Each result is asserted before the next operation runs.
 */
private static void invokeSettleRecordSubmitAndAudit(String entityKey, List<DynamicObject> redSettleRecords){
    OperateOption option = OperateOption.create();
    option.setVariableValue("mutex_writeback", "false");
    OperationResult saveResult = OperationServiceHelper.executeOperate("save", entityKey,
            redSettleRecords.toArray(new DynamicObject[0]), option);
    OperationHelper.assertResult(saveResult);
    OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entityKey,
            saveResult.getSuccessPkIds().toArray(), option);
    OperationHelper.assertResult(submitResult);
    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", entityKey,
            submitResult.getSuccessPkIds().toArray(), option);
    OperationHelper.assertResult(auditResult);
}

/**
 * If the global red-all setting is on, every record is marked for red reversal and no dates are
 * read. Otherwise each record is checked against the current period date of its AP or AR
 * initialization.
 */
private static void recordClassify(DynamicObject[] settleRecords,
                                   List<DynamicObject> deleteRecords,
                                   List<DynamicObject> redRecords){
    Map<Object, Date> currentDateMap = new HashMap<>();
    boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
    if(redAllSettleRecord){
        Collections.addAll(redRecords, settleRecords);
    }else{
        for (DynamicObject result : settleRecords) {
            long orgId = result.getLong("org.id");
            String mainBillEntity = result.getString("billentity");
            // Main bills of the three named AP entities use ap_init. Every other entity, including
            // cas_recbill, uses ar_init.
            String initEntity = ("ap_finapbill".equals(mainBillEntity) || "cas_paybill".equals(mainBillEntity)
                    || "ap_paidbill".equals(mainBillEntity)) ? "ap_init" : "ar_init";
            // Dates are cached per init entity and org under a concatenated key, for example
            // "ap_init" + 1001 gives "ap_init1001". When the current date is null, the start date
            // is used instead.
            Date date = currentDateMap.get(initEntity + orgId);
            Date currentDate;
            if (date != null) {
                currentDate = date;
            } else {
                InitHelper init = new InitHelper(orgId, initEntity);
                currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
                currentDateMap.put(initEntity + orgId, currentDate);
            }
            // 未生成凭证 并且 结算日期与当前日期的相差天数不大于0时直接删除
            if (!result.getBoolean("isvoucher") && DateUtils.getDiffDays(result.getDate("settledate"), currentDate) <= 0) {
               deleteRecords.add(result);
            } else { // 其它的数据都是走新增逻辑，走红冲结算记录的逻辑
               redRecords.add(result);
            }
        }
    }
    logger.info("CasCancelUnSettleServiceHelper.recordClassify redRecords:" + redRecords.size());
    logger.info("CasCancelUnSettleServiceHelper.recordClassify deleteRecords:" + deleteRecords.size());
}

/**
 * Sorts records into four lists from two questions: whole or partial, and delete or red. The
 * red/delete rule is the same as in the three-list version. Unlike that version, the current date
 * is looked up even when red-all is on.
 */
private static void recordClassify(DynamicObject[] settleRecords,
                                   List<DynamicObject> wholeAndNeedDeleteRecords,
                                   List<DynamicObject> wholeAndNeedRedRecords,
                                   List<DynamicObject> partAndNeedDeleteRecords,
                                   List<DynamicObject> partAndNeedRedRecords,
                                   List<Long> billPks){

    boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
    Map<Object, Date> currentDateMap = new HashMap<>();
    for(DynamicObject result:settleRecords){
        // A record is whole when every entry's billid is in billPks. The loop stops at the first
        // entry of another bill, and a record with no entries counts as whole.
        boolean isWhole = true; // 判断是否为整单反写
        DynamicObjectCollection entrys = result.getDynamicObjectCollection("entry");
        for(int i=0; i < entrys.size(); i++){
            DynamicObject entry = entrys.get(i);
            long asstBillId = entry.getLong("billid");
            if(!billPks.contains(asstBillId)){
                isWhole = false;
                break;
            }
        }
        long orgId = result.getLong("org.id");
        String mainBillEntity = result.getString("billentity");
        String initEntity = ("ap_finapbill".equals(mainBillEntity) || "cas_paybill".equals(mainBillEntity)
                || "ap_paidbill".equals(mainBillEntity)) ? "ap_init" : "ar_init";
        Date date = currentDateMap.get(initEntity + orgId);
        Date currentDate;
        if (date != null) {
            currentDate = date;
        } else {
            InitHelper init = new InitHelper(orgId, initEntity);
            currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
            currentDateMap.put(initEntity + orgId, currentDate);
        }
        // With red-all on, the record goes to a red list without any voucher or date check. Whole
        // or partial only chooses which of the two red lists.
        if(redAllSettleRecord){ // 走红冲流程
            if(isWhole){
                wholeAndNeedRedRecords.add(result);
            }else{
                partAndNeedRedRecords.add(result);
            }
        }else if(result.getBoolean("isvoucher") || DateUtils.getDiffDays(result.getDate("settledate"), currentDate) > 0) {
            if(isWhole){
                wholeAndNeedRedRecords.add(result);
            }else{
                partAndNeedRedRecords.add(result);
            }

        }else{
            if(isWhole){
                wholeAndNeedDeleteRecords.add(result);
            }else{
                partAndNeedDeleteRecords.add(result);
            }
        }
    }
    logger.info("CasCancelUnSettleServiceHelper.recordClassify wholeAndNeedRedRecords:" + wholeAndNeedRedRecords.size());
    logger.info("CasCancelUnSettleServiceHelper.recordClassify partAndNeedRedRecords:" + partAndNeedRedRecords.size());
    logger.info("CasCancelUnSettleServiceHelper.recordClassify wholeAndNeedDeleteRecords:" + wholeAndNeedDeleteRecords.size());
    logger.info("CasCancelUnSettleServiceHelper.recordClassify partAndNeedDeleteRecords:" + partAndNeedDeleteRecords.size());
}








}
