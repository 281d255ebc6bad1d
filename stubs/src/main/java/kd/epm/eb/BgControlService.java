/*
 * Stand-in for the budget application of the host (cloud epm, app eb; see README.md): its budget control
 * service (BgControlService), bound in metadata/epm.eb.BgControlService.json. Only the members that the plug-ins call.
 */
package kd.epm.eb;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The budget balance of each detail row of a payable: the stored budget {@code standin_budget} ({@code org},
 * {@code expenseitem}, {@code amount}) of the bill's org and the row's expense item, less the rows with that expense
 * item of the org's audited finance payables other than the bill's own: the callers send a copy without its key, so the
 * stored bill is known by its bill number. One element per row, as the callers parse it:
 * {@code {"success": true, "balance": ..}}, or {@code {"success": false, "message": ..}} for a row without a budget.
 */
public class BgControlService {

    public String queryBalance(DynamicObject bill) {
        JSONArray result = new JSONArray();
        long org = bill.getLong("org.id");
        for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
            long item = row.getLong("expenseitem.id");
            DynamicObject[] budgets = BusinessDataServiceHelper.load("standin_budget", "amount",
                    new QFilter[] {new QFilter("org", "=", org), new QFilter("expenseitem", "=", item)});
            JSONObject element = new JSONObject();
            if (budgets.length == 0) {
                element.put("success", Boolean.FALSE);
                element.put("message", "费用项目“" + row.getString("expenseitem.name") + "”没有编制预算。");
            } else {
                BigDecimal balance = budgets[0].getBigDecimal("amount");
                for (DynamicObject used : QueryServiceHelper.query("ap_finapbill", "billno, detailentry.e_pricetaxtotal",
                        new QFilter[] {new QFilter("org", "=", org), new QFilter("billstatus", "=", "C"),
                                new QFilter("detailentry.expenseitem", "=", item)})) {
                    if (!used.getString("billno").equals(bill.getString("billno"))) {
                        balance = balance.subtract(used.getBigDecimal("detailentry.e_pricetaxtotal"));
                    }
                }
                element.put("success", Boolean.TRUE);
                element.put("balance", balance);
            }
            result.add(element);
        }
        return result.toJSONString();
    }
}
