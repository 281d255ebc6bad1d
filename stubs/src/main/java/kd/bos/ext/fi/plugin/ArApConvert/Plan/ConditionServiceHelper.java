/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Payment and receipt conditions (the bill's "paycond": entry rows with a rate in percent and a
 * due-date rule) as the convert module applies them.
 */
public class ConditionServiceHelper {

    /**
     * The date the terms of a bill count from: its business date, or its due date when it has no
     * business date.
     */
    public static Date getBasicDate(DynamicObject bill) {
        Date bizDate = bill.getDate("bizdate");
        return bizDate == null ? bill.getDate("duedate") : bizDate;
    }

    /**
     * The plan rows of an amount by a condition counted from the basic date: one per condition row
     * with its rate (the last row takes what rounding left); one row of 100% at the basic date when
     * the condition has no rows.
     */
    static List<PlanRow> planRows(DynamicObject condition, Date basicDate, BigDecimal amount, int precision) {
        List<PlanRow> rows = new ArrayList<>();
        DynamicObjectCollection entries = entries(condition);
        BigDecimal total = amount == null ? BigDecimal.ZERO : amount;
        BigDecimal rest = total;
        BigDecimal hundred = BigDecimal.valueOf(100);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            BigDecimal rate = entry.getBigDecimal("rate");
            BigDecimal amt = i == entries.size() - 1 ? rest
                    : total.multiply(rate).divide(hundred, precision, RoundingMode.HALF_UP);
            rest = rest.subtract(amt);
            rows.add(new PlanRow(dueDate(basicDate, entry), amt, rate));
        }
        if (rows.isEmpty()) {
            rows.add(new PlanRow(basicDate, total, hundred));
        }
        return rows;
    }

    private static DynamicObjectCollection entries(DynamicObject condition) {
        if (condition == null) {
            return new DynamicObjectCollection();
        }
        DynamicObject full = condition;
        if (!condition.containsProperty("entry") && condition.getPkValue() != null) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingle(condition.getPkValue(),
                    condition.getDataEntityType().getName());
            full = loaded == null ? condition : loaded;
        }
        return full.getDynamicObjectCollection("entry");
    }

    /**
     * The due date of a condition row: the basic date, moved by its rule (confirmtype B: months and
     * days after; C: the settlement day of the month after the months and days).
     */
    static Date dueDate(Date basicDate, DynamicObject entry) {
        String type = entry.getString("confirmtype");
        String data = entry.getString("confirmtypedata");
        if (basicDate == null || type == null || data == null || data.trim().isEmpty()) {
            return basicDate;
        }
        JSONObject json = JSON.parseObject(data);
        JSONObject detail = json.getJSONObject("DETAIL");
        Map<String, Object> values = detail == null ? null : detail.getJSONObject("DATA");
        if (values == null) {
            return basicDate;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(basicDate);
        if ("B".equals(type)) {
            c.add(Calendar.MONTH, number(values.get("odmonth")));
            c.add(Calendar.DAY_OF_MONTH, number(values.get("odday")));
        } else if ("C".equals(type)) {
            int settleDay = number(values.get("monsettlementday"));
            c.add(Calendar.MONTH, number(values.get("monodmonth")));
            c.add(Calendar.DAY_OF_MONTH, number(values.get("monodday")));
            if (settleDay < c.get(Calendar.DAY_OF_MONTH)) {
                c.add(Calendar.MONTH, 1);
            }
            c.set(Calendar.DAY_OF_MONTH, Math.min(settleDay, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        return c.getTime();
    }

    private static int number(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : Integer.parseInt(v.toString().trim());
    }
}
