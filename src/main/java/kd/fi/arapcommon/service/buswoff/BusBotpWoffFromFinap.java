/*
 * Configures the direct write-off between payable finance bills ("ap_finapbill") and payable
 * business bills ("ap_busbill"), building busWoffParam and casting both bill models that the
 * inherited flow in AbstractBusBotpWoff then reads.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.BusBillModel;
import kd.fi.arapcommon.model.FinBillModel;
import kd.fi.arapcommon.service.bus.WoffModeEnum;

public class BusBotpWoffFromFinap extends AbstractBusBotpWoff {
    @Override
    protected void initBusWoffParam(Set<Long> sourceBillIdSet, Map<Long, BFRowId> sourceBusBFRowMap) {
        busWoffParam =  new BusWoffParam("ap_finapbill", "ap_busbill",
                sourceBillIdSet, "712748085842822144", WoffModeEnum.DIRECT);
        // The row map can only be attached after the new BusWoffParam exists, because the
        // constructor call just above assigns a fresh object.
        busWoffParam.setSourceBusBFRowMap(sourceBusBFRowMap);
        finModel = (FinBillModel) BillModelFactory.getModel("ap_finapbill");
        busModel = (BusBillModel) BillModelFactory.getModel("ap_busbill");
    }

    @Override
    protected QFilter getFinQFilter() {
        // Narrows the parent's finance-bill filter with the payable-specific condition from
        // BusWoffHelper.
        return super.getFinQFilter().and(BusWoffHelper.getFinApQFilter());
    }
}
