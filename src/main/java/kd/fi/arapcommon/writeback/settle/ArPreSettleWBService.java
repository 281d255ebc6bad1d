/*
 * Applies settlement and reverse-settlement results to advance receipt bills (ar_finarbill).
 * writeBack groups the incoming settle records by main bill. writeBack0 then loads the bills and
 * updates head amounts once per record. It runs plan and detail-entry writeback on each bill's
 * last record, using that bill's summed group, and collects rows for upstream core bills. Finally
 * it recomputes the settle status, saves the bills and refreshes bad debt reserve bills for period
 * bills. The grouped record map and the two per-bill countdowns are instance state that writeBack
 * fills and the entry writeback methods consume.
 */
package kd.fi.arapcommon.writeback.settle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.EntryWBTypeEnum;
import kd.fi.arapcommon.enums.SettleEntryEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.PaySettle4ScmcHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.entry.EntryWBParam;
import kd.fi.arapcommon.writeback.entry.PrePlanWBService;

/**
 * 往预收单上回写结算金额
 **/
public class ArPreSettleWBService extends AbstractSettleWBService {
    private static final Log logger = LogFactory.getLog(ArPreSettleWBService.class);

    /**
     * Per main bill id, the record used for entry writeback: the bill's only record, or a copy of
     * its first record whose totals are the sums of all its records. It stays null until writeBack
     * fills it.
     */
    protected Map<Long, SettleRecordVO> settleRecordMap;

    /**
     * Countdown per main bill id of records still to pass through detail-entry writeback; it
     * starts at the group size, and the entry update runs only on the call that reads 1.
     */
    protected Map<Long, Integer> settleRecordSize4MaterialMap = new HashMap<>(16);

    /**
     * The same countdown kept separately for plan-entry writeback, so each of the two paths
     * decrements its own counter once per record.
     */
    protected Map<Long, Integer> settleRecordSize4PlanMap = new HashMap<>(16);

    /**
     * Plan-entry writeback service, fetched from BeanFactory at the start of each writeBack0 call
     * and used by wbEntryByPlan.
     */
    protected PrePlanWBService prePlanWBService;

    /**
     * Builds the per-bill groups and countdowns first, because wbEntryByPlan and wbEntryByMaterial
     * depend on them. It then runs the full writeback with isMain set, so upstream core bill rows
     * are also produced.
     */
    @Override
    public void writeBack(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        settleRecordMap = getSettleRecordGroupMap(voList);
        logger.info("ArPremSettleWBService writeback as main start");
        writeBack0(voList, scheme, true);
        logger.info("ArPremSettleWBService writeback as main end");
    }

