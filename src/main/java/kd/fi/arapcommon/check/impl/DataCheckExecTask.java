/*
 * Runs a batch of data checks as a scheduled task. It first reports zero progress with a running
 * message. It then reads a JSON array string stored under key taskParamList in the task parameter
 * map and deserializes it into DataCheckTaskParam objects. Finally it passes that list, this task
 * and its taskId to DataCheckHelper.batchExecTask.
 */
package kd.fi.arapcommon.check.impl;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.arapcommon.check.helper.DataCheckHelper;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;

public class DataCheckExecTask extends AbstractTask {
    /**
     * @param requestContext 任务请求上下文
     * @param map 任务执行参数
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("数据检查正在执行", "DataCheckExecTask_0", "fi-arapcommon", new Object[0]), null);
        // The value must be a JSON string; any other object type in the map fails this cast with a
        // ClassCastException.
        String taskParamListJson = (String) map.get("taskParamList");
        List<DataCheckTaskParam> taskParamList = SerializationUtils.fromJsonStringToList(taskParamListJson, DataCheckTaskParam.class);
        DataCheckHelper.batchExecTask(taskParamList, this, taskId);
    }

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }
}
