/*
 * Reads two StdConfig switches that steer plan splitting.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 计划拆分主服务类
 */
public class PlanSplitServiceHelper {

    // 是否按核心单据进行拆分，未配置时默认是
    public static boolean isSplitByCoreBill() {
        String isSplitByCoreBill = StdConfig.get("isSplitByCoreBill");
        // A null, empty or "true" setting gives true; any other value, such as "TRUE", gives
        // false.
        return isSplitByCoreBill == null || "".equals(isSplitByCoreBill) || "true".equals(isSplitByCoreBill);
    }

    // 是否允许按物料拆分计划行，仅配置为true时允许
    public static boolean allowMaterialSplitPlanEntry() {
        String allowMaterialSplitPlanEntry = StdConfig.get("allowMaterialSplitPlanEntry");
        return "true".equals(allowMaterialSplitPlanEntry);
    }

}
