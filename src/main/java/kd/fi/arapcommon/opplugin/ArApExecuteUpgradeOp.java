/*
 * After the execute-upgrade transaction, builds upgrade jobs from configuration bills with
 * billstatus "C" and runs each one through the handler class named in its plugin field. Two option
 * variables steer the choice: upgradeentryid targets one entry, and isupgradetask marks a task run
 * that retries failed entries. A job is built for each selected unfinished entry. A bill in WAIT
 * status with no targeted entry also gets one job for the whole bill. A job that throws is logged
 * and skipped, so later jobs still run.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.enums.UpgradeExecuteStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.upgrade.IUpgradeHandle;
import kd.fi.arapcommon.vo.UpgradeConfigVO;

/**
 * 定时升级配置单：执行升级
 *
 */
public class ArApExecuteUpgradeOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ArApExecuteUpgradeOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<UpgradeConfigVO> upgradeConfigVOS = new ArrayList<>(dataEntities.length);
        // A missing variable gives 0, which means no entry is targeted; a non-numeric value throws
        // NumberFormatException.
        long upgradeEntryId = Long.parseLong(getOption().getVariableValue("upgradeentryid", "0"));
        // Compared below only with the exact strings "true" and "false", so any other value, such
        // as "TRUE", matches neither case.
        String isUpgradeTask = getOption().getVariableValue("isupgradetask", "false");

        for (DynamicObject config : dataEntities) {
            String executeStatus = config.getString("executestatus");
            // The billstatus check comes before any execute-status check.
            if (!"C".equals(config.getString("billstatus"))) {
                continue;
            }
            // 工作表单执行状态为待执行或者升级失败的
            if (UpgradeExecuteStatusEnum.WAIT.getValue().equals(executeStatus) ||
                    UpgradeExecuteStatusEnum.FAILED.getValue().equals(executeStatus)) {
                String entityName = config.getString("bizobj.number");
                String plugin = config.getString("plugin");
                int intervalDays = config.getInt("intervaldays");
                DynamicObjectCollection entryEntity = config.getDynamicObjectCollection("entryentity");
                for (DynamicObject executeResult : entryEntity) {
                    String eExecuteStatus = executeResult.getString("e_executestatus");
                    // 单据分录已升级的排除
                    if (UpgradeExecuteStatusEnum.DONE.getValue().equals(eExecuteStatus)) {
                        continue;
                    }
                    // The execution count is used only in the retry branch of the condition below.
                    int eExecuteTimes = executeResult.getInt("e_executetimes");
                    /**
                     * 手工触发任务：任务执行失败的分录，且分录执行的次数不能超过失败的次数（目前为：小于等于2次）
                     * 实例化升级执行的分录id(最顶级监听传过来)
                     * 默认手工执行任务
                     **/
                    if (UpgradeExecuteStatusEnum.FAILED.getValue().equals(eExecuteStatus) && "true".equals(isUpgradeTask) && eExecuteTimes <= 2
                            || upgradeEntryId != 0L && executeResult.getLong("id") == upgradeEntryId || upgradeEntryId == 0L && "false".equals(isUpgradeTask)) {
                        // The condition has three alternatives, because && binds tighter than ||:
                        // a failed entry in a task run with at most 2 executions; the entry whose
                        // id equals upgradeentryid; or no targeted entry and isupgradetask
                        // "false", which takes every unfinished entry. Example: isupgradetask
                        // "true", upgradeentryid 0, a failed entry with 3 executions fails all
                        // three tests and is skipped.
                        UpgradeConfigVO upgradeConfigVO = new UpgradeConfigVO();
                        upgradeConfigVO.setBillId(config.getLong("id"));
                        upgradeConfigVO.setEntryId(executeResult.getLong("id"));
                        upgradeConfigVO.setDataStartDate(executeResult.getDate("e_datastartdate"));
                        upgradeConfigVO.setDataEndTime(executeResult.getDate("e_dataenddate"));
                        upgradeConfigVO.setBizObj(entityName);
                        upgradeConfigVO.setIntervalDays(intervalDays);
                        upgradeConfigVO.setPlugin(plugin);
                        upgradeConfigVO.setCreateUpgradeTask(false);
                        // 不存在结束日期时为初始化
                        if (executeResult.getDate("e_dataenddate") == null) {
                            upgradeConfigVO.setFirst(true);
                        }
                        upgradeConfigVOS.add(upgradeConfigVO);
                    }
                }

                // 单据未执行,手工升级不进入该方法
                if (upgradeEntryId == 0L && UpgradeExecuteStatusEnum.WAIT.getValue().equals(executeStatus)) {
                    Date dataEndTime = config.getDate("dataendtime");
                    // 组装执行数据
                    UpgradeConfigVO upgradeConfigVO = new UpgradeConfigVO();
                    upgradeConfigVO.setBillId(config.getLong("id"));
                    upgradeConfigVO.setDataStartDate(config.getDate("datastarttime"));
                    // 若结束时间为空时，这里取当前系统日期
                    upgradeConfigVO.setDataEndTime(dataEndTime == null ? new Date() : dataEndTime);
                    upgradeConfigVO.setBizObj(entityName);
                    upgradeConfigVO.setIntervalDays(intervalDays);
                    upgradeConfigVO.setPlugin(plugin);
                    upgradeConfigVO.setFirst(dataEndTime == null);
                    upgradeConfigVO.setCreateUpgradeTask(false);
                    upgradeConfigVOS.add(upgradeConfigVO);
                }
            }
        }

        // Jobs run in the order they were collected: bills in data-entity order, and within each
        // bill its entry jobs before its bill-level job.
        if (!upgradeConfigVOS.isEmpty()) {
            for (UpgradeConfigVO configVO : upgradeConfigVOS) {
                try {
                    // plugin must name a class that TypesContainer can create and that implements
                    // IUpgradeHandle; otherwise the exception is caught below like any job
                    // failure.
                    IUpgradeHandle upgradeService = (IUpgradeHandle) TypesContainer.createInstance(configVO.getPlugin());
                    upgradeService.batchExecute(configVO);
                } catch (Exception exception) {
                    // 升级过程中报错时记录日志，继续执行下个升级
                    logger.info("ArApExecuteUpgradeOp execute error :" + ArApHelper.getStackTraceMessage(exception));
                    // Nothing is rethrown, so the operation completes even when every job fails.
                    logger.info("UpgradeConfigVO error message : " + configVO);
                }
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Header fields and entryentity fields read by endOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("executestatus");
        fieldKeys.add("datastarttime");
        fieldKeys.add("dataendtime");
        fieldKeys.add("plugin");
        fieldKeys.add("intervaldays");
        fieldKeys.add("bizobj");
        fieldKeys.add("billstatus");
        fieldKeys.add("isdefault");
        fieldKeys.add("entryentity.e_executestatus");
        fieldKeys.add("entryentity.e_datastartdate");
        fieldKeys.add("entryentity.e_dataenddate");
        fieldKeys.add("entryentity.e_executetimes");
    }
}
