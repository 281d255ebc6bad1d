/*
 * Runs the rollbackrule and disposerule operations on the given entity and primary keys, logs the
 * outcome and turns a failed OperationResult into a KDBizException carrying its message.
 */
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class RollBackDisposeRuleHelper {

    private static final Log LOGGER = LogFactory.getLog(RollBackDisposeRuleHelper.class);

    public static void rollBack(String entityName, Object[] pkIds) {
        try{
            //执行反写规则回滚
            OperationResult result = OperationServiceHelper.executeOperate("rollbackrule", entityName, pkIds, OperateOption.create());
            LOGGER.info("roll back result :" + result.isSuccess());
            // The failed result is logged and raised as a business exception; as it is thrown
            // inside the try, the catch below logs it again before rethrowing it.
            if (!result.isSuccess()) {
                LOGGER.info("roll back fail :" + result.getMessage());
                throw new KDBizException(ResManager.loadKDString("反写规则回滚失败， %s",
                        "RollBackDisposeRuleHelper_0", "fi-arapcommon", result.getMessage()));
            }
        }catch (Exception ex){
            // Any exception, including the one raised above, is logged with its text and rethrown
            // unchanged so the caller still sees the failure.
            LOGGER.error("roll back dispose rule error :" + ex);
            throw ex;
        }
    }

    public static void dispose(String entityName, Object[] pkIds) {
        try {
            // Same flow as rollBack but runs disposerule; a failure raises a KDBizException with
            // its own message key.
            OperationResult result = OperationServiceHelper.executeOperate("disposerule", entityName, pkIds, OperateOption.create());
            LOGGER.info("dispose rule result :" + result.isSuccess());
            if (!result.isSuccess()) {
                LOGGER.info("dispose rule fail :" + result.getMessage());
                throw new KDBizException(ResManager.loadKDString("反写规则执行失败， %s",
                        "RollBackDisposeRuleHelper_1", "fi-arapcommon", result.getMessage()));
            }
        } catch (Exception ex) {
            LOGGER.error("dispose rule error :" + ex);
            throw ex;
        }
    }
}
