/*
 * initParam supplies the scheme state, and buildParam then maps one settle amount, bill header and
 * entry row to write-back keys.
 */
package kd.fi.arapcommon.service.settle.callscmc.build;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.CallSCMCParam;

public interface ICallOrderConParamBuilder {

    void initParam(CallSCMCParam callSCMCParam);

    Map<String,Object> buildParam(BigDecimal settleAmount, DynamicObject mainBill, DynamicObject mainEntry);
}
