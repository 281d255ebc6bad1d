/*
 * Repairs stored invoice-link and revenue-confirmation figures on ar_busbill entries, run as a
 * compensating-transaction service that picks one repair from the "methodName" value in its
 * CommonParam. The invoice repair first overwrites each entry's related and unrelated quantity,
 * amount and local amount from open downstream sim_original_bill rows. It then adds totals from
 * closed, confirmed rows on top, and finally rolls entry amounts up into the bill header. The
 * confirmation repair sets confirmed and unconfirmed quantity, either as a 1/0 flag for
 * amount-based bills or from downstream ar_revcfmbill quantities. All writes go through the "fi"
 * route, inside one new transaction per call.
 */
package kd.fi.arapcommon.service.repair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;

/**
 * Dispatcher for the two repairs; it keeps no state between calls apart from the shared logger.
 */
public class DataUpgradeRepairService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(DataUpgradeRepairService.class);

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object context) {
        // Idempotency is keyed on this class's name together with the call parameter.
        return DefaultECServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }

    @Override
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        // requiresNew gives the repair its own transaction, separate from any caller's, and
        // try-with-resources closes it on every path.
        try (TXHandle tx = TX.requiresNew("executeRepair")) {
            try {
                CommonParam ecParam = (CommonParam)param;
                // An unrecognised or missing methodName matches neither branch, so the call
                // commits an empty transaction and returns null.
                String methodName = (String) ecParam.get("methodName");
                if ("repairBusArBills".equals(methodName)) {
                    Set<Long> busArBaseAmtbillIds = (Set<Long>)ecParam.get("busArBaseAmtbillIds");
                    Set<Long> busArBaseQtybillIds = (Set<Long>)ecParam.get("busArBaseQtybillIds");
                    repairBusArBills(busArBaseAmtbillIds, busArBaseQtybillIds);
                }
                else if ("BusArRelateAmtQtyRepair".equals(methodName)) {
                    Set<Long> arBusBillIds = (Set<Long>)ecParam.get("arBusBillIds");
                    repairBusArRelateAmtQtyBills(arBusBillIds);
                }
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes every batch already executed in this
                // call, so a failure in a later step never leaves half-repaired entries.
                tx.markRollback();
                logger.error(e);
                throw e;
            }
        }
        return null;
    }

    /**
     * 修复应收单关联数量和关联金额/本位币
     *
     * @param arBusBillIds 应收单ID
     */
    public void repairBusArRelateAmtQtyBills(Set<Long> arBusBillIds) {
        //应收单查询字段
        String arBusSelector="id,payproperty,entry.id,entry.e_quantity,entry.e_relateinvamt,entry.e_recamount,entry.e_reclocalamt,entry.e_relateinvlocamt,entry.e_unrelateinvamt,entry.e_unrelateinvlocamt,entry.e_relateinvqty,entry.e_unrelateinvqty";
        // Selecting entry fields yields one row per entry rather than per bill, so each later loop
        // iteration handles a single entry.
        DynamicObjectCollection arBusBillCol = QueryServiceHelper.query("ar_busbill", arBusSelector,
                new QFilter[] {new QFilter("id", "in", arBusBillIds)});
        Set<Long> arBusEntryIds = arBusBillCol.stream().map(e -> e.getLong("entry.id")).collect(Collectors.toSet());
        Set<Long> payProPertyIds = arBusBillCol.stream().map(e -> e.getLong("payproperty")).collect(Collectors.toSet());

        Map<Object, DynamicObject> payProPertyMap = BusinessDataServiceHelper.loadFromCache(
                "ar_payproperty", "id,isbasedonamt", new QFilter[]{new QFilter("id", "in", payProPertyIds)});
        //查询应收单明细行下游发票来源单据明细行
        Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap("ar_busbill",
                "entry", arBusEntryIds.toArray(new Long[0]), "sim_original_bill");
        Set<Long> invEntryIds = targetRowIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        //未关闭的发票来源单据
        String selector = "id,sim_original_bill_item.id,sim_original_bill_item.combinenum,sim_original_bill_item.combineamount,sim_original_bill_item.combinelocalamount";
        // Open source rows: invoice status neither 3 nor 6, and close status not 1.
        QFilter filter = new QFilter("invoicestatus", "!=", "3");
        filter.and(new QFilter("invoicestatus", "!=", "6"));
        filter.and(new QFilter("closestatus", "!=", "1"));
        filter.and(new QFilter("sim_original_bill_item.id", "in", invEntryIds));

        DynamicObjectCollection invoiceCol =
                QueryServiceHelper.query("sim_original_bill", selector, new QFilter[]{filter});
        List<Object[]> updateList = new ArrayList<>(8);
        for (DynamicObject arBusBill : arBusBillCol) {
            Long arBusEntryId = arBusBill.getLong("entry.id");
            BigDecimal e_quantity = arBusBill.getBigDecimal("entry.e_quantity");
            BigDecimal e_recamount = arBusBill.getBigDecimal("entry.e_recamount");
            BigDecimal e_reclocalamt = arBusBill.getBigDecimal("entry.e_reclocalamt");

            // This set is empty when an entry has no downstream rows in the map, so its sums
            // stay zero.
            Set<Long> tarEntryIds = targetRowIdsMap.getOrDefault(arBusEntryId, Collections.emptySet());
            BigDecimal relateinvqtySum = BigDecimal.ZERO;
            BigDecimal relateinvamtSum = BigDecimal.ZERO;
            BigDecimal relateinvlocamtSum = BigDecimal.ZERO;
            // The downstream rows are filtered per entry by scanning the whole result, so the cost
            // grows with entries times invoice rows.
            List<DynamicObject> invoiceColFilter = invoiceCol.stream().filter(
                    invoiceInfo -> tarEntryIds.contains(invoiceInfo.getLong("sim_original_bill_item.id"))).collect(
                    Collectors.toList());
            for (DynamicObject invoiceInfo : invoiceColFilter) {
                relateinvqtySum = relateinvqtySum.add(invoiceInfo.getBigDecimal("sim_original_bill_item.combinenum"));
                relateinvamtSum = relateinvamtSum.add(invoiceInfo.getBigDecimal("sim_original_bill_item.combineamount"));
                relateinvlocamtSum = relateinvlocamtSum.add(invoiceInfo.getBigDecimal("sim_original_bill_item.combinelocalamount"));
            }
            logger.info("relateinvqtySum : " + relateinvqtySum + ",e_quantity : " + e_quantity + ",relateinvamtSum : "
                    + relateinvamtSum + ",e_recamount : " + e_recamount + ",relateinvlocamtSum : " + relateinvlocamtSum
                    + ",e_reclocalamt : " + e_reclocalamt + ",arBusEntryId : " + arBusEntryId);
            // Example: e_quantity 10 with combinenum rows 3 and 1 gives related 4 and unrelated 6;
            // amounts and local amounts follow the same subtraction.
            BigDecimal unrelateinvqty = e_quantity.subtract(relateinvqtySum);
            BigDecimal unrelateinvamt = e_recamount.subtract(relateinvamtSum);
            BigDecimal unrelateinvlocamt = e_reclocalamt.subtract(relateinvlocamtSum);

            // The value order must match the placeholders in the update below: related qty,
            // unrelated qty, related amt, unrelated amt, related local, unrelated local, then
            // entry id.
            updateList.add(new Object[]{relateinvqtySum, unrelateinvqty, relateinvamtSum, unrelateinvamt, relateinvlocamtSum, unrelateinvlocamt,
                            arBusEntryId});
        }
        if (updateList.size() > 0) {
            logger.info("BusArRelateAmtQtyRepair.updateList：" + updateList);
            String updateSql;

            // This update assigns absolute values, so an entry with no open downstream rows is
            // reset to zero related and its full quantity and amounts unrelated.
            updateSql = "update t_ar_busbillentry_e set frelateinvqty = ?, funrelateinvqty = ?, frelateinvamt = ?, funrelateinvamt = ?, frelateinvlocamt = ?, funrelateinvlocamt = ? where fentryid = ?";
            DB.executeBatch(new DBRoute("fi"), updateSql, updateList);
        }

        // 已关闭的发票来源单据
        updateList = new ArrayList<>(8);
        QFilter issuedFilter = new QFilter("invoicestatus", "!=", "3");
        issuedFilter.and(new QFilter("invoicestatus", "!=", "6"));
        issuedFilter.and(new QFilter("closestatus", "=", "1"));

        // 确认状态为1或2的
        issuedFilter.and(new QFilter("confirmstate", "=", "1").or(new QFilter("confirmstate", "=", "2")));
        issuedFilter.and(new QFilter("sim_original_bill_item.id", "in", invEntryIds));
        String issuedSelector =
                "id,sim_original_bill_item.id,sim_original_bill_item.fromissuedtaxamount,sim_original_bill_item.issuednum,sim_original_bill_item.issuedtotaltaxamount";

        DynamicObjectCollection issuedInvoiceCol =
                QueryServiceHelper.query("sim_original_bill", issuedSelector, new QFilter[]{issuedFilter});

        if (issuedInvoiceCol.size() > 0) {
            for (DynamicObject arBusBill : arBusBillCol) {
                Long payProPertyId = arBusBill.getLong("payproperty");
                // Entries whose payment property is empty or was not loaded from the cache are
                // left with only the first-pass values.
                if(ObjectUtils.isEmpty(payProPertyId))
                    continue;
                DynamicObject payProPerty = payProPertyMap.get(payProPertyId);
                if (payProPerty == null)
                    continue;
                // For amount-based properties the quantity increments are zero, so only amounts
                // change for those entries.
                boolean isAmount = payProPerty.getBoolean("isbasedonamt");
                BigDecimal fromissuedtaxamountSum = BigDecimal.ZERO;
                BigDecimal issuedtotaltaxamountSum = BigDecimal.ZERO;
                BigDecimal issuednumSum = BigDecimal.ZERO;
                Long arBusEntryId = arBusBill.getLong("entry.id");
                Set<Long> tarEntryIds = targetRowIdsMap.getOrDefault(arBusEntryId, Collections.emptySet());
                List<DynamicObject> invoiceColFilter = issuedInvoiceCol.stream().filter(
                        invoiceInfo -> tarEntryIds.contains(invoiceInfo.getLong("sim_original_bill_item.id"))).collect(
                        Collectors.toList());
                for (DynamicObject invoiceInfo : invoiceColFilter) {
                    fromissuedtaxamountSum = fromissuedtaxamountSum.add(invoiceInfo.getBigDecimal("sim_original_bill_item.fromissuedtaxamount"));
                    issuedtotaltaxamountSum = issuedtotaltaxamountSum.add(invoiceInfo.getBigDecimal("sim_original_bill_item.issuedtotaltaxamount"));
                    issuednumSum = issuednumSum.add(invoiceInfo.getBigDecimal("sim_original_bill_item.issuednum"));
                }
                // Example: fromissuedtaxamount rows 50 and 30 raise frelateinvamt by 80 and lower
                // funrelateinvamt by 80; issuedtotaltaxamount moves the local columns the same
                // way.
                if (isAmount){
                    updateList.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, fromissuedtaxamountSum, fromissuedtaxamountSum, issuedtotaltaxamountSum, issuedtotaltaxamountSum, arBusEntryId});
                } else {
                    updateList.add(new Object[]{issuednumSum, issuednumSum, fromissuedtaxamountSum, fromissuedtaxamountSum, issuedtotaltaxamountSum, issuedtotaltaxamountSum, arBusEntryId});
                }
            }
            if (updateList.size() > 0){
                // The update is incremental, so it depends on the absolute update above having run
                // first; running it alone would count closed rows on top of stale values.
                String updateSql = "update t_ar_busbillentry_e set frelateinvqty = frelateinvqty + ?, funrelateinvqty = funrelateinvqty - ?, frelateinvamt = frelateinvamt + ?, funrelateinvamt = funrelateinvamt - ?, frelateinvlocamt = frelateinvlocamt + ?, funrelateinvlocamt = funrelateinvlocamt - ? where fentryid = ?";
                DB.executeBatch(new DBRoute("fi"), updateSql, updateList);
            }
        }
        // The header roll-up runs last so its sums include both passes.
        RecHeadAmountSum(arBusBillIds);
    }

    /**
     * 应收单表头累计金额字段为分录累计金额字段之和
     *
     * @param arBusBillIds 应收单ID
     */
    private static void RecHeadAmountSum(Set<Long> arBusBillIds) {
        // Skipped for an empty set, since the id list would otherwise produce an empty "in ()"
        // clause.
        if (arBusBillIds.size()>0){
            // Each header column becomes the sum of the matching entry column for that fid. The
            // ids are Long values joined straight into the SQL text.
            String updatesql = "update t_ar_busbill a set frelateinvamt=(select sum(frelateinvamt) from t_ar_busbillentry_e b where a.fid=b.fid),"
                    + "frelateinvlocamt=(select sum(frelateinvlocamt) from t_ar_busbillentry_e c where a.fid =c.fid),"
                    + "funrelateinvamt=(select sum(funrelateinvamt) from t_ar_busbillentry_e d where a.fid =d.fid),"
                    + "funrelateinvlocamt=(select sum(funrelateinvlocamt) from t_ar_busbillentry_e e where a.fid =e.fid)"
                    + " where fid in (" + StringUtils.join(arBusBillIds.toArray(), ",") + ");";
            DB.execute(new DBRoute("fi"), updatesql);
        }
    }

    /**
     * 修复应收单的已确认数量和未确认数量字段
     *
     * @param busArBaseAmtbillIds 按金额的应收单ID
     * @param busArBaseQtybillIds 按数量的应收单ID
     */
    public void repairBusArBills(Set<Long> busArBaseAmtbillIds, Set<Long> busArBaseQtybillIds) {
        // Amount-based bills need no downstream lookup; each entry is simply flagged fully
        // confirmed or not.
        if(busArBaseAmtbillIds.size() > 0) {
            DynamicObjectCollection busEntrys = QueryServiceHelper.query("ar_busbill", "entry.id,entry.e_confirmedamt,entry.e_amount",
                    new QFilter[] {new QFilter("id", "in", busArBaseAmtbillIds)});
            List<Object[]> updateFullCfmParams = new ArrayList<>(8);
            List<Object[]> updateUnFullCfmParams = new ArrayList<>(8);
            for (DynamicObject busEntry : busEntrys) {
                BigDecimal confirmedamt = busEntry.getBigDecimal("entry.e_confirmedamt");
                BigDecimal amount = busEntry.getBigDecimal("entry.e_amount");
                long entryid = busEntry.getLong("entry.id");
                // Magnitudes are compared so that negative bills work too. For example, confirmed
                // -100 against amount -80 counts as full (1/0), while confirmed 30 against amount
                // 80 gives 0/1.
                if (confirmedamt.abs().compareTo(amount.abs()) >= 0) {
                    Object[] param = new Object[] {entryid};
                    updateFullCfmParams.add(param);
                } else {
                    Object[] param = new Object[] {entryid};
                    updateUnFullCfmParams.add(param);
                }
            }
            if (updateFullCfmParams.size() > 0) {
                String updateFullCfmSql = "update t_ar_busbillentry_e set fconfirmedqty=1,funconfirmqty=0 where fentryid=?";
                DB.executeBatch(new DBRoute("fi"), updateFullCfmSql, updateFullCfmParams);
            }
            if (updateUnFullCfmParams.size() > 0) {
                String updateUnFullCfmSql = "update t_ar_busbillentry_e set fconfirmedqty=0,funconfirmqty=1 where fentryid=?";
                DB.executeBatch(new DBRoute("fi"), updateUnFullCfmSql, updateUnFullCfmParams);
            }

        }
        if(busArBaseQtybillIds.size() > 0){
            QFilter idFilter = new QFilter("id", "in", busArBaseQtybillIds);
            DynamicObjectCollection busEntrys = QueryServiceHelper.query("ar_busbill", "entry.id,entry.e_quantity",
                    new QFilter[] {idFilter});
            // Collectors.toMap throws on a duplicate entry id or a null quantity, so the query
            // must return exactly one row per entry with a quantity.
            Map<Long, BigDecimal> entryIdToQtyMap = busEntrys.stream().collect(Collectors.toMap(entry -> entry.getLong("entry.id"), entry -> entry.getBigDecimal("entry.e_quantity")));
            Set<Long> busEntryIds = entryIdToQtyMap.keySet();
            // Maps each entry id to its downstream ar_revcfmbill entry rows.
            Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap("ar_busbill", "entry", busEntryIds.toArray(new Long[0]), "ar_revcfmbill");
            Set<Long> revEntryIds = targetRowIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            DynamicObjectCollection revEntrys = QueryServiceHelper.query("ar_revcfmbill", "entry.id,entry.e_confirmqty",
                    new QFilter[] {new QFilter("entry.id", "in", revEntryIds)});
            Map<Long, BigDecimal> entryIdToCfmQtyMap = revEntrys.stream().collect(Collectors.toMap(entry -> entry.getLong("entry.id"), entry -> entry.getBigDecimal("entry.e_confirmqty")));
            List<Object[]> updateParams = new ArrayList<>(8);
            // Only entries that appear as keys in the downstream map are updated; others keep
            // their stored confirmed values.
            for (Map.Entry<Long, Set<Long>> entry: targetRowIdsMap.entrySet()) {
                long busEntryid = entry.getKey();
                BigDecimal confirmedqty = BigDecimal.ZERO;
                Set<Long> revEntryids = entry.getValue();
                for (Long revEntryid: revEntryids) {
                    // Each downstream id is looked up in the confirmation-quantity map and added
                    // to the running total.
                    confirmedqty = confirmedqty.add(entryIdToCfmQtyMap.get(revEntryid));
                }
                BigDecimal qty = entryIdToQtyMap.get(busEntryid);
                // Example: quantity 10 with confirm quantities 3 and 4 writes confirmed 7 and
                // unconfirmed 3.
                Object[] param = new Object[] {confirmedqty, qty.subtract(confirmedqty), busEntryid};
                updateParams.add(param);
            }
            if(updateParams.size() > 0){
                String updateSql = "update t_ar_busbillentry_e set fconfirmedqty = ?,funconfirmqty = ?  where fentryid = ?";
                DB.executeBatch(new DBRoute("fi"), updateSql, updateParams);
            }
        }
    }
}
