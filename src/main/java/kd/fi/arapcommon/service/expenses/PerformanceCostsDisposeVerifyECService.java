/*
 * Shares the sales fee amounts recorded against outbound sales entries onto revenue confirmation
 * entries, in proportion to verified base quantity. doExecute locks the outbound bills and sums
 * fee share amounts per outbound entry. It then gathers open verify records that tie those
 * outbound entries to revenue confirmation entries, folding them into ExpenseVO objects keyed by
 * outbound entry and revenue entry. Slices held by revenue entries outside the request are
 * deducted first, so the requested entries are priced from what remains. The results are written
 * into the revenue bills' performance cost field and saved, and the lock is released in a finally
 * block.
 */
package kd.fi.arapcommon.service.expenses;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.vo.expenses.ExpenseVO;

/**
 * 履约费用：按核销记录分摊销售费用到收入确认单分录
 */
public class PerformanceCostsDisposeVerifyECService extends BaseECService {
    /**
     * Shared logger; every intermediate map is logged at info level, so the figures of one run can
     * be traced step by step.
     */
    protected static final Log logger = LogFactory.getLog(PerformanceCostsDisposeVerifyECService.class);

    /**
     * Reads the id sets and the reserve flag from the CommonParam, allocates the costs and saves
     * them. Returns null on every normal path, including the early exits for a null or empty id
     * set and for no loaded revenue bill.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {

        CommonParam ecParam = (CommonParam)param;

        //销售出库单及分录ID
        Set<Long> saloutIds             = (Set<Long>) ecParam.get("ids");
        Set<Long> saloutEntryIds        = (Set<Long>) ecParam.get("entryids");
        //收入确认单及分录ID
        Set<Long> revcfmIds             = (Set<Long>) ecParam.get("revcfmids");
        Set<Long> revcfmEntryIds        = (Set<Long>) ecParam.get("revcfmentryids");
        // Record ids of the verify run under way; both verify queries exclude them unless
        // isReserve is true.
        Set<Long> verifyRecordIds       = (Set<Long>) ecParam.get("recordids");
        Boolean isReserve               = (Boolean) ecParam.get("isreserve");

        // All four outbound and revenue id sets must be non-empty; otherwise the method returns
        // before taking any lock or reading any data.
        if (saloutIds==null || saloutEntryIds==null || revcfmIds==null || revcfmEntryIds==null
                || saloutIds.size()<1 || saloutEntryIds.size()<1 || revcfmIds.size()<1 || revcfmEntryIds.size()<1) {
            return null;
        }

        logger.info("PerformanceCostsDisposeVerifyECService.doExecute.param.saloutIds:" + saloutIds
                + "\nsaloutEntryIds:" + saloutEntryIds
                + "\nrevcfmIds:" + revcfmIds
                + "\nrevcfmEntryIds:" + revcfmEntryIds
                + "\nverifyRecordIds:" + verifyRecordIds
                + "\nisReserve:" + isReserve);

        IBillConcurrencyCtrlStrategy ctrlStrategy = null;

        // Takes a concurrency control on the requested outbound bills before any read; the finally
        // block below releases it on every exit, including the return after the bill load.
        ctrlStrategy = ConcurrencyCtrlUtil.addCtrl("im_saloutbill", "feesharedispose", saloutIds, true);

        try {
            // <销售出库分录ID, 费用分摊金额合计>  <销售出库分录ID, 金额精度>
            QFilter feeFilter = new QFilter("entry.billid", "in", saloutIds);
            feeFilter.and(new QFilter("entry.billentryid", "in", saloutEntryIds));
            Map<Long, BigDecimal> saloutEntryIdAndShareAmtSum = new HashMap<>(8);
            Map<Long, Integer> saloutEntryIdAndPrecision = new HashMap<>(8);
            Set<Long> feeShareRecordEntryIdsTemp = new HashSet<>(8);

            // Share totals start from the fee share records of the requested outbound entries.
            // Their entry ids are kept so that the later query for further outbound entries does
            // not count them a second time.
            DynamicObjectCollection feeShareRecords = QueryServiceHelper.query("cal_sale_feeshare_record",
                    "id," +
                            "entry.id," +
                            "entry.billid," +
                            "entry.billentryid," +
                            "entry.curwfamount," +
                            "entry.currencyfield.amtprecision",
                    new QFilter[]{feeFilter},
                    "sharedate desc");
            for (DynamicObject feeShareRecord : feeShareRecords) {
                feeShareRecordEntryIdsTemp.add(feeShareRecord.getLong("entry.id"));
                Long saloutEntryId = feeShareRecord.getLong("entry.billentryid");
                if (saloutEntryIds.contains(saloutEntryId)) {
                    BigDecimal shareAmt = feeShareRecord.getBigDecimal("entry.curwfamount");
                    saloutEntryIdAndShareAmtSum.merge(saloutEntryId, shareAmt, BigDecimal::add);
                    int precision = feeShareRecord.getInt("entry.currencyfield.amtprecision");
                    // A currency precision of 0 falls back to the scale of the amount itself, so
                    // 12.50 gives 2. The last record read for an entry decides its precision.
                    if (precision==0) {
                        precision = shareAmt.scale();
                    }
                    saloutEntryIdAndPrecision.put(saloutEntryId, precision);
                }
            }
            logger.info("PerformanceCostsDisposeVerifyECService.saloutEntryIdAndShareAmtSum.1:" + saloutEntryIdAndShareAmtSum);
            logger.info("PerformanceCostsDisposeVerifyECService.saloutEntryIdAndPrecision.1:" + saloutEntryIdAndPrecision);
            logger.info("PerformanceCostsDisposeVerifyECService.feeShareRecordEntryIdsTemp.1:" + feeShareRecordEntryIdsTemp);

            // Only verify links of the arsalout and arsalreturn relations whose two written-off
            // flags are both false take part.
            Set<String> verifyRelations = new HashSet<>(2);
            verifyRelations.add("arsalout");
            verifyRelations.add("arsalreturn");
            QFilter verifyFilter = new QFilter("verifyrelation", "in", verifyRelations);
            verifyFilter.and(new QFilter("entry.e_billid", "in", revcfmIds));
            verifyFilter.and(new QFilter("entry.e_billentryid", "in", revcfmEntryIds));
            verifyFilter.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
            verifyFilter.and(new QFilter("entry.e_hadwrittenoff", "=", Boolean.FALSE));
            if (!isReserve) {
                //非预留核销不查询当前数据
                verifyFilter.and(new QFilter("id", "not in", verifyRecordIds));
            }

            // First verify query: the open verify lines that point at the requested revenue
            // entries. Each row also names the outbound bill and entry it came from.
            DynamicObjectCollection verifyRecords = QueryServiceHelper.query("cal_salwfrecord",
                    "id," +
                            "billid," +
                            "billentryid," +
                            "verifybaseqty," +
                            "baseqty," +
                            "entry.id," +
                            "entry.e_billentryid," +
                            "entry.e_billid",
                    new QFilter[]{verifyFilter},
                    "verifydate desc");

            Map<String, ExpenseVO> expenseVOMap = new HashMap<>(8);
            Map<Long, BigDecimal> saloutEntryIAndRemainBaseQty = new HashMap<>(8);
            Set<Long> verifyRecordEntryIdsTemp = new HashSet<>(8);
            Set<Long> saloutIdsTemp = new HashSet<>(8);
            Set<Long> saloutEntryIdsTemp = new HashSet<>(8);

            for (DynamicObject verifyRecord : verifyRecords) {
                verifyRecordEntryIdsTemp.add(verifyRecord.getLong("entry.id"));
                saloutIdsTemp.add(verifyRecord.getLong("billid"));
                saloutEntryIdsTemp.add(verifyRecord.getLong("billentryid"));
                Long revcfmEntryId = verifyRecord.getLong("entry.e_billentryid");
                Long saloutEntryId = verifyRecord.getLong("billentryid");
                BigDecimal verifyBaseQty = verifyRecord.getBigDecimal("verifybaseqty");
                BigDecimal baseQty = verifyRecord.getBigDecimal("baseqty");

                // The key joins the outbound entry id and the revenue entry id, for example
                // 101_205. Several verify rows for the same pair therefore add their verified
                // quantities into one ExpenseVO.
                String key = saloutEntryId + "_" + revcfmEntryId;

                ExpenseVO vo = expenseVOMap.getOrDefault(key, new ExpenseVO());
                vo.setSaloutEntryId(saloutEntryId);
                //累计数量
                vo.setVerifyBaseQty(verifyBaseQty.add(vo.getVerifyBaseQty()));
                //销售出库基本数量
                vo.setBillBaseQty(baseQty);
                //收入确认单分录ID
                vo.setRevcfmEntryId(revcfmEntryId);
                // Set from the totals known so far; it is refreshed further down, after more fee
                // share records have been added.
                vo.setShareAmtLocalSum(saloutEntryIdAndShareAmtSum.get(saloutEntryId));

                expenseVOMap.put(key, vo);
                // Remaining quantity starts at the outbound entry's full base quantity; the two
                // allocation passes subtract verified quantities from it.
                saloutEntryIAndRemainBaseQty.put(saloutEntryId, baseQty);
            }

            logger.info("PerformanceCostsDisposeVerifyECService.expenseVOMap.2:" + expenseVOMap);
            logger.info("PerformanceCostsDisposeVerifyECService.saloutEntryIAndRemainBaseQty.2:" + saloutEntryIAndRemainBaseQty);
            logger.info("PerformanceCostsDisposeVerifyECService.revcfmIds.2:" + revcfmIds);
            logger.info("PerformanceCostsDisposeVerifyECService.revcfmEntryIds.2:" + revcfmEntryIds);
            logger.info("PerformanceCostsDisposeVerifyECService.verifyRecordEntryIdsTemp.2:" + verifyRecordEntryIdsTemp);

            // Picks up fee share records of every outbound entry reached through the verify rows,
            // skipping the record entries the first fee query already summed.
            QFilter filterForRevcfm = new QFilter("entry.id", "not in", feeShareRecordEntryIdsTemp);
            filterForRevcfm.and(new QFilter("entry.billid", "in", saloutIdsTemp));
            filterForRevcfm.and(new QFilter("entry.billentryid", "in", saloutEntryIdsTemp));

            DynamicObjectCollection feeShareRecordsByRevcfm = QueryServiceHelper.query("cal_sale_feeshare_record",
                    "id," +
                            "entry.billid," +
                            "entry.billentryid," +
                            "entry.curwfamount," +
                            "entry.currencyfield.amtprecision",
                    new QFilter[]{filterForRevcfm},
                    "sharedate desc");
            for (DynamicObject feeShareRecord : feeShareRecordsByRevcfm) {
                Long saloutEntryId = feeShareRecord.getLong("entry.billentryid");
                BigDecimal shareAmt = feeShareRecord.getBigDecimal("entry.curwfamount");
                saloutEntryIdAndShareAmtSum.merge(saloutEntryId, shareAmt, BigDecimal::add);
                int precision = feeShareRecord.getInt("entry.currencyfield.amtprecision");
                if (precision==0) {
                    precision = shareAmt.scale();
                }
                saloutEntryIdAndPrecision.put(saloutEntryId, precision);
            }

            // Second verify query: the other open verify lines of the same outbound entries,
            // skipping those already read. This brings in the slices that link these outbound
            // entries to revenue entries outside the request.
            QFilter filterForSalBill = new QFilter("entry.id", "not in", verifyRecordEntryIdsTemp);
            filterForSalBill.and(new QFilter("billid", "in", saloutIdsTemp));
            filterForSalBill.and(new QFilter("billentryid", "in", saloutEntryIdsTemp));
            filterForSalBill.and(new QFilter("verifyrelation", "in", verifyRelations));
            filterForSalBill.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
            filterForSalBill.and(new QFilter("entry.e_hadwrittenoff", "=", Boolean.FALSE));
            if (!isReserve) {
                //非预留核销不查询当前数据
                filterForSalBill.and(new QFilter("id", "not in", verifyRecordIds));
            }

            DynamicObjectCollection verifyRecordsForSalBill = QueryServiceHelper.query("cal_salwfrecord",
                    "id," +
                            "billid," +
                            "billentryid," +
                            "verifybaseqty," +
                            "baseqty," +
                            "entry.e_billentryid," +
                            "entry.e_billid",
                    new QFilter[]{filterForSalBill},
                    "verifydate desc");
            for (DynamicObject verifyRecord : verifyRecordsForSalBill) {
                Long saloutEntryId = verifyRecord.getLong("billentryid");
                BigDecimal verifyBaseQty = verifyRecord.getBigDecimal("verifybaseqty");
                BigDecimal baseQty = verifyRecord.getBigDecimal("baseqty");
                Long revcfmEntryId = verifyRecord.getLong("entry.e_billentryid");
                String key = saloutEntryId + "_" + revcfmEntryId;

                ExpenseVO vo = expenseVOMap.getOrDefault(key, new ExpenseVO());
                vo.setSaloutEntryId(saloutEntryId);
                //累计数量
                vo.setVerifyBaseQty(verifyBaseQty.add(vo.getVerifyBaseQty()));
                //销售出库基本数量
                vo.setBillBaseQty(baseQty);
                //收入确认单分录ID
                vo.setRevcfmEntryId(revcfmEntryId);
                vo.setShareAmtLocalSum(saloutEntryIdAndShareAmtSum.get(saloutEntryId));

                expenseVOMap.put(key, vo);
                saloutEntryIAndRemainBaseQty.put(saloutEntryId, baseQty);
            }
            logger.info("PerformanceCostsDisposeVerifyECService.expenseVOMap.3:" + expenseVOMap);
            logger.info("PerformanceCostsDisposeVerifyECService.saloutEntryIAndRemainBaseQty.3:" + saloutEntryIAndRemainBaseQty);

            Collection<ExpenseVO> values = expenseVOMap.values();
            // Every VO is given the final share total of its outbound entry, because the totals
            // grew after the earlier loops set them.
            for (ExpenseVO vo : values) {
                vo.setShareAmtLocalSum(saloutEntryIdAndShareAmtSum.get(vo.getSaloutEntryId()));
            }

            // Allocated cost per requested revenue entry; a requested entry missing from this map
            // is saved as zero.
            Map<Long, BigDecimal> revcfmEntryIdAndCosts = new HashMap<>(8);

            // 先扣减其他收入确认单分录已占用的数量和金额
            for (ExpenseVO value : values) {
                Long saloutEntryId = value.getSaloutEntryId();
                Long revcfmEntryId = value.getRevcfmEntryId();
                // Slices for requested revenue entries are skipped here; the others reduce the
                // remaining quantity and amount without being recorded as costs.
                if (revcfmEntryIds.contains(revcfmEntryId)) {
                    continue;
                }
                BigDecimal shareAmtSum     = value.getShareAmtLocalSum();
                BigDecimal verifyBaseQty   = value.getVerifyBaseQty();
                BigDecimal billBaseQty     = value.getBillBaseQty();
                BigDecimal remainBaseQty   = saloutEntryIAndRemainBaseQty.get(saloutEntryId);
                BigDecimal remainShareAmt  = saloutEntryIdAndShareAmtSum.get(saloutEntryId);

                // An outbound entry with no fee share record has no remaining amount and is
                // skipped. Share totals and precisions are always stored together, so the
                // precision lookup below finds a value once this check passes.
                if (remainBaseQty==null || remainShareAmt==null) {
                    continue;
                }
                BigDecimal costs;

                // When a slice covers all remaining quantity, it takes all remaining amount and so
                // absorbs earlier rounding; otherwise its cost is total × verified qty / bill qty,
                // rounded down. Example: total 100.00, precision 2, bill qty 3. A foreign slice of
                // qty 1 gets 33.33, leaving qty 2 and 66.67; a requested slice of qty 2 then
                // matches the remainder and gets 66.67.
                if (remainBaseQty.compareTo(verifyBaseQty)==0) {
                    //最后一笔取剩余金额
                    costs = remainShareAmt;
                    logger.info("PerformanceCostsDisposeVerifyECService.lasttemp.revcfmEntryId:" + revcfmEntryId + "\ncosts:" + costs);
                } else {
                    int precision = saloutEntryIdAndPrecision.get(saloutEntryId);
                    costs = shareAmtSum.multiply(verifyBaseQty).divide(billBaseQty, precision, RoundingMode.DOWN);
                }
                saloutEntryIAndRemainBaseQty.put(saloutEntryId, remainBaseQty.subtract(verifyBaseQty));
                saloutEntryIdAndShareAmtSum.put(saloutEntryId, remainShareAmt.subtract(costs));
            }
            logger.info("PerformanceCostsDisposeVerifyECService.processtemp.saloutEntryIAndRemainBaseQty:" + saloutEntryIAndRemainBaseQty);
            logger.info("PerformanceCostsDisposeVerifyECService.processtemp.saloutEntryIdAndShareAmtSum:" + saloutEntryIdAndShareAmtSum);
            // Allocates to the requested revenue entries from what the first pass left. VOs are
            // visited in HashMap order, so the slice that takes the remainder is chosen by
            // remaining quantity, not by verify date.
            for (ExpenseVO value : values) {
                Long saloutEntryId = value.getSaloutEntryId();
                Long revcfmEntryId = value.getRevcfmEntryId();
                if (!revcfmEntryIds.contains(revcfmEntryId)) {
                    continue;
                }
                BigDecimal shareAmtSum     = value.getShareAmtLocalSum();
                BigDecimal verifyBaseQty   = value.getVerifyBaseQty();
                BigDecimal billBaseQty     = value.getBillBaseQty();
                BigDecimal remainBaseQty   = saloutEntryIAndRemainBaseQty.get(saloutEntryId);
                BigDecimal remainShareAmt  = saloutEntryIdAndShareAmtSum.get(saloutEntryId);

                if (remainBaseQty==null || remainShareAmt==null) {
                    continue;
                }
                BigDecimal costs;
                // Adds the whole remaining amount to this revenue entry and moves on to the next
                // VO, leaving the remaining maps as they are.
                if (remainBaseQty.compareTo(verifyBaseQty)==0) {
                    //最后一笔取剩余金额
                    costs = remainShareAmt;
                    revcfmEntryIdAndCosts.merge(revcfmEntryId, costs, BigDecimal::add);
                    logger.info("PerformanceCostsDisposeVerifyECService.last.revcfmEntryId:" + revcfmEntryId + "\ncosts:" + costs);
                    continue;
                }
                int precision = saloutEntryIdAndPrecision.get(saloutEntryId);
                costs = shareAmtSum.multiply(verifyBaseQty).divide(billBaseQty, precision, RoundingMode.DOWN);
                // Merging sums the costs when one revenue entry draws on several outbound entries.
                revcfmEntryIdAndCosts.merge(revcfmEntryId, costs, BigDecimal::add);
                saloutEntryIAndRemainBaseQty.put(saloutEntryId, remainBaseQty.subtract(verifyBaseQty));
                saloutEntryIdAndShareAmtSum.put(saloutEntryId, remainShareAmt.subtract(costs));
            }

            // Loads only the id, entry id and performance cost fields of the requested revenue
            // bills. An empty result ends the run without saving, and the lock is still released
            // in finally.
            DynamicObject[] revcfmBills = BusinessDataServiceHelper.load("ar_revcfmbill",
                    "id,entry.id,entry.e_performancecosts",
                    new QFilter[]{new QFilter("id", "in", revcfmIds)});
            if (revcfmBills==null || revcfmBills.length<1) {
                return null;
            }
            logger.info("PerformanceCostsDisposeVerifyECService.revcfmEntryIdAndCosts:" + revcfmEntryIdAndCosts);
            for (DynamicObject revcfmBill : revcfmBills) {
                DynamicObjectCollection entries = revcfmBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    Long entryId = entry.getLong("id");
                    // Each requested entry is overwritten, with zero where no cost was allocated,
                    // so the saved value replaces any earlier one instead of adding to it; other
                    // entries keep their loaded values.
                    if (revcfmEntryIds.contains(entryId)) {
                        BigDecimal costs = revcfmEntryIdAndCosts.get(entryId);
                        if (costs!=null) {
                            entry.set("e_performancecosts", costs);
                        } else {
                            entry.set("e_performancecosts", BigDecimal.ZERO);
                        }
                    }
                }
            }
            // Saves all loaded revenue bills in one call.
            SaveServiceHelper.save(revcfmBills);
        } finally {
            // Releases the control taken before the try, whether the method returns or throws.
            if (ctrlStrategy != null) {
                ctrlStrategy.releaseCtrl();
            }
        }
        logger.info("PerformanceCostsDisposeVerifyECService.end");
        // No response payload is returned.
        return null;
    }
}
