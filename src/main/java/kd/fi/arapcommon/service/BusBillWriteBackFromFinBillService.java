/*
 * Writes invoiced amounts and quantities from write-off bills back onto source business bills,
 * reached through adjustment business bills that share the write-off bill's source. writeBack
 * first sets the receivable or payable side from the first bill's entity name. It then groups the
 * same-source adjustment bills by their source financial bill id and loads the business bills
 * those adjustment bills point to. Each matching write-off bill adds its detail-entry amounts into
 * the source business bill entries, recomputes the uninvoiced figures and rebuilds the header
 * totals. Every touched source bill is saved in one batch update at the end, and passing reverse
 * subtracts instead of adding.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.WriteBackBillQueryHelper;
import kd.fi.arapcommon.helper.WriteOffBillWriteBackHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @description: 应收应付单回写(调整核销单)
 */
public class BusBillWriteBackFromFinBillService implements WriteOffBillWriteBackService {

    /**
     * init sets this to true when the first write-off bill's entity name begins with ar_, which
     * selects the receivable-side property maps and queries in the helpers; while false the
     * payable side is used.
     */
    private boolean isAr;

    private String entityName;


    @Override
    public void writeBack(List<DynamicObject> writeOffBillList, boolean reverse) {
        // init must run first because every lookup below depends on isAr; it reads element 0, so
        // the list must not be empty.
        init(writeOffBillList);
        Map<Long, List<DynamicObject>> srcFinBillIdToAdjustBusBillMap = getSrcFinBillIdToAdjustBusBillMap(writeOffBillList, isAr);
        List<DynamicObject> adjustBusBillList = new ArrayList<>(16);
        // Flattens the grouped adjustment bills so their source business bills can be loaded in
        // one query, keyed by bill id.
        srcFinBillIdToAdjustBusBillMap.keySet().stream().forEach(key -> adjustBusBillList.addAll(srcFinBillIdToAdjustBusBillMap.get(key)));
        Map<Long, DynamicObject> billIdToSrcBusBillMap = WriteBackBillQueryHelper.getSourceBusBillIdMap(adjustBusBillList, isAr);
        // Keyed by bill id so that a source business bill reached through several adjustment bills
        // is saved once, with every write-back applied to the same loaded object.
        Map<Long, DynamicObject> updateSrcBusBill = new HashMap<>(16);

        for (DynamicObject writeOffBill : writeOffBillList) {
            // 过滤非同源单据
            boolean sameSourceBill = WriteBackBillQueryHelper.isSameSourceBill(writeOffBill, isAr);
            if (!sameSourceBill) {
                continue;
            }
            long sourceBillId = writeOffBill.getLong("sourcebillid");
            // Adjustment bills are grouped by srcfinbillid, so the write-off bill's sourcebillid
            // selects the adjustment bills raised from that same financial bill.
            List<DynamicObject> firstAdjustBusBillList = srcFinBillIdToAdjustBusBillMap.get(sourceBillId);
            if (EmptyUtils.isEmpty(firstAdjustBusBillList)) {
                continue;
            }
            for (DynamicObject firstAdjustBusBill : firstAdjustBusBillList) {
                if (EmptyUtils.isEmpty(firstAdjustBusBill)) {
                    continue;
                }
                // The adjustment bill's sourcebillid names the business bill that receives the
                // write-back; bills the query did not load are skipped.
                DynamicObject srcBusBill = billIdToSrcBusBillMap.get(firstAdjustBusBill.getLong("sourcebillid"));
                if (EmptyUtils.isEmpty(srcBusBill)) {
                    continue;
                }
                executeWriteBack(writeOffBill, srcBusBill, isAr, reverse);
                updateSrcBusBill.put(srcBusBill.getLong("id"), srcBusBill);
            }
        }
        // One batch update covers every source bill collected in the loop above.
        SaveServiceHelper.update(updateSrcBusBill.values().toArray(new DynamicObject[0]));
    }


    private void init(List<DynamicObject> writeOffBillList) {
        entityName = writeOffBillList.get(0).getDataEntityType().getName();
        if(entityName.startsWith("ar_")){
            isAr = true;
        }

    }

