/*
 * Validates split schemes before they are enabled, using a validator that the operation framework
 * runs over each selected scheme. The validator loads every enabled scheme of the same side once,
 * chosen by isAr. It rejects a scheme when another enabled scheme has the same applicable
 * conditions. Only when no such scheme is found does it check the mapping rows for repeated
 * material-row or plan-row keys. onPreparePropertys adds the entry fields these checks read, and
 * ConditionInfo carries one condition row's operator and value.
 */
package kd.fi.arapcommon.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 拆分方案启用操作插件
 */
public class PlanSplitSchemeEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Fetched once and shared by all selected schemes; if the scheme being enabled is
                // itself in this list, the id comparison below skips it.
                DynamicObject[] allSchemes = PlanSplitSchemeServiceHelper.getAllEnableSchemes(isAr());

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    DynamicObjectCollection conditionEntities = data.getDynamicObjectCollection("c_entry");

                    // 当前单据适用条件信息
                    Map<String, ConditionInfo> conditonMap = new HashMap<>(conditionEntities.size());
                    // Keyed by field, so when two rows use the same field, the later row's
                    // condition and value replace the earlier one's.
                    for (DynamicObject conditionEntry : conditionEntities) {
                        String conditon = conditionEntry.getString("condition");
                        String value = conditionEntry.getString("clargevalue_tag");
                        conditonMap.put(conditionEntry.getString("field"), new ConditionInfo(conditon, value));
                    }

                    // 判断当前单据是否有相同的已启用拆分方案
                    boolean isExit = false;
                    for (DynamicObject allScheme : allSchemes) {
                        if (allScheme.getLong("id") == data.getLong("id"))
                            continue;
                        // A stored scheme counts as the same when each of its condition rows finds
                        // a row in the current scheme with the same field, condition and value.
                        // Extra rows in the current scheme are ignored, and a stored scheme with
                        // no condition rows always matches. For example, stored rows {customer =
                        // X} against current rows {customer = X, org = Y} match.
                        boolean conditonMatch = true;
                        DynamicObjectCollection schemeConditionEntries = allScheme.getDynamicObjectCollection("c_entry");

                        for (DynamicObject schemeConditionEntry : schemeConditionEntries) {
                            String field = schemeConditionEntry.getString("field");

                            if (conditonMap.get(field) == null) {
                                conditonMatch = false;
                                break;
                            }

                            ConditionInfo conditonInfo = conditonMap.get(field);
                            String conditon = schemeConditionEntry.getString("condition");
                            String value = schemeConditionEntry.getString("clargevalue_tag");

                            if (conditonInfo.condition.equals(conditon) && conditonInfo.value.equals(value))
                                continue;
                            else {
                                // Unlike the missing-field case there is no break here, so later
                                // rows are still compared, but the flag stays false.
                                conditonMatch = false;
                            }
                        }

                        // Only the first matching scheme is reported, and isExit then skips the
                        // duplicate-key check for this scheme.
                        if (conditonMatch) {
                            this.addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("当前拆分方案存在已启用的相同适用条件的拆分方案%s，请检查。",
                                            "PlanSplitSchemeEnableOp_2", "fi-arapcommon"), allScheme.getString("number")));
                            isExit = true;
                            break;
                        }
                    }

                    if (!isExit) {
                        // 检查物料行和计划行是否存在相同的
                        DynamicObjectCollection dEntries = data.getDynamicObjectCollection("d_entry");
                        Map<String, String> detailKeyMap = new HashMap<>(dEntries.size());
                        Map<String, String> planKeyMap = new HashMap<>(dEntries.size());
                        // Each map records the keys seen so far, and the first repeat stops the
                        // loop. A scheme therefore gets at most one duplicate message, and a
                        // repeated detail key ends the loop before that row's plan key is checked.
                        for (DynamicObject entry : dEntries) {
                            String detailkey = entry.getString("detailkey");

                            if (detailKeyMap.get(detailkey) != null) {
                                this.addMessage(dataEntity, ResManager.loadKDString("存在拆分维度相同的物料行字段，请检查。",
                                        "PlanSplitSchemeEnableOp_3", "fi-arapcommon"));
                                break;
                            } else {
                                detailKeyMap.put(detailkey, detailkey);
                            }

                            String plankey = entry.getString("plankey");

                            if (planKeyMap.get(plankey) != null) {
                                this.addMessage(dataEntity, ResManager.loadKDString("存在拆分维度相同的计划行字段，请检查。",
                                        "PlanSplitSchemeEnableOp_4", "fi-arapcommon"));
                                break;
                            } else {
                                planKeyMap.put(plankey, plankey);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds the entry fields to the requested keys so they are loaded on the data entities
        // handed to the validator.
        fieldKeys.add("o_entry.org");
        fieldKeys.add("c_entry.condition");
        fieldKeys.add("c_entry.clargevalue_tag");
        fieldKeys.add("c_entry.field");
        fieldKeys.add("d_entry.detailkey");
        fieldKeys.add("d_entry.plankey");
    }

    private boolean isAr() {
        // True only when the operation runs on ar_plansplit_scheme; every other entity is treated
        // as the other side.
        return "ar_plansplit_scheme".equals(this.billEntityType.getName());
    }

    /**
     * Holds one condition row's condition and clargevalue_tag so they can be compared with another
     * scheme's row for the same field.
     */
    static class ConditionInfo {
        String condition;

        String value;

        public ConditionInfo(String condition, String value) {
            this.condition = condition;
            this.value = value;
        }
    }
}
