/*
 * Takes strict DataMutex locks on bill ids, grouped by entity and business key, and frees them
 * again. addCtrl checks the parameters and hands off to doAddCtrl. For each parameter, doAddCtrl
 * builds one lock request per bill id and asks DataMutex for all of them in one batch. If any
 * request is refused, it frees the locks it got, then either sleeps a second and starts over from
 * the first parameter, or frees earlier parameters' locks and raises a business error. releaseCtrl
 * frees the same ids through MutexLockHelper, and both paths use the first parameter's business
 * key for every parameter.
 */
package kd.fi.arapcommon.service.concurrency;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.fi.arapcommon.helper.MutexLockHelper;

/**
 * 轻量级单据并发控制策略
 *
 * 申请互斥锁失败时可按参数等待重试
 */
public class LightLockCtrlStrategy implements IBillConcurrencyCtrlStrategy {

    private static final Log logger = LogFactory.getLog(LightLockCtrlStrategy.class);

    /**
     * Bills to lock, one entry per entity. getCtrlParams hands out this same list, and
     * SettleLockCtrlContext reads the locked ids from it.
     */
    private final List<BillConcuControlParam> params;

    /**
     * Wraps a single parameter in a one-element list so both constructors feed the same loops.
     */
    public LightLockCtrlStrategy(BillConcuControlParam param) {
        List<BillConcuControlParam> params = new ArrayList<>(1);
        params.add(param);
        this.params = params;
    }

    public LightLockCtrlStrategy(List<BillConcuControlParam> params) {
        this.params = params;
    }

    @Override
    public void addCtrl() {
        if (params == null || params.isEmpty()) {
            logger.info("LightLockCtrlStrategy addCtrl param is null;return;");
            return;
        }

        // Attempt counter. doAddCtrl retries only while it is below 60, so there are at most 60
        // attempts, with a one-second sleep before each retry.
        int try_again = 1;
        logger.info("LightLockCtrlStrategy addCtrl begin:" + params.toString());
        doAddCtrl(try_again);
    }

