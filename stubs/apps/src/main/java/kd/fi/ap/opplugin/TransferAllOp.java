/*
 * Stand-in for the AP application (see README.md): the 生成转付单 operation of its 整单转付 form (ap_transferall),
 * which hands each transfer to TransferAllService (through the AP side, TransferAllServiceImpl).
 */
package kd.fi.ap.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.ap.business.TransferAllServiceImpl;

/** 生成转付单: one transfer a form. */
public class TransferAllOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject transferInfo : e.getDataEntities()) {
            new TransferAllServiceImpl(transferInfo).init().transfer();
        }
    }
}
