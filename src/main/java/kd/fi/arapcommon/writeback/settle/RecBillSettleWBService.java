/*
 * Writes settlement and unsettlement results back onto collection bills of two entities,
 * "cas_recbill" and "ar_receivedbill". writeBack takes main-side settle records. writeBackAsst
 * takes auxiliary entries, turns them into records with the inherited convert2SRList, and copies
 * each computed local-currency amount back onto its entry. Both paths handle received bills first
 * and rec bills second: they group records by bill entity, load the referenced bills with a field
 * selector, and call writeBackReceived or writeBackRec. Those methods adjust entry amounts
 * (negated for unsettlement) and save the bills. writeBackRec also maintains header amounts and
 * status, writes back to purchase and contract data, and removes upstream links after automatic
 * unsettlement from a list.
 */
package kd.fi.arapcommon.writeback.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 *
 * @description :收款单核销回写主辅单据
 **/
public class RecBillSettleWBService extends  AbstractSettleWBService {

    private static final Log logger = LogFactory.getLog(RecBillSettleWBService.class);
    /**
     * Entity key of the main collection bill; records whose bill entity equals it are routed to
     * writeBackRec.
     */
    private static final String REC_ENTITY = "cas_recbill";

    /**
     * Entity key of the received bill; matching records are routed to writeBackReceived.
     */
    private static final String RECEIVED_ENTITY = "ar_receivedbill";


    /**
     * 结算单据主单据的核销回写
     *
     * @param voList   结算记录vo
     * @param scheme   结算方案
     */
    @Override
    public void writeBack(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        logger.info("RecBillSettleWBService writeback as main start");
        // With no records or no scheme nothing is loaded, changed or saved.
        if(ObjectUtils.isEmpty(voList) || scheme == null){
            return;
        }
        //主辅一体单据

        //先处理辅助收款单
        List<SettleRecordVO> receivedSRList = voList.stream()
                .filter(sr -> RECEIVED_ENTITY.equals(sr.getBillEntity()))
                .collect(Collectors.toList());
        // An empty array rather than null lets writeBackReceived return early when no record
        // targets this entity.
        DynamicObject[] receivedBills = new DynamicObject[0];
        if (!ObjectUtils.isEmpty(receivedSRList)) {
            // Collecting into a set means a bill referenced by several settle records is loaded
            // once.
            Set<Long> billIds = receivedSRList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
            receivedBills = BusinessDataServiceHelper.load(RECEIVED_ENTITY,
                    String.join(",", getReceivedWBSelector()),
                    new QFilter[]{new QFilter("id", "in", billIds)});
        }
        // Received bills are written and saved before rec bills, so a failure in writeBackRec
        // leaves the received bills already saved within the same call.
        writeBackReceived(receivedSRList, receivedBills, scheme);

        //处理主要收付费单据
        List<SettleRecordVO> recSRList = voList.stream()
                .filter(sr -> REC_ENTITY.equals(sr.getBillEntity()))
                .collect(Collectors.toList());
        DynamicObject[] bills = new DynamicObject[0];
        if (!ObjectUtils.isEmpty(recSRList)) {
            Set<Long> billIds = recSRList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
            bills = BusinessDataServiceHelper.load(REC_ENTITY,
                    String.join(",", getRecWBSelector()),
                    new QFilter[]{new QFilter("id", "in", billIds)});
        }
        // The rec write-back may replace local settle amounts on these records, but writeBack
        // discards the returned list because the records are changed in place.
        writeBackRec(recSRList, bills, scheme);
        logger.info("RecBillSettleWBService writeback as main end");
    }


