/*
 * Scheduled job that runs the dosettle operation on each RPA settlement scheme listed in the
 * schemeIds parameter, picking the AP or AR scheme entity from appId.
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

public class RPASettleSchemeExecuteTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(RPASettleSchemeExecuteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info(" RPASettleSchemeExecuteTask execute param: {}" , paramMap);
        // schemeIds must be present, since a missing key makes size() throw NullPointerException;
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
        // Only appId "ap" selects the AP entity; any other value, null included, selects the AR
        // entity.
        String schemeEntity = "ap".equals(appId)?"ap_rpa_settlescheme":"ar_rpa_settlescheme";
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId,schemeEntity);
        if(scheme != null){
            OperateOption option = OperateOption.create();
            // isManual is set to false on every run's option, and a scheme id with no stored
            // record is skipped before the operation.
            option.setVariableValue("isManual","false");
            OperationResult result = OperationServiceHelper.executeOperate("dosettle", schemeEntity,new Object[]{schemeId},option);
            OperationHelper.assertResult(result);
        }
    }
}
