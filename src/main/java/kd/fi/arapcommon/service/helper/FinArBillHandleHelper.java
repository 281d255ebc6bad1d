/*
 * Prepares receivable finance bills (entity "ar_finarbill") for settlement and writes settlement
 * results back to them. The selector builders and load feed the VO converter. The batch dispose
 * methods check bill status, then route each settle record to either the FinArSettleWBService
 * write-back or the factory-built ISettleWriteBacker, based on the bill's settleversion and two
 * configuration flags. The detail-param methods rewrite the in-memory unsettle amounts of the
 * entry or plan rows before settlement runs, and they throw KDBizException when the requested
 * amounts do not fit. No state is shared except the logger.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.settle.FinSettleWriteBackerFactory;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.settle.convert.FinArSettleVOConverter;
import kd.fi.arapcommon.service.settle.writeback.ISettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.SettleWriteBackerParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.settle.FinArSettleWBService;

/**
 * 应收单处理Helper
 */
public class FinArBillHandleHelper {
    /**
     * Used only to record the routing flag and the old/new list sizes during dispatch.
     */
    private static final Log logger = LogFactory.getLog(FinArBillHandleHelper.class);

    /**
     * Builds the field list for a full settlement load: header fields, "entry" row fields, and
     * "planentity" row fields, so that either row set can be chosen by settleModel later. The size
     * 64 is only an initial capacity.
     */
    public static List<String> getSelector() {
        List<String> selector = new ArrayList<>(64);
        selector.add("id");
        selector.add("org");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("duedate");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("asstactname");
        selector.add("billtype");
        selector.add("unsettleamount");
        selector.add("quotation");
        selector.add("exchangerate");
        selector.add("recamount");
        selector.add("currency");
        selector.add("isperiod");
        selector.add("payproperty");
        selector.add("basecurrency");
        selector.add("settleamount");
        selector.add("settlelocalamt");
        selector.add("billstatus");
        selector.add("settleversion");
        selector.add("entry.id");
        selector.add("entry.seq");
        selector.add("entry.e_recamount");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unsettleamt");
        selector.add("entry.e_settledamt");
        selector.add("entry.e_corebillno");
        selector.add("entry.e_corebillentryseq");
        selector.add("entry.e_srcid");
        selector.add("entry.e_srcentryid");
        selector.add("entry.corebillid");
        selector.add("entry.corebillentryid");
        selector.add("entry.e_unlockamt");
        selector.add("entry.e_lockedamt");
        selector.add("entry.e_fixlockedamt");
        selector.add("planentity.id");
        selector.add("planentity.planduedate");
        selector.add("planentity.plansettletype");
        selector.add("planentity.planpricetax");
        selector.add("planentity.unplanlockamt");
        selector.add("planentity.planlockedamt");
        selector.add("planentity.unplansettleamt");
        selector.add("planentity.plansettledamt");
        selector.add("planentity.e_fixsettleedamt");
        selector.add("planentity.p_sourcebillid");
        selector.add("planentity.p_sourcebillentryid");

        // Extension keys registered for ar_finarbill are read on every call and appended after the
        // fixed fields, so configured extension data is loaded with the bill.
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_finarbill");
        keys.forEach(v -> selector.add(v.getBillKey()));
        return selector;
    }

    /**
     * Smaller field list for lock write-back. It carries the amount, currency, settle version and
     * premium amount, plus the locked, unlocked and split-dimension fields of both row sets.
     */
    public static List<String> getLockWBSelector() {
        List<String> selector = new ArrayList<>(12);
        selector.add("id");
        selector.add("org");
        selector.add("recamount");// 金额
        selector.add("currency");// 币别
        selector.add("settleversion");// 结算版本
        selector.add("premiumamt");// 溢收金额
        selector.add("entry.e_recamount");
        selector.add("entry.e_unlockamt");
        selector.add("entry.e_lockedamt");
        selector.add("entry.e_fixlockedamt");
        selector.add("entry.e_splitdimensionid");
        selector.add("planentity.planpricetax");
        selector.add("planentity.unplanlockamt");
        selector.add("planentity.planlockedamt");
        selector.add("planentity.p_splitdimensionid");
        return selector;
    }

