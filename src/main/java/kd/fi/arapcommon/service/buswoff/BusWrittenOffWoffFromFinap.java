/*
 * Configures the abstract written-off write-off flow for the payable side. initBusWoffParam binds
 * the finance and business bill entity names, the given business bill ids, a fixed id literal and
 * the WRITTENOFF mode, and loads the two bill models by the same entity names. initMatchSelector
 * picks a matching service for a mode string and passes it the field lists, and getValidatorError
 * supplies the failure message pattern.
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
public class BusWrittenOffWoffFromFinap extends AbstractBusWrittenOffWoff {

    @Override
    protected void initBusWoffParam(Set<Long> busBillIds) {
        // The numeric string is passed through unchanged as the fourth BusWoffParam argument.
        this.busWoffParam = new BusWoffParam("ap_finapbill", "ap_busbill", busBillIds, "712748085842822144",
            WoffModeEnum.WRITTENOFF);
        this.finModel = (FinBillModel) BillModelFactory.getModel("ap_finapbill");
        this.busModel = (BusBillModel) BillModelFactory.getModel("ap_busbill");
    }

    @Override
    public void initMatchSelector(String woffMode, List<String> finMatchFields, List<String> busMatchFields) {
        AbstractBusWoffService woffService = null;
        // A null woffMode makes this switch throw NullPointerException. An unrecognised mode falls
        // to default, leaving woffService null, so no selector is initialised.
        switch (woffMode) {
            case "direct":
                woffService = new kd.fi.arapcommon.service.buswoff.BusBotpWoffFromFinap();
                break;
            case "samesource":
                woffService = new kd.fi.arapcommon.service.buswoff.BusSameSourceWoffFromFinap();
                break;
            case "corebill":
                woffService = new kd.fi.arapcommon.service.buswoff.BusCoreBillWoffFromFinap();
                break;
            case "groupcorebill":
                woffService = new kd.fi.arapcommon.service.buswoff.BusGroupWoffFromFinap();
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
        // Returns the unformatted pattern with its %1$s placeholder for the estimated payable
        // bill. The message says that reverse-audit would re-occupy that bill's unreversed
        // quantity and amount, and fails when they are insufficient.
        return ResManager.loadKDString("反审核会重新占用暂估应付单“%1$s”的未冲回数量与未冲回金额，额度不足，反审核失败。",
            "BusWrittenOffWoffFromFinap_0", "fi-arapcommon");
    }

}
