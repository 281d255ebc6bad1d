/*
 * Deprecated subclass of FinApQtyExcessValidator, set up for "ap_busbill", that changes how
 * downstream quantities of purchase-in entries are added up. directBillValidator records the
 * source entry ids of revaluation bills in an instance set before handing over to the parent.
 * calculateAllPurBillQtyMap then sums ap_finapbill entry quantities for those purchase-in entries
 * and ap_busbill quantities for all others, adding both onto the shared map. The routing only
 * works if directBillValidator has filled the set before the calculation runs on the same
 * instance.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * @deprecated 该校验器已经废弃
 */
@Deprecated
public class BusApQtyExcessValidator extends FinApQtyExcessValidator {

    /**
     * Instance state shared by the two overrides; it only grows and is not cleared anywhere in
     * this class.
     */
    private Set<Long> hadRevaluationPurInIds = new HashSet<>(64);

    public BusApQtyExcessValidator() {
        super();
        // Sets the inherited entity name and bill model, which the step-1 query below uses for its
        // field names and target entity.
        this.entityName = "ap_busbill";
        this.billModel = BillModelFactory.getModel(entityName);
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the two fields that directBillValidator reads from each bill.
        Set<String> selectors = super.preparePropertys();
        // 是否汇率变动单
        selectors.add("isrevaluation");
        // 源单分录id
        selectors.add("e_srcentryid");
        return selectors;
    }

