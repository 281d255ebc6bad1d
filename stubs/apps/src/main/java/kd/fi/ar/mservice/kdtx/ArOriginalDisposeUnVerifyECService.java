/*
 * Stand-in for the AR application (see README.md): its distributed-transaction step that ArOriginalUnWriteOffService
 * registers on unaudit (ArOriginalDisposeUnVerifyECService), doing for the original write-off records what the
 * project's ArSaloutDisposeUnVerifyECService does for the sales-out ones.
 */
package kd.fi.ar.mservice.kdtx;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.DispatchServiceHelper;

/** Hands the red "ar_originalwfrecord" records named by "ids" to the write-off engine's backWriteOff. */
public class ArOriginalDisposeUnVerifyECService extends BaseECService {

    @Override
    @SuppressWarnings("unchecked")
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        List<Long> recordIds = (List<Long>) ((CommonParam) param).get("ids");
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "backWriteOff",
                new Object[] {recordIds, "ar_originalwfrecord", null});
        return null;
    }
}
