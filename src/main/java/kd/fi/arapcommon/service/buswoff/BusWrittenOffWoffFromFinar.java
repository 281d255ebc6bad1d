/*
 * Configures the abstract written-off write-off flow for the receivable side. initBusWoffParam
 * binds the receivable finance and business bill entity names, the given business bill ids, a
 * fixed id literal and the WRITTENOFF mode, and loads both bill models. initMatchSelector maps a
 * mode string to a matching service and hands it the field lists. Besides the four modes shared
 * with the payable side, it also accepts prepaid. This override is protected, whereas the payable
 * one is public.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.BusBillModel;
import kd.fi.arapcommon.model.FinBillModel;
import kd.fi.arapcommon.service.bus.WoffModeEnum;

/**
 * 暂估单核销
 *
 */
public class BusWrittenOffWoffFromFinar extends AbstractBusWrittenOffWoff {
    @Override
    protected void initBusWoffParam(Set<Long> busBillIds) {
        // The numeric string is passed through unchanged as the fourth BusWoffParam argument.
        this.busWoffParam = new BusWoffParam("ar_finarbill", "ar_busbill", busBillIds, "697561685841434624",
            WoffModeEnum.WRITTENOFF);
        this.finModel = (FinBillModel) BillModelFactory.getModel("ar_finarbill");
        this.busModel = (BusBillModel) BillModelFactory.getModel("ar_busbill");
    }

    @Override
    protected void initMatchSelector(String woffMode, List<String> finMatchFields, List<String> busMatchFields) {
        AbstractBusWoffService woffService = null;
        // A null woffMode throws NullPointerException here. An unknown mode leaves woffService
        // null, so the call below is skipped.
        switch (woffMode) {
            case "direct":
                woffService = new kd.fi.arapcommon.service.buswoff.BusBotpWoffFromFinar();
                break;
            case "samesource":
                woffService = new kd.fi.arapcommon.service.buswoff.BusSameSourceWoffFromFinar();
                break;
            case "corebill":
                woffService = new kd.fi.arapcommon.service.buswoff.BusCoreBillWoffFromFinar();
                break;
            case "groupcorebill":
                woffService = new kd.fi.arapcommon.service.buswoff.BusGroupWoffFromFinar();
                break;
            case "prepaid":
                // The prepaid mode exists only on this receivable side.
                woffService = new kd.fi.arapcommon.service.buswoff.BusPrepaidWoffFromFinAr();
                break;
            default:
                break;

        }
        if (woffService != null) {
            woffService.initMatchSelector(finMatchFields, busMatchFields);
        }
    }

    @Override
    String getValidatorError() {
        // Returns the unformatted pattern whose %1$s names the estimated receivable bill that
        // lacks enough unreversed quantity and amount for reverse-audit.
        return ResManager.loadKDString("反审核会重新占用暂估应收单“%1$s”的未冲回数量与未冲回金额，额度不足，反审核失败。",
            "BusWrittenOffWoffFromFinar_0", "fi-arapcommon");

    }
}
