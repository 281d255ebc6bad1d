/*
 * Chooses the bill provider for each side of the manual settlement page from the settle relation
 * string carried in the param. getMainBillProvider picks the provider for the main list and
 * getAsstBillProvider picks the one for the settling or refund list. Both compare the relation
 * against SettleRelationEnum values in turn and build the provider from the same param. For the
 * self relations both methods pick the same provider class but write opposite filter types into
 * the param: 1 on the main side and -1 on the assistant side. The bill providers map these to a
 * '>' or '<' test on open and unlocked amounts.
 */
package kd.fi.arapcommon.service.manualsettle;

import kd.fi.arapcommon.enums.SettleRelationEnum;

public class ManualSettleBillProviderFactory {
    
    
    /**
     * 获取主页面单据提供类
     * @param providerParam
     * @return IManualSettleBillProvider
     */
    public static IManualSettleBillProvider getMainBillProvider(ManualProviderParam providerParam)
    {
        // Stays null when no branch matches, and a null relation never matches because equals with
        // a null argument is false, so callers can get null back.
        IManualSettleBillProvider provider = null;
        String settleRelation = providerParam.getSettleRelation();
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            // APPAYSETTLE and APARSETTLE both put payable bills on the main side, while
            // getAsstBillProvider pairs them with ManualSettlePayBillProvider and
            // ManualSettleFinArBillProvider respectively.
            provider = new ManualSettleFinApBillProvider(providerParam);
        }
        else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            provider = new ManualSettleFinArBillProvider(providerParam);

        } else if (SettleRelationEnum.BADDEBTRECOVERY.getValue().equals(settleRelation)) {
            provider = new ManualSettleLossBillProvider(providerParam);

        } else if (SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {
            provider = new ManualSettleRecBillProvider(providerParam);

        } else if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
            provider = new ManualSettlePayBillProvider(providerParam);

        } else if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)) {
            // The ARPAYSETTLE and APRECSETTLE relations use the red-bill subclasses here, which
            // only keep bills with negative amounts; the assistant side gives them the fund bill
            // providers.
            provider = new ManualSettleFinArRedBillProvider(providerParam);

        } else if (SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
            provider = new ManualSettleFinApRedBillProvider(providerParam);

        } else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            // setFilterType writes into the caller's param object in place, so the value stays on
            // that param after this call. The providers' getQueryFilter turns a filterType of 1
            // into a '>' 0 amount test.
            providerParam.setFilterType(1);
            provider = new ManualSettleFinApBillProvider(providerParam);

        } else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
            providerParam.setFilterType(1);
            provider = new ManualSettlePayBillProvider(providerParam);

        } else if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
            providerParam.setFilterType(1);
            provider = new ManualSettleFinArBillProvider(providerParam);

        } else if (SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
            providerParam.setFilterType(1);
            provider = new ManualSettleRecBillProvider(providerParam);
        } else if (SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation)) {
            // The two clearing relations reuse the Rec and Pay providers with filter type 1 but
            // have no branch in getAsstBillProvider, so the assistant side returns null for them.
            providerParam.setFilterType(1);
            provider = new ManualSettleRecBillProvider(providerParam);
        } else if (SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation)) {
            providerParam.setFilterType(1);
            provider = new ManualSettlePayBillProvider(providerParam);
        }

        return provider;
    }


    /**
     * 获取核销或者退款单据提供类
     */
    public static IManualSettleBillProvider getAsstBillProvider(ManualProviderParam providerParam)
    {
        // Any relation without a branch leaves this null, including RECCLEARINGSETTLE and
        // PAYCLEARINGSETTLE.
        IManualSettleBillProvider provider = null;
        String settleRelation = providerParam.getSettleRelation();
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {
            provider = new ManualSettlePayBillProvider(providerParam);
        }
        else if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            provider = new ManualSettleFinApBillProvider(providerParam);
        }
        else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            provider = new ManualSettleFinArBillProvider(providerParam);

        }else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.BADDEBTRECOVERY.getValue().equals(settleRelation)
                || SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
            // Three relations share ManualSettleRecBillProvider on this side; on the main side
            // BADDEBTRECOVERY is paired with ManualSettleLossBillProvider instead.
            provider = new ManualSettleRecBillProvider(providerParam);

        } else if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)) {
            provider = new ManualSettlePayFundBillProvider(providerParam);

        } else if (SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
            provider = new ManualSettleRecFundBillProvider(providerParam);

        } else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            // -1 mirrors the 1 set in getMainBillProvider: the providers map it to '<', so the
            // same bill type lists its negative amounts on this side.
            providerParam.setFilterType(-1);
            provider = new ManualSettleFinApBillProvider(providerParam);

        } else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
            providerParam.setFilterType(-1);
            provider = new ManualSettlePayBillProvider(providerParam);

        } else if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
            providerParam.setFilterType(-1);
            provider = new ManualSettleFinArBillProvider(providerParam);

        } else if (SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
            providerParam.setFilterType(-1);
            provider = new ManualSettleRecBillProvider(providerParam);

        }

        return provider;
    }

}