    /**
     * Entries are updated before the header, so the header totals are rebuilt from the entry
     * values just changed.
     */
    private void executeWriteBack(DynamicObject writeOffBill, DynamicObject srcBusBill, boolean isAr, boolean reverse) {
        executeEntryWriteBack(writeOffBill, srcBusBill, isAr, reverse);
        headAmtSummarize(srcBusBill);

    }

    private void executeEntryWriteBack(DynamicObject writeOffBill, DynamicObject srcBusBill, boolean isAr, boolean reverse) {
        // 核销单分录ID和源业务单分录ID对应关系
        Map<Long, Long> writeOffDetailEntryIdMap = WriteBackBillQueryHelper.getWriteOffEntryIdToSrcBusEntryIdMap(writeOffBill, srcBusBill, isAr);
        // 源业务单分录ID和分录行对应
        Map<Long, DynamicObject> entryIdToSrcBusEntryRowMap = srcBusBill.getDynamicObjectCollection("entry").stream().collect(Collectors.toMap(entry -> entry.getLong("id"), Function.identity()));
        Map<String, String> busBillPropertyMap = WriteOffBillWriteBackHelper.getBusBillPropertyMap(isAr);
        Map<String, String> finBillPropertyMap = WriteOffBillWriteBackHelper.getFinBillPropertyMap(isAr);
        DynamicObject payProperty = srcBusBill.getDynamicObject("payproperty");
        // The detail entry collection name comes from the financial-bill property map, so it
        // differs between the receivable and payable sides.
        for (DynamicObject writeOffEntry : writeOffBill.getDynamicObjectCollection(finBillPropertyMap.get("detailEntry"))) {
            // A write-off entry with no mapped source entry yields a null id, the row lookup then
            // returns null, and the entry is skipped.
            DynamicObject srcBusEntryRow = entryIdToSrcBusEntryRowMap.get(writeOffDetailEntryIdMap.get(writeOffEntry.getLong("id")));
            if (EmptyUtils.isEmpty(srcBusBill) || EmptyUtils.isEmpty(srcBusEntryRow)) {
                continue;
            }
            // 已开票含税金额
            propertyAmtWriteBack(writeOffEntry, finBillPropertyMap.get("e_recAmt"), srcBusEntryRow, "e_invoicedamt", reverse);
            // 已开票本位币金额
            propertyAmtWriteBack(writeOffEntry, finBillPropertyMap.get("e_recLocalAmt"), srcBusEntryRow, "e_invoicedlocamt", reverse);
            // 已开票不含税金额
            propertyAmtWriteBack(writeOffEntry, finBillPropertyMap.get("e_amount"), srcBusEntryRow, "e_invoicednotaxamt", reverse);
            // 已开票不含税本位币金额
            propertyAmtWriteBack(writeOffEntry, finBillPropertyMap.get("e_locamt"), srcBusEntryRow, "e_invnotaxlocalamt", reverse);
            // These reads come after the additions above, so each uninvoiced value is the
            // receivable value minus the new invoiced total; e.g. receivable 1000, invoiced 300
            // and a write-off of 200 give invoiced 500 and uninvoiced 500, or invoiced 100 and
            // uninvoiced 900 when reversing.
            BigDecimal recAmount = srcBusEntryRow.getBigDecimal(busBillPropertyMap.get("e_recAmt"));//应收含税金额
            BigDecimal amount = srcBusEntryRow.getBigDecimal("e_amount");//应收不含税金额
            BigDecimal localamt = srcBusEntryRow.getBigDecimal("e_localamt");//应收不含税本位币金额
            BigDecimal invoiceAmt = srcBusEntryRow.getBigDecimal("e_invoicedamt");//已开票含税金额
            BigDecimal recLocalAmt = srcBusEntryRow.getBigDecimal(busBillPropertyMap.get("e_recLocalAmt"));//应收本位币金额
            BigDecimal invoiceLocalAmt = srcBusEntryRow.getBigDecimal("e_invoicedlocamt");//已开票本位币金额
            BigDecimal invnotaxAmt = srcBusEntryRow.getBigDecimal("e_invoicednotaxamt");//已开票不含税金额
            BigDecimal invnotaxLocalAmt = srcBusEntryRow.getBigDecimal("e_invnotaxlocalamt");//已开票不含税本位币金额
            // 重新计算未开票含税金额
            srcBusEntryRow.set("e_uninvoicedamt", recAmount.subtract(invoiceAmt));
            // 重新计算未开票本位币金额
            srcBusEntryRow.set("e_uninvoicedlocamt", recLocalAmt.subtract(invoiceLocalAmt));
            // 重新计算未开票不含税金额
            srcBusEntryRow.set("e_uninvnotaxamt", amount.subtract(invnotaxAmt));
            // 重新计算未开票不含税本位币金额
            srcBusEntryRow.set("e_uninvnotaxlocalamt", localamt.subtract(invnotaxLocalAmt));
            // 已开票数量，根据应收应付单付款条件是否是按金额计算
            boolean baseOnAmt = payProperty.getBoolean("isbasedonamt");
            boolean present = srcBusEntryRow.getBoolean("e_ispresent");
            BigDecimal quantity = srcBusEntryRow.getBigDecimal("e_quantity");
            BigDecimal unitprice = srcBusEntryRow.getBigDecimal("e_unitprice");
            // With amount-based payment terms the invoiced quantity is derived rather than summed
            // from the write-off entry.
            if (baseOnAmt) {
                if (!present && unitprice.compareTo(BigDecimal.ZERO) != 0) {//非赠品且单价不为0时按金额折算
                    // Runs after this row's invoiced amounts were updated, so the helper sees the
                    // new amounts on the row.
                    srcBusEntryRow.set("e_invoicedqty", WriteOffBillWriteBackHelper.getInvoiceQty(srcBusEntryRow, isAr));//已开票数量
                } else {
                    // Gifts and zero-price rows cannot be converted from an amount, so invoiced
                    // quantity is set outright: the full quantity when reversing, zero otherwise.
                    srcBusEntryRow.set("e_invoicedqty", reverse ? quantity : BigDecimal.ZERO);
                }
            } else {
                // Quantity-based terms add the write-off entry's quantity like an amount, negated
                // when reversing.
                propertyAmtWriteBack(writeOffEntry, finBillPropertyMap.get("e_quantity"), srcBusEntryRow, "e_invoicedqty", reverse);
            }
            // 重新计算未开票数量
            BigDecimal invoiceQuantity = srcBusEntryRow.getBigDecimal("e_invoicedqty");
            // Uses the quantity read before the branch, which none of the branches change; e.g.
            // quantity 10 with 4 invoiced leaves 6 uninvoiced.
            srcBusEntryRow.set("e_uninvoicedqty", quantity.subtract(invoiceQuantity));
        }
    }