    /**
     * 结算单据辅助单据的核销回写  整个核销过程会设置SettleRecordEntryVO的LocalSettleAmt
     *
     * @param voList   结算记录辅助vo
     * @param scheme   结算方案
     */
    @Override
    public void writeBackAsst(List<SettleRecordEntryVO> voList, SettleSchemeVO scheme) {
        logger.info("RecBillSettleWBService writeback as asst start");
        if(ObjectUtils.isEmpty(voList) || scheme == null){
            return;
        }
        //主辅一体单据
        //先处理辅助收款单
        List<SettleRecordEntryVO> receivedSREntryList  = voList.stream()
                .filter(sre -> RECEIVED_ENTITY.equals(sre.getBillEntity()))
                .collect(Collectors.toList());
        // The index loop below relies on this list holding one record per received entry, in the
        // same order as those entries appear in voList.
        List<SettleRecordVO> receivedSRList  = convert2SRList(receivedSREntryList );
        DynamicObject[] receivedBills = new DynamicObject[0];
        if (!ObjectUtils.isEmpty(receivedSRList)) {
            Set<Long> billIds = receivedSRList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
            receivedBills = BusinessDataServiceHelper.load(RECEIVED_ENTITY,
                    String.join(",", getReceivedWBSelector()),
                    new QFilter[]{new QFilter("id", "in", billIds)});
        }
        // writeBackReceived returns the same records it got, with local totals overwritten for
        // entries it fully settled.
        receivedSRList = writeBackReceived(receivedSRList, receivedBills, scheme);
        int receivedSRCount = 0;
        for (SettleRecordEntryVO settleRecordEntryVO : voList) {
            if (RECEIVED_ENTITY.equals(settleRecordEntryVO.getBillEntity())) {
                // The n-th received entry in voList takes the local amount of the n-th converted
                // record; this pairing holds only while the order is preserved.
                settleRecordEntryVO.setLocalSettleAmt(receivedSRList.get(receivedSRCount).getLocalTotalSettleamt());
                receivedSRCount++;
            }
        }

        //处理主要收付费单据
        List<SettleRecordEntryVO> recSREntryList = voList.stream()
                .filter(sre -> REC_ENTITY.equals(sre.getBillEntity()))
                .collect(Collectors.toList());
        // Rec entries are converted only after the received pass, so their local amounts are
        // computed independently of it.
        List<SettleRecordVO> recSRList = convert2SRList(recSREntryList);
        DynamicObject[] bills = new DynamicObject[0];
        if (!ObjectUtils.isEmpty(recSRList)) {
            Set<Long> billIds = recSRList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
            bills = BusinessDataServiceHelper.load(REC_ENTITY,
                    String.join(",", getRecWBSelector()),
                    new QFilter[]{new QFilter("id", "in", billIds)});
        }
        // writeBackRec may replace local totals when an entry becomes fully settled.
        recSRList = writeBackRec(recSRList, bills, scheme);
        int recSRCount = 0;
        for (SettleRecordEntryVO settleRecordEntryVO : voList) {
            if (REC_ENTITY.equals(settleRecordEntryVO.getBillEntity())) {
                // The same positional pairing as the received pass, here counted only over entries
                // of the rec entity.
                settleRecordEntryVO.setLocalSettleAmt(recSRList.get(recSRCount).getLocalTotalSettleamt());
                recSRCount++;
            }
        }
        logger.info("RecBillSettleWBService writeback as asst end");
    }

    /**
     * 处理收款单的核销回写
     *
     * @param voList 结算记录vo
     * @param scheme 结算方案
     */
    protected List<SettleRecordVO> writeBackRec(List<SettleRecordVO> voList, DynamicObject[] bills, SettleSchemeVO scheme) {

        // With no records or no loaded bills, the records come back untouched, so callers copy
        // their original local amounts.
        if (ObjectUtils.isEmpty(voList) || ObjectUtils.isEmpty(bills)) {
            return voList;
        }


        // Both maps are keyed by id so each settle record can reach its bill and its entry without
        // searching.
        Map<Long, DynamicObject> billEntryMap = new HashMap<>(64);
        Map<Long, DynamicObject> recBillMap = new HashMap<>(64);
        //遍历表体,判断是否需要校验单据状态
        for (DynamicObject bill : bills) {
            String billstatus = bill.getString("billstatus");
            String billno = bill.getString("billno");
            // During unsettlement triggered by write-off, a single bill whose status is not "D"
            // aborts the whole batch before any amount is changed.
            if(scheme.isUnSettleByWriteOff()&& !"D".equals(billstatus)){
                throw new KDBizException(ResManager.loadKDString("反结算失败，收款单：%s的单据状态不为已收款。"
                        , "RecBillSettleWBService_0", "fi-arapcommon", billno));
            }
            recBillMap.put(bill.getLong("id"), bill);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                billEntryMap.put(entry.getLong("id"), entry);
            }
        }
        // Only the first bill is inspected, on the basis that every loaded bill shares the same
        // entity metadata.
        boolean isExistHeadProp = isExistHeadProp(bills[0]);

