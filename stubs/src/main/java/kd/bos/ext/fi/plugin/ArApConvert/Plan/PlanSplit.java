/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Builds the plan entry ("planentity") of a finance bill: its detail rows grouped by the split
 * scheme's dimensions ("d_entry": detail field to plan field), each group's amount split by the
 * bill's condition into plan rows.
 */
final class PlanSplit {

    private PlanSplit() {
    }

    /** The bill's price-tax total (receivable or payable). */
    static BigDecimal amount(DynamicObject bill) {
        return isAr(bill) ? bill.getBigDecimal("recamount") : bill.getBigDecimal("pricetaxtotal");
    }

    /** The amount precision of the bill's currency (2 without one). */
    static int precision(DynamicObject bill) {
        DynamicObject currency = bill.getDynamicObject("currency");
        return currency == null || currency.getInt("amtprecision") == 0 ? 2 : currency.getInt("amtprecision");
    }

    static boolean isAr(DynamicObject bill) {
        return bill.getDataEntityType().getName().startsWith("ar_");
    }

    /** The detail entry key of the bill. */
    static String detailKey(DynamicObject bill) {
        return isAr(bill) ? "entry" : "detailentry";
    }

    /**
     * Rebuilds the bill's plan rows from the detail rows; returns each detail row's index to the
     * id of its split dimension (0 when the scheme has no dimensions).
     */
    static Map<Integer, Integer> build(DynamicObject bill, List<DynamicObject> details, DynamicObject scheme) {
        boolean ar = isAr(bill);
        String amountField = ar ? "e_recamount" : "e_pricetaxtotal";
        String localField = ar ? "e_reclocalamt" : "e_pricetaxtotalbase";
        Map<String, String> dims = new LinkedHashMap<>();
        if (scheme != null) {
            bill.set("splitscheme", scheme);
            for (DynamicObject d : scheme.getDynamicObjectCollection("d_entry")) {
                dims.put(d.getString("detailkey"), d.getString("plankey"));
            }
        }
        Map<List<Object>, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < details.size(); i++) {
            List<Object> key = new ArrayList<>();
            for (String detailKey : dims.keySet()) {
                Object v = details.get(i).get(detailKey);
                key.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
        }
        Date basicDate = bill.getDate("termsdate") == null ? ConditionServiceHelper.getBasicDate(bill) : bill.getDate("termsdate");
        int precision = precision(bill);
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        plans.clear();
        Map<Integer, Integer> dimensionOfDetail = new HashMap<>();
        int dimensionId = 0;
        for (List<Integer> rows : groups.values()) {
            int id = dims.isEmpty() ? 0 : ++dimensionId;
            BigDecimal total = BigDecimal.ZERO;
            BigDecimal localTotal = BigDecimal.ZERO;
            for (Integer i : rows) {
                total = total.add(details.get(i).getBigDecimal(amountField));
                localTotal = localTotal.add(details.get(i).getBigDecimal(localField));
                dimensionOfDetail.put(i, id);
                details.get(i).set("e_splitdimensionid", id);
            }
            if (details.isEmpty()) {
                total = amount(bill);
                localTotal = ar ? bill.getBigDecimal("reclocalamt") : bill.getBigDecimal("pricetaxtotalbase");
            }
            List<PlanRow> planRows = ConditionServiceHelper.planRows(bill.getDynamicObject("paycond"), basicDate, total, precision);
            BigDecimal localRest = localTotal;
            for (int p = 0; p < planRows.size(); p++) {
                PlanRow row = planRows.get(p);
                BigDecimal local = p == planRows.size() - 1 ? localRest
                        : localTotal.multiply(row.getRate()).divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
                localRest = localRest.subtract(local);
                DynamicObject plan = plans.addNew();
                plan.set("seq", plans.size());
                plan.set("planduedate", row.getDueDate());
                plan.set("planpricetax", row.getPlanAmt());
                plan.set("unplanlockamt", row.getPlanAmt());
                plan.set("unplansettleamt", row.getPlanAmt());
                plan.set("planpricetaxloc", local);
                plan.set("unplansettlelocamt", local);
                plan.set("plansettletype", bill.get("settlementtype"));
                plan.set(ar ? "p_recrate" : "p_payrate", row.getRate());
                plan.set("p_splitdimensionid", id);
                if (!ar) {
                    plan.set("e_freezestate", "unfreeze");
                }
                if (!rows.isEmpty()) {
                    DynamicObject first = details.get(rows.get(0));
                    for (Map.Entry<String, String> dim : dims.entrySet()) {
                        plan.set(dim.getValue(), first.get(dim.getKey()));
                    }
                }
            }
            if (details.isEmpty()) {
                break;
            }
        }
        Date due = bill.getDate("duedate");
        for (DynamicObject plan : plans) {
            Date d = plan.getDate("planduedate");
            if (d != null && (due == null || d.after(due))) {
                due = d;
            }
        }
        bill.set("duedate", due);
        return dimensionOfDetail;
    }
}
