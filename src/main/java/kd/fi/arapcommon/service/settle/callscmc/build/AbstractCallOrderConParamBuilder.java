/*
 * Base for the parameter builders. initParam copies the settle scheme and the asstact-to-internal
 * flag map from CallSCMCParam. Subclasses read scheme in buildParam, so initParam has to run
 * first.
 */
package kd.fi.arapcommon.service.settle.callscmc.build;

import java.util.HashMap;
import java.util.Map;

import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractCallOrderConParamBuilder implements ICallOrderConParamBuilder {

    protected SettleSchemeVO scheme;
    /**
     * This empty default is replaced by whatever map initParam receives.
     */
    protected Map<Long, Boolean> assactInterMap = new HashMap<>(64);

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        scheme = callSCMCParam.getScheme();
        assactInterMap = callSCMCParam.getAssactInterMap();
    }
}
