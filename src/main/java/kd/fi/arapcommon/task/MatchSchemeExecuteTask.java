/*
 * Scheduled job that runs the execute operation on each AP match scheme listed in the schemeIds
 * parameter, one operation call per id in list order.
 */
package kd.fi.arapcommon.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public class MatchSchemeExecuteTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(MatchSchemeExecuteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info(" MatchSchemeExecuteTask execute param: {}" , paramMap);
        // schemeIds must be present: a missing key makes size() throw NullPointerException, while
        // an empty list runs nothing.
        List<Long> schemeIds = (List<Long>) paramMap.get("schemeIds");
        String appId = (String)paramMap.get("appId");
        if(schemeIds.size() != 0){
            for(Long schemeId : schemeIds){
                executeScheme(schemeId, appId);
            }
        }
    }

    private void executeScheme(Long schemeId, String appId){
        String schemeEntity = "ap_matchscheme";
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId,schemeEntity);
        // Ids with no stored scheme are skipped without error; each existing scheme gets its own
        // operation call and its own check through OperationHelper.assertResult.
        if(scheme != null){
            OperateOption option = OperateOption.create();
            OperationResult result = OperationServiceHelper.executeOperate("execute", schemeEntity,new Object[]{schemeId},option);
            OperationHelper.assertResult(result);
        }
    }
}
