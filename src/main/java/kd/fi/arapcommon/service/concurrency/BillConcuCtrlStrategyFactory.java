/*
 * Chooses a concurrency-control strategy from the configuration value stored under the business
 * scenario name. The value heavy_ctrl selects the heavy lock and no_ctrl selects no lock.
 * Settlement uses the light lock without the database unless the value is mutex_ctrl; every other
 * case uses the light lock.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.util.StdConfig;

/**
 *
 * 获取并发控制策略工厂
 *
 */
public class BillConcuCtrlStrategyFactory {

    private static final String HEAVY_CTRL = "heavy_ctrl";

    private static final String NO_CTRL = "no_ctrl";

    private static final String MUTEX_CTRL = "mutex_ctrl"; //互斥


    @Deprecated()
    public static IBillConcurrencyCtrlStrategy getCtrlStrategy(BillConcuControlParam param) {
        if(param == null){
            return new NoLockCtrlStrategy();
        }

        String paramCacheKey = param.getBiz();
        String paramValue = StdConfig.get(paramCacheKey);

        // The order matters: the heavy and no-lock checks run before the settle test. So settle
        // configured as heavy_ctrl gets HeavyLockCtrlStrategy.
        if(HEAVY_CTRL.equals(paramValue)){
            return new HeavyLockCtrlStrategy(param);
        }

        if(NO_CTRL.equals(paramValue)){
            return new NoLockCtrlStrategy();
        }

        // Example: biz "settle" with any value other than the three constants gives
        // LightLockCtrlNoDBStrategy, while "settle" with "mutex_ctrl" gives LightLockCtrlStrategy.
        // The biz "verify" with no matching value gives LightLockCtrlStrategy.
        if("settle".equals(param.getBiz()) && !MUTEX_CTRL.equals(paramValue)){
            return new LightLockCtrlNoDBStrategy(param);

        }

        return new LightLockCtrlStrategy(param);

    }

    public static IBillConcurrencyCtrlStrategy getCtrlStrategy(List<BillConcuControlParam> params) {
        if (params == null || params.isEmpty()) {
            return new NoLockCtrlStrategy();
        }
        // All parameters must share one biz, since a single config lookup decides the strategy for
        // the whole list. Two distinct biz values raise a KDBizException.
        Set<String> paramBizs = new HashSet<>(params.size());
        for (BillConcuControlParam param : params) {
            paramBizs.add(param.getBiz());
        }
        if(paramBizs.size() > 1){
            throw new KDBizException("BillConcuCtrlStrategyFactory.getCtrlStrategy biz exist more,please check");
        }
        String paramCacheKey = params.get(0).getBiz();
        String paramValue = StdConfig.get(paramCacheKey);

        if(HEAVY_CTRL.equals(paramValue)){
            return new HeavyLockCtrlStrategy(params);
        }

        if(NO_CTRL.equals(paramValue)){
            return new NoLockCtrlStrategy();
        }

        if("settle".equals(paramCacheKey) && !MUTEX_CTRL.equals(paramValue)){
            return new LightLockCtrlNoDBStrategy(params);

        }

        return new LightLockCtrlStrategy(params);

    }




}