    @Override
    public void releaseCtrl() {
        if (params == null || params.isEmpty()) {
            logger.info("LightLockCtrlStrategy releaseCtrl param is null;return;");
            return;
        }

        // Only the first parameter's business key is read, and it is used to release every
        // entity's ids.
        String biz = params.get(0).getBiz();

        // All parameters are checked before anything is released. One parameter with an empty
        // entity, empty ids or empty business key makes the method return without releasing any
        // lock.
        for (BillConcuControlParam param : params) {
            Set<Long> billIds = param.getBillIds();
            String billEntity = param.getBillEntity();
            if (ObjectUtils.isEmpty(billEntity) || ObjectUtils.isEmpty(biz) || ObjectUtils.isEmpty(billIds)) {
                logger.info("LightLockCtrlStrategy releaseCtrl param property is null;return;" + param.toString());
                return;
            }
        }

        for (BillConcuControlParam param : params) {
            Set<Long> billIds = param.getBillIds();
            String billEntity = param.getBillEntity();

            MutexLockHelper.batchRelease(billEntity,billIds,biz);
        }
    }
    private void doAddCtrl(int try_again) {
        // As in releaseCtrl, the first parameter's business key applies to every entity below.
        String biz = params.get(0).getBiz();

        // All parameters are validated before any lock is requested. One incomplete parameter ends
        // the call quietly, with no lock taken and no error raised.
        for (BillConcuControlParam param : params) {
            Set<Long> billIds = param.getBillIds();
            String billEntity = param.getBillEntity();
            if (ObjectUtils.isEmpty(billEntity) || ObjectUtils.isEmpty(biz) || ObjectUtils.isEmpty(billIds)) {
                logger.info("LightLockCtrlStrategy param property is null;return;" + param.toString());
                return;
            }
        }

        for (BillConcuControlParam param : params) {
            Set<Long> billIds = param.getBillIds();
            String billEntity = param.getBillEntity();

            // The group id is capped at 36 characters by keeping its tail. A 40-character string
            // drops its first 4 characters, so the entity and business key at the end survive.
            String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + billEntity + "." + biz;
            if (netGroupId.length() > 36) {
                netGroupId = netGroupId.substring(netGroupId.length() - 36);
            }
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());
            for (long billId : billIds) {
                Map<String, Object> requireParam = createDataMutexParam(billId, billEntity, netGroupId, biz);
                mutexRequireList.add(requireParam);
            }

            Set<Long> successIds = new HashSet<>(8);
            Set<Long> failIds = new HashSet<>(8);
            try (DataMutex dataMutex = DataMutex.create()) {
                // The result is keyed by the dataObjId string set in createDataMutexParam, which
                // is why each key is parsed back to a Long below.
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                logger.info(buildRequireMutexLog(param, mutexResult));
                // 收集申请成功/失败的单据
                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String billId = mutexItem.getKey();
                    Boolean required = mutexItem.getValue();
                    if (required) {
                        successIds.add(Long.parseLong(billId));
                    } else {
                        failIds.add(Long.parseLong(billId));
                    }
                }

            } catch (IOException exception) {
                ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString("申请互斥锁出错：%s。",
                        "MutexLockHelper_4", "fi-arapcommon", new Object[0]), exception.getMessage()));
                throw new KDException(exception, ec, new Object[0]);
            }
            // Only granted ids are in successIds, so an id that was refused or is absent from the
            // result counts as a failure here.
            if (successIds.size() < billIds.size()) {
                logger.info("try_again " + try_again + "-" + "successIds:" + successIds + "-" + "failIds:" + failIds);
                // 释放已经申请到的
                MutexLockHelper.batchRelease(billEntity,successIds,biz);

                // Trace: attempt 59 fails, sleeps and recurses with 60. Attempt 60 fails, and
                // since 60 < 60 is false, the error branch runs.
                if (param.isNeedWait() && try_again < 60) {
                    // 等待再次重试
                    successIds.clear();
                    failIds.clear();
                    sleep();
                    try_again++;
                    // The recursive call restarts from the first parameter and requests every
                    // parameter's locks anew.
                    this.doAddCtrl(try_again);
                } else {
                    // failIds still holds this attempt's refused ids here, because they are
                    // cleared only on the retry path.
                    String msg = ConcurrencyCtrlUtil.getConCuCtrlMsg(billEntity,biz,failIds);

                    // Raised once waiting is off or attempts are used up. Locks taken for
                    // parameters earlier in the list are released first.
                    for (BillConcuControlParam acquired : params) {
                        if (acquired == param) {
                            break;
                        }
                        MutexLockHelper.batchRelease(acquired.getBillEntity(), acquired.getBillIds(), biz);
                    }
                    throw new KDBizException(new ErrorCode(biz+"_datamutex", msg));
                }
            }
        }
    }

    @Override
    public List<BillConcuControlParam> getCtrlParams() {
        return this.params;
    }
    /**
     * Waits one second between attempts. An interrupt cuts the wait short, and the next attempt
     * then follows at once.
     */
    private void sleep() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }
    }

    private Map<String, Object> createDataMutexParam(long billId, String billEntity, String netGroupId, String biz) {
        Map<String, Object> requireParam = new HashMap<>(8);
        requireParam.put("dataObjId", String.valueOf(billId));
        requireParam.put("groupId", netGroupId);
        requireParam.put("entityKey", billEntity);
        requireParam.put("operationKey", biz);
        requireParam.put("isStrict", true);
        return requireParam;
    }

    private String buildRequireMutexLog(BillConcuControlParam param, Map<String, Boolean> mutexResult) {
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("dataMutex.batchrequire(");
        logMsg.append(param.getBillEntity()).append(',');
        logMsg.append(param.getBiz()).append(',');
        logMsg.append(param.getBillIds().size()).append(',');
        logMsg.append(param.getBillIds());
        logMsg.append("), ");
        if (mutexResult == null) {
            logMsg.append("return null");
        } else {
            logMsg.append("return ");
            logMsg.append(SerializationUtils.toJsonString(mutexResult));
        }
        return logMsg.toString();
    }
}
