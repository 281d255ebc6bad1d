/*
 * Stand-in for the AR application (see README.md): its cancel-adjustment operation of the exchange adjustment
 * records (ar_adjustexch), which adds the project's CancelAdjExchValidator and cancels through AdjExchService.
 */
package kd.fi.ar.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.validator.CancelAdjExchValidator;

/** 取消调汇: the adjustment bills of the record's org and period go, the record stays, no longer adjusted. */
public class CancelAdjExchOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("bizsystem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CancelAdjExchValidator(true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject record : e.getDataEntities()) {
            AdjExchService service = new AdjExchService("AR".equals(record.getString("bizsystem")) ? "ar" : "ap");
            service.cancelAdj(record.getDynamicObject("org"), record.getDynamicObject("period"), true);
        }
    }
}
