/*
 * Picks the matching strategy for a settlement scheme.
 */
package kd.fi.arapcommon.service.match;

import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 核销匹配服务工厂
 */
@Deprecated
public class MatchServiceFactory {

    /**
     * 依据核销方案设置返回对应的核销匹配类
     */
    public IMatchService getMatchService(SettleSchemeVO schemeVO) {

        IMatchService service = null;
        String matchServiceClass = schemeVO.getMatchServiceClass();
        // A configured class name takes precedence. It is loaded by reflection and built with its
        // no-argument constructor on each call, and any failure is rethrown as a RuntimeException.
        if (StringUtils.isNotEmpty(matchServiceClass)) {
            try {
                Class<?> serviceClass = Class.forName(matchServiceClass);
                service = (IMatchService) serviceClass.newInstance();
                return service;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Flags are tested in this order and the first true one wins. For example, a scheme that
        // is both manual and scheme-based gets ManualMatchService. Without any flag,
        // DefaultMatchService is used.
        if (schemeVO.isTransferPay() || schemeVO.isLiquidateSettle() || schemeVO.isAdjust()) {
            service = BeanFactory.getBean(TransferMatchService.class);
        } else if (schemeVO.isPremAutoSettle()) {
            service = BeanFactory.getBean(PremMatchService.class);
        } else if (schemeVO.isOnlyByBotp()) {
            // 仅按关联关系匹配
            service = BeanFactory.getBean(BotpMatchService.class);
        } else if (schemeVO.isOnlyByCoreBill()) {
            //仅按核心单据匹配
            service = BeanFactory.getBean(CoreBillNoMatchService.class);
        } else if (schemeVO.isManual()) {
            service = BeanFactory.getBean(ManualMatchService.class);
        } else if (schemeVO.isSchemeSettle()) {
            // 方案核销
            service = BeanFactory.getBean(SchemeMatchService.class);
        }else {
            service = BeanFactory.getBean(DefaultMatchService.class);
        }
        return service;
    }
}
