/*
 * Chooses the assistant-side provider for a manual settlement opened from a bill, using the settle
 * relation string in the parameter. Each known relation maps to one provider class, and an unknown
 * or null relation leaves the result null. For the two self-settlement relations the parameter's
 * filterType is set to -1 first, which changes the caller's object.
 */
package kd.fi.arapcommon.service.manualsettle;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 从单据联查打开手工结算时的单据提供类工厂：辅方列表按主方单据过滤
 */
public class ManualSettleServletBillProviderFactory {

    /**
     * 获取辅方单据提供类
     *
     * @param providerParam 参数
     * @return 提供类，结算关系不支持联查时为 null
     */
    public static IManualSettleBillProvider getAsstBillProvider(ManualProviderParam providerParam) {
        IManualSettleBillProvider provider = null;
        String settleRelation = providerParam.getSettleRelation();
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            // 应付单与付款单
            provider = new ManualSettlePayBillApServletProvider(providerParam);
        } else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            // 应收单与收款单
            provider = new ManualSettleRecBillServletProvider(providerParam);
        } else if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)) {
            // 应收单与付款单（退款）
            provider = new ManualSettlePayBillServletProvider(providerParam);
        } else if (SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
            // 应付单与收款单（退款）
            provider = new ManualSettleRecBillApServletProvider(providerParam);
        } else if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            // Cross settlements use the financial bill provider of the other side: AR-AP gets the
            // AP provider and AP-AR gets the AR provider.
            provider = new ManualSettleFinApBillProvider(providerParam);
        } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            provider = new ManualSettleFinArBillProvider(providerParam);
        } else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            // This is set before the constructor receives the parameter, so the provider is
            // created with -1 already in place, and the change stays on providerParam after
            // return.
            providerParam.setFilterType(-1);
            provider = new ManualSettleFinApBillProvider(providerParam);
        } else if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
            providerParam.setFilterType(-1);
            provider = new ManualSettleFinArBillProvider(providerParam);
        }
        return provider;
    }
}