    /**
     * Adds a billstatus <> "A" condition to the caller's filters, so bills in that status are
     * never returned. It loads with getSelector fields, ordered by createtime.
     */
    public static DynamicObject[] load(QFilter[] filter) {
        QFilter billStatusFilter = new QFilter("billstatus", "<>", "A");
        filter = (QFilter[])ArrayUtils.addAll(filter, new QFilter[]{billStatusFilter});
        // The createtime order means earlier-created bills come first, which in turn sets the
        // order the converter receives them in.
        return BusinessDataServiceHelper.load("ar_finarbill", String.join(",", getSelector()), filter, "createtime");
    }

    /**
     * Main-side and assistant-side bills both go through the same convert2VO call. Only the
     * transfer and premium variants use separate converter methods.
     */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        return FinArSettleVOConverter.convert2VO(mains, scheme);
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts, SettleSchemeVO scheme) {
        return FinArSettleVOConverter.convert2VO(assts, scheme);
    }

    public static List<BillSettleVO> getAsstListVOForTransfer(DynamicObject[] assts, SettleSchemeVO scheme) {
        return FinArSettleVOConverter.convert2VOForTransfer(assts, scheme);
    }

    public static List<BillSettleVO> getAsstListVOForPrem(DynamicObject[] assts, SettleSchemeVO scheme) {
        return FinArSettleVOConverter.convert2VOForPrem(assts, scheme);
    }

    /**
     * Single-record form of batchDisposeByMainBill, wrapped in a one-element list so both follow
     * the same routing.
     */
    public static void disposeByMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
        List<SettleRecordVO> voList = new ArrayList<>(1);
        voList.add(result);
        batchDisposeByMainBill(voList, scheme);
    }

    /**
     * Only id, org, settleversion, billstatus and billno are loaded, because routing needs nothing
     * else. The map is keyed by bill id, so several records for one bill share one version.
     */
    public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        Set<Long> billIdSet = voList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
        DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill", "id,org,settleversion,billstatus,billno", new QFilter[]{new QFilter("id", "in", billIdSet)});
        Map<Long, String> billVersion = new HashMap<>(8);
        for (DynamicObject bill : arBills) {
            String billstatus = bill.getString("billstatus");
            String billno = bill.getString("billno");
            // During an unsettle by write-off, any loaded bill whose status is not "C" aborts the
            // whole batch before either write-back path runs.
            if (scheme.isUnSettleByWriteOff() && !"C".equals(billstatus)) {
                throw new KDBizException(ResManager.loadKDString("反结算失败，财务应收单：%s的单据状态不为已审核。", "FinArBillHandleHelper_4", "fi-arapcommon", new Object[]{billno}));
            }
            billVersion.put(bill.getLong("id"), bill.getString("settleversion"));
        }
        List<SettleRecordVO> oldList = new ArrayList<>(8);
        List<SettleRecordVO> newList = new ArrayList<>(8);
        // At least one bill must be found. The org of the first loaded bill decides the org flag
        // for every record in the batch.
        boolean allowNewSettleByOrg = SettleVersionServiceHelper.isAllowNewSettleByOrg(arBills[0].getLong("org.id"));
        boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();
        logger.info("FinArBillHandleHelper.batchDisposeByMainBill newCustomerUseNewSettle:" + newCustomerUseNewSettle);

        // Routing order: the global new-customer flag sends everything to the new path. Otherwise,
        // version "0" goes to the old path, any other version follows the org flag, and a bill
        // missing from the map (null version) also follows the org flag. For example, with the
        // global flag false, version "1" and the org flag true, the record goes to newList.
        for (SettleRecordVO vo : voList) {
            long mainBillId = vo.getMainBillId();
            String version = billVersion.get(mainBillId);
            if (newCustomerUseNewSettle) {
                newList.add(vo);
            } else if ("0".equals(version)) {
                oldList.add(vo);
            } else if (allowNewSettleByOrg) {
                newList.add(vo);
            } else {
                oldList.add(vo);
            }
        }

        logger.info("FinArBillHandleHelper.batchDisposeByMainBill oldList.size:" + oldList.size() + ",newList.size:" + newList.size());
        // Old-path records are written back in one call. Empty lists are skipped, so a batch may
        // trigger one path, both, or neither.
        if (oldList.size() > 0) {
            FinArSettleWBService.INSTANCE.writeBack(oldList, scheme);
        }
        if (newList.size() > 0) {
            // initParam must run before writeBackAsMain so the writer knows the scheme and entity
            // "ar_finarbill".
            ISettleWriteBacker finArSettleWriteBacker = FinSettleWriteBackerFactory.getFinArSettleWriteBacker(scheme);
            finArSettleWriteBacker.initParam(new SettleWriteBackerParam(scheme, "ar_finarbill"));
            finArSettleWriteBacker.writeBackAsMain(newList);
        }
    }

    /**
     * Assistant-side entry point. It passes the whole list through unchanged.
     */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        batchDisposeByAsstBill(entryList, scheme);
    }

    /**
     * Mirrors batchDisposeByMainBill, but bill ids come from the entry VOs. Old-path records use
     * writeBackAsst and new-path records use writeBackAsAsst. The status check and the first-bill
     * org rule are the same.
     */
    public static void batchDisposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        Set<Long> billIdSet = entryList.stream().map(SettleRecordEntryVO::getBillId).collect(Collectors.toSet());
        DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill", "id,org,settleversion,billstatus,billno", new QFilter[]{new QFilter("id", "in", billIdSet)});
        Map<Long, String> billVersion = new HashMap<>(8);
        for (DynamicObject bill : arBills) {
            String billstatus = bill.getString("billstatus");
            String billno = bill.getString("billno");
            if (scheme.isUnSettleByWriteOff() && !"C".equals(billstatus)) {
                throw new KDBizException(ResManager.loadKDString("反结算失败，财务应收单：%s的单据状态不为已审核。", "FinArBillHandleHelper_4", "fi-arapcommon", new Object[]{billno}));
            }
            billVersion.put(bill.getLong("id"), bill.getString("settleversion"));
        }
        List<SettleRecordEntryVO> oldList = new ArrayList<>(8);
        List<SettleRecordEntryVO> newList = new ArrayList<>(8);
        // The org of the first loaded bill decides the org flag for the whole batch, so arBills
        // must not be empty.
        boolean allowNewSettleByOrg = SettleVersionServiceHelper.isAllowNewSettleByOrg(arBills[0].getLong("org.id"));
        boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();
        logger.info("FinArBillHandleHelper.batchDisposeByAsstBill newCustomerUseNewSettle:" + newCustomerUseNewSettle);

        // Same precedence as the main side: global flag, then version "0", then org flag. Several
        // entries of one bill share that bill's version.
        for (SettleRecordEntryVO vo : entryList) {
            long billId = vo.getBillId();
            String version = billVersion.get(billId);
            if (newCustomerUseNewSettle) {
                newList.add(vo);
            } else if ("0".equals(version)) {
                oldList.add(vo);
            } else if (allowNewSettleByOrg) {
                newList.add(vo);
            } else {
                oldList.add(vo);
            }
        }

        logger.info("FinArBillHandleHelper.batchDisposeByAsstBill oldList.size:" + oldList.size() + ",newList.size:" + newList.size());
        if (oldList.size() > 0) {
            FinArSettleWBService.INSTANCE.writeBackAsst(oldList, scheme);
        }
        if (newList.size() > 0) {
            ISettleWriteBacker finArSettleWriteBacker = FinSettleWriteBackerFactory.getFinArSettleWriteBacker(scheme);
            finArSettleWriteBacker.initParam(new SettleWriteBackerParam(scheme, "ar_finarbill"));
            finArSettleWriteBacker.writeBackAsAsst(newList);
        }
    }

    /**
     * @param billEntryId 单据体Id
     * @param amt 已锁定金额（即要锁定或解锁金额）
     * @param isTransfer 是否结转，true解锁转结算，false结算转解锁
     */
    @Deprecated
    public static void disposeLockedAmt(long billEntryId, BigDecimal amt, Boolean isTransfer){
        // The current user and the current time are written to the modifier columns of the updated
        // row.
        long modifierId = RequestContext.get().getCurrUserId();
        Date modifyTime = Date.from(Instant.now());

        // update t_ar_finarbillentry
        String entrySql = "update t_ar_finarbillentry ";
        // Boxed Boolean: a null isTransfer throws NullPointerException on unboxing. With true, amt
        // moves from unlocked to locked. For example, locked 100 and unlocked 50 with amt 30
        // become 130 and 20. With false, the move goes the other way.
        if (isTransfer) {
            entrySql += " set flockedamt = flockedamt+?,funlockamt = funlockamt-?,fmodifierid = ?,fmodifytime = ?";
        } else {
            entrySql += " set flockedamt = flockedamt-?,funlockamt = funlockamt+?,fmodifierid = ?,fmodifytime = ?";
        }
        entrySql += " where fentryid=?";
        // amt is bound twice, once for each column, so the two columns always change by the same
        // magnitude in opposite directions. Their sum stays unchanged.
        Object[] entryParam = {amt, amt, modifierId, modifyTime, billEntryId};
        // Runs on the DBRouteConst.AP route and updates only the entry row matched by fentryid.
        // Header amounts are not touched, and there is no check that amounts stay non-negative.
        DB.execute(DBRouteConst.AP, entrySql, entryParam);
    }

    /**
     * @param billEntryId 单据体Id
     * @param amt 已锁定金额（即要锁定或解锁金额）
     * @param isTransfer 是否结转，true解锁转结算，false结算转解锁
     */
    @Deprecated
    public static void disposeLockedAmt(long billId, long billEntryId, BigDecimal amt, Boolean isTransfer){
        // Same amount move as the single-id overload, but the update runs under a sharding hint on
        // t_ar_finarbill with fid equal to billId, so it is routed by the bill id.
        long modifierId = RequestContext.get().getCurrUserId();
        Date modifyTime = Date.from(Instant.now());

        // shard by AP/AR单 id
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ar_finarbill",
                new HintCondition[]{new HintCondition("fid", FilterType.eq, billId)})) {
            // update t_ar_finarbillentry
            String entrySql = "update t_ar_finarbillentry ";
            // A null isTransfer fails here on unboxing, as in the other overload.
            if (isTransfer) {
                entrySql += " set flockedamt = flockedamt+?,funlockamt = funlockamt-?,fmodifierid = ?,fmodifytime = ?";
            } else {
                entrySql += " set flockedamt = flockedamt-?,funlockamt = funlockamt+?,fmodifierid = ?,fmodifytime = ?";
            }
            // The fid condition restricts the update to the given entry within the given bill.
            entrySql += " where fentryid=? and fid=?";
            Object[] entryParam = {amt, amt, modifierId, modifyTime, billEntryId, billId};
            // Executes inside the try-with-resources block, so the sharding hint is active for
            // this statement and closed right after it.
            DB.execute(DBRouteConst.AP, entrySql, entryParam);
        }
    }

    /**
     * settleModel 1 works on "entry" rows and any other value on "planentity" rows. In by-head
     * mode the bill total is spread over rows in order. In by-entry mode, unlisted rows are
     * dropped and listed rows get their requested totals. Any other detail type leaves the bills
     * unchanged.
     */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        if (SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType())) {
            for (DynamicObject bill : bills) {
                // Detail params are matched to the bill by id. Params whose bill is not in the
                // array are ignored.
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().filter((settleDetailParam) -> {
                    return settleDetailParam.getBillId() == bill.getLong("id");
                }).collect(Collectors.toList());
                BigDecimal billSettleAmt = BigDecimal.ZERO;
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getArEntryKey(settleModel));
                // Sums all requested amounts for this bill. For example, params of 100 and 50 give
                // a billSettleAmt of 150 to allocate.
                for (SettleDetailParam billSettleDetailParam : billSettleDetailParams) {
                    BigDecimal settleAmt = billSettleDetailParam.getSettleAmt();
                    billSettleAmt = billSettleAmt.add(settleAmt);
                }

                // 按分录顺序分摊表头指定的结算金额
                for (DynamicObject entry : entrys) {
                    BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleModel));
                    // A row takes part only if its unlocked amount is non-zero and has the same
                    // sign as the remaining amount (product >= 0). Once the remainder reaches
                    // zero, every later row gets zero.
                    if (entryUnLockAmt.compareTo(BigDecimal.ZERO) != 0 && entryUnLockAmt.multiply(billSettleAmt).compareTo(BigDecimal.ZERO) >= 0) {
                        // Rows are filled up to their unlocked amount in collection order.
                        // Example: total 150 with unlocked 100, 80, 50 gives 100, 50 and 0,
                        // leaving remainder 0. A row with unlocked -20 against a positive total
                        // gets 0.
                        if (billSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
                            entry.set(getArEntryUnSettleKey(settleModel), entryUnLockAmt);
                            billSettleAmt = billSettleAmt.subtract(entryUnLockAmt);
                        } else {
                            entry.set(getArEntryUnSettleKey(settleModel), billSettleAmt);
                            billSettleAmt = BigDecimal.ZERO;
                        }
                    } else {
                        entry.set(getArEntryUnSettleKey(settleModel), BigDecimal.ZERO);
                    }
                }

                // A leftover amount means the rows could not absorb the request. For example, a
                // total of 250 against unlocked 100 and 80 leaves 70 and throws. Earlier bills in
                // the array stay modified in memory.
                if (billSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(ResManager.loadKDString("单据%s的允许结算金额小于指定的结算金额，请检查。", "FinArBillHandleHelper_0", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                }
            }
        } else if (SettleDetailTypeEnum.BYENTRY.getValue().equals(param.getSettleDetailType())) {
            // Entry ids from every detail param are pooled into one set. A row is kept if its id
            // appears in any param, whatever bill that param names.
            Set<Long> billEntryIdSet = detailParamList.stream().map(SettleDetailParam::getBillEntryId).collect(Collectors.toSet());

            for (DynamicObject bill : bills) {
                long id = bill.getLong("id");
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().filter((settleDetailParam) -> {
                    return settleDetailParam.getBillId() == id;
                }).collect(Collectors.toList());
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getArEntryKey(settleModel));

                // Iterates from the end so that removing row i does not shift rows not yet
                // visited.
                for (int i = entrys.size() - 1; i >= 0; --i) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    // For refunds by BOTP, the current unsettle amount is the limit. Otherwise the
                    // unlocked amount is the limit.
                    BigDecimal entryUnLockAmt = entry.getBigDecimal(param.isRefundByBotp() ? getArEntryUnSettleKey(settleModel) : getArEntryUnLockKey(settleModel));
                    if (!billEntryIdSet.contains(entryId)) {
                        // Removing unrequested rows from the loaded collection means later
                        // settlement sees only the rows the caller named.
                        entrys.remove(i);
                    } else {
                        BigDecimal totalSettleAmt = BigDecimal.ZERO;
                        // Several params for the same row accumulate into one total.
                        for (SettleDetailParam settleDetailParam : billSettleDetailParams) {
                            long billId = settleDetailParam.getBillId();
                            long billEntryId = settleDetailParam.getBillEntryId();
                            if (id == billId && entryId == billEntryId) {
                                BigDecimal settleAmt = settleDetailParam.getSettleAmt();
                                // Each requested amount must not have the opposite sign of the
                                // row's limit. For example, a limit of 80 with a request of -10
                                // throws.
                                if (entryUnLockAmt.multiply(settleAmt).compareTo(BigDecimal.ZERO) < 0) {
                                    throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额与单据分录的未结算金额方向不一致，请检查。", "FinArBillHandleHelper_1", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                                }

                                totalSettleAmt = totalSettleAmt.add(settleAmt);
                            }
                        }

                        // Magnitudes are compared, so this works for negative rows too. For
                        // example, a limit of 80 with requests of 50 and 40 totals 90 and throws.
                        if (totalSettleAmt.abs().subtract(entryUnLockAmt.abs()).compareTo(BigDecimal.ZERO) > 0) {
                            throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额不能大于单据分录的可结算金额，请检查。", "FinArBillHandleHelper_2", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                        }

                        // Overwrites the loaded unsettle field with the requested total, which
                        // later steps then read as this row's settle amount.
                        entry.set(getArEntryUnSettleKey(settleModel), totalSettleAmt);
                    }
                }
            }
        }

    }

    /**
     * Claim variant. It always works by entry whatever the detail type, and it limits each row by
     * both its locked amount and its current unsettle amount. The sign is still checked against
     * the unlocked amount.
     */
    public static void processBillByDetailParam4Claim(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        Set<Long> billEntryIdSet = detailParamList.stream().map(SettleDetailParam::getBillEntryId).collect(Collectors.toSet());

        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().filter((settleDetailParam) -> {
                return settleDetailParam.getBillId() == id;
            }).collect(Collectors.toList());
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getArEntryKey(settleModel));

            for(int i = entrys.size() - 1; i >= 0; --i) {
                DynamicObject entry = entrys.get(i);
                long entryId = entry.getLong("id");
                // All three amounts are read before the keep-or-remove decision, although only
                // kept rows use them.
                BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleModel));
                BigDecimal entryLockAmt = entry.getBigDecimal(getArEntryLockKey(settleModel));
                BigDecimal entryUnSettleAmt = entry.getBigDecimal(getArEntryUnSettleKey(settleModel));
                // Rows not named by any detail param are removed from the in-memory collection, as
                // in the by-entry branch.
                if (!billEntryIdSet.contains(entryId)) {
                    entrys.remove(i);
                } else {
                    BigDecimal totalSettleAmt = BigDecimal.ZERO;

                    for (SettleDetailParam settleDetailParam : billSettleDetailParams) {
                        long billId = settleDetailParam.getBillId();
                        long billEntryId = settleDetailParam.getBillEntryId();
                        if (id == billId && entryId == billEntryId) {
                            BigDecimal settleAmt = settleDetailParam.getSettleAmt();
                            // A request with the opposite sign of the unlocked amount is rejected.
                            // An unlocked amount of zero accepts either sign.
                            if (entryUnLockAmt.multiply(settleAmt).compareTo(BigDecimal.ZERO) < 0) {
                                throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额与单据分录的未结算金额方向不一致，请检查。", "FinArBillHandleHelper_1", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                            }
                            totalSettleAmt = totalSettleAmt.add(settleAmt);
                        }
                    }

                    // First limit: the locked amount. For example, locked 60 with a request of 70
                    // throws here, even if the unsettle amount is 100.
                    if (totalSettleAmt.abs().subtract(entryLockAmt.abs()).compareTo(BigDecimal.ZERO) > 0) {
                        throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额不能大于单据分录的已锁定金额，请检查。", "FinArBillHandleHelper_3", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                    }

                    // Second limit: the loaded unsettle amount. Both checks use magnitudes, so a
                    // request must fit under the smaller of the two.
                    if (totalSettleAmt.abs().subtract(entryUnSettleAmt.abs()).compareTo(BigDecimal.ZERO) > 0) {
                        throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额不能大于单据分录的可结算金额，请检查。", "FinArBillHandleHelper_2", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                    }

                    // The unsettle field now holds the claimed total instead of the loaded value.
                    entry.set(getArEntryUnSettleKey(settleModel), totalSettleAmt);
                }
            }
        }

    }

    /**
     * Chooses the row collection: settleModel 1 means "entry", and any other value means
     * "planentity".
     */
    private static String getArEntryKey(int settleEntryParam) {
        return 1 == settleEntryParam ? "entry" : "planentity";
    }

    /**
     * Unsettle amount field of the chosen row set. Both detail-param methods write their results
     * here.
     */
    private static String getArEntryUnSettleKey(int settleEntryParam) {
        return 1 == settleEntryParam ? "e_unsettleamt" : "unplansettleamt";
    }

    /**
     * Unlocked amount field of the chosen row set. It is the default limit and sign reference.
     */
    private static String getArEntryUnLockKey(int settleEntryParam) {
        return 1 == settleEntryParam ? "e_unlockamt" : "unplanlockamt";
    }

    /**
     * Locked amount field of the chosen row set. Only the claim variant reads it.
     */
    private static String getArEntryLockKey(int settleEntryParam) {
        return 1 == settleEntryParam ? "e_lockedamt" : "planlockedamt";
    }
}
