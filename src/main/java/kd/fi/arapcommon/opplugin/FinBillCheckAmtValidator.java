/*
 * Validates financial receivable or payable bills in a batch in two stages. First, for every bill,
 * plan rows are grouped by split dimension and checked against the detail rows. Second, for
 * opening bills only, at least one amount must be nonzero. The org's settlement parameter decides
 * which rows that check reads: 1 reads the detail rows, and any other value reads the plan rows.
 * The parameter is fetched once per org and cached in a map shared across the loop. Every failure
 * is added as an error message on the bill's data entity, and the loop always continues to the
 * next bill.
 */
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * @description 按物料行或按计划行结算时判断应收（应付）金额不允许全部为0。
 */
public class FinBillCheckAmtValidator extends AbstractValidator {

    /**
     * Selects receivable (true) or payable (false) field names and messages; the no-argument
     * constructor leaves it false, so payable applies.
     */
    private boolean isAr;

    public FinBillCheckAmtValidator() {
    }

    public FinBillCheckAmtValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        // Caches the settlement parameter per org id, so a batch of ten bills from one org calls
        // the helper once rather than ten times.
        Map<Long, Integer> orgMap = new HashMap<>();
        String periodEntity = isAr
                ? ResManager.loadKDString("期初财务应收单", "FinBillCheckAmtValidator_2", "fi-arapcommon", new Object[0])
                : ResManager.loadKDString("期初财务应付单", "FinBillCheckAmtValidator_3", "fi-arapcommon", new Object[0]);

        // The split-scheme check runs before the opening-bill test, so non-opening bills are still
        // checked for split consistency.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // 拆分方案中，判断按拆分维度汇总的计划行金额是否等于明细行金额
            checkPlanAmtForSplitScheme(dataEntity);

