/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BooleanProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MetadataFiles;

/**
 * Application (system) parameters, kept in the store as rows of the entity "standin_param":
 * app (the application id, or its number: ap, ar, cas), org (org id; 0 = the default of every
 * org), paramkey, paramvalue (as given: true, "2", ...). An org's value is its own row, else the
 * default row.
 */
public class SystemParamServiceHelper {

    /** The entity of the parameter rows. */
    public static final String ENTITY = "standin_param";

    private static final Map<String, String> APP_NUMBERS = new HashMap<>();

    static {
        APP_NUMBERS.put("+HKZHSKFXOX", "ap");
        APP_NUMBERS.put("/BBRH+122=39", "ar");
        APP_NUMBERS.put("d2bb1733000000ac", "cas");
    }

    private SystemParamServiceHelper() {
    }

    private static boolean sameApp(String rowApp, AppParam param) {
        if (rowApp == null) {
            return false;
        }
        String appId = param.getAppId();
        return rowApp.equals(appId) || rowApp.equals(param.getAppNumber())
                || appId != null && rowApp.equalsIgnoreCase(APP_NUMBERS.get(appId));
    }

    /** The parameters of the application for the org: the defaults overlaid with the org's own. */
    public static Map<String, Object> loadAppParameters(AppParam param, long orgId) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        Map<String, Object> own = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null, null)) {
            if (!sameApp(row.getString("app"), param)) {
                continue;
            }
            long org = row.getLong("org");
            if (org == orgId) {
                own.put(row.getString("paramkey"), row.get("paramvalue"));
            } else if (org == 0L) {
                defaults.put(row.getString("paramkey"), row.get("paramvalue"));
            }
        }
        defaults.putAll(own);
        return defaults;
    }

    private static long orgOf(AppParam param) {
        return param.getOrgId() == null ? 0L : param.getOrgId();
    }

    /** The value of the parameter for the application and org of appParam; null when unset. */
    public static Object loadAppParameterFromCache(AppParam appParam, String paramKey) {
        return loadAppParameters(appParam, orgOf(appParam)).get(paramKey);
    }

    /** All parameters for the application and org of appParam. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return loadAppParameters(appParam, orgOf(appParam));
    }

    /**
     * The parameters of the application per org (keyed by the org id as text); orgs with no
     * parameter at all are left out.
     */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam,
            List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> params = loadAppParameters(appParam, orgId == null ? 0L : orgId);
            if (!params.isEmpty()) {
                result.put(String.valueOf(orgId), params);
            }
        }
        return result;
    }

    /** Saves the values as the org's own parameters of the application (replacing earlier ones). */
    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        long orgId = orgOf(appParam);
        Map<String, DynamicObject> existing = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null, null)) {
            if (row.getLong("org") == orgId && String.valueOf(appParam.getAppId()).equals(row.getString("app"))) {
                existing.put(row.getString("paramkey"), row);
            }
        }
        DynamicObject[] rows = new DynamicObject[params.size()];
        int i = 0;
        for (Map.Entry<String, Object> e : params.entrySet()) {
            DynamicObject row = existing.get(e.getKey());
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("app", appParam.getAppId());
                row.set("org", orgId);
                row.set("paramkey", e.getKey());
            }
            row.set("paramvalue", typed(appParam, e.getKey(), e.getValue()));
            rows[i++] = row;
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * The value as the application's parameter form (metadata &lt;app&gt;_parameter) holds it: a yes/no
     * field keeps true or false, whether given as true, 1 or "1".
     */
    private static Object typed(AppParam appParam, String key, Object value) {
        String form = APP_NUMBERS.get(appParam.getAppId()) + "_parameter";
        if (value == null || value instanceof Boolean || !MetadataFiles.exists(form)
                || !(EntityMetadataCache.getDataEntityType(form).getProperty(key) instanceof BooleanProp)) {
            return value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
