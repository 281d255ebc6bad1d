/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.param;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Reads parameters as data objects. */
public class ParameterReader {

    private ParameterReader() {
    }

    /**
     * The system parameters of the application for the org as one object (a property per
     * parameter; see SystemParamServiceHelper for where they live).
     */
    public static DynamicObject getSystemParameter(String appNumber, String appId, long orgId, long actBookId) {
        AppParam param = new AppParam(appNumber, appId, null, orgId, actBookId, 0L);
        DynamicObject obj = new DynamicObject(new DynamicObjectType("standin_sysparam"));
        for (Map.Entry<String, Object> e : SystemParamServiceHelper.loadAppParameters(param, orgId).entrySet()) {
            obj.set(e.getKey(), e.getValue());
        }
        return obj;
    }
}