            DynamicObject bill = dataEntity.getDataEntity();
            Long orgPk = (Long) bill.getDynamicObject("org").getPkValue();
            Integer param = orgMap.get(orgPk);
            // A null entry means the org has not been seen yet in this batch.
            if (ObjectUtils.isEmpty(param)) {
                param = isAr ? ArApHelper.getArSettleParam(orgPk) : ArApHelper.getApSettleParam(orgPk);
                orgMap.put(orgPk, param);
            }
            // Non-opening bills stop here and never reach the nonzero-amount check.
            if (!isPeriod(bill)) {
                continue;
            }
            boolean success = checkAmt(param, bill);
            if (!success) {
                // 1：按物料行结算
                if (1 == param.intValue()) {
                    if (isAr) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("按物料行结算时，%s明细行应收金额不允许全部为0。", "FinBillCheckAmtValidator_4", "fi-arapcommon", new Object[] {periodEntity}));
                    } else {
                        addErrorMessage(dataEntity, ResManager.loadKDString("按物料行结算时，%s明细行应付金额不允许全部为0。", "FinBillCheckAmtValidator_6", "fi-arapcommon", new Object[] {periodEntity}));
                    }
                } else {
                    if (isAr) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("按计划行结算时，%s收款计划行应收金额不允许全部为0。", "FinBillCheckAmtValidator_7", "fi-arapcommon", new Object[] {periodEntity}));
                    } else {
                        addErrorMessage(dataEntity, ResManager.loadKDString("按计划行结算时，%s付款计划行应付金额不允许全部为0。", "FinBillCheckAmtValidator_8", "fi-arapcommon", new Object[] {periodEntity}));
                    }
                }
            }
        }
    }

    /**
     * 检查金额
     */
    private boolean checkAmt(Integer param, DynamicObject bill) {
        // Returns true on the first row whose amount is nonzero, and false when every row is zero
        // or the collection is empty. Because compareTo ignores scale, 0.00 counts as zero. For
        // example, rows 0, 0.00 and -5 give true at the third row, while a bill with no rows gives
        // false and is reported.
        boolean success = false;
        if (1 == param.intValue()) {
            // Receivables read entry.e_recamount and payables read detailentry.e_pricetaxtotal;
            // the plan branch reads planentity.planpricetax for both.
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");
            for (DynamicObject entry : entries) {
                BigDecimal e_recamount = entry.getBigDecimal(isAr ? "e_recamount" : "e_pricetaxtotal");
                if ((BigDecimal.ZERO.compareTo(e_recamount) != 0)) {
                    success = true;
                    break;
                }
            }
        } else {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("planentity");
            for (DynamicObject entry : entries) {
                BigDecimal e_recamount = entry.getBigDecimal("planpricetax");
                if ((BigDecimal.ZERO.compareTo(e_recamount) != 0)) {
                    success = true;
                    break;
                }
            }
        }
        return success;
    }

    /**
     * 是否期初单据
     */
    private boolean isPeriod(DynamicObject bill) {
        return bill.getBoolean("isperiod");
    }

    /**
     * 拆分方案中，判断按拆分维度汇总的计划行金额是否等于明细行金额
     * 判断相同拆分维度的计划行是否同时存在正负分录
     * 判断计划行含税金额与本位币含税金额方向是否一致
     */
    private void checkPlanAmtForSplitScheme(ExtendedDataEntity data) {
        // Entry and field names come from the bill model for the bill's own entity name, so the
        // same code serves both receivable and payable types. Three checks run in order: sums per
        // dimension, sign mixing within a dimension, and direction of each row.
        DynamicObject dataEntity = data.getDataEntity();
        String entityName = dataEntity.getDataEntityType().getName();
        // 获取主实体属性
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // 获取单据模型
        BillModel billModel = BillModelFactory.getModel(entityName);

        // 获取明细行、计划行分录
        DynamicObjectCollection detailEntries = dataEntity.getDynamicObjectCollection(billModel.ENTRY);
        DynamicObjectCollection planEntries = dataEntity.getDynamicObjectCollection(billModel.P_ENTRY);

        // 计划行名称
        String entryName = entityType.findProperty(billModel.P_ENTRY).getDisplayName().getLocaleValue();
        String fieldName;

        // 明细行按适用拆分维度id分组
        Map<Integer, List<DynamicObject>> detailEntriesBySplitDimensionId = detailEntries.stream().collect(Collectors.groupingBy(detailEntry -> detailEntry.getInt(billModel.E_SPLITDIMENSION_ID)));
        // 计划行按适用拆分维度id分组
        Map<Integer, List<DynamicObject>> planEntriesBySplitDimensionId = planEntries.stream().collect(Collectors.groupingBy(planEntry -> planEntry.getInt(billModel.P_SPLITDIMENSION_ID)));

        // 根据适用拆分维度id 进行分组, 金额字段求和
        Map<Integer, BigDecimal> dimensionAmtBydetailEntriesMap = new HashMap<>(detailEntriesBySplitDimensionId.size());
        // Sums the detail amount per split dimension id. Example: detail rows in dimension 3 with
        // 40 and 60 give 100.
        for (Map.Entry<Integer, List<DynamicObject>> entries : detailEntriesBySplitDimensionId.entrySet()) {
            BigDecimal pricetaxtotal = entries.getValue().stream().map(e -> e.getBigDecimal(billModel.E_PRICETAXTOTAL)).reduce(BigDecimal.ZERO, BigDecimal::add);
            dimensionAmtBydetailEntriesMap.put(entries.getKey(), pricetaxtotal);
        }


        Map<Integer, BigDecimal> dimensionAmtByplanEntriesMap = new HashMap<>(planEntriesBySplitDimensionId.size());
        for (Map.Entry<Integer, List<DynamicObject>> entries : planEntriesBySplitDimensionId.entrySet()) {
            BigDecimal pricetaxtotal = entries.getValue().stream().map(e -> e.getBigDecimal(billModel.P_PLANPRICETAX)).reduce(BigDecimal.ZERO, BigDecimal::add);
            dimensionAmtByplanEntriesMap.put(entries.getKey(), pricetaxtotal);
        }

        // Only dimensions that have plan rows are compared. A plan dimension with no detail rows
        // is compared against zero. Example: plan rows in dimension 3 with 60 and 30 give 90,
        // which is not 100, so an error is added. The break limits this to one message per bill.
        for (Map.Entry<Integer, BigDecimal> dimensionAmtByplanEntries : dimensionAmtByplanEntriesMap.entrySet()) {
            fieldName = entityType.findProperty(billModel.P_PLANPRICETAX).getDisplayName().getLocaleValue();
            if (dimensionAmtByplanEntries.getValue().compareTo(dimensionAmtBydetailEntriesMap.getOrDefault(dimensionAmtByplanEntries.getKey(), BigDecimal.ZERO)) != 0) {

                addErrorMessage(data, String.format(ResManager.loadKDString("%1$s按照拆分维度拆分后的%2$s汇总与明细行%3$s汇总不一致，请修改。", "FinBillCheckAmtValidator_11", "fi-arapcommon", new Object[]{}), entryName, fieldName, fieldName));
                break;
            }
        }

        // Zero satisfies both tests, so a group with 0 and 5 passes, while a group with 5 and -2
        // fails. The break gives at most one message per bill.
        for (Map.Entry<Integer, List<DynamicObject>> entry : planEntriesBySplitDimensionId.entrySet()) {
            boolean isAllPositive = entry.getValue().stream().allMatch(e -> e.getBigDecimal(billModel.P_PLANPRICETAX).compareTo(BigDecimal.ZERO) >= 0);
            boolean isAllNegative = entry.getValue().stream().allMatch(e -> e.getBigDecimal(billModel.P_PLANPRICETAX).compareTo(BigDecimal.ZERO) <= 0);
            if (!isAllPositive && !isAllNegative) {
                addErrorMessage(data, String.format(ResManager.loadKDString("相同拆分维度的%s行不能同时存在正负分录，请检查。", "FinBillCheckAmtValidator_13", "fi-arapcommon", new Object[]{}), entryName));
                break;
            }
        }

        // 校验计划行含税金额与本位币含税金额方向一致
        for (DynamicObject planEntry : planEntries) {
            BigDecimal planpricetax = planEntry.getBigDecimal(billModel.P_PLANPRICETAX);
            BigDecimal planpricetaxloc = planEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC);
            int seq = planEntry.getInt("seq");
            // A negative product means the two amounts have opposite signs; a zero on either side
            // passes. Unlike the checks above, each offending row is reported with its seq.
            if (planpricetax.multiply(planpricetaxloc).compareTo(BigDecimal.ZERO) < 0) {
                String planPriceTaxName = entityType.findProperty(billModel.P_PLANPRICETAX).getDisplayName().getLocaleValue();
                String planPriceTaxLocName = entityType.findProperty(billModel.P_PLANPRICETAXLOC).getDisplayName().getLocaleValue();
                addErrorMessage(data, String.format(ResManager.loadKDString("%1$s第%2$s行%3$s与%4$s方向不一致，请检查。", "FinBillCheckAmtValidator_14", "fi-arapcommon", new Object[]{}), entryName, seq, planPriceTaxName, planPriceTaxLocName));
            }
        }
    }
}
