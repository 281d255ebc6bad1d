/*
 * Works out, for each ar_busbill entry being pushed down, how much quantity, tax, receivable
 * amount and amount are still available, and writes those figures onto the converted rows.
 * beforeBuildRowCondition runs first. It queries the selected bills' entries, subtracts amounts
 * already carried into sim_original_bill entries, caches the results per source entry id in
 * calculateResult, and filters out entries whose available quantity is zero. afterConvert then
 * reaches that cache through each target row's first link record. It always updates quantity, and
 * updates the money fields unless the entry id was listed in the noRecalculateSrcEntryIds option
 * variable.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;

/**
 * 计算分录可用金额和数量
 */
public class CalculateQuantityAmount extends AbstractConvertPlugIn {


    /**
     * 单据分录计算结果
     * key={sourceEntryId}
     * value={"quantity":{quantity},"tax":{tax},"recamount":{recamount},"amount":{amount}}
     */
    private Map<Long, Map<String, BigDecimal>> calculateResult = new HashMap<>(16);

    /**
     * 不需要重算金额的分录id
     */
    private final Map<Long, String> noRecalculateSrcEntryIdMap = new HashMap<>(8);


    /**
     * The selected rows' primary keys are taken as ar_busbill ids, and every entry of those bills
     * is evaluated. The results both build the push-down filter and fill calculateResult for
     * afterConvert, so afterConvert leaves rows untouched on an instance where this event did not
     * run.
     */
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        List<Long> filterEntryIds = new ArrayList<>(16);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        List<Long> busBillIds = new ArrayList<>(16);
        List<Long> busEntryIds = new ArrayList<>(16);
        for (ListSelectedRow row : selectedRows) {
            busBillIds.add((Long) row.getPrimaryKeyValue());
        }
        // 获取业务单单据分录信息
        DataSet srcBusBills = QueryServiceHelper
                .queryDataSet("calculateamt",
                        "ar_busbill",
                        "id,payproperty.isbasedonamt,entry.id,entry.e_amount,entry.e_quantity,entry.e_recamount," +
                                //可核销金额
                                "entry.e_unwoffqty,entry.e_unwoffamt,entry.e_unwoffnotaxamt," +
                                //暂估未下推财务应收单数量
                                "entry.e_uninvoicedqty,entry.e_uninvoicedamt,entry.e_uninvnotaxamt," +
                                //可关联金额
                                "entry.e_unrelateinvqty,entry.e_unrelateinvamt," +
                                //其他信息
                                "entry.e_taxrate,entry.e_actunitprice,entry.e_ispresent",
                        new QFilter[]{new QFilter("id", "in", busBillIds)},
                        null);

        // 收集业务单分录id
        for (Row row : srcBusBills.copy()) {
            // Iterating a copy keeps srcBusBills available for the calculation loop further down.
            busEntryIds.add(row.getLong("entry.id"));
        }

        // 获取业务单分录下推的原始单据分录
        // key = 原始单据分录id，value = 业务单分录id
        Map<Long, Long> simToBusEntryIdMap = new HashMap<>(16);
        List<Long> simBillEntryIds = new ArrayList<>(16);
        // Finds, per business entry, the sim_original_bill entries already generated from it. The
        // map is then inverted so sim amounts can be attributed back to their business entry.
        Map<Long, List<Long>> targetSimMap = BOTPNewHelper.loadNearTargetRowIds(
                "ar_busbill",
                "entry",
                busBillIds.toArray(new Long[0]),
                busEntryIds.toArray(new Long[0]),
                "sim_original_bill");

        for (Map.Entry<Long, List<Long>> entry : targetSimMap.entrySet()) {
            List<Long> tempEntryIds = entry.getValue();
            simBillEntryIds.addAll(tempEntryIds);
            for (Long id : tempEntryIds) {
                simToBusEntryIdMap.put(id, entry.getKey());
            }
        }

        Map<Long, BigDecimal> busRelInvAmtMap = new HashMap<>(16);
        DataSet simBills = QueryServiceHelper
                .queryDataSet("calculateamt",
                        "sim_original_bill",
                        "sim_original_bill_item.id,sim_original_bill_item.amount",
                        new QFilter[]{new QFilter("sim_original_bill_item.id", "in", simBillEntryIds)},
                        null);

        for (Row row : simBills) {
            Long entryId = row.getLong("sim_original_bill_item.id");
            Long busEntryId = simToBusEntryIdMap.get(entryId);
            if (busEntryId == null) {
                continue;
            }
            BigDecimal amount = row.getBigDecimal("sim_original_bill_item.amount");
            // Amounts of all sim entries from the same business entry are summed, so 300 and 200
            // give 500 already related.
            busRelInvAmtMap.merge(busEntryId, amount, (a, b) -> b.add(a));
        }

