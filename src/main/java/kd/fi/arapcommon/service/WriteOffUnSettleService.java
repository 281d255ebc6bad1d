/*
 * Reverses the write-off settlement of one receivable or payable bill. It finds the bill's settle
 * records that carry neither the iswrittenoff nor the hadwrittenoff flag, pushes red settle
 * records from them through a conversion rule, then saves, submits and audits those red records.
 * It then flags the source records as written off and unsettles the related business bills.
 * unSettle makes two passes in order: first the records whose main bill is this bill, then the
 * records that list this bill on their entries. Records in the second pass that also cover other
 * bills are trimmed to this bill's entries, and their header totals are rebuilt. All methods share
 * the entity codes, rule id, bill key and book date fixed by the constructor.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.UnSettleParam;

/**
 * Holds the context for one bill; unSettle is the only public entry point, and every helper below
 * reads the final fields set by the constructor.
 */
public class WriteOffUnSettleService {

    private final static Log logger = LogFactory.getLog(WriteOffUnSettleService.class);
    /**
     * 应收核销红冲规则
     */
    private final static String AR_SR_RULEID = "750450292776019968";
    /**
     * 应付核销红冲规则
     */
    private final static String AP_SR_RULEID = "733772355079280640";
    /**
     * 结算记录单实体编码
     */
    private final String settleRecordEntity;
    /**
     * 账单实体编码
     */
    private final String billEntity;
    /**
     * 账单单据主键
     */
    private final Long billPk;
    /**
     * 结账日期
     */
    private final Date bookDate;
    /**
     * 结算记录单红冲规则id
     **/
    private final String settleRecordRedRuleId;

    /**
     * 构造核销反结算参数
     *
     * @param billPk    账单单据主键
     * @param bookDate  结账日期
     * @param isAr      是否应收
     */
    public WriteOffUnSettleService(Long billPk, Date bookDate, boolean isAr) {
        // One flag picks all three codes together, so the record entity, the bill entity and the
        // red rule id always belong to the same receivable or payable side.
        this.settleRecordEntity = isAr ? "ar_settlerecord" : "ap_settlerecord";
        this.billEntity = isAr ? "ar_finarbill" : "ap_finapbill";
        this.settleRecordRedRuleId = isAr ? AR_SR_RULEID : AP_SR_RULEID;
        this.billPk = billPk;
        this.bookDate = bookDate;
    }

    public void unSettle(){
        logger.info("WriteOffUnSettleService.unSettle4Main start");
        // The main pass runs first and saves hadwrittenoff on the records it handles. The
        // assistant query filters on hadwrittenoff = false, so those records are not picked up a
        // second time.
        this.unSettle4Main();
        logger.info("WriteOffUnSettleService.unSettle4Main end");
        logger.info("WriteOffUnSettleService.unSettle4Asst start");
        this.unSettle4Asst();
        logger.info("WriteOffUnSettleService.unSettle4Asst end");
    }

