/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Plan split schemes (ar_plansplit_scheme / ap_plansplit_scheme): which scheme a finance bill uses
 * to split its plan by dimensions.
 */
public class PlanSplitSchemeServiceHelper {

    /** The enabled schemes for a finance bill entity, oldest first. */
    public static DynamicObject[] getMatchSchemes(String finBillName) {
        String scheme = "ar_finarbill".equals(finBillName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        DynamicObject[] schemes = BusinessDataServiceHelper.load(scheme, "id,name,enable,createtime,c_entry,d_entry",
                new QFilter[] {new QFilter("enable", "=", "1")});
        Arrays.sort(schemes, Comparator.comparing(s -> s.getDate("createtime") == null ? new Date(0) : s.getDate("createtime")));
        return schemes;
    }

    /**
     * The first scheme all of whose conditions ("c_entry": field, condition =, !=, in, notin, and
     * the value) the bill meets; null when none does.
     */
    public static DynamicObject matchSingleScheme(DynamicObject finBill, DynamicObject[] schemes) {
        if (schemes == null) {
            return null;
        }
        for (DynamicObject scheme : schemes) {
            if (matches(finBill, scheme)) {
                return scheme;
            }
        }
        return null;
    }

    private static boolean matches(DynamicObject bill, DynamicObject scheme) {
        for (DynamicObject cond : scheme.getDynamicObjectCollection("c_entry")) {
            Object value = bill.get(cond.getString("field"));
            if (value == null) {
                return false;
            }
            String id = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            String expected = cond.getString("clargevalue_tag");
            expected = expected == null ? "" : expected;
            String op = cond.getString("condition");
            boolean in = Arrays.asList(expected.split("[,\\s]+")).contains(id);
            if ("in".equals(op) && !in || "notin".equals(op) && in || "=".equals(op) && !id.equals(expected)
                    || "!=".equals(op) && id.equals(expected)) {
                return false;
            }
        }
        return true;
    }
}