        for (Row row : srcBusBills) {
            Map<String, BigDecimal> entryMap = new HashMap<>(8);
            Long entryId = row.getLong("entry.id");
            // 计算数量
            BigDecimal quantity ;
            BigDecimal busQty = row.getBigDecimal("entry.e_quantity");
            // A null isbasedonamt counts as quantity-based. Quantity-based entries take the
            // tightest of the three remaining quantities, while amount-based ones keep the full
            // entry quantity. For example, quantity 10 with 8 not written off, 6 not invoiced and
            // 10 not related gives 6.
            if (row.getBoolean("payproperty.isbasedonamt") == null || !row.getBoolean("payproperty.isbasedonamt")){
                BigDecimal busUnWoffQty = row.getBigDecimal("entry.e_unwoffqty");
                BigDecimal busUnInvoicedQty = row.getBigDecimal("entry.e_uninvoicedqty");
                BigDecimal busUnRelateInvQty = row.getBigDecimal("entry.e_unrelateinvqty");

                // The sign of the entry quantity picks the direction. Positive entries use the
                // smallest remaining value and negative ones the largest, meaning the one closest
                // to zero, with clamping to zero as findMinValue and findMaxValue do.
                if (busQty.compareTo(BigDecimal.ZERO) >= 0){
                    quantity = findMinValue(busUnWoffQty,busUnInvoicedQty,busUnRelateInvQty);
                }else {
                    quantity = findMaxValue(busUnWoffQty,busUnInvoicedQty,busUnRelateInvQty);
                }
            }else {
                quantity = busQty;
            }
            entryMap.put("quantity", quantity);

            // 计算可关联税额
            BigDecimal taxRate = row.getBigDecimal("entry.e_taxrate");
            BigDecimal price = row.getBigDecimal("entry.e_actunitprice");
            // Tax is recomputed from the available quantity rather than read from the entry.
            // Quantity 6 at price 100 and rate 13 gives 6 × 100 × 0.13 = 78, scaled to 10 places.
            BigDecimal tax = quantity
                    .multiply(price)
                    .multiply(taxRate.divide(new BigDecimal("100")))
                    .setScale(10, RoundingMode.HALF_UP);
            entryMap.put("tax", tax);

            // 计算可核销/可开票/可关联
            BigDecimal recamount = row.getBigDecimal("entry.e_recamount");
            BigDecimal unwoffamt = row.getBigDecimal("entry.e_unwoffamt");
            BigDecimal uninvoicedamt = row.getBigDecimal("entry.e_uninvoicedamt");
            BigDecimal unrelateinvamt = row.getBigDecimal("entry.e_unrelateinvamt");
            if (recamount.compareTo(BigDecimal.ZERO) >= 0) {
                // 正向 取未核销/未开票/未关联金额的最小值
                entryMap.put("recamount", findMinValue(unwoffamt, uninvoicedamt, unrelateinvamt));
            } else {
                // 负向 取未核销/未开票/未关联金额的最大值
                entryMap.put("recamount", findMaxValue(unwoffamt, uninvoicedamt, unrelateinvamt));
            }
            // 计算金额
            BigDecimal amount = row.getBigDecimal("entry.e_amount");
            BigDecimal unwoffnotaxamt = row.getBigDecimal("entry.e_unwoffnotaxamt");
            BigDecimal uninvnotaxamt = row.getBigDecimal("entry.e_uninvnotaxamt");
            // The unrelated net amount is not read from the entry. It is the entry amount minus
            // what sim_original_bill already holds, so amount 1000 with 500 related makes 500 the
            // third candidate.
            BigDecimal unrelateinvnotaxamt = amount.subtract(busRelInvAmtMap.getOrDefault(entryId, BigDecimal.ZERO));
            if (amount.compareTo(BigDecimal.ZERO) >= 0) {
                // 正向 取未核销/未开票/未关联不含税金额的最小值
                entryMap.put("amount", findMinValue(unwoffnotaxamt, uninvnotaxamt, unrelateinvnotaxamt));
            } else {
                // 负向 取未核销/未开票/未关联不含税金额的最大值
                entryMap.put("amount", findMaxValue(unwoffnotaxamt, uninvnotaxamt, unrelateinvnotaxamt));
            }

            // 将参与计算后的信息缓存，calculateResult的键为单据分录id
            calculateResult.put(entryId, entryMap);
        }

