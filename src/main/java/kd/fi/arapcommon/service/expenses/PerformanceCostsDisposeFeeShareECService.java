/*
 * Recomputes the e_performancecosts field on ar_revcfmbill entries by spreading fee-share amounts,
 * recorded against sales outbound entries, across the revcfm entries those outbound entries were
 * verified into, in proportion to verified base quantity. The flow is four queries: fee-share
 * records for the requested outbound entries, verification records linking them to revcfm entries,
 * further verification records of those same revcfm entries, and fee-share records for any
 * outbound entries that last query adds. Per-entry sums, precisions and remaining quantities are
 * built up across these steps in shared maps. The allocation loop then consumes those maps. The
 * results are written onto the loaded bills and saved, all while the outbound bills hold a
 * concurrency lock that is released in a finally block.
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
 * Compensation-style service run through the distributed-transaction framework; all of its work
 * happens in doExecute.
 */
public class PerformanceCostsDisposeFeeShareECService extends BaseECService {
    protected static final Log logger = LogFactory.getLog(PerformanceCostsDisposeFeeShareECService.class);

    /**
     * Reads ids, entryids, recordids and isreserve from the CommonParam, allocates costs and saves
     * the revcfm bills, and returns null on every path.
     */
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        CommonParam ecParam = (CommonParam) param;
        Set<Long> saloutIds = (Set<Long>) ecParam.get("ids");
        Set<Long> saloutEntryIds = (Set<Long>) ecParam.get("entryids");
        Set<Long> shareRecordIds = (Set<Long>) ecParam.get("recordids");
        Boolean isReserve = (Boolean) ecParam.get("isreserve");
        // Nothing is done when either outbound id set is null or empty; recordids and isreserve
        // are not checked here.
        if (saloutIds == null || saloutEntryIds == null || saloutIds.size() < 1 || saloutEntryIds.size() < 1) {
            return null;
        }
        logger.info("PerformanceCostsDisposeFeeShareECService.doExecute.param.saloutIds:" + saloutIds + "\n" +
                "saloutEntryIds:" + saloutEntryIds + "\nshareRecordIds:" + shareRecordIds + "\nisReserve:" + isReserve);
        IBillConcurrencyCtrlStrategy ctrlStrategy = null;

