/*
 * Runs the valid and invalid operations on bills by primary key with a default option. Each call
 * logs the success flag and turns a failed result into a KDBizException that carries the result
 * message.
 */
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * ValidOperationServiceHelper
 * 专项用于生效、作废操作
 */
public class ValidOperationServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(ValidOperationServiceHelper.class);

    /**
     * 执行单据生效
     *
     * @param entityName 实体标识
     * @param pkIds      主键列表
     */
    public static void valid(String entityName, Object[] pkIds) {
        try {
            OperationResult result = OperationServiceHelper.executeOperate("valid", entityName, pkIds, OperateOption.create());
            LOGGER.info("valid result :" + result.isSuccess());
            if (!result.isSuccess()) {
                LOGGER.info("valid fail :" + result.getMessage());
                throw new KDBizException(ResManager.loadKDString("单据生效失败， %s", "ValidOperationServiceHelper_0", "fi-arapcommon", new Object[]{result.getMessage()}));
            }
        } catch (Exception e) {
            // Every exception, including the KDBizException thrown just above for a failed result,
            // is logged at error level and rethrown unchanged, so a failed result is logged twice.
            LOGGER.error("valid error :" + e);
            throw e;
        }
    }

    /**
     * 执行单据作废
     *
     * @param entityName 实体标识
     * @param pkIds      主键列表
     */
    public static void invalid(String entityName, Object[] pkIds) {
        try {
            // Same flow as valid, with the invalid operation and its own message key.
            OperationResult result = OperationServiceHelper.executeOperate("invalid", entityName, pkIds, OperateOption.create());
            LOGGER.info("invalid result :" + result.isSuccess());
            if (!result.isSuccess()) {
                LOGGER.info("invalid fail :" + result.getMessage());
                throw new KDBizException(ResManager.loadKDString("单据作废失败， %s", "ValidOperationServiceHelper_1", "fi-arapcommon", new Object[]{result.getMessage()}));
            }
        } catch (Exception e) {
            LOGGER.error("invalid error :" + e);
            throw e;
        }
    }
}
