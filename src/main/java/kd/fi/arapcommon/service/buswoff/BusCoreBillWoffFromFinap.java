/*
 * Configures core-bill write-off for payables: it sets up busWoffParam in COREBILL mode with the
 * payable finance and business bill models. It adds the payable finance-bill condition to the
 * parent's filter and supplies per-organization business-bill filters built from the payable app
 * parameters.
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

public class BusCoreBillWoffFromFinap extends AbstractBusCoreBillWoff {
    @Override
    protected void initBusWoffParam(Set<Long> billIds) {
        busWoffParam =  new BusWoffParam("ap_finapbill", "ap_busbill",
                billIds, "712748085842822144", WoffModeEnum.COREBILL);
        finModel = (FinBillModel) BillModelFactory.getModel("ap_finapbill");
        busModel = (BusBillModel) BillModelFactory.getModel("ap_busbill");
    }

    @Override
    protected QFilter getFinQFilter() {
        return super.getFinQFilter().and(BusWoffHelper.getFinApQFilter());
    }

    @Override
    protected Map<Long, QFilter> getQFilterByAppParameters(List<Long> orgIds) {
        // Returns filters keyed by organization id, built from the "ap_0042" parameter and its
        // condition field. It passes Boolean.FALSE, where the receivable class passes TRUE.
        return BusWoffHelper.getQFilterByAppParameters(Boolean.FALSE,
                orgIds, "ap_004", "ap_0042", "ap0042_conditionvalue", busWoffParam.getBusEntity());
    }
}
