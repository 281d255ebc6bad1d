/*
 * Configures core-bill write-off for receivables: it sets up busWoffParam in COREBILL mode with
 * the receivable finance and business bill models. It adds the receivable finance-bill condition
 * to the parent's filter and supplies per-organization business-bill filters built from the
 * receivable app parameters.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.BusBillModel;
import kd.fi.arapcommon.model.FinBillModel;
import kd.fi.arapcommon.service.bus.WoffModeEnum;

public class BusCoreBillWoffFromFinar extends AbstractBusCoreBillWoff {
    @Override
    protected void initBusWoffParam(Set<Long> billIds) {
        busWoffParam =  new BusWoffParam("ar_finarbill", "ar_busbill",
                billIds, "697561685841434624", WoffModeEnum.COREBILL);
        finModel = (FinBillModel) BillModelFactory.getModel("ar_finarbill");
        busModel = (BusBillModel) BillModelFactory.getModel("ar_busbill");
    }

    @Override
    protected QFilter getFinQFilter() {
        return super.getFinQFilter().and(BusWoffHelper.getFinArQFilter());
    }

    @Override
    protected Map<Long, QFilter> getQFilterByAppParameters(List<Long> orgIds) {
        // Returns filters keyed by organization id, built from the "ar_0042" parameter and its
        // condition field. It passes Boolean.TRUE, where the payable class passes FALSE.
        return BusWoffHelper.getQFilterByAppParameters(Boolean.TRUE,
                orgIds, "ap_004", "ar_0042", "ar0042_conditionvalue", busWoffParam.getBusEntity());
    }
}
