/*
 * Configures the direct write-off between receivable finance bills ("ar_finarbill") and receivable
 * business bills ("ar_busbill"), building busWoffParam and casting both bill models that the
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

public class BusBotpWoffFromFinar extends AbstractBusBotpWoff {
    @Override
    protected void initBusWoffParam(Set<Long> sourceBillIdSet, Map<Long, BFRowId> sourceBusBFRowMap) {
        busWoffParam =  new BusWoffParam("ar_finarbill", "ar_busbill",
                sourceBillIdSet, "697561685841434624", WoffModeEnum.DIRECT);
        // The row map can only be attached after the new BusWoffParam exists, because the
        // constructor call just above assigns a fresh object.
        busWoffParam.setSourceBusBFRowMap(sourceBusBFRowMap);
        finModel = (FinBillModel) BillModelFactory.getModel("ar_finarbill");
        busModel = (BusBillModel) BillModelFactory.getModel("ar_busbill");
    }

    @Override
    protected QFilter getFinQFilter() {
        // Narrows the parent's finance-bill filter with the receivable-specific condition from
        // BusWoffHelper.
        return super.getFinQFilter().and(BusWoffHelper.getFinArQFilter());
    }
}
