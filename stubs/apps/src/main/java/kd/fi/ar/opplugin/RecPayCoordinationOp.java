/*
 * Stand-in for the AR and AP applications (see README.md): their coordination operation (recpaycoordination) of
 * finance bills, which FinCoordinationService runs after an audit: the receivables (payables) are pushed by the
 * coordination rule to the payables (receivables) of the internal org and saved.
 */
package kd.fi.ar.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/** Coordination of AR (ar_finarbill) or AP (ap_finapbill) finance bills: the other side's bills, saved. */
public class RecPayCoordinationOp extends AbstractOperationServicePlugIn {

    @Override
    @SuppressWarnings("unchecked")
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills.length == 0) {
            return;
        }
        String source = bills[0].getDataEntityType().getName();
        boolean isAr = "ar_finarbill".equals(source);
        String target = isAr ? "ap_finapbill" : "ar_finarbill";
        List<Long> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        // the coordination rules FinCoordinationService checks
        Map<String, Object> pushed = BOTPHelper.push4Result(source, target,
                isAr ? "595323465825798144" : "570132152377676800", ids);
        ConvertOperationResult failed = (ConvertOperationResult) pushed.get("convertResult");
        if (failed != null) {
            String report = BOTPHelper.getConvertReport(failed);
            throw new KDBizException(report.isEmpty() ? failed.getMessage() : report);
        }
        List<DynamicObject> targets = (List<DynamicObject>) pushed.get("trgBills");
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", target,
                targets.toArray(new DynamicObject[0]), OperateOption.create()));
    }
}
