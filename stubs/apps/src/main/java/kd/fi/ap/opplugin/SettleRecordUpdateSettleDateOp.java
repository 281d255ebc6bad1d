/*
 * Stand-in for the AP application (see README.md): the settle records' "updatesettledate" operation. It
 * sets the settle date of the records that passed validation to the option "newdate" and saves them.
 */
package kd.fi.ap.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SettleRecordUpdateSettleDateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Date newDate = SerializationUtils.fromJsonString(getOption().getVariableValue("newdate"), Date.class);
        for (DynamicObject record : e.getDataEntities()) {
            record.set("settledate", newDate);
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
