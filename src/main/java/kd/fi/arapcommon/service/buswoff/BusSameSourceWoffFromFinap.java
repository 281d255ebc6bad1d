/*
 * Sets up same-source write-off of AP estimated bills (ap_busbill) from AP financial bills
 * (ap_finapbill); the shared logic comes from AbstractBusSameSourceWoff.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.Set;

import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.BusBillModel;
import kd.fi.arapcommon.model.FinBillModel;
import kd.fi.arapcommon.service.bus.WoffModeEnum;

/**
 * 应付财务单同源核销应付暂估业务单
 */
public class BusSameSourceWoffFromFinap extends AbstractBusSameSourceWoff{

    @Override
    protected void initBusWoffParam(Set<Long> billIds){
        // The numeric string is passed through as the write-off rule id, and the mode is
        // SAMESOURCE.
        busWoffParam = new BusWoffParam("ap_finapbill", "ap_busbill", billIds,
                "712748085842822144", WoffModeEnum.SAMESOURCE);
        finModel = (FinBillModel) BillModelFactory.getModel("ap_finapbill");
        busModel = (BusBillModel) BillModelFactory.getModel("ap_busbill");
    }

}
