/*
 * Writes settlement and unsettlement amounts back onto payment bills (cas_paybill) and paid bills
 * (ap_paidbill). The two entry points, writeBack and writeBackAsst, split incoming settle records
 * by bill entity, load the bills with a fixed field list, and pass each group to writeBackPaid or
 * writeBackPay. Each record's amount is signed by scheme.isSettle(): it is positive when settling
 * and negated when unsettling. writeBackPay also updates header totals and status, calls the
 * purchase/contract writeback, saves, and then, on unsettle, closes pay-apply rows and deletes
 * BOTP links. writeBackPaid recomputes a record's local amount when its entry becomes fully
 * settled, using the sum of existing settle records.
 */
package kd.fi.arapcommon.writeback.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class PayBillSettleWBService extends AbstractSettleWBService{

    private static final Log logger = LogFactory.getLog(PayBillSettleWBService.class);
    /**
     * Entity numbers compared with each record's getBillEntity() to route records, and used as the
     * entity to load.
     */
    private static final String PAY_ENTITY = "cas_paybill";
    private static final String PAID_ENTITY = "ap_paidbill";

    @Override
    public void writeBack(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        logger.info("PayBillSettleWBService writeback as main start");
        if (ObjectUtils.isEmpty(voList) || Objects.isNull(scheme)) {
            return;
        }
        //回写已付款单核销记录
        List<SettleRecordVO> receivedSRList = voList.stream().filter(sr -> PAID_ENTITY.equals(sr.getBillEntity())).collect(Collectors.toList());
        writeBackPaid(receivedSRList, scheme);
        //回写付款单核销记录
        List<SettleRecordVO> paySRList = voList.stream().filter(sr -> PAY_ENTITY.equals(sr.getBillEntity())).collect(Collectors.toList());
        // An empty array stays when there are no pay records, so writeBackPay returns the list
        // untouched without loading anything.
        DynamicObject[] bills = new DynamicObject[0];
        if (!ObjectUtils.isEmpty(paySRList)) {
            Set<Long> billIds = paySRList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
            // Bills are loaded with only the fields from getPayWBSelector, so any field read or
            // written in writeBackPay must appear in that list.
            bills = BusinessDataServiceHelper.load(PAY_ENTITY, String.join(",", getPayWBSelector()), new QFilter[]{new QFilter("id", "in", billIds)});
        }
        writeBackPay(paySRList, bills, scheme);
        logger.info("PayBillSettleWBService writeback as main end");
    }

    @Override
    public void writeBackAsst(List<SettleRecordEntryVO> entryVOList, SettleSchemeVO scheme) {
        logger.info("PayBillSettleWBService writeback as asst start");
        if (ObjectUtils.isEmpty(entryVOList) || Objects.isNull(scheme)) {
            return;
        }
        //回写已付款单核销记录
        List<SettleRecordEntryVO> paidSREntryList = entryVOList.stream().filter(sre -> PAID_ENTITY.equals(sre.getBillEntity())).collect(Collectors.toList());
        List<SettleRecordVO> paidSRList = convert2SRList(paidSREntryList);
        DynamicObject[] paidBills = new DynamicObject[0];
        if (!ObjectUtils.isEmpty(paidSRList)) {
            Set<Long> paidBillIds = paidSRList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
            paidBills = BusinessDataServiceHelper.load(PAID_ENTITY, String.join(",", getPaidWBSelector()), new QFilter[]{new QFilter("id", "in", paidBillIds)});
        }
        // writeBackPaid returns the same list it received, with local amounts possibly rewritten
        // for entries that became fully settled.
        paidSRList = writeBackPaid(paidSRList, paidBills, scheme);
        int paidSRCount = 0;
        // Local amounts are copied back by position. The n-th paid entry in entryVOList receives
        // the n-th record of paidSRList, so the converted list must hold one record per entry in
        // the same order.
        for (SettleRecordEntryVO settleRecordEntryVO : entryVOList) {
            if (PAID_ENTITY.equals(settleRecordEntryVO.getBillEntity())) {
                settleRecordEntryVO.setLocalSettleAmt(paidSRList.get(paidSRCount).getLocalTotalSettleamt());
                paidSRCount++;
            }
        }
        //回写付款单核销记录
        List<SettleRecordEntryVO> paySREntryList = entryVOList.stream().filter(sre -> PAY_ENTITY.equals(sre.getBillEntity())).collect(Collectors.toList());
        List<SettleRecordVO> paySRList = convert2SRList(paySREntryList);
        DynamicObject[] casPayBills = new DynamicObject[0];
        if (!ObjectUtils.isEmpty(paySRList)) {
            Set<Long> casPayBillIds = paySRList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
            casPayBills = BusinessDataServiceHelper.load(PAY_ENTITY, String.join(",", getPayWBSelector()), new QFilter[]{new QFilter("id", "in", casPayBillIds)});
        }
        paySRList = writeBackPay(paySRList, casPayBills, scheme);
        int paySRCount = 0;
        // Same positional copy for payment bill entries, using its own counter so paid entries in
        // the mixed list are skipped.
        for (SettleRecordEntryVO settleRecordEntryVO : entryVOList) {
            if (PAY_ENTITY.equals(settleRecordEntryVO.getBillEntity())) {
                settleRecordEntryVO.setLocalSettleAmt(paySRList.get(paySRCount).getLocalTotalSettleamt());
                paySRCount++;
            }
        }
        logger.info("PayBillSettleWBService writeback as asst end");
    }

    /**
     * Applies every record to its payment bill entry and, if present, to the header, then saves
     * all bills in one call. Only after the save does it close pay-apply rows and delete BOTP
     * links. Returns voList unchanged when either the records or the bills are empty.
     */
    protected List<SettleRecordVO> writeBackPay(List<SettleRecordVO> voList, DynamicObject[] bills, SettleSchemeVO scheme) {
        if (ObjectUtils.isEmpty(voList) || ObjectUtils.isEmpty(bills)) {
            return voList;
        }
        // Lookup maps by id. Each record finds its bill by getMainBillId and its entry by
        // getMainBillEntryId, so every record's ids must be among the loaded bills.
        Map<Long, DynamicObject> payBillEntryMap = new HashMap<>(64);
        Map<Long, DynamicObject> payBillMap = new HashMap<>(64);
        //构造付款单Map
        for (DynamicObject bill : bills) {
            String billstatus = bill.getString("billstatus");
            String billno = bill.getString("billno");
            //如果付款单不是已付款状态，那么反结算直接报错
            if (scheme.isUnSettleByWriteOff() && !"D".equals(billstatus)) {
                throw new KDBizException(ResManager.loadKDString("反结算失败，付款单：%s的单据状态不为已付款。", "PayBillSettleWBService_0", "fi-arapcommon", billno));
            }
            payBillMap.put(bill.getLong("id"), bill);
            //构造付款单分录Map
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                payBillEntryMap.put(entry.getLong("id"), entry);
            }
        }
        //核销成功则累加，失败则减少。
        boolean isExistHeadProp = isExistHeadProp(bills[0]);
        boolean isSettle = scheme.isSettle();
        // These sets collect ids during the loop. They are acted on only after the save below.
        Set<Long> needDeleteBOTPApPayIds = new HashSet<>(64);
        Set<Long> needDeleteBOTPArPayIds = new HashSet<>(64);
        Set<Long> srcTypeIsPayApplyIds = new HashSet<>(64);
        Set<Long> needClosePayApplyIds = new HashSet<>(64);
        Set<Long> needClosePayApplyEntryIds = new HashSet<>(64);
        Set<Long> srcTypeIsPayApplyEntryIds = new HashSet<>(64);
        Set<Long> sourceIds = new HashSet<>(64);
        for (SettleRecordVO result : voList) {
            long entryId = result.getMainBillEntryId();
            BigDecimal settleAmt = result.getTotalSettleAmt();
            BigDecimal localSettleAmt = result.getLocalTotalSettleamt();
            //结算：核销金额取正，反结算：核销金额取负
            if (!isSettle) {
                settleAmt = settleAmt.negate();
                localSettleAmt = localSettleAmt.negate();
            }
            if (isExistHeadProp) {
                DynamicObject bill = payBillMap.get(result.getMainBillId());
                //头的可付款金额和本位币可付款金额回写
                wbHead(bill, settleAmt, localSettleAmt);
            }
            DynamicObject entry = payBillEntryMap.get(entryId);
            //锁定金额回写（锁定或者解锁）
            boolean needWBLock = needWBLock(result, scheme, "ap_finapbill");
            if (needWBLock) {
                // Lock and unlock move by the same amount in opposite directions, so their sum per
                // entry is unchanged.
                entry.set("e_lockamt", entry.getBigDecimal("e_lockamt").add(settleAmt));
                entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").subtract(settleAmt));
            }
            //已核销金额回写
            entry.set("e_settledamt", entry.getBigDecimal("e_settledamt").add(settleAmt));
            //未核销金额回写
            entry.set("e_unsettledamt", entry.getBigDecimal("e_unsettledamt").subtract(settleAmt));
            //判断是否是全部核销
            boolean isSettleDisposeAll = entry.getBigDecimal("e_unsettledamt").compareTo(BigDecimal.ZERO) == 0;
            //判断是否是全部反结算
            boolean isUnSettleDisposeAll = entry.getBigDecimal("e_settledamt").compareTo(BigDecimal.ZERO) == 0;
            // Full settlement recomputes the record's local amount from the entry instead of
            // trusting the passed value. Example: payable local 7000, settled local 4190, so the
            // record gets 2810 and settled local becomes 7000.
            if (isSettleDisposeAll) {
                //全部核销 代表本位币应付金额 - 已核销本位币金额 = 本次核算本位币金额
                result.setLocalTotalSettleamt(entry.getBigDecimal("e_payablelocamt").subtract(entry.getBigDecimal("e_settledlocalamt")));
                //全部核销 代表已核销本位币金额 = 本位币应付金额
                entry.set("e_settledlocalamt", entry.getBigDecimal("e_payablelocamt"));
                //全部核销 代表未核销本位币金额 = 0
                entry.set("e_unsettledlocalamt", BigDecimal.ZERO);
            } else if (isUnSettleDisposeAll) {
                // On full unsettlement the local fields are reset from the payable local amount,
                // ignoring this record's local amount.
                entry.set("e_settledlocalamt", BigDecimal.ZERO);
                entry.set("e_unsettledlocalamt", entry.getBigDecimal("e_payablelocamt"));
            } else {
                //已核销本位币金额回写
                entry.set("e_settledlocalamt", entry.getBigDecimal("e_settledlocalamt").add(localSettleAmt));
                //未核销本位币金额回写
                entry.set("e_unsettledlocalamt", entry.getBigDecimal("e_unsettledlocalamt").subtract(localSettleAmt));
            }

            //关闭付款申请单金额累加，收款单和退款单，非普通付款单来源的不用反写关闭付款申请单
            Long billId = result.getMainBillId();
            DynamicObject payBill = payBillMap.get(billId);
            String settleType = result.getSettleType();
            String autoSettleType = result.getAutoSettleType();
            //反结算需销申请关闭的情况：1.整单反结算 2.只取消付款单（反核销）
            if ((isNeedDeleteBOTP(isSettle, settleType, autoSettleType, scheme) || scheme.isUnSettleByWriteOff()) && "ap_payapply".equals(payBill.getString("sourcebilltype")) && result.getMainBillEntryId() == entry.getLong("id")) {
                needClosePayApplyIds.add(entry.getLong("e_sourcebillid"));
                needClosePayApplyEntryIds.add(entry.getLong("e_sourcebillentryid"));
            }

            //删除与财务应付或财务应收的关联关系
            if (isNeedDeleteBOTP(isSettle, settleType, autoSettleType, scheme)) {
                if ("ap_payapply".equals(payBill.getString("sourcebilltype"))) {
                    srcTypeIsPayApplyIds.add(entry.getLong("e_sourcebillid"));
                    srcTypeIsPayApplyEntryIds.add(entry.getLong("e_sourcebillentryid"));
                }else if ("ap_finapbill".equals(payBill.getString("sourcebilltype"))) {
                    needDeleteBOTPApPayIds.add(billId);
                    sourceIds.add(entry.getLong("e_sourcebillid"));
                } else if ("ar_finarbill".equals(payBill.getString("sourcebilltype"))){
                    needDeleteBOTPArPayIds.add(billId);
                    sourceIds.add(entry.getLong("e_sourcebillid"));
                }
            }
        }

        //单据头部的核销状态：直接按照全部核销，全部未核销和部分核销来更新
        if (isExistHeadProp) {
            wbHeadSettleStatus(bills);
        }
        logger.info("PayBillSettleWBService writeback ICallOrderConInvoker start");
        // Receives the modified bills before they are saved.
        Settle4ScmcHelper.newWriteBackPurAndCon(voList, bills,  scheme, null);
        logger.info("PayBillSettleWBService writeback ICallOrderConInvoker end");
        //核销金额回写完毕，开始保存业务数据
        SaveServiceHelper.save(bills);
        // Closing runs only on unsettle and only when both id sets are non-empty. The query keeps
        // pay-apply bills in status C or E that were sourced from ap_finapbill or ar_finarbill.
        if (!scheme.isSettle() && needClosePayApplyIds.size() > 0 && needClosePayApplyEntryIds.size() > 0){
            //查询出对应需要关闭的申请单进行操作
            QFilter idFilter = new QFilter("id", "in", needClosePayApplyIds);
            QFilter entryIdFilter = new QFilter("entry.id", "in", needClosePayApplyEntryIds);

            QFilter billStatusFilter = new QFilter("billstatus", "in", new String[]{"C", "E"});
            QFilter sourceTypeFilter = new QFilter("sourcebilltype", "in", Arrays.asList("ap_finapbill","ar_finarbill"));
            // The query yields one row per matching entry, so applyBillId may repeat a bill id,
            // while entry ids are deduplicated by the set.
            DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply", "id,entry.id",
                    new QFilter[]{idFilter, entryIdFilter, billStatusFilter, sourceTypeFilter});
            if (EmptyUtils.isNotEmpty(applyBills)){
                Long[] applyBillId = new Long[applyBills.size()];
                Set<Long> applyBillEntryId = new HashSet<>(applyBills.size());
                int i = 0;
                for (DynamicObject applyBill : applyBills) {
                    applyBillId[i++] = applyBill.getLong("id");
                    applyBillEntryId.add(applyBill.getLong("entry.id"));
                }
                OperateOption option = OperateOption.create();
                // 设置忽略修改状态校验
                option.setVariableValue("mutex_ignoremodify", "true");
                if (applyBillEntryId.size() > 0){
                    // Restricts the closepay operation to the collected entry rows, passed as a
                    // JSON array of entry ids.
                    option.setVariableValue("selectrows", SerializationUtils.toJsonString(applyBillEntryId));
                }
                OperationResult operationResult = OperationServiceHelper.executeOperate("closepay", "ap_payapply", applyBillId, option);
                OperationHelper.assertResult(operationResult);
            }
        }
        // Link deletion uses ids collected in the loop. It runs after the save and after pay-apply
        // closing.
        if (needDeleteBOTPApPayIds.size() > 0) {
            deleteBOTPRelation(PAY_ENTITY, "ap_finapbill", needDeleteBOTPApPayIds, sourceIds);
        }
        if (needDeleteBOTPArPayIds.size() > 0) {
            deleteBOTPRelation(PAY_ENTITY, "ar_finarbill", needDeleteBOTPArPayIds, sourceIds);
        }
        if (srcTypeIsPayApplyIds.size() > 0) {
            // Both upstream types are tried for pay-apply sources because the pay-apply's own
            // source type is not checked here.
            deletePayApplyBOTPRelation("ap_payapply", "ap_finapbill", srcTypeIsPayApplyIds, srcTypeIsPayApplyEntryIds);
            deletePayApplyBOTPRelation("ap_payapply", "ar_finarbill", srcTypeIsPayApplyIds, srcTypeIsPayApplyEntryIds);
        }
        return voList;
    }

    /**
     * Header version of the entry logic. Amounts move by the signed settle amount, and local
     * amounts snap to fixed values at the extremes. Example: localamt 5000 and unsettleamount
     * reaching 0 sets settleamountbase to 5000 and unsettleamountbase to 0.
     */
    private void wbHead(DynamicObject bill, BigDecimal settleAmt, BigDecimal localSettleAmt) {
        //未核销金额回写
        bill.set("unsettleamount", bill.getBigDecimal("unsettleamount").subtract(settleAmt));
        //已核销金额回写
        bill.set("settleamount", bill.getBigDecimal("settleamount").add(settleAmt));
        //判断是否是全部核销
        boolean isSettleDisposeAll = bill.getBigDecimal("unsettleamount").compareTo(BigDecimal.ZERO) == 0;
        //判断是否是全部反结算
        boolean isUnSettleDisposeAll = bill.getBigDecimal("settleamount").compareTo(BigDecimal.ZERO) == 0;
        //头的未核销本位币金额和已核销本位币金额回写
        /*
         * 头的未核销:0，已核销:本位币金额
         * 头的未核销:本位币金额，已核销:0
         * 头的未核销:正常金额回写，已核销:正常金额回写
         */
        if (isSettleDisposeAll) {
            bill.set("unsettleamountbase", BigDecimal.ZERO);
            bill.set("settleamountbase", bill.getBigDecimal("localamt"));
        } else if (isUnSettleDisposeAll) {
            bill.set("unsettleamountbase", bill.getBigDecimal("localamt"));
            bill.set("settleamountbase", BigDecimal.ZERO);
        } else {
            // In the partial case the header local totals move by this record's local amount,
            // which is the value passed in, not one recomputed by the entry branch.
            bill.set("unsettleamountbase", bill.getBigDecimal("unsettleamountbase").subtract(localSettleAmt));
            bill.set("settleamountbase", bill.getBigDecimal("settleamountbase").add(localSettleAmt));
        }
    }

    /**
     * Sets each bill's header status from its entries. The default is partsettle, which becomes
     * settled when every entry's unsettled amount is zero, then unsettle when every settled amount
     * is zero.
     */
    private void wbHeadSettleStatus(DynamicObject[] bills) {
        for (DynamicObject bill: bills) {
            //部分核销
            String settleStatus = "partsettle";
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            boolean settled = true;
            for (DynamicObject entry: entries) {
                BigDecimal unsettleAmt = entry.getBigDecimal("e_unsettledamt");
                if (unsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                    settled = false;
                    break;
                }
            }
            //全部核销
            if (settled) {
                settleStatus = "settled";
            }
            boolean unSettle = true;
            for (DynamicObject entry: entries) {
                BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
                if (settledAmt.compareTo(BigDecimal.ZERO) != 0) {
                    unSettle = false;
                    break;
                }
            }
            //全部未核销
            if (unSettle) {
                settleStatus = "unsettle";
            }
            bill.set("settlestatus", settleStatus);
        }
    }


    /**
     * 回写付款单的核销金额
     * 结算：回写金额取正，反结算：回写金额取负
     * **/
    @Deprecated
    protected List<SettleRecordVO> writeBackPay(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        if (ObjectUtils.isEmpty(voList)) {
            return voList;
        }
        Set<Long> billIds = voList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
        DynamicObject[] bills = BusinessDataServiceHelper.load(PAY_ENTITY, String.join(",", getPayWBSelector()), new QFilter[]{new QFilter("id", "in", billIds)});
        return writeBackPay(voList, bills, scheme);
    }

    /**
     * 回写已付款单的核销金额-作为主单
     * **/
    protected void writeBackPaid(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        if (ObjectUtils.isEmpty(voList)) {
            return;
        }
        Set<Long> billIds = voList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
        DynamicObject[] bills = BusinessDataServiceHelper.load(PAID_ENTITY, String.join(",", getPaidWBSelector()), new QFilter[]{new QFilter("id", "in", billIds)});
        writeBackPaid(voList, bills, scheme);
    }

    /**
     * 回写已付款单的核销金额
     * 结算：回写金额取正，反结算：回写金额取负
     * **/
    protected List<SettleRecordVO> writeBackPaid(List<SettleRecordVO> voList, DynamicObject[] bills, SettleSchemeVO scheme) {
        if (ObjectUtils.isEmpty(voList) || ObjectUtils.isEmpty(bills)) {
            return voList;
        }
        Map<Long, DynamicObject> billEntryMap = new HashMap<>(64);
        Set<Long> billIds = new HashSet<>(8);
        //构造已付款单Map
        for (DynamicObject bill : bills) {
            //构造已付款单分录Map
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                billEntryMap.put(entry.getLong("id"), entry);
            }
            billIds.add(bill.getLong("id"));
        }
        //查询主账簿下与该已付款单所有的核销或反核销记录，用以更新原币和本位币金额
        QFilter filterForMain = new QFilter("mainbillid", "in", billIds);
        String selectors = CommonSettleServiceHelper.getSettleRecordSelector();
        DynamicObject[] resultForMain = BusinessDataServiceHelper.load("ap_settlerecord", selectors, filterForMain.toArray());
        //查询辅账簿下与已付款单所有的核销或反核销记录，用以更新本位币金额
        QFilter filterForAsst = new QFilter("entry.billid", "in", billIds);
        // Records where the paid bill appears on the entry side, summed by billentryid into the
        // same map. Both sources together give the local amount already settled per entry.
        DynamicObject[] resultForAsst = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord", selectors, PAID_ENTITY, new Object[]{billIds}, filterForAsst);
        Map<Long, BigDecimal> billEntryToLocalAmtMap = new HashMap<>();
        for (DynamicObject result: resultForMain) {
            Long entryId = result.getLong("mainbillentryid");
            BigDecimal localSettleAmt = result.getBigDecimal("localtotalsettleamt");
            // merge with BigDecimal::add sums several records for one entry. An entry with no
            // records has no key, which is handled below.
            billEntryToLocalAmtMap.merge(entryId, localSettleAmt, BigDecimal::add);
        }
        for (DynamicObject result: resultForAsst) {
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entry");
            for (DynamicObject entry: entries) {
                Long entryId = entry.getLong("billentryid");
                BigDecimal localSettleAmt = entry.getBigDecimal("localsettleamt");
                billEntryToLocalAmtMap.merge(entryId, localSettleAmt, BigDecimal::add);
            }
        }
        boolean isSettle = scheme.isSettle();
        for (SettleRecordVO result : voList) {
            long entryId = result.getMainBillEntryId();
            BigDecimal settleAmt = result.getTotalSettleAmt();
            //结算：核销金额取正，反结算：核销金额取负
            if (!isSettle) {
                settleAmt = settleAmt.negate();
            }
            DynamicObject entry = billEntryMap.get(entryId);
            //已核销金额回写
            entry.set("e_settledamt", entry.getBigDecimal("e_settledamt").add(settleAmt));
            //未核销金额回写
            entry.set("e_unsettledamt", entry.getBigDecimal("e_unsettledamt").subtract(settleAmt));
            //全部核销，本次核销本位币金额=本位币金额-其余核销本位币金额
            //全部反核销，本次核销本位币金额=未核销本位币金额（全部反核销本位币金额=原币反核销金额换算成历史本位币）- 其余反核销本位币金额
            if (entry.getBigDecimal("e_unsettledamt").compareTo(BigDecimal.ZERO) == 0) {
                if (billEntryToLocalAmtMap.get(entryId) != null) {
                    result.setLocalTotalSettleamt(entry.getBigDecimal("e_localamt").subtract(billEntryToLocalAmtMap.get(entryId)));
                } else {
                    result.setLocalTotalSettleamt(entry.getBigDecimal("e_localamt"));
                }
            } else {
                // 更新本次核销本位币对应分录映射
                billEntryToLocalAmtMap.merge(entryId, result.getLocalTotalSettleamt(), BigDecimal::add);
            }

            // Each touched entry is stamped with the current user and time. Both fields are in
            // getPaidWBSelector so they can be set.
            entry.set("e_modifier", RequestContext.get().getCurrUserId());
            entry.set("e_modifytime", new Date());
        }
        //核销金额回写完毕，开始保存业务数据
        SaveServiceHelper.save(bills);
        return voList;
    }

    @Override
    protected boolean needWBLock(SettleRecordVO result, SettleSchemeVO scheme, String... possibleSources) {
        boolean needWBLock = super.needWBLock(result, scheme, possibleSources);
        if (scheme.isUnSettleByReturn() && !needWBLock) {
            needWBLock = true;
        }
        return needWBLock;
    }

    @Deprecated
    private boolean isExistSettleLocalProp(DynamicObject bill) {
        if (Objects.isNull(bill)) {
            return false;
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
        DynamicObject entry = entrys.get(0);
        return EntityMetadataUtils.isExistProperty(entry, "e_settledlocalamt") && EntityMetadataUtils.isExistProperty(entry, "e_unsettledlocalamt");

    }

    /**
     * True when the bill's metadata has the header field settlestatus. A null bill, as from an
     * empty array, gives false.
     */
    private boolean isExistHeadProp(DynamicObject bill) {
        if (Objects.isNull(bill)) {
            return false;
        }
        return EntityMetadataUtils.isExistProperty(bill, "settlestatus");
    }

    /**
     * True only when unsettling from a list operation and the record is manual, or automatic with
     * autoSettleType "0" or "1".
     */
    private boolean isNeedDeleteBOTP(boolean isSettle, String settleType, String autoSettleType, SettleSchemeVO scheme){
        return !isSettle && scheme.isUnSettleByListOP() && (
                (SettleTypeEnum.AUTO.getValue().equals(settleType) && ("1".equals(autoSettleType) || "0".equals(autoSettleType)))
                        || SettleTypeEnum.MANUAL.getValue().equals(settleType));
    }

    /**
     * For each payment bill, loads its nearest upstream bill ids. It deletes a link only when the
     * upstream id was collected in sourceIds, so other upstream links of the same bill stay.
     */
    private void deleteBOTPRelation(String tarEntity, String srcEntity, Set<Long> needDeleteBOTPIds, Set<Long> sourceIds) {
        Map<Long, List<Long>> srcApBillMap = BOTPHelper.loadNearUpBillIds(tarEntity, srcEntity, needDeleteBOTPIds.toArray(new Long[0]));
        Set<Map.Entry<Long, List<Long>>> apEntries = srcApBillMap.entrySet();
        for (Map.Entry<Long, List<Long>> entry : apEntries) {
            Long billId = entry.getKey();
            // The set removes duplicate upstream ids so each relation is deleted once.
            Set<Long> srcBillIds = new HashSet<>(entry.getValue());
            for (Long srcBillId : srcBillIds) {
                if (sourceIds.contains(srcBillId)) {
                    BOTPHelper.deleteRelation(tarEntity, billId, srcBillId);
                }
            }
        }
    }

    /**
     * Maps pay-apply entry rows to their source rows and groups them by bill. The result is a
     * pay-apply bill id pointing to a set of source bill ids, so each bill pair is unlinked once
     * even when several entries share it.
     */
    private void deletePayApplyBOTPRelation(String tarEntity, String srcEntity, Set<Long> srcTypeIsPayApplyIds, Set<Long> srcTypeIsPayApplyEntryIds) {
        Map<BFRowId, BFRowId> payApplyMap = BOTPHelper.loadTarToSrcBFRowMapByTarEntry(tarEntity,
            srcTypeIsPayApplyIds.toArray(new Long[0]), srcTypeIsPayApplyEntryIds.toArray(new Long[0]), srcEntity);
        Map<Long, Set<Long>> tempPayApplyMap = new HashMap<>(payApplyMap.size());
        for (Map.Entry<BFRowId, BFRowId> next : payApplyMap.entrySet()) {
            BFRowId key = next.getKey();
            BFRowId value = next.getValue();
            Set<Long> setValue = tempPayApplyMap.get(key.getBillId());
            if (setValue != null) {
                setValue.add(value.getBillId());
            } else {
                Set<Long> apSet = new HashSet<>(64);
                apSet.add(value.getBillId());
                tempPayApplyMap.put(key.getBillId(), apSet);
            }
        }
       for (Map.Entry<Long, Set<Long>> entry : tempPayApplyMap.entrySet()) {
           Long key = entry.getKey();
           Set<Long> setValue = entry.getValue();
           for (Long value : setValue) {
                BOTPHelper.deleteRelation(tarEntity, key, value);
           }
       }
    }

    /**
     * 付款单的回写字段
     * **/
    protected List<String> getPayWBSelector() {
        List<String> selector = new ArrayList<>(20);
        selector.add("e_payablelocamt");
        selector.add("e_lockamt");
        selector.add("e_unlockamt");
        selector.add("e_settledamt");
        selector.add("e_settledlocalamt");
        selector.add("e_unsettledamt");
        selector.add("e_unsettledlocalamt");
        selector.add("sourcebilltype");
        selector.add("e_sourcebillid"); // 查询关闭付款申请
        selector.add("e_sourcebillentryid"); // 查询关闭付款申请
        selector.add("paymenttype");
        selector.add("billstatus");
        selector.add("sourcebilltype");
        selector.add("e_corebilltype");
        selector.add("e_corebillno");
        selector.add("e_corebillentryseq");
        selector.add("e_corebillid");
        selector.add("e_corebillentryid");

        //增加字段 组织,币别,客商,来源订单id
        selector.add("settleorg");
        selector.add("currency");
        selector.add("payee");
        selector.add("conbillid");
        selector.add("conbillentryid");

        //单据头
        selector.add("settlestatus");
        selector.add("unsettleamount");
        selector.add("unsettleamountbase");
        selector.add("settleamount");
        selector.add("settleamountbase");
        selector.add("localamt");

        selector.add("e_paymenttype");
        selector.add("billno");
        return selector;
    }

    /**
     * 已付款单的回写字段
     * 没有头的回写字段
     * **/
    protected List<String> getPaidWBSelector(){
        List<String> selector = new ArrayList<>(8);
        selector.add("e_settledamt");
        selector.add("e_unsettledamt");
        selector.add("e_localamt");
        selector.add("e_modifier");
        selector.add("e_modifytime");
        selector.add("paymenttype");
        selector.add("billstatus");
        selector.add("e_corebilltype");
        return selector;
    }
}
