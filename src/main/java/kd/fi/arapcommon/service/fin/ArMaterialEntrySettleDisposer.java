/*
 * Reuses the material-entry disposal but tracks settled and unsettled row amounts instead of
 * locked and unlocked ones.
 */
package kd.fi.arapcommon.service.fin;

/**
 * @Description 营销材料单分录核销处置器
 */
public class ArMaterialEntrySettleDisposer extends ArMaterialEntryDisposer {
	
    @Override
    protected String getEntryUnlockAmountKey() {
        return "e_unsettleamt";
    }

    @Override
    protected String getEntryLockedAmountKey() {
        return "e_settledamt";
    }
}
