/*
 * Writes settlement and reverse-settlement results back onto ar_finarbill bills and builds the
 * follow-up data that other helpers consume. writeBack loads each bill named by the records and
 * keeps the loaded objects in memory. For each record it updates the head amounts and, on the main
 * side, collects core-bill rows. It then updates either the detail entry plus the plan rows, or
 * the plan row plus the detail entries, depending on the settle-entry mode. After all records it
 * sets each bill's settle status, calls the Scmc write-back, saves the bills, hands the core rows
 * on, refreshes bad-debt reserve bills for isperiod bills and writes an operation log. The
 * processCoreBill* builders only append parameter maps to the scheme's list or to a row list and
 * save nothing themselves.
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

public class FinArSettleWBService extends AbstractSettleWBService {

    private static final Log logger = LogFactory.getLog(FinArSettleWBService.class);

    /**
     * Both public entry points go through the private writeBack, so callers that share this
     * instance also share the fields below. Each call re-fetches prePlanWBService and rebuilds
     * preParamMap before using them, so no per-bill parameter survives from one call into the
     * next.
     */
    public static final FinArSettleWBService INSTANCE = new FinArSettleWBService();

    /**
     * Premium parameter for each bill id, rebuilt by initPreParamMap at the start of every
     * writeBack. Only bills picked there get an entry. wbEntryByMaterial looks the parameter up by
     * bill id for every record on that bill, so one parameter object is reused several times
     * within a call.
     */
    private Map<Long, EntryWBParam> preParamMap;

    /**
     * Fetched from BeanFactory at the start of each writeBack. It is only used on the detail-entry
     * path, to apply the premium parameter around the plan-row allocation and then run it again in
     * the opposite direction.
     */
    protected PrePlanWBService prePlanWBService;

    /**
     * Main-side entry point. The records' main bills are ar_finarbill ids. Because isMain is true,
     * core-bill rows are collected during the loop and handed to PaySettle4ScmcHelper after the
     * bills are saved.
     */
    @Override
    public void writeBack(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        logger.info("FinArSettleWBService writeback as main start");
        writeBack(voList, scheme, true);
        logger.info("FinArSettleWBService writeback as main end");
    }

    /**
     * Assistant-side entry point. The entry VOs are first turned into SettleRecordVOs by the
     * parent's convert2SRList and written back with isMain false, so no core-bill rows are built.
     * The same record objects are then passed to repairSettleRecord with the original entries.
     * Their local totals may have been rewritten during write-back when a line became fully
     * settled.
     */
    @Override
    public void writeBackAsst(List<SettleRecordEntryVO> entryVOList, SettleSchemeVO scheme) {
        logger.info("FinArSettleWBService writeback as asst start");
        List<SettleRecordVO> settleRecordVOS = this.writeBack(this.convert2SRList(entryVOList), scheme, false);
        this.repairSettleRecord(entryVOList, settleRecordVOS);
        logger.info("FinArSettleWBService writeback as asst end");
    }

    /**
     * Precondition: voList must not be empty, because the first record decides the settle-entry
     * mode and is read unconditionally. Bills are loaded once and indexed by id, and every record
     * then changes those in-memory objects. As a result, several records on one bill accumulate
     * their effects before the single save further down.
     */
    private synchronized List<SettleRecordVO> writeBack(List<SettleRecordVO> voList, SettleSchemeVO scheme, boolean isMain) {
        this.prePlanWBService = BeanFactory.getBean(PrePlanWBService.class);
        // Duplicate main bill ids collapse in the set, so each bill is loaded once even when many
        // records point at it.
        Set<Long> billIdSet = new HashSet<>(voList.size());
        for (SettleRecordVO result : voList) {
            billIdSet.add(result.getMainBillId());
        }
        // A scheme with no settle-entry parameter (0) takes the first record's value.
        // initPreParamMap and the processCoreBill builders read this parameter later in the same
        // call, so it must be set before them.
        if (scheme.getSettleEntryParam() == 0) {
            scheme.setSettleEntryParam(voList.get(0).getSettleEntry());
        }

        // Only the properties from getDisposeSelector are loaded, so any property read or written
        // during the write-back must be listed there.
        DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill",
            String.join(",", this.getDisposeSelector()), new QFilter[] {new QFilter("id", "in", billIdSet)});
        Map<Long, DynamicObject> arBillMap = new HashMap<>(64);
        Map<Long, DynamicObject> arBillEntryMap = new HashMap<>(64);
        // The mode comes from the first record only and is applied to every record and bill in
        // this call. A batch that mixes modes is therefore handled entirely in the first record's
        // mode.
        boolean isSettleByMaterial = SettleEntryEnum.DETAIL.getValue() == voList.get(0).getSettleEntry();
        // Detail entries and plan rows go into one map keyed by entry id. In detail mode the
        // record's main entry id is resolved among detail entries; otherwise it is resolved among
        // plan rows. The id type must match the mode chosen above.
        for (DynamicObject arBill : arBills) {
            arBillMap.put(arBill.getLong("id"), arBill);
            if (isSettleByMaterial) {
                //detailEntry
                DynamicObjectCollection entries = arBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    arBillEntryMap.put(entry.getLong("id"), entry);
                }
            } else {
                //planEntry
                DynamicObjectCollection entries = arBill.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : entries) {
                    arBillEntryMap.put(entry.getLong("id"), entry);
                }
            }
        }

        // isSettle is false for reverse settlement. The amounts are then negated, so the same add
        // and subtract arithmetic in the wb* methods takes back an earlier settlement. For
        // example, settling 40 moves unsettled from 100 to 60, and reversing with -40 moves it
        // back to 100.
        boolean isSettle = scheme.isSettle();
        // Computed once for the whole batch. It holds cas_recbill entry ids whose amounts
        // getConfirmAmt treats as confirmation amounts to take off the core-bill write-back.
        Set<Long> recEntryIdSet = getConfirmRecSet(voList);
        List<Map<String, Object>> rowList = new ArrayList<>(voList.size());
        // Must run before the loop, because wbEntryByMaterial reads preParamMap for every record
        // in detail mode.
        this.initPreParamMap(arBillMap, scheme);
        logger.info("FinArSettleWBService writeback entry start");
        // Records are applied in list order. In detail mode this order decides which plan rows
        // fill first when several records hit the same bill, because each allocation starts from
        // the rows' current unsettled amounts.
        for (SettleRecordVO result : voList) {
            // 当前回写的核销主单ID
            long mainBillId = result.getMainBillId();
            // 当前回写的主单分录ID
            long mainBillEntryId = result.getMainBillEntryId();
            // 当前主单实际回写金额
            BigDecimal settleAmt = result.getTotalSettleAmt();
            // Captured before wbEntry runs. The head therefore uses the record's original local
            // amount even if a fully settled entry or plan row later overwrites the record's local
            // total.
            BigDecimal localSettleAmt = result.getLocalTotalSettleamt();
            // The scheme's assistant bill id and entity are overwritten for each record from its
            // first entry. After the loop they reflect the last record that had entries.
            if (!result.getEntrys().isEmpty()) {
                scheme.setAsstBillId(result.getEntrys().get(0).getBillId());
                scheme.setAsstEntity(result.getEntrys().get(0).getBillEntity());
            }
            if (!isSettle) {
                // 反核销，以负数回写
                settleAmt = settleAmt.negate();
                localSettleAmt = localSettleAmt.negate();
            }
            DynamicObject bill = arBillMap.get(mainBillId);
            // Records whose main bill was not loaded are skipped without error. This covers an id
            // with no ar_finarbill row or one filtered out by the load.
            if (bill == null) {
                continue;
            }
            // Null when the id is not in the map. In entry mode processCoreBillParam returns early
            // for a null entry.
            DynamicObject entry = arBillEntryMap.get(mainBillEntryId);

            // 单据头执行回写
            this.wbHead(bill, settleAmt, localSettleAmt);
            // 作为主单时收集源单核心信息回写参数
            if (isMain) {
                // Runs after wbHead but before wbEntry. processCoreBillParam therefore sees head
                // amounts that already include this record, while the detail entries still hold
                // their earlier amounts. Its fully-settled and fully-unsettled branches depend on
                // this order.
                this.processCoreBillParam(rowList, bill, settleAmt, arBillEntryMap.get(mainBillEntryId), scheme, result, recEntryIdSet);
            }
            // 单据体执行回写
            wbEntry(bill, entry, settleAmt, localSettleAmt, isSettleByMaterial, isSettle,
                needWBLock(result, scheme, "ar_finarbill"), result);
        }
        logger.info("FinArSettleWBService writeback entry end");
        // The status is computed from the detail entries only after every record has been applied.
        // A bill touched by several records thus gets one final status.
        for (DynamicObject bill : arBills) {
            bill.set("settlestatus", this.getBillSettleStatus(bill));
        }
        logger.info("FinArSettleWBService writeback ICallOrderConInvoker start");
        // Receives the same in-memory bills before they are saved, so any change the helper makes
        // to them is part of the save below.
        Settle4ScmcHelper.newWriteBackPurAndCon(voList, arBills, scheme, null);
        logger.info("FinArSettleWBService writeback ICallOrderConInvoker end");
        // The map values are the same objects as in arBills, one per distinct id. Every loaded
        // bill is saved in one batch.
        DynamicObject[] dynamicObjects = arBillMap.values().toArray(new DynamicObject[0]);
        SaveServiceHelper.save(dynamicObjects);
        logger.info("FinArSettleWBService writeback coreBill start");
        // rowList is only filled on the main side, and it is handed on only after the bills are
        // saved.
        if (isMain) {
            PaySettle4ScmcHelper.disposeCoreBillExceptScmc(rowList, isSettle);
        }
        logger.info("FinArSettleWBService writeback coreBill end");

        logger.info("FinArSettleWBService writeback reservebaddebt start");
        // 处理计提转坏账的相关内容
        List<DynamicObject> needReserveArBills = new ArrayList<>(8);
        // Only bills flagged isperiod are sent on. disposeReserveBill copies their updated
        // unsettled amounts onto the reserve bills that reference them.
        Set<Map.Entry<Long, DynamicObject>> arBillEntrySet = arBillMap.entrySet();
        for (Map.Entry<Long, DynamicObject> entry : arBillEntrySet) {
            DynamicObject arBill = entry.getValue();
            if (arBill.getBoolean("isperiod")) {
                needReserveArBills.add(arBill);
            }
        }
        if (needReserveArBills.size() > 0) {
            this.disposeReserveBill(needReserveArBills);
        }
        logger.info("FinArSettleWBService writeback reservebaddebt end");

        // The log entry covers the saved bills, uses the scheme's string form as its detail, and
        // takes its operation name from isSettle.
        OpLogServiceHelper.addLog(isSettle ? "settle" : "unsettle", scheme.toString(), dynamicObjects, false);

        // Returns the caller's own list. Records in it may carry local totals rewritten by
        // wbDetailEntryByMaterial or wbPlanEntryByPlan.
        return voList;
    }

    /**
     * Builds the premium parameters for this call. Only bills with a non-zero premiumamt are
     * considered. On settle, a bill gets a forward parameter only if it has no ARPREMSETTLE record
     * yet. On reverse, it gets a backward parameter only if such a record is neither written off
     * nor had written off.
     */
    private void initPreParamMap(Map<Long, DynamicObject> arBillMap, SettleSchemeVO scheme) {
        // Reset first, so parameters from an earlier call on this shared instance cannot carry
        // over, even when the method returns early below.
        this.preParamMap = new HashMap<>(arBillMap.size());
        boolean settle = scheme.isSettle();
        // When settling with settle-entry parameter 2 the map stays empty, so wbEntryByMaterial
        // runs no premium step for any bill.
        if (settle && 2 == scheme.getSettleEntryParam()) {
            // 核销且核销分录参数为2时不处理溢价预占
            return;
        }
        // 待执行预占的主单id参数
        List<Long> arBillIds = new ArrayList<>(arBillMap.size());
        Set<Map.Entry<Long, DynamicObject>> entrySet = arBillMap.entrySet();
        for (Map.Entry<Long, DynamicObject> entry : entrySet) {
            DynamicObject bill = entry.getValue();
            // Bills with zero premium never need a premium parameter and are left out of both
            // queries.
            if (bill.getBigDecimal("premiumamt").compareTo(BigDecimal.ZERO) != 0) {
                arBillIds.add(entry.getKey());
            }
        }
        if (!arBillIds.isEmpty()) {
            QFilter settleFilter = new QFilter("mainbillid", "in", arBillIds);
            settleFilter.and(new QFilter("settlerelation", "=", SettleRelationEnum.ARPREMSETTLE.getValue()));
            if (settle) {
                // 待核销/结算
                // 筛选出前期已预占的主单id
                DynamicObjectCollection result = QueryServiceHelper.query("ar_settlerecord",
                    "mainbillid as id", settleFilter.toArray(), "");
                // Ids of bills that already have a premium settle record. Their premium is not
                // given a new forward parameter.
                List<Long> preSettledPks = ArApHelper.getPks(result);
                // 若待处理单据非前期预占过，则执行预占
                for (Long arBillId : arBillIds) {
                    if (!preSettledPks.contains(arBillId)) {
                        // 该单据此前未预占，则执行预占
                        DynamicObject arBill = arBillMap.get(arBillId);
                        // Local premium is premiumamt times exchangerate, rounded HALF_UP to the
                        // base currency precision. For example, 10.00 times 6.5 at precision 2
                        // gives 65.00. The bill's quotation field is not considered here.
                        int basePrecison = arBill.getInt("basecurrency.amtprecision");
                        EntryWBParam param = new EntryWBParam();
                        param.setForward(true);
                        param.setWbType(EntryWBTypeEnum.SETTLE.getValue());
                        param.setWbAmt(arBill.getBigDecimal("premiumamt"));
                        param.setWbLocalAmt(arBill.getBigDecimal("premiumamt")
                            .multiply(arBill.getBigDecimal("exchangerate")).setScale(basePrecison,
                                RoundingMode.HALF_UP));
                        // One parameter per bill, reused for every record on that bill during this
                        // call.
                        this.preParamMap.put(arBillId, param);
                    }
                }
            } else {
                // 待取消核销/结算
                // 查询出前期已核销且未核销完成的预占记录
                settleFilter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
                // 筛选出前期已预占的主单id
                DynamicObjectCollection result = QueryServiceHelper.query("ar_settlerecord",
                    "mainbillid as id", settleFilter.toArray(), "");
                // Only premium records still open (not written off and not had written off)
                // qualify. Bills whose premium record is closed get no reverse parameter.
                List<Long> preSettledPks = ArApHelper.getPks(result);
                // 若待处理单据前期已预占过，则执行反预占
                for (Long arBillId : arBillIds) {
                    if (preSettledPks.contains(arBillId)) {
                        // 该单据此前已预占，则执行反预占
                        DynamicObject arBill = arBillMap.get(arBillId);
                        int basePrecison = arBill.getInt("basecurrency.amtprecision");
                        EntryWBParam param = new EntryWBParam();
                        // Same amounts as the forward parameter built on settle, with the
                        // direction flag turned off. Both amounts stay positive; only the flag
                        // carries the direction.
                        param.setForward(false);
                        param.setWbType(EntryWBTypeEnum.SETTLE.getValue());
                        param.setWbAmt(arBill.getBigDecimal("premiumamt"));
                        param.setWbLocalAmt(arBill.getBigDecimal("premiumamt")
                            .multiply(arBill.getBigDecimal("exchangerate")).setScale(basePrecison,
                                RoundingMode.HALF_UP));
                        this.preParamMap.put(arBillId, param);
                    }
                }
            }
        }
    }

    /**
     * 应收核销单据单据头执行回写
     *
     * @param settleAmt      本次单据头核销总金额
     * @param localSettleAmt 本次单据头核销本位币总金额
     * @param bill           单据头
     */
    private void wbHead(DynamicObject bill, BigDecimal settleAmt, BigDecimal localSettleAmt) {
        // settleAmt is already negative on reverse settlement, so these two lines serve both
        // directions. Example: unsettled 100 and settled 0 with settleAmt 40 give 60 and 40;
        // reversing with -40 restores 100 and 0.
        bill.set("unsettleamount", bill.getBigDecimal("unsettleamount")
            .subtract(settleAmt));
        bill.set("settleamount", bill.getBigDecimal("settleamount")
            .add(settleAmt));

        // At the boundary states the local amounts are taken from reclocalamt instead of adding
        // local deltas. This clears any rounding drift between currency and local amounts once a
        // bill becomes fully settled or fully unsettled. If both amounts are zero, the settled
        // branch is taken.
        boolean isSettleDisposeAll = bill.getBigDecimal("unsettleamount").compareTo(BigDecimal.ZERO) == 0;
        boolean isUnSettleDisposeAll = bill.getBigDecimal("settleamount").compareTo(BigDecimal.ZERO) == 0;
        // 当剩余未结算金额减为0时，已结算本位币金额取单据本位币金额
        // 当剩余已结算金额减为0时，未结算本位币金额取单据本位币金额
        // 而中间部分改为未结算=原未结算-减本次结算，已结算=原已结算+加本次结算
        if (isSettleDisposeAll) {
            bill.set("unsettlelocalamt", BigDecimal.ZERO);
            bill.set("settlelocalamt", bill.getBigDecimal("reclocalamt"));
        } else if (isUnSettleDisposeAll) {
            bill.set("unsettlelocalamt", bill.getBigDecimal("reclocalamt"));
            bill.set("settlelocalamt", BigDecimal.ZERO);
        } else {
            // In the middle state the local amounts move by the record's local amount. Example:
            // unsettled local 650.00 minus 260.00 gives 390.00.
            bill.set("unsettlelocalamt", bill.getBigDecimal("unsettlelocalamt")
                .subtract(localSettleAmt));
            bill.set("settlelocalamt", bill.getBigDecimal("settlelocalamt")
                .add(localSettleAmt));
        }
    }

    /**
     * 应收核销单据分录执行回写
     *
     * @param detailEntry    本次待处理分录对象
     * @param settleAmt      本次单据头核销总金额
     * @param localSettleAmt 本次单据头核销本位币总金额
     * @param bill           单据头对象
     */
    private void wbEntry(DynamicObject bill, DynamicObject detailEntry, BigDecimal settleAmt,
                         BigDecimal localSettleAmt, boolean isSettleByMaterial, boolean isSettle, boolean isWBLock, SettleRecordVO result) {
        // The entry passed is a detail entry in detail mode and a plan row otherwise, matching how
        // arBillEntryMap was filled.
        if (isSettleByMaterial) {
            this.wbEntryByMaterial(bill, detailEntry, settleAmt, localSettleAmt, isSettle, isWBLock, result);
        } else {
            this.wbEntryByPlan(bill, detailEntry, settleAmt, localSettleAmt, isWBLock, result);
        }
    }

    /**
     * The order of steps matters. The detail entry is updated first. The premium parameter is then
     * run forward, the plan rows are allocated, and the same parameter is run once in the opposite
     * direction.
     */
    private void wbEntryByMaterial(DynamicObject bill, DynamicObject detailEntry, BigDecimal settleAmt, BigDecimal localSettleAmt, boolean isSettle, boolean isWBLock, SettleRecordVO result) {
        // 处理单据体
        this.wbDetailEntryByMaterial(detailEntry, settleAmt, localSettleAmt, isWBLock, result);
        // 存在溢价预占参数时，先执行预占
        EntryWBParam preParam = this.preParamMap.get(bill.getLong("id"));
        if (preParam != null) {
            this.prePlanWBService.execute(bill, preParam);
        }
        if (isSettle) {
            // 核销时按顺序回写定结行
            this.wbPlanEntryByMaterialOfSettle(bill, settleAmt, localSettleAmt, isWBLock);
        } else {
            // 反核销时倒序回写定结行
            this.wbPlanEntryByMaterialOfUnSettle(bill, settleAmt, localSettleAmt, isWBLock);
        }
        // The flag is flipped back after the second run because the same object is used again for
        // the next record on this bill. Without the restore, every later record on the bill would
        // start in the opposite direction.
        if (preParam != null) {
            // 反向执行一次预占，再恢复参数方向
            preParam.setForward(!preParam.isForward());
            this.prePlanWBService.execute(bill, preParam);
            preParam.setForward(!preParam.isForward());
        }
    }

    /**
     * Plan mode updates the record's own plan row first and then spreads the same amounts over the
     * detail entries. wbDetailEntryByPlan reads the plan rows' updated planlockedamt and the head
     * amounts already changed by wbHead.
     */
    private void wbEntryByPlan(DynamicObject bill, DynamicObject planEntry, BigDecimal settleAmt, BigDecimal localSettleAmt, boolean isWBLock, SettleRecordVO result) {
        // 定结行
        this.wbPlanEntryByPlan(planEntry, settleAmt, localSettleAmt, isWBLock, result);
        // 明细分录
        this.wbDetailEntryByPlan(bill, settleAmt, localSettleAmt, isWBLock);
    }

    /**
     * 对分录实体的物料实体执行回写操作
     *
     * @param detailEntry    本次操作物料分录
     * @param settleAmt      本次操作核销金额
     * @param localSettleAmt 本次操作核销本位币金额
     */
    private void wbDetailEntryByMaterial(DynamicObject detailEntry, BigDecimal settleAmt, BigDecimal localSettleAmt, boolean isWBLock, SettleRecordVO result) {
        // Same add and subtract pattern as the head. settleAmt carries the negative sign on
        // reverse settlement.
        detailEntry.set("e_settledamt", detailEntry.getBigDecimal("e_settledamt")
            .add(settleAmt));
        detailEntry.set("e_unsettleamt", detailEntry.getBigDecimal("e_unsettleamt")
            .subtract(settleAmt));
        boolean isSettleDisposeAll = detailEntry.getBigDecimal("e_unsettleamt").compareTo(BigDecimal.ZERO) == 0;
        boolean isUnSettleDisposeAll = detailEntry.getBigDecimal("e_settledamt").compareTo(BigDecimal.ZERO) == 0;
        // 当剩余未结算金额减为0时，已结算本位币金额取分录本位币金额，并修正本次核销本位币金额
        // 当剩余已结算金额减为0时，未结算本位币金额取分录本位币金额
        // 而中间部分改为未结算=原未结算-减本次结算，已结算=原已结算+加本次结算
        if (isSettleDisposeAll) {
            // When the entry becomes fully settled, its settled local amount is set to
            // e_reclocalamt. The record's local total is overwritten with the local amount
            // actually needed: e_reclocalamt 650.00 with 455.01 already settled gives 194.99,
            // absorbing rounding from earlier partial steps.
            result.setLocalTotalSettleamt(detailEntry.getBigDecimal("e_reclocalamt")
                .subtract(detailEntry.getBigDecimal("e_settledlocalamt")));
            detailEntry.set("e_settledlocalamt", detailEntry.getBigDecimal("e_reclocalamt"));
            detailEntry.set("e_unsettlelocalamt", BigDecimal.ZERO);
        } else if (isUnSettleDisposeAll) {
            detailEntry.set("e_settledlocalamt", BigDecimal.ZERO);
            detailEntry.set("e_unsettlelocalamt", detailEntry.getBigDecimal("e_reclocalamt"));
        } else {
            detailEntry.set("e_settledlocalamt", detailEntry.getBigDecimal("e_settledlocalamt")
                .add(localSettleAmt));
            detailEntry.set("e_unsettlelocalamt", detailEntry.getBigDecimal("e_unsettlelocalamt")
                .subtract(localSettleAmt));
        }

        // Lock amounts move by the same settle amount only when needWBLock allowed it for this
        // record.
        if (isWBLock) {
            detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(settleAmt));
            detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(settleAmt));
        }
    }

    /**
     * 对单据上货源实体的定结行执行核销操作
     *
     * @param settleAmt      本次操作金额
     * @param localSettleAmt 本次操作本位币金额
     * @param isWBLock       是否回写锁定金额
     */
    private void wbPlanEntryByMaterialOfSettle(DynamicObject bill, BigDecimal settleAmt, BigDecimal localSettleAmt, boolean isWBLock) {
        // Spreads the record's amount over the bill's plan rows in their stored order. Each row's
        // unsettled amount is filled before the next row is touched.
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
        // A bill whose recamount is zero puts the whole amount on its first plan row. Such a bill
        // must therefore have at least one plan row.
        boolean isZeroSettle = bill.getBigDecimal("recamount").compareTo(BigDecimal.ZERO) == 0;
        //非零核销时按定结行依次分配核销金额
        if (!isZeroSettle) {
            BigDecimal remainLocalSettleAmt = BigDecimal.ZERO;
            // With a single plan row the full amount goes onto it, even beyond that row's
            // unsettled amount. With several rows, each row is capped at its own unsettled amount
            // and rows with nothing unsettled are skipped.
            boolean needSpecialHandle = planEntries.size() == 1;
            for (DynamicObject planEntry : planEntries) {
                BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
                // direction is the sign of the amount still to allocate. Each step is at most that
                // remainder in absolute value, so the remainder keeps its sign from row to row.
                BigDecimal direction = new BigDecimal(settleAmt.signum());
                BigDecimal curSettleAmt = BigDecimal.ZERO;
                if (needSpecialHandle) {
                    curSettleAmt = settleAmt;
                } else {
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Example: rows unsettled 30 and 50 with settleAmt 60. The first row takes
                    // min(30, 60) = 30, leaving 30. The second takes min(50, 30) = 30, and the
                    // loop breaks at zero.
                    curSettleAmt = (unSettleAmt.abs().compareTo(settleAmt.abs()) >= 0 ? settleAmt.abs() :
                            unSettleAmt.abs()).multiply(direction);
                }
                if (curSettleAmt.compareTo(BigDecimal.ZERO) == 0)
                    continue;
                planEntry.set("unplansettleamt", unSettleAmt.subtract(curSettleAmt));
                planEntry.set("plansettledamt", planEntry.getBigDecimal("plansettledamt").add(curSettleAmt));
                boolean isSettleDisposeAll = planEntry.getBigDecimal("unplansettleamt").compareTo(BigDecimal.ZERO) == 0;
                if (isSettleDisposeAll) {
                    // A fully settled row absorbs its whole outstanding local amount. That amount
                    // is accumulated, so a later row that stays partly settled receives only what
                    // is left of the record's local amount.
                    remainLocalSettleAmt = remainLocalSettleAmt.add(planEntry.getBigDecimal("unplansettlelocamt"));
                    planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
                    planEntry.set("plansettledlocamt", planEntry.getBigDecimal("planpricetaxloc"));
                } else {
                    //处理本位币金额
                    BigDecimal curSettleAmtLocal = localSettleAmt.subtract(remainLocalSettleAmt);
                    // Example: record local amount 390.00, and the first row becomes fully settled
                    // with 195.00 local outstanding. The next, partly settled row receives 390.00
                    // minus 195.00, which is 195.00.
                    planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("unplansettlelocamt").subtract(curSettleAmtLocal));
                    planEntry.set("plansettledlocamt", planEntry.getBigDecimal("plansettledlocamt").add(curSettleAmtLocal));
                }
                if (isWBLock) {
                    // 当前金额需要回写锁定金额时，才扣除
                    planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt")
                            .subtract(curSettleAmt));
                    planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt")
                            .add(curSettleAmt));
                }
                // The remainder shrinks by each row's share. Once it reaches zero, no further rows
                // are touched.
                settleAmt = settleAmt.subtract(curSettleAmt);
                if (settleAmt.compareTo(BigDecimal.ZERO) == 0)
                    break;
            }
        } else {
            // Zero-amount bill: everything goes on the first row. When that row ends fully settled
            // both local amounts are zeroed, since there is no local value to carry.
            DynamicObject planEntry = planEntries.get(0);
            //处理未核销
            planEntry.set("unplansettleamt", planEntry.getBigDecimal("unplansettleamt").subtract(settleAmt));
            //处理已核销
            planEntry.set("plansettledamt", planEntry.getBigDecimal("plansettledamt").add(settleAmt));
            boolean isSettleDisposeAll = planEntry.getBigDecimal("unplansettleamt").compareTo(BigDecimal.ZERO) == 0;
            if (isSettleDisposeAll) {
                planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
                planEntry.set("plansettledlocamt", BigDecimal.ZERO);
            } else {
                planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("unplansettlelocamt").subtract(localSettleAmt));
                planEntry.set("plansettledlocamt", planEntry.getBigDecimal("plansettledlocamt").add(localSettleAmt));
            }

            if (isWBLock) {
                // 当前金额需要回写锁定金额时，才扣除
                planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt")
                        .subtract(settleAmt));
                planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt")
                        .add(settleAmt));
            }
        }
    }


    /**
     * 对单据上货源实体的定结行执行反核销操作
     *
     * @param settleAmt      本次操作金额
     * @param localSettleAmt 本次操作本位币金额
     * @param isWBLock       是否回写锁定金额
     */
    private void wbPlanEntryByMaterialOfUnSettle(DynamicObject bill, BigDecimal settleAmt, BigDecimal localSettleAmt, boolean isWBLock) {
        // Reverse allocation walks the plan rows from last to first, the opposite order to
        // wbPlanEntryByMaterialOfSettle. The earliest rows therefore stay settled the longest.
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
        //本次反核销零核销
        boolean isZeroUnSettle = bill.getBigDecimal("recamount").compareTo(BigDecimal.ZERO) == 0;
        if (isZeroUnSettle) {
            // settleAmt is negative here, so subtracting it raises the unsettled amount and adding
            // it lowers the settled amount.
            DynamicObject planEntry = planEntries.get(0);
            //定结行上的已核销金额都变成未核销
            planEntry.set("unplansettleamt", planEntry.getBigDecimal("unplansettleamt")
                    .subtract(settleAmt));
            planEntry.set("plansettledamt", planEntry.getBigDecimal("plansettledamt")
                    .add(settleAmt));
            // A row whose settled amount returns to zero gets both local amounts zeroed, matching
            // the zero-amount branch of the settle allocation.
            boolean isUnSettleDisposeAll = planEntry.getBigDecimal("plansettledamt").compareTo(BigDecimal.ZERO) == 0;
            // 已结算金额减为0时，本位币金额都置0
            // 否则未结算=原未结算-减本次结算，已结算=原已结算+加本次结算
            if (isUnSettleDisposeAll) {
                planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
                planEntry.set("plansettledlocamt", BigDecimal.ZERO);
            } else {
                planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("unplansettlelocamt")
                        .subtract(localSettleAmt));
                planEntry.set("plansettledlocamt", planEntry.getBigDecimal("plansettledlocamt")
                        .add(localSettleAmt));
            }

            if (isWBLock) {
                // 当前金额需要回写锁定金额时，才扣除
                planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt")
                        .subtract(settleAmt));
                planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt")
                        .add(settleAmt));
            }
        } else {
            BigDecimal remainLocalSettleAmt = BigDecimal.ZERO;
            boolean needSpecialHandle = planEntries.size() == 1;
            // Example: rows settled 30 and 50 with settleAmt -60. The last row takes -min(50, 60)
            // = -50, leaving -10. The first row takes -min(30, 10) = -10, and the loop stops.
            for (int i = planEntries.size() - 1; i >= 0; i--) {
                DynamicObject planEntry = planEntries.get(i);
                BigDecimal settlePlanAmt = planEntry.getBigDecimal("plansettledamt");
                BigDecimal direction = new BigDecimal(settleAmt.signum());
                BigDecimal curSettleAmt = BigDecimal.ZERO;
                if (needSpecialHandle) {
                    curSettleAmt = settleAmt;
                } else {
                    // When several rows exist, rows with nothing settled are skipped, since there
                    // is nothing on them to reverse.
                    if (settlePlanAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    curSettleAmt = (settlePlanAmt.abs().compareTo(settleAmt.abs()) >= 0 ? settleAmt.abs()
                            : settlePlanAmt.abs()).multiply(direction);
                }
                if (curSettleAmt.compareTo(BigDecimal.ZERO) == 0)
                    continue;
                //处理未核销
                planEntry.set("unplansettleamt", planEntry.getBigDecimal("unplansettleamt")
                        .subtract(curSettleAmt));
                planEntry.set("plansettledamt", settlePlanAmt.add(curSettleAmt));
                boolean isUnSettleDisposeAll = planEntry.getBigDecimal("plansettledamt").compareTo(BigDecimal.ZERO) == 0;
                if (isUnSettleDisposeAll) {
                    // A fully reversed row gives back all its settled local amount. That amount is
                    // accumulated, as a positive value, for the rows reversed later in this loop.
                    remainLocalSettleAmt = remainLocalSettleAmt.add(planEntry.getBigDecimal("plansettledlocamt"));
                    planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("planpricetaxloc"));
                    planEntry.set("plansettledlocamt", BigDecimal.ZERO);
                } else {
                    //处理本位币金额
                    BigDecimal curSettleAmtLocal = localSettleAmt.subtract(remainLocalSettleAmt.negate());
                    // The partly reversed row receives localSettleAmt plus the accumulated local
                    // amount. For example, local -390.00 with 325.00 already given back by a fully
                    // reversed row yields -65.00.
                    planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("unplansettlelocamt")
                            .subtract(curSettleAmtLocal));
                    planEntry.set("plansettledlocamt", planEntry.getBigDecimal("plansettledlocamt")
                            .add(curSettleAmtLocal));
                }

                if (isWBLock) {
                    // 当前金额需要回写锁定金额时，才扣除
                    planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt")
                            .subtract(curSettleAmt));
                    planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt")
                            .add(curSettleAmt));
                }
                settleAmt = settleAmt.subtract(curSettleAmt);
                if (settleAmt.compareTo(BigDecimal.ZERO) == 0)
                    break;
            }
        }
    }

    /**
     * The record names this plan row, so the row moves by the full amount and no allocation across
     * rows is needed.
     */
    private void wbPlanEntryByPlan(DynamicObject planEntry, BigDecimal settleAmt, BigDecimal localSettleAmt, boolean isWBLock, SettleRecordVO result) {
        planEntry.set("plansettledamt", planEntry.getBigDecimal("plansettledamt")
            .add(settleAmt));
        planEntry.set("unplansettleamt", planEntry.getBigDecimal("unplansettleamt")
            .subtract(settleAmt));
        boolean isSettleDisposeAll = planEntry.getBigDecimal("unplansettleamt").compareTo(BigDecimal.ZERO) == 0;
        boolean isUnSettleDisposeAll = planEntry.getBigDecimal("plansettledamt").compareTo(BigDecimal.ZERO) == 0;
        // 当剩余未结算金额减为0时，已结算本位币金额取定结行本位币金额，并修正本次核销本位币金额
        // 当剩余已结算金额减为0时，未结算本位币金额取定结行本位币金额
        // 而中间部分改为未结算=原未结算-减本次结算，已结算=原已结算+加本次结算
        if (isSettleDisposeAll) {
            // On full settlement the record's local total is replaced by planpricetaxloc minus the
            // local amount already settled, so the record matches the row exactly.
            // wbDetailEntryByPlan still receives the original local amount passed in by the
            // caller.
            result.setLocalTotalSettleamt(planEntry.getBigDecimal("planpricetaxloc")
                .subtract(planEntry.getBigDecimal("plansettledlocamt")));
            planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
            planEntry.set("plansettledlocamt", planEntry.getBigDecimal("planpricetaxloc"));
        } else if (isUnSettleDisposeAll) {
            planEntry.set("plansettledlocamt", BigDecimal.ZERO);
            planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("planpricetaxloc"));
        } else {
            planEntry.set("plansettledlocamt", planEntry.getBigDecimal("plansettledlocamt")
                .add(localSettleAmt));
            planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("unplansettlelocamt")
                .subtract(localSettleAmt));
        }

        // Lock amounts follow the settle amount only when needWBLock allowed it for this record.
        if (isWBLock) {
            // 需要回写锁定金额时，才处理锁定金额
            planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt")
                .add(settleAmt));
            planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt")
                .subtract(settleAmt));
        }
    }

    private void wbDetailEntryByPlan(DynamicObject bill, BigDecimal settleAmt, BigDecimal localSettleAmt, boolean isWBLock) {
        // Spreads a plan-level amount over the bill's detail entries in proportion to each entry's
        // e_recamount.
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        DynamicObject currency = bill.getDynamicObject("currency");
        // A missing currency or base currency falls back to precision 2.
        int scale = (currency == null) ? 2 : currency.getInt("amtprecision");
        DynamicObject basecurrency = bill.getDynamicObject("basecurrency");
        int baseScale = (basecurrency == null) ? 2 : basecurrency.getInt("amtprecision");
        String quotation = bill.getString("quotation");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        // 过滤掉金额为0的分录
        List<DynamicObject> noPresenEntries = entries.stream()
            .filter(detailEntry -> detailEntry.getBigDecimal("e_recamount").compareTo(BigDecimal.ZERO) != 0)
            .collect(Collectors.toList());

        // Entries with zero e_recamount were filtered out above, so they get no share and the last
        // non-zero entry takes the remainder. The head amounts read here were already updated by
        // wbHead for this record.
        BigDecimal headAmt = bill.getBigDecimal("recamount");
        // 此字段代表头字段剩余未核销金额
        boolean isSettleDisposeAll = bill.getBigDecimal("unsettleamount").compareTo(BigDecimal.ZERO) == 0;
        boolean isUnSettleDisposeAll = bill.getBigDecimal("settleamount").compareTo(BigDecimal.ZERO) == 0;

        // 定结行已锁定金额合计是否为0
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
        // Sum of planlockedamt over all plan rows after wbPlanEntryByPlan ran. Zero means no plan
        // row is still locked, and only then may the detail lock amounts be reset in full below.
        BigDecimal remainPlanLockAmt = BigDecimal.ZERO;
        for (DynamicObject planEntry : planEntries) {
            remainPlanLockAmt = remainPlanLockAmt.add(planEntry.getBigDecimal("planlockedamt"));
        }
        boolean isWriteBackLockAll = remainPlanLockAmt.compareTo(BigDecimal.ZERO) == 0;

        int entryCount = 0;
        BigDecimal remainSettleAmt = settleAmt;
        BigDecimal remainLocalSettleAmt = localSettleAmt;
        // The lock remainder is kept apart from the settle remainder because the two can take
        // different branches. For example, when the head is fully unsettled but some plan row is
        // still locked, the settle amounts reset in full while the lock amounts move
        // proportionally.
        BigDecimal remainLockAmt = settleAmt;
        for (DynamicObject entry : noPresenEntries) {
            entryCount++;
            BigDecimal entryAmt = entry.getBigDecimal("e_recamount");
            // Example: head 300.00, entries 100.00 and 200.00, settleAmt 90.00, scale 2. The
            // proportion 0.3333333333 gives the first entry 30.00, and the last entry takes the
            // remaining 60.00 rather than its own rounded share.
            BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
            // 按照分录乘占比
            BigDecimal curSettleAmt = settleAmt.multiply(proportion).setScale(scale, RoundingMode.HALF_UP);
            // The boundary states set each entry to its full or empty amounts, which removes
            // rounding left by earlier partial steps.
            if (isSettleDisposeAll) {
                entry.set("e_unsettleamt", BigDecimal.ZERO);
                entry.set("e_settledamt", entryAmt);
                entry.set("e_unsettlelocalamt", BigDecimal.ZERO);
                entry.set("e_settledlocalamt", entry.getBigDecimal("e_reclocalamt"));
            } else if (isUnSettleDisposeAll) {
                entry.set("e_unsettleamt", entryAmt);
                entry.set("e_settledamt", BigDecimal.ZERO);
                entry.set("e_unsettlelocalamt", entry.getBigDecimal("e_reclocalamt"));
                entry.set("e_settledlocalamt", BigDecimal.ZERO);
            } else {
                // The last non-zero entry takes the remainders of both amounts. The entries'
                // changes therefore add up exactly to settleAmt and localSettleAmt.
                if (entryCount == noPresenEntries.size()) {
                    entry.set("e_unsettleamt", entry.getBigDecimal("e_unsettleamt").subtract(remainSettleAmt));
                    entry.set("e_settledamt", entry.getBigDecimal("e_settledamt").add(remainSettleAmt));
                    entry.set("e_unsettlelocalamt", entry.getBigDecimal("e_unsettlelocalamt").subtract(remainLocalSettleAmt));
                    entry.set("e_settledlocalamt", entry.getBigDecimal("e_settledlocalamt").add(remainLocalSettleAmt));
                } else {
                    // 未核销金额、已核销金额
                    entry.set("e_unsettleamt", entry.getBigDecimal("e_unsettleamt").subtract(curSettleAmt));
                    entry.set("e_settledamt", entry.getBigDecimal("e_settledamt").add(curSettleAmt));

                    // 未核销本位币金额、已核销本位币金额
                    BigDecimal curLocalSettleAmt = CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt,
                        exchangeRate, baseScale);
                    // Each local share is converted from the currency share using the bill's
                    // quotation, exchange rate and base precision, not split from localSettleAmt.
                    // Only the last entry uses the local remainder.
                    entry.set("e_unsettlelocalamt", entry.getBigDecimal("e_unsettlelocalamt")
                        .subtract(curLocalSettleAmt));
                    entry.set("e_settledlocalamt", entry.getBigDecimal("e_settledlocalamt")
                        .add(curLocalSettleAmt));

                    remainSettleAmt = remainSettleAmt.subtract(curSettleAmt);
                    remainLocalSettleAmt = remainLocalSettleAmt.subtract(curLocalSettleAmt);
                }
            }

            // 不需要回写锁定金额时跳过
            if (!isWBLock) {
                continue;
            }
            // A fully settled head locks each entry in full. Unlocking in full needs both a fully
            // unsettled head and no locked plan row. In every other case the locks move by the
            // entry's proportional share, with the last entry taking the lock remainder.
            if (isSettleDisposeAll) {
                entry.set("e_unlockamt", BigDecimal.ZERO);
                entry.set("e_lockedamt", entryAmt);
            } else if (isUnSettleDisposeAll && isWriteBackLockAll) {
                entry.set("e_unlockamt", entryAmt);
                entry.set("e_lockedamt", BigDecimal.ZERO);
            } else {
                if (entryCount == noPresenEntries.size()) {
                    entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").subtract(remainLockAmt));
                    entry.set("e_lockedamt", entry.getBigDecimal("e_lockedamt").add(remainLockAmt));
                } else {
                    entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").subtract(curSettleAmt));
                    entry.set("e_lockedamt", entry.getBigDecimal("e_lockedamt").add(curSettleAmt));
                    remainLockAmt = remainLockAmt.subtract(curSettleAmt);
                }
            }
        }
    }

    /**
     * The bills are loaded with exactly these properties. Every property used in this class on a
     * loaded bill, including those read by the processCoreBill builders and disposeReserveBill,
     * has to appear here to be available.
     */
    private List<String> getDisposeSelector() {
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

        // 头字段金额
        selector.add("recamount");
        selector.add("reclocalamt");                //本位币金额
        selector.add("unsettleamount");             //未核销金额
        selector.add("unsettlelocalamt");           //未核销本位币金额
        selector.add("settleamount");               //已核销金额
        selector.add("settlelocalamt");             //已核销本位币金额
        selector.add("isperiod");
        selector.add("isbaddebt");

        // 明细分录
        selector.add("e_recamount");
        selector.add("e_reclocalamt");
        selector.add("e_unlockamt");
        selector.add("e_lockedamt");
        selector.add("e_unsettleamt");
        selector.add("e_unsettlelocalamt");
        selector.add("e_settledamt");
        selector.add("e_settledlocalamt");

        // 核心单据参数
        selector.add("e_corebilltype");
        selector.add("e_corebillno");
        selector.add("corebillid");
        selector.add("corebillentryid");

        // 定结行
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

        // Read by processSalOrderParamByArSelf to leave out entries that have it set.
        selector.add("e_ispresent");

        // 版本号
        selector.add("settleversion");

        // 添加溢价相关字段
        selector.add("ispremium");
        // premiumamt drives initPreParamMap.
        selector.add("premiumamt");

        return selector;
    }

    /**
     * 回写源头单据核心类信息
     */
    @Deprecated
    public void processCoreBillNewParam(Map<Long, Boolean> assactInterMap, DynamicObject billInfo, DynamicObject entryInfo, SettleSchemeVO scheme, SettleRecordVO result, Set<Long> recEntryIdSet) {
        // The order matters. The ARSELF step runs first because it takes a snapshot of the
        // scheme's ARSELF parameters and, for non-main records, replaces the scheme's parameter
        // list. The main and asst steps then append to whatever list the scheme holds at that
        // point.
        this.processSalOrderParamByArSelf(assactInterMap, billInfo, entryInfo, scheme, result, recEntryIdSet);
        this.processCoreBillByArBillMain(assactInterMap, billInfo, entryInfo, scheme, result, recEntryIdSet);
        this.processCoreBillByArBillAsst(assactInterMap, billInfo, entryInfo, scheme, result, recEntryIdSet);
    }

    private void processCoreBillByArBillMain(Map<Long, Boolean> assactInterMap, DynamicObject bill,
                                             DynamicObject entry, SettleSchemeVO scheme, SettleRecordVO result,
                                             Set<Long> recEntryIdSet) {
        // The relation comes from the record here, whereas processCoreBillByArBillAsst reads it
        // from the scheme.
        String settleRelation = result.getSettleRela();
        if (ObjectUtils.isEmpty(settleRelation) || !result.isMainVo()) {
            // 核销关系为空 或 非主单核销记录时，直接跳过
            return;
        }
        if (!(SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.ARTRANSFER.getValue().equals(settleRelation)
                || SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.BADDEBTLOSS.getValue().equals(settleRelation))) {
            // 仅以上核销关系回写源单
            return;
        }
        if (bill.getBoolean("istransfer")) {
            // istransfer为是的单据不处理
            return;
        }
        DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("entry");
        // 需要记录核销回写源头的数据产生的参数列表
        List<Map<String, Object>> paramList = scheme.getParamList();
        DynamicObject currency = bill.getDynamicObject("currency");
        // 往来对象、组织、是否内部往来
        Long asstactId = bill.getLong("asstact.id");
        Long orgId = bill.getLong("org.id");
        // A bill whose asstact id is not in assactInterMap is treated as not internal.
        Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);
        List<SettleRecordEntryVO> recordEntryVOS = result.getEntrys();
        // 核销单明细分录的核销总金额
        BigDecimal entrySettleTotal = BigDecimal.ZERO;
        // Sum of the record entries' settle amounts. It is the denominator when splitting the
        // total, so the divisions below need it to be non-zero.
        for (SettleRecordEntryVO entryVO : recordEntryVOS) {
            entrySettleTotal = entrySettleTotal.add(entryVO.getSettleAmt());
        }
        BigDecimal totalSettleAmt = result.getTotalSettleAmt();
        // Entry mode uses the scheme's settle-entry parameter. It produces one parameter per
        // record entry, all pointing at the same core line.
        if (1 == scheme.getSettleEntryParam()) {
            // 仅处理当前分录，按核销明细金额比例分摊
            if (entry == null) {
                logger.info("processCoreBillByArBillMain settleEntry==1 but entry==null");
                return;
            }
            String coreBillType = entry.getString("e_corebilltype");
            Long coreBillId = entry.getLong("corebillid");
            Long coreBillEntryId = entry.getLong("corebillentryid");

            Long conBillId = entry.getLong("e_conbillid");
            Long conBillEntryId = entry.getLong("e_conbillentryid");
            // Only the core types sm_salorder and conm_salcontract are written back. Any other
            // core type produces no parameters.
            if (!"sm_salorder".equals(coreBillType) && !"conm_salcontract".equals(coreBillType)) {
                //这里针对销售两个源单
                return;
            }
            if (0 == conBillId && 0 == coreBillId) {
                // 此单据不存在合同及源头单据，则跳过
                return;
            }
            // 将要为下游合同/销售订单提供的实际可提供金额
            BigDecimal remainingAmt = totalSettleAmt;
            // 综合绑定的所有分录，产生数据
            for (int i = 0; i < recordEntryVOS.size(); i++) {
                // Example: totalSettleAmt 100.00 with record entries 30 and 70. The first gets
                // 100.00 × 30 / 100 = 30.00, and the last takes the remaining 70.00, so rounding
                // never changes the total handed on.
                SettleRecordEntryVO recordEntryVO = recordEntryVOS.get(i);
                // 当前回写金额
                BigDecimal recordEntrySettleAmt = totalSettleAmt;
                // 最后一个参数，核销金额等于当前剩余可核销金额，为了解决精度问题带来的数据问题
                if (i == (recordEntryVOS.size() - 1)) {
                    recordEntrySettleAmt = remainingAmt;
                } else {
                    // 按核销明细金额比例分摊
                    recordEntrySettleAmt = totalSettleAmt.multiply(recordEntryVO.getSettleAmt())
                            .divide(entrySettleTotal, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                    // 结算单可核销金额扣除本次已分摊金额
                    remainingAmt = remainingAmt.subtract(recordEntrySettleAmt);
                }
                Map<String, Object> param = new HashMap<>(16);
                param.put("settleRelation", settleRelation);
                // 主单据类型
                param.put("arMainBillEntity", coreBillType);
                // 要处理的主单据行取主单据行信息
                param.put("arMainBillID", coreBillId);
                param.put("arMainBillEntryID", coreBillEntryId);
                param.put("internalAsst", isExistInternal);
                param.put("asstactID", asstactId);
                param.put("settleOrgID", orgId);
                param.put("accessType", "AR");
                param.put("contractID", conBillId);
                param.put("contractEntryID", conBillEntryId);
                // 反核销，需要取反
                param.put("amount", scheme.isSettle() ? recordEntrySettleAmt : recordEntrySettleAmt.negate());
                param.put("ArApBillId", bill.getLong("id"));
                // 添加参数，便于联查核销记录
                param.put("asst_record_id", recordEntryVO.getBillId());
                param.put("asst_record_entryid", recordEntryVO.getBillEntryId());
                param.put("asst_record_entity", recordEntryVO.getBillEntity());
                paramList.add(param);
            }
        } else {
            // 遍历全部明细分录，统计非0金额分录数
            count = 0;
            // Counts with the same test that allocationAmtByPlan applies (e_recamount non-zero),
            // so both agree on which entry is the last non-zero one.
            for (DynamicObject detailEntry : detailColl) {
                if (BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_recamount")) != 0) {
                    count++;
                }
            }
            // 明细分录级剩余核销分配金额，特殊处理尾数
            BigDecimal remainDisDetailAmt = totalSettleAmt;
            // 用于记录同一核销明细对不同主单据行的核销分摊，<核销明细主键，金额>
            Map<Long, BigDecimal> curSettleAmtMap = new HashMap<>(8);
            for (DynamicObject detailEntry : detailColl) {
                // 当前明细分录分摊到的核销金额
                BigDecimal detailSettleAmt = allocationAmtByPlan(detailEntry, bill, remainDisDetailAmt, totalSettleAmt);
                // The remainder passed in is what earlier detail entries have not taken. The last
                // non-zero entry therefore receives exactly the rest.
                remainDisDetailAmt = remainDisDetailAmt.subtract(detailSettleAmt);
                String coreBillType = detailEntry.getString("e_corebilltype");
                Long coreBillId = detailEntry.getLong("corebillid");
                Long coreBillEntryId = detailEntry.getLong("corebillentryid");
                Long conBillId = detailEntry.getLong("e_conbillid");
                Long conBillEntryId = detailEntry.getLong("e_conbillentryid");
                // Entries with no share, with a core type other than the two sales types, or with
                // neither a contract id nor a core id are skipped. Their share has already been
                // taken off the remainder.
                if (BigDecimal.ZERO.compareTo(detailSettleAmt) == 0
                        || (!"sm_salorder".equals(coreBillType)
                        && !"conm_salcontract".equals(coreBillType))
                        || (0 == conBillId && 0 == coreBillId)) {
                    //这里针对销售两个源单
                    continue;
                }
                // 当前参与拆分的核销单行的剩余核销总金额
                BigDecimal remainSettleEntryAmt = detailSettleAmt;

                // 以此入参按照核销单明细分录中的金额拆分比例来更新物料分录金额，并将其作为参数塞入反写请求中
                for (int i = 0; i < recordEntryVOS.size(); i++) {
                    SettleRecordEntryVO recordEntryVO = recordEntryVOS.get(i);
                    BigDecimal entrySettleAmt = recordEntryVO.getSettleAmt();
                    long asstBillEntryId = recordEntryVO.getBillEntryId();
                    // 本次同一个核销明细已分摊到其他单据行的金额总和
                    BigDecimal recordEntryUseAmt = curSettleAmtMap.getOrDefault(asstBillEntryId, BigDecimal.ZERO);
                    // curSettleAmtMap keeps a running total per assistant entry id across detail
                    // entries. The check below uses it to stop one record entry from being handed
                    // out beyond its own settle amount.
                    BigDecimal disposeAmt = detailSettleAmt;
                    // For the last non-zero detail entry (count has reached 0), each record entry
                    // gives what it has left. The amount is negated when its sign differs from the
                    // total's sign.
                    if (count == 0) {
                        // 最后一条非0金额分录，取核销明细剩余可用金额
                        // 若两者方向不一致，则需要取反
                        if (entrySettleAmt.signum() != totalSettleAmt.signum()) {
                            disposeAmt = entrySettleAmt.negate().subtract(recordEntryUseAmt);
                        } else {
                            disposeAmt = entrySettleAmt.subtract(recordEntryUseAmt);
                        }
                    } else {
                        if (i == (recordEntryVOS.size() - 1)) {
                            disposeAmt = remainSettleEntryAmt;
                        } else {
                            // Proportional share of this detail entry's amount, by the record
                            // entry's settle amount over entrySettleTotal, rounded to the bill
                            // currency precision.
                            disposeAmt = detailSettleAmt.multiply(entrySettleAmt)
                                    .divide(entrySettleTotal, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                        }
                    }
                    // Example: record entry 50.00, already used 40.00, share 20.00. Since 20 plus
                    // 40 exceeds 50, the share becomes 50.00 minus 40.00, which is 10.00.
                    if (disposeAmt.abs().add(recordEntryUseAmt.abs()).compareTo(entrySettleAmt.abs()) > 0) {
                        // 本次分摊金额与已分摊金额之和超出核销明细可用金额时，只取剩余可用金额
                        if (totalSettleAmt.signum() != entrySettleAmt.signum()) {
                            // 正负性不一致时，需扣除差额并取反
                            disposeAmt = entrySettleAmt.abs().subtract(recordEntryUseAmt.abs()).negate();
                        } else {
                            // 正负性一致时，扣除差额
                            disposeAmt = entrySettleAmt.subtract(recordEntryUseAmt);
                        }
                    }
                    // The per-detail remainder feeds the last record entry; the map update below
                    // feeds the cap for later detail entries.
                    remainSettleEntryAmt = remainSettleEntryAmt.subtract(disposeAmt);
                    // 记录该核销明细累计已分摊金额
                    curSettleAmtMap.put(asstBillEntryId, disposeAmt.add(recordEntryUseAmt));

                    Map<String, Object> param = new HashMap<>(16);
                    param.put("settleRelation", settleRelation);
                    // 主单据类型
                    param.put("arMainBillEntity", coreBillType);
                    // 要处理的主单据行取主单据行信息
                    param.put("arMainBillID", coreBillId);
                    param.put("arMainBillEntryID", coreBillEntryId);
                    param.put("internalAsst", isExistInternal);
                    param.put("asstactID", asstactId);
                    param.put("settleOrgID", orgId);
                    param.put("accessType", "AR");
                    param.put("contractID", conBillId);
                    param.put("contractEntryID", conBillEntryId);
                    // 反核销，需要取反
                    param.put("amount", scheme.isSettle() ? disposeAmt : disposeAmt.negate());
                    param.put("ArApBillId", bill.getLong("id"));
                    // 添加参数，便于联查核销记录
                    param.put("asst_record_id", recordEntryVO.getBillId());
                    param.put("asst_record_entryid", asstBillEntryId);
                    param.put("asst_record_entity", recordEntryVO.getBillEntity());

                    paramList.add(param);
                }
            }
        }
    }

    /**
     * Shared countdown of non-zero detail lines. It is reset by the caller, then decremented in
     * allocationAmtByPlan, so it reaches 0 on the last non-zero line. It is instance state of the
     * shared INSTANCE, so writeBack is synchronized.
     */
    private int count = 0;

    /**
     * Returns this detail entry's share of allocationAllAmt. Null arguments and zero-amount
     * entries return zero before count is touched.
     */
    private BigDecimal allocationAmtByPlan(DynamicObject detailEntry, DynamicObject bill, BigDecimal remainDisposeAmount,
                                           BigDecimal allocationAllAmt) {
        BigDecimal disposeAmt = BigDecimal.ZERO;
        if (detailEntry == null || bill == null) {
            return disposeAmt;
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        BigDecimal headAmt = bill.getBigDecimal("recamount");
        BigDecimal headUnSettle = bill.getBigDecimal("unsettleamount");
        BigDecimal entryAmt = detailEntry.getBigDecimal("e_recamount");
        if (entryAmt.compareTo(BigDecimal.ZERO) == 0) {
            return disposeAmt;
        }
        count--;
        // 按照分录间的核销金额比例拆分核销金额
        if (headUnSettle.compareTo(headAmt) == 0) {
            // 单据分录上的核销金额直接取，不考虑类型等问题。
            disposeAmt = detailEntry.getBigDecimal("e_settledamt");
        } else if (headUnSettle.compareTo(BigDecimal.ZERO) == 0) {
            // The boundary branches (head fully unsettled above, head fully settled here) return
            // the entry's stored amount and ignore both allocationAllAmt and the remainder.
            disposeAmt = detailEntry.getBigDecimal("e_unsettleamt");
        } else {
            // The last non-zero entry takes remainDisposeAmount. Other entries get a proportional
            // share rounded to the bill currency precision, for example 100.00 × 40 / 160 = 25.00.
            if (count == 0) {
                disposeAmt = remainDisposeAmount;
            } else {
                disposeAmt = allocationAllAmt.multiply(entryAmt)
                        .divide(headAmt, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
            }
        }
        return disposeAmt;
    }

    /**
     * Handles only assistant-side records whose scheme relation is APARSETTLE, skipping istransfer
     * bills. Unlike processCoreBillByArBillMain, its parameters carry no asst_record_* keys.
     */
    protected void processCoreBillByArBillAsst(Map<Long, Boolean> assactInterMap, DynamicObject bill, DynamicObject entry, SettleSchemeVO scheme, SettleRecordVO result, Set<Long> recEntryIdSet) {
        String settleRelation = scheme.getSettleRelation();
        if (result.isMainVo() || bill.getBoolean("istransfer")
            || !SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            // 仅处理非主单、非istransfer单据的应付冲应收核销记录
            return;
        }
        DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("entry");
        // 需要记录核销回写源头的数据产生的参数列表
        List<Map<String, Object>> paramList = scheme.getParamList();
        DynamicObject currency = bill.getDynamicObject("currency");
        // 往来对象、组织、是否内部往来
        Long asstactId = bill.getLong("asstact.id");
        Long orgId = bill.getLong("org.id");
        Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);

        BigDecimal recordEntrySettleAmt = result.getTotalSettleAmt();
        if (1 == scheme.getSettleEntryParam()) {
            if (entry == null) {
                logger.info("processCoreBillByArBillAsst settleEntry==1 but entry==null");
                return;
            }
            String coreBillType = entry.getString("e_corebilltype");
            if (!"sm_salorder".equals(coreBillType) && !"conm_salcontract".equals(coreBillType)) {
                return;
            }
            Long coreBillId = entry.getLong("corebillid");
            Long coreBillEntryId = entry.getLong("corebillentryid");

            Long conBillId = entry.getLong("e_conbillid");
            Long conBillEntryId = entry.getLong("e_conbillentryid");
            Map<String, Object> param = new HashMap<>(16);
            param.put("settleRelation", settleRelation);
            param.put("arMainBillEntity", coreBillType);
            // 要处理的主单据行取主单据行信息
            param.put("arMainBillID", coreBillId);
            param.put("arMainBillEntryID", coreBillEntryId);
            param.put("internalAsst", isExistInternal);
            param.put("asstactID", asstactId);
            param.put("settleOrgID", orgId);
            param.put("accessType", "AR");
            param.put("contractID", conBillId);
            param.put("contractEntryID", conBillEntryId);
            // 获取当前核销发生中零核销/整单确认 对应的核销号的记录数据
            BigDecimal confirmAmt = getConfirmAmt(settleRelation, scheme, recEntryIdSet, result, currency);
            logger.info("processCoreBillByArBillAsst material confirmAmt:" + confirmAmt);
            // The confirmation amount from getConfirmAmt is taken off before the sign is applied.
            // getConfirmAmt returns zero unless the relation is RECSETTLE.
            recordEntrySettleAmt = recordEntrySettleAmt.subtract(confirmAmt);
            // 反核销，需要取反
            param.put("amount", scheme.isSettle() ? recordEntrySettleAmt : recordEntrySettleAmt.negate());
            param.put("ArApBillId", bill.getLong("id"));
            paramList.add(param);
        } else {
            // 遍历全部明细分录，统计非0金额分录数
            count = 0;
            for (DynamicObject detailEntry : detailColl) {
                if (BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_recamount")) != 0) {
                    count++;
                }
            }
            // 明细分录级剩余核销分配金额，特殊处理尾数
            BigDecimal remainDisposeAmount = recordEntrySettleAmt;
            // Same countdown pattern as the main side. Here only zero shares and non-sales core
            // types are skipped; entries with both ids zero still produce a parameter.
            for (DynamicObject detailEntry : detailColl) {
                BigDecimal disposeAmt = allocationAmtByPlan(detailEntry, bill, remainDisposeAmount, recordEntrySettleAmt);
                remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);

                String coreBillType = detailEntry.getString("e_corebilltype");
                Long coreBillId = detailEntry.getLong("corebillid");
                Long coreBillEntryId = detailEntry.getLong("corebillentryid");

                Long conBillId = detailEntry.getLong("e_conbillid");
                Long conBillEntryId = detailEntry.getLong("e_conbillentryid");
                if (BigDecimal.ZERO.compareTo(disposeAmt) == 0
                    || (!"sm_salorder".equals(coreBillType) && !"conm_salcontract".equals(coreBillType))) {
                    continue;
                }
                Map<String, Object> param = new HashMap<>(16);
                param.put("settleRelation", settleRelation);
                param.put("arMainBillEntity", coreBillType);
                // 要处理的主单据行取主单据行信息
                param.put("arMainBillID", coreBillId);
                param.put("arMainBillEntryID", coreBillEntryId);
                param.put("internalAsst", isExistInternal);
                param.put("asstactID", asstactId);
                param.put("settleOrgID", orgId);
                param.put("accessType", "AR");
                param.put("contractID", conBillId);
                param.put("contractEntryID", conBillEntryId);
                // 反核销，需要取反
                param.put("amount", scheme.isSettle() ? disposeAmt : disposeAmt.negate());
                param.put("ArApBillId", bill.getLong("id"));
                paramList.add(param);
            }
        }
    }

    private void processSalOrderParamByArSelf(Map<Long, Boolean> assactInterMap, DynamicObject billInfo,
                                              DynamicObject entryInfo, SettleSchemeVO scheme, SettleRecordVO result, Set<Long> recordIdSet) {
        // Snapshot of the ARSELF parameters already in the scheme's list, taken before this method
        // adds anything. The non-main branch filters this snapshot.
        final List<Map<String, Object>> arSelfParamList =
            scheme.getParamList().stream().filter(param -> SettleRelationEnum.ARSELF.getValue().equals(
            param.get("settleRelation"))).collect(Collectors.toList());
        String settleRelation = result.getSettleRela();
        // Since && binds tighter than ||, this is true in two cases. One is a main record whose
        // own relation is ARSELF. The other is a non-main record without a relation when ARSELF
        // parameters already exist.
        if (SettleRelationEnum.ARSELF.getValue().equals(result.getSettleRela()) && result.isMainVo()
            || result.getSettleRela() == null && !arSelfParamList.isEmpty() && !result.isMainVo()) {
            //核销记录类型是应收自冲，并且是本单
            List<Map<String, Object>> paramList = scheme.getParamList();

            BigDecimal settleAmt = result.getTotalSettleAmt();
            boolean isMainVo = result.isMainVo();
            if (isMainVo) {
                List<SettleRecordEntryVO> recordEntryVOS = result.getEntrys();
                // Keys of the form billId_entryId, one per record entry. The non-main branch later
                // matches against these keys to drop parameters.
                List<String> uniqueEntryKeys = new ArrayList<>(recordEntryVOS.size());
                for (SettleRecordEntryVO entryVO : recordEntryVOS) {
                    uniqueEntryKeys.add(entryVO.getBillId() + "_" + entryVO.getBillEntryId());
                }
                Long settleOrgId = billInfo.getLong("org.id");
                Long asstactId = billInfo.getLong("asstact.id");
                Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);
                DynamicObject currency = billInfo.getDynamicObject("currency");
                // Entry mode here is decided by the record's own settle entry, not by the scheme
                // parameter the other builders use.
                if (1 == result.getSettleEntry()) {
                    if (entryInfo == null) {
                        logger.info("processSalOrderParam settleEntry==1 but entry==null");
                        return;
                    }
                    String coreBillType = entryInfo.getString("e_corebilltype");
                    Long coreBillId = entryInfo.getLong("corebillid");
                    Long coreBillEntryId = entryInfo.getLong("corebillentryid");
                    Long conbillId = entryInfo.getLong("e_conbillid");
                    Long conbillentryid = entryInfo.getLong("e_conbillentryid");
                    String conbillentity = entryInfo.getString("e_conbillentity.number");
                    if (coreBillId == 0 || coreBillEntryId == 0
                        || (!"sm_salorder".equals(coreBillType) && !"conm_salcontract".equals(coreBillType))) {
                        //这里针对销售两个源单
                        return;
                    }
                    Map<String, Object> map = new HashMap<>(8);
                    map.put("settleRelation", settleRelation);
                    map.put("arinternalasst", isExistInternal);
                    map.put("arasstactid", asstactId);
                    map.put("arsettleorgid", settleOrgId);
                    map.put("arMainBillEntity", coreBillType);
                    map.put("soid", coreBillId);
                    map.put("soentryid", coreBillEntryId);
                    map.put("baseqty", BigDecimal.ZERO);
                    //获取当前核销发生中零核销/整单确认 对应的核销号的记录数据
                    BigDecimal confirmAmt = getConfirmAmt(settleRelation, scheme, recordIdSet, result, currency);
                    logger.info("processSalOrderParam material confirmAmt:" + confirmAmt);
                    settleAmt = settleAmt.subtract(confirmAmt);
                    // The sign is the opposite of the other builders: settling gives a negative
                    // amount and reversing a positive one. settleAmt comes straight from the
                    // record, without the reverse-settlement negation that writeBack applies.
                    BigDecimal amount = scheme.isSettle() ? settleAmt.negate() : settleAmt;
                    map.put("amount", amount);
                    map.put("conbillentity", conbillentity);
                    map.put("conbillid", conbillId);
                    map.put("conbillentryid", conbillentryid);
                    map.put("uniqueEntryKeys", uniqueEntryKeys);
                    map.put("ArApBillId", billInfo.getLong("id"));
                    paramList.add(map);
                } else {
                    //按非赠品明细分录分摊
                    DynamicObjectCollection detailColl = billInfo.getDynamicObjectCollection("entry");
                    // Entries with e_ispresent set get no share. The others are split by
                    // e_recamount over the head recamount.
                    List<DynamicObject> detailList = detailColl.stream()
                        .filter(detailEntry -> !detailEntry.getBoolean("e_ispresent")).collect(Collectors.toList());
                    BigDecimal headAmt = billInfo.getBigDecimal("recamount");
                    BigDecimal headUnSettle = billInfo.getBigDecimal("unsettleamount");
                    //获取当前核销发生中零核销/整单确认 对应的核销号的记录数据
                    BigDecimal confirmAmt = getConfirmAmt(settleRelation, scheme, recordIdSet, result, currency);
                    logger.info("processSalOrderParam plan confirmAmt:" + confirmAmt);
                    settleAmt = settleAmt.subtract(confirmAmt);
                    // Adding the confirmation amount back makes the boundary tests treat the
                    // confirmed portion as still unsettled. Example: head 100 with unsettled 0 and
                    // confirmation 30 gives 30, so the proportional branch is used instead of the
                    // fully settled one.
                    headUnSettle = headUnSettle.add(confirmAmt);
                    // A local counter that shadows the count field. It advances only in the
                    // proportional branch.
                    int count = 0;
                    BigDecimal remainDisposeAmount = settleAmt;
                    for (DynamicObject detailEntry : detailList) {
                        BigDecimal entryAmt = detailEntry.getBigDecimal("e_recamount");
                        String coreBillType = detailEntry.getString("e_corebilltype");
                        Long coreBillId = detailEntry.getLong("corebillid");
                        Long coreBillEntryId = detailEntry.getLong("corebillentryid");
                        Long conbillId = detailEntry.getLong("e_conbillid");
                        Long conbillentryid = detailEntry.getLong("e_conbillentryid");
                        String conbillentity = detailEntry.getString("e_conbillentity.number");
                        if (coreBillId == 0 || coreBillEntryId == 0
                            || (!"sm_salorder".equals(coreBillType) && !"conm_salcontract".equals(coreBillType))) {
                            //这里针对销售两个源单
                            continue;
                        }
                        BigDecimal disposeAmt;
                        // 按照分录间的核销金额比例拆分核销金额
                        if (headUnSettle.compareTo(headAmt) == 0) {
                            // 单据分录上的核销金额直接取，不考虑类型等问题。
                            disposeAmt = detailEntry.getBigDecimal("e_settledamt");
                        } else if (headUnSettle.compareTo(BigDecimal.ZERO) == 0) {
                            disposeAmt = detailEntry.getBigDecimal("e_unsettleamt");
                        } else {
                            count++;
                            if (count == detailList.size()) {
                                disposeAmt = remainDisposeAmount;
                            } else {
                                // The proportion keeps 10 decimals before the share is rounded.
                                // For example, 40 / 160 = 0.2500000000 of settleAmt 80.00 gives
                                // 20.00.
                                BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
                                disposeAmt = settleAmt.multiply(proportion).setScale(currency.getInt("amtprecision"),
                                    RoundingMode.HALF_UP);
                                remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);
                            }
                        }
                        //核销时取反
                        disposeAmt = scheme.isSettle() ? disposeAmt.negate() : disposeAmt;
                        Map<String, Object> map = new HashMap<>(8);
                        map.put("settleRelation", settleRelation);
                        map.put("arinternalasst", isExistInternal);
                        map.put("arasstactid", asstactId);
                        map.put("arsettleorgid", settleOrgId);
                        map.put("arMainBillEntity", coreBillType);
                        map.put("soid", coreBillId);
                        map.put("soentryid", coreBillEntryId);
                        map.put("baseqty", BigDecimal.ZERO);
                        map.put("amount", disposeAmt);
                        map.put("conbillentity", conbillentity);
                        map.put("conbillid", conbillId);
                        map.put("conbillentryid", conbillentryid);
                        map.put("uniqueEntryKeys", uniqueEntryKeys);
                        map.put("ArApBillId", billInfo.getLong("id"));
                        paramList.add(map);
                    }
                }
            } else {
                // Non-main side: the key of this record's main line is compared with the keys
                // stored in the main side's ARSELF parameters.
                String uniqueEntryKey = result.getMainBillId() + "_" + result.getMainBillEntryId();
                boolean isNotWriteBack = false;
                DynamicObjectCollection entryCol = billInfo.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entryCol) {
                    Long coreBillId = entry.getLong("corebillid");
                    Long coreBillEntryId = entry.getLong("corebillentryid");
                    // A single entry with both core ids set is enough to mark the bill, after
                    // which matching ARSELF parameters are dropped.
                    if (coreBillId != 0 && coreBillEntryId != 0) {
                        isNotWriteBack = true;
                    }
                }
                //对端单据存在核心单据时，剔除包含当前分录的应收自冲参数
                List<Map<String, Object>> tempParamList = new ArrayList<>(paramList.size());
                for (Map<String, Object> param : arSelfParamList) {
                    List<String> uniqueEntryKeys = (List<String>) param.get("uniqueEntryKeys");
                    if (isNotWriteBack && uniqueEntryKeys.contains(uniqueEntryKey)) {
                        continue;
                    }
                    tempParamList.add(param);
                }
                // The scheme's list is replaced rather than edited in place. Later builders in
                // processCoreBillNewParam therefore append to the new list.
                scheme.setParamList(tempParamList);
            }
        }
    }

    /**
     * Builds rows for PaySettle4ScmcHelper.disposeCoreBillExceptScmc and only produces rows for
     * RECSETTLE and ARPAYSETTLE records. settleAmt arrives already signed, so paidamount is
     * negative on reverse settlement.
     */
    public void processCoreBillParam(List<Map<String, Object>> rowList, DynamicObject bill, BigDecimal settleAmt,
                                     DynamicObject entry, SettleSchemeVO scheme, SettleRecordVO result,
                                     Set<Long> recEntryIdSet) {
        String settleRelation = result.getSettleRela();
        if (!(SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)
            || SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation))) {
            // 仅处理这两种核销关系
            return;
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        if (1 == result.getSettleEntry()) {
            if (entry == null) {
                return;
            }
            String corebillType = entry.getString("e_corebilltype");
            String corebillNo = entry.getString("e_corebillno");

            long corebillId = entry.getLong("corebillid");

            // Entries lacking a core id, core type or core number produce no row.
            if (corebillId == 0 || ObjectUtils.isEmpty(corebillType) || ObjectUtils.isEmpty(corebillNo)) {
                return;
            }
            Map<String, Object> row = new HashMap<>();
            row.put("mainbilltype", corebillType);
            row.put("mainbillid", corebillId);
            row.put("mainbillentryid", entry.getLong("corebillentryid"));
            row.put("apbillid", bill.getLong("id"));
            row.put("apbillentryid", entry.getLong("id"));
            // 币别主键、组织主键
            row.put("currencyid", currency.getLong("id"));
            row.put("orgid", bill.getLong("org.id"));
            // 客户、供应商
            row.put("asstactid", bill.getLong("asstact.id"));
            // 往来类型
            row.put("asstacttype", bill.getString("asstacttype"));
            // 已付金额
            BigDecimal confirmAmt = getConfirmAmt(settleRelation, scheme, recEntryIdSet, result, currency);
            // The confirmation amount has the same sign as settleAmt, since getConfirmAmt negates
            // it on reverse. The subtraction therefore works in both directions: 100 minus 30
            // gives 70 on settle, and -100 minus -30 gives -70 on reverse.
            settleAmt = settleAmt.subtract(confirmAmt);
            row.put("paidamount", settleAmt);
            // 确认标记，通用字段
            row.put("confirmlogo", Boolean.FALSE);
            rowList.add(row);
        } else {
            // 遍历全部明细分录，并根据核销金额的分摊比例更新此次的可回写上游单据金额
            DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("entry");
            BigDecimal headAmt = bill.getBigDecimal("recamount");
            BigDecimal headUnSettle = bill.getBigDecimal("unsettleamount");
            BigDecimal confirmAmt = getConfirmAmt(settleRelation, scheme, recEntryIdSet, result, currency);
            settleAmt = settleAmt.subtract(confirmAmt);
            // As in the ARSELF builder, the head's unsettled amount is raised by the confirmation
            // amount before the boundary tests.
            headUnSettle = headUnSettle.add(confirmAmt);
            int count = 0;
            BigDecimal remainDisposeAmount = settleAmt;
            for (DynamicObject detailEntry : detailColl) {
                BigDecimal entryAmt = detailEntry.getBigDecimal("e_recamount");
                String corebillType = detailEntry.getString("e_corebilltype");
                String corebillNo = detailEntry.getString("e_corebillno");
                long corebillId = detailEntry.getLong("corebillid");
                if (corebillId == 0 || ObjectUtils.isEmpty(corebillType) || ObjectUtils.isEmpty(corebillNo)) {
                    // 没有核心单据标识和核心单据号的数据不回写上游核心类单据
                    continue;
                }
                BigDecimal disposeAmt;
                // wbHead has already run but the entries are not yet updated. For a bill moved by
                // this record alone, a head now fully unsettled means the reversal releases each
                // entry's current settled amount. A head now fully settled means the settlement
                // consumes each entry's current unsettled amount.
                if (headUnSettle.compareTo(headAmt) == 0) {
                    // 单据上全未核销的状态下，核销金额跟随单据分录金额来
                    disposeAmt = scheme.isSettle() ? detailEntry.getBigDecimal("e_settledamt") :
                        detailEntry.getBigDecimal("e_settledamt").negate();
                } else if (headUnSettle.compareTo(BigDecimal.ZERO) == 0) {
                    // 单据上已全核销的状态下，核销金额跟随单据分录金额来
                    disposeAmt = scheme.isSettle() ? detailEntry.getBigDecimal("e_unsettleamt") :
                        detailEntry.getBigDecimal("e_unsettleamt").negate();
                } else {
                    // 整单已部分核销，按照分录金额比例拆分核销金额
                    count++;
                    if (count == detailColl.size()) {
                        // 最后一行，以前面所有行扣减剩余金额为准
                        disposeAmt = remainDisposeAmount;
                    } else {
                        // 按分录金额占单据金额的比例计算本次核销对上游核心类的影响金额
                        BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
                        // Example: headAmt 200.00, entry 50.00, settleAmt 80.00. The proportion
                        // 0.2500000000 gives a share of 20.00 at precision 2, and that share is
                        // taken off the remainder.
                        disposeAmt = settleAmt.multiply(proportion)
                            .setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                        remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);
                    }
                }
                Map<String, Object> row = new HashMap<>();
                row.put("mainbilltype", corebillType);
                row.put("mainbillid", corebillId);
                row.put("mainbillentryid", detailEntry.getLong("corebillentryid"));
                row.put("apbillid", bill.getLong("id"));
                row.put("apbillentryid", detailEntry.getLong("id"));
                // 币别主键、组织主键
                row.put("currencyid", currency.getLong("id"));
                row.put("orgid", bill.getLong("org.id"));
                // 客户、供应商
                row.put("asstactid", bill.getLong("asstact.id"));
                // 往来类型
                row.put("asstacttype", bill.getString("asstacttype"));
                // 已付金额
                row.put("paidamount", disposeAmt);
                // 确认标记，通用字段
                row.put("confirmlogo", Boolean.FALSE);
                rowList.add(row);
            }
        }
    }

    /**
     * Returns the part of a RECSETTLE record that belongs to entries listed in recEntryIdSet. The
     * result is signed like the write-back amount: positive on settle, negative on reverse.
     */
    private BigDecimal getConfirmAmt(String settleRelation, SettleSchemeVO scheme, Set<Long> recEntryIdSet,
                                     SettleRecordVO result, DynamicObject currency) {
        // 计算当前已核销金额中包含的零核销/整单确认的金额
        BigDecimal confirmAmt = BigDecimal.ZERO;
        if (!SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            // 仅处理收款核销
            return confirmAmt;
        }
        List<SettleRecordEntryVO> entrys = result.getEntrys();
        // Only the first record entry's currency is compared with the bill's currency, and the
        // record must have at least one entry.
        if (entrys.get(0).getCurrencyId() != currency.getLong("id")) {
            // 若核销记录分录上的币别跟待处理的核心单据上的币别不一致时，直接放空
            return confirmAmt;
        }
        // Example: record entries of 60 and 40 where only the 40 entry's id is in the set give 40,
        // or -40 on reverse.
        for (SettleRecordEntryVO entry : entrys) {
            long billEntryId = entry.getBillEntryId();
            if (recEntryIdSet.contains(billEntryId)) {
                // 累加零核销/整单确认的分录金额
                confirmAmt = confirmAmt.add(entry.getSettleAmt());
            }
        }
        return scheme.isSettle() ? confirmAmt : confirmAmt.negate();
    }

    /**
     * 回写处理计提转坏账单据对应的坏账准备单
     *
     * @param periodBills 有坏账准备的应收单据
     */
    private void disposeReserveBill(List<DynamicObject> periodBills) {
        // Bills keyed by id. The reserve bills are matched back to them through sourcebillid.
        Map<Long, DynamicObject> needReverseBillMap = new HashMap<>(1);
        for (DynamicObject wbAfterBill : periodBills) {
            needReverseBillMap.put(wbAfterBill.getLong("id"), wbAfterBill);
        }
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
            // 未结算金额、未结算本位币金额更新
            initReserve.set("unsettleamt", bill.getBigDecimal("unsettleamount"));
            // The amounts are copied from the bill after this call's write-back, so the reserve
            // follows the bill's new unsettled state.
            BigDecimal unSettleLocAmt = bill.getBigDecimal("unsettlelocalamt");
            initReserve.set("unsettlelocalamt", unSettleLocAmt);
            // 根据坏账准备金额、未结算本位币金额重新计算坏账比率
            int precision = bill.getBigDecimal("exchangerate").scale();
            // The rate's precision follows the scale of the bill's exchange rate. Example: reserve
            // 50.00, unsettled local 200.00, rate scale 4. 50 / 200 at scale 6 is 0.250000, times
            // 100 is 25.000000, stored as 25.0000. Zero unsettled local gives rate 0 instead of
            // dividing.
            if (unSettleLocAmt.compareTo(BigDecimal.ZERO) != 0) {
                initReserve.set("referencerate", initReserve.getBigDecimal("baddebtreserveamt")
                    .divide(initReserve.getBigDecimal("unsettlelocalamt"), 2 + precision, RoundingMode.HALF_UP)
                    .multiply(new BigDecimal("100")).setScale(precision, RoundingMode.HALF_UP));
            } else {
                initReserve.set("referencerate", BigDecimal.ZERO);
            }
        }
        // All matched reserve bills are saved in one batch after every one of them has been
        // updated.
        SaveServiceHelper.save(initReserves);
    }

    /**
     * Only RECSETTLE batches, judged by the first record, fill the set. For other relations it
     * stays empty, and getConfirmAmt returns zero for those relations anyway.
     */
    private Set<Long> getConfirmRecSet(List<SettleRecordVO> voList) {
        // 零核销/整单确认 对应的收款单分录 entry.id
        Set<Long> idSet = new HashSet<>(64);
        String settleRela = voList.get(0).getSettleRela();
        if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRela)) {
            for (SettleRecordVO result : voList) {
                List<SettleRecordEntryVO> entrys = result.getEntrys();
                for (SettleRecordEntryVO entry : entrys) {
                    // idSet first holds the record entries' bill ids, which are cas_recbill ids
                    // used as the query filter. It is then cleared and refilled with cas_recbill
                    // entry ids.
                    idSet.add(entry.getBillId());
                }
            }
            // The first query takes entries of bills with confirmlogo set whose core type is
            // sm_salorder. The second takes entries with e_matchselltag set. Their union,
            // de-duplicated by the set, is returned.
            DynamicObjectCollection recColl = QueryServiceHelper.query("cas_recbill", "entry.id",
                new QFilter[] {
                    new QFilter("id", "in", idSet),
                    new QFilter("confirmlogo", "=", Boolean.TRUE),
                    new QFilter("entry.e_corebilltype", "=", "sm_salorder")
                });
            //分录匹配销售标记为是的收款分录
            DynamicObjectCollection recScmColl = QueryServiceHelper.query("cas_recbill",
                "entry.id", new QFilter[] {
                    new QFilter("id", "in", idSet),
                    new QFilter("entry.e_matchselltag", "=", Boolean.TRUE)});
            recColl.addAll(recScmColl);
            // Must be cleared before refilling, or the bill ids used as the filter would stay
            // mixed in with the entry ids.
            idSet.clear();
            for (DynamicObject rec : recColl) {
                idSet.add(rec.getLong("entry.id"));
            }
            logger.info("getConfirmRecSet idSet:" + idSet);
        }
        return idSet;
    }

    /**
     * The status comes from the detail entries. It is settled when every entry has zero unsettled
     * amount (also when there are no entries), unsettle when every entry has zero settled amount,
     * and partsettle otherwise. Example: unsettled 0 and 20 with settled 50 and 0 give partsettle.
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
        // Reached only when at least one entry still has an unsettled amount.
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

}
