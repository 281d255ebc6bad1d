/*
 * Runs as a kdtx BaseECService step: it reads the record ids from the CommonParam under "ids" and
 * hands them to the mpscmm WriteOffService backWriteOff call as ar_saloutwfrecord records.
 * Idempotency properties come from this class name and the call parameter.
 */
package kd.fi.arapcommon.service.verify;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;

public class ArSaloutDisposeUnVerifyECService extends BaseECService implements IdempotentService {

    protected final static Log logger = LogFactory.getLog(ArSaloutDisposeUnVerifyECService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        CommonParam ecParam = (CommonParam) param;
        // The list is cast unchecked and passed on as is, including when empty or absent.
        List<Long> recordIds = (List<Long>) ecParam.get("ids");
        logger.info("ArSaloutDisposeUnVerifyECService.doExecute.param:" + recordIds);
        // Arguments are the id list, the record entity name and null.
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "backWriteOff", new Object[]{recordIds, "ar_saloutwfrecord", null});
        logger.info("ArSaloutDisposeUnVerifyECService.end");
        return null;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastParam) {
        // Built from this class's name and the call parameter.
        return DefaultECServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }

}
