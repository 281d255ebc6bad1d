/*
 * Reads the single split-dimension mapping record for AR or AP and turns its rows into a map from
 * detail field to plan field. getPlanSplitMapping loads the record, creating and saving an empty
 * one when none exists, and getDimensionMapping walks its entryentity rows.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 收付款计划拆分维度映射（ar_plansplit_mapping、ap_plansplit_mapping）：
 * 一条映射配置，分录 entryentity 每行把明细分录字段（detailkey）映射到计划分录字段（plankey）
 */
public class PlanSplitMappingServiceHelper {

    private PlanSplitMappingServiceHelper() {
    }

    /**
     * 获取映射配置；还没有时新建并保存一条空配置
     *
     * @param mappingEntity 映射实体
     * @return 映射配置
     */
    public static DynamicObject getPlanSplitMapping(String mappingEntity) {
        // The load is sorted by id and limited to one row, so if several records exist the one
        // with the lowest id is used; only id and the two mapping fields are loaded.
        DynamicObject[] mappings = BusinessDataServiceHelper.load(mappingEntity, "id,entryentity.detailkey,entryentity.plankey", new QFilter[0], "id", 1);
        if (mappings.length > 0) {
            return mappings[0];
        }
        // A freshly created record has no rows, so the first call yields an empty dimension map.
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(mappingEntity);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        return mapping;
    }

    /**
     * 明细分录字段到计划分录字段的映射
     *
     * @param isAr 是否应收
     * @return key：明细分录字段，value：计划分录字段；同一明细字段配置多行时取后一行
     */
    public static Map<String, String> getDimensionMapping(boolean isAr) {
        Map<String, String> result = new HashMap<>(16);
        DynamicObject mapping = getPlanSplitMapping(isAr ? "ar_plansplit_mapping" : "ap_plansplit_mapping");
        for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
            String detailKey = row.getString("detailkey");
            // Rows with an empty detail key are skipped, but an empty plan key is still stored.
            if (StringUtils.isNotEmpty(detailKey)) {
                result.put(detailKey, row.getString("plankey"));
            }
        }
        return result;
    }
}
