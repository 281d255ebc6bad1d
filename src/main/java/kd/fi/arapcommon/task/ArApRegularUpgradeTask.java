/*
 * Scheduled job that works on default upgrade configurations with bill status C that are still
 * waiting or have failed. Any configuration with an entry that has run three or more times is not
 * upgraded; its id goes to a message routine on a separate thread instead. All other loaded ids go
 * into one upgrade operation call flagged as coming from this task. The body and recipient of the
 * message come from the job parameters, so the message step needs both content and user.
 */
package kd.fi.arapcommon.task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.arapcommon.enums.UpgradeExecuteStatusEnum;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 定时执行升级配置单的升级；执行次数达到3次的单据不再升级，改为发送消息通知
 */
public class ArApRegularUpgradeTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ArApRegularUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("ArApRegularUpgradeTask in execute。");
        //构建查询条件
        QFilter qFilter = new QFilter("executestatus","in", Arrays.asList(
            UpgradeExecuteStatusEnum.WAIT.getValue(), UpgradeExecuteStatusEnum.FAILED.getValue()
        ));
        qFilter.and("isdefault","=", Boolean.TRUE);
        qFilter.and("billstatus","=","C");
        //查询数据
        DynamicObject[] upgradeConfigs = BusinessDataServiceHelper.load("arap_upgradeconfig", "id,billno,entryentity.e_executetimes", new QFilter[]{qFilter});
        if (ObjectUtils.isEmpty(upgradeConfigs)) {
            return;
        }
        // 筛选执行次数达到3次的单据
        Set<Long> moreThreeTimesIds = getLessThreeTimesBillIds(upgradeConfigs);
        //发消息通知
        ThreadPools.executeOnceIncludeRequestContext("ArApExecuteUpgradeOp.upgrade", () -> sendMessage(moreThreeTimesIds,map));

        // 获取不需要通知的升级配置单id进行升级
        Long[] configIds = Arrays.stream(upgradeConfigs).filter(bill -> !moreThreeTimesIds.contains(bill.getLong("id")))
            .map(bill -> bill.getLong("id")).toArray(Long[]::new);
        // configIds holds every loaded id not in the three-run set; the message task is started
        // even when that set is empty and then returns at once, and the upgrade does not wait for
        // it.
        log.info("ArApRegularUpgradeTask_configIds : " + Arrays.toString(configIds));
        if (!ObjectUtils.isEmpty(configIds)) {
            //执行升级操作
            OperateOption option = OperateOption.create();
            // The isupgradetask variable travels with the option into the upgrade operation, and
            // the operation result is passed to OperationHelper.assertResult.
            option.setVariableValue("isupgradetask","true");
            OperationResult operate = OperationServiceHelper.executeOperate("upgrade", "arap_upgradeconfig", configIds, option);
            OperationHelper.assertResult(operate);
        }
    }

    /**
     * Sends one warning through the message center to a single user; nothing is sent when no
     * configuration reached three runs or the parameter map is empty.
     */
    private void sendMessage(Set<Long> moreThreeTimesIds,Map<String, Object> map){
        log.info("ArApRegularUpgradeTask sendMessage prepare");
        if(moreThreeTimesIds.isEmpty() || ObjectUtils.isEmpty(map)){
            return;
        }
        log.info("ArApRegularUpgradeTask begin to send message");
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("warning");
        messageInfo.setTitle(ResManager.loadKDString("消息中心来信。", "ArApRegularUpgradeTask_0", "fi-arapcommon", new Object[0]));
        messageInfo.setContent(String.valueOf(map.get("content")));
        messageInfo.setSenderName(ResManager.loadKDString("财务云", "ArApRegularUpgradeTask_1",
                "fi-arapcommon", new Object[0]));
        // The user parameter is JSON text whose id field is parsed as a Long and becomes the only
        // recipient.
        String userId = JsonUtils.getValueFromJson(String.valueOf(map.get("user")), "id");
        messageInfo.setUserIds(Collections.singletonList(Long.valueOf(userId)));
        messageInfo.setTag(ResManager.loadKDString("必读", "ArApRegularUpgradeTask_2",
                "fi-arapcommon", new Object[0]));
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);
        log.info("应付应付定时执行数据升级逻辑调度作业发送消息ID:" + msgId);
    }

    /**
     * 获取分录中执行次数不少于3次的升级配置单id
     */
    private Set<Long> getLessThreeTimesBillIds(DynamicObject[] upgradeConfigs){
        // A configuration is added once: the inner loop stops at its first entry with
        // e_executetimes of 3 or more, so run counts 1 and 3 put the configuration's id in the
        // set, and counts 1 and 2 do not.
        Set<Long> billIds = new HashSet<>(64);
        for (DynamicObject upgradeConfig : upgradeConfigs) {
            DynamicObjectCollection entryEntity = upgradeConfig.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryEntity) {
                if (row.getInt("e_executetimes") >= 3 ) {
                    billIds.add(upgradeConfig.getLong("id"));
                    break;
                }
            }
        }
        return billIds;
    }

}