        Set<Long> needDeleteBOTPIds = new HashSet<>(64);
        Set<Long> needDeleteBOTPEntryIds = new HashSet<>(64);
        Set<Long> sourceIds = new HashSet<>(64);

        // The flag decides the sign of every amount below, and it also gates relation deletion.
        boolean isSettle = scheme.isSettle();

        for (SettleRecordVO result : voList) {
            long entryId = result.getMainBillEntryId();
            BigDecimal settleAmt = result.getTotalSettleAmt();
            BigDecimal localSettleAmt  = result.getLocalTotalSettleamt();
            // Negation lets the same add and subtract steps reverse a settlement; for example, 100
            // unsettled changes settled 300 to 200 and unsettled 200 to 300.
            if (!isSettle) {
                settleAmt = settleAmt.negate();
                localSettleAmt = localSettleAmt.negate();
            }
            if(isExistHeadProp){//后续是否有单头核销状态
                DynamicObject bill = recBillMap.get(result.getMainBillId());
                // Header totals are adjusted once per record, so a bill with several settled
                // entries accumulates every record's amount.
                wbHead(bill,settleAmt,localSettleAmt);
            }

            DynamicObject entry = billEntryMap.get(entryId);
            //判断是否需要控制核销锁定金额
            boolean needWBLock = needWBLock(result, scheme,"ar_finarbill");
            if (needWBLock) {
                entry.set("e_lockamt", entry.getBigDecimal("e_lockamt").add(settleAmt));
                entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").subtract(settleAmt));
            }
            entry.set("e_settledamt", entry.getBigDecimal("e_settledamt").add(settleAmt));
            entry.set("e_unsettledamt", entry.getBigDecimal("e_unsettledamt").subtract(settleAmt));
            // Both flags are read after the update; a fully settled entry takes the first branch
            // even if its settled amount is also zero.
            boolean isSettleDisposeAll = entry.getBigDecimal("e_unsettledamt").compareTo(BigDecimal.ZERO) == 0;
            boolean isUnSettleDisposeAll = entry.getBigDecimal("e_settledamt").compareTo(BigDecimal.ZERO) == 0;
            if(isSettleDisposeAll){
                // Closing an entry forces local amounts to match the receivable exactly, with no
                // rounding residue. For example, receivable local 700 and settled local 450 give
                // this record a local amount of 250, and that value flows back to callers.
                result.setLocalTotalSettleamt(entry.getBigDecimal("e_receivablelocamt").subtract(entry.getBigDecimal("e_settledlocalamt")));
                entry.set("e_settledlocalamt", entry.getBigDecimal("e_receivablelocamt"));
                entry.set("e_unsettledlocalamt", BigDecimal.ZERO);
            }else if(isUnSettleDisposeAll){//核销累积金额核销已核销，处理累积本位币
                // Fully reversed entries reset local amounts to the starting state instead of
                // subtracting, which would keep any drift.
                entry.set("e_settledlocalamt", BigDecimal.ZERO);
                entry.set("e_unsettledlocalamt", entry.getBigDecimal("e_receivablelocamt"));
            }else{
                // In the partial case the record's own local amount is applied, negated when
                // unsettling.
                entry.set("e_settledlocalamt", entry.getBigDecimal("e_settledlocalamt").add(localSettleAmt));
                entry.set("e_unsettledlocalamt", entry.getBigDecimal("e_unsettledlocalamt").subtract(localSettleAmt));

            }

            //需要删除表单关联关系
            String settleType = result.getSettleType();//结算类型
            String autoSettleType = result.getAutoSettleType();//自动结算方式
            // Only automatic settlements reversed through the list operation mark their bill,
            // entry and upstream source for link removal.
            if(isNeedDeleteBOTP(isSettle,settleType,autoSettleType,scheme)){
                // 记录需要删除关联关系的单据
                Long billId = result.getMainBillId();
                needDeleteBOTPIds.add(billId);
                needDeleteBOTPEntryIds.add(entryId);
                // The entry's source bill id later limits which upstream links are deleted.
                sourceIds.add(entry.getLong("e_sourcebillid"));
            }
        }
        if(isExistHeadProp){//后续是否有单头核销状态
            // Status is derived only after every record has been applied, so it reflects the final
            // entry amounts.
            wbHeadSettleStatus(bills);
        }

