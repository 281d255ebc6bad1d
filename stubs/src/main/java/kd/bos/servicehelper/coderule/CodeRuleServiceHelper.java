/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Code rules: bill numbers as prefix + serial number. The rules are rows of the entity
 * "standin_coderule": entity (entity key), org (org id; 0 = any org), prefix, length (digits of
 * the serial, default 6), enable (default true). An entity without a row has the default rule:
 * prefix = the entity key in capitals + "-", 6 digits. A rule row with enable false means the
 * entity (for that org) has no code rule. The serials count up per entity and prefix from 1, in
 * this process.
 */
public class CodeRuleServiceHelper {

    /** The entity of the rule rows. */
    public static final String ENTITY = "standin_coderule";

    private static final Map<String, Long> SERIALS = new HashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** The enabled rule row of the entity for the org; null for the default rule. */
    private static DynamicObject ruleRow(String entityKey, String orgId, boolean[] disabled) {
        long org = parse(orgId);
        DynamicObject any = null;
        DynamicObject own = null;
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null, null)) {
            if (!entityKey.equalsIgnoreCase(row.getString("entity"))) {
                continue;
            }
            long rowOrg = row.getLong("org");
            if (rowOrg == org && org != 0L) {
                own = row;
            } else if (rowOrg == 0L) {
                any = row;
            }
        }
        DynamicObject row = own != null ? own : any;
        disabled[0] = row != null && row.get("enable") != null && !isTrue(row.get("enable"));
        return row;
    }

    private static boolean isTrue(Object v) {
        String s = String.valueOf(v).trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static long parse(String orgId) {
        try {
            return orgId == null || orgId.trim().isEmpty() ? 0L : Long.parseLong(orgId.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Whether the entity has an enabled code rule for the org. */
    public static boolean isExist(String entityKey, DynamicObject dataEntity, String orgId) {
        boolean[] disabled = new boolean[1];
        ruleRow(entityKey, orgId, disabled);
        return !disabled[0];
    }

    /** The next number by the entity's rule for the org; null when it has no rule. */
    public static String getNumber(String entityKey, DynamicObject dataEntity, String orgId) {
        String[] numbers = getBatchNumber(entityKey, dataEntity, orgId, 1);
        return numbers.length == 0 ? null : numbers[0];
    }

    /** The next count numbers by the entity's rule for the org; none when it has no rule. */
    public static String[] getBatchNumber(String entityKey, DynamicObject dataEntity, String orgId, int count) {
        boolean[] disabled = new boolean[1];
        DynamicObject row = ruleRow(entityKey, orgId, disabled);
        if (disabled[0] || count <= 0) {
            return new String[0];
        }
        String prefix = row != null && row.getString("prefix") != null ? row.getString("prefix")
                : entityKey.toUpperCase() + "-";
        int length = row != null && row.getInt("length") > 0 ? row.getInt("length") : 6;
        String[] numbers = new String[count];
        synchronized (SERIALS) {
            String key = entityKey.toLowerCase() + "|" + prefix;
            long serial = SERIALS.getOrDefault(key, 0L);
            for (int i = 0; i < count; i++) {
                serial++;
                numbers[i] = prefix + String.format("%0" + length + "d", serial);
            }
            SERIALS.put(key, serial);
        }
        return numbers;
    }
}
