/*
 * Returns the matcher a settlement scheme will use, already initialized with parameters built from
 * that scheme. A class name in the scheme takes priority: that class is created by reflection and
 * wrapped in an adapter. Otherwise a built-in matcher is fetched from the bean factory by testing
 * the scheme's flags in a fixed order. The first flag that is set wins, and a scheme with no flag
 * set gets the default matcher.
 */
package kd.fi.arapcommon.service.settle;

import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.service.match.IMatchService;
import kd.fi.arapcommon.service.settle.match.service.BotpMatcher;
import kd.fi.arapcommon.service.settle.match.service.ConBillNoMatcher;
import kd.fi.arapcommon.service.settle.match.service.CoreBillNoMatcher;
import kd.fi.arapcommon.service.settle.match.service.DefaultMatcher;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.service.settle.match.service.LiquidateMatcher;
import kd.fi.arapcommon.service.settle.match.service.RPASchemeMatcher;
import kd.fi.arapcommon.service.settle.match.service.RecepitClaimMatcher;
import kd.fi.arapcommon.service.settle.match.service.SchemeMatcher;
import kd.fi.arapcommon.service.settle.match.service.SettleMatcherAdapter;
import kd.fi.arapcommon.service.settle.match.service.SettleMatcherParam;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class MatchManager {

    public static ISettleMatcher getMatcher(SettleSchemeVO scheme) {
        String matchServiceClass = scheme.getMatchServiceClass();
        if (StringUtils.isNotEmpty(matchServiceClass)) {//自定义匹配方案
            try {
                // The named class needs an accessible no-argument constructor and must implement
                // IMatchService; a missing class, a failing constructor or a failed cast all end
                // in the catch below.
                Class<?> serviceClass = Class.forName(matchServiceClass);
                IMatchService matchService = (IMatchService) serviceClass.newInstance();

                SettleMatcherAdapter settleMatcher = new SettleMatcherAdapter();
                settleMatcher.initParam(new SettleMatcherParam(scheme));
                settleMatcher.setMatchService(matchService);
                return settleMatcher;
            } catch (Exception e) {// 初始化失败,直接抛出
                // Any failure is rethrown unchecked, so a bad class name stops the settlement
                // instead of falling back to a built-in matcher.
                throw new RuntimeException(e);
            }
        }

        ISettleMatcher matcher;
        // Order matters: a scheme flagged both for liquidation and for bill-link matching gets the
        // liquidation matcher.
        if (scheme.isLiquidateSettle()) {//清理
            matcher = BeanFactory.getBean(LiquidateMatcher.class);
        } else if (scheme.isOnlyByBotp()) {// 单据关联
            matcher = BeanFactory.getBean(BotpMatcher.class);
        } else if (scheme.isOnlyByCoreBill()) {// 核心单据号
            matcher = BeanFactory.getBean(CoreBillNoMatcher.class);
        } else if (scheme.isOnlyByConBill()) {// 销售合同号
            matcher = BeanFactory.getBean(ConBillNoMatcher.class);
        } else if (scheme.isRpaSchemeSettle()) {// 多维度匹配
            matcher = BeanFactory.getBean(RPASchemeMatcher.class);
        } else if (scheme.isSchemeSettle()) {//整单匹配
            matcher = BeanFactory.getBean(SchemeMatcher.class);
        } else if (scheme.isClaim()) {// 收款认领
            matcher = BeanFactory.getBean(RecepitClaimMatcher.class);
        } else {// 一般结算方案
            matcher = BeanFactory.getBean(DefaultMatcher.class);
        }

        // Each built-in branch reaches this call, so the matcher is initialized with a fresh
        // parameter object before it is returned.
        matcher.initParam(new SettleMatcherParam(scheme));
        return matcher;
    }

}
