/*
 * Blocks pushing payment applications down to payment when a bill's payment currency differs from
 * its settlement currency. The caller passes a set of ap_payapply ids as the first argument. The
 * service queries each bill's two currencies and throws one business exception naming every
 * mismatching bill number, or returns null when none differ.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApplyPayCurrencyCtrlService implements IExecCtrlService<Object> {


    @Override
    public <T> T execute(Object... params) {
        Set<Long> billIds = (Set<Long>) params[0];
        // An empty id set returns before any query runs.
        if (ObjectUtils.isEmpty(billIds)) {
            return null;
        }
        DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply",
                "paycurrency,settlecurrency,billno", new QFilter[]{new QFilter("id", "in", billIds)});
        if (applyBills.size() > 0) {
            Set<String> billNos = new HashSet<>(2);
            for (DynamicObject applyBill : applyBills) {
                Long payCurrency = applyBill.getLong("paycurrency");
                Long settleCurrency = applyBill.getLong("settlecurrency");
                if (!payCurrency.equals(settleCurrency)) {
                    billNos.add(applyBill.getString("billno"));
                }
            }
            // Mismatches are gathered first, so one exception lists all offending bill numbers,
            // joined by commas in no fixed order.
            if (billNos.size() > 0) {
                throw new KDBizException(ResManager.loadKDString("单据编号%s ：付款币种与结算币不一致，不允许下推付款。异币种付款业务请下推付款处理后打开“异币种付款”进行付款。",
                        "ApplyPayCurrencyCtrlService_0", "fi-arapcommon", String.join(",", billNos)));
            }
        }
        return null;
    }

}