    /**
     * Does the whole writeback for one batch and returns the same list. voList must hold at least
     * one record, because the settle entry mode and the settle relation are read from index 0.
     * Every record is treated as sharing that mode and relation.
     */
    private List<SettleRecordVO> writeBack0(List<SettleRecordVO> voList, SettleSchemeVO scheme, boolean isMain) {
        prePlanWBService = BeanFactory.getBean(PrePlanWBService.class);
        Set<Long> billIdSet = new HashSet<>(voList.size());
        for (SettleRecordVO result : voList) {
            billIdSet.add(result.getMainBillId());
        }
        // 设置结算参数
        if (scheme.getSettleEntryParam() == 0) {
            // A scheme with no settle entry mode yet takes the first record's mode;
            // initPreParamMap reads it later.
            scheme.setSettleEntryParam(voList.get(0).getSettleEntry());
        }
        // 加载所有预收单
        DynamicObject[] arBills =
                BusinessDataServiceHelper.load("ar_finarbill", String.join(",", getSelector()),
                        new QFilter[] {new QFilter("id", "in", billIdSet)});
        // Bills are keyed by id, and entries by entry id: detail entries in DETAIL mode, plan
        // entries in any other mode. This lets mainBillEntryId be resolved against whichever entry
        // type the records refer to.
        Map<Long, DynamicObject> arBillMap = new HashMap<>(64);
        Map<Long, DynamicObject> arBillEntryMap = new HashMap<>(64);
        boolean isSettleByMaterial = SettleEntryEnum.DETAIL.getValue() == voList.get(0).getSettleEntry();
        for (DynamicObject arBill : arBills) {
            arBillMap.put(arBill.getLong("id"), arBill);
            if (isSettleByMaterial) {
                DynamicObjectCollection entries = arBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    arBillEntryMap.put(entry.getLong("id"), entry);
                }
            } else {
                DynamicObjectCollection entries = arBill.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : entries) {
                    arBillEntryMap.put(entry.getLong("id"), entry);
                }
            }
        }
        // 核销/反核销
        boolean isSettle = scheme.isSettle();
        // Receipt entry ids whose settle amounts are kept out of the upstream rows; the set is
        // empty unless the relation is RECSETTLE.
        Set<Long> recEntryIdSet = getConfirmRecSet(voList);
        List<Map<String, Object>> rowList = new ArrayList<>(voList.size());
        // 初始化预收单核销/反核销参数Map
        initPreParamMap(arBillMap, scheme);
        // 回写预收单
        logger.info("ArPreSettleWBService writeback entry start");
        // Records are processed in list order; for a bill with several records, the entry
        // writeback takes effect on its last one.
        for (SettleRecordVO result : voList) {
            long mainBillId = result.getMainBillId();
            long mainBillEntryId = result.getMainBillEntryId();
            BigDecimal settleAmt = result.getTotalSettleAmt();// 本次结算金额
            BigDecimal localSettleAmt = result.getLocalTotalSettleamt();// 本次结算折本金额
            // The shared scheme is pointed at this record's first counterpart bill before
            // needWBLock and the entry writeback run, so those calls see the current record's
            // counterpart.
            if (!result.getEntrys().isEmpty()) {
                scheme.setAsstBillId(result.getEntrys().get(0).getBillId());
                scheme.setAsstEntity(result.getEntrys().get(0).getBillEntity());
            }
            if (!isSettle) {
                settleAmt = settleAmt.negate();// 反核销相当于负核销
                localSettleAmt = localSettleAmt.negate();// 反核销相当于负核销
            }
            DynamicObject bill = arBillMap.get(mainBillId);
            // Head amounts change for every record, while entry writeback may be deferred.
            // processCoreBillParam relies on the head already including this record while the
            // entries do not.
            wbHead(bill, settleAmt, localSettleAmt);
            if (isMain) {
                // 处理上游单据核销回写参数
                processCoreBillParam(rowList, bill, settleAmt, arBillEntryMap.get(mainBillEntryId), scheme, result,
                        recEntryIdSet);
            }
            // With this class's override, lock amounts are written back only for an unsettle
            // started from the list operation.
            boolean isWBLock = needWBLock(result, scheme, "ar_finarbill");
            wbEntry(bill, result, scheme, isWBLock);
        }
        logger.info("FinArSettleWBService writeback entry end");
        // 回写结算状态
        for (DynamicObject bill : arBills) {
            bill.set("settlestatus", getBillSettleStatus(bill));
        }
        logger.info("FinArSettleWBService writeback ICallOrderConInvoker start");
        // Runs on the updated bills before they are saved.
        Settle4ScmcHelper.newWriteBackPurAndCon(voList, arBills, scheme, null);
        logger.info("FinArSettleWBService writeback ICallOrderConInvoker end");
        // Each loaded bill is saved once, after all records and the status pass.
        DynamicObject[] dynamicObjects = arBillMap.values().toArray(new DynamicObject[0]);
        SaveServiceHelper.save(dynamicObjects);
        logger.info("FinArSettleWBService writeback coreBill start");
        // Upstream rows are only dispatched on the main pass, the same condition under which they
        // were collected.
        if (isMain) {
            PaySettle4ScmcHelper.disposeCoreBillExceptScmc(rowList, isSettle);
        }
        logger.info("FinArSettleWBService writeback coreBill end");
        // 回写坏账准备单
        logger.info("FinArSettleWBService writeback reservebaddebt start");
        // Only bills flagged isperiod have their bad debt reserve bills refreshed.
        List<DynamicObject> needReserveArBills = new ArrayList<>(8);
        for (Map.Entry<Long, DynamicObject> arBillEntry : arBillMap.entrySet()) {
            DynamicObject arBill = arBillEntry.getValue();
            if (arBill.getBoolean("isperiod")) {
                needReserveArBills.add(arBill);
            }
        }
        if (needReserveArBills.size() > 0) {
            disposeReserveBill(needReserveArBills);
        }
        logger.info("FinArSettleWBService writeback reservebaddebt end");
        // The log records the direction (settle or unsettle), the scheme text and the saved bills.
        OpLogServiceHelper.addLog((isSettle ? "settle" : "unsettle"), scheme.toString(), dynamicObjects, false);
        return voList;
    }

    /**
     * Copies each period bill's unsettled amounts onto the bad debt reserve bills whose
     * sourcebillid points at it, recomputes the reference rate and saves them. Example with
     * exchange rate scale 4, reserve 50 and unsettled local 400: 50/400 at scale 6 is 0.125000,
     * times 100 is 12.500000, stored as 12.5000.
     */
    private void disposeReserveBill(List<DynamicObject> periodBills) {
        Map<Long, DynamicObject> needReverseBillMap = new HashMap<>(1);
        for (DynamicObject periodBill : periodBills) {
            needReverseBillMap.put(periodBill.getLong("id"), periodBill);
        }
        // Keyed by id, so a bill passed twice is handled once; an empty input returns before any
        // load.
        if (needReverseBillMap.size() == 0) {
            return;
        }
        QFilter qFilter = new QFilter("sourcebillid", "in", needReverseBillMap.keySet());
        DynamicObject[] initReserves = BusinessDataServiceHelper.load("ar_baddebtreservebill",
                "id, sourcebillid, unsettleamt, unsettlelocalamt, baddebtreserveamt, referencerate",
                new QFilter[] {qFilter});
        for (DynamicObject initReserve : initReserves) {
            long finArBillId = initReserve.getLong("sourcebillid");
            DynamicObject bill = needReverseBillMap.get(finArBillId);
            initReserve.set("unsettleamt", bill.getBigDecimal("unsettleamount"));
            BigDecimal unSettleLocAmt = bill.getBigDecimal("unsettlelocalamt");
            initReserve.set("unsettlelocalamt", unSettleLocAmt);
            // The rate's scale follows the scale of the bill's exchange rate value, with two extra
            // places kept during the division.
            int precision = bill.getBigDecimal("exchangerate").scale();
            // A zero unsettled local amount cannot be divided by, so the rate is set to zero
            // instead.
            if (unSettleLocAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 参考计提比率=(坏账准备金额/未结算本位币金额）*100
                initReserve.set("referencerate", initReserve.getBigDecimal("baddebtreserveamt")
                        .divide(initReserve.getBigDecimal("unsettlelocalamt"), precision + 2, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100")).setScale(precision, RoundingMode.HALF_UP));
            } else {
                initReserve.set("referencerate", BigDecimal.ZERO);
            }
        }
        SaveServiceHelper.save(initReserves);
    }

    /**
     * Returns settled when every detail entry has a zero unsettled amount, which includes a bill
     * with no entries. Returns unsettle when every entry has a zero settled amount, and partsettle
     * otherwise. Example: entries (unsettled 0, settled 50) and (unsettled 30, settled 0) give
     * partsettle.
     */
    private String getBillSettleStatus(DynamicObject bill) {
        DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("entry");
        boolean settled = true;
        for (DynamicObject entry : entryColl) {
            BigDecimal unsettleAmt = entry.getBigDecimal("e_unsettleamt");
            if (unsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                settled = false;
                break;
            }
        }
        if (settled) {
            return "settled";
        }
        boolean unSettle = true;
        for (DynamicObject entry : entryColl) {
            BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
            if (settledAmt.compareTo(BigDecimal.ZERO) != 0) {
                unSettle = false;
                break;
            }
        }
        if (unSettle) {
            return "unsettle";
        }
        return "partsettle";
    }

    // 回写预收计划和物料分录
    private void wbEntry(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
        // Plan entries are written back first, so the planlockedamt values that
        // wbMaterialEntryByStrategy sums are those left after the plan writeback.
        wbEntryByPlan(bill, result, scheme, isWBLock);
        wbEntryByMaterial(bill, result, scheme, isWBLock);
    }

    /**
     * Runs plan writeback with this record's totals, or, for a grouped bill, once with the group's
     * summed totals when the plan countdown reads 1; earlier records of the group only decrement
     * it. Example: records of 100, 50 and 30 for one bill read 3, 2, then 1, and the third call
     * executes with 180.
     */
    protected void wbEntryByPlan(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
        long id = bill.getLong("id");
        EntryWBParam param = new EntryWBParam();
        param.setNeedWBLock(isWBLock);
        param.setForward(scheme.isSettle());
        param.setWbType(EntryWBTypeEnum.SETTLE.getValue());
        param.setWbAmt(result.getTotalSettleAmt());
        param.setWbLocalAmt(result.getLocalTotalSettleamt());
        // The per-record branch runs when no grouping map exists or the bill has no group entry.
        if (settleRecordMap != null && settleRecordMap.get(id) != null) {
            Integer settleRecordSize = settleRecordSize4PlanMap.get(id);
            if (settleRecordSize == 1) {
                SettleRecordVO settleRecordVO = settleRecordMap.get(id);
                param.setWbAmt(settleRecordVO.getTotalSettleAmt());
                param.setWbLocalAmt(settleRecordVO.getLocalTotalSettleamt());
                prePlanWBService.execute(bill, param);
            } else {
                settleRecordSize4PlanMap.put(id, --settleRecordSize);
            }
        } else {
            prePlanWBService.execute(bill, param);
        }
    }

    /**
     * Detail-entry counterpart of wbEntryByPlan with its own countdown: only the call that reads 1
     * writes back, using the group's summed amounts; otherwise the current record is used.
     */
    private void wbEntryByMaterial(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
        long id = bill.getLong("id");
        if (settleRecordMap != null && settleRecordMap.get(id) != null) {
            Integer settleRecordSize = settleRecordSize4MaterialMap.get(id);
            if (settleRecordSize == 1) {
                SettleRecordVO settleRecordVO = settleRecordMap.get(id);
                wbMaterialEntryByStrategy(bill, settleRecordVO, scheme, isWBLock);
            } else {
                settleRecordSize4MaterialMap.put(id, --settleRecordSize);
            }
        } else {
            wbMaterialEntryByStrategy(bill, result, scheme, isWBLock);
        }
    }

    /**
     * Spreads the settle amount over detail entries with a nonzero e_recamount, in proportion to
     * e_recamount/recamount. The proportion is rounded to 10 places, then each share to the
     * currency precision, and the last entry takes the remainder so the shares add up exactly.
     * Example: recamount 300, three entries of 100, settle 100 gives 33.33, 33.33, then 100 -
     * 66.66 = 33.34.
     */
    private void wbMaterialEntryByStrategy(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme,
            boolean isWBLock) {
        BigDecimal settleAmt = result.getTotalSettleAmt();//本次结算金额
        BigDecimal localSettleAmt = result.getLocalTotalSettleamt();//本次结算折本金额
        if (!scheme.isSettle()) {
            settleAmt = settleAmt.negate();//反核销相当于负核销
            localSettleAmt = localSettleAmt.negate();//反核销相当于负核销
        }
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        DynamicObject currency = bill.getDynamicObject("currency");
        // A missing currency or base currency falls back to two decimal places.
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        DynamicObject basecurrency = bill.getDynamicObject("basecurrency");
        int baseScale = basecurrency == null ? 2 : basecurrency.getInt("amtprecision");
        String quotation = bill.getString("quotation");

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");

        // Zero-amount entries are left out, so they get no share and are never treated as the last
        // entry.
        List<DynamicObject> noPresenEntries = entries.stream().filter(
                entry1 -> entry1.getBigDecimal("e_recamount").compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toList());
        BigDecimal headAmt = bill.getBigDecimal("recamount");//单据结算金额
        // These flags read the head after wbHead has applied the amounts, so they describe the
        // bill's state after this settlement. Fully settled means nothing is left unsettled; fully
        // reversed means nothing is left settled.
        boolean isSettleDisposeAll = bill.getBigDecimal("unsettleamount").compareTo(BigDecimal.ZERO) == 0;
        boolean isUnSettleDisposeAll = bill.getBigDecimal("settleamount").compareTo(BigDecimal.ZERO) == 0;
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
        BigDecimal remainPlanLockAmt = BigDecimal.ZERO;
        for (DynamicObject planEntry : planEntries) {
            remainPlanLockAmt = remainPlanLockAmt.add(planEntry.getBigDecimal("planlockedamt"));
        }
        // True when no plan entry still holds a locked amount; a full reversal only resets entry
        // locks in that case.
        boolean isWriteBackLockAll = remainPlanLockAmt.compareTo(BigDecimal.ZERO) == 0;
        int entryCount = 0;
        BigDecimal remainSettleAmt = settleAmt;
        BigDecimal remainLocalSettleAmt = localSettleAmt;
        // The lock remainder is tracked apart from the settle remainder because, for the same
        // entry, the lock branches can take a different path from the amount branches.
        BigDecimal remainLockAmt = settleAmt;
        for (DynamicObject entry : noPresenEntries) {
            entryCount++;
            BigDecimal entryAmt = entry.getBigDecimal("e_recamount");
            // The proportion keeps 10 decimal places, so the share itself is rounded only once, at
            // the currency scale.
            BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
            BigDecimal curSettleAmt = settleAmt.multiply(proportion).setScale(scale, RoundingMode.HALF_UP);
            // Full settle and full reversal set the entry amounts to their end values directly
            // instead of adding shares, so no rounding leftovers remain.
            if (isSettleDisposeAll) {//全部结算
                entry.set("e_unsettleamt", BigDecimal.ZERO);
                entry.set("e_settledamt", entryAmt);
                entry.set("e_unsettlelocalamt", BigDecimal.ZERO);
                entry.set("e_settledlocalamt",
                        entry.getBigDecimal("e_reclocalamt"));
            } else if (isUnSettleDisposeAll) {//全部反结算
                entry.set("e_unsettleamt", entryAmt);
                entry.set("e_settledamt", BigDecimal.ZERO);
                entry.set("e_unsettlelocalamt",
                        entry.getBigDecimal("e_reclocalamt"));
                entry.set("e_settledlocalamt", BigDecimal.ZERO);
            } else if (entryCount == noPresenEntries.size()) {//部分结算,最后一条
                // The last entry takes what the earlier shares left over, in both original and
                // local currency.
                entry.set("e_unsettleamt",
                        entry.getBigDecimal("e_unsettleamt").subtract(remainSettleAmt));
                entry.set("e_settledamt",
                        entry.getBigDecimal("e_settledamt").add(remainSettleAmt));
                entry.set("e_unsettlelocalamt",
                        entry.getBigDecimal("e_unsettlelocalamt").subtract(remainLocalSettleAmt));
                entry.set("e_settledlocalamt",
                        entry.getBigDecimal("e_settledlocalamt").add(remainLocalSettleAmt));
            } else {//部分结算
                entry.set("e_unsettleamt",
                        entry.getBigDecimal("e_unsettleamt").subtract(curSettleAmt));
                entry.set("e_settledamt",
                        entry.getBigDecimal("e_settledamt").add(curSettleAmt));
                // Each local share is converted from the rounded original share using the bill's
                // quotation, rate and base precision. The last entry receives the local remainder,
                // so local shares also total localSettleAmt.
                BigDecimal curLocalSettleAmt =
                        CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt, exchangeRate, baseScale);
                entry.set("e_unsettlelocalamt",
                        entry.getBigDecimal("e_unsettlelocalamt").subtract(curLocalSettleAmt));
                entry.set("e_settledlocalamt",
                        entry.getBigDecimal("e_settledlocalamt").add(curLocalSettleAmt));
                remainSettleAmt = remainSettleAmt.subtract(curSettleAmt);
                remainLocalSettleAmt = remainLocalSettleAmt.subtract(curLocalSettleAmt);
            }
            // 回写预收单明细锁定金额
            if (isWBLock) {
                // Locks move by the same rounded shares as the amounts. When a full reversal holds
                // but some plan lock remains, the entry falls through to the share or remainder
                // branches.
                if (isSettleDisposeAll) {//全部结算
                    entry.set("e_unlockamt", BigDecimal.ZERO);
                    entry.set("e_lockedamt", entryAmt);
                } else if (isUnSettleDisposeAll && isWriteBackLockAll) {//全部反结算
                    entry.set("e_unlockamt", entryAmt);
                    entry.set("e_lockedamt", BigDecimal.ZERO);
                } else if (entryCount != noPresenEntries.size()) {
                    entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").subtract(curSettleAmt));
                    entry.set("e_lockedamt", entry.getBigDecimal("e_lockedamt").add(curSettleAmt));
                    remainLockAmt = remainLockAmt.subtract(curSettleAmt);
                } else {//部分结算,最后一条
                    entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").subtract(remainLockAmt));
                    entry.set("e_lockedamt", entry.getBigDecimal("e_lockedamt").add(remainLockAmt));
                }
            }
        }
    }

    /**
     * Builds rows for upstream core bills, for the RECSETTLE and ARPAYSETTLE relations only, and
     * appends them to rowList. Settle entry mode 1 yields at most one row, for the record's own
     * entry. Any other mode yields one row per detail entry that has a core bill id, type and
     * number.
     */
    public void processCoreBillParam(List<Map<String, Object>> rowList, DynamicObject bill, BigDecimal settleAmt,
            DynamicObject entry, SettleSchemeVO scheme, SettleRecordVO result, Set<Long> recEntryIdSet) {
        // 构造上游单据回写参数
        String settleRelation = result.getSettleRela();
        if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)) {
            DynamicObject currency = bill.getDynamicObject("currency");
            if (1 == result.getSettleEntry()) {// 分录
                // An entry id not found among the loaded entries, or an entry without a full core
                // bill reference, produces no row.
                if (entry == null) {
                    return;
                }
                String corebillType = entry.getString("e_corebilltype");
                String corebillNo = entry.getString("e_corebillno");
                long corebillId = entry.getLong("corebillid");
                if (corebillId == 0 || ObjectUtils.isEmpty(corebillType) || ObjectUtils.isEmpty(corebillNo)) {
                    return;
                }
                Map<String, Object> row = new HashMap<>();
                row.put("mainbilltype", corebillType);
                row.put("mainbillid", corebillId);
                row.put("mainbillentryid", entry.getLong("corebillentryid"));
                row.put("apbillid", bill.getLong("id"));
                row.put("apbillentryid", entry.getLong("id"));
                row.put("currencyid", currency.getLong("id"));
                row.put("orgid", bill.getLong("org.id"));
                row.put("asstactid", bill.getLong("asstact.id"));
                row.put("asstacttype", bill.getString("asstacttype"));
                // 扣除已确认收款分录的结算金额
                BigDecimal confirmAmt = getConfirmAmt(settleRelation, scheme, recEntryIdSet, result, currency);
                // Example: a settlement of 100, of which 30 came from confirmed receipt entries,
                // gives paidamount 70. In a reversal both are negative: -100 - (-30) = -70.
                settleAmt = settleAmt.subtract(confirmAmt);// 结算金额是负核销时，这个结算金额是负数
                row.put("paidamount", settleAmt);
                row.put("confirmlogo", Boolean.FALSE);
                rowList.add(row);
            } else {
                // 多上游单据，分摊
                DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("entry");
                BigDecimal headAmt = bill.getBigDecimal("recamount");// 预收单总计原币金额
                BigDecimal headUnSettle = bill.getBigDecimal("unsettleamount");// 整单未结算金额
                // 扣除已确认收款分录的结算金额，整单未结算金额就需要加回去
                BigDecimal confirmAmt = getConfirmAmt(settleRelation, scheme, recEntryIdSet, result, currency);
                settleAmt = settleAmt.subtract(confirmAmt);
                // Adding confirmAmt back makes headUnSettle compare as if the confirmed part had
                // not been settled, and that comparison chooses the case below.
                headUnSettle = headUnSettle.add(confirmAmt);
                int count = 0;
                BigDecimal remainDisposeAmount = settleAmt;// 剩余分摊金额
                for (DynamicObject detailEntry : detailColl) {
                    BigDecimal entryAmt = detailEntry.getBigDecimal("e_recamount");
                    String corebillType = detailEntry.getString("e_corebilltype");
                    String corebillNo = detailEntry.getString("e_corebillno");
                    long corebillId = detailEntry.getLong("corebillid");
                    if (corebillId == 0 || ObjectUtils.isEmpty(corebillType) || ObjectUtils.isEmpty(corebillNo)) {
                        continue;
                    }
                    BigDecimal disposeAmt;
                    // Head figures already include this record while entry figures do not. If the
                    // head is back to its full amount, the entry's still-current settled amount
                    // (negated when reversing) is used. If the head's unsettled amount is zero,
                    // the entry's unsettled amount is used. Otherwise the amount is shared by
                    // e_recamount, and the remainder goes where count equals the number of detail
                    // entries.
                    if (headUnSettle.compareTo(headAmt) == 0) {// 整单未结算=总计金额，使用分录已结算金额
                        disposeAmt = scheme.isSettle() ? detailEntry.getBigDecimal("e_settledamt")
                                : detailEntry.getBigDecimal("e_settledamt").negate();
                    } else if (headUnSettle.compareTo(BigDecimal.ZERO) == 0) {// 整单未结算=0，使用分录未结算金额
                        disposeAmt = scheme.isSettle() ? detailEntry.getBigDecimal("e_unsettleamt")
                                : detailEntry.getBigDecimal("e_unsettleamt").negate();
                    } else {// 部分结算，使用分摊金额
                        count++;
                        // count only advances in the shared-amount case and only for entries that
                        // carry a core bill reference.
                        if (count == detailColl.size()) {
                            disposeAmt = remainDisposeAmount;
                        } else {
                            BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
                            disposeAmt = settleAmt.multiply(proportion).setScale(currency.getInt("amtprecision"),
                                    RoundingMode.HALF_UP);
                            remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);
                        }
                    }
                    Map<String, Object> row = new HashMap<>();
                    row.put("mainbilltype", corebillType);
                    row.put("mainbillid", corebillId);
                    row.put("mainbillentryid", detailEntry.getLong("corebillentryid"));
                    row.put("apbillid", bill.getLong("id"));
                    row.put("apbillentryid", detailEntry.getLong("id"));
                    row.put("currencyid", currency.getLong("id"));
                    row.put("orgid", bill.getLong("org.id"));
                    row.put("asstactid", bill.getLong("asstact.id"));
                    row.put("asstacttype", bill.getString("asstacttype"));
                    row.put("paidamount", disposeAmt);
                    row.put("confirmlogo", Boolean.FALSE);
                    rowList.add(row);
                }
            }
        }
    }

    /**
     * Sums the settle amounts of this record's entries whose entry id is in recEntryIdSet, and
     * negates the sum when reversing. Returns zero for any relation other than RECSETTLE, and when
     * the first entry's currency differs from the bill's currency.
     */
    private BigDecimal getConfirmAmt(String settleRelation, SettleSchemeVO scheme, Set<Long> recEntryIdSet,
            SettleRecordVO result, DynamicObject currency) {
        BigDecimal confirmAmt = BigDecimal.ZERO;
        if (!SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            return confirmAmt;
        }
        List<SettleRecordEntryVO> entrys = result.getEntrys();
        // 结算单据币别与收款币别不一致的，说明是汇兑，跳过处理
        if (entrys.get(0).getCurrencyId() != currency.getLong("id")) {
            return confirmAmt;
        }
        for (SettleRecordEntryVO entry : entrys) {
            long billEntryId = entry.getBillEntryId();
            if (recEntryIdSet.contains(billEntryId)) {
                confirmAmt = confirmAmt.add(entry.getSettleAmt());
            }
        }
        return scheme.isSettle() ? confirmAmt : confirmAmt.negate();
    }

    /**
     * Moves settleAmt, already negative for a reversal, from unsettled to settled. Once the
     * original amounts reach an end state, local amounts snap to 0 or reclocalamt; otherwise they
     * move by localSettleAmt. Example: unsettled 100 settled by 100 leaves 0, so local unsettled
     * becomes 0 and local settled becomes reclocalamt, whatever localSettleAmt was.
     */
    private void wbHead(DynamicObject bill, BigDecimal settleAmt, BigDecimal localSettleAmt) {
        bill.set("unsettleamount",
                bill.getBigDecimal("unsettleamount").subtract(settleAmt));
        bill.set("settleamount", bill.getBigDecimal("settleamount").add(settleAmt));
        boolean isSettleDisposeAll = bill.getBigDecimal("unsettleamount").compareTo(BigDecimal.ZERO) == 0;
        boolean isUnSettleDisposeAll = bill.getBigDecimal("settleamount").compareTo(BigDecimal.ZERO) == 0;
        if (isSettleDisposeAll) {// 全部结算
            bill.set("unsettlelocalamt", BigDecimal.ZERO);
            bill.set("settlelocalamt", bill.getBigDecimal("reclocalamt"));
        } else if (isUnSettleDisposeAll) {// 全部反结算
            bill.set("unsettlelocalamt", bill.getBigDecimal("reclocalamt"));
            bill.set("settlelocalamt", BigDecimal.ZERO);
        } else {// 部分结算
            bill.set("unsettlelocalamt",
                    bill.getBigDecimal("unsettlelocalamt").subtract(localSettleAmt));
            bill.set("settlelocalamt",
                    bill.getBigDecimal("settlelocalamt").add(localSettleAmt));
        }
    }

    /**
     * Collects the receipt bill ids behind the records. It then replaces them with the ids of
     * those bills' entries that are either confirmed with a sm_salorder core bill or tagged as
     * matched to a sale. The relation is read from the first record only; any relation other than
     * RECSETTLE gives an empty set.
     */
    private Set<Long> getConfirmRecSet(List<SettleRecordVO> voList) {
        Set<Long> idSet = new HashSet<>(64);
        String settleRela = voList.get(0).getSettleRela();
        if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRela)) {
            for (SettleRecordVO result : voList) {
                List<SettleRecordEntryVO> entrys = result.getEntrys();
                for (SettleRecordEntryVO entry : entrys) {
                    // getBillId is the receipt bill's id here; the same set is reused afterwards
                    // for entry ids.
                    idSet.add(entry.getBillId());
                }
            }
            // 查询已确认或已匹配销售的收款单分录
            DynamicObjectCollection recColl = QueryServiceHelper.query("cas_recbill", "entry.id",
                    new QFilter[] {new QFilter("id", "in", idSet), new QFilter("confirmlogo", "=", Boolean.TRUE),
                            new QFilter("entry.e_corebilltype", "=", "sm_salorder")});
            DynamicObjectCollection recScmColl = QueryServiceHelper.query("cas_recbill", "entry.id",
                    new QFilter[] {new QFilter("id", "in", idSet),
                            new QFilter("entry.e_matchselltag", "=", Boolean.TRUE)});
            // The two query results are merged, and the set keeps a single copy of any entry that
            // both queries found.
            recColl.addAll(recScmColl);
            idSet.clear();
            for (DynamicObject rec : recColl) {
                idSet.add(rec.getLong("entry.id"));
            }
            logger.info("getConfirmRecSet idSet:" + idSet);
        }
        return idSet;
    }

    /**
     * Looks up ARPREMSETTLE settle records for bills with a nonzero premiumamt. Settling builds a
     * forward param from premiumamt for bills without such a record. Reversing counts only records
     * with iswrittenoff and hadwrittenoff both false, and builds a reverse param for bills that
     * have one. Settling with settle entry mode 2 skips all of this.
     */
    private void initPreParamMap(Map<Long, DynamicObject> arBillMap, SettleSchemeVO scheme) {
        boolean settle = scheme.isSettle();
        if (settle && 2 == scheme.getSettleEntryParam()) {
            return;
        }
        List<Long> arBillIds = new ArrayList<>(arBillMap.size());
        Set<Map.Entry<Long, DynamicObject>> entrySet = arBillMap.entrySet();
        for (Map.Entry<Long, DynamicObject> entry : entrySet) {
            DynamicObject bill = entry.getValue();
            if (bill.getBigDecimal("premiumamt").compareTo(BigDecimal.ZERO) != 0) {
                arBillIds.add(entry.getKey());//存在溢收款的预收单
            }
        }
        // 单据上有溢收款的才有核销记录，否则是空数据
        if (!arBillIds.isEmpty()) {
            QFilter settleFilter = new QFilter("mainbillid", "in", arBillIds);
            settleFilter.and(new QFilter("settlerelation", "=", SettleRelationEnum.ARPREMSETTLE.getValue()));// 溢收款核销
            if (settle) {
                DynamicObjectCollection result = QueryServiceHelper.query("ar_settlerecord", "mainbillid as id",
                        settleFilter.toArray(), "");
                List<Long> preSettledPks = ArApHelper.getPks(result);
                // When settling, bills that already have a premium settle record are skipped; the
                // reverse branch below keeps only those bills.
                for (Long arBillId : arBillIds) {
                    if (preSettledPks.contains(arBillId)) {
                        continue;
                    }
                    DynamicObject arBill = arBillMap.get(arBillId);
                    int basePrecision = arBill.getInt("basecurrency.amtprecision");
                    // 核销参数
                    EntryWBParam param = new EntryWBParam();
                    param.setForward(true);
                    param.setWbType(EntryWBTypeEnum.SETTLE.getValue());
                    param.setWbAmt(arBill.getBigDecimal("premiumamt"));
                    param.setWbLocalAmt(arBill.getBigDecimal("premiumamt")
                            .multiply(arBill.getBigDecimal("exchangerate").setScale(basePrecision, RoundingMode.HALF_UP)));
                }
            } else {
                // 只取未冲销的溢收款核销记录
                settleFilter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
                DynamicObjectCollection result = QueryServiceHelper.query("ar_settlerecord", "mainbillid as id",
                        settleFilter.toArray(), "");
                List<Long> preSettledPks = ArApHelper.getPks(result);
                for (Long arBillId : arBillIds) {
                    if (!preSettledPks.contains(arBillId)) {
                        continue;
                    }
                    DynamicObject arBill = arBillMap.get(arBillId);
                    int basePrecision = arBill.getInt("basecurrency.amtprecision");
                    // 反核销参数
                    EntryWBParam param = new EntryWBParam();
                    param.setForward(false);
                    param.setWbType(EntryWBTypeEnum.SETTLE.getValue());
                    param.setWbAmt(arBill.getBigDecimal("premiumamt"));
                    param.setWbLocalAmt(arBill.getBigDecimal("premiumamt")
                            .multiply(arBill.getBigDecimal("exchangerate").setScale(basePrecision, RoundingMode.HALF_UP)));
                }
            }
        }
    }


    /**
     * Groups records by main bill. A single record is kept as it is. Several records are merged
     * into a copy of the first, made by a JSON round trip so the originals are left unchanged,
     * with both totals summed. Example: records of 100 and 50 (local 700 and 350) give one record
     * of 150 (local 1050).
     */
    private Map<Long, SettleRecordVO> getSettleRecordGroupMap(List<SettleRecordVO> voList) {
        Map<Long, SettleRecordVO> settleRecordGroupMap = new HashMap<>(2);
        Map<Long, List<SettleRecordVO>> recordMap =
                voList.stream().collect(Collectors.groupingBy(SettleRecordVO::getMainBillId));
        for (Map.Entry<Long, List<SettleRecordVO>> entry : recordMap.entrySet()) {
            Long billId = entry.getKey();
            List<SettleRecordVO> value = entry.getValue();
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (value.size() == 1) {
                settleRecordGroupMap.put(billId, value.get(0));
            } else {
                String firstRecordJson = SerializationUtils.toJsonString(value.get(0));
                SettleRecordVO wbRecordVO = SerializationUtils.fromJsonString(firstRecordJson, SettleRecordVO.class);
                // Totals restart at zero and then add every record in the group, including the
                // first, so the first one is not counted twice.
                wbRecordVO.setTotalSettleAmt(BigDecimal.ZERO);
                wbRecordVO.setLocalTotalSettleamt(BigDecimal.ZERO);
                for (SettleRecordVO settleRecordVO : value) {
                    wbRecordVO.setTotalSettleAmt(wbRecordVO.getTotalSettleAmt().add(settleRecordVO.getTotalSettleAmt()));
                    wbRecordVO.setLocalTotalSettleamt(wbRecordVO.getLocalTotalSettleamt().add(settleRecordVO.getLocalTotalSettleamt()));
                }
                settleRecordGroupMap.put(billId, wbRecordVO);
            }
            // Both countdowns start at the group size and are read down to 1 by the entry
            // writeback methods.
            settleRecordSize4MaterialMap.put(billId, value.size());
            settleRecordSize4PlanMap.put(billId, value.size());
        }
        return settleRecordGroupMap;
    }
    /**
     * Names of the head, detail entry and plan entry properties to load; they are joined with
     * commas into the selector string passed to BusinessDataServiceHelper.load.
     */
    private List<String> getSelector() {
        List<String> selector = new ArrayList<>(64);
        selector.add("id");
        selector.add("org");
        selector.add("billno");
        selector.add("settlestatus");
        selector.add("currency");
        selector.add("billtype");
        selector.add("sourcebillid");
        selector.add("basecurrency");
        selector.add("quotation");
        selector.add("exchangerate");
        selector.add("asstacttype");
        selector.add("istransfer");
        selector.add("asstact");
        selector.add("recamount");
        selector.add("reclocalamt");
        selector.add("unsettleamount");
        selector.add("unsettlelocalamt");
        selector.add("settleamount");
        selector.add("settlelocalamt");
        selector.add("isperiod");
        selector.add("isbaddebt");
        selector.add("e_recamount");
        selector.add("e_reclocalamt");
        selector.add("e_unlockamt");
        selector.add("e_lockedamt");
        selector.add("e_unsettleamt");
        selector.add("e_unsettlelocalamt");
        selector.add("e_settledamt");
        selector.add("e_settledlocalamt");
        selector.add("e_corebilltype");
        selector.add("e_corebillno");
        selector.add("corebillid");
        selector.add("corebillentryid");
        selector.add("planpricetax");
        selector.add("planpricetaxloc");
        selector.add("unplanlockamt");
        selector.add("planlockedamt");
        selector.add("unplansettleamt");
        selector.add("unplansettlelocamt");
        selector.add("plansettledamt");
        selector.add("plansettledlocamt");
        selector.add("e_conbillentity");
        selector.add("e_conbillid");
        selector.add("e_conbillentryid");
        selector.add("e_ispresent");
        selector.add("premiumamt");
        return selector;
    }

    /**
     * Returns only the scheme's list-operation unsettle flag; neither the record nor the source
     * names are consulted.
     */
    @Override
    protected boolean needWBLock(SettleRecordVO result, SettleSchemeVO scheme, String... possibleSources) {
        if (scheme.isUnSettleByListOP()) {
            return true;
        }
        return false;
    }
}
