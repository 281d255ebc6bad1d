/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;

/**
 * The runner's open API step, as the host's open API calls a bill's web API plug-in:
 * <pre>
 * {"openapi": plug-in class, "params": {"formid": .., "datas": [..]}}
 * </pre>
 * The plug-in is made with its no-argument constructor; the request body reaches {@code doCustomService} as the
 * host's JSON reader gives it (objects as LinkedHashMap, arrays as ArrayList). Prints the result and its data
 * rows; the step's value is the {@link ApiResult}.
 */
final class OpenApiStep {

    private OpenApiStep() {
    }

    @SuppressWarnings("unchecked")
    static ApiResult run(JSONObject step, RunResult.Step s, String indent) throws Exception {
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(step.getString("openapi")).getDeclaredConstructor()
                .newInstance();
        Object params = plain(step.getJSONObject("params") == null ? new JSONObject() : step.getJSONObject("params"));
        ApiResult result = plugin.doCustomService((Map<String, Object>) params);
        StringBuilder out = s.text();
        out.append(indent).append(result.isSuccess() ? "success" : "failed").append(" - ").append(result.getMessage())
                .append(" (").append(result.getErrorCode()).append(")\n");
        if (result.getData() instanceof List) {
            for (Object row : (List<?>) result.getData()) {
                out.append(indent).append("  ").append(Printout.value(row)).append('\n');
            }
        }
        return result;
    }

    private static Object plain(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            ((JSONArray) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }
}
