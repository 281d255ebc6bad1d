package kd.fi.arapcommon.service.plan.split;

import java.util.List;

import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;

/**
 * 结算计划拆分服务
 */
public interface IPlanSplitService {

    /**
     * 执行拆分
     *
     * @return 拆分出的计划行
     */
    List<PlanRowData> execute();
}
