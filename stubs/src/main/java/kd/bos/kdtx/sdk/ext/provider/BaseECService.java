/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * An eventual-consistency service: registered in a global session
 * ({@code ECGlobalSession.register}) and run, in this process, once the session's transaction has
 * committed.
 */
public abstract class BaseECService {

    /** Does the service's work with the registered parameter (lastParam: a previous try's, or null). */
    protected abstract DtxResponse doExecute(Object param, Object lastParam) throws Exception;

    /** Runs the service (what the global session calls). */
    public DtxResponse execute(Object param, Object lastParam) throws Exception {
        return doExecute(param, lastParam);
    }
}