    private void headAmtSummarize(DynamicObject srcBusBill) {
        WriteOffBillWriteBackHelper.resetHeadAmt(srcBusBill);
    }


    /**
     * Groups the same-source adjustment business bills by srcfinbillid; getOrDefault followed by
     * put keeps exactly one list per id.
     */
    private Map<Long, List<DynamicObject>> getSrcFinBillIdToAdjustBusBillMap(List<DynamicObject> writeOffBillList, boolean isAr) {
        List<DynamicObject> sameSourceAdjustBusBillList = WriteBackBillQueryHelper.listSameSourceAdjustBusBill(writeOffBillList, isAr);
        Map<Long, List<DynamicObject>> srcFinBillIdToAdjustBusBillMap = new HashMap<>(16);
        sameSourceAdjustBusBillList.forEach(entity -> {
            List<DynamicObject> adjustBillList = srcFinBillIdToAdjustBusBillMap.getOrDefault(entity.getLong("srcfinbillid"), new ArrayList<>(16));
            adjustBillList.add(entity);
            srcFinBillIdToAdjustBusBillMap.put(entity.getLong("srcfinbillid"), adjustBillList);
        });
        return srcFinBillIdToAdjustBusBillMap;
    }

    /**
     * Adds the source value to the target field, negating it first when reversing; e.g. target 300
     * and source 200 give 500, or 100 when reversing. Both values must be non-null, since the
     * BigDecimal calls would throw on null.
     */
    private void propertyAmtWriteBack(DynamicObject source, String sourceProperty, DynamicObject target, String targetProperty, boolean reverse) {
        BigDecimal sourceAmt = reverse ? source.getBigDecimal(sourceProperty).negate() : source.getBigDecimal(sourceProperty);
        BigDecimal targetAmt = target.getBigDecimal(targetProperty);
        BigDecimal result = targetAmt.add(sourceAmt);
        target.set(targetProperty, result);
    }
}
