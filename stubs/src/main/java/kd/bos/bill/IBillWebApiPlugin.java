/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * A plug-in that serves a bill's web API (custom services called with a parameter map).
 */
public interface IBillWebApiPlugin {

    /** The custom service; a plug-in that offers none answers so. */
    default ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.fail("The plug-in " + getClass().getName() + " offers no custom service", "404");
    }
}
