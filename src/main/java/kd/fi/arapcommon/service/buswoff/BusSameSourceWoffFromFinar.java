/*
 * Sets up same-source write-off of AR estimated bills (ar_busbill) from AR financial bills
 * (ar_finarbill); the shared logic comes from AbstractBusSameSourceWoff.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.Set;

import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.BusBillModel;
import kd.fi.arapcommon.model.FinBillModel;
import kd.fi.arapcommon.service.bus.WoffModeEnum;

/**
 * 应收财务单同源核销应收暂估业务单
 */
public class BusSameSourceWoffFromFinar extends AbstractBusSameSourceWoff {

    @Override
    protected void initBusWoffParam(Set<Long> billIds){
        // The numeric string is passed through as the write-off rule id, and the mode is
        // SAMESOURCE.
        busWoffParam = new BusWoffParam("ar_finarbill", "ar_busbill", billIds,
                "697561685841434624", WoffModeEnum.SAMESOURCE);
        finModel = (FinBillModel) BillModelFactory.getModel("ar_finarbill");
        busModel = (BusBillModel) BillModelFactory.getModel("ar_busbill");
    }

}
