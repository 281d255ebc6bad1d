/*
 * Stand-in for the AP application (see README.md): the "settle" operation plug-in of AP settle imports
 * (ap_settleimport). The records that pass ImportSettleValidator are settled by the import settle service,
 * which marks each record's settle result.
 */
package kd.fi.ap.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.ap.mservice.ApImportSettleService;
import kd.fi.arapcommon.vo.ImportSettleParam;

public class SettleImportSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (e.getDataEntities().length == 0) {
            return;
        }
        ImportSettleParam param = new ImportSettleParam();
        param.setDisposeImportBill(true);
        new ApImportSettleService().execute(e.getDataEntities(), param);
    }
}