        // Locks the im_saloutbill rows under the feesharedispose key before the try, so the
        // finally block only runs once the lock call has returned.
        ctrlStrategy = ConcurrencyCtrlUtil.addCtrl("im_saloutbill", "feesharedispose", saloutIds, true);
        try{
            QFilter feeFilter = new QFilter("entry.billid", "in", saloutIds);
            feeFilter.and(new QFilter("entry.billentryid", "in", saloutEntryIds));

            // When isReserve is false, the fee-share records listed in recordids are left out of
            // every sum, so their amounts are not allocated.
            if(!isReserve){
                feeFilter.and(new QFilter("id", "not in", shareRecordIds));
            }

            // These maps are keyed by outbound entry id and are filled again by the third query
            // further down.
            Map<Long,BigDecimal> saloutEntryIdAndShareAmtSum = new HashMap<>(8);
            Map<Long,Integer> saloutEntryIdAndPrecision = new HashMap<>(8);
            Set<Long> feeShareRecordEntryIdsTemp = new HashSet<>(8);

            DynamicObjectCollection feeShareRecords = QueryServiceHelper.query("cal_sale_feeshare_record", "id,entry.id,entry.billid,entry.billentryid,entry.curwfamount,entry.currencyfield.amtprecision",
                    new QFilter[]{feeFilter},"sharedate desc");
            // Several records for one outbound entry are summed by merge. The precision map keeps
            // the value from the last record iterated, which is the oldest one since results are
            // sorted by sharedate descending. A precision of 0 falls back to the amount's own
            // scale, e.g. 12.50 gives 2.
            for (DynamicObject feeShareRecord : feeShareRecords) {
                feeShareRecordEntryIdsTemp.add(feeShareRecord.getLong("entry.id"));
                Long saloutEntryId = feeShareRecord.getLong("entry.billentryid");
                BigDecimal shareAmt = feeShareRecord.getBigDecimal("entry.curwfamount");
                saloutEntryIdAndShareAmtSum.merge(saloutEntryId, shareAmt, BigDecimal::add);
                int precision = feeShareRecord.getInt("entry.currencyfield.amtprecision");
                if ( precision == 0 ) {
                    precision = shareAmt.scale();
                }
                saloutEntryIdAndPrecision.put(saloutEntryId, precision);
            }
            logger.info("PerformanceCostsDisposeFeeShareECService.saloutEntryIdAndShareAmtSum.1:" + saloutEntryIdAndShareAmtSum);
            logger.info("PerformanceCostsDisposeFeeShareECService.saloutEntryIdAndPrecision.1:" + saloutEntryIdAndPrecision);
            logger.info("PerformanceCostsDisposeFeeShareECService.feeShareRecordEntryIdsTemp.1:" + feeShareRecordEntryIdsTemp);

            // Only verification records with these two relations, and whose entry is neither
            // written off nor already written off, take part.
            Set<String> verifyRelations = new HashSet<>(2);
            verifyRelations.add("arsalout");
            verifyRelations.add("arsalreturn");
            QFilter verifyFilter = new QFilter("billid", "in", saloutIds);
            verifyFilter.and(new QFilter("billentryid", "in", saloutEntryIds));
            verifyFilter.and(new QFilter("verifyrelation", "in", verifyRelations));
            verifyFilter.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
            verifyFilter.and(new QFilter("entry.e_hadwrittenoff", "=", Boolean.FALSE));
            DynamicObjectCollection verifyRecords = QueryServiceHelper.query("cal_salwfrecord",
                    "id,billid,billentryid,verifybaseqty,baseqty,entry.id,entry.e_billentryid,entry.e_billid", new QFilter[]{verifyFilter},"verifydate desc");
            Map<String, ExpenseVO> expenseVOMap = new HashMap<>(8);
            Map<Long,BigDecimal> saloutEntryIAndRemainBaseQty = new HashMap<>(8);
            Set<Long> revcfmIds = new HashSet<>(8);
            Set<Long> revcfmEntryIds = new HashSet<>(8);
            Set<Long> verifyRecordEntryIdsTemp = new HashSet<>(8);
            // Groups records by the pair outboundEntryId_revcfmEntryId, so repeated records for
            // one pair add their verifybaseqty into a single ExpenseVO. billBaseQty is overwritten
            // by each record, and the remaining quantity for the outbound entry starts at its
            // baseqty.
            for (DynamicObject verifyRecord : verifyRecords) {
                verifyRecordEntryIdsTemp.add(verifyRecord.getLong("entry.id"));
                Long saloutEntryId = verifyRecord.getLong("billentryid");
                BigDecimal verifyBaseQty = verifyRecord.getBigDecimal("verifybaseqty");
                BigDecimal baseQty = verifyRecord.getBigDecimal("baseqty");

                Long revcfmEntryId = verifyRecord.getLong("entry.e_billentryid");

                String key = saloutEntryId + "_" + revcfmEntryId;
                ExpenseVO vo = expenseVOMap.getOrDefault(key, new ExpenseVO());
                vo.setSaloutEntryId(saloutEntryId);
                vo.setVerifyBaseQty(verifyBaseQty.add(vo.getVerifyBaseQty()));
                vo.setBillBaseQty(baseQty);
                vo.setRevcfmEntryId(revcfmEntryId);
                vo.setShareAmtLocalSum(saloutEntryIdAndShareAmtSum.get(saloutEntryId));
                expenseVOMap.put(key, vo);

                saloutEntryIAndRemainBaseQty.put(saloutEntryId, baseQty);

                Long revcfmId = verifyRecord.getLong("entry.e_billid");
                revcfmIds.add(revcfmId);

                revcfmEntryIds.add(revcfmEntryId);
            }
            logger.info("PerformanceCostsDisposeFeeShareECService.expenseVOMap.2:" + expenseVOMap);
            logger.info("PerformanceCostsDisposeFeeShareECService.saloutEntryIAndRemainBaseQty.2:" + saloutEntryIAndRemainBaseQty);
            logger.info("PerformanceCostsDisposeFeeShareECService.revcfmIds.2:" + revcfmIds);
            logger.info("PerformanceCostsDisposeFeeShareECService.revcfmEntryIds.2:" + revcfmEntryIds);
            logger.info("PerformanceCostsDisposeFeeShareECService.verifyRecordEntryIdsTemp.2:" + verifyRecordEntryIdsTemp);
            // Finds other verification records pointing at the same revcfm entries, excluding the
            // entry rows already read, so each revcfm entry gathers its share from every outbound
            // entry verified into it.
            QFilter filterForSalBill = new QFilter("entry.id", "not in", verifyRecordEntryIdsTemp);
            filterForSalBill.and(new QFilter("entry.e_billid", "in", revcfmIds));
            filterForSalBill.and(new QFilter("entry.e_billentryid", "in", revcfmEntryIds));
            filterForSalBill.and(new QFilter("verifyrelation", "in", verifyRelations));
            filterForSalBill.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
            filterForSalBill.and(new QFilter("entry.e_hadwrittenoff", "=", Boolean.FALSE));

            DynamicObjectCollection verifyRecordsForSalBill = QueryServiceHelper.query("cal_salwfrecord",
                    "id,billid,billentryid,verifybaseqty,baseqty,entry.e_billentryid,entry.e_billid", new QFilter[]{filterForSalBill},"verifydate desc");
            Set<Long> saloutIdsTemp = new HashSet<>(8);
            Set<Long> saloutEntryIdsTemp = new HashSet<>(8);
            // Aggregates like the first loop but also collects the outbound bill and entry ids,
            // which drive the third fee-share query; revcfm ids are not added because these
            // records share the same revcfm entries.
            for (DynamicObject verifyRecord : verifyRecordsForSalBill) {
                saloutIdsTemp.add(verifyRecord.getLong("billid"));
                saloutEntryIdsTemp.add(verifyRecord.getLong("billentryid"));
                Long saloutEntryId = verifyRecord.getLong("billentryid");
                BigDecimal verifyBaseQty = verifyRecord.getBigDecimal("verifybaseqty");
                BigDecimal baseQty = verifyRecord.getBigDecimal("baseqty");

                Long revcfmEntryId = verifyRecord.getLong("entry.e_billentryid");

                String key = saloutEntryId + "_" + revcfmEntryId;
                ExpenseVO vo = expenseVOMap.getOrDefault(key, new ExpenseVO());
                vo.setSaloutEntryId(saloutEntryId);
                vo.setVerifyBaseQty(verifyBaseQty.add(vo.getVerifyBaseQty()));
                vo.setBillBaseQty(baseQty);
                vo.setRevcfmEntryId(revcfmEntryId);
                vo.setShareAmtLocalSum(saloutEntryIdAndShareAmtSum.get(saloutEntryId));
                expenseVOMap.put(key, vo);

                saloutEntryIAndRemainBaseQty.put(saloutEntryId, baseQty);
            }
            logger.info("PerformanceCostsDisposeFeeShareECService.expenseVOMap.3:" + expenseVOMap);
            logger.info("PerformanceCostsDisposeFeeShareECService.saloutEntryIAndRemainBaseQty.3:" + saloutEntryIAndRemainBaseQty);

            // Excludes the fee-share entry rows already summed in the first query, so no amount is
            // counted twice for an outbound entry found by both queries.
            QFilter filterForRevcfm = new QFilter("entry.id", "not in", feeShareRecordEntryIdsTemp);
            filterForRevcfm.and(new QFilter("entry.billid", "in", saloutIdsTemp));
            filterForRevcfm.and(new QFilter("entry.billentryid", "in", saloutEntryIdsTemp));
            if(!isReserve){
                filterForRevcfm.and(new QFilter("id", "not in", shareRecordIds));
            }

            DynamicObjectCollection feeShareRecordsByRevcfm = QueryServiceHelper.query("cal_sale_feeshare_record", "id,entry.billid,entry.billentryid,entry.curwfamount,entry.currencyfield.amtprecision", new QFilter[]{filterForRevcfm},"sharedate desc");
            for (DynamicObject feeShareRecord : feeShareRecordsByRevcfm) {
                Long saloutEntryId = feeShareRecord.getLong("entry.billentryid");
                BigDecimal shareAmt = feeShareRecord.getBigDecimal("entry.curwfamount");
                saloutEntryIdAndShareAmtSum.merge(saloutEntryId, shareAmt, BigDecimal::add);
                //查询表单发货单的本位币精度
                int precision = feeShareRecord.getInt("entry.currencyfield.amtprecision");
                if ( precision == 0 ) {
                    precision = shareAmt.scale();
                }
                saloutEntryIdAndPrecision.put(saloutEntryId, precision);
            }
            logger.info("PerformanceCostsDisposeFeeShareECService.saloutEntryIdAndShareAmtSum.4:" + saloutEntryIdAndShareAmtSum);
            logger.info("PerformanceCostsDisposeFeeShareECService.saloutEntryIdAndPrecision.4:" + saloutEntryIdAndPrecision);

            // VOs created in the second verification loop may have read a null sum, because their
            // outbound entry's fee-share amounts only arrived with the third query.
            Collection<ExpenseVO> values = expenseVOMap.values();
            for (ExpenseVO value : values) {
                if (value.getShareAmtLocalSum() == null) {
                    value.setShareAmtLocalSum(saloutEntryIdAndShareAmtSum.get(value.getSaloutEntryId()));
                }
            }
            // Each pair gets shareAmtSum * verifyBaseQty / billBaseQty, rounded DOWN, and the
            // outbound entry's remaining quantity and amount are reduced. When remaining quantity
            // equals the verified quantity, the whole remaining amount is taken, which absorbs the
            // rounding residue. Example: 100.00 over base qty 3 with three pairs of qty 1 at
            // precision 2 gives 33.33, then 33.33 (remaining qty 1, amount 33.34), then 33.34,
            // totalling 100.00. Which pair receives the residue follows the HashMap iteration
            // order.
            Map<Long, BigDecimal> revcfmEntryIdAndCosts = new HashMap<>(8);
            for (ExpenseVO value : values) {
                Long saloutEntryId = value.getSaloutEntryId();
                Long revcfmEntryId = value.getRevcfmEntryId();
                BigDecimal shareAmtSum = value.getShareAmtLocalSum();
                BigDecimal verifyBaseQty = value.getVerifyBaseQty();
                BigDecimal billBaseQty = value.getBillBaseQty();
                BigDecimal remainBaseQty = saloutEntryIAndRemainBaseQty.get(saloutEntryId);
                BigDecimal remainShareAmt = saloutEntryIdAndShareAmtSum.get(saloutEntryId);
                // Pairs whose outbound entry has no fee-share amount get no cost entry here and
                // are later set to zero.
                if (remainBaseQty == null || remainShareAmt == null) {
                    continue;
                }
                // 剩余数量等于核销数量 优先取剩余成本
                if (remainBaseQty.compareTo(verifyBaseQty) == 0) {
                    BigDecimal costs = remainShareAmt;
                    revcfmEntryIdAndCosts.merge(revcfmEntryId, costs, BigDecimal::add);
                    logger.info("PerformanceCostsDisposeFeeShareECService.last.revcfmEntryId:" + revcfmEntryId + "\ncosts:" + costs);
                    continue;
                }
                // The precision is present whenever the remaining amount is, because both maps are
                // filled in the same loops; a zero billBaseQty makes the divide throw
                // ArithmeticException.
                int precision = saloutEntryIdAndPrecision.get(saloutEntryId);
                // The proportion is taken from the full summed amount rather than the remaining
                // amount, so the earlier splits do not shrink later ones.
                BigDecimal costs = shareAmtSum.multiply(verifyBaseQty).divide(billBaseQty, precision, RoundingMode.DOWN);
                revcfmEntryIdAndCosts.merge(revcfmEntryId, costs, BigDecimal::add);
                saloutEntryIAndRemainBaseQty.put(saloutEntryId, remainBaseQty.subtract(verifyBaseQty));
                saloutEntryIdAndShareAmtSum.put(saloutEntryId, remainShareAmt.subtract(costs));
            }

            DynamicObject[] revcfmBills = BusinessDataServiceHelper.load("ar_revcfmbill", "id,entry.id,entry.e_performancecosts",
                    new QFilter[]{new QFilter("id", "in", revcfmIds)});
            // Returning here still releases the lock through the finally block, but nothing is
            // saved.
            if (revcfmBills == null || revcfmBills.length < 1) {
                return null;
            }
            logger.info("PerformanceCostsDisposeFeeShareECService.revcfmEntryIdAndCosts:" + revcfmEntryIdAndCosts);
            // Only entries found through the verification records are touched. Those with a
            // computed cost receive it; the rest are reset to zero, which clears any earlier
            // value. Entries outside revcfmEntryIds keep what they had.
            for (DynamicObject revcfmBill : revcfmBills) {
                DynamicObjectCollection entries = revcfmBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    Long entryId = entry.getLong("id");
                    BigDecimal costs = revcfmEntryIdAndCosts.get(entryId);
                    if (revcfmEntryIds.contains(entryId)) {
                        if (costs != null) {
                            entry.set("e_performancecosts", costs);
                            continue;
                        }
                        entry.set("e_performancecosts", BigDecimal.ZERO);
                    }
                }
            }
            // Saves every loaded bill, including bills whose entries were only reset to zero.
            SaveServiceHelper.save(revcfmBills);
        } finally {
            // The null check covers a lock call that returned no strategy.
            if ( ctrlStrategy != null ) {
                ctrlStrategy.releaseCtrl();
            }
        }
        logger.info("PerformanceCostsDisposeFeeShareECService.end");
        return null;
    }
}
