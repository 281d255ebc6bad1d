/*
 * Rebuilds a bill's plan entries from its detail entries. For each bill it decides which detail
 * fields act as split dimensions: core bill number and id when splitting by core bill, plus the
 * fields of a matched split scheme. It then runs PlanSplitService to group the detail rows into
 * PlanRowData and writes one plan entry per row with amounts, due date, settlement type and rate.
 * Each detail entry then receives the split dimension id of its plan row, or 0 when no dimensions
 * apply. The array entry points match the scheme per bill from candidates loaded once, while the
 * two-argument entry point takes the scheme from the caller.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;

/**
 * 回款拆分组件数据构建
 */
public class PlanSplitAndBuilder {

    /**
     * 初始化拆分组件
     * @param finBill 单据数据包
     */
    public static void splitAndBuild(DynamicObject finBill){
        // Wraps the single bill so the array path does all the work, which means this entry point
        // does not update the header due date.
        splitAndBuild(new DynamicObject[]{finBill});
    }

    public static void splitAndBuild(DynamicObject[] finBills){
        // Guards the finBills[0] reads below, so an empty array changes nothing.
        if(finBills.length == 0){
            return;
        }
        // Entity name, bill model and candidate schemes come from the first bill only, so every
        // bill in the array is treated as that entity and matched against the same candidates.
        String entityName = finBills[0].getDataEntityType().getName();
        DynamicObject[] needMatchSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBills[0]);
        BillModel billModel = BillModelFactory.getModel(entityName);
        for(DynamicObject finBill : finBills){
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
            // Existing plan rows are dropped before the split runs, so the rows built below are
            // the only ones left and seq restarts at 1.
            planEntries.clear();
            // Plan settlement is looked up per bill by its org id, and the flag passed says
            // whether the entity is ar_finarbill.
            boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"), "ar_finarbill".equals(entityName));
            boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();
            // Chooses at most one scheme for this bill from the shared candidates; a null result
            // adds no scheme dimensions.
            DynamicObject matchScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, needMatchSchemes);
            // Maps a detail entry field key to the plan entry field key that receives its value.
            // It stays empty when neither core bill splitting nor a scheme applies.
            Map<String, String> dimensionMappings = new HashMap<>(8);
            if(!isPlanSettle){
                // 不用回款计划结算
                if(allowMaterialSplitPlanEntry){
                    // 物料列拆分，可能部分物料匹配到了其它方案，其余匹配上回款方案
                    if(PlanSplitServiceHelper.isSplitByCoreBill()){
                        // Core bill number and id are put in before the scheme fields, so a scheme
                        // mapping for the same detail key replaces them through putAll.
                        dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
                        dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
                    }
                    if(matchScheme != null){
                        // The header scheme is written only on a match, and a null match leaves
                        // whatever scheme the header already had.
                        finBill.set(billModel.HEAD_SPLITSCHEME, matchScheme);
                        dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
                    }
                }else{
                    // Without plan settlement and without material splitting, the scheme is
                    // dropped both on the header and for PlanSplitService. dimensionMappings also
                    // stays empty, so every detail entry ends with split dimension id 0.
                    finBill.set(billModel.HEAD_SPLITSCHEME, null);
                    matchScheme = null;
                }
            }else{
                // 回款计划结算，分录拆分一定要支持拆分维度
                // 分录按物料拆分不受组件影响
                if(PlanSplitServiceHelper.isSplitByCoreBill()){
                    // Under plan settlement the mapping is built the same way whatever the
                    // material split setting is, so core bill and scheme dimensions still apply.
                    dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
                    dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
                }

                if(matchScheme != null){
                    finBill.set(billModel.HEAD_SPLITSCHEME, matchScheme);
                    dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
                }
            }
            // 构建数据
            PlanSplitService splitService = new PlanSplitService(finBill, matchScheme);
            // Yields one PlanRowData per plan row, and its order fixes the seq values written
            // below.
            List<PlanRowData> planRowDatas = splitService.execute();
            DynamicObject settlementType = finBill.getDynamicObject(billModel.HEAD_SETTLEMENTTYPE);
            DynamicObjectType planEntryType = planEntries.getDynamicObjectType();
            for(int i = 0; i < planRowDatas.size(); i++){
                PlanRowData planRowData = planRowDatas.get(i);
                DetailGroupData groupData = planRowData.getGroupData();
                // Holds the group's detail values keyed by detail field key, which are read
                // through dimensionMappings below.
                Map<String, Object> dimensionMap = groupData.getDimensionMap();
                // 新增一行
                DynamicObject planEntry = new DynamicObject(planEntryType);
                // seq is 1-based, so the third PlanRowData becomes seq 3.
                planEntry.set("seq", i + 1);
                for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                    // key:核销分录字段key，value:核销计划分录字段key
                    String detailKey = dimensionMapping.getKey();
                    String planKey = dimensionMapping.getValue();
                    // A detail key missing from the group's dimension map yields null, and that
                    // null is written to the plan field as is.
                    Object dimensionValue = dimensionMap.get(detailKey);
                    planEntry.set(planKey, dimensionValue);
                }
                // The group total with tax seeds the planned amount and both the unlocked and
                // unsettled balances, so a new plan row starts fully open. For example, a group
                // total of 1000 puts 1000 in all three fields.
                BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
                planEntry.set(billModel.P_PLANPRICETAX, priceTaxTotal);
                planEntry.set(billModel.P_UNPLANLOCKAMT, priceTaxTotal);
                planEntry.set(billModel.P_UNPLANSETTLEAMT, priceTaxTotal);
                BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
                // The local currency total seeds only the planned local amount and the unsettled
                // local balance; no local lock amount is set here.
                planEntry.set(billModel.P_PLANPRICETAXLOC, priceTaxTotalLocal);
                planEntry.set(billModel.P_UNPLANSETTLELOCAMT, priceTaxTotalLocal);
                // Due date and rate come from the plan row itself, while amounts and dimensions
                // come from its detail group.
                planEntry.set(billModel.P_PLANDUEDATE, planRowData.getDueDate());
                planEntry.set(billModel.P_PLANSETTLETYPE, settlementType);
                planEntry.set(billModel.P_RECORPAY_RATE, planRowData.getRate());
                // This id ties the plan row to the detail entries that are assigned the same id
                // below.
                planEntry.set(billModel.P_SPLITDIMENSION_ID, groupData.getSplitDimensionId());
                if("ap_finapbill".equals(entityName)){
                    // Only ap_finapbill plan rows get a freeze state, and it starts as unfreeze.
                    planEntry.set("e_freezestate", "unfreeze");
                }
                planEntries.add(planEntry);
            }

            // 更新分录匹配的回款计划分录拆分维度ID
            if(dimensionMappings.size() > 0){
                // Maps a detail entry's position to the split dimension id of its group, and is
                // looked up by index i. A position absent from the map sets the detail field to
                // null.
                Map<Integer, Integer> detailEntryToSplitDimensionId = PlanRowData.convertDetailSplitDimension(planRowDatas);
                DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(billModel.ENTRY);
                int detailEntrySize = detailEntries.size();
                for(int i = 0; i < detailEntrySize; i++){
                    DynamicObject detailEntry = detailEntries.get(i);
                    detailEntry.set(billModel.E_SPLITDIMENSION_ID, detailEntryToSplitDimensionId.get(i));
                }
            }else{
                DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(billModel.ENTRY);
                for(DynamicObject detailEntry : detailEntries){
                    // With no dimensions, every detail entry is reset to 0 rather than linked to
                    // any plan row.
                    detailEntry.set(billModel.E_SPLITDIMENSION_ID, 0);
                }
            }
        }
    }

    /**
     * Follows the same flow as splitAndBuild(DynamicObject[]) with two differences: plan entries
     * are cleared only after PlanSplitService has run, and each bill's header due date is then
     * raised to the latest plan due date.
     */
    public static void splitAndBuildByApi(DynamicObject[] finBills){
        if(finBills.length == 0){
            return;
        }
        String entityName = finBills[0].getDataEntityType().getName();
        DynamicObject[] needMatchSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBills[0]);
        BillModel billModel = BillModelFactory.getModel(entityName);
        for(DynamicObject finBill : finBills){
            boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"), "ar_finarbill".equals(entityName));
            boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();
            DynamicObject matchScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, needMatchSchemes);
            Map<String, String> dimensionMappings = new HashMap<>(8);
            if(!isPlanSettle){
                // 不用回款计划结算
                if(allowMaterialSplitPlanEntry){
                    // 物料列拆分，可能部分物料匹配到了其它方案，其余匹配上回款方案
                    if(PlanSplitServiceHelper.isSplitByCoreBill()){
                        dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
                        dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
                    }
                    if(matchScheme != null){
                        finBill.set(billModel.HEAD_SPLITSCHEME, matchScheme);
                        dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
                    }
                }else{
                    finBill.set(billModel.HEAD_SPLITSCHEME, null);
                    // Clearing matchScheme here also makes PlanSplitService run without a scheme.
                    matchScheme = null;
                }
            }else{
                // 回款计划结算，分录拆分一定要支持拆分维度
                // 分录按物料拆分不受组件影响
                if(PlanSplitServiceHelper.isSplitByCoreBill()){
                    dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
                    dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
                }

                if(matchScheme != null){
                    finBill.set(billModel.HEAD_SPLITSCHEME, matchScheme);
                    dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
                }
            }
            // 构建数据
            PlanSplitService splitService = new PlanSplitService(finBill, matchScheme);
            List<PlanRowData> planRowDatas = splitService.execute();
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
            // Clearing happens after execute here, so the split runs while the bill still holds
            // its previous plan rows.
            planEntries.clear();
            DynamicObject settlementType = finBill.getDynamicObject(billModel.HEAD_SETTLEMENTTYPE);
            DynamicObjectType planEntryType = planEntries.getDynamicObjectType();
            for(int i = 0; i < planRowDatas.size(); i++){
                PlanRowData planRowData = planRowDatas.get(i);
                DetailGroupData groupData = planRowData.getGroupData();
                Map<String, Object> dimensionMap = groupData.getDimensionMap();
                // 新增一行
                DynamicObject planEntry = new DynamicObject(planEntryType);
                planEntry.set("seq", i + 1);
                for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                    // key:核销分录字段key，value:核销计划分录字段key
                    String detailKey = dimensionMapping.getKey();
                    String planKey = dimensionMapping.getValue();
                    Object dimensionValue = dimensionMap.get(detailKey);
                    planEntry.set(planKey, dimensionValue);
                }
                BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
                planEntry.set(billModel.P_PLANPRICETAX, priceTaxTotal);
                planEntry.set(billModel.P_UNPLANLOCKAMT, priceTaxTotal);
                planEntry.set(billModel.P_UNPLANSETTLEAMT, priceTaxTotal);
                BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
                planEntry.set(billModel.P_PLANPRICETAXLOC, priceTaxTotalLocal);
                planEntry.set(billModel.P_UNPLANSETTLELOCAMT, priceTaxTotalLocal);
                planEntry.set(billModel.P_PLANDUEDATE, planRowData.getDueDate());
                planEntry.set(billModel.P_PLANSETTLETYPE, settlementType);
                planEntry.set(billModel.P_RECORPAY_RATE, planRowData.getRate());
                planEntry.set(billModel.P_SPLITDIMENSION_ID, groupData.getSplitDimensionId());
                if("ap_finapbill".equals(entityName)){
                    planEntry.set("e_freezestate", "unfreeze");
                }
                planEntries.add(planEntry);
            }

            // 更新分录匹配的回款计划分录拆分维度ID
            if(dimensionMappings.size() > 0){
                // Uses the same index-keyed lookup as the array method, so detail entries are
                // matched by their position in the collection.
                Map<Integer, Integer> detailEntryToSplitDimensionId = PlanRowData.convertDetailSplitDimension(planRowDatas);
                DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(billModel.ENTRY);
                int detailEntrySize = detailEntries.size();
                for(int i = 0; i < detailEntrySize; i++){
                    DynamicObject detailEntry = detailEntries.get(i);
                    detailEntry.set(billModel.E_SPLITDIMENSION_ID, detailEntryToSplitDimensionId.get(i));
                }
            }else{
                DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(billModel.ENTRY);
                for(DynamicObject detailEntry : detailEntries){
                    detailEntry.set(billModel.E_SPLITDIMENSION_ID, 0);
                }
            }
            // Runs after the plan rows are rebuilt, because setHeadDueDate reads them.
            setHeadDueDate(finBill);
        }
    }

    /**
     * Serves a scheme the caller has already chosen: no candidate lookup or matchSingleScheme call
     * is made, and a null scheme simply adds no scheme dimensions. The scheme is still discarded
     * when plan settlement is off and material splitting is disallowed.
     */
    public static void splitAndBuild(DynamicObject finBill, DynamicObject matchScheme){
        String entityName = finBill.getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"), "ar_finarbill".equals(entityName));
        boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();
        Map<String, String> dimensionMappings = new HashMap<>(8);
        if(!isPlanSettle){
            // 不用回款计划结算
            if(allowMaterialSplitPlanEntry){
                // 物料列拆分，可能部分物料匹配到了其它方案，其余匹配上回款方案
                if(PlanSplitServiceHelper.isSplitByCoreBill()){
                    dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
                    dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
                }
                if(matchScheme != null){
                    finBill.set(billModel.HEAD_SPLITSCHEME, matchScheme);
                    dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
                }
            }else{
                finBill.set(billModel.HEAD_SPLITSCHEME, null);
                // Reassigning the parameter affects only this call, and the caller's reference is
                // untouched.
                matchScheme = null;
            }
        }else{
            // 回款计划结算，分录拆分一定要支持拆分维度
            // 分录按物料拆分不受组件影响
            if(PlanSplitServiceHelper.isSplitByCoreBill()){
                dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
                dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
            }

            if(matchScheme != null){
                finBill.set(billModel.HEAD_SPLITSCHEME, matchScheme);
                dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
            }
        }
        // 构建数据
        PlanSplitService splitService = new PlanSplitService(finBill, matchScheme);
        List<PlanRowData> planRowDatas = splitService.execute();
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
        // As in splitAndBuildByApi, old plan rows are removed only after the split has executed.
        planEntries.clear();
        DynamicObject settlementType = finBill.getDynamicObject(billModel.HEAD_SETTLEMENTTYPE);
        DynamicObjectType planEntryType = planEntries.getDynamicObjectType();
        for(int i = 0; i < planRowDatas.size(); i++){
            PlanRowData planRowData = planRowDatas.get(i);
            DetailGroupData groupData = planRowData.getGroupData();
            Map<String, Object> dimensionMap = groupData.getDimensionMap();
            // 新增一行
            DynamicObject planEntry = new DynamicObject(planEntryType);
            planEntry.set("seq", i + 1);
            for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                // key:核销分录字段key，value:核销计划分录字段key
                String detailKey = dimensionMapping.getKey();
                String planKey = dimensionMapping.getValue();
                Object dimensionValue = dimensionMap.get(detailKey);
                planEntry.set(planKey, dimensionValue);
            }
            BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
            planEntry.set(billModel.P_PLANPRICETAX, priceTaxTotal);
            planEntry.set(billModel.P_UNPLANLOCKAMT, priceTaxTotal);
            planEntry.set(billModel.P_UNPLANSETTLEAMT, priceTaxTotal);
            BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
            planEntry.set(billModel.P_PLANPRICETAXLOC, priceTaxTotalLocal);
            planEntry.set(billModel.P_UNPLANSETTLELOCAMT, priceTaxTotalLocal);
            planEntry.set(billModel.P_PLANDUEDATE, planRowData.getDueDate());
            planEntry.set(billModel.P_PLANSETTLETYPE, settlementType);
            planEntry.set(billModel.P_RECORPAY_RATE, planRowData.getRate());
            planEntry.set(billModel.P_SPLITDIMENSION_ID, groupData.getSplitDimensionId());
            if("ap_finapbill".equals(entityName)){
                planEntry.set("e_freezestate", "unfreeze");
            }
            planEntries.add(planEntry);
        }

        // 更新分录匹配的回款计划分录拆分维度ID
        if(dimensionMappings.size() > 0){
            Map<Integer, Integer> detailEntryToSplitDimensionId = PlanRowData.convertDetailSplitDimension(planRowDatas);
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(billModel.ENTRY);
            int detailEntrySize = detailEntries.size();
            for(int i = 0; i < detailEntrySize; i++){
                DynamicObject detailEntry = detailEntries.get(i);
                detailEntry.set(billModel.E_SPLITDIMENSION_ID, detailEntryToSplitDimensionId.get(i));
            }
        }else{
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(billModel.ENTRY);
            for(DynamicObject detailEntry : detailEntries){
                detailEntry.set(billModel.E_SPLITDIMENSION_ID, 0);
            }
        }
        // The header due date is updated last so it reflects the plan rows just written.
        setHeadDueDate(finBill);
    }

    /**
     * Raises the header due date to the latest of its current value and all plan due dates, so it
     * never moves the date earlier. It reads the literal keys duedate, planentity and planduedate
     * rather than BillModel fields. For example, a header on day 10 with plan rows on days 5 and
     * 20 ends on day 20. While the running value is null, each plan date replaces it; once it is
     * set, null plan dates are skipped.
     */
    private static void setHeadDueDate(DynamicObject finArBill) {
        Date planMaxDuedate = finArBill.getDate("duedate");
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if(planMaxDuedate == null){
                planMaxDuedate = planEntryDueDate;
            }else{
                // planMaxDuedate != null
                if(planEntryDueDate != null){
                    // planEntryDuedate大于planMaxDuedate赋值为planEntryDueDate,否则什么都不做
                    planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
                }
            }
        }
        // 设置头表到期日
        finArBill.set("duedate", planMaxDuedate);
    }
}
