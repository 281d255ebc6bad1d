/*
 * Adds no fields or behaviour to MatchSchemeExecuteTaskParam; both constructors delegate to it,
 * the no-arg one implicitly.
 */
package kd.fi.arapcommon.vo;

import java.util.List;

/**
 * RPA结算方案执行任务的参数：要执行的方案和应用（ap/ar），与匹配方案执行任务的参数相同
 */
public class RPAExecuteTaskParam extends MatchSchemeExecuteTaskParam {

    private static final long serialVersionUID = 1L;

    public RPAExecuteTaskParam() {
    }

    public RPAExecuteTaskParam(List<Long> schemeIds, String appId) {
        super(schemeIds, appId);
    }
}
