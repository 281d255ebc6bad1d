/*
 * After the operation transaction, submits one background task per data entity through
 * ThreadPools. Each task reloads the full bill by primary key and entity name, then passes it with
 * the customparams option string to the subclass's asyncExecute.
 */
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 支持异步处理的操作插件：操作事务提交后，逐张单据在后台线程中执行 {@link #asyncExecute}。
 * 后台执行时按主键重新加载完整单据；自定义参数取操作参数 customparams。
 */
@Deprecated
public abstract class AsyncSupportiveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AsyncSupportiveOp.class);

    /** 操作参数：传给异步处理的自定义参数 */
    protected static final String CUSTOM_PARAMS = "customparams";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // When the option is not set, asyncExecute gets an empty string rather than null.
        String customParams = getOption().getVariableValue(CUSTOM_PARAMS, "");
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Only the key and entity name go into the task, so the background thread works on a
            // freshly loaded bill rather than on this operation's entity object.
            Object pk = dataEntity.getPkValue();
            String entityName = dataEntity.getDataEntityType().getName();
            ThreadPools.executeOnce(getClass().getName(), () -> {
                try {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityName);
                    asyncExecute(bill, customParams);
                } catch (RuntimeException exc) {
                    logger.error(getClass().getName() + " asyncExecute failed, bill id: " + pk, exc);
                    throw exc;
                }
            });
        }
    }

    /**
     * 异步处理一张单据
     *
     * @param bill 单据（完整加载）
     * @param customParams 自定义参数
     */
    protected abstract void asyncExecute(DynamicObject bill, String customParams);
}
