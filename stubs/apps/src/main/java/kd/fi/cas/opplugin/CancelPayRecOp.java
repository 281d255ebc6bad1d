/*
 * Stand-in for the cash application (see README.md): its 取消付款 (cancelpay, cas_paybill) and 取消收款 (cancelrec,
 * cas_recbill) operations, which hand the bills to the project's CasCancelUnSettleServiceHelper to unsettle them.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.helper.CasCancelUnSettleServiceHelper;

/** Cancel of payment or receipt: the bills' ids to cancelPay or cancelRec, by the operation's entity. */
public class CancelPayRecOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            ids.add(bill.getLong("id"));
        }
        if ("cas_recbill".equals(billEntityType.getName())) {
            CasCancelUnSettleServiceHelper.cancelRec(ids);
        } else {
            CasCancelUnSettleServiceHelper.cancelPay(ids);
        }
    }
}