        logger.info("RecBillSettleWBService writeback ICallOrderConInvoker start");
        // The helper receives the modified bills before they are saved.
        Settle4ScmcHelper.newWriteBackPurAndCon(voList, bills, scheme, null);
        logger.info("RecBillSettleWBService writeback ICallOrderConInvoker end");
        //需要更新金额字段
        SaveServiceHelper.save(bills);

        //删除关联关系
        if(needDeleteBOTPIds.size() > 0){
            //查找上游财务应收单，根据关联关系删除
            Map<Long, List<Long>> srcBillMap = BOTPHelper.loadNearUpBillIds(REC_ENTITY, "entry",
                    needDeleteBOTPIds.toArray(new Long[]{}),
                    needDeleteBOTPEntryIds.toArray(new Long[]{}),"ar_finarbill");
            // Each map entry links a rec bill id to upstream "ar_finarbill" ids found through the
            // entries flagged for deletion.
            Set<Map.Entry<Long, List<Long>>> entries = srcBillMap.entrySet();
            for (Map.Entry<Long, List<Long>> entry : entries) {
                Long billId = entry.getKey();
                // A set removes repeated upstream ids, so each relation is deleted at most once
                // per bill.
                Set<Long> srcBillIds = new HashSet<>(entry.getValue());
                for (Long srcBillId : srcBillIds) {
                    // An upstream bill that is linked but is not the source of an affected entry
                    // keeps its relation.
                    if(sourceIds.contains(srcBillId)){
                        BOTPHelper.deleteRelation("cas_recbill", billId, srcBillId);
                    }
                }
            }
        }
        // The returned list is the input list, with local totals possibly replaced for entries
        // that were closed.
        return voList;
    }

    /**
     * Mirrors the entry logic on the header: amounts move by the signed settle amount, and
     * base-currency fields snap to localamt or to zero at the ends. Otherwise they accumulate by
     * the local amount.
     */
    private void wbHead(DynamicObject bill, BigDecimal settleAmt, BigDecimal localSettleAmt) {
        //单头
        bill.set("unsettleamount",bill.getBigDecimal("unsettleamount").subtract(settleAmt));
        bill.set("settleamount",bill.getBigDecimal("settleamount").add(settleAmt));
        //单头核销状态
        boolean isSettleDisposeAll = bill.getBigDecimal("unsettleamount").compareTo(BigDecimal.ZERO) == 0;
        boolean isUnSettleDisposeAll = bill.getBigDecimal("settleamount").compareTo(BigDecimal.ZERO) == 0;
        if(isSettleDisposeAll){
            bill.set("unsettleamountbase",BigDecimal.ZERO);
            bill.set("settleamountbase",bill.getBigDecimal("localamt"));
        }else if(isUnSettleDisposeAll){//核销累积金额核销已核销，处理累积本位币
            bill.set("unsettleamountbase",bill.getBigDecimal("localamt"));
            bill.set("settleamountbase",BigDecimal.ZERO);
        }else{
            bill.set("unsettleamountbase",bill.getBigDecimal("unsettleamountbase").subtract(localSettleAmt));
            bill.set("settleamountbase",bill.getBigDecimal("settleamountbase").add(localSettleAmt));
        }


    }

    /**
     * Derives the header status from entry amounts: "settled" when every entry has zero unsettled,
     * and "unsettle" when every entry has zero settled. Any other case becomes "partsettle".
     */
    private void wbHeadSettleStatus(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String settleStatus = "partsettle";
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            boolean settled = true;
            for (DynamicObject entry : entries) {
                BigDecimal unsettleAmt = entry.getBigDecimal("e_unsettledamt");
                if (unsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                    settled = false;
                    break;
                }
            }
            if (settled) {
                settleStatus = "settled";
            }
            boolean unSettle = true;
            for (DynamicObject entry : entries) {
                BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
                if (settledAmt.compareTo(BigDecimal.ZERO) != 0) {
                    unSettle = false;
                    break;
                }
            }
            // This check runs last, so a bill meeting both conditions, including one with no
            // entries, ends up "unsettle".
            if (unSettle) {
                settleStatus = "unsettle";
            }
            bill.set("settlestatus", settleStatus);
        }
    }

    /**
     * 处理收款单的核销回写
     *
     * @param voList 结算记录vo
     * @param scheme 结算方案
     * 已废弃，请使用 RecBillSettleWBService#writeBackRec(java.util.List<kd.fi.arapcommon.vo.SettleRecordVO>, kd.bos.dataentity.entity.DynamicObject[], kd.fi.arapcommon.vo.SettleSchemeVO)
     */
    @Deprecated
    protected List<SettleRecordVO> writeBackRec(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        // Only the record list is checked here; an empty load result is caught by the delegate's
        // own check.
        if(ObjectUtils.isEmpty(voList)){
            return voList;
        }
        // Loads every bill referenced by the records with the rec selector, then delegates to the
        // overload that takes bills.
        Set<Long> billIds = voList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
        DynamicObject[] bills = BusinessDataServiceHelper.load(REC_ENTITY,
                String.join(",", getRecWBSelector()),
                new QFilter[]{new QFilter("id", "in", billIds)});
        return writeBackRec(voList,bills,scheme);

    }

    /**
     * 处理预收单的核销回写
     *
     * @param voList 结算记录vo
     * @param scheme 结算方案
     */
    protected List<SettleRecordVO> writeBackReceived(List<SettleRecordVO> voList, DynamicObject[] bills, SettleSchemeVO scheme) {
        // Mirrors writeBackRec for received bills, but computes local amounts from stored settle
        // records instead of local fields on the entry.
        if(ObjectUtils.isEmpty(voList) || ObjectUtils.isEmpty(bills)){
            return voList;
        }
        Map<Long, DynamicObject> billEntryMap = new HashMap<>(64);
        // The bill ids drive both settle-record queries below.
        Set<Long> billIds = new HashSet<>(8);
        //遍历表体,构造分录map
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                billEntryMap.put(entry.getLong("id"), entry);
            }
            billIds.add(bill.getLong("id"));
        }
        //查找所有核销记录得到累计的本位币
        String selectors = CommonSettleServiceHelper.getSettleRecordSelector();
        QFilter filterForMain = new QFilter("mainbillid", "in", billIds);
        // These are settle records in which a received bill appears as the main bill.
        DynamicObject[] resultForMain = BusinessDataServiceHelper.load("ar_settlerecord", selectors, filterForMain.toArray());
        QFilter filterForAsst = new QFilter("entry.billid", "in", billIds);
        // These are settle records in which a received bill appears in an auxiliary entry, queried
        // through SettleRecordQueryHelper.
        DynamicObject[] resultForAsst = SettleRecordQueryHelper.getSettleRecords("ar_settlerecord", selectors, RECEIVED_ENTITY, new Object[]{billIds}, filterForAsst);
        //构造分录-本位币map
        Map<Long,BigDecimal> billEntryToLocalAmtMap = new HashMap<>();
        for (DynamicObject result : resultForMain) {
            Long entryId = result.getLong("mainbillentryid");
            BigDecimal localSettleAmt = result.getBigDecimal("localtotalsettleamt");
            // Sums previous local settle amounts per main-bill entry; merge adds to any existing
            // total.
            billEntryToLocalAmtMap.merge(entryId, localSettleAmt, BigDecimal::add);
        }
        for (DynamicObject result : resultForAsst) {
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("billentryid");
                BigDecimal localSettleAmt = entry.getBigDecimal("localsettleamt");
                // Auxiliary-side amounts are added into the same per-entry totals, so each entry
                // carries one combined figure.
                billEntryToLocalAmtMap.merge(entryId, localSettleAmt, BigDecimal::add);
            }
        }

        boolean isSettle = scheme.isSettle();

        for (SettleRecordVO result : voList) {
            long entryId = result.getMainBillEntryId();
            BigDecimal settleAmt = result.getTotalSettleAmt();
            // Only the transaction amount is negated here; local amounts are derived below.
            if (!isSettle) {
                settleAmt = settleAmt.negate();
            }

            DynamicObject entry = billEntryMap.get(entryId);
            entry.set("e_settledamt", entry.getBigDecimal("e_settledamt").add(settleAmt));
            entry.set("e_unsettledamt", entry.getBigDecimal("e_unsettledamt").subtract(settleAmt));
            //判断是否全部核销,如果全部核销将累计金额本位币设置为当前金额本位币-已核销金额本位币,如果没全部核销核销已累计本位币+当前核销本位币
            if(entry.getBigDecimal("e_unsettledamt").compareTo(BigDecimal.ZERO) == 0){
                if(billEntryToLocalAmtMap.get(entryId)!=null){
                    result.setLocalTotalSettleamt(entry.getBigDecimal("e_localamount").subtract(billEntryToLocalAmtMap.get(entryId)));
                }else{
                    result.setLocalTotalSettleamt(entry.getBigDecimal("e_localamount"));
                }

            }else{
                // Partial records add their local amount to the running total, so a later record
                // in the same batch that closes the entry subtracts it as well.
                billEntryToLocalAmtMap.merge(entryId, result.getLocalTotalSettleamt(), BigDecimal::add);
            }
            // Modifier and time are stamped per record from the current request context.
            entry.set("e_modifier", RequestContext.get().getCurrUserId());
            entry.set("e_modifytime", new Date());
        }

        // Saves all loaded received bills, including any that no record changed.
        SaveServiceHelper.save(bills);
        return voList;
    }

    /**
     * 判断是否存在核销本位币字段
     */
    @Deprecated
    private boolean isExistSettleLocalProp(DynamicObject bill) {
        if(bill == null){
            return false;
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
        DynamicObject entry = entrys.get(0);
        return EntityMetadataUtils.isExistProperty(entry, "e_settledlocalamt")
                && EntityMetadataUtils.isExistProperty(entry, "e_unsettledlocalamt");
    }

    /**
     * 判断是否存在单头核销状态
     */
    private boolean isExistHeadProp(DynamicObject bill) {
        // Reports whether the bill's metadata defines the header settle status field; a null bill
        // yields false.
        if(bill == null){
            return false;
        }
        return EntityMetadataUtils.isExistProperty(bill, "settlestatus");
    }


    /**
     * True only when unsettling via the list operation, the settle type is AUTO and the automatic
     * mode is "1" or "0".
     */
    private boolean isNeedDeleteBOTP(boolean isSettle,String settleType,String autoSettleType,SettleSchemeVO scheme) {
        return  !isSettle//是反核销
                && scheme.isUnSettleByListOP()//通过清单反核销
                && SettleTypeEnum.AUTO.getValue().equals(settleType) // 自动核销
                &&("1".equals(autoSettleType) || "0".equals(autoSettleType)); // ‘1’是核销清单，‘0’是核销工具
    }


    /**
     * Fields loaded for rec bills; it must cover every field that writeBackRec and wbHead read or
     * set. Core-bill and contract fields are not read in this class but are loaded onto the bills
     * handed to Settle4ScmcHelper.
     */
    protected List<String> getRecWBSelector() {
        List<String> selector = new ArrayList<>(20);
        selector.add("e_receivablelocamt");
        selector.add("e_lockamt");
        selector.add("e_unlockamt");
        selector.add("e_settledamt");
        selector.add("e_settledlocalamt");
        selector.add("e_unsettledamt");
        selector.add("e_unsettledlocalamt");
        selector.add("e_sourcebillid");
        selector.add("receivingtype");
        selector.add("confirmlogo");//是否已生成收款确认单
        selector.add("e_corebilltype");//结算时核心单据类型字段
        //订单数据存储字段
        selector.add("e_corebillid");
        selector.add("e_corebillentryid");
        selector.add("payer");
        selector.add("e_settleorg");
        selector.add("currency");
        //合同数据存储字段
        selector.add("conbillid");
        selector.add("conbillentryid");
        //源头单据类型
        selector.add("sourcebilltype");

        selector.add("billstatus");
        selector.add("settlestatus");
        selector.add("unsettleamount");
        selector.add("unsettleamountbase");
        selector.add("settleamount");
        selector.add("settleamountbase");
        selector.add("localamt");
        selector.add("e_receivingtype");
        selector.add("billno");
        return selector;
    }

    /**
     * Fields loaded for received bills: the amount, local amount and audit fields that
     * writeBackReceived reads or sets, plus a few header and type fields.
     */
    protected List<String> getReceivedWBSelector() {
        List<String> selector = new ArrayList<>(8);
        selector.add("e_settledamt");
        selector.add("e_unsettledamt");
        selector.add("e_localamount");
        selector.add("e_modifier");
        selector.add("e_modifytime");
        selector.add("rectype");
        selector.add("e_corebilltype");
        selector.add("billstatus");
        return selector;
    }
}