        // 数量非0的分录作为下推条件
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : calculateResult.entrySet()) {
            Long entryId = entry.getKey();
            Map<String, BigDecimal> busEntryInfo = entry.getValue();
            BigDecimal quantity = busEntryInfo.get("quantity");
            // Entries whose available quantity is zero are collected for exclusion, so an
            // amount-based entry is excluded only when its own quantity is zero.
            if (quantity.compareTo(BigDecimal.ZERO) == 0) {
                filterEntryIds.add(entryId);
            }
        }
        List<QFilter> custQFilters = e.getCustQFilters();
        // With no zero-quantity entry the list is empty and the not-in filter excludes nothing.
        // The same filter is set as the expression text and also added to the filter list.
        QFilter filter = new QFilter("entry.id", "not in", filterEntryIds);
        e.setCustFilterExpression(filter.toString());
        custQFilters.add(filter);

        String desc = ResManager.loadKDString(
                "可能的原因：1.暂估应收单已全部冲回；2.暂估应收单已全额下推财务应收单；3.暂估应收单已全额下推开票申请单。",
                "CalculateQuantityAmount_0",
                "fi-arapcommon",
                new Object[0]);
        // The description accompanies the filter to explain why entries may have been dropped from
        // the push-down.
        e.setCustFilterDesc(desc);
    }


    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        // Runs before any row is processed so the skip list is complete when the rows are visited.
        buildNoRecalculateInfo();

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String targetEntityNumber = this.getTgtMainType().getName();
        Map<String, List<ExtendedDataEntity>> extDataEntityMap = entitySet.getExtDataEntityMap();
        List<ExtendedDataEntity> entitys = extDataEntityMap.get(targetEntityNumber);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
                if (ObjectUtils.isEmpty(entrylk)) {
                    continue;
                }
                // Only the first link record supplies the source entry id. Rows without links, or
                // whose source entry was not evaluated in beforeBuildRowCondition, keep their
                // converted values.
                Long srcEntryId = (Long) entrylk.get(0).get("entry_lk_sid");
                Map<String, BigDecimal> srcEntryInfo = this.calculateResult.get(srcEntryId);
                if (srcEntryInfo == null) {
                    continue;
                }
                //数量字段一律更新
                row.set("e_quantity", srcEntryInfo.get("quantity"));

                //不需要重算的分录，跳过金额相关字段
                String noRecalculate = this.noRecalculateSrcEntryIdMap.getOrDefault(srcEntryId, "false");
                // Listed entries get the new quantity but keep the amount, receivable amount and
                // tax that the conversion produced.
                if ("true".equals(noRecalculate)){
                    continue;
                }

                // 设置金额、应收金额
                row.set("e_amount", srcEntryInfo.get("amount"));
                row.set("e_recamount", srcEntryInfo.get("recamount"));

                // 设置税额
                row.set("e_tax", srcEntryInfo.get("tax"));
            }
        }

    }

    /**
     * 构建不需要重算的源单分录信息
     * */
    private void buildNoRecalculateInfo() {
        Map<String, String> variables = this.getOption().getVariables();
        String noRecalculateSrcEntryIds = variables.get("noRecalculateSrcEntryIds");
        // The variable holds a JSON array of source entry ids. When it is absent or empty, the map
        // stays empty and every matched row is recalculated.
        if (! ObjectUtils.isEmpty(noRecalculateSrcEntryIds)){
            List<Long> noRecalculateSrcEntryIdList = SerializationUtils.fromJsonString(noRecalculateSrcEntryIds, List.class);
            for (Long entryId : noRecalculateSrcEntryIdList){
                this.noRecalculateSrcEntryIdMap.put(entryId,"true");
            }
        }
    }

    //暂估应收单的金额取值逻辑:是取最小值且小于等于零取0。
    private BigDecimal findMinValue(BigDecimal a, BigDecimal b, BigDecimal c) {
        // Picks the smallest of the three and raises any result at or below zero to zero. So (50,
        // 30, 40) gives 30 and (10, -5, 20) gives 0.
        BigDecimal min = a;
        if (min.compareTo(b) > 0) {
            min = b;
        }
        if (min.compareTo(c) > 0) {
            min = c;
        }
        if (min.compareTo(BigDecimal.ZERO) <= 0) {
            min = BigDecimal.ZERO;
        }
        return min;
    }

    //暂估应收单的金额取值逻辑:是取最大值且大于等于零取0。
    private BigDecimal findMaxValue(BigDecimal a, BigDecimal b, BigDecimal c) {
        // Picks the largest of the three and lowers any result at or above zero to zero. So (-50,
        // -30, -40) gives -30 and (-10, 5, -20) gives 0.
        BigDecimal max = a;
        if (max.compareTo(b) < 0) {
            max = b;
        }
        if (max.compareTo(c) < 0) {
            max = c;
        }
        if (max.compareTo(BigDecimal.ZERO) >= 0) {
            max = BigDecimal.ZERO;
        }
        return max;
    }

}