    @Override
    protected Map<Long, String> directBillValidator(List<ExtendedDataEntity> directPurInEntities) {
        for (ExtendedDataEntity entity : directPurInEntities) {
            DynamicObject bill = entity.getDataEntity();
            // Bills that are not revaluation bills add nothing to the set.
            if (!bill.getBoolean("isrevaluation")) {
                continue;
            }
            // 汇率变动单的上游分录改按财务应付单计算
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject busRow : entry) {
                // Each entry's source entry id is recorded, so that purchase-in entry is later
                // summed from ap_finapbill instead of ap_busbill.
                hadRevaluationPurInIds.add(busRow.getLong("e_srcentryid"));
            }
        }
        return super.directBillValidator(directPurInEntities);
    }

    @Override
    protected void calculateAllPurBillQtyMap(Map<Long, BigDecimal> calculatePurBillQtyMap, List<Long> purInEntryIds, Set<Long> orgIds, Set<Long> needRemoveFinApEntryIds) {
        // Maps each purchase-in entry id to its downstream entity names and the target entry ids
        // in each.
        Map<Long, Map<String, Set<Long>>> allTargetRowIdsMap = BOTPHelper
                .loadAllTargetRowIdsMap("im_purinbill", "billentry",
                        purInEntryIds.toArray(new Long[0]));
        // 暂估应付源单
        Map<Long, Set<Long>> targetBusRowIdsMap = new HashMap<>(64);
        // 财务应付源单
        Map<Long, Set<Long>> targetFinRowIdsMap = new HashMap<>(64);
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : allTargetRowIdsMap.entrySet()) {
            Long purEntryId = entry.getKey();
            // Each purchase-in entry goes into only one of the two maps; a missing target entity
            // gives an empty set, which adds zero.
            if (hadRevaluationPurInIds.contains(purEntryId)) {
                Set<Long> targetEntryIds = entry.getValue().getOrDefault("ap_finapbill",
                        new HashSet<>(16));
                targetFinRowIdsMap.put(purEntryId, targetEntryIds);
                continue;
            }
            Set<Long> targetEntryIds = entry.getValue().getOrDefault("ap_busbill", new HashSet<>(16));
            targetBusRowIdsMap.put(purEntryId, targetEntryIds);
        }

        // 暂估应付源单-处理-步骤1
        if (!targetBusRowIdsMap.isEmpty()) {
            List<Long> busEntryIds = new ArrayList<>(64);
            for (Map.Entry<Long, Set<Long>> entry : targetBusRowIdsMap.entrySet()) {
                busEntryIds.addAll(entry.getValue());
            }
            // 排除需要移除的分录，避免重复计算
            busEntryIds.removeAll(needRemoveFinApEntryIds);
            // With no entries left only this step is skipped; step 2 still runs.
            if (!ObjectUtils.isEmpty(busEntryIds)) {
                List<String> selectors = new ArrayList<>(8);
                selectors.add(billModel.ENTRY_PK);
                // The alias makes the quantity column readable under the plain E_BASEUNITQTY name
                // below.
                selectors.add(billModel.ENTRY + "." + billModel.E_BASEUNITQTY + " "
                        + billModel.E_BASEUNITQTY);
                QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
                filter.and(new QFilter(billModel.ENTRY_PK, "in", busEntryIds));
                DataSet busBillDataSet = QueryServiceHelper.queryDataSet("queryBill", entityName,
                        String.join(",", selectors), new QFilter[]{filter}, "");
                // billEntryId-qty
                Map<Long, BigDecimal> billEntryQtyMap = new HashMap<>(64);
                for (Row busBill : busBillDataSet) {
                    billEntryQtyMap.put(busBill.getLong(billModel.ENTRY_PK), busBill.getBigDecimal(billModel
                            .E_BASEUNITQTY));
                }
                // The dataset is closed by hand once reading is done, not through
                // try-with-resources.
                busBillDataSet.close();
                calculatePurBillQty(calculatePurBillQtyMap, targetBusRowIdsMap, billEntryQtyMap);
            }
        }

        // 财务应付源单-处理-步骤2
        if (!targetFinRowIdsMap.isEmpty()) {
            List<Long> finApEntryIds = new ArrayList<>(64);
            for (Map.Entry<Long, Set<Long>> entry : targetFinRowIdsMap.entrySet()) {
                finApEntryIds.addAll(entry.getValue());
            }
            // Returning here ends the method, but step 1 has already added its quantities to the
            // map.
            if (ObjectUtils.isEmpty(finApEntryIds)) {
                return;
            }
            List<String> selectors = new ArrayList<>(8);
            selectors.add("detailentry.id");
            selectors.add("detailentry.e_baseunitqty e_baseunitqty");
            QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
            filter.and(new QFilter("detailentry.id", "in", finApEntryIds));
            // Queries ap_finapbill directly rather than entityName, with its detailentry field
            // names fixed in the code.
            DataSet finApDataSet = QueryServiceHelper.queryDataSet("queryBill", "ap_finapbill",
                    String.join(",", selectors), new QFilter[]{filter}, "");
            // billEntryId-qty
            Map<Long, BigDecimal> billEntryQtyMap = new HashMap<>(64);
            for (Row finApBill : finApDataSet) {
                billEntryQtyMap.put(finApBill.getLong("detailentry.id"), finApBill.getBigDecimal("e_baseunitqty"));
            }
            finApDataSet.close();
            calculatePurBillQty(calculatePurBillQtyMap, targetFinRowIdsMap, billEntryQtyMap);
        }
    }

    /**
     * Adds the quantities of each purchase-in entry's target entries onto whatever the map already
     * holds. For example, an existing 5 plus targets of 3 and 4 gives 12. Target ids with no
     * quantity row count as zero.
     */
    private void calculatePurBillQty(Map<Long, BigDecimal> calculatePurBillQtyMap,
                                     Map<Long, Set<Long>> targetRowIdsMap, Map<Long, BigDecimal> billEntryQtyMap) {
        for (Map.Entry<Long, Set<Long>> entry : targetRowIdsMap.entrySet()) {
            Long purInEntryId = entry.getKey();
            Set<Long> apEntryIds = entry.getValue();
            BigDecimal calculatePurBillQty = calculatePurBillQtyMap.getOrDefault(purInEntryId, BigDecimal.ZERO);
            for (Long apEntryId : apEntryIds) {
                BigDecimal apEntryQty = billEntryQtyMap.getOrDefault(apEntryId, BigDecimal.ZERO);
                calculatePurBillQty = calculatePurBillQty.add(apEntryQty);
            }
            calculatePurBillQtyMap.put(purInEntryId, calculatePurBillQty);
        }
    }

}