    /**
     * 核销反结算处理主表
     */
    private void unSettle4Main() {
        // Selects records where this bill is the main bill. The two flag conditions leave out
        // records that already carry the iswrittenoff or hadwrittenoff flag.
        QFilter filter = new QFilter("mainbillid", "=", billPk);
        filter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);   //源结算记录单
        //查找被该单据主表核销的记录单
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load(settleRecordEntity, CommonSettleServiceHelper.getSettleRecordSelector(), filter.toArray());
        // With no matching record there is nothing to push or write back, so the pass ends before
        // any save.
        if (settleRecords.length == 0) {
            //没有结算记录单，不处理
            return;
        }
        //1缓存结算单已核销分录id，用于处理红结算记录单和写回结算记录单
        Set<Long> hadWrittenOffEntryIdSet = cacheSrcSettleRecordHadRedEntryId(settleRecords);
        //2推式生成核销方向反的红冲结算记录
        List<Long> resultIds = Arrays.stream(settleRecords).map(result -> result.getLong("id")).collect(Collectors.toList());
        // The push creates the red records from the source ids. The entry ids cached just above
        // are then used to drop already written-off entries from both the red and the source
        // records, so those entries are not reversed twice. Order matters: the cache is read
        // before updateSrcSettleRecord flags every entry, and the red records are audited before
        // the sources are saved and the bills are unsettled.
        List<DynamicObject> redSettleRecords = BOTPHelper.push(settleRecordEntity, settleRecordEntity, settleRecordRedRuleId, resultIds);
        //  更新红字结算记录单分录
        updateSettleRecord(redSettleRecords, hadWrittenOffEntryIdSet);
        //3保存提交审核红冲的结算记录单
        settleRecordSubmitAndAudit(redSettleRecords);
        //4 更新源结算单的已核销标志
        updateSrcSettleRecord(settleRecords);
        //5、剔除源结算记录单中原已核销的分录并调整结算金额
        updateSettleRecord(Arrays.stream(settleRecords).collect(Collectors.toList()), hadWrittenOffEntryIdSet);
        //6、 反结算业务对账单
        unSettleWriteBackBill(settleRecords);
    }

    /**
     * 核销反结算控制处理辅助表
     */
    private void unSettle4Asst() {
        // Assistant side: matches records where this bill appears on any entry rather than as the
        // main bill.
        QFilter filter = new QFilter("entry.billid", "=", billPk);
        filter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords(settleRecordEntity,CommonSettleServiceHelper.getSettleRecordSelector(), billEntity, new Object[]{billPk}, filter);

        List<DynamicObject> settleRecordList = Arrays.stream(settleRecords).collect(Collectors.toList());
        // Removes a record if this bill's entry is already flagged e_hadwrittenoff. For example, a
        // record with entries for bills A (this one) and B may have had A reversed earlier through
        // updateSrcSettleRecordPart. That method flags A's entry but leaves the header unflagged
        // while B is open, so the header filter alone would pick the record up again. The explicit
        // iterator allows removal during the loop.
        for(Iterator<DynamicObject> settleRecordItr = settleRecordList.iterator(); settleRecordItr.hasNext();){
            boolean isRemove = false;
            DynamicObject settleRecord = settleRecordItr.next();
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for(DynamicObject entry: entries){
                Long asstBillId = entry.getLong("billid");
                boolean hadWriteOff= entry.getBoolean("e_hadwrittenoff");
                if(hadWriteOff && asstBillId.equals(billPk)){
                    isRemove = true;
                    break;
                }
            }
            if(isRemove){
                settleRecordItr.remove();
            }
        }

        settleRecords = settleRecordList.toArray(new DynamicObject[0]);

        // Every candidate may have been removed above; stop before any push or save.
        if(settleRecords.length == 0){
            return;
        }

        List<DynamicObject> wholeNeedRedRecords = new ArrayList<>(settleRecords.length);
        List<DynamicObject> partNeedRedRecords = new ArrayList<>(settleRecords.length);
        //组装正常整单处理结算记录单和部分分录处理单
        for(DynamicObject result: settleRecords){
            boolean isWhole = true;
            DynamicObjectCollection entrys = result.getDynamicObjectCollection("entry");
            // The zero start value is never compared, because the first entry always replaces it
            // before any other entry is checked.
            long defaultPayId = 0;
            for(int i=0; i<entrys.size(); i++){
                DynamicObject entry = entrys.get(i);
                if(i==0){
                    defaultPayId = entry.getLong("billid");
                }
                else if(entry.getLong("billid") != defaultPayId){
                    isWhole = false;
                    break;
                }
            }
            if(isWhole) wholeNeedRedRecords.add(result);
            else partNeedRedRecords.add(result);
        }

        //处理正常整单处理结算记录单
        if(wholeNeedRedRecords.size() > 0){
            // Whole records are handled before partial ones, but neither group depends on the
            // other's results.
            this.resolveWholeNeedRedRecord(wholeNeedRedRecords);
        }
        //处理部分分录处理结算记录单
        if(partNeedRedRecords.size() > 0){
            this.resolvePartNeedRedRecord(partNeedRedRecords);
        }
    }

    /**
     * 处理分录全部都是要反结算的结算单
     * @param wholeAndNeedRedRecords    结算记录单
     */
    private void resolveWholeNeedRedRecord(List<DynamicObject> wholeAndNeedRedRecords) {
        // Guards direct calls with an empty list, since the caller already checks the size.
        if(wholeAndNeedRedRecords.size() == 0){
            return;
        }
        List<Long> resultIds = wholeAndNeedRedRecords.stream().map(result -> result.getLong("id")).collect(Collectors.toList());
        // Whole records are pushed and audited unchanged. The source header and every entry are
        // then flagged, and the bills are written back from the full records.
        List<DynamicObject> redSettleRecords = BOTPHelper.push(settleRecordEntity, settleRecordEntity, settleRecordRedRuleId, resultIds);
        //提交审核红冲的结算记录单
        settleRecordSubmitAndAudit(redSettleRecords);
        //更新源结算单分录已核销
        updateSrcSettleRecord(wholeAndNeedRedRecords.toArray(new DynamicObject[0]));
        //反结算当前收付方向业务对账单
        unSettleWriteBackBill(wholeAndNeedRedRecords.toArray(new DynamicObject[0]));
    }

    /**
     * 核销取消处理场景，存在多笔单据生成的结算记录单，针对部分单据处理
     * @param partAndNeedRedRecords 结算记录单
     */
    private void resolvePartNeedRedRecord(List<DynamicObject> partAndNeedRedRecords) {
        if(partAndNeedRedRecords.size() == 0){
            return;
        }
        //结算单临时复制产物：用于处理源结算单核销标志
        List<DynamicObject> srcSettleRecordsTemp = new ArrayList<>(partAndNeedRedRecords.size());
        // The clones keep each record's full entry list. The loop below trims the originals, but
        // updateSrcSettleRecordPart needs every entry to decide the header flag.
        CloneUtils clone = new CloneUtils(false, false);
        for (DynamicObject settleRecord : partAndNeedRedRecords) {
            srcSettleRecordsTemp.add((DynamicObject) clone.clone(settleRecord));
        }

        //将不需要处理的付款单分录删除
        for (DynamicObject partRecord : partAndNeedRedRecords) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long asstBillId = entry.getLong("billid");
                if (!billPk.equals(asstBillId)) {
                    iterator.remove();
                }
            }
        }
        // Rebuilds the header totals from the trimmed entries before the records are passed to
        // unSettleWriteBackBill.
        repairSettleRecordMainData(partAndNeedRedRecords);
        //反结算当前收付方向业务对账单
        unSettleWriteBackBill(partAndNeedRedRecords.toArray(new DynamicObject[0]));

        //处理红色结算单
        List<Long> resultIds = partAndNeedRedRecords.stream().map(result -> result.getLong("id")).collect(Collectors.toList());
        // The push receives only ids, so the in-memory trimming above does not reach the red
        // records. They are trimmed again below and their totals rebuilt.
        List<DynamicObject> redSettleRecords = BOTPHelper.push(settleRecordEntity, settleRecordEntity, settleRecordRedRuleId, resultIds);
        //红字结算单单据分录处理
        for (DynamicObject partRecord : redSettleRecords) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long asstBillId = entry.getLong("billid");
                if (!billPk.equals(asstBillId)) {
                    iterator.remove();
                }
            }
        }
        //红字结算单主表处理
        repairSettleRecordMainData(redSettleRecords);
        //提交审核红冲的结算记录单
        settleRecordSubmitAndAudit(redSettleRecords);
        //更新源结算单
        updateSrcSettleRecordPart(srcSettleRecordsTemp);
    }

    /**
     * 维护修改标准结算记录单主表
     * totalsettleamt 本次结算金额
     * localtotalsettleamt 本位币核销金额
     * swappl 核销优惠
     */
    private void repairSettleRecordMainData(List<DynamicObject> partRecords){
        // For each record, sums settleamt, localsettleamt and e_swappl over the remaining entries.
        // It takes the absolute value of each sum and applies the sign of the current header
        // value. For example, a red header of -300 with remaining entries summing to 100 gives 100
        // × signum(-300) = -100. If the header value is zero, signum is 0 and the result is zero
        // whatever the entries add up to.
        for(DynamicObject partRecord : partRecords){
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
     * 反结算时应收及应付结算记录单是否实时写回结算单状态及结算关系信息  mutex_writeback
     * settleDate 结算日期
     * @param redSettleRecords 红单
     */
    private void settleRecordSubmitAndAudit(List<DynamicObject> redSettleRecords) {
        // Runs save, then submit, then audit with the same options. Each stage acts only on the
        // keys that the previous stage reported as successful, and assertResult checks every stage
        // before the next one runs. mutex_writeback is set to false, and settleDate is passed only
        // when a book date was supplied.
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");
        if (EmptyUtils.isNotEmpty(bookDate)) {
            option.setVariableValue("settleDate", DateUtils.formatString(bookDate, "yyyy-MM-dd HH:mm:ss"));
        }
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", settleRecordEntity, redSettleRecords.toArray(new DynamicObject[0]), option);
        OperationHelper.assertResult(saveResult);
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", settleRecordEntity, saveResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(submitResult);
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", settleRecordEntity, submitResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(auditResult);
    }

    /**
     * 更新源结算单主表以及分录的核销标志，这里一起处理，节省一次保存数据库的调用
     * @param srcSettleRecords  源结算记录单
     */
    private void updateSrcSettleRecord(DynamicObject[] srcSettleRecords){
        // Flags the header and every entry of each source record in memory, then writes them all
        // with one save call.
        for(DynamicObject record : srcSettleRecords){
            record.set("hadwrittenoff", 1);
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entries){
                entry.set("e_hadwrittenoff", 1);
            }
        }
        SaveServiceHelper.save(srcSettleRecords);
    }

    /**
     * 处理结算记录单分录，剔除已核销的分录并扣减对应的结算金额
     *
     * @param redSettleRecords      结算记录单
     * @param hadWrittenOffEntryIdSet   被核销分录id
     */
    private void updateSettleRecord(List<DynamicObject> redSettleRecords, Set<Long> hadWrittenOffEntryIdSet){
        // With an empty set nothing is removed, and the header totals are left exactly as loaded
        // or pushed.
        if(hadWrittenOffEntryIdSet.size() == 0){
            return;
        }
        for(DynamicObject redSettleRecord : redSettleRecords){
            DynamicObjectCollection entryColl = redSettleRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entryColl.iterator();
            // Subtracts each removed entry's amounts from the header totals. For example, a header
            // of 500 with entries of 200 (already written off) and 300 ends at 300 with only the
            // second entry left.
            BigDecimal totalSettleAmt = redSettleRecord.getBigDecimal("totalsettleamt");
            BigDecimal localTotalSettleAmt = redSettleRecord.getBigDecimal("localtotalsettleamt");

            while(iterator.hasNext()){
                DynamicObject entry = iterator.next();
                long billEntryId = entry.getLong("billentryid");
                //这里账单分录没有按照结算类型分开，所以不需要考虑结算类型，billentryid分录id是唯一的
                if(hadWrittenOffEntryIdSet.contains(billEntryId)){
                    totalSettleAmt = totalSettleAmt.subtract(entry.getBigDecimal("settleamt"));
                    localTotalSettleAmt = localTotalSettleAmt.subtract(entry.getBigDecimal("localsettleamt"));
                    iterator.remove();
                }
            }

            redSettleRecord.set("totalsettleamt", totalSettleAmt);
            redSettleRecord.set("localtotalsettleamt", localTotalSettleAmt);
        }
    }

    /**
     * 缓存源结算单已核销分录id
     * @param settleRecords 结算记录单
     * @return              已核销分录id
     */
    private Set<Long> cacheSrcSettleRecordHadRedEntryId(DynamicObject[] settleRecords){
        // Collects billentryid for every entry already flagged e_hadwrittenoff, across all the
        // given records. The set drives the entry removal in updateSettleRecord.
        Set<Long> hadWrittenOffEntryIdSet = new HashSet<>(8);
        for(DynamicObject settleRecord : settleRecords){
            DynamicObjectCollection entryColl = settleRecord.getDynamicObjectCollection("entry");
            for(DynamicObject entry: entryColl){
                long billEntryId = entry.getLong("billentryid");
                boolean hadWrittenOff = entry.getBoolean("e_hadwrittenoff");
                if(hadWrittenOff){
                    hadWrittenOffEntryIdSet.add(billEntryId);
                }
            }
        }
        return hadWrittenOffEntryIdSet;
    }

    /**
     * 更新源结算单已核销分录标识 (部分需要处理某一场景)
     * @param srcSettleRecords   结算记录单
     */
    private void updateSrcSettleRecordPart(List<DynamicObject> srcSettleRecords){
        //更新原始结算单分录已核销标志
        for(DynamicObject record : srcSettleRecords){
            // Flags only the entries that belong to this bill; entries for other bills keep their
            // current flag.
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entries){
                long asstId = entry.getLong("billid");
                if(billPk.equals(asstId)){
                    entry.set("e_hadwrittenoff", 1);
                }
            }
        }
        //更新主表已核销标志
        for(DynamicObject record : srcSettleRecords){
            // The header is flagged only when every entry is now flagged. For example, entries for
            // A (this bill) and an unreversed B leave the header unflagged until B's own reversal
            // flags B's entry.
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            boolean isFlag = true;//分录是否全部已核销
            for(DynamicObject entry : entries){
                boolean isHadWrittenOff = entry.getBoolean("e_hadwrittenoff");
                if(!isHadWrittenOff){
                    isFlag = false;
                    break;
                }
            }
            if(isFlag){
                record.set("hadwrittenoff", 1);
            }
        }
        SaveServiceHelper.update(srcSettleRecords.toArray(new DynamicObject[0]));
    }

    /**
     * 对源结算单进行反结算操作入口：
     * 核销结算反结算当前收付方向业务对账单，会重新生成结算记录单，但是核销方式都是反的，所以不会生成新的业务对账单
     * @param settleRecords 结算记录单
     */
    private void unSettleWriteBackBill(DynamicObject[] settleRecords){
        // Groups the records by settle direction and asks the factory for one service per
        // direction key.
        Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(settleRecords);//先根据方向进行分类
        for(Map.Entry<String,List<DynamicObject>> entry : map.entrySet()){
            String key = entry.getKey();
            AbstractSettleTemplate service =  SettleServiceFactory.getService(key);
            List<DynamicObject> settleRecordList = entry.getValue();
            // For these two relation types the records are grouped again by settle model, with one
            // unSettle call per group. All other keys get a single call with every record under
            // that key. In both branches the parameter marks a list operation on red settle
            // records.
            if(SettleRelationEnum.APARSETTLE.getValue().equals(key) || SettleRelationEnum.ARAPSETTLE.getValue().equals(key)){
                Map<String,List<DynamicObject>> settleModelGroup = SettleRecordOpHelper.classfySettleRecordBySettleModel(settleRecordList);//根据结算模式再次分类
                for(Map.Entry<String,List<DynamicObject>> entryGroup : settleModelGroup.entrySet()){
                    List<DynamicObject> groupSettleRecordLsit = entryGroup.getValue();
                    UnSettleParam unSettleParam = new UnSettleParam();
                    unSettleParam.setUnSettleByListOP(true);
                    unSettleParam.setRedSettleRecord(true);//是核销方向反写结算单
                    service.unSettle(groupSettleRecordLsit.toArray(new DynamicObject[0]),unSettleParam);
                }
            }else{
                UnSettleParam unSettleParam = new UnSettleParam();
                unSettleParam.setUnSettleByListOP(true);
                unSettleParam.setRedSettleRecord(true);//是核销方向反写结算单
                service.unSettle(settleRecordList.toArray(new DynamicObject[0]),unSettleParam);
            }
        }
    }
}
